package com.selderix.rfid;

/**
 * The caller's side of getModuleVersion: the version, or "" on failure or timeout.
 */
public interface RfidModuleVersionInfoCallBack {

    /**
     * Check for "" rather than null to tell a failed or timed-out read.
     */
    void onVersionInfo(String version);
}
