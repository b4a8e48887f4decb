/*
 * Plays the first level through with autoplay and checks the catches and score, the time bonus,
 * the unlock of the next level and the saved record.
 */
import java.io.DataInputStream;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PlayTest
{
	@Test
	public void aPlayedLevelEndsWithItsTimeBonusAndUnlocksTheNext() throws Exception
	{
		Phone.start( "--rms", "memory" );
		Phone.choose( "Play" );
		Phone.waitFor( "the play field", () -> GameScreen.state == 0 && Phone.game() != null, 5000 );
		assertEquals( 0, GameScreen2.playMode );
		assertEquals( 20, GameScreen2.state );

		Phone.autoplay( true );
		Phone.waitFor( "the result panel", () -> GameScreen2.state == 30, 120000 );
		GameScreen2 game = Phone.game();
		assertEquals( 8, Phone.get( game, "catches" ) );
		int played = GameScreen2.score;
		// Each object scores 5 + 15 + 30 = 50, so 8 objects give at least 400.
		assertTrue( "each of 8 objects scores 5, 15 and 30", played >= 8 * 50 );

		Phone.waitFor( "the next level unlocked", () -> GameScreen.unlockedLevels == 1, 15000 );
		assertEquals( 1, GameScreen2.difficulty );
		// Moving on adds exactly 1000 points of time bonus.
		assertEquals( played + 1000, GameScreen2.score );
		DataInputStream saved = Phone.record();
		// Skips the two booleans at the start of the record to reach the unlocked-levels int.
		saved.readBoolean();
		saved.readBoolean();
		assertEquals( 1, saved.readInt() );
	}
}
