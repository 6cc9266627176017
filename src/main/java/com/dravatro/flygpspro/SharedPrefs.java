/*
 * Typed wrappers around one private preferences file named share_pref. Each call fetches the file
 * and, when saving, applies a single key through its own editor. The overload is picked by the
 * static type of value or defValue, so a key must be read with the type it was written with;
 * RateDialog, for example, writes rate as an int and never_rate as a boolean.
 */
package com.dravatro.flygpspro;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
    public static void savePref(Context context , String key, int value) {
        SharedPreferences pref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key,value);
        // apply updates memory at once and writes to disk in the background, without reporting
        // failure.
        editor.apply();
    }
    public static void savePref(Context context , String key, long value) {
        SharedPreferences pref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong(key,value);
        editor.apply();
    }
    public static void savePref(Context context , String key, String value) {
        SharedPreferences pref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key,value);
        editor.apply();
    }
    public static void savePref(Context context , String key, boolean value) {
        SharedPreferences pref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(key,value);
        editor.apply();
    }
    /**
     * Returns defValue when the key is absent. A key stored under another type throws
     * ClassCastException.
     */
    public static int loadPref(Context context , String key, int defValue) {
        SharedPreferences pref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
        return pref.getInt(key,defValue);
    }
    public static long loadPref(Context context , String key, long defValue) {
        SharedPreferences pref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
        return pref.getLong(key,defValue);
    }
    public static String loadPref(Context context , String key, String defValue) {
        SharedPreferences pref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
        return pref.getString(key,defValue);
    }
    public static boolean loadPref(Context context , String key, boolean defValue) {
        SharedPreferences pref = context.getSharedPreferences("share_pref", Context.MODE_PRIVATE);
        return pref.getBoolean(key,defValue);
    }
}
