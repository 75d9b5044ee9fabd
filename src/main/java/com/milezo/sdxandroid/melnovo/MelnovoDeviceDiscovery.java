/*
 * Builds a list of reachable adapter candidates by probing up to three transports in a fixed
 * order, each gated by the connection mode's allowsUsb, allowsWifi and allowsBluetooth. Each probe
 * swallows its own exceptions, so a failing radio only drops its candidates instead of aborting
 * detection. Candidate normalises every field through safe() and renders one status line per
 * adapter for display.
 */
package com.milezo.sdxandroid.melnovo;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.milezo.melnovo.transport.MelnovoUsbHostTransport;
import com.milezo.melnovo.transport.MelnovoWifiDirectHelper;
import com.milezo.sdxandroid.ixteto.VciBluetoothSearch;
import com.milezo.sdxandroid.ixteto.VciConnectionMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Melnovo adapters the selected connection mode can reach: the USB device (VID_20A2), a
 * Melnovo Wi-Fi Direct SSID, and Bluetooth devices whose name says MELNOVO.
 */
public final class MelnovoDeviceDiscovery {
    private MelnovoDeviceDiscovery() {}

    /** One reachable adapter; the serial stays empty until Android lets it be read. */
    public static final class Candidate {
        private final String providerName;
        private final String transport;
        private final String name;
        private final String serial;
        private final String state;

        Candidate(String providerName, String transport, String name, String serial, String state) {
            // A blank or null provider name falls back to "Melnovo"; every other field is trimmed,
            // and null becomes "".
            this.providerName = safe(providerName).isEmpty() ? "Melnovo" : safe(providerName);
            this.transport = safe(transport);
            this.name = safe(name);
            this.serial = safe(serial);
            this.state = safe(state);
        }

        /** For example "Melnovo 3 USB: Melnovo VCI serial=A1B2 / permission required". */
        public String summaryLine() {
            // Empty parts are skipped, so a Candidate with only a provider and transport prints as
            // "Melnovo WiFi:".
            StringBuilder sb = new StringBuilder(providerName).append(' ').append(transport).append(':');
            if (!name.isEmpty()) sb.append(' ').append(name);
            if (!serial.isEmpty()) sb.append(" serial=").append(serial);
            if (!state.isEmpty()) sb.append(" / ").append(state);
            return sb.toString();
        }
    }

    /**
     * USB, then Wi-Fi, then Bluetooth, each only when the mode allows it. activeSearch adds a
     * Classic and BLE search to the bonded list. Never null; empty without a context.
     */
    public static List<Candidate> detect(Context context, String providerName, VciConnectionMode mode,
                                         boolean activeSearch) {
        ArrayList<Candidate> out = new ArrayList<>();
        if (context == null) return out;
        // A null mode is treated as USB, so USB is the only default probe.
        VciConnectionMode m = mode == null ? VciConnectionMode.USB : mode;
        if (m.allowsUsb()) {
            MelnovoUsbHostTransport usb = new MelnovoUsbHostTransport(context);
            UsbDevice device = usb.findMelnovoDevice();
            if (device != null) {
                // Permission is read once and decides both whether the serial is read and which
                // state text is shown.
                boolean permitted = usb.hasPermission();
                String serial = "";
                String product = "";
                // Android refuses the serial and product strings until permission is granted.
                try { if (permitted) serial = device.getSerialNumber(); } catch (Exception ignored) {}
                // The product name is read even without permission; if that throws, product stays
                // "" and the device is still listed.
                try { product = device.getProductName(); } catch (Exception ignored) {}
                out.add(new Candidate(providerName, "USB", product, serial,
                        permitted ? "permission=OK" : "permission required"));
            }
        }
        if (m.allowsWifi()) {
            String ssid = "";
            // If reading the SSID fails, ssid stays "" and the match check below runs on the empty
            // string.
            try { ssid = MelnovoWifiDirectHelper.currentSsid(context); } catch (Exception ignored) {}
            if (MelnovoWifiDirectHelper.looksLikeMelnovoSsid(ssid)) {
                // Only the SSID is known here, so the candidate carries no serial and goes in the
                // name field.
                out.add(new Candidate(providerName, "WiFi", "SSID=" + ssid, "", "Connected"));
            }
        }
        // Bluetooth is skipped entirely when bonded devices cannot be read, even if an active
        // search was requested.
        if (m.allowsBluetooth() && VciBluetoothSearch.canReadBonded(context)) {
            List<VciBluetoothSearch.DeviceSnapshot> devices = VciBluetoothSearch.find(context,
                    new VciBluetoothSearch.Matcher() {
                        @Override
                        public boolean matches(String name, String address) {
                            // This is a case-insensitive substring match on the name only. The
                            // address is ignored, and a null name never matches.
                            return safe(name).toLowerCase(Locale.US).contains("melnovo");
                        }
                    }, activeSearch, activeSearch, activeSearch ? 4500L : 0L);
            for (VciBluetoothSearch.DeviceSnapshot d : devices) {
                // An empty snapshot transport is shown as "BT", and the name and address are
                // joined into the candidate's name field.
                out.add(new Candidate(providerName, d.transport.isEmpty() ? "BT" : d.transport,
                        d.name + " " + d.address, "", d.summary(providerName)));
            }
        }
        return out;
    }

    private static String safe(String value) { return value == null ? "" : value.trim(); }
}
