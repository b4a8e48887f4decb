/*
 * Checks three bonus drops in turn by placing each one next to a single thrown object and letting
 * autoplay catch it. Bonus 8 raises the score, bonus 7 starts a freeze that slows the object, and
 * bonus 9 gives one self-steered catch. A final drop, spawned with nothing else in the air, is
 * missed on purpose to show that it leaves without costing a life. Each step waits for the
 * previous object to land, so that activeMice is back at 0 before the next drop.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class BonusTest
{
	/**
	 * The running game, read by the active helper and by the waits.
	 */
	private static GameScreen2 game;

	/**
	 * Number of sprites in play, read from the game's activeMice.
	 */
	private static int active()
	{
		return (Integer)Phone.get( game, "activeMice" );
	}

	/** Lets Nibbles throw one object, stops the throwing and drops the given bonus beside it. */
	private static void dropBesideOneObject( int bonus )
	{
		// Cooldown 0 lets one object come at once; 100000 set just after keeps a second from
		// coming.
		Phone.set( game, "spawnCooldown", 0 );
		Phone.waitFor( "a thrown object", () -> active() == 1, 10000 );
		Phone.set( game, "spawnCooldown", 100000 );
		BezierSprite[] mice = (BezierSprite[])Phone.get( game, "mice" );
		// With one sprite in use, slot 0 is free when its state is -1, otherwise slot 1 is.
		int free = mice[0].state == -1 ? 0 : 1;
		Phone.call( game, "placeMouse", free, bonus );
	}

	@Test
	public void caughtBonusDropsDoWhatTheySayAndAMissedOneBouncesAway() throws Exception
	{
		Phone.start( "--rms", "memory" );
		Phone.choose( "Play" );
		Phone.waitFor( "the level title", () -> Phone.game() != null && GameScreen2.state == 20, 5000 );
		game = Phone.game();
		// Holds back throwing so the play starts with an empty field.
		Phone.set( game, "spawnCooldown", 100000 );
		Phone.waitFor( "the play", () -> GameScreen2.state == 0, 15000 );
		Phone.autoplay( true );

		// 8 scores 250 for each other object in the air
		dropBesideOneObject( 8 );
		int score = GameScreen2.score;
		Phone.waitFor( "the bonus caught", () -> Phone.get( game, "bonusKind" ).equals( 8 ), 10000 );
		// One object in the air beside the bonus gives at least 250 points; the test uses >=
		// because autoplay may also score.
		assertTrue( GameScreen2.score >= score + 250 );
		Phone.waitFor( "the object in the box", () -> active() == 0, 15000 );

		// 7 freezes the throwing for 7 s
		dropBesideOneObject( 7 );
		Phone.waitFor( "the bonus caught", () -> Phone.get( game, "bonusKind" ).equals( 7 ), 10000 );
		assertTrue( (Integer)Phone.get( game, "freezeTimer" ) > 6000 );
		// Keeps the last sprite in states 0 to 3, the thrown object rather than the caught bonus.
		BezierSprite thrown = null;
		for( BezierSprite b : (BezierSprite[])Phone.get( game, "mice" ) )
			thrown = b.state >= 0 && b.state <= 3 ? b : thrown;
		int progress = (Integer)Phone.get( thrown, "progress" );
		Phone.sleep( 1200 );
		// Over 1200 ms the progress may grow by 12 at most.
		assertTrue( "frozen objects move at half speed", (Integer)Phone.get( thrown, "progress" ) - progress <= 12 );
		Phone.waitFor( "the freeze over", () -> Phone.get( game, "freezeTimer" ).equals( 0 ), 9000 );
		assertEquals( 0, Phone.get( game, "bonusKind" ) );
		Phone.waitFor( "the object in the box", () -> active() == 0, 15000 );

		// 9 makes Jerry steer himself for as many objects as were in the air
		dropBesideOneObject( 9 );
		Phone.waitFor( "the bonus caught", () -> Phone.get( game, "bonusKind" ).equals( 9 ), 10000 );
		// Autoplay is off, so a catch that follows can only come from the bonus steering Jerry.
		Phone.autoplay( false );
		assertEquals( 1, Phone.get( game, "comboTimer" ) );
		int ticks = (Integer)Phone.get( game, "catches" );
		Phone.waitFor( "the object in the box", () -> active() == 0, 15000 );
		// Exactly one catch is added for the one object that was in the air.
		assertEquals( ticks + 1, Phone.get( game, "catches" ) );
		assertEquals( 0, Phone.get( game, "bonusKind" ) );
		assertEquals( 3, Phone.get( game, "lives" ) );

		// with nothing in the air the bonus that comes is 8; missed, it bounces away
		Phone.set( game, "randomWait", 0 );
		Phone.set( game, "spawnCooldown", 0 );
		Phone.waitFor( "a bonus drop", () -> active() == 1, 10000 );
		Phone.set( game, "spawnCooldown", 100000 );
		BezierSprite drop = null;
		for( BezierSprite b : (BezierSprite[])Phone.get( game, "mice" ) )
			drop = b.state != -1 ? b : drop;
		assertEquals( 8, drop.animIndex );
		int lane = (Integer)Phone.get( drop, "targetX" );
		// Moves Jerry to the outer lane the drop is not aiming at; a middle-lane drop sends him to
		// 55296, which misses it too.
		Phone.moveJerryTo( lane == 55296 ? 143360 : 55296 );
		Phone.waitFor( "the drop gone", () -> active() == 0, 10000 );
		assertEquals( -1, drop.state );
		assertEquals( 0, Phone.get( game, "bonusKind" ) );
		assertEquals( 0, GameScreen2.state );
		assertEquals( 3, Phone.get( game, "lives" ) );
	}
}
