/*
 * Walks through the title menu: the Help and About panels, the default high score table, the
 * Options sound toggle, the MIDI resources and finally Exit. The tests run in name order on one
 * MIDlet. Options leaves sound off, and the Exit test reads that state back from the saved record.
 * It then changes the in-memory values and checks that loadProgress restores them from the record.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.sound.midi.MidiSystem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Test e reads back the sound setting that test c leaves, so name order sets the run order.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class MenuTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start( "--rms", "memory" );
	}

	/**
	 * Selects a title menu item and returns the lines of the panel it opens once that panel takes
	 * keys.
	 */
	private static String[] openPanel( String item, String title )
	{
		Phone.choose( item );
		Phone.waitFor( "the panel", () -> GameScreen.state == 15 && Phone.screen.panelPhase == 2, 2000 );
		assertEquals( title, Phone.get( Phone.screen, "title" ) );
		return (String[])Phone.get( Phone.screen, "messageLines" );
	}

	/**
	 * After closing, the title menu must be current again with the cursor still on the item that
	 * was opened.
	 */
	private static void closePanel( int key, String item )
	{
		Phone.press( key );
		Phone.waitMenu();
		assertSame( Phone.get( Phone.screen, "titleMenuItems" ), Phone.get( Phone.screen, "currentItems" ) );
		assertEquals( item, Phone.menuItem() );
	}

	@Test
	public void a_helpAndAboutScrollAndCloseBackToTheMenu()
	{
		// The panel shows 12 lines, so the last scroll position is the line count less 12.
		int last = openPanel( "Help", "Help" ).length - 12;
		assertTrue( "the help is longer than the panel", last > 0 );
		// DOWN is held rather than pressed, so the text keeps scrolling until it stops at the end.
		Phone.screen.keyPressed( Phone.DOWN );
		Phone.waitFor( "the text scrolled", () -> (Integer)Phone.get( Phone.screen, "scrollTop" ) == last, 3000 );
		// Keeps the key down a little longer to show that scrolling stops at the last position.
		Phone.sleep( 200 );
		Phone.screen.keyReleased( Phone.DOWN );
		assertEquals( "no scrolling past the end", last, Phone.get( Phone.screen, "scrollTop" ) );
		Phone.press( Phone.UP );
		assertTrue( (Integer)Phone.get( Phone.screen, "scrollTop" ) < last );
		closePanel( Phone.FIRE, "Help" );

		assertEquals( "Tom and Jerry", openPanel( "About", "About" )[0] );
		Phone.press( Phone.SOFT_LEFT );
		assertEquals( "the left soft key does not close it", 15, GameScreen.state );
		closePanel( Phone.SOFT_RIGHT, "About" );
	}

	@Test
	public void b_highScoresShowTheDefaultTable()
	{
		String[] lines = openPanel( "High scores", "High scores" );
		assertEquals( "1. Jerry - 1000", lines[0] );
		assertEquals( "2. Nibbles - 900", lines[1] );
		assertEquals( "10. Jerry - 100", lines[9] );
		closePanel( Phone.SOFT_RIGHT, "High scores" );
	}

	@Test
	public void c_theOptionsToggleTheMusic()
	{
		Phone.choose( "Options" );
		Phone.waitMenu();
		assertEquals( "Sound: on", Phone.menuItem() );
		Phone.press( Phone.FIRE );
		assertEquals( "Sound: off", Phone.menuItem() );
		assertFalse( GameScreen.soundOn );
		Phone.press( Phone.FIRE );
		assertEquals( "Sound: on", Phone.menuItem() );
		assertTrue( GameScreen.soundOn );
		assertEquals( "the menu music asked for again", 0, GameScreen.pendingSound );
		// A third press leaves the sound off, which the saved record is expected to show in test
		// e.
		Phone.press( Phone.FIRE );
		Phone.press( Phone.SOFT_RIGHT );
		Phone.waitMenu();
		assertEquals( "Options", Phone.menuItem() );
	}

	@Test
	public void d_eachMidiTheGameAsksForIsOneThatJavaSoundReads() throws Exception
	{
		// The resource file is loaded first so that findResource can return the five MIDI files
		// 0.mid to 4.mid.
		GameScreen.loadResource( "/res_0.bin" );
		for(int i = 0;i < 5;i++)
			assertNotNull( MidiSystem.getSequence( new ByteArrayInputStream( GameScreen.findResource( i + ".mid" ) ) ) );
	}

	@Test
	public void e_exitSavesTheRecordAndTheNextStartReadsItBack() throws Exception
	{
		GameScreen.unlockedLevels = 4;
		Phone.choose( "Exit" );
		Phone.waitFor( "the emulator's launcher", () -> MIDletBridge.getCurrentMIDlet() instanceof Launcher, 5000 );
		DataInputStream saved = Phone.record();
		// The sound flag saved by Exit is off, as test c left it; the second boolean is not
		// checked.
		assertFalse( saved.readBoolean() );
		saved.readBoolean();
		assertEquals( 4, saved.readInt() );

		// what the next start reads back
		GameScreen.soundOn = true;
		GameScreen.unlockedLevels = 0;
		String[] names = (String[])Phone.get( GameScreen.class, "highscoreNames" );
		names[0] = "someone";
		assertTrue( Phone.screen.loadProgress( "TJ2" ) );
		assertEquals( "Jerry", names[0] );
		assertEquals( "Tom", names[8] );
		assertFalse( GameScreen.soundOn );
		assertEquals( 4, GameScreen.unlockedLevels );
	}
}
