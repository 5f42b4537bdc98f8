package app.net;

/**
 * Process-wide cache of the TCP owner lookup; port and uid stay at -1 until a lookup assigns them.
 */
public class SharedState {
    public static boolean lookupStarted = false;
    public static int lastPort = -1;
    public static int lastUid = -1;
}
