package com.selderix.rfid;

import java.util.Map;

/**
 * The caller's side of a one-shot battery read.
 */
public interface RfidReaderMangeCallBack {

    void onReadBatteryInfo(Map<String, Object> batteryInfo);

    void onFail(String code, String msg);
}
