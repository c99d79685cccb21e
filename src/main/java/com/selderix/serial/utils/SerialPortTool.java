package com.selderix.serial.utils;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One serial port on jSerialComm, with a reply timer. Error codes are those of RfidReaderMange's
 * table.
 */
public class SerialPortTool {

    private static final int ERROR_IO = 3;
    private static final int ERROR_SEND = 6;
    private static final int ERROR_NULL = 7;
    private static final int ERROR_TIMEOUT = 15;

    private SerialPort serialPort;
    private String pathName = "";
    /**
     * These stay -1 and "" until openSerialPort succeeds. close() leaves them as they were.
     */
    private int speed = -1;
    /**
     * Volatile because the timer thread reads it when the timeout fires.
     */
    private volatile SerialPortListener listener;
    private Timer timer;
    private TimerTask timerTask;

    /**
     * Opens the first of pathNames that opens, at speed: 0, or an error code.
     */
    public int openSerialPort(List<String> pathNames, int speed) {
        if (pathNames == null || pathNames.isEmpty()) {
            return ERROR_NULL;
        }
        for (String path : pathNames) {
            try {
                SerialPort port = SerialPort.getCommPort(path);
                port.setComPortParameters(speed, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
                if (port.openPort()) {
                    serialPort = port;
                    pathName = path;
                    this.speed = speed;
                    return 0;
                }
            } catch (Exception e) {
                // not there: try the next path
            }
        }
        // Every path failed or threw. That gives ERROR_IO, unlike an empty list, which gives
        // ERROR_NULL.
        return ERROR_IO;
    }

    /**
     * Hands every received chunk to listener.onReceive. A port whose device goes away (the sled
     * unplugged) is closed, so that it is not polled on; the path can then be opened again.
     */
    public void setOnListener(SerialPortListener listener) {
        this.listener = listener;
        // Needs a successful openSerialPort first, because serialPort is null until then.
        serialPort.addDataListener(new SerialPortDataListener() {
            @Override
            public int getListeningEvents() {
                return SerialPort.LISTENING_EVENT_DATA_RECEIVED | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
            }

            @Override
            public void serialEvent(SerialPortEvent event) {
                if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                    // The listener hears nothing here. A pending timer still reports its timeout.
                    closeSerial();
                } else {
                    // This is the argument, not the field. Only the timer reads the field.
                    listener.onReceive(event.getReceivedData());
                }
            }
        });
    }

    public int sendBuffData(byte[] data, int len) {
        // A short write counts as a failure, as does a port that was never opened.
        if (serialPort == null || serialPort.writeBytes(data, len) != len) {
            return ERROR_SEND;
        }
        return 0;
    }

    /**
     * Unless cancelled first, the listener gets onFail("15", "Time out") after seconds.
     */
    public synchronized void startTimer(int seconds) {
        // Restarting replaces the pending timeout, so only the latest request can time out.
        cancelTimer();
        if (timer == null) {
            // A daemon thread, so a timer left running does not keep the process alive.
            timer = new Timer("SerialPortTimer", true);
        }
        timerTask = new TimerTask() {
            @Override
            public void run() {
                // Read once, so a change to the field between the check and the call can't null
                // it.
                SerialPortListener l = listener;
                if (l != null) {
                    l.onFail(String.valueOf(ERROR_TIMEOUT), "Time out");
                }
            }
        };
        // The delay is computed in long: 3 seconds gives 3000 ms. A negative delay makes schedule
        // throw.
        timer.schedule(timerTask, seconds * 1000L);
    }

    public synchronized void cancelTimer() {
        if (timerTask != null) {
            // A timeout that is already running still completes.
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * Cancels the pending timeout and ends the timer's thread.
     */
    public synchronized void removeTimerCallbacks() {
        cancelTimer();
        if (timer != null) {
            // A cancelled Timer can't schedule again, so startTimer must make a new one.
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Stops the timer and closes the port: 0, or an error code.
     */
    public int close() {
        // The timer is stopped first, so no timeout is reported for a closed port.
        removeTimerCallbacks();
        return closeSerial();
    }

    public int closeSerial() {
        // A port that was never opened counts as closed, which gives 0.
        if (serialPort == null) {
            return 0;
        }
        return serialPort.closePort() ? 0 : ERROR_IO;
    }

    public String getPathName() {
        return pathName;
    }

    public int getCurrentSpeed() {
        return speed;
    }
}
