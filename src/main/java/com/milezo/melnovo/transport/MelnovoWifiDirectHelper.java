/*
 * Static helpers for recognising the Melnovo Wi-Fi network and finding its host: SSID matching,
 * reading the group owner address from Wi-Fi P2P info, looking up the current SSID, and building a
 * Wi-Fi transport network request.
 */
package com.milezo.melnovo.transport;

import android.content.Context;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pInfo;

public final class MelnovoWifiDirectHelper {
    private MelnovoWifiDirectHelper() {}

    public static boolean looksLikeMelnovoSsid(String ssid) {
        if (ssid == null) return false;
        // Strips the double quotes Android puts around SSIDs; the prefix checks are
        // case-sensitive, so "\"DIRECT-MELNOVO-1A\"" matches but "Direct-Melnovo-1A" does not.
        String s = ssid.replace("\"", "");
        return s.startsWith("DIRECT-MELNOVO-") || s.startsWith("direct-melnovo-") || s.startsWith("MELNOVO ");
    }

    public static String hostFromP2pInfo(WifiP2pInfo info, String fallbackHost) {
        // Falls back when no P2P group has formed yet or no owner address is known.
        if (info == null || info.groupOwnerAddress == null) return fallbackHost;
        String addr = info.groupOwnerAddress.getHostAddress();
        return addr == null || addr.isEmpty() ? fallbackHost : addr;
    }

    public static String currentSsid(Context context) {
        WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Gives "" when Wi-Fi info is unavailable, which looksLikeMelnovoSsid rejects.
        if (wm == null || wm.getConnectionInfo() == null) return "";
        String ssid = wm.getConnectionInfo().getSSID();
        return ssid == null ? "" : ssid.replace("\"", "");
    }

    public static NetworkRequest wifiNetworkRequest() {
        return new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .build();
    }
}
