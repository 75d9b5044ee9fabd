/*
 * Finds Bluetooth devices whose trimmed name or address contains AP200-related keywords through
 * VciBluetoothSearch, and turns the matches into status lines or a yes/no answer. detectSummary
 * adds MaxiAp200NativeBridge.identitySummary lines, called with null, after the Bluetooth lines.
 * hasSupportedAdapter, which the pass-thru wrapper's discovery calls, skips the adapter and
 * permission checks that the summary path makes first.
 */
package com.milezo.sdxandroid.ixteto;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** AP200/MaxiAP discovery helpers. */
public final class IxtetoAp200Discovery {
    private IxtetoAp200Discovery() {}

    public static List<String> detectSummary(final Context context) { return detectSummary(context, false); }

    /**
     * Both groups are always appended, so the native bridge lines appear even when Bluetooth
     * reports NotConnected.
     */
    public static List<String> detectSummary(final Context context, final boolean activeSearch) {
        ArrayList<String> out = new ArrayList<>();
        out.addAll(bluetoothSummary(context, activeSearch));
        out.addAll(MaxiAp200NativeBridge.identitySummary(null));
        return out;
    }

    /**
     * True when at least one device matches; activeSearch sets both search flags and a 4500 ms
     * window instead of 0.
     */
    public static boolean hasSupportedAdapter(final Context context, final boolean activeSearch) {
        return !VciBluetoothSearch.find(context, new VciBluetoothSearch.Matcher() {
            @Override
            public boolean matches(String name, String address) {
                return looksLikeIxteto(name, address);
            }
        }, activeSearch, activeSearch, activeSearch ? 4500L : 0L).isEmpty();
    }

    /**
     * Missing adapter or bonded-device permission gives a single status line. Otherwise each match
     * gives one "Maxi Diag BT" summary line, and no match gives NotConnected, or the permission
     * line after an active search that lacks search permission.
     */
    private static List<String> bluetoothSummary(final Context context, final boolean activeSearch) {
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
                    return looksLikeIxteto(name, address);
                }
            }, activeSearch, activeSearch, activeSearch ? 4500L : 0L);
        for (VciBluetoothSearch.DeviceSnapshot snapshot : devices) out.add(snapshot.summary("Maxi Diag BT"));
        if (devices.isEmpty()) out.add(activeSearch && !VciBluetoothSearch.canSearch(context) ? "NotConnected: permission required" : "NotConnected");
        return out;
    }

    /**
     * Name and address are trimmed, joined by a space and lowercased, then matched by substring,
     * so a keyword in either field counts.
     */
    private static boolean looksLikeIxteto(final String name, final String address) {
        String hay = (safe(name) + " " + safe(address)).toLowerCase(Locale.US);
        return hay.contains("ixteto") || hay.contains("ap200") || hay.contains("maxiap") || hay.contains("maxi ap")
            || hay.contains("maxivci") || hay.contains("vci200");
    }

    private static String safe(final String value) { return value == null ? "" : value.trim(); }
}
