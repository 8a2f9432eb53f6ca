/*
 * Plays MIDI tracks from the application's resources, one at a time, through static state.
 * scheduleTrack records a pending track and a start time. updatePlayback is called repeatedly and
 * makes the switch once that time has passed and no track is in STARTED state; it then creates or
 * realizes the player, sets the volume and starts it. Tracks whose flag bit 1 is clear are
 * realized ahead of time by preloadTracks and kept. The others are created on demand, then closed
 * and dropped when replaced or stopped.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer{
    /**
     * Levels passed to VolumeControl.setLevel, whose scale is 0–100, indexed by volumeIndex; index
     * 2 gives level 60.
     */
    public static final int[] volumeLevels = { 0, 30, 60, 90 };
    public static final String[] trackPaths = {"/Relax2.mid", "/Incoming.mid", "/Perf.mid", "/Throw.mid", "/Inter.mid", "/Map.mid" };

    /**
     * Parallel to trackPaths: bit 1 set marks an on-demand track whose player is closed and set to
     * null when replaced or stopped, bit clear marks a track realized by preloadTracks and kept.
     */
    public static final int[] trackFlags = { 1, 1, 0, 0, 1, 1 };
    public static final int trackCount = trackPaths.length;

    public static byte currentTrack = -1;
    public static boolean looping;
    public static byte pendingTrack = -1;
    public static boolean pendingLooping;
    /**
     * Earliest time in milliseconds at which updatePlayback may act; Long.MAX_VALUE keeps it idle
     * until scheduleTrack sets a real time.
     */
    public static long resumeTime = Long.MAX_VALUE;

    public static int volumeIndex;
    public static boolean pendingChange;
    public static boolean enabled = true;
    public static boolean busy = false;
    public static Player[] players = new Player[trackCount];

    /**
     * A preloaded track whose load fails keeps whatever its slot held. On-demand slots are emptied
     * and resumeTime reset, so no earlier schedule fires, and any pending change is dropped.
     */
    public static void preloadTracks() {
        System.gc();
        for (int i = 0; i < trackCount; i++)
            if ((trackFlags[i] & 1) == 0)
                try {
                    players[i] = Manager.createPlayer(Main.midlet.getClass().getResourceAsStream(trackPaths[i]), "audio/midi");
                    players[i].realize();
                } catch (Exception ignore) {
                }
            else {
                players[i] = null;
                resumeTime = Long.MAX_VALUE;
            }
        pendingChange = false;
        busy = false;
    }

    /**
     * Looping works by restarting the current track on a later call once its player has left
     * STARTED state.
     */
    public static void updatePlayback() {
        if (Main.suspended || Main.stopped)
            return;
        busy = true;
        if(System.currentTimeMillis() >= resumeTime) {
            if (enabled && (pendingChange || looping)) {
                // While a track is still playing nothing happens, so a scheduled track takes
                // effect only after the current one finishes.
                if (currentTrack == -1 || players[currentTrack] == null || players[currentTrack].getState() != Player.STARTED) {
                    if (pendingChange) {
                        // Only on-demand players are closed here; preloaded players stay realized
                        // for reuse.
                        if (currentTrack != -1 && (trackFlags[currentTrack] & 1) != 0) {
                            try {
                                players[currentTrack].close();
                            } catch (Exception ignore) {
                            }
                            if ((trackFlags[currentTrack] & 1) != 0)
                                players[currentTrack] = null;
                        }
                        currentTrack = pendingTrack;
                        looping = pendingLooping;
                        pendingChange = false;
                    }
                    Player player = players[currentTrack];
                    // On-demand tracks, or players closed by stopTrack, are rebuilt from a fresh
                    // resource stream.
                    if (player == null || player.getState() == Player.CLOSED) {
                        try {
                            InputStream stream = Main.midlet.getClass().getResourceAsStream(trackPaths[currentTrack]);
                            player = players[currentTrack] = Manager.createPlayer(stream, "audio/midi");
                        } catch (Exception ignore) {

                        }
                    }

                    if (player != null && player.getState() != Player.REALIZED) {
                        try {
                            player.realize();
                        } catch (Exception ex) {
                            // If realizing fails, the player is recreated from a new stream and
                            // realized once more; a second failure is ignored.
                            try {
                                players[currentTrack] = player = Manager.createPlayer(Main.midlet.getClass().getResourceAsStream(trackPaths[currentTrack]), "audio/midi");
                                player.realize();
                            } catch (Exception ignore) {
                            }
                        }
                    }
                    // The volume is applied before every start, so a volumeIndex change shows on
                    // the next start; any failure here, including a null player, silently skips
                    // playback.
                    try {
                        VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
                        volumeControl.setLevel(volumeLevels[volumeIndex]);
                        player.start();
                    } catch (Exception ignore) {
                    }
                }
            }
        }
        busy = false;
    }

    /**
     * Ignored while disabled. Example: delay 500 at time T sets resumeTime to T+500, so the first
     * updatePlayback at or after T+500 with no track playing switches to the new track.
     */
    public static void scheduleTrack(byte track, boolean loop,int delay) {
        if (enabled) {
            pendingTrack = track;
            pendingLooping = loop;
            resumeTime = System.currentTimeMillis() + delay;
            pendingChange = true;
        }
    }

    public static void stopTrack() {
        if(currentTrack == -1){
            return;
        }
        pendingChange = false;
        // The player is closed unless it is in REALIZED state; on-demand slots are emptied even if
        // close throws.
        if (currentTrack != -1 && players[currentTrack] != null && players[currentTrack].getState() != Player.REALIZED)
            try {
                players[currentTrack].close();
            } finally {
                if ((trackFlags[currentTrack] & 1) != 0)
                    players[currentTrack] = null;
            }

        pendingLooping = false;
        looping = false;
        // With no pending change and looping off, updatePlayback stays idle until the next
        // scheduleTrack.
        resumeTime = Long.MAX_VALUE;
    }
}
