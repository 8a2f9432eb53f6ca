/**
 * Holds the keys used in Params messages and the poll timing that Session adapts at run time. It
 * also holds the current Session, which Session's constructor registers here; tick drives it and
 * release drops it.
 */
public final class Config {
    public static final String SERVER_NAME = "ServerName";
    public static final String UNUSED_KEY = "Unused";
    public static final String MODE_FLAG = "ModeFlag";
    public static final String MODE = "Mode";
    public static final String ROW_COUNT = "RowCount";
    public static final String ROW_LIMIT = "RowLimit";
    public static final String ROWS_DATA = "Rows";
    public static final String LIMIT = "Limit";

    public static int defaultPollFrequency;
    public static int pollFrequency;
    public static int pollIdle = 3;
    public static int pollMultiplier = 2;
    public static int requestTimeout;

    static Session session;

    public static void tick() {
        // Reads the field once, so a release on another thread cannot null it between the check
        // and the call.
        Session current = session;
        if (current != null)
            current.tick();
    }

    public static void release(boolean leave) {
        if (leave && session != null)
            session.leave();
        session = null;
    }
}
