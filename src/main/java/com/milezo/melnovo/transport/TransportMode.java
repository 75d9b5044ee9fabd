/*
 * Connection kinds that transports report through mode(), for example USB_HOST or WIFI_TCP.
 */
package com.milezo.melnovo.transport;

public enum TransportMode {
    AUTO,
    USB_HOST,
    USB_NDIS,
    BLUETOOTH_SPP,
    BLUETOOTH_BLE,
    WIFI_TCP,
    WIFI_DIRECT
}
