package com.selderix.utils;

import android.content.Context;

import java.io.File;

/**
 * Where LogUtil appends its records: a file in the app's own storage.
 */
public class LogPath {

    /**
     * Null until createDefaultFile is called. Until then, LogUtil writes only to android.util.Log.
     */
    static volatile File logFile;

    public static File createDefaultFile(Context context) {
        File dir = new File(context.getFilesDir(), "log");
        dir.mkdirs();
        logFile = new File(dir, "rfid.log");
        return logFile;
    }
}
