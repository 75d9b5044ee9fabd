/*
 * Builds transports from a config and keeps at most one open, in active. openPreferred closes the
 * current one, then opens the mode the config names. For AUTO it tries USB host, the Wi-Fi route
 * and Bluetooth SPP in turn, as the flags allow, and keeps the first that opens; failures are
 * joined into one exception. detectSummary builds a text list of what it finds without calling
 * open.
 */
package com.milezo.melnovo.transport;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.milezo.sdxandroid.net.VciWifiNetworkHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Automatic interface chooser.
 *
 * Order in AUTO mode:
 * 1. USB host, if an Android Context is available.
 * 2. Wi-Fi Direct route.
 * 3. Bluetooth SPP.
 */
public final class MelnovoTransportManager {
    private final Context context;
    private final MelnovoTransportConfig config;
    private MelnovoTransport active;

    public MelnovoTransportManager(Context context, MelnovoTransportConfig config) {
        // A null context is allowed. USB, the Wi-Fi route and BLE then fail at creation, and
        // detectSummary reports only the Bluetooth adapter.
        this.context = context == null ? null : context.getApplicationContext();
        // A null config falls back to defaults, which mean AUTO with all three tries on.
        this.config = config == null ? new MelnovoTransportConfig() : config;
    }

    public List<String> detectSummary() {
        ArrayList<String> out = new ArrayList<String>();
        if (context != null) {
            MelnovoUsbHostTransport usb = new MelnovoUsbHostTransport(context);
            UsbDevice d = usb.findMelnovoDevice();
            // IDs are shown in upper-case hex, so vendor 0x20A2 reads VID_20A2.
            if (d != null) out.add("USB VID_" + Integer.toHexString(d.getVendorId()).toUpperCase() + " PID_" + Integer.toHexString(d.getProductId()).toUpperCase() + (usb.hasPermission() ? " permission=OK" : " permission=needed"));
            String ssid = MelnovoWifiDirectHelper.currentSsid(context);
            if (MelnovoWifiDirectHelper.looksLikeMelnovoSsid(ssid)) out.add("Wi-Fi SSID=" + ssid);
            if (VciWifiNetworkHelper.hasWifiRoute(context)) out.add("WiFi: Connected");
        }
        if (MelnovoBleTransport.isBluetoothAvailable()) out.add("Bluetooth adapter=ON");
        // A placeholder entry keeps the list from ever being empty.
        if (out.isEmpty()) out.add("No Melnovo transport detected yet");
        return out;
    }

    public synchronized MelnovoTransport openPreferred() throws TransportException {
        // Closes the previous transport before any new one is created.
        close();
        TransportMode mode = config.preferredMode;
        if (mode == TransportMode.AUTO) return openAuto();
        active = create(mode);
        active.open();
        return active;
    }

    public synchronized MelnovoTransport active() { return active; }

    public synchronized void close() {
        if (active != null) active.close();
        active = null;
    }

    private MelnovoTransport openAuto() throws TransportException {
        ArrayList<TransportException> failures = new ArrayList<TransportException>();
        // Without a context, USB is skipped and no failure is recorded for it.
        if (config.tryUsbFirst && context != null) {
            // On failure, close() releases the half-opened transport and clears active before the
            // next try.
            try { active = create(TransportMode.USB_HOST); active.open(); return active; } catch (TransportException e) { failures.add(e); close(); }
        }
        if (config.tryWifiSecond) {
            try { active = create(TransportMode.WIFI_DIRECT); active.open(); return active; } catch (TransportException e) { failures.add(e); close(); }
        }
        if (config.tryBluetoothThird) {
            try { active = create(TransportMode.BLUETOOTH_SPP); active.open(); return active; } catch (TransportException e) { failures.add(e); close(); }
        }
        // If Wi-Fi and Bluetooth both fail, the message is the heading plus two lines, each
        // starting with "- ". With every flag off, only the heading remains.
        StringBuilder sb = new StringBuilder("No Melnovo transport opened.");
        for (TransportException e : failures) sb.append("\n- ").append(e.getMessage());
        throw new TransportException(sb.toString());
    }

    private MelnovoTransport create(TransportMode mode) throws TransportException {
        // WIFI_TCP and BLUETOOTH_SPP are created without a context check. AUTO always throws here;
        // openPreferred handles AUTO before reaching this method.
        switch (mode) {
            case USB_HOST:
                if (context == null) throw new TransportException("USB needs Android Context");
                return new MelnovoUsbHostTransport(context);
            case USB_NDIS:
                // USB_NDIS has no transport, and its exception carries the info text.
                throw new TransportException(MelnovoUsbNdisInfo.shortText());
            case WIFI_TCP:
                return new MelnovoWifiTcpTransport(context, config);
            case WIFI_DIRECT:
                if (context == null) throw new TransportException("WiFi needs Android Context");
                return new MelnovoWifiRouteTransport(context);
            case BLUETOOTH_SPP:
                return new MelnovoBluetoothSppTransport(config);
            case BLUETOOTH_BLE:
                if (context == null) throw new TransportException("BLE needs Android Context");
                return new MelnovoBleTransport(context, config);
            case AUTO:
            default:
                throw new TransportException("Unsupported mode " + mode);
        }
    }
}
