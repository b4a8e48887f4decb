/*
 * Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, the tone player
 * of phones without MMAPI. It is a device's sound and no registry serves it:
 * this one plays nothing. Only what the game calls.
 */
package com.nokia.mid.sound;

public class Sound
{
	public static final int FORMAT_TONE = 1;

	public Sound( byte[] data, int type )
	{
	}

	public void play( int loop )
	{
	}

	public void stop()
	{
	}
}
