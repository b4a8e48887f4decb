/*
 * Starts the emulator as the 3650 and checks that 2 and 9 move Jerry, star selects, 1 gives bit
 * 0x20, and the help names 2 and 9.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class Nokia3650KeysTest
{
	@Test
	public void onThe3650TwoAndNineMoveJerryAndStarSelects() throws Exception
	{
		Phone.start( "--rms", "memory", "--device", "org/microemu/device/default/3650.xml" );
		assertEquals( 0x8, KeysTest.action( Canvas.KEY_NUM2 ) );
		assertEquals( 0x10, KeysTest.action( Canvas.KEY_NUM9 ) );
		assertEquals( 0x40, KeysTest.action( Canvas.KEY_STAR ) );
		assertEquals( 0x20, KeysTest.action( Canvas.KEY_NUM1 ) );
		assertTrue( KeysTest.help().startsWith( "Move Jerry with 2 and 9 " ) );
	}
}
