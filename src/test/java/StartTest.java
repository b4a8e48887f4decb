/*
 * Checks that the key after the splash screen opens the title menu on Play, with Tutorial next.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class StartTest
{
	@Test
	public void aKeyOnTheTitleScreenOpensTheMainMenu() throws Exception
	{
		Phone.start( "--rms", "memory" );

		assertEquals( 10, GameScreen.state );
		assertSame( Phone.get( Phone.screen, "titleMenuItems" ), Phone.get( Phone.screen, "currentItems" ) );
		assertEquals( "Play", Phone.menuItem() );
		Phone.press( Phone.DOWN );
		assertEquals( "Tutorial", Phone.menuItem() );
	}
}
