/*
 * Read-only record of an adapter's display name, serial, firmware text and connection description,
 * as returned by a transport's detect.
 */
package com.milezo.sdxandroid.transport;

public class AdapterInfo {
    public final String displayName;
    public final String serial;
    public final String firmware;
    public final String connection;

    public AdapterInfo(String displayName, String serial, String firmware, String connection) {
        this.displayName = displayName;
        this.serial = serial;
        this.firmware = firmware;
        this.connection = connection;
    }
}
