/*
 * Drives the running game through the phone harness to check the title menu's idle demo and then
 * the tutorial, with record storage kept in memory. Both tests share the game and its static
 * screen state, so each must end back on the title menu.
 */
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Name order runs test a before b, and b starts from the menu a leaves.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class TutorialTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start( "--rms", "memory" );
	}

	/**
	 * Passes only when the title items are showing and the phone's screen, not a form, is current.
	 */
	private static void assertBackOnTheMenu()
	{
		Phone.waitFor( "the main menu", () -> GameScreen.state == 10, 10000 );
		assertSame( Phone.get( Phone.screen, "titleMenuItems" ), Phone.get( Phone.screen, "currentItems" ) );
		assertSame( Phone.screen, GameScreen.display.getCurrent() );
		assertFalse( GameScreen.display.getCurrent() instanceof Form );
	}

	@Test
	public void a_idleOnTheTitleMenuStartsTheTutorialAndTheRightSoftKeyLeavesIt()
	{
		Phone.waitFor( "the idle tutorial", () -> GameScreen.state == 0 && Phone.game() != null, 30000 );
		assertEquals( 2, GameScreen2.playMode );
		assertEquals( 40, GameScreen2.state );
		Phone.press( Phone.SOFT_RIGHT );
		assertBackOnTheMenu();
	}

	@Test
	public void b_theTutorialRunsThroughToItsEnd()
	{
		Phone.choose( "Tutorial" );
		Phone.waitFor( "the tutorial", () -> GameScreen.state == 0 && Phone.game() != null, 5000 );
		GameScreen2 game = Phone.game();
		boolean timedPart = false;
		while( GameScreen.state == 0 )
		{
			timedPart |= GameScreen2.playMode == 3;
			// Fire is pressed only while text is up and the panel phase is 2, which steps through
			// the tutorial's messages.
			if( Phone.get( game, "textLines" ) != null && Phone.screen.panelPhase == 2 )
				Phone.press( Phone.FIRE );
			Phone.sleep( 20 );
			assertEquals( "Jerry steers himself", 3, Phone.get( game, "lives" ) );
		}
		assertTrue( timedPart );
		assertEquals( 8, Phone.get( game, "endingStep" ) );
		assertTrue( "the thrown objects were caught", GameScreen2.score > 0 );
		assertBackOnTheMenu();
	}
}
