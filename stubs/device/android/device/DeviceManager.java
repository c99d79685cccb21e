/*
 * STAND-IN: the handheld vendor's android.device.DeviceManager, which no registry serves. It is
 * here only so that the library compiles and its tests run; the jar does not ship it, and on the
 * handheld the vendor's own class is used.
 */
package android.device;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class DeviceManager {

    private static final String FILE_PREFIX = "File-";

    /**
     * For a "File-<path>" key, the file's content; null when it can't be read or for other keys.
     */
    public String getSettingProperty(String key) {
        if (key == null || !key.startsWith(FILE_PREFIX)) {
            return null;
        }
        try {
            return new String(Files.readAllBytes(Paths.get(key.substring(FILE_PREFIX.length()))));
        } catch (IOException e) {
            return null;
        }
    }
}
