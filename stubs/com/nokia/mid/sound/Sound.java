/*
 * Stand-in for the phone's own com.nokia.mid.sound.Sound, which no registry serves. There is no
 * speaker here: it keeps whether it plays, and tells its listener when it stops.
 */
package com.nokia.mid.sound;

public class Sound {
	public static final int FORMAT_TONE = 1;
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;

	private int state = SOUND_STOPPED;
	private SoundListener listener;

	public Sound(byte[] data, int type) {
	}

	public void setSoundListener(SoundListener listener) {
		this.listener = listener;
	}

	public void play(int loop) {
		state = SOUND_PLAYING;
	}

	public void stop() {
		if (state == SOUND_STOPPED) return;
		state = SOUND_STOPPED;
		if (listener != null) listener.soundStateChanged(this, SOUND_STOPPED);
	}
}
