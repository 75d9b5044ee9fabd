/*
 * Turns a readiness result into one status line for the UI, and separate booleans into a fixed
 * five-layer YES/NO checklist. describe starts with the result's UI layer label and appends either
 * a transport/engine token pair, a generic not-ready note, or a verified note.
 */
package com.milezo.sdxandroid.passthru;

/** Customer-facing layer lines for diagnostics status UI. Does not infer vehicle state. */
public final class PassThruStatusLines {
    private PassThruStatusLines() {
    }

    public static String describe(PassThruReadinessResult readiness) {
        // A null result is reported as the lowest layer.
        if (readiness == null) {
            return PassThruUiLayer.ADAPTER_DISCOVERED.label + " only (no readiness result)";
        }
        PassThruUiLayer layer = readiness.uiLayer;
        StringBuilder summary = new StringBuilder();
        summary.append(layer.label);
        if (!readiness.allowsVehicleTx()) {
            if (readiness.isChannelAbiMissing()) {
                // Falls back to the reachability flag and fixed tokens when fields are empty, and
                // turns CHANNEL_ABI_MISSING into ENGINE_NOT_READY; the stage is added in
                // parentheses only when it differs from the code. Example: reachable transport,
                // empty transportStatus and stage, and channelAbiStatus CHANNEL_ABI_MISSING give
                // "Transport connected | TRANSPORT_OK / ENGINE_NOT_READY".
                String transport = readiness.transportStatus.isEmpty()
                        ? (readiness.transportReachable ? "TRANSPORT_OK" : "TRANSPORT_NOT_CONNECTED")
                        : readiness.transportStatus;
                String abi = readiness.stage.isEmpty() ? "ENGINE_NOT_READY" : readiness.stage;
                String code = readiness.channelAbiStatus.isEmpty()
                        ? "ENGINE_NOT_READY" : readiness.channelAbiStatus;
                if ("CHANNEL_ABI_MISSING".equals(code)) {
                    code = "ENGINE_NOT_READY";
                }
                summary.append(" | ").append(transport).append(" / ").append(code);
                if (!abi.equals(code)) {
                    summary.append(" (").append(abi).append(")");
                }
            } else {
                summary.append(" | diagnostics bridge not ready");
            }
        } else {
            // An allowed result still reads as service-only when channelAbiStatus or the
            // descriptor says so.
            if ("ENGINE_SESSION_VERIFIED_SERVICE_ONLY".equals(readiness.channelAbiStatus)
                    || (readiness.descriptor != null && readiness.descriptor.contains("verified session"))) {
                summary.append(" | service session verified (raw frames blocked)");
            } else {
                summary.append(" | vehicle communication verified");
            }
        }
        return summary.toString();
    }

    public static String layerChecklist(
            boolean adapterDiscovered,
            boolean transportConnected,
            boolean passThruInitialized,
            boolean channelConnected,
            boolean vehicleVerified
    ) {
        // Labels always appear in the enum's layer order, whichever flags are true.
        return PassThruUiLayer.ADAPTER_DISCOVERED.label + ": " + yn(adapterDiscovered)
                + " | " + PassThruUiLayer.TRANSPORT_CONNECTED.label + ": " + yn(transportConnected)
                + " | " + PassThruUiLayer.PASSTHRU_INITIALIZED.label + ": " + yn(passThruInitialized)
                + " | " + PassThruUiLayer.CHANNEL_CONNECTED.label + ": " + yn(channelConnected)
                + " | " + PassThruUiLayer.VEHICLE_COMMUNICATION_VERIFIED.label + ": " + yn(vehicleVerified);
    }

    private static String yn(boolean value) {
        return value ? "YES" : "NO";
    }
}
