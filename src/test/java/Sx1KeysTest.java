/*
 * Starts the emulator as the SX1 and checks that star and hash move Jerry, its fire action
 * selects, 1 gives bit 0x20, and the help names star and hash.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class Sx1KeysTest
{
	@Test
	public void onTheSx1StarAndHashMoveJerry() throws Exception
	{
		Phone.start( "--rms", "memory", "--device", "org/microemu/device/default/sx1.xml" );
		assertEquals( 0x8, KeysTest.action( Canvas.KEY_STAR ) );
		assertEquals( 0x10, KeysTest.action( Canvas.KEY_POUND ) );
		assertEquals( 0x40, KeysTest.action( Phone.screen.getKeyCode( Canvas.FIRE ) ) );
		assertEquals( 0x20, KeysTest.action( Canvas.KEY_NUM1 ) );
		assertTrue( KeysTest.help().startsWith( "Move Jerry with * and # " ) );
	}
}
