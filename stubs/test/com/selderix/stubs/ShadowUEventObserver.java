/*
 * STAND-IN: the kernel's uevents, for Robolectric runs. UEventObserver's thread waits in
 * nativeWaitForNextEvent, which here blocks until the pogo id file that stubs/handheld lays
 * changes, and then raises the pogo change event, as the handheld does when the sled is unplugged
 * or plugged in.
 */
package com.selderix.stubs;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@Implements(className = "android.os.UEventObserver", isInAndroidSdk = false)
public class ShadowUEventObserver {

    private static final String POGO_ID = "/sys/class/pogo/pogo_pin/pogo_id";
    private static final String POGO_EVENT =
            "ACTION=change\0DEVPATH=/devices/virtual/pogoid_event/pogoid_event\0SUBSYSTEM=pogoid_event\0";
    private static String lastPogoId;

    @Implementation
    protected static String nativeWaitForNextEvent() {
        while (true) {
            String pogoId = readPogoId();
            if (lastPogoId == null) {
                lastPogoId = pogoId;
            } else if (!pogoId.equals(lastPogoId)) {
                lastPogoId = pogoId;
                return POGO_EVENT;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    private static String readPogoId() {
        try {
            return new String(Files.readAllBytes(Paths.get(POGO_ID))).trim();
        } catch (IOException e) {
            return "";
        }
    }
}
