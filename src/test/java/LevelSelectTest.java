/*
 * Checks that the main menu's level item cycles through the unlocked levels and back to Level 1.
 * With all 15 levels open it reaches Endless level, and Play starts there. The game is only
 * launched, so the unlocked count can be set before the first key opens the menu.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class LevelSelectTest
{
	@Test
	public void theSecondItemCyclesThroughTheLevelsReachedAndPlayStartsThere() throws Exception
	{
		Phone.launch( "--rms", "memory" );
		GameScreen.unlockedLevels = 2;
		Phone.press( Phone.FIRE );
		Phone.waitMenu();
		assertSame( Phone.get( Phone.screen, "mainMenuItems" ), Phone.get( Phone.screen, "currentItems" ) );

		// Each FIRE on the level item moves it on: with 2 unlocked it shows levels 1 to 3 and then
		// wraps.
		Phone.press( Phone.DOWN );
		assertEquals( "Level 1", Phone.menuItem() );
		Phone.press( Phone.FIRE );
		assertEquals( "Level 2", Phone.menuItem() );
		Phone.press( Phone.FIRE );
		assertEquals( "Level 3", Phone.menuItem() );
		Phone.press( Phone.FIRE );
		assertEquals( "Level 1", Phone.menuItem() );

		GameScreen.unlockedLevels = 15;
		// Starting from Level 1 with 15 unlocked, 15 presses reach Endless level.
		for(int i = 0;i < 15;i++)
			Phone.press( Phone.FIRE );
		assertEquals( "Endless level", Phone.menuItem() );
		Phone.choose( "Play" );
		Phone.waitFor( "the play field", () -> Phone.game() != null && GameScreen2.state == 20, 5000 );
		assertEquals( 15, GameScreen2.difficulty );
		// The endless level plays with 8 sprite slots at difficulty 15.
		assertEquals( 8, ((BezierSprite[])Phone.get( Phone.game(), "mice" )).length );
	}
}
