/*
 * STAND-IN: the RFID sled, for runs and tests without the device. It serves /dev/rfid-module, the
 * far end of the serial line that stubs/handheld lays, and serves it again when the line comes
 * back after an unplug: it checks each request's CRC, answers battery requests with the level and
 * charging state it was started with and version requests with its version string, and records
 * each other command it receives.
 */
package com.selderix.stubs;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;
import com.selderix.utils.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StandInSled implements AutoCloseable {

    public static final String PORT = "/dev/rfid-module";
    private static final byte[] HEADER = {0x02, 0x69, (byte) 0x96, 0x01};

    /** How replies are spoiled, for the error paths: none, a bad CRC, a bad header, or no reply. */
    public enum Fault { NONE, BAD_CRC, BAD_HEADER, SILENT }

    private final int level;
    private final boolean charging;
    private final String version;
    private volatile SerialPort port;
    private volatile boolean closed;
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private final List<String> commands = new ArrayList<>();
    private volatile Fault fault = Fault.NONE;
    private volatile int batteryRequests;

    public StandInSled(int level, boolean charging, String version) {
        this.level = level;
        this.charging = charging;
        this.version = version;
        if (!open()) {
            throw new IllegalStateException("cannot open " + PORT + ": run inside stubs/handheld");
        }
    }

    private boolean open() {
        SerialPort p;
        try {
            p = SerialPort.getCommPort(PORT);
        } catch (Exception e) {
            return false;
        }
        p.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
        if (!p.openPort()) {
            return false;
        }
        p.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_RECEIVED | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                    p.closePort();
                    new Thread(StandInSled.this::reopen).start();
                } else {
                    onData(event.getReceivedData());
                }
            }
        });
        port = p;
        return true;
    }

    /** Unplugged: waits for the line to come back. */
    private void reopen() {
        while (!closed && !open()) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void setFault(Fault fault) {
        this.fault = fault;
    }

    public int getBatteryRequests() {
        return batteryRequests;
    }

    /** The reboot, enable and disable commands received so far, as module and function code hex. */
    public synchronized List<String> getCommands() {
        return new ArrayList<>(commands);
    }

    private synchronized void onData(byte[] data) {
        received.write(data, 0, data.length);
        byte[] buf = received.toByteArray();
        int start = 0;
        while (buf.length - start >= 8) {
            int len = (buf[start + 6] & 0xFF) | ((buf[start + 7] & 0xFF) << 8);
            if (buf.length - start < 8 + len) {
                break;
            }
            byte[] frame = Arrays.copyOfRange(buf, start, start + 8 + len);
            start += 8 + len;
            if (Arrays.equals(Arrays.copyOf(frame, 4), HEADER) && len >= 2
                    && Arrays.equals(Arrays.copyOfRange(frame, 4, 6), crc(Arrays.copyOfRange(frame, 6, frame.length)))) {
                answer(frame[8], frame[9]);
            }
        }
        received.reset();
        received.write(buf, start, buf.length - start);
    }

    private void answer(byte module, byte function) {
        if (module == 0x15 && function == 0x01) {
            batteryRequests++;
            reply(module, function, new byte[]{(byte) 0xD0, 1, (byte) level, (byte) 0xD2, 1, (byte) (charging ? 1 : 0)});
        } else if (module == 0x09 && function == 0x01) {
            byte[] ascii = version.getBytes(StandardCharsets.US_ASCII);
            byte[] tlv = new byte[ascii.length + 2];
            tlv[0] = (byte) 0xD0;
            tlv[1] = (byte) ascii.length;
            System.arraycopy(ascii, 0, tlv, 2, ascii.length);
            reply(module, function, tlv);
        } else {
            commands.add(ByteUtil.bytes2HexString(new byte[]{module, function}));
        }
    }

    /** Header, CRC, length (low byte first, as in the requests), then module code, function code, status 00 00 and the TLV data. */
    private void reply(byte module, byte function, byte[] tlv) {
        if (fault == Fault.SILENT) {
            return;
        }
        int len = 4 + tlv.length;
        byte[] frame = new byte[8 + len];
        System.arraycopy(HEADER, 0, frame, 0, 4);
        frame[6] = (byte) len;
        frame[7] = (byte) (len >> 8);
        frame[8] = module;
        frame[9] = function;
        System.arraycopy(tlv, 0, frame, 12, tlv.length);
        System.arraycopy(crc(Arrays.copyOfRange(frame, 6, frame.length)), 0, frame, 4, 2);
        if (fault == Fault.BAD_CRC) {
            frame[4] ^= (byte) 0xFF;
        } else if (fault == Fault.BAD_HEADER) {
            frame[3] = 0x02;
        }
        port.writeBytes(frame, frame.length);
    }

    private static byte[] crc(byte[] lenAndPayload) {
        return ByteUtil.hexString2Bytes(ByteUtil.CrcCall(lenAndPayload));
    }

    @Override
    public void close() {
        closed = true;
        port.closePort();
    }
}
