// Stand-in for the Nokia UI API's Sound, which no registry serves. The sound chip is a device, so
// this one keeps the state a real Sound would have (playing, stopped, released) and plays nothing:
// a tone counts as playing for a time that grows with its data, as a real tune would.
// Only the members GameView calls are here.
package com.nokia.mid.sound;

public class Sound {
	public static final int SOUND_PLAYING = 0;
	public static final int SOUND_STOPPED = 1;
	public static final int SOUND_UNINITIALIZED = 3;

	private final int length;
	private boolean released;
	private long endTime;

	public Sound(byte[] data, int type) {
		length = data.length * 20;
	}

	public void play(int loop) {
		if (released) {
			throw new IllegalStateException();
		}
		endTime = System.currentTimeMillis() + (long) length * loop;
	}

	public void stop() {
		endTime = 0;
	}

	public void release() {
		released = true;
		endTime = 0;
	}

	public int getState() {
		if (released) {
			return SOUND_UNINITIALIZED;
		}
		return System.currentTimeMillis() < endTime ? SOUND_PLAYING : SOUND_STOPPED;
	}
}
