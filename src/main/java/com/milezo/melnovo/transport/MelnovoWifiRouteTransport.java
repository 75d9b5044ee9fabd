package com.milezo.melnovo.transport;

import android.content.Context;

import com.milezo.sdxandroid.net.VciWifiNetworkHelper;

/**
 * Structural Melnovo WiFi route bridge.
 *
 * This transport does not open a raw VCI bridge socket.
 * It verifies that Android has the expected Melnovo WiFi route and exposes the
 * WiFi route through MelnovoTransport while the dedicated diagnostics bridge is not ready.
 */
public final class MelnovoWifiRouteTransport implements MelnovoTransport {
    private final Context appContext;

    private TransportState state = TransportState.DISCONNECTED;

    public MelnovoWifiRouteTransport(Context context) {
        this.appContext = context == null ? null : context.getApplicationContext();
    }

    @Override public String name() { return "Melnovo WiFi route"; }
    @Override public TransportMode mode() { return TransportMode.WIFI_DIRECT; }
    @Override public TransportState state() { return state; }

    /**
     * This only checks routing and opens no socket. A Wi-Fi route is required, plus either a
     * Melnovo-like SSID or a local address under 192.168.49., so an unreadable SSID alone does
     * not fail.
     */
    @Override
    public synchronized void open() throws TransportException {
        close();
        state = TransportState.CONNECTING;

        // A null context gives an empty SSID, which never matches.
        String ssid = appContext == null ? "" : MelnovoWifiDirectHelper.currentSsid(appContext);
        boolean ssidOk = MelnovoWifiDirectHelper.looksLikeMelnovoSsid(ssid);
        // The route checks run even when appContext is null.
        boolean routeOk = VciWifiNetworkHelper.hasWifiRoute(appContext);
        boolean p2pRouteOk = VciWifiNetworkHelper.hasWifiAddressPrefix(appContext, "192.168.49.");

        if (!routeOk) {
            state = TransportState.ERROR;
            throw new TransportException("Melnovo WiFi route not found. Connect Android to the Melnovo WiFi adapter, then try Connect again.");
        }
        if (!ssidOk && !p2pRouteOk) {
            state = TransportState.ERROR;
            throw new TransportException("Melnovo WiFi network not connected. Connect Android to DIRECT-MELNOVO, then try Connect again.");
        }

        state = TransportState.CONNECTED;
    }

    @Override
    public synchronized int write(byte[] data) throws TransportException {
        ensureOpen();
        // This always throws once connected; no bytes are ever sent through this transport.
        throw new TransportException("Melnovo WiFi route verified. Diagnostics bridge is not ready for ECU traffic yet.");
    }

    @Override
    public synchronized byte[] read(int maxLen, int timeoutMs) throws TransportException {
        ensureOpen();
        // Always returns an empty array, so callers see this the same as a read timeout.
        return new byte[0];
    }

    @Override
    public synchronized void close() {
        // There is no resource to release; only the state changes, and ERROR is kept.
        if (state != TransportState.ERROR) state = TransportState.DISCONNECTED;
    }

    private void ensureOpen() throws TransportException {
        if (state != TransportState.CONNECTED) throw new TransportException("Melnovo WiFi route is not connected");
    }
}
