// Stand-in for the Samsung phone's sound device (com.samsung.util.AudioClip), which no
// registry serves. It opens the clip from the class path and keeps whether the clip plays;
// it makes no sound.
package com.samsung.util;

import java.io.IOException;
import java.io.InputStream;

public class AudioClip {
    private boolean playing;

    public AudioClip(int type, String filename) throws IOException {
        InputStream in = AudioClip.class.getResourceAsStream(filename);
        if (in == null)
            throw new IOException("no clip " + filename);
        in.close();
    }

    public void play(int loop, int volume) {
        playing = true;
    }

    public void stop() {
        playing = false;
    }

    public boolean isPlaying() {
        return playing;
    }
}
