/*
 * Plays from the third level into the bonus round that follows it and back out. The test sets
 * catches to 19 and lets autoplay run the level to its end, state 30. It then checks the round's
 * mode, difficulty and time. It presses right and then left as the dial's needle enters each zone,
 * and checks that Jerry scores from the drop. Finally it cuts the time short and expects the
 * fourth level in normal play at the same difficulty.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BonusRoundTest
{
	/**
	 * Shared with dial so the lambdas can read flags of the running game.
	 */
	private static GameScreen2 game;

	/**
	 * Reads a boolean field of the game by reflection, such as needleInRightZone.
	 */
	private static boolean dial( String name )
	{
		return (Boolean)Phone.get( game, name );
	}

	@Test
	public void afterTheThirdLevelTheDialLetsNibblesDropForJerry() throws Exception
	{
		Phone.start( "--rms", "memory" );
		// Level index 2 is the third level, whose end leads to the bonus round.
		GameScreen.level = 2;
		Phone.choose( "Play" );
		Phone.waitFor( "the level title", () -> Phone.game() != null && GameScreen2.state == 20, 5000 );
		game = Phone.game();
		Phone.set( game, "catches", 19 );
		Phone.autoplay( true );
		Phone.waitFor( "the third level's end", () -> GameScreen2.state == 30, 60000 );
		Phone.autoplay( false );

		Phone.waitFor( "the bonus round", () -> GameScreen2.state == 10, 20000 );
		assertEquals( 1, GameScreen2.playMode );
		assertEquals( 3, GameScreen2.difficulty );
		assertTrue( (Integer)Phone.get( game, "timeLeft" ) > 35000 );

		int score = GameScreen2.score;
		// Waiting for aimState 0 as well makes the press land while the dial takes input.
		Phone.waitFor( "the needle in the right zone", () -> dial( "needleInRightZone" ) && Phone.get( game, "aimState" ).equals( 0 ), 10000 );
		Phone.press( Phone.RIGHT );
		// The first press only advances aimPhase and releases nothing.
		assertEquals( 1, Phone.get( game, "aimPhase" ) );
		assertEquals( 0, Phone.get( game, "activeMice" ) );
		Phone.waitFor( "the needle in the left zone", () -> dial( "needleInLeftZone" ) && Phone.get( game, "aimState" ).equals( 0 ), 10000 );
		Phone.press( Phone.LEFT );
		assertEquals( 1, Phone.get( game, "activeMice" ) );
		Phone.waitFor( "Jerry catching the drop", () -> GameScreen2.score > score, 10000 );

		// With 500 ms left the round must reach its result, state 30, within the 2 s wait.
		Phone.set( game, "timeLeft", 500 );
		Phone.waitFor( "the round's result", () -> GameScreen2.state == 30, 2000 );
		assertEquals( "Bonus round 1 over!", ((String[])Phone.get( game, "textLines" ))[0] );
		Phone.waitFor( "the fourth level", () -> GameScreen2.playMode == 0 && GameScreen2.state == 20, 15000 );
		assertEquals( 3, GameScreen2.difficulty );
	}
}
