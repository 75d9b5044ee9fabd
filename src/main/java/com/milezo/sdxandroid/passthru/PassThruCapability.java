/*
 * Capability steps listed from adapter discovery up to vehicle transmission.
 */
package com.milezo.sdxandroid.passthru;

public enum PassThruCapability {
    ADAPTER_DISCOVERY,
    TRANSPORT_CONNECT,
    PASSTHRU_INITIALIZE,
    CHANNEL_CONNECT,
    VEHICLE_TX
}
