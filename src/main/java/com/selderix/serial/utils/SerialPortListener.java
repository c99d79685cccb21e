package com.selderix.serial.utils;

/**
 * What a SerialPortTool hands on: each received chunk, or a failure such as the timer's timeout.
 */
public interface SerialPortListener {

    /**
     * Chunks can split or join frames, so the receiver must buffer them.
     */
    void onReceive(byte[] data);

    void onFail(String code, String msg);
}
