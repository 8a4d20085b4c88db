// Stand-in for the Nokia UI API's com.nokia.mid.sound.Sound, which no registry serves:
// a device stand-in that plays nothing; each play prints one line.
package com.nokia.mid.sound;

public class Sound {
    public static final int FORMAT_TONE = 1;

    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
        System.out.println("Sound.play(" + loop + ") " + data.length + " bytes");
    }

    public void stop() {
    }
}
