/*
 * Selects which transports a VCI connection may try: AUTOMATIC allows every transport, and each
 * other value allows only its own. Bluetooth counts as allowed when either BLE or Classic is.
 */
package com.milezo.sdxandroid.ixteto;

/**
 * User-facing transport selector for VCI connections.
 */
public enum VciConnectionMode {
    AUTOMATIC("Auto"),
    BLE("BLE"),
    BLUETOOTH_CLASSIC("Bluetooth Classic"),
    USB("USB"),
    WIFI("WiFi");

    /**
     * Label shown to the user, kept apart from the constant's name.
     */
    public final String displayName;
    VciConnectionMode(String displayName) { this.displayName = displayName; }

    public boolean allowsUsb() { return this == AUTOMATIC || this == USB; }
    public boolean allowsBluetooth() { return allowsBle() || allowsClassic(); }
    public boolean allowsBle() { return this == AUTOMATIC || this == BLE; }
    public boolean allowsClassic() { return this == AUTOMATIC || this == BLUETOOTH_CLASSIC; }
    public boolean allowsWifi() { return this == AUTOMATIC || this == WIFI; }
}
