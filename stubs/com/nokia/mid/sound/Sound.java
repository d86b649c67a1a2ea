/*
 * Stand-in for Nokia's tone player (com.nokia.mid.sound.Sound), a device that the phone provides
 * and no registry serves. It plays nothing: it keeps the tune and whether it is playing.
 */
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    public byte[] data;
    public boolean playing = false;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    /**
     * loop is ignored here, whereas Nokia's Sound repeats the tune loop times.
     */
    public void play(int loop) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }
}
