/*
 * Reports Wi-Fi adapter status lines from WifiManager. A missing context, a missing manager or
 * Wi-Fi switched off yields only "WiFi: NotConnected". Otherwise the output starts with a route
 * summary, then adds "Connected" when the current SSID matches adapter keywords and "Detected"
 * when any scan result does, or "NotConnected" when neither matches. A LinkedHashSet keeps each
 * tag at most once, with Connected listed before Detected.
 */
package com.milezo.sdxandroid.ixteto;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.milezo.sdxandroid.net.VciWifiNetworkHelper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

/** ELM327 Wi-Fi discovery helpers based on the current connection and scan results. */
public final class ElmWifiDiscovery {
    private ElmWifiDiscovery() {}

    public static List<String> detectSummary(final Context context) {
        ArrayList<String> out = new ArrayList<>();
        if (context == null) {
            out.add("WiFi: NotConnected");
            return out;
        }
        WifiManager manager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (manager == null) {
            out.add("WiFi: NotConnected");
            return out;
        }
        if (!manager.isWifiEnabled()) {
            out.add("WiFi: NotConnected");
            return out;
        }
        out.add(VciWifiNetworkHelper.routeSummary(context));
        LinkedHashSet<String> matches = new LinkedHashSet<>();
        // Failures reading the current connection are swallowed so the scan check still runs.
        try {
            WifiInfo info = manager.getConnectionInfo();
            if (info != null) {
                String ssid = stripQuotes(info.getSSID());
                // Empty SSIDs and the "<unknown ssid>" placeholder that Android reports when the
                // name is unavailable are skipped.
                if (!ssid.isEmpty() && !"<unknown ssid>".equalsIgnoreCase(ssid) && looksLikeElmWifi(ssid)) {
                    matches.add("Connected");
                }
            }
        } catch (Exception ignored) {
        }
        try {
            List<ScanResult> scans = manager.getScanResults();
            if (scans != null) {
                for (ScanResult scan : scans) {
                    if (scan == null) continue;
                    String ssid = stripQuotes(scan.SSID);
                    // Any number of matching scan results still add a single "Detected".
                    if (looksLikeElmWifi(ssid)) matches.add("Detected");
                }
            }
        } catch (SecurityException ignored) {
            out.add("WiFi: permission required");
        } catch (Exception ignored) {
        }
        out.addAll(matches);
        if (matches.isEmpty()) out.add("NotConnected");
        return out;
    }

    /**
     * Lowercased substring test against a fixed keyword list; the value is trimmed first by safe.
     */
    private static boolean looksLikeElmWifi(final String value) {
        String hay = safe(value).toLowerCase(Locale.US);
        return hay.contains("elm") || hay.contains("obd") || hay.contains("vlink") || hay.contains("v-link")
            || hay.contains("vgate") || hay.contains("veepeak") || hay.contains("carista") || hay.contains("konwei")
            || hay.contains("konnwei") || hay.contains("viecar");
    }

    /**
     * Removes one pair of surrounding double quotes, as Android adds around UTF-8 SSIDs:
     * "\"OBDII\"" becomes OBDII. A lone quote character or a value quoted on one side only is left
     * unchanged.
     */
    private static String stripQuotes(final String value) {
        String out = safe(value);
        if (out.length() >= 2 && out.startsWith("\"") && out.endsWith("\"")) out = out.substring(1, out.length() - 1);
        return out;
    }

    private static String safe(final String value) { return value == null ? "" : value.trim(); }
}
