package com.dravatro.flygpspro;

/** The same debug log as LogUtil.logDebug, under the name some callers use. */
public class Logger {
    public static void log(String message) {
        LogUtil.logDebug(message);
    }
}
