/*
 * Produces status lines for Bluetooth devices whose name or address contains one of a fixed set of
 * adapter keywords, using VciBluetoothSearch. No Bluetooth adapter, or no permission to read
 * bonded devices, gives a single NotConnected line. Otherwise each match gives one "Bluetooth"
 * summary line, or a single NotConnected line when nothing matches.
 */
package com.milezo.sdxandroid.ixteto;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** ELM327 Bluetooth discovery helpers. These do not open diagnostic sessions. */
public final class ElmBluetoothDiscovery {
    private ElmBluetoothDiscovery() {}

    public static List<String> detectSummary(final Context context) { return detectSummary(context, false); }

    /**
     * activeSearch is passed as both boolean flags and picks a 4500 ms search window instead of 0.
     * When nothing matches after an active search that lacks search permission, the permission
     * line is reported instead of a plain NotConnected.
     */
    public static List<String> detectSummary(final Context context, final boolean activeSearch) {
        ArrayList<String> out = new ArrayList<>();
        if (!VciBluetoothSearch.hasAdapter(context)) {
            out.add("NotConnected");
            return out;
        }
        if (!VciBluetoothSearch.canReadBonded(context)) {
            out.add("NotConnected: permission required");
            return out;
        }
        List<VciBluetoothSearch.DeviceSnapshot> devices = VciBluetoothSearch.find(context,
            new VciBluetoothSearch.Matcher() {
                @Override
                public boolean matches(String name, String address) {
                    return looksLikeDiagnosticVci(name, address);
                }
            }, activeSearch, activeSearch, activeSearch ? 4500L : 0L);
        for (VciBluetoothSearch.DeviceSnapshot snapshot : devices) out.add(snapshot.summary("Bluetooth"));
        if (devices.isEmpty()) out.add(activeSearch && !VciBluetoothSearch.canSearch(context) ? "NotConnected: permission required" : "NotConnected");
        return out;
    }

    /**
     * Case-insensitive substring match on name and address joined by a space, so a device with a
     * null name can still match on its address.
     */
    private static boolean looksLikeDiagnosticVci(final String name, final String address) {
        String hay = (safe(name) + " " + safe(address)).toLowerCase(Locale.US);
        return hay.contains("elm") || hay.contains("obd") || hay.contains("vlink") || hay.contains("v-link")
            || hay.contains("vgate") || hay.contains("veepeak") || hay.contains("carista") || hay.contains("konwei")
            || hay.contains("konnwei") || hay.contains("viecar");
    }

    private static String safe(final String value) { return value == null ? "" : value; }
}
