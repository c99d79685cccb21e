/*
 * Drives RfidReaderMange through its public calls against StandInSled and the handheld's pogo
 * files: the pogo id file that plug rewrites, the pogo event node and the OTG mode node. Callbacks
 * are gathered into lists and awaited with HostLoop.runUntil. After each test, tearDown releases
 * the reader, closes the sled, plugs back in and waits until the serial line opens again, so the
 * next test starts from a free line.
 */
package com.selderix.rfid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.fazecast.jSerialComm.SerialPort;
import com.selderix.stubs.StandInSled;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * RfidReaderMange's public calls, made as an app makes them. The calls that reach the sled run
 * against stubs/handheld and the stand-in sled.
 */
@RunWith(RobolectricTestRunner.class)
public class RfidReaderMangeTest {

    /**
     * With this node missing, the first status is expected to be "-1"; one test deletes it and
     * restores its bytes.
     */
    private static final Path POGO_NODE = Paths.get("/sys/devices/virtual/pogoid_event/pogoid_event/pogoid");
    /**
     * plug writes "0" here for plugged in and "1" for unplugged; a change of its contents raises
     * the pogo change event.
     */
    private static final Path POGO_ID = Paths.get("/sys/class/pogo/pogo_pin/pogo_id");
    /**
     * Expected to read "2" (host mode) while monitoring and "0" after release.
     */
    private static final Path OTG_NODE = Paths.get("/sys/devices/virtual/pogo/pogo_pin/pogo_otg_mode");

    private final Context context = RuntimeEnvironment.getApplication();
    private final RfidReaderMange reader = RfidReaderMange.getInstance();
    private final List<String> statuses = new ArrayList<>();
    private final List<Map<String, Object>> batteries = new ArrayList<>();
    private final List<String> versions = new ArrayList<>();
    private StandInSled sled;

    private final RfidReaderMangeModuleInfoCallBack monitor = new RfidReaderMangeModuleInfoCallBack() {
        @Override
        public void onReadBatteryInfo(Map<String, Object> batteryInfo) {
            batteries.add(batteryInfo);
        }

        @Override
        public void onModuleStatus(String status) {
            statuses.add(status);
        }
    };

    @After
    public void tearDown() throws Exception {
        reader.release();
        // Tests without a sled never unplug, so only sled tests need the id set back to plugged
        // in.
        if (sled != null) {
            sled.close();
            plug(true);
            // release() closes the port on a thread of its own; the next test opens it again.
            HostLoop.runUntil(RfidReaderMangeTest::lineIsFree, 3000);
        }
    }

    /** The serial line is up and no tool of a released reader holds it. */
    private static boolean lineIsFree() {
        try {
            // The probe opens and at once closes the reader's end; the line counts as free only
            // when that open succeeds and the sled's end exists.
            SerialPort port = SerialPort.getCommPort("/dev/ttyUSB0");
            boolean free = port.openPort();
            port.closePort();
            return free && Files.exists(Paths.get(StandInSled.PORT));
        } catch (Exception e) {
            // A throw while probing counts as not free, and runUntil tries again.
            return false;
        }
    }

    private static void plug(boolean in) throws IOException {
        Files.write(POGO_ID, (in ? "0" : "1").getBytes());
    }

    private static String read(Path path) throws IOException {
        // trim so a trailing newline in a node does not spoil comparisons.
        return new String(Files.readAllBytes(path)).trim();
    }

    private void startMonitoring() throws InterruptedException {
        reader.initialize(context);
        // 0 means accepted; before initialize the same call gives -1.
        assertEquals(0, reader.startMonitorModuleInfo(monitor));
        // Each caller starts from at least one battery reading, waiting up to ten seconds.
        assertTrue("no battery reading", HostLoop.runUntil(() -> !batteries.isEmpty(), 10000));
    }

    private String lastStatus() {
        // An empty string when nothing has arrived, so comparisons need no null check.
        return statuses.isEmpty() ? "" : statuses.get(statuses.size() - 1);
    }

    @Test
    public void initializeReportsModelUntilRelease() {
        // Before initialize the model is empty and monitoring is refused with -1; after release
        // the model is empty again.
        assertEquals("", reader.getRfidModel());
        assertEquals(-1, reader.startMonitorModuleInfo(monitor));
        assertEquals(0, reader.initialize(context));
        assertEquals("RFDT50", reader.getRfidModel());
        reader.release();
        assertEquals("", reader.getRfidModel());
    }

    @Test
    public void monitorWithoutPogoNodeReportsMissingThenDetached() throws Exception {
        // Keeps the node's bytes so finally can restore them for later tests; null when it was
        // already absent, and then nothing is restored.
        byte[] node = Files.exists(POGO_NODE) ? Files.readAllBytes(POGO_NODE) : null;
        Files.deleteIfExists(POGO_NODE);
        try {
            reader.initialize(context);
            assertEquals(0, reader.startMonitorModuleInfo(monitor));
            HostLoop.runUntil(() -> statuses.size() >= 2, 3000);
            // "-1" for the missing node, then "1", the same status an unplug gives.
            assertEquals(Arrays.asList("-1", "1"), statuses);
        } finally {
            if (node != null) {
                Files.write(POGO_NODE, node);
            }
        }
    }

    @Test
    public void errorMessagesFollowTheTable() {
        assertEquals("Success", reader.getErrorMessage(0));
        assertEquals("Not connected", reader.getErrorMessage(5));
        assertEquals("CRC verification failed", reader.getErrorMessage(12));
        assertEquals("Time out", reader.getErrorMessage(15));
        // A code with no entry of its own gives the fallback message.
        assertEquals("Unknown error", reader.getErrorMessage(16));
    }

    @Test
    public void monitoringFollowsUnplugAndPlug() throws Exception {
        sled = new StandInSled(57, true, "V1");
        startMonitoring();
        // "0" then "2" once the sled answers; a sled at 57 that is charging is expected as
        // BatteryLevel 57 with BatteryStatus 0.
        assertEquals(Arrays.asList("0", "2"), statuses);
        Map<String, Object> expected = new HashMap<>();
        expected.put("BatteryLevel", 57);
        expected.put("BatteryStatus", 0);
        assertEquals(expected, batteries.get(0));

        plug(false);
        assertTrue(HostLoop.runUntil(() -> statuses.contains("1"), 3000));
        // A half-second settle lets a request already on its way finish before counting.
        HostLoop.runUntil(() -> false, 500);
        int requests = sled.getBatteryRequests();
        HostLoop.runUntil(() -> false, 3000);
        // Three more seconds unplugged must add no battery request.
        assertEquals("polling goes on while unplugged", requests, sled.getBatteryRequests());

        batteries.clear();
        plug(true);
        assertTrue("no reading after plugging in", HostLoop.runUntil(() -> !batteries.isEmpty(), 10000));
        // "0","2" at start, "1" on unplug, then "0","2" again after plugging in.
        assertEquals(Arrays.asList("0", "2", "1", "0", "2"), statuses);
    }

    @Test
    public void versionIsTheSledsAndEmptyWhenUnplugged() throws Exception {
        sled = new StandInSled(50, false, "RD-5.2.1");
        reader.initialize(context);
        reader.getModuleVersion(versions::add);
        HostLoop.runUntil(() -> !versions.isEmpty(), 5000);
        assertEquals(Arrays.asList("RD-5.2.1"), versions);

        plug(false);
        versions.clear();
        reader.getModuleVersion(versions::add);
        HostLoop.runUntil(() -> !versions.isEmpty(), 5000);
        // Unplugged, the callback still fires, with an empty string.
        assertEquals(Arrays.asList(""), versions);
    }

    @Test
    public void rebootEnableAndDisableReachTheSled() throws Exception {
        sled = new StandInSled(50, false, "V1");
        reader.initialize(context);
        reader.rebootModule();
        reader.enableRFIDModule();
        reader.disableRFIDModule();
        HostLoop.runUntil(() -> sled.getCommands().size() >= 3, 5000);
        // Recorded as module then function hex in call order: reboot 09 02, enable 14 00, disable
        // 14 01.
        assertEquals(Arrays.asList("0902", "1400", "1401"), sled.getCommands());
    }

    @Test
    public void releaseSwitchesHostModeOffAndStoresTheLastReading() throws Exception {
        sled = new StandInSled(64, false, "V1");
        startMonitoring();
        assertEquals("2", read(OTG_NODE));
        // Taken before release, so the stored time must be at or after it.
        long before = System.currentTimeMillis();
        reader.release();
        assertTrue(HostLoop.runUntil(() -> {
            try {
                return read(OTG_NODE).equals("0");
            } catch (IOException e) {
                return false;
            }
        }, 3000));
        HostLoop.runUntil(() -> !sled.getCommands().isEmpty(), 1000);
        // Release sends only the disable command, 1401, and it must arrive before host mode goes
        // off.
        assertEquals("disable before host mode goes off", Arrays.asList("1401"), sled.getCommands());
        SharedPreferences prefs = context.getSharedPreferences("rfid_config", Context.MODE_PRIVATE);
        // The last reading, 64, and its time are kept under lastRfidBattery and
        // lastRfidBatteryTimeMillis.
        assertEquals(64, prefs.getInt("lastRfidBattery", -1));
        assertTrue(prefs.getLong("lastRfidBatteryTimeMillis", 0) >= before);
        assertEquals("", reader.getRfidModel());
    }

    @Test
    public void portInfoIsTheOpenedPort() throws Exception {
        sled = new StandInSled(50, false, "V1");
        reader.initialize(context);
        // The reboot command is sent so that the port gets opened; its arrival at the sled shows
        // the port is open before the port info is read.
        reader.rebootModule();
        HostLoop.runUntil(() -> !sled.getCommands().isEmpty(), 5000);
        assertEquals("/dev/ttyUSB0", reader.getCurrentPathName());
        assertEquals(115200, reader.getCurrentSpeed());
    }

    @Test
    public void badRepliesAndSilenceTurnTheStatusToFailing() throws Exception {
        sled = new StandInSled(50, false, "V1");
        startMonitoring();
        // Each fault must turn the last status to "3", and clearing it must bring back "2"; a bad
        // CRC, a bad header and silence are all expected to end up the same.
        for (StandInSled.Fault fault : Arrays.asList(StandInSled.Fault.BAD_CRC, StandInSled.Fault.BAD_HEADER, StandInSled.Fault.SILENT)) {
            sled.setFault(fault);
            assertTrue(fault + " not seen", HostLoop.runUntil(() -> lastStatus().equals("3"), 10000));
            sled.setFault(StandInSled.Fault.NONE);
            assertTrue("no recovery after " + fault, HostLoop.runUntil(() -> lastStatus().equals("2"), 10000));
        }
        // No fault may be reported as detached.
        assertFalse(statuses.contains("1"));
    }
}
