/*
 * Stand-in for the Nokia UI API's Sound, the phone's tone player, which no package registry
 * serves. It plays nothing and never reports playing.
 */
package com.nokia.mid.sound;

public class Sound {

    public static final int FORMAT_TONE = 1;
    public static final int SOUND_PLAYING = 0;
    private static final int STOPPED = 1;

    public Sound(byte[] data, int type) {
    }

    public int getState() {
        return STOPPED;
    }

    public void setGain(int gain) {
    }

    public void play(int loops) {
    }
}
