/*
 * Checks how play stops and resumes inside one running game that autoplay keeps going. The first
 * test hides the screen, which pauses play until a key is pressed, and then pauses the MIDlet,
 * which opens the in-game menu. The second walks through that menu's Help and Sound items. The
 * last one ends the game from the menu and enters a name. The tests run in name order and share
 * the game from the start method, so each one begins in the state the one before it left.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The tests share one game, so name order sets the run order.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class InGameTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start( "--rms", "memory" );
		Phone.choose( "Play" );
		Phone.autoplay( true );
		// Needs a game in play with at least one thrown object before any test runs.
		Phone.waitFor( "an object in the air", () -> GameScreen2.state == 0 && Phone.game() != null && thrown() != null, 20000 );
	}

	/**
	 * First sprite in states 0 to 3, or null when none is in the air.
	 */
	private static BezierSprite thrown()
	{
		for( BezierSprite b : (BezierSprite[])Phone.get( Phone.game(), "mice" ) )
			if( b.state >= 0 && b.state <= 3 )
				return b;
		return null;
	}

	/**
	 * Fails if the sprite's progress or state changes within 500 ms.
	 */
	private static void assertStopped( BezierSprite b )
	{
		int progress = (Integer)Phone.get( b, "progress" ), state = b.state;
		Phone.sleep( 500 );
		assertEquals( progress, Phone.get( b, "progress" ) );
		assertEquals( state, b.state );
	}

	@Test
	public void a_hiddenThePlayStopsOnPressAnyKeyAndGoesOnWithAKey()
	{
		BezierSprite b = thrown();
		// Hiding the screen moves to state 32 and remembers play, state 0, in savedState.
		Phone.screen.hideNotify();
		Phone.waitFor( "the pause", () -> GameScreen.state == 32, 1000 );
		assertEquals( 0, GameScreen.savedState );
		assertStopped( b );
		Phone.press( Phone.FIRE );
		assertEquals( 0, GameScreen.state );
		int progress = (Integer)Phone.get( b, "progress" ), state = b.state;
		Phone.sleep( 300 );
		// Play is running again when the sprite has changed its state or moved within 300 ms.
		assertTrue( b.state != state || (Integer)Phone.get( b, "progress" ) != progress );

		// the MIDlet paused (the emulator's window iconified): the in-game menu stops the play
		Phone.waitFor( "an object in the air", () -> GameScreen2.state == 0 && thrown() != null, 20000 );
		MIDletBridge.getMIDletAccess( GameMidlet.instance ).pauseApp();
		Phone.waitFor( "the in-game menu", () -> GameScreen.state == 11, 1000 );
		// The sprite is read again because the one above may have landed during the wait.
		assertStopped( thrown() );
		Phone.waitMenu();
		Phone.press( Phone.SOFT_RIGHT );
		Phone.waitFor( "the play again", () -> GameScreen.state == 0, 2000 );
		assertTrue( !GameScreen.showingMenu );
	}

	@Test
	public void b_theInGameMenuShowsHelpTogglesSoundAndGoesBackToPlay()
	{
		Phone.press( Phone.SOFT_RIGHT );
		Phone.waitMenu();
		// The in-game menu is state 11 and opens with the cursor on End game.
		assertEquals( 11, GameScreen.state );
		assertEquals( "End game", Phone.menuItem() );

		Phone.choose( "Help" );
		Phone.waitFor( "the help over the field", () -> GameScreen.state == 16 && Phone.screen.panelPhase == 2, 2000 );
		assertEquals( "Help", Phone.get( Phone.screen, "title" ) );
		Phone.press( Phone.SOFT_RIGHT );
		Phone.waitMenu();
		assertEquals( 11, GameScreen.state );
		// Closing Help returns to the menu with the cursor left on Help.
		assertEquals( "Help", Phone.menuItem() );

		Phone.choose( "Sound: on" );
		assertEquals( "Sound: off", Phone.menuItem() );
		assertTrue( !GameScreen.soundOn );

		int score = GameScreen2.score;
		Phone.press( Phone.SOFT_RIGHT );
		Phone.waitFor( "the play again", () -> GameScreen.state == 0, 2000 );
		// The score is unchanged, so time spent in the menu gave no points.
		assertEquals( score, GameScreen2.score );
	}

	@Test
	public void c_endGameEndsItAsAGameOverDoes()
	{
		Phone.autoplay( false );
		Phone.press( Phone.SOFT_RIGHT );
		// The score is set with the menu open and play stopped, so nothing changes it before End
		// game.
		GameScreen2.score = 550;
		Phone.choose( "End game" );
		Phone.enterName( "Tuffy" );
		Phone.waitFor( "the high score table", () -> GameScreen.state == 15, 5000 );
		String[] names = (String[])Phone.get( GameScreen.class, "highscoreNames" );
		// The test expects 550 to rank sixth, at index 5 of the names.
		assertEquals( "Tuffy", names[5] );
	}
}
