/*
 * Sets up key input and sound for a full-screen game canvas. A static initializer picks MMAPI MIDI
 * players or the com.nokia Sound class by testing whether the Player class loads. It also rewrites
 * the key bindings when the microedition.platform property names certain devices. loadSounds must
 * run before playSound, which stops whatever is playing and starts the requested clip on the
 * chosen backend. keyToAction turns key codes into ACTION_ bit flags, and hideNotify asks the game
 * for a pause when the canvas is hidden.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class GameCanvas extends FullCanvas
{
	/**
	 * Each action is a distinct bit; ACTION_NONE is what keyToAction returns for unmapped keys.
	 */
	private static final int ACTION_UP         = 0x0002;
	private static final int ACTION_LEFT       = 0x0008;
	private static final int ACTION_RIGHT      = 0x0010;
	private static final int ACTION_DOWN       = 0x0004;
	private static final int ACTION_FIRE       = 0x0040;
	private static final int ACTION_SOFT_LEFT  = 0x0080;
	private static final int ACTION_SOFT_RIGHT = 0x0100;
	private static final int ACTION_NUM_1      = 0x0200;
	private static final int ACTION_NUM_3      = 0x0400;
	private static final int ACTION_NUM_7      = 0x0800;
	private static final int ACTION_NUM_9      = 0x1000;
	private static final int ACTION_NONE       = 0x0020;

	public static boolean enabled = true;

	/**
	 * When false, playSound still records pendingSound but plays nothing.
	 */
	public static boolean soundOn = true;

	/** Type of platform detected when the class is loaded */
	private static int platformType;

	private static final int PLATFORM_UNKNOWN = 0x00;
	private static final int PLATFORM_3650    = 0x01;
	private static final int PLATFORM_NGAGE   = 0x02;
	private static final int PLATFORM_SX1     = 0x03;

	/** True if device supports MMAPI; false if only Sound class supported */
	private static final boolean hasMmapi;

	public static final Font smallFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL );
	public static final Font largeFont = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE );

	/**
	 * Default bindings; the static initializer may override them, and keyToAction tests them
	 * before the canvas game actions.
	 */
	public static int keyUp        = Canvas.KEY_NUM2;
	public static int keyDown      = Canvas.KEY_NUM8;
	public static int keyLeft      = Canvas.KEY_NUM4;
	public static int keyRight     = Canvas.KEY_NUM6;
	public static int keyNum1      = Canvas.KEY_NUM1;
	public static int keyNum3      = Canvas.KEY_NUM3;
	public static int keyNum7      = Canvas.KEY_NUM7;
	public static int keyNum9      = Canvas.KEY_NUM9;
	public static int keyFire      = Canvas.KEY_NUM5;

	public static String keyNames[] = { "4", "6" };

	public static boolean useLegacySound = false;

	public static boolean useMidiPlayer = false;

	private static Sound[] sounds;

	private static Sound currentSound;

	private static Player[] midiPlayers;

	private static Player currentPlayer;


	static
	{
		boolean val = false;
		// check for mmapi capabilities
		try
		{
			// Loading the Player class by name only succeeds where MMAPI exists; otherwise val
			// stays false.
			Class.forName( "javax.microedition.media.Player" );
			val = true;
		}
		catch(ClassNotFoundException cnfE)
		{

		}
		hasMmapi = val;

		// set decoder depending on MMAPI capability
		if( hasMmapi )
		{
			// device supports MMAPI
			useLegacySound = false;
			useMidiPlayer = true;
		}
		else
		{
			// no MMAPI: fall back to the Nokia Sound API
			useLegacySound = true;
			useMidiPlayer = false;
		}
		// get the platform type
		String plat = System.getProperty( "microedition.platform" );

		if(plat != null)
		{
			plat = plat.trim().toLowerCase();

			if(plat.indexOf( "sx1" ) != -1)
			{
				keyNames = new String[] { "*", "#" };
				// A -999 binding only matches a key event carrying that code, so these keys mostly
				// fall through to getGameAction in keyToAction.
				keyUp = -999;
				keyDown = -999;
				keyLeft = Canvas.KEY_STAR;
				keyRight = Canvas.KEY_POUND;
				keyNum1 = -999;
				keyNum3 = -999;
				keyNum7 = -999;
				keyNum9 = -999;
				keyFire = -999;
				platformType = PLATFORM_SX1;
			}
			else if(plat.indexOf( "3650" ) != -1)
			{
				keyNames = new String[] { "2", "9" };
				keyUp = -999;
				keyDown = -999;
				keyLeft = Canvas.KEY_NUM2;
				keyRight = Canvas.KEY_NUM9;
				keyNum1 = -999;
				keyNum3 = -999;
				keyNum7 = -999;
				keyNum9 = -999;
				keyFire = Canvas.KEY_STAR;
				platformType = PLATFORM_3650;
			}
			else if(plat.indexOf( "NokiaN-Gage".toLowerCase() ) != -1)
			{
				platformType = PLATFORM_NGAGE;
			}
			else
			{
				platformType = PLATFORM_UNKNOWN;
			}
		}
		else
		{
			platformType = PLATFORM_UNKNOWN;
		}
	}

	public GameCanvas()
	{}

	public void paint( Graphics g )
	{

	}

	public final void hideNotify()
	{
		// Only the canvas currently on screen requests a pause, and not during the high score load
		// or the pause screen.
		if(GameScreen.display.getCurrent() == this && GameScreen.state != GameScreen.STATE_LOADING_HIGHSCORE && GameScreen.state != GameScreen.STATE_IN_GAME_PAUSE)
		{
			// request a pause when the canvas gets hidden
			GameScreen.pendingPause = true;
		}
	}

	public final boolean isReady()
	{
		return true;
	}

	/**
	 * Preloads five MIDI players from 0.mid to 4.mid, or seven tone sounds from 0.ott to 6.ott,
	 * matching the backend chosen at class load.
	 */
	public final void loadSounds()
	{
		if( hasMmapi )
		{
			try
			{
				// load midis
				midiPlayers = new Player[ 5 ];

				for(int i = 0;i < midiPlayers.length;i++)
				{
					midiPlayers[i] = Manager.createPlayer(
						new ByteArrayInputStream( GameScreen.findResource( i+".mid" ) ), "audio/midi" );

					// realize and prefetch acquire the player's resources now, leaving start less
					// to do later.
					midiPlayers[i].realize();
					midiPlayers[i].prefetch();
				}
			}
			catch(Exception e)
			{
			}
		}
		else
		{
			// load sounds
			sounds = new Sound[ 7 ];

			for(int i = 0;i < sounds.length;i++)
			{
				sounds[i] = new Sound(GameScreen.findResource( i+".ott" ), Sound.FORMAT_TONE);
			}
		}
	}

	/**
	 * Records the looping sound index in GameScreen.pendingSound, or -1 for a one-shot, before the
	 * enabled check. It then stops the current clip and starts the new one; errors are swallowed.
	 */
	public static final void playSound( int sound, boolean loop )
	{
		GameScreen.pendingSound = loop ? sound : -1;
		
		if( soundOn && !GameScreen.suspended )
		{
			try
			{
				if( !hasMmapi )
				{
					stopSound();
					currentSound = sounds[ sound ];
					// The tone path plays once whatever loop is set to.
					currentSound.play( 1 );
				}
				else
				{
					stopSound();

					currentPlayer = midiPlayers[ sound ];

					// Keeps configuring and starting until the player reports STARTED; on the
					// PLATFORM_3650 type each attempt first waits half a second.
					while (currentPlayer.getState() != Player.STARTED)
					{

						if( platformType == PLATFORM_3650 )
						{
							// wait before configuring the player on this platform
							Thread.sleep(500);
						}

						currentPlayer.setLoopCount( loop? -1 : 1 );
						currentPlayer.setMediaTime( 0 );

						// set volume
						VolumeControl vc = (VolumeControl)currentPlayer.getControl( "VolumeControl" );

						// VolumeControl levels run from 0 to 100, so 50 is half volume; players
						// without the control keep their default.
						if( vc != null )
							vc.setLevel( 50 );

						currentPlayer.start();
					}

				}
			}
			catch (Exception ex)
			{
			}
		}
	}

	/**
	 * Clears the reference after stopping, so a second call does nothing.
	 */
	public static final void stopSound()
	{
		if( hasMmapi )
		{
			try
			{
				if( currentPlayer != null )
				{
					currentPlayer.stop();
					currentPlayer = null;
				}
			}
			catch (Exception ex)
			{}
		}
		else
		{
			if( currentSound != null )
			{
				currentSound.stop();
				currentSound = null;
			}
		}
	}

	/**
	 * Bindings are tested first, fire before the rest, so a key bound to several actions maps to
	 * the earliest. Codes -6 and -7 become the soft keys. Anything else goes through the MIDP game
	 * action mapping, and unknown keys give ACTION_NONE.
	 */
	public final int keyToAction( int keyCode )
	{
		if(keyCode == keyFire)
		{
			return ACTION_FIRE;
		}
		else if(keyCode == -6)
		{
			return ACTION_SOFT_LEFT;
		}
		else if(keyCode == -7)
		{
			return ACTION_SOFT_RIGHT;
		}
		else if(keyCode == keyUp)
		{
			return ACTION_UP;
		}
		else if(keyCode == keyDown)
		{
			return ACTION_DOWN;
		}
		else if(keyCode == keyLeft)
		{
			return ACTION_LEFT;
		}
		else if(keyCode == keyRight)
		{
			return ACTION_RIGHT;
		}
		else if(keyCode == keyNum1)
		{
			return ACTION_NUM_1;
		}
		else if(keyCode == keyNum3)
		{
			return ACTION_NUM_3;
		}
		else if(keyCode == keyNum7)
		{
			return ACTION_NUM_7;
		}
		else if(keyCode == keyNum9)
		{
			return ACTION_NUM_9;
		}
		else
		{
			switch( getGameAction( keyCode ) )
			{

				case Canvas.LEFT:
				{
					return ACTION_LEFT;
				}
				case Canvas.RIGHT:
				{
					return ACTION_RIGHT;
				}
				case Canvas.UP:
				{
					return ACTION_UP;
				}
				case Canvas.DOWN:
				{
					return ACTION_DOWN;
				}
				case Canvas.FIRE:
				{
					return ACTION_FIRE;
				}
				default:
					return ACTION_NONE;
			}
		}
	}
}
