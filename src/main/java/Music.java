import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Sound effects of /midiDat.dat. Sound i is MIDI note notes[i] (0..127) held durations[i] * 10 ms
 * (0..127), played as a one-note standard MIDI file through an "audio/midi" Player, which stop()
 * really stops. One Player at a time: a new sound ends the one before.
 */
public final class Music {
    public boolean enabled;

    private int notes[];

    private int durations[];

    private Player player;

    public Music(MIDlet midlet) {
        // The MIDlet is not needed: sounds are built from the arrays given to load.
    }

    public final void load(int[] notes, int[] durations) {
        this.notes = notes;
        this.durations = durations;
    }

    /** Plays sound index once and then repeats more times (callers pass 0); nothing while disabled. */
    public final synchronized void play(int index, int repeats) {
        if (!enabled)
            return;
        stop();
        // Format 0, one track, 50 ticks a quarter note at the default 120 bpm: one tick is 10 ms.
        // Track: note on (velocity 100), note off after the duration, end of track.
        byte midi[] = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 50, 'M', 'T', 'r', 'k', 0, 0, 0, 12,
                0, (byte) 0x90, 0, 100, 0, (byte) 0x80, 0, 0, 0, (byte) 0xFF, 0x2F, 0 };
        midi[24] = midi[28] = (byte) notes[index];
        midi[26] = (byte) durations[index];
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(midi), "audio/midi");
            player.setLoopCount(1 + repeats);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final synchronized void stop() {
        // close stops the Player too and leaves it CLOSED.
        if (player != null) {
            player.close();
            player = null;
        }
    }
}
