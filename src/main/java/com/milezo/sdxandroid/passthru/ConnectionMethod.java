/*
 * Adapter connection routes; providers in this package fall back to AUTOMATIC.
 */
package com.milezo.sdxandroid.passthru;

public enum ConnectionMethod {
    AUTOMATIC,
    USB,
    BT,
    BLE,
    WIFI
}
