/*
 * Entry point of the MIDlet. On first start it reads application properties, builds the score form
 * and starts one background thread. Every 100 ms that thread polls the form's session, appends the
 * score table when the status changes and advances music playback. Commands replace the form,
 * cycle the volume or exit. The form swap and the poll lock this object, so they never overlap.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet implements CommandListener, Runnable {
    public static Main midlet;
    public static boolean suspended;
    public static boolean stopped;

    static final Command SUBMIT = new Command("Submit", Command.SCREEN, 1);
    static final Command SCORES = new Command("Scores", Command.SCREEN, 2);
    static final Command SOUND = new Command("Sound", Command.SCREEN, 3);
    static final Command EXIT = new Command("Exit", Command.EXIT, 1);

    ScoreForm form;
    private int listedStatus = -1;

    public Main() {
        midlet = this;
    }

    protected void startApp() {
        suspended = false;
        // Setup runs on the first start only; a start after pauseApp skips straight to restarting
        // track 0 in a loop.
        if (form == null) {
            Profile.playerName = getAppProperty("Player-Name");
            String timeout = getAppProperty("Timeout");
            if (timeout != null)
                Settings.timeout = Integer.parseInt(timeout);
            MidiPlayer.preloadTracks();
            show(1);
            new Thread(this).start();
        }
        MidiPlayer.scheduleTrack((byte)0, true, 0);
    }

    protected void pauseApp() {
        suspended = true;
        MidiPlayer.stopTrack();
    }

    protected synchronized void destroyApp(boolean unconditional) {
        stopped = true;
        MidiPlayer.stopTrack();
        if (form != null)
            form.disposeSession();
    }

    private void show(int gameType) {
        synchronized (this) {
            if (form != null)
                form.disposeSession();
            // Resetting to -1 makes the poller treat the next listed status as new, so the table
            // is appended to the fresh form.
            listedStatus = -1;
            form = new ScoreForm(gameType);
        }
        form.addCommand(SUBMIT);
        form.addCommand(SCORES);
        form.addCommand(SOUND);
        form.addCommand(EXIT);
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == EXIT) {
            destroyApp(true);
            notifyDestroyed();
        } else if (command == SOUND) {
            // Steps through the volume levels and wraps to index 0 after the last one; the track
            // is restarted so the new level takes effect.
            MidiPlayer.volumeIndex = (MidiPlayer.volumeIndex + 1) % MidiPlayer.volumeLevels.length;
            MidiPlayer.stopTrack();
            MidiPlayer.scheduleTrack(MidiPlayer.currentTrack, true, 0);
        } else
            show(command == SUBMIT ? 0 : 1);
    }

    public void run() {
        while (!stopped) {
            ScoreForm current;
            synchronized (this) {
                current = form;
                // destroyApp holds the same lock while it sets stopped, so this recheck skips
                // polling a session that was disposed while this thread waited.
                if (!stopped)
                    current.pollSession();
            }
            int status = ScoreForm.iLatestStatus;
            // The table is appended once per change of status, and only for the three listed
            // values, because listedStatus is updated on every pass.
            if (status != listedStatus && (status == 0 || status == 68 || status == 114))
                for (int i = 0; i < ScoreForm.m_sScoreTable.length; i++)
                    current.append("\n" + ScoreForm.m_sScoreTable[i][0] + " " + ScoreForm.m_sScoreTable[i][1]
                            + " " + ScoreForm.m_sScoreTable[i][2]);
            listedStatus = status;
            MidiPlayer.updatePlayback();
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignore) {
            }
        }
    }
}
