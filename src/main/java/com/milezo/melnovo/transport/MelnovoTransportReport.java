/*
 * Collects transport diagnostics in public fields and writes them as one JSON object on a single
 * line, stamped with the current UTC time. String values pass through an escaper so that quotes
 * and control characters keep the line valid JSON, while the counts are written as bare numbers.
 * The static helpers give shortened forms of a MAC address and an SSID.
 */
package com.milezo.melnovo.transport;

import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** Transport report written as one JSON line; maskMac/maskSsid shorten MAC addresses and Wi-Fi SSIDs. */
public final class MelnovoTransportReport {
    public String appBuild = "";
    public String licenseTier = "";
    /**
     * Filled from the device's Build values when the report is created.
     */
    public String androidModel = Build.MANUFACTURER + " " + Build.MODEL;
    /**
     * The API level as a decimal string, such as 33.
     */
    public String androidVersion = String.valueOf(Build.VERSION.SDK_INT);
    public String selectedInterface = "";
    public String transportMode = "";
    public String usbVidPid = "";
    public String usbPermissionState = "";
    public String wifiSsidMasked = "";
    public String wifiHostPort = "";
    public String bluetoothDeviceMasked = "";
    public int txCount = 0;
    public int rxCount = 0;
    public String lastError = "";

    public String toJsonLine() {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        // The timestamp is taken at serialization, not at creation, so repeated calls can differ.
        kv(sb, "timestamp", nowUtc()); sb.append(',');
        kv(sb, "appBuild", appBuild); sb.append(',');
        kv(sb, "licenseTier", licenseTier); sb.append(',');
        kv(sb, "androidModel", androidModel); sb.append(',');
        kv(sb, "androidVersion", androidVersion); sb.append(',');
        kv(sb, "selectedInterface", selectedInterface); sb.append(',');
        kv(sb, "transportMode", transportMode); sb.append(',');
        kv(sb, "usbVidPid", usbVidPid); sb.append(',');
        kv(sb, "usbPermissionState", usbPermissionState); sb.append(',');
        kv(sb, "wifiSsidMasked", wifiSsidMasked); sb.append(',');
        kv(sb, "wifiHostPort", wifiHostPort); sb.append(',');
        kv(sb, "bluetoothDeviceMasked", bluetoothDeviceMasked); sb.append(',');
        // The counts are unquoted JSON numbers; every other value is a quoted string.
        sb.append("\"txCount\":").append(txCount).append(',');
        sb.append("\"rxCount\":").append(rxCount).append(',');
        kv(sb, "lastError", lastError);
        sb.append('}');
        return sb.toString();
    }

    public static String maskMac(String mac) {
        // Keeps the last five characters, so AA:BB:CC:DD:EE:FF gives **:**:**:**:EE:FF. Input
        // shorter than five characters gives an empty string.
        if (mac == null || mac.length() < 5) return "";
        return "**:**:**:**:" + mac.substring(Math.max(0, mac.length() - 5));
    }

    public static String maskSsid(String ssid) {
        if (ssid == null) return "";
        String s = ssid.replace("\"", "");
        // Quotes are stripped first. Six characters or fewer are fully hidden; otherwise up to 12
        // are kept, e.g. "DIRECT-MELNOVO-1" gives "DIRECT-MELNO***".
        if (s.length() <= 6) return "***";
        return s.substring(0, Math.min(12, s.length())) + "***";
    }

    private static void kv(StringBuilder sb, String k, String v) {
        // esc turns a null value into an empty string, so the key is still written.
        sb.append('"').append(esc(k)).append("\":\"").append(esc(v)).append('"');
    }

    private static String esc(String s) {
        if (s == null) return "";
        // Escapes backslash, quote and newline, then any other control character as a JSON
        // unicode escape. Backslash goes first so the added backslashes are not doubled.
        String out = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        StringBuilder sb = new StringBuilder(out.length());
        for (char c : out.toCharArray()) sb.append(c < 0x20 ? String.format(Locale.US, "\\u%04x", (int) c) : String.valueOf(c));
        return sb.toString();
    }

    private static String nowUtc() {
        // A new formatter is built on each call; the pattern gives seconds precision with a
        // literal Z.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }
}
