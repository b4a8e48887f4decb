/*
 * Creates the game, loads its localized strings and offers lookup and placeholder substitution
 * over them. The constructor stores instance before loadStrings because loading reads the resource
 * through instance.getClass().
 */
import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class GameMidlet extends MIDlet
{
	public static GameMidlet instance;

	public static String[] strings;
	private GameScreen game;

	public GameMidlet()
	{
		instance = this;
		loadStrings( "/lang.dat" );

		game = new GameScreen( this );
	}

	public final void startApp() {
    	}

	public final void pauseApp() {

	if (game != null)
	  {
				GameScreen.showingMenu = true;
	  }
	    }

	public final void destroyApp(boolean unconditional) {
		GameScreen.saveRecord("TJ2");
         game.running = false;
    }



	/**
	 * Reads an int count followed by that many readUTF strings. Any failure becomes a
	 * RuntimeException naming the path, and the close in finally ignores its own errors, a null
	 * stream included.
	 */
	public static final void loadStrings( String filePath )
	{
		DataInputStream dis = null;
		try
		{
			dis = new DataInputStream( instance.getClass( ).getResourceAsStream( filePath ) );

			strings = new String[ dis.readInt() ];

			for(int i=0;i<strings.length;i++)
			{
				strings[i] = dis.readUTF();
			}
		}
			catch(Exception e)
			{
				throw new RuntimeException( "Cannot read " + filePath + ": " + e );
			}
		finally
		{
			try
			{
				dis.close();
			}
			catch(Exception e)
			{
			}
		}
	}

	public static final String getString( final int index )
	{
		return strings[index];
	}

	/**
	 * Each parameter fills the next remaining %U in order, e.g. "%U of %U" with {"3", "5"} gives
	 * "3 of 5"; extra parameters change nothing.
	 */
	public static final String formatString( final int stringIndex,final String[] params )
	{
		String text = getString( stringIndex );
		String search = "%U";

		if(params.length == 1)
		{
			text = replace( text, search, params[0] );
		}
		else
		{
			for(int i = 0;i < params.length;i++)
			{
				text = replace( text, search, params[i] );
			}
		}

		return text;
	}

	/**
	 * Only the first occurrence is replaced.
	 */
	public static final String replace( String text, String search, String substitute )
	{
		int i = 0;

		if((i = text.indexOf( search )) != -1)
		{
			text = text.substring( 0, i ) + substitute + text.substring( i + search.length() );
		}

		return text;
	}
}
