/*
 * Formats one log line as "[origin] msg1,msg2" and sends it to android.util.Log at error or debug
 * level under the shared tag. The two StringBuffers are static and reused by every call, which is
 * why log is synchronized.
 */
package app.daldelin;

import android.util.Log;

public class DebugLog {
    public static boolean enabled;
    public static String tag;

    public static StringBuffer messageBuilder = new StringBuffer();
    public static StringBuffer tagsBuilder    = new StringBuffer();

    public static void error(Object origin, String... messages) {
        log(true, origin, messages);
    }

    public static void debug(Object origin, String... messages) {
        log(false, origin, messages);
    }

    public static synchronized void log(boolean error, Object origin, String... message) {
        messageBuilder.setLength(0);
        tagsBuilder.setLength(0);
        String targetName = null;
        if (origin != null) {
            if (origin.getClass() == String.class) {
                targetName = (String) origin;
            } else {
                // Class.toString gives "class a.b.Outer$Inner", and splitting on dots keeps
                // "Outer$Inner".
                targetName = origin.getClass().toString();
                String[] name;
                name = targetName.split("\\.");
                final int splitLength = name.length;
                if (splitLength >= 2) targetName = name[splitLength - 1];
            }
        } else targetName = "PackeSave.Static";

        // first[1] is empty, so the branch below runs for every message and trims it.
        String[] first = {targetName, ""};
        messageBuilder.append("[").append(first[0]);
        for (String m : message) {
            // messages of a single character are skipped, a leading comma is stripped
            if (m.startsWith(first[1])) {
                m = m.substring(first[1].length()).trim();
                if (m.length() == 0 || m.length() == 1) continue;
                if (m.charAt(0) == ',') m = m.substring(1).trim();
            }
            if (m.length() == 0) continue;
            tagsBuilder.append(m).append(",");
        }
        messageBuilder.append("]");
        // Example: origin "Net" with messages "open", "x" and " ,retry" gives "[Net] open,retry".
        if (tagsBuilder.length() > 0) {
            messageBuilder.append(" ").append(tagsBuilder.substring(0, tagsBuilder.length() - 1));
        }

        final String s = messageBuilder.toString();
        if (error) {
            Log.e(DebugLog.tag, s);
        } else {
            Log.d(DebugLog.tag, s);
        }
    }
}
