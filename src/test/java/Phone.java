import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/** Test helper: runs GameMidlet in MicroEmulator headless, in this JVM, and plays it with keys. */
public final class Phone
{
	/**
	 * Number-pad codes of the default device; -6 and -7 are the soft keys.
	 */
	public static final int LEFT = Canvas.KEY_NUM4, RIGHT = Canvas.KEY_NUM6, FIRE = Canvas.KEY_NUM5,
		UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static GameScreen screen;

	/**
	 * Written by the test thread and read by the autoplay thread, so it needs volatile.
	 */
	private static volatile boolean autoplay;

	/** Starts the MIDlet with the given emulator options and waits for the title menu. */
	public static void start( String... options ) throws Exception
	{
		launch( options );
		press( FIRE );
		waitFor( "the title menu", () -> GameScreen.state == 10, 5000 );
		waitMenu();
	}

	/** Starts the MIDlet and waits for the splash screen's "Press any key". */
	public static void launch( String... options ) throws Exception
	{
		// Two class-loader arguments come first, the options in between, and the MIDlet class
		// last: two options give 5 arguments.
		String[] args = new String[options.length + 3];
		// The system class loader puts the MIDlet's classes in the tests' loader, so the tests can
		// read GameScreen's statics directly.
		args[0] = "--appclassloader";
		args[1] = "system";
		System.arraycopy( options, 0, args, 2, options.length );
		args[args.length - 1] = "GameMidlet";
		Headless.main( args );
		waitFor( "the splash screen", () -> GameScreen.state == 22, 20000 );
		// Read only after the splash state, when the current displayable is the game screen.
		screen = (GameScreen)GameScreen.display.getCurrent();
		waitFor( "Press any key", () -> (Integer)get( screen, "phase" ) == 1, 10000 );
	}

	public static GameScreen2 game()
	{
		return (GameScreen2)get( screen, "game" );
	}

	/** Plays Jerry as a player would: under whatever comes down first. */
	public static void autoplay( boolean on )
	{
		autoplay = on;
		if( on )
			new Thread( () -> {
				while( autoplay )
				{
					GameScreen2 game = game();
					if( game != null && GameScreen.state == 0 && GameScreen2.state == 0 )
					{
						int lane = -1, soonest = Integer.MAX_VALUE;
						for( BezierSprite b : (BezierSprite[])get( game, "mice" ) )
						{
							// Drops in state 5 or 6 count down by duration less progress; thrown
							// objects use getRemaining, where -1 means none.
							boolean drop = b.state == 5 || b.state == 6;
							int left = drop ? (Integer)get( b, "duration" ) - (Integer)get( b, "progress" ) : b.getRemaining();
							if( (drop || left != -1) && left < soonest )
							{
								soonest = left;
								// A thrown object's lane follows from its state: 0 gives 55296, 1
								// gives 99328, 2 gives 143360.
								lane = drop ? (Integer)get( b, "targetX" ) : 55296 + b.state * 44032;
							}
						}
						if( lane != -1 && lane != game.jerry.x )
						{
							// One step per pass, then a 40 ms pause before the next choice.
							press( lane < game.jerry.x ? LEFT : RIGHT );
							sleep( 40 );
						}
					}
					sleep( 10 );
				}
			} ).start();
	}

	/**
	 * Held 150 ms and then followed by a 50 ms pause, so the game's tick sees the key both down
	 * and up.
	 */
	public static void press( int key )
	{
		screen.keyPressed( key );
		sleep( 150 );
		screen.keyReleased( key );
		sleep( 50 );
	}

	/** Types a name into the form that the game shows and presses its OK. */
	public static void enterName( String name )
	{
		waitFor( "the name form", () -> GameScreen.display.getCurrent() instanceof Form, 10000 );
		((TextField)get( screen, "nameField" )).setString( name );
		screen.commandAction( (Command)get( screen, "okCommand" ), GameScreen.display.getCurrent() );
	}

	/**
	 * Steps until Jerry is in the lane; a lane that Jerry never reaches loops forever.
	 */
	public static void moveJerryTo( int lane )
	{
		while( game().jerry.x != lane )
			press( lane < game().jerry.x ? LEFT : RIGHT );
	}

	/** Waits until the open menu panel takes keys. */
	public static void waitMenu()
	{
		waitFor( "the menu panel", () -> (GameScreen.state == 10 || GameScreen.state == 11) && screen.panelPhase == 2, 5000 );
	}

	/** Moves the open menu to the item with this text and selects it. */
	public static void choose( String item )
	{
		waitMenu();
		for(int i = 0;i < 10 && !item.equals( menuItem() );i++)
			press( screen.getKeyCode( Canvas.DOWN ) );
		assertTrue( "menu item " + item, item.equals( menuItem() ) );
		press( screen.getKeyCode( Canvas.FIRE ) );
	}

	public static String menuItem()
	{
		return ((String[])get( screen, "currentItems" ))[(Integer)get( screen, "selectedIndex" )];
	}

	/** The saved record "TJ2", as GameScreen.saveRecord writes it, once the tick that saves it has ended. */
	public static DataInputStream record() throws Exception
	{
		int tick = GameScreen.frameCounter;
		if( screen.running )
			waitFor( "the end of the tick", () -> GameScreen.frameCounter != tick, 5000 );
		RecordStore rs = RecordStore.openRecordStore( "TJ2", false );
		byte[] data = rs.getRecord( 1 );
		rs.closeRecordStore();
		return new DataInputStream( new ByteArrayInputStream( data ) );
	}

	/**
	 * Polls every 20 ms and fails the test on timeout; a condition that is already true returns at
	 * once.
	 */
	public static void waitFor( String what, BooleanSupplier condition, long millis )
	{
		long end = System.currentTimeMillis() + millis;
		while( !condition.getAsBoolean() )
		{
			assertTrue( "timed out waiting for " + what, System.currentTimeMillis() < end );
			sleep( 20 );
		}
	}

	/**
	 * Only fields declared by the target's own class are found, not inherited ones; a Class target
	 * reads a static field.
	 */
	public static Object get( Object target, String name )
	{
		try
		{
			Class c = target instanceof Class ? (Class)target : target.getClass();
			Field f = c.getDeclaredField( name );
			f.setAccessible( true );
			return f.get( target instanceof Class ? null : target );
		}
		catch(Exception e)
		{
			throw new RuntimeException( e );
		}
	}

	public static void set( Object target, String name, Object value )
	{
		try
		{
			Class c = target instanceof Class ? (Class)target : target.getClass();
			Field f = c.getDeclaredField( name );
			f.setAccessible( true );
			f.set( target instanceof Class ? null : target, value );
		}
		catch(Exception e)
		{
			throw new RuntimeException( e );
		}
	}

	/** Calls a method of the game that takes ints, as the game itself does. */
	public static void call( Object target, String name, int... args )
	{
		try
		{
			Class[] types = new Class[args.length];
			Object[] values = new Object[args.length];
			for(int i = 0;i < args.length;i++)
			{
				types[i] = int.class;
				values[i] = args[i];
			}
			Method m = target.getClass().getDeclaredMethod( name, types );
			m.setAccessible( true );
			m.invoke( target, values );
		}
		catch(Exception e)
		{
			throw new RuntimeException( e );
		}
	}

	/**
	 * An interrupt is rethrown unchecked, so no caller has to declare it.
	 */
	public static void sleep( long millis )
	{
		try
		{
			Thread.sleep( millis );
		}
		catch(InterruptedException e)
		{
			throw new RuntimeException( e );
		}
	}
}
