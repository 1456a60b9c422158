/*
 * Plays one MIDI resource through the Mobile Media API. The constructor loads the bytes once, and
 * each play or restart builds a fresh Player over them. The context's midi field records which
 * instance is sounding. play first stops and releases whatever that field holds, so only one track
 * plays through it at a time. The stop methods close the player, and stopAndRelease also clears
 * that field.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
    private Player player;
    private GameContext context;

    private DataReader ds;
    private int loopCount;

    protected MidiPlayer(GameContext ctx, String name) {
        context = ctx;

        // Loaded once; every play and restart wraps these same bytes in a new stream.
        ds = context.loadData(name);
    }

    public final void play(int loop) {
        try {
            // Under MMAPI, -1 loops forever; 0 makes setLoopCount throw, which the catch below
            // swallows, so the default single play is kept.
            loopCount = loop;
            if (context.midi != null) {
                context.midi.stopAndRelease();
            }

            // Only the first ds.length bytes of ds.data are handed to the player.
            player = Manager.createPlayer(new ByteArrayInputStream(ds.data, 0, ds.length), "audio/midi");
            // Each preparation step has its own catch, so one failing step still lets the later
            // steps and start run.
            try {
                player.realize();
            } catch (Exception e) {
            }
            try {
                player.setLoopCount(loopCount);
            } catch (Exception e) {
            }
            try {
                player.prefetch();
            } catch (Exception e) {
            }
            try {
                player.setMediaTime(0);
            } catch (Exception e) {
            }
            player.start();

            context.midi = this;
        } catch (Exception e) {
        }
    }

    /**
     * Builds the player again with the loop count saved by the last play, but does not stop the
     * track held by context.midi first.
     */
    public final void restart() {
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(ds.data, 0, ds.length), "audio/midi");
            try {
                player.realize();
            } catch (Exception e) {
            }
            try {
                player.setLoopCount(loopCount);
            } catch (Exception e) {
            }
            try {
                player.prefetch();
            } catch (Exception e) {
            }
            try {
                player.setMediaTime(0);
            } catch (Exception e) {
            }
            player.start();

            context.midi = this;
        } catch (Exception e) {
        }
    }

    public final void stop() {
        try {
            player.stop();
            player.close();
            player = null;
        } catch (MediaException e) {
        }

    }

    /**
     * Clears context.midi whether or not this instance was the one registered there.
     */
    public final void stopAndRelease() {
        try {
            if (player != null) {
                player.stop();
                player.close();
            }
            context.midi = null;
            player = null;
        } catch (MediaException e) {
        }

    }
}
