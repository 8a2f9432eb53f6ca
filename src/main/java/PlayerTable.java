/*
 * Keeps a table of players built from a server response and changed by numbered events. The
 * constructor copies the response's flat string array into rows of six columns (actor number,
 * username, status, skill, user id, lobby). handleEvent then changes statuses, adds rows, retires
 * rows or updates poll settings. Rows are found by the actor number in column 0, and statuses are
 * stored as decimal strings. The array has one slot past rowCount that holds the most recently
 * retired row.
 */
import java.util.Hashtable;

public final class PlayerTable {
    /**
     * Decides how event 2 treats a departing player: 1 retires the row, any other value only sets
     * status 3. Events 3 and 4 change it.
     */
    public byte mode = 1;
    public int rowCount;
    public String serverName;
    public static final Integer defaultRows = new Integer(15);
    public String[][] rows;
    public String[] currentRow;

    public PlayerTable(Params responseParams, Session session) {
        serverName = (String)responseParams.get(Config.SERVER_NAME);
        responseParams.get(Config.UNUSED_KEY);
        if (responseParams.get(Config.MODE_FLAG) != null)
            ((Byte)responseParams.get(Config.MODE_FLAG)).byteValue();
        if (responseParams.get(Config.MODE) != null)
            mode = (Byte)responseParams.get(Config.MODE);
        // A null ROW_COUNT value makes the unboxing throw NullPointerException; a negative count
        // is clamped to 0, leaving only the retired slot.
        rowCount = (Integer)responseParams.get(Config.ROW_COUNT);
        if (rowCount < 0)
            rowCount = 0;
        ((Integer)responseParams.get(Config.ROW_LIMIT)).intValue();
        String[] dataRows = (String[])responseParams.get(Config.ROWS_DATA);
        // Example: rowCount 3 and twelve data strings give entries min(2, 3) = 2, so rows[0] and
        // rows[1] are filled, rows[2] stays free for addRow and rows[3] is the retired slot.
        rows = new String[rowCount + 1][];
        final int columns = 6; //actorNr, username, status, skill, userid, lobby
        // Leftover strings that do not fill a whole row, and rows beyond rowCount, are dropped.
        int entries = Math.min(dataRows.length / columns, rowCount);
        for (int row = 0; row < entries; row++) {
            rows[row] = new String[columns];
            System.arraycopy(dataRows, row * columns, rows[row], 0, columns);
        }
        ((Integer)responseParams.get(Config.LIMIT)).intValue();
        // Building a new table restores the poll frequency to its default.
        Config.pollFrequency = Config.defaultPollFrequency;
    }

    private String lookupValue(int key) {
        return lookupColumn(key, 1);
    }

    /**
     * Scans every slot, including the retired one at rows[rowCount], comparing column 0 as a
     * string. Columns outside 0–5 return null, and currentRow is left on the last row visited.
     */
    private String lookupColumn(int key, int column) {
        String keyString;
        if (column > 5 || column < 0)
            return null;
        keyString = String.valueOf(key);
        for (int i = 0; i < rows.length; i++) {
            currentRow = rows[i];
            if (currentRow != null && keyString.equals(currentRow[0])) //actornr
                return currentRow[column];
        }
        return null;
    }

    /**
     * Unlike lookupColumn, only the first rowCount slots are searched, so a retired row is never
     * found; -1 means no match.
     */
    private int findRow(String key, int column) {
        for (int i = 0; i < rowCount; i++) {
            currentRow = rows[i];
            if (currentRow != null && key.equals(currentRow[column]))
                return i;
        }
        return -1;
    }

    /**
     * Fills the first empty slot below rowCount. When every slot is taken, or the row has fewer
     * than six entries, the row is dropped without notice; entries past six are ignored.
     */
    private void addRow(String[] row) {
        int i;
        for (i = 0; i < rowCount && rows[i] != null; i++);
        if (i >= rowCount || row.length < 6)
            return;
        rows[i] = new String[6];
        System.arraycopy(row, 0, rows[i], 0, 6);
        System.out.println("playerAdd done");
    }

    /**
     * Marks the row with status 3, moves it into the retired slot (replacing any earlier retired
     * row) and frees its slot for addRow.
     */
    private void retireRow(Integer actorNr) {
        int i;
        if ((i = findRow(actorNr.toString(), 0)) != -1) {
            rows[i][2] = String.valueOf(3);
            rows[rowCount] = rows[i];
            rows[i] = null;
        }
    }

    /**
     * Actor numbers with no row are ignored.
     */
    private void setStatus(Integer actorNr, int status) {
        int i;
        if ((i = findRow(actorNr.toString(), 0)) != -1)
            rows[i][2] = String.valueOf(status);
    }

    /**
     * Codes 0, 1, 2 and 5 need an "ActorNr" entry; without one they throw NullPointerException.
     */
    public final void handleEvent(int eventCode, Hashtable data) {
        String status;
        Integer actorNr  = (Integer)data.get("ActorNr");
        switch (eventCode) {
            case 0:
                setStatus(actorNr, 1);
                break;

            case 1:
                setStatus(actorNr, 2);
                break;

            case 2:
                if (this.mode == 1)
                    retireRow(actorNr);
                else
                    setStatus(actorNr, 3);
                break;

            case 3:
                this.mode = 3;
                break;

            case 4:
                this.mode = 2;
                break;
            case 5:
                if ((status = (String)data.get("Status")) == null)
                    status = String.valueOf(1);
                // Because lookupColumn also scans the retired slot, an actor whose row was the
                // last one retired counts as present and is not added again.
                if (lookupValue(actorNr.intValue()) != null)
                    // repeated request
                    break;
                addRow(new String[]{
                    actorNr.toString(
                    ), (String)data.get("Username"),
                    status,
                    data.get("Skill").toString(
                    ),
                    (String)data.get("UserID"), (String)data.get("Lobby")});
                break;
            case 53: {
                int value;
                // A negative value leaves that setting unchanged; a missing entry throws when
                // unboxed.
                if ((value = (Integer) data.get("PollFreq")) >= 0)
                    Config.defaultPollFrequency = value;
                if ((value = (Integer) data.get("PollIdle")) >= 0)
                    Config.pollIdle = value;
                if ((value = (Integer) data.get("PollMult")) >= 0)
                    Config.pollMultiplier = value;
                break;
            }
            default:
                break;
        }
    }
}
