/*
 * Stand-in for the phone's own com.nokia.mid.sound.SoundListener, which no registry serves.
 */
package com.nokia.mid.sound;

public interface SoundListener {
	void soundStateChanged(Sound sound, int event);
}
