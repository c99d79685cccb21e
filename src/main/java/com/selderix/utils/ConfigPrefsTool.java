/*
 * Stores single long and int values in the private "rfid_config" preferences; apply() saves in the
 * background and returns at once.
 */
package com.selderix.utils;

import android.content.Context;

/**
 * The library's values kept in the app's SharedPreferences.
 */
public class ConfigPrefsTool {

    /**
     * RfidReaderMangeTest reads this file name back to check the stored readings.
     */
    private static final String PREFS_NAME = "rfid_config";

    public static void putLong(Context context, String key, long value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
