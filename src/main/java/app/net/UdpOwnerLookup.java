/*
 * Looks up the kernel's UDP socket tables for a socket whose remote port equals the given one and
 * returns that socket's local port. /proc/net/udp is searched first, then /proc/net/udp6; the
 * first match wins, and 0 means none was found or a read failed. Each file is read whole into the
 * shared procText buffer and scanned with a pattern compiled once and kept in a static field.
 */
package app.net;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.daldelin.DebugLog;

public class UdpOwnerLookup {

    /**
     * Compiled on first use and kept for later calls.
     */
    public static Pattern udp4Pattern;
    public static Pattern udp6Pattern;

    /**
     * Text buffer reused across calls; its length is set back to 0 before each file is read.
     */
    public static StringBuffer procText;
    public static int lastPort;
    public static int lastUid;
    public static boolean lookupStarted;

    static {
        lastPort = -1;
        lastUid = -1;
        lookupStarted = false;
    }

    /**
     * Returns the local port of the first IPv4, then IPv6, socket whose remote port is remotePort,
     * or 0.
     */
    public static int findLocalPort(int remotePort) {
        File procNetFile = null;
        BufferedReader reader = null;

        // Get source port based on dest port
        try {
            procNetFile = new File("/proc/net/udp");
            reader = new BufferedReader(new FileReader(procNetFile));
            String line = null;
            if (procText == null)
                procText = new StringBuffer(4096);
            else
                procText.setLength(0);

            // Read all of /proc/net/udp at once
            // Concatenate each line to procText
            while ((line = reader.readLine()) != null) {
                // Each line ends with a newline, so every entry, the first one after the header
                // line too, is preceded by the newline the pattern needs.
                procText.append(line).append("\n");
            }
            reader.close();
            reader = null;

            // For ipv4
            String input = procText.toString();
            if (udp4Pattern == null) {
                // Group 3 is the local port and group 5 the remote port, both in hex;
                // "0100007F:13C4" gives port 0x13C4 = 5060.
                udp4Pattern = Pattern.compile("\\n\\s*(\\d+):\\s([\\dA-F]{8}):([\\dA-F]{4})\\s([\\dA-F]{8}):([\\dA-F]{4})\\s([\\dA-F]{2})\\s([\\dA-F]{8}):([\\dA-F]{8})\\s(\\d\\d):([\\dA-F]{8})\\s([\\dA-F]{8})\\s+(\\d+)\\s+", Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            }
            Matcher matcher = udp4Pattern.matcher(input);

            while (matcher.find()) {
                int srcPort = matcher.group(3) != null ? Integer.parseInt(matcher.group(3), 16) : 0;
                int destPort = matcher.group(5) != null ? Integer.parseInt(matcher.group(5), 16) : 0;

                if (destPort == remotePort)
                    return srcPort;
            }
        } catch (FileNotFoundException e) {
            DebugLog.log(true, null, "getApplicationUID/FileNotFoundException 2\n" + e);
        } catch (IOException e) {
            DebugLog.log(true, null, "getApplicationUID/IOException 3\n" + e);
        }

        // Closes the reader if an exception came before the close above.
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                DebugLog.log(true, null, "getApplicationUID/close/IOException\n" + e);
            }
        }

        // Get source port based on dest port
        try {
            procNetFile = new File("/proc/net/udp6");
            reader = new BufferedReader(new FileReader(procNetFile));
            String line = null;
            if (procText == null)
                procText = new StringBuffer(4096);
            else
                procText.setLength(0);

            while ((line = reader.readLine()) != null) {
                procText.append(line).append("\n");
            }
            reader.close();
            reader = null;

            // For ipv6
            String input = procText.toString();
            if (udp6Pattern == null)
                udp6Pattern = Pattern.compile("\\n\\s*(\\d+):\\s([\\dA-F]{32}):([\\dA-F]{4})\\s([\\dA-F]{32}):([\\dA-F]{4})\\s([\\dA-F]{2})\\s([\\dA-F]{8}):([\\dA-F]{8})\\s(\\d\\d):([\\dA-F]{8})\\s([\\dA-F]{8})\\s+(\\d+)\\s+", Pattern.UNIX_LINES | Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

            Matcher matcher = udp6Pattern.matcher(input);

            while (matcher.find()) {
                int srcPort = matcher.group(3) != null ? Integer.parseInt(matcher.group(3), 16) : 0;
                int destPort = matcher.group(5) != null ? Integer.parseInt(matcher.group(5), 16) : 0;

                if (destPort == remotePort)
                    return srcPort;
            }
            // Neither table had a match.
            return 0;
        } catch (FileNotFoundException e) {
            DebugLog.log(true, null, "getApplicationUID/FileNotFoundException\n" + e);
        } catch (IOException e) {
            DebugLog.log(true, null, "getApplicationUID/IOException\n" + e);
        }
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                DebugLog.log(true, null, "getApplicationUID/IOException 2\n" + e);
            }
        }
        return 0;
    }
}
