/*
 * Holds mutable public settings that the transports and the manager read directly. Two factory
 * presets are included: one opens Wi-Fi Direct only, the other lets AUTO try USB, then Wi-Fi, then
 * Bluetooth.
 */
package com.milezo.melnovo.transport;

import java.util.UUID;

public final class MelnovoTransportConfig {
    public static final int USB_VENDOR_ID_MELNOVO = 0x20A2;
    public static final int USB_PRODUCT_ID_1 = 0x0001;
    public static final int USB_PRODUCT_ID_2 = 0x0002;

    /**
     * The three try flags below are consulted only when this is AUTO.
     */
    public TransportMode preferredMode = TransportMode.AUTO;
    public boolean tryUsbFirst = true;
    public boolean tryWifiSecond = true;
    public boolean tryBluetoothThird = true;

    public String wifiHost = "192.168.49.1";
    public int wifiPort = 35000;
    public int connectTimeoutMs = 5000;
    public int readTimeoutMs = 2500;
    public String[] wifiSsidPrefixes = new String[]{"DIRECT-MELNOVO-", "direct-melnovo-", "MELNOVO "};

    public String bluetoothMacAddress = "";
    /**
     * Standard Serial Port Profile UUID.
     */
    public UUID bluetoothSppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public boolean bluetoothInsecureRfcomm = true;

    public String bleDeviceNamePrefix = "MELNOVO";
    /**
     * The three BLE UUIDs stay null until set, and a BLE connect refuses to start without all of
     * them.
     */
    public UUID bleServiceUuid = null;
    public UUID bleTxCharacteristicUuid = null;
    public UUID bleRxCharacteristicUuid = null;

    public boolean allowUsbHostBulk = true;
    public boolean allowUsbNdisNetwork = true;

    public static MelnovoTransportConfig sm3WifiDefault() {
        MelnovoTransportConfig c = new MelnovoTransportConfig();
        // openPreferred creates this mode directly, so the try flags set here have no effect.
        c.preferredMode = TransportMode.WIFI_DIRECT;
        c.tryUsbFirst = false;
        c.tryWifiSecond = true;
        c.tryBluetoothThird = false;
        return c;
    }

    public static MelnovoTransportConfig sm3UsbFirstDefault() {
        MelnovoTransportConfig c = new MelnovoTransportConfig();
        c.preferredMode = TransportMode.AUTO;
        c.tryUsbFirst = true;
        c.tryWifiSecond = true;
        c.tryBluetoothThird = true;
        return c;
    }
}
