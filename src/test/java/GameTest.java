/*
 * Integration tests that start ScoreServer on loopback port 8765 and run the MIDlet in a headless
 * MIDP emulator. They drive it with direct commandAction calls and wait on shared static state
 * until expected values appear. Methods run in name order, so the lettered tests share one running
 * app in sequence and z_ stops the server last.
 */
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.StringItem;
import javax.microedition.media.Player;
import org.junit.*;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
    static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = ScoreServer.start(8765);
        // Uses an in-memory record store, the system class loader and the JAD file for application
        // properties.
        org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Main",
                "--propertiesjad", "src/main/resources/Main.jad"});
        await(() -> Main.midlet != null && Main.midlet.form != null && ScoreForm.iLatestNeutronResult == 0);
        assertEquals("Shadow Demo", Main.midlet.form.getTitle());
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 200 checks 50 ms apart, about 10 seconds, then asserts the condition so
        // that a timeout fails the test.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    static boolean shows(String text) {
        // Assumes every form item is a StringItem; any other item type throws ClassCastException.
        for (int i = 0; i < Main.midlet.form.size(); i++)
            if (((StringItem)Main.midlet.form.get(i)).getText().contains(text))
                return true;
        return false;
    }

    static void command(Command command) {
        Main.midlet.commandAction(command, Main.midlet.form);
    }

    static Params params(Object... pairs) {
        Params params = new Params();
        // Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < pairs.length; i += 2)
            params.put(pairs[i], pairs[i + 1]);
        return params;
    }

    @Test
    public void a_submittedEntriesAreListedBestFirst() throws Exception {
        command(Main.SUBMIT);
        await(() -> ScoreForm.iLatestNeutronResult == 0);
        Profile.playerName = "Bob";
        Settings.timeout = 20;
        command(Main.SUBMIT);
        await(() -> ScoreForm.iLatestNeutronResult == 0);
        command(Main.SCORES);
        // The server ranks entries by Value, highest first, so the entry with 20 must be listed
        // above the one with 10.
        await(() -> shows("2. Alice 10"));
        assertTrue(shows("1. Bob 20"));
    }

    @Test
    public void b_lobbyGainsAndRetiresAnotherPlayer() throws Exception {
        Config.defaultPollFrequency = Config.pollFrequency = 100;
        PlayerTable table = Main.midlet.form.session.playerTable;
        // The b=...; part of the Address picks the lobby in ScoreServer, and the join event goes
        // only to actors in that lobby.
        Object other = ScoreServer.answer(params("Op", "Connect", "Address", "b=None-UK;")).get("ActorNr");
        await(() -> table.rows[1] != null && table.rows[1][0].equals(other.toString()));
        ScoreServer.answer(params("Op", "Leave", "ActorNr", other));
        await(() -> table.rows[1] == null && "3".equals(table.rows[table.rowCount][2]));
    }

    @Test
    public void c_idlePollsSlowDownAndAnEventRestoresTheDefault() throws Exception {
        Config.defaultPollFrequency = Config.pollFrequency = 100;
        Config.pollIdle = 2;
        await(() -> Config.pollFrequency > 100);
        // tick resets pollFrequency to defaultPollFrequency after any poll with events. Reaching
        // 100000 therefore means that handling code 53 also set the default. The -1 values are
        // expected to leave pollIdle at 2.
        ScoreServer.queue(params("Code", 53, "PollFreq", 100000, "PollIdle", -1, "PollMult", -1), null);
        await(() -> Config.pollFrequency == 100000);
        assertEquals(2, Config.pollIdle);
    }

    @Test
    public void d_musicLoopsAndRestartsAtTheNextLevel() throws Exception {
        await(() -> MidiPlayer.players[0] != null && MidiPlayer.players[0].getState() == Player.STARTED);
        Player first = MidiPlayer.players[0];
        // Looping is expected to replace the Player in slot 0 with a new started one, while slot 2
        // stays realized but not started.
        await(() -> MidiPlayer.players[0] != first && MidiPlayer.players[0].getState() == Player.STARTED);
        assertEquals(Player.REALIZED, MidiPlayer.players[2].getState());
        command(Main.SOUND);
        assertEquals(1, MidiPlayer.volumeIndex);
        await(() -> MidiPlayer.players[0] != null && MidiPlayer.players[0].getState() == Player.STARTED);
        MidiPlayer.scheduleTrack((byte)1, false, 0);
        await(() -> MidiPlayer.currentTrack == 1);
        MidiPlayer.stopTrack();
        assertNull(MidiPlayer.players[1]);
    }

    @Test
    public void formatFillsFieldsAndSplitsRecords() {
        Vector<Object> entries = new Vector<>();
        entries.add(params("Rank", 123, "Id", "7", "Value", 20L, "Custom", new String[] {"Bob", "x"}));
        assertArrayEquals(new String[] {"7", "0123.Bob (20)", "x"},
                Session.format(entries, "{i}$${p,4}.{cs0} ({s})$${cs1}"));
        assertArrayEquals(new String[] {"123"}, Session.format(entries, "{p,2}"));
    }

    @Test
    public void handleEventFollowsStatusLeaveJoinAndModes() {
        PlayerTable table = new PlayerTable(params(Config.ROW_COUNT, 4, Config.ROW_LIMIT, 3, Config.LIMIT, 3,
                Config.ROWS_DATA, new String[] {"1", "Ann", "1", "0", "u1", "L", "2", "Ben", "1", "0", "u2", "L"}), null);
        // Rows 0 and 1 are preloaded. Actor 7 joins twice but takes only one row, so 8 lands in
        // row 3 and 9 is not placed at index 4.
        for (int actor : new int[] {7, 7, 8, 9})
            table.handleEvent(5, params("ActorNr", actor, "Skill", 0, "Username", "Cy"));
        assertEquals("8", table.rows[3][0]);
        assertNull(table.rows[4]);
        table.handleEvent(1, params("ActorNr", 1));
        assertEquals("2", table.rows[0][2]);
        table.handleEvent(0, params("ActorNr", 1));
        assertEquals("1", table.rows[0][2]);
        // The leave clears the actor's row, and a row with status 3 is then expected at index
        // rowCount, which is 4.
        table.handleEvent(2, params("ActorNr", 2));
        assertNull(table.rows[1]);
        assertEquals("3", table.rows[4][2]);
        table.handleEvent(4, params());
        table.handleEvent(2, params("ActorNr", 1));
        assertEquals("3", table.rows[0][2]);
        table.handleEvent(3, params());
        assertEquals(3, table.mode);
        table.handleEvent(5, params("ActorNr", 10, "Skill", 0));
        assertEquals("10", table.rows[1][0]);
    }

    @Test
    public void z_showsNeverConnectedWhenTheServerIsDown() throws Exception {
        server.stop(0);
        // The new form's Connect fails against the stopped server. Once the retries run out, the
        // form is expected to show the never-connected message.
        command(Main.SUBMIT);
        await(() -> shows("never had a successful connection"));
    }
}
