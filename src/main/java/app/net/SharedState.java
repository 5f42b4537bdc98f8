package app.net;

/**
 * Process-wide static state; both ids start at -1 and debugging starts off.
 */
public class SharedState {
    public static boolean debugEnabled = false;
    public static int currentId = -1;
    public static int lastId = -1;
}
