/*
 * Calls Tom out on the fourth level with no objects thrown and checks both outcomes of his throw.
 * First Jerry stands in the aimed lane, and the throw bounces away with all lives kept. Then Jerry
 * stands elsewhere until the missile lies on the floor, and one step onto it costs a life. catWait
 * and the cat fields are read and set by reflection, so the waits follow Tom's states 0 to 3 and
 * back to -1.
 */
import javax.microedition.lcdui.Image;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TomTest
{
	private static GameScreen2 game;

	private static int cat( String name )
	{
		return (Integer)Phone.get( game, name );
	}

	/** Calls Tom out now and answers the lane he aims at. */
	private static int callTom()
	{
		// Setting catWait to 1 makes Tom come out next; the lane he aims at is read once he is in
		// state 0.
		Phone.set( game, "catWait", 1 );
		Phone.waitFor( "Tom out", () -> cat( "catState" ) == 0, 5000 );
		return cat( "catTarget" );
	}

	/** The colour of the field's pixel at x, y as the game paints it now. */
	private static int pixel( int x, int y )
	{
		// Paints the game into an off-screen 176 by 208 image so that one pixel can be read back.
		Image field = Image.createImage( 176, 208 );
		game.paint( field.getGraphics() );
		int[] rgb = new int[1];
		field.getRGB( rgb, 0, 1, x, y, 1, 1 );
		return rgb[0];
	}

	@Test
	public void jerryUnderTomsThrowBouncesItAndSteppingOnItCostsALife() throws Exception
	{
		Phone.start( "--rms", "memory" );
		GameScreen.level = 3;
		Phone.choose( "Play" );
		Phone.waitFor( "the level title", () -> Phone.game() != null && GameScreen2.state == 20, 5000 );
		game = Phone.game();
		assertEquals( 3, GameScreen2.difficulty );
		// With maxMice at 0 nothing is thrown, so Tom is the only thing in play.
		Phone.set( game, "maxMice", 0 );
		Phone.waitFor( "the play", () -> GameScreen2.state == 0, 15000 );

		Phone.moveJerryTo( callTom() );
		Phone.waitFor( "Tom beside the fridge", () -> cat( "catState" ) == 1, 5000 );
		int[] body = new int[1];
		SpriteFrame tom = (SpriteFrame)Phone.get( game, "tom1" );
		((Image)Phone.get( tom, "image" )).getRGB( body, 0, 1, 0, 0, 1, 1 );
		// Compares the first pixel of Tom's image with the field's pixel at the given offset from
		// his position.
		assertEquals( "Tom stands where he came out", body[0], pixel( cat( "catX" ) + tom.width - 2, cat( "catY" ) + 2 ) );
		Phone.waitFor( "the throw", () -> cat( "catState" ) == 2, 5000 );
		Phone.waitFor( "the bounce", () -> cat( "catDropState" ) == 13, 5000 );
		Phone.waitFor( "Tom back", () -> cat( "catState" ) == -1, 10000 );
		assertEquals( 3, cat( "lives" ) );
		assertEquals( 0, GameScreen2.state );

		int target = callTom();
		Phone.moveJerryTo( target == 55296 ? 99328 : 143360 );
		Phone.waitFor( "the missile on the floor", () -> cat( "catState" ) == 3 && cat( "catDropState" ) == -2, 10000 );
		// One step left puts Jerry on the missile, which costs a life and moves the game to state
		// 1.
		Phone.press( Phone.LEFT );
		Phone.waitFor( "Jerry hit", () -> GameScreen2.state == 1, 2000 );
		assertEquals( 2, cat( "lives" ) );
		assertEquals( 2, cat( "jerryPhase" ) );
	}
}
