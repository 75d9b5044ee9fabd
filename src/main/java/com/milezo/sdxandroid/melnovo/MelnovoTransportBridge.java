/*
 * Opens one VCI transport for the Melnovo engine and wraps it in an AutoCloseable Handle. open
 * builds a transport config from the chosen VciConnectionMode and provider label, logs selection
 * and discovery details, loads the native bridge, asks the manager for its preferred transport and
 * binds it to MelnovoTransportCallbackHost. If opening or binding fails, the callback host is
 * unbound and the manager closed before the error propagates. On success the caller owns the
 * Handle, whose close clears the verified snapshot, the callback binding and the manager, in that
 * order.
 */
package com.milezo.sdxandroid.melnovo;

import android.content.Context;

import com.milezo.melnovo.transport.MelnovoTransport;
import com.milezo.melnovo.transport.MelnovoTransportConfig;
import com.milezo.melnovo.transport.MelnovoTransportManager;
import com.milezo.melnovo.transport.TransportMode;
import com.milezo.melnovo.transport.TransportState;
import com.milezo.sdxandroid.ixteto.VciConnectionMode;
import com.milezo.sdxandroid.net.VciWifiNetworkHelper;
import com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge;
import com.milezo.sdxandroid.melnovo.engine.MelnovoTransportCallbackHost;
import com.milezo.sdxandroid.transport.TxRxLog;

import java.util.UUID;

public final class MelnovoTransportBridge {

    /**
     * Owns the manager for one open; the caller must close it to release the binding and the
     * manager.
     */
    public static final class Handle implements AutoCloseable {
        private final MelnovoTransportManager manager;
        private final MelnovoTransport transport;
        private final String providerName;
        private final String displayMode;

        private Handle(MelnovoTransportManager manager, MelnovoTransport transport, String providerName, String displayMode) {
            this.manager = manager;
            this.transport = transport;
            this.providerName = safe(providerName);
            this.displayMode = safe(displayMode);
        }

        /**
         * True only while the transport reports CONNECTED.
         */
        public boolean isOpen() {
            return transport != null && transport.state() == TransportState.CONNECTED;
        }

        /**
         * For example "Melnovo 3 / USB / <transport name> / CONNECTED"; a null transport gives a
         * "not connected" line instead.
         */
        public String summary() {
            if (transport == null) {
                return providerName + " / " + displayMode + " not connected";
            }
            return providerName + " / " + displayMode + " / " + transport.name() + " / " + transport.state();
        }

        @Override
        public void close() {
            // Clears the snapshot that MelnovoServiceOps reads before unbinding callbacks and
            // closing the manager.
            MelnovoEngineBridge.clearVerifiedSnapshot();
            MelnovoTransportCallbackHost.unbind();
            if (manager != null) manager.close();
        }
    }

    private MelnovoTransportBridge() {}

    public static Handle open(
        Context context,
        TxRxLog log,
        String providerName,
        VciConnectionMode mode,
        String selectedSerial,
        String selectedAddress,
        String selectedName,
        String selectedTransport
    ) throws Exception {
        // A null context is passed on as null.
        Context appCtx = context == null ? null : context.getApplicationContext();
        // A null mode falls back to USB for the config, the logs and the Handle.
        VciConnectionMode selected = mode == null ? VciConnectionMode.USB : mode;
        MelnovoTransportConfig config = buildConfig(providerName, selected, selectedAddress);
        MelnovoTransportManager manager = new MelnovoTransportManager(appCtx, config);

        if (log != null) {
            log.add("VCI", "[VCI: " + safe(providerName) + "][" + selected.displayName + "][SELECT] serial=" + safe(selectedSerial)
                + displaySuffix(" transport=", selectedTransport)
                + displaySuffix(" name=", selectedName)
                + displaySuffix(" address=", selectedAddress));
            // Discovery lines are only gathered when a log is present.
            for (String line : manager.detectSummary()) {
                log.add("VCI", "[VCI: " + safe(providerName) + "][" + selected.displayName + "][DISCOVER] " + line);
            }
            // The Wi-Fi route summary is logged only for modes that allow Wi-Fi.
            if (selected.allowsWifi()) {
                log.add("VCI", "[VCI: " + safe(providerName) + "][" + selected.displayName + "][WIFI_ROUTE] "
                    + VciWifiNetworkHelper.routeSummary(appCtx));
            }
        }

        // Loaded before the transport is opened and bound.
        MelnovoNativeBridge.ensureLoaded(log, providerName, selected.displayName);

        MelnovoTransport transport;
        try {
            transport = openPreferred(appCtx, manager, selected);
            MelnovoTransportCallbackHost.bind(transport, appCtx, log, providerName, selected.displayName);
        } catch (Throwable t) {
            MelnovoTransportCallbackHost.unbind();
            manager.close();
            // Checked exceptions pass through unchanged; Errors are wrapped in an
            // IllegalStateException with the original as its cause.
            if (t instanceof Exception) throw (Exception) t;
            throw new IllegalStateException("Melnovo transport open failed", t);
        }

        if (log != null) {
            // Wi-Fi direct is logged as ROUTE and every other mode as CONNECT.
            String action = transport.mode() == TransportMode.WIFI_DIRECT ? "ROUTE" : "CONNECT";
            log.add("VCI", "[VCI: " + safe(providerName) + "][" + selected.displayName + "][" + action + "] "
                + transport.name() + " state=" + transport.state());
        }
        return new Handle(manager, transport, providerName, selected.displayName);
    }

    private static MelnovoTransport openPreferred(Context context, MelnovoTransportManager manager, VciConnectionMode mode) throws Exception {
        // The mode is already encoded in the manager's config by buildConfig, so this only asks
        // the manager to open.
        return manager.openPreferred();
    }

    private static MelnovoTransportConfig buildConfig(String providerName, VciConnectionMode mode, String bluetoothAddress) {
        MelnovoTransportConfig config = new MelnovoTransportConfig();
        config.bluetoothMacAddress = safe(bluetoothAddress);
        // The same fixed UUID is set for every mode.
        config.bluetoothSppUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        // All three try flags start false, so each single-mode branch below ends up with exactly
        // one flag set.
        config.tryUsbFirst = false;
        config.tryWifiSecond = false;
        config.tryBluetoothThird = false;

        String label = safe(providerName);
        VciConnectionMode normalized = mode == null ? VciConnectionMode.USB : mode;
        // For example, a mode allowing only Wi-Fi skips this branch, takes the next one and gets
        // WIFI_DIRECT with only tryWifiSecond set.
        if (normalized.allowsUsb() && !normalized.allowsWifi() && !normalized.allowsBluetooth()) {
            config.preferredMode = TransportMode.USB_HOST;
            config.tryUsbFirst = true;
            return config;
        }
        if (normalized.allowsWifi() && !normalized.allowsUsb() && !normalized.allowsBluetooth()) {
            config.preferredMode = TransportMode.WIFI_DIRECT;
            config.tryWifiSecond = true;
            return config;
        }
        if (normalized.allowsBluetooth() && !normalized.allowsUsb() && !normalized.allowsWifi()) {
            config.preferredMode = TransportMode.BLUETOOTH_SPP;
            config.tryBluetoothThird = true;
            return config;
        }

        // Mixed modes use AUTO with USB first, and the label chooses the fallbacks. "Melnovo 3"
        // adds Wi-Fi only, "Melnovo 2" adds Bluetooth only, and any other label adds both.
        // "Melnovo 3" is tested first, so a label containing both strings gets Wi-Fi.
        config.preferredMode = TransportMode.AUTO;
        config.tryUsbFirst = true;
        if (label.contains("Melnovo 3")) {
            config.tryWifiSecond = true;
            config.tryBluetoothThird = false;
        } else if (label.contains("Melnovo 2")) {
            config.tryWifiSecond = false;
            config.tryBluetoothThird = true;
        } else {
            config.tryWifiSecond = true;
            config.tryBluetoothThird = true;
        }
        return config;
    }

    /**
     * Example: (" name=", "  Tool ") gives " name=Tool", while a null or blank value adds nothing
     * to the log line.
     */
    private static String displaySuffix(String prefix, String value) {
        String clean = safe(value);
        return clean.isEmpty() ? "" : prefix + clean;
    }

    /**
     * Null becomes "" and other values are trimmed.
     */
    private static String safe(String value) { return value == null ? "" : value.trim(); }
}
