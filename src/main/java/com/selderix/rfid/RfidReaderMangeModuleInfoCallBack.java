package com.selderix.rfid;

import java.util.Map;

/**
 * The caller's side of startMonitorModuleInfo: each battery reading and each status change.
 */
public interface RfidReaderMangeModuleInfoCallBack {

    /**
     * In the tests, a reading maps BatteryLevel to the percent and BatteryStatus to a code.
     */
    void onReadBatteryInfo(Map<String, Object> batteryInfo);

    /**
     * Tests see "1" when unplugged, "3" after bad replies and "2" while readings flow.
     */
    void onModuleStatus(String status);
}
