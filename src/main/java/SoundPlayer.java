/*
 * Loads nine sound clips from resources into static byte arrays when constructed, then plays them
 * one at a time through a single Nokia Sound object. playNote starts a clip only when sound is on
 * and its priority beats the playing clip's. soundStateChanged clears that priority when playback
 * stops, so any clip can follow.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.DataInputStream;
import java.io.InputStream;

public final class SoundPlayer implements SoundListener {
    /**
     * Per-clip priority, indexed like soundData. Equal priority never interrupts, and clip 1 (3)
     * cannot cut off clip 4 (8).
     */
    private static final byte priorities[] = {
        5, 3, 3, 3, 8, 8, 8, 4, 6
    };
    public static boolean pingEnabled;
    public static boolean soundEnabled;
    /**
     * 0 while a clip plays, 1 once stopped, following the Nokia Sound state codes.
     */
    private volatile int state;
    private Sound sound;
    private volatile int currentPriority;
    static int soundCount = 9;
    static byte[][] soundData = new byte[soundCount][];
    /**
     * Exact byte counts; readFully fills each array to that size.
     */
    int soundSizes[] = {
        39,
        7256,
        17,
        13,
        80,
        78,
        69,
        45,
        10732
    };
    /**
     * Nokia Sound format codes: 5 for WAV and 1 for tone data.
     */
    int soundTypes[] = {
        1,
        5,
        1,
        1,
        1,
        1,
        1,
        1,
        5
    };

    private synchronized void setState(int state) {
        this.state = state;
    }

    public static final void sync() {}

    public void playNote(int note) {
        if (priorities[note] > currentPriority && soundEnabled) {
            try {
                // Stops the current clip before the shared Sound is reinitialised.
                if (state == 0) {
                    sound.stop();
                }
                sound.init(soundData[note], soundTypes[note]);
                // State and priority are set before play, so a stop reported at once frees them.
                setState(0);
                currentPriority = priorities[note];
                sound.play(1);
            } catch (Exception e) {
                setState(1);
                currentPriority = 0;
            }
        }
    }

    public void stop() {
        sound.stop();
        currentPriority = 0;
    }

    public void release() {
        sound.stop();
        sound.release();
    }

    public void soundStateChanged(Sound sound, int state) {
        if (sound == this.sound && state == 1) {
            setState(1);
            currentPriority = 0;
        }
    }

    static final void flush() {}

    public static final void ping(int duration) {
        if (pingEnabled) {
        }
    }

    /**
     * Any failure ends the loop at clip i; clips after it are left unloaded.
     */
    public void loadSounds() {
        int i = 0;
        try {
            for (i = 0;i < soundCount; i++) {
                System.gc();
                InputStream resourceStream;
                // type 5 entries are stored as wav, the rest as ott
                if (soundTypes[i] == 5) {
                    resourceStream = getClass().getResourceAsStream("/" + i + ".wav");
                } else {
                    resourceStream = getClass().getResourceAsStream("/" + i + ".ott");
                }
                soundData[i] = new byte[soundSizes[i]];
                new DataInputStream(resourceStream).readFully(soundData[i]);
                resourceStream.close();
            }
        } catch (Exception e) {
            System.gc();
            System.out.println("Error in melodi:" + i);
        }
    }

    /**
     * Clips load before the Sound is created from clip 0 as tone data.
     */
    public SoundPlayer() {
        state = 1;
        sound = null;
        currentPriority = 0;
        loadSounds();
        sound = new Sound(soundData[0], 1);
        sound.setSoundListener(this);
        currentPriority = 0;
    }
}
