/*
 * Each record goes to android.util.Log and then, once LogPath has a file, is appended to it with a
 * millisecond timestamp, its numeric level and its tag; the synchronized method keeps lines from
 * interleaving.
 */
package com.selderix.utils;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Records that are always kept: appended to the LogPath file and sent to android.util.Log.
 */
public class LogUtil {

    public static void printLog(String tag, String msg) {
        printLog(Log.INFO, tag, msg);
    }

    public static synchronized void printLog(int level, String tag, String msg) {
        Log.println(level, tag, msg);
        File file = LogPath.logFile;
        // Before LogPath.createDefaultFile runs, records reach only the system log.
        if (file == null) {
            return;
        }
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(time + " " + level + " " + tag + ": " + msg + "\n");
        } catch (IOException e) {
            Log.w(tag, "log file: " + e);
        }
    }
}
