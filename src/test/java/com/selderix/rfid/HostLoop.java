package com.selderix.rfid;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Runs the main looper as the app's host does, in step with real time, while the sled answers.
 */
final class HostLoop {

    private HostLoop() {
    }

    /** Until done holds or ms have passed; returns whether done held. */
    static boolean runUntil(BooleanSupplier done, long ms) throws InterruptedException {
        // done is checked before the deadline, so a condition true at once returns true even for 0
        // ms.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // Moves the looper's clock 20 ms and sleeps 20 ms, so posted delays keep pace with the
            // sled's real threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        return true;
    }
}
