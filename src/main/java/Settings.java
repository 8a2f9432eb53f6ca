/**
 * Holds the timeout that Main parses from the Timeout application property on first start.
 */
public final class Settings {
    public static int timeout;
}
