/*
 * Plays one game to its end and enters a name into the high score table, then feeds the name form
 * the special names Unlock and egg. The first test lowers no score by itself: autoplay scores past
 * 100, is turned off so every life is lost, and then the score, the table order and the saved
 * record are checked. The second test continues from the open table the first one leaves behind.
 * It starts the name form directly by setting a score and state 40.
 */
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The b test relies on the high score table that the a test leaves open, so name order sets the
 * run order.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class GameOverTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start( "--rms", "memory" );
	}

	/** Enters the name in the form and waits for the high score table. */
	private static void enterName( String name )
	{
		Phone.enterName( name );
		Phone.waitFor( "the high score table", () -> GameScreen.state == 15, 5000 );
	}

	@Test
	public void a_theLastLostLifeEndsTheGameAndAHighScoreGoesIntoTheTable() throws Exception
	{
		Phone.choose( "Play" );
		Phone.autoplay( true );
		// The test expects a score above 100 to be enough to enter the table.
		Phone.waitFor( "a score past the tenth high score", () -> GameScreen2.score > 100, 60000 );
		Phone.autoplay( false );

		// With autoplay off Jerry misses; the first lost life puts the game in state 1.
		Phone.waitFor( "a lost life", () -> (Integer)Phone.get( Phone.game(), "lives" ) == 2, 30000 );
		assertEquals( 1, GameScreen2.state );
		// jerryPhase 26 is the one the test treats as game over, with no lives left.
		Phone.waitFor( "the game over", () -> (Integer)Phone.get( Phone.game(), "jerryPhase" ) == 26, 60000 );
		assertEquals( 0, Phone.get( Phone.game(), "lives" ) );
		assertSame( Phone.get( Phone.game(), "txtGreen" ), Phone.get( Phone.game(), "introText" ) );

		int score = GameScreen2.score;
		enterName( "Mary" );
		assertTrue( Phone.get( Phone.screen, "title" ).equals( "High scores" ) );
		String[] names = (String[])Phone.get( GameScreen.class, "highscoreNames" );
		int[] scores = (int[])Phone.get( GameScreen.class, "highscoreScores" );
		int slot = java.util.Arrays.asList( names ).indexOf( "Mary" );
		assertEquals( score, scores[slot] );
		for(int i = 1;i < scores.length;i++)
			assertTrue( "the table stays in order", scores[i - 1] >= scores[i] );

		DataInputStream saved = Phone.record();
		// Skips two booleans, the unlocked-levels int and one further byte; the score and the name
		// are expected next.
		saved.skip( 1 + 1 + 4 + 1 );
		assertEquals( score, saved.readInt() );
		assertEquals( "Mary", saved.readUTF() );
		assertEquals( "Mary", saved.readUTF() );
	}

	@Test
	public void b_theNamesUnlockAndEggDoWhatTheySay() throws Exception
	{
		Phone.waitFor( "the table open", () -> Phone.screen.panelPhase == 2, 5000 );
		Phone.press( Phone.SOFT_LEFT );
		Phone.waitMenu();
		assertEquals( 0, GameScreen.unlockedLevels );

		// Setting a score and state 40 brings up the name form without playing a game.
		GameScreen2.score = 5000;
		GameScreen.state = 40;
		enterName( "Unlock" );
		// The name Unlock opens all 15 levels, is not stored as a score, and makes the menu return
		// to the main items.
		assertEquals( 15, GameScreen.unlockedLevels );
		assertTrue( !java.util.Arrays.asList( (String[])Phone.get( GameScreen.class, "highscoreNames" ) ).contains( "Unlock" ) );
		assertSame( Phone.get( Phone.screen, "mainMenuItems" ), Phone.get( Phone.screen, "returnItems" ) );

		GameScreen.state = 40;
		// The name egg leads to state 60 rather than to the table, so enterName's wait cannot be
		// used here.
		Phone.enterName( "egg" );
		Phone.waitFor( "the trails", () -> GameScreen.state == 60, 5000 );
		Phone.press( Phone.SOFT_RIGHT );
		Phone.waitFor( "the main menu", () -> GameScreen.state == 10, 5000 );
		assertSame( Phone.get( Phone.screen, "mainMenuItems" ), Phone.get( Phone.screen, "currentItems" ) );
	}
}
