/*
 * Checks the key mapping of the default emulated phone: each number key, soft key and game action
 * must give the game's key bit. It also checks that the help text names 4 and 6 as the keys that
 * move Jerry. The two helpers are reused by the tests for other devices.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class KeysTest
{
	/** The game's key bit for what the phone sends. */
	static int action( int key )
	{
		// Goes through the screen's own keyToAction, which gives the bit the game acts on.
		return Phone.screen.keyToAction( key );
	}

	/** The help text, with the names of the keys that move Jerry. */
	static String help()
	{
		// Picks Help from the open menu, so a menu must be showing; state 15 is the text panel.
		Phone.choose( "Help" );
		Phone.waitFor( "the help", () -> GameScreen.state == 15, 2000 );
		return String.join( " ", (String[])Phone.get( Phone.screen, "messageLines" ) );
	}

	@Test
	public void theNumberKeysTheSoftKeysAndTheGameActionsMapToTheGamesKeyBits() throws Exception
	{
		Phone.start( "--rms", "memory" );
		// Pairs of code and bit: -6 and -7 are the soft keys, as in Phone, and the game actions
		// must match their number keys.
		int[][] map = {
			{ Canvas.KEY_NUM2, 0x2 }, { Canvas.KEY_NUM8, 0x4 }, { Canvas.KEY_NUM4, 0x8 }, { Canvas.KEY_NUM6, 0x10 },
			{ Canvas.KEY_NUM5, 0x40 }, { -6, 0x80 }, { -7, 0x100 }, { Canvas.KEY_NUM1, 0x200 }, { Canvas.KEY_NUM3, 0x400 },
			{ Canvas.KEY_NUM7, 0x800 }, { Canvas.KEY_NUM9, 0x1000 }, { Canvas.KEY_NUM0, 0x20 },
			{ Phone.screen.getKeyCode( Canvas.LEFT ), 0x8 }, { Phone.screen.getKeyCode( Canvas.RIGHT ), 0x10 },
			{ Phone.screen.getKeyCode( Canvas.UP ), 0x2 }, { Phone.screen.getKeyCode( Canvas.DOWN ), 0x4 },
			{ Phone.screen.getKeyCode( Canvas.FIRE ), 0x40 } };
		for( int[] m : map )
			assertEquals( "key " + m[0], m[1], action( m[0] ) );
		assertEquals( true, help().startsWith( "Move Jerry with 4 and 6 " ) );
	}
}
