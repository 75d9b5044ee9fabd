/*
 * Defines five ordered status layers, each with a display label, and fromState folds the finer
 * PassThruState values into them.
 */
package com.milezo.sdxandroid.passthru;

/** Customer-facing diagnostics status layers (ordered). Must not infer vehicle verification from transport alone. */
public enum PassThruUiLayer {
    ADAPTER_DISCOVERED("Adapter discovered"),
    TRANSPORT_CONNECTED("Transport connected"),
    PASSTHRU_INITIALIZED("PassThru initialized"),
    CHANNEL_CONNECTED("Channel connected"),
    VEHICLE_COMMUNICATION_VERIFIED("Vehicle communication verified");

    public final String label;

    PassThruUiLayer(String label) {
        this.label = label;
    }

    public static PassThruUiLayer fromState(PassThruState state) {
        // A null state falls to the lowest layer, as do NOT_INSTALLED, CLOSED, BLOCKED, ERROR and
        // any state not listed.
        if (state == null) {
            return ADAPTER_DISCOVERED;
        }
        switch (state) {
            // Read and write confirmations and channel states map to Channel connected;
            // CALLBACKS_READY through DEVICE_OPEN map to PassThru initialized; library loading,
            // entry-point resolution including ENTRY_POINT_MISSING, and callback registration map
            // to Transport connected.
            case VEHICLE_COMMUNICATION_VERIFIED:
                return VEHICLE_COMMUNICATION_VERIFIED;
            case READ_OR_TIMEOUT_CONFIRMED:
            case WRITE_CONFIRMED:
            case CHANNEL_CONNECTED:
            case CHANNEL_CONNECTING:
                return CHANNEL_CONNECTED;
            case DEVICE_OPEN:
            case DEVICE_OPENING:
            case TRANSPORT_READY:
            case TRANSPORT_INITIALIZING:
            case CALLBACKS_READY:
                return PASSTHRU_INITIALIZED;
            case LIBRARIES_LOADED:
            case LIBRARIES_LOADING:
            case ENTRY_POINT_RESOLVED:
            case ENTRY_POINT_RESOLVING:
            case ENTRY_POINT_MISSING:
            case CALLBACKS_REGISTERING:
                return TRANSPORT_CONNECTED;
            case NOT_INSTALLED:
            case CLOSED:
            case BLOCKED:
            case ERROR:
            default:
                return ADAPTER_DISCOVERED;
        }
    }
}
