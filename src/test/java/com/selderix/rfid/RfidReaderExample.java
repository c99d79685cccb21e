/*
 * Runs the app's side end to end against StandInSled: it monitors until three battery readings
 * arrive, asks for the module version, sends enable and disable, and releases the reader, printing
 * each result. The sled's level, charging state and version come from system properties.
 */
package com.selderix.rfid;

import com.selderix.stubs.StandInSled;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The example: the app's part, run against the stand-in handheld and sled. Not one of the tests;
 * run it with
 * stubs/handheld mvn -q test -Dtest=RfidReaderExample -Dsled.level=80 -Dsled.charging=false -Dsled.version=SLED-1.0
 */
@RunWith(RobolectricTestRunner.class)
public class RfidReaderExample {

    @Test
    public void run() throws Exception {
        // Integer.getInteger and Boolean.getBoolean read system properties; an absent
        // sled.charging gives false.
        int level = Integer.getInteger("sled.level", 80);
        boolean charging = Boolean.getBoolean("sled.charging");
        String version = System.getProperty("sled.version", "SLED-1.0");
        // try-with-resources closes the sled's port after the run, even when a step throws.
        try (StandInSled sled = new StandInSled(level, charging, version)) {
            RfidReaderMange reader = RfidReaderMange.getInstance();
            reader.initialize(RuntimeEnvironment.getApplication());

            List<Map<String, Object>> readings = new ArrayList<>();
            reader.startMonitorModuleInfo(new RfidReaderMangeModuleInfoCallBack() {
                @Override
                public void onReadBatteryInfo(Map<String, Object> batteryInfo) {
                    System.out.println("battery: " + batteryInfo);
                    readings.add(batteryInfo);
                }

                @Override
                public void onModuleStatus(String status) {
                    System.out.println("status: " + status);
                }
            });
            // runUntil returns false on timeout and that result is ignored, so the example goes on
            // and prints whatever arrived.
            HostLoop.runUntil(() -> readings.size() >= 3, 15000);

            List<String> versions = new ArrayList<>();
            reader.getModuleVersion(versions::add);
            HostLoop.runUntil(() -> !versions.isEmpty(), 5000);
            System.out.println("version: " + versions);
            System.out.println("port: " + reader.getCurrentPathName() + " at " + reader.getCurrentSpeed());

            reader.enableRFIDModule();
            reader.disableRFIDModule();
            // Enable and disable get no callback; waiting for two recorded commands at the sled
            // lets the printout show both.
            HostLoop.runUntil(() -> sled.getCommands().size() >= 2, 5000);
            System.out.println("sled received: " + sled.getCommands());
            reader.release();
            System.out.println("model after release: \"" + reader.getRfidModel() + "\"");
        }
    }
}
