package com.selderix.utils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The handheld's OTG mode node.
 */
public class DeviceHelper {

    private static final String HOST_MODE = "2";
    private static DeviceHelper instance;

    public static synchronized DeviceHelper getInstance() {
        if (instance == null) {
            instance = new DeviceHelper();
        }
        return instance;
    }

    /**
     * Writes value to node: 0 when written and the node's host mode then matches enable, 1 when
     * the node already held value, -1 on failure.
     */
    public int enableOtg(boolean enable, String node, String value) {
        try {
            // If the node already holds value, nothing is written and 1 is returned whatever
            // enable is.
            if (value.equals(readNode(node))) {
                return 1;
            }
            try (FileOutputStream out = new FileOutputStream(node)) {
                out.write(value.getBytes());
            }
            // Reads the node back: enable true expects "2", false expects anything else.
            return isEnableOtg(node) == enable ? 0 : -1;
        } catch (IOException e) {
            LogUtil.printLog("DeviceHelper", "enableOtg " + node + ": " + e);
            return -1;
        }
    }

    /**
     * Whether node reads host mode ("2").
     */
    public boolean isEnableOtg(String node) {
        try {
            // Any read failure counts as not being in host mode.
            return HOST_MODE.equals(readNode(node));
        } catch (IOException e) {
            return false;
        }
    }

    private String readNode(String node) throws IOException {
        // trim drops a trailing newline, so "2\n" matches "2".
        return new String(Files.readAllBytes(Paths.get(node))).trim();
    }
}
