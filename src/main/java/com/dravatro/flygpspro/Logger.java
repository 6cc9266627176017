package com.dravatro.flygpspro;

import android.util.Log;

public class Logger {
    public static void log(String message) {
        Log.d("FlyGps", message);
    }
}
