/**
 * Holds the player name that Main reads from the Player-Name application property.
 */
public final class Profile {
    public static String playerName;
}
