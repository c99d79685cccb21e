/*
 * e, w and i each call print at error, warning or info level; print drops the message unless DEBUG
 * is set.
 */
package com.selderix.utils;

import android.util.Log;

/**
 * Debug logging to android.util.Log, written only while DEBUG is on.
 */
public class LogHelper {

    /**
     * Public and mutable, false by default, so nothing is logged until a caller sets it.
     */
    public static boolean DEBUG = false;

    public static void e(String tag, String msg) {
        print(Log.ERROR, tag, msg);
    }

    public static void w(String tag, String msg) {
        print(Log.WARN, tag, msg);
    }

    public static void i(String tag, String msg) {
        print(Log.INFO, tag, msg);
    }

    public static void print(int level, String tag, String msg) {
        if (DEBUG) {
            Log.println(level, tag, msg);
        }
    }
}
