/*
 * Writes info and debug lines to the Android log under the single tag FlyGps.
 */
package com.dravatro.flygpspro;

import android.util.Log;

public class LogUtil {
    public static void logInfo(String message) {
        Log.i("FlyGps", message);
    }

    public static void logDebug(String message) {
        Log.d("FlyGps", message);
    }
}
