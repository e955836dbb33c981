package player;

/** Process-wide flags about the assessment player, read by the screens that open it. */
public class SessionFlags {

    /** Set when a player closes. */
    public static boolean refreshNeeded = false;

    /** True from the moment a player is opened until it is destroyed. */
    public static boolean playerOpen = false;
}
