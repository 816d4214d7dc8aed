// Stand-in for the integration server's journal log: prints debug lines to standard error when
// the system property journal.debug is true.
package com.wm.util;

public class JournalLogger {
    public static void logDebug(int code, int facility, String message) {
        logDebugPlus(0, code, facility, message);
    }

    public static void logDebugPlus(int level, int code, int facility, String message) {
        if (Boolean.getBoolean("journal.debug")) {
            System.err.println("[" + code + "] " + message);
        }
    }
}
