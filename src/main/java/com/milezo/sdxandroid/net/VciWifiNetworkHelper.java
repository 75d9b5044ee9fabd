/*
 * Tracks and joins a VCI adapter's WiFi network and sends adapter traffic through it.
 * requestLocalOnlyNetwork asks Android for a specifier-based WiFi without internet, and
 * adoptConnectedVciWifi records a WiFi that is already joined. Both write the shared
 * retainedVciNetwork, retainedVciSsid, retainedManager and retainedCallback under NETWORK_LOCK.
 * resolveWifiNetwork prefers the retained network and falls back to the system WiFi, and the
 * socket, process-binding, summary and address helpers build on it. releaseVciNetwork drops the
 * registration and clears the record, and InternetHttpHelper calls isVciNetwork to keep internet
 * traffic off this network.
 */
package com.milezo.sdxandroid.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiNetworkSpecifier;
import android.os.Build;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class VciWifiNetworkHelper {

    /**
     * Guards the four retained fields when they change together; query methods also read the two
     * volatile fields without it.
     */
    private static final Object NETWORK_LOCK = new Object();

    private static volatile Network retainedVciNetwork;
    /**
     * Empty means no SSID is recorded; it is never null, because every writer stores either
     * cleanSsid output or an empty string.
     */
    private static volatile String retainedVciSsid = "";
    /**
     * The manager and callback of the request registered by requestLocalOnlyNetwork; both are null
     * when the retained network was adopted from an existing connection.
     */
    private static ConnectivityManager retainedManager;
    private static ConnectivityManager.NetworkCallback retainedCallback;

    private VciWifiNetworkHelper() {
    }

    /**
     * Receives the result of requestLocalOnlyNetwork, from the network callback for a requested
     * network or directly on the caller's thread when the network is already joined.
     */
    public interface LocalOnlyNetworkCallback {
        void onAvailable(String ssid);
        void onUnavailable(String reason);
    }

    /**
     * Work that runWithTemporaryProcessWifiRoute runs while the process is bound to WiFi.
     */
    public interface WifiBoundAction<T> {
        T run() throws Exception;
    }

    /**
     * Returns true once a request is registered or a matching network already exists; the outcome
     * of a pending request arrives only through the callback. Returns false below Android Q, where
     * WifiNetworkSpecifier is not available.
     */
    public static boolean requestLocalOnlyNetwork(Context context,
                                                  String ssid,
                                                  int timeoutMs,
                                                  LocalOnlyNetworkCallback callback) {
        if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return false;
        }

        final String cleanSsid = cleanSsid(ssid);
        if (cleanSsid.isEmpty()) {
            return false;
        }

        ConnectivityManager cm = connectivity(context);
        if (cm == null) {
            return false;
        }

        // A WiFi already joined with the same SSID is reused, so no new connection request is
        // made.
        Network existing = findWifiNetworkBySsid(context, cleanSsid);
        if (existing != null) {
            retainExistingNetwork(cm, existing, cleanSsid);
            if (callback != null) {
                callback.onAvailable(cleanSsid);
            }
            return true;
        }

        NetworkRequest request;
        try {
            WifiNetworkSpecifier specifier = new WifiNetworkSpecifier.Builder()
                    .setSsid(cleanSsid)
                    .build();

            // Do not request NET_CAPABILITY_INTERNET here. We are only joining the VCI adapter.
            request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .setNetworkSpecifier(specifier)
                    .build();
        } catch (RuntimeException ignored) {
            return false;
        }

        // Each handler first checks that this callback is still the retained one, so results from
        // a request replaced by a later call or a release are dropped.
        final ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                boolean accepted;
                synchronized (NETWORK_LOCK) {
                    accepted = retainedCallback == this;
                    if (accepted) {
                        retainedVciNetwork = network;
                        retainedVciSsid = cleanSsid;
                    }
                }
                // The listener runs outside the lock, so its code does not hold up threads waiting
                // on NETWORK_LOCK.
                if (accepted && callback != null) {
                    callback.onAvailable(cleanSsid);
                }
            }

            @Override
            public void onLost(Network network) {
                synchronized (NETWORK_LOCK) {
                    if (retainedCallback == this && network.equals(retainedVciNetwork)) {
                        retainedVciNetwork = null;
                    }
                }
            }

            @Override
            public void onUnavailable() {
                boolean accepted;
                synchronized (NETWORK_LOCK) {
                    accepted = retainedCallback == this;
                    if (accepted) {
                        retainedCallback = null;
                        retainedManager = null;
                        retainedVciNetwork = null;
                        retainedVciSsid = "";
                    }
                }
                if (accepted && callback != null) {
                    callback.onUnavailable("Android could not open the selected VCI WiFi as a local network.");
                }
            }
        };

        // The callback is stored before requestNetwork, so an onAvailable that arrives at once
        // passes the identity check. The SSID is recorded now, so currentVciSsid reports it while
        // the request is still pending.
        synchronized (NETWORK_LOCK) {
            releaseRetainedRequestLocked();
            retainedManager = cm;
            retainedCallback = networkCallback;
            retainedVciNetwork = null;
            retainedVciSsid = cleanSsid;
        }

        try {
            // The timeout is at least five seconds: 2000 becomes 5000 and 8000 stays 8000. When it
            // expires Android calls onUnavailable, which clears the retained state.
            cm.requestNetwork(request, networkCallback, Math.max(5000, timeoutMs));
            return true;
        } catch (RuntimeException ignored) {
            synchronized (NETWORK_LOCK) {
                // Clears the state only if no other call has replaced the callback in the
                // meantime.
                if (retainedCallback == networkCallback) {
                    retainedCallback = null;
                    retainedManager = null;
                    retainedVciNetwork = null;
                    retainedVciSsid = "";
                }
            }
            return false;
        }
    }

    /**
     * With an empty SSID this adopts the system WiFi and records the SSID it reports; otherwise it
     * adopts only a WiFi whose SSID matches. No callback is registered here, so a registration
     * survives only when the adopted network is the one already retained.
     */
    public static boolean adoptConnectedVciWifi(Context context, String expectedSsid) {
        if (context == null) {
            return false;
        }

        String wanted = cleanSsid(expectedSsid);
        Network network = wanted.isEmpty()
                ? resolveSystemWifiNetwork(context)
                : findWifiNetworkBySsid(context, wanted);
        if (network == null) {
            return false;
        }

        ConnectivityManager cm = connectivity(context);
        if (cm == null) {
            return false;
        }

        String actual = networkSsid(context, cm, network);
        retainExistingNetwork(cm, network, wanted.isEmpty() ? actual : wanted);
        return true;
    }

    public static boolean isConnectedToVciSsid(Context context, String expectedSsid) {
        String wanted = cleanSsid(expectedSsid);
        if (wanted.isEmpty()) {
            return false;
        }

        // The retained network counts only while it still has WiFi transport and its recorded SSID
        // matches, ignoring case; otherwise every WiFi network is searched by SSID.
        Network retained = retainedVciNetwork;
        if (retained != null) {
            ConnectivityManager cm = connectivity(context);
            if (isWifi(cm, retained) && wanted.equalsIgnoreCase(cleanSsid(retainedVciSsid))) {
                return true;
            }
        }

        return findWifiNetworkBySsid(context, wanted) != null;
    }

    /**
     * Returns the recorded SSID first, even one set by a request that has not been granted yet;
     * with none recorded it reads the SSID of the resolved WiFi, or returns empty.
     */
    public static String currentVciSsid(Context context) {
        String retained = cleanSsid(retainedVciSsid);
        if (!retained.isEmpty()) {
            return retained;
        }

        ConnectivityManager cm = connectivity(context);
        Network network = resolveWifiNetwork(context);
        return networkSsid(context, cm, network);
    }

    /**
     * Only the retained network qualifies, and only while it still has WiFi transport; an adapter
     * WiFi that was never retained returns false.
     */
    public static boolean isVciNetwork(Context context, Network candidate) {
        if (candidate == null) {
            return false;
        }
        Network retained = retainedVciNetwork;
        if (candidate.equals(retained) && isWifi(connectivity(context), candidate)) {
            return true;
        }
        return false;
    }

    /**
     * True only when a request callback is registered and a network is retained alongside it.
     */
    public static boolean isLocalOnlyRequestActive() {
        synchronized (NETWORK_LOCK) {
            return retainedCallback != null && retainedVciNetwork != null;
        }
    }

    /**
     * Unregisters any request and clears the record, so resolveWifiNetwork then falls back to the
     * system WiFi.
     */
    public static void releaseVciNetwork(Context context) {
        synchronized (NETWORK_LOCK) {
            releaseRetainedRequestLocked();
            retainedVciNetwork = null;
            retainedVciSsid = "";
        }
    }

    public static Socket openVciSocket(Context context,
                                       String host,
                                       int port,
                                       int timeoutMs) throws IOException {
        // A socket from the network's factory sends through that network even when another network
        // is the default; with no WiFi found, a plain socket follows the default route. The
        // connect timeout is at least 500 ms.
        Network network = resolveWifiNetwork(context);
        Socket socket = network != null ? network.getSocketFactory().createSocket()
                : new Socket();
        socket.connect(new InetSocketAddress(host, port), Math.max(500, timeoutMs));
        return socket;
    }

    /**
     * Run the action with the process temporarily bound to the current WiFi network
     * (the retained VCI network when present), restoring the previous binding afterwards.
     */
    public static <T> T runWithTemporaryProcessWifiRoute(Context context,
                                                         WifiBoundAction<T> action) throws Exception {
        if (action == null) {
            return null;
        }

        ConnectivityManager cm = connectivity(context);
        Network wifi = resolveWifiNetwork(context);
        if (cm == null || wifi == null) {
            return action.run();
        }

        // previous may be null, and binding back to null clears the process binding and restores
        // default routing.
        Network previous = cm.getBoundNetworkForProcess();
        // The binding covers every socket the process opens while the action runs, not only the
        // action's own sockets.
        boolean bound = cm.bindProcessToNetwork(wifi);
        if (!bound) {
            throw new IllegalStateException("Could not route native VCI open through WiFi");
        }

        try {
            return action.run();
        } finally {
            cm.bindProcessToNetwork(previous);
        }
    }

    public static String routeSummary(Context context) {
        Network wifi = resolveWifiNetwork(context);
        if (wifi == null) {
            return "WiFi: NotConnected";
        }
        String ipv4 = wifiIpv4Summary(context, wifi);
        return (isVciNetwork(context, wifi) ? "WiFi: VCI Connected" : "WiFi: Connected")
                + (ipv4.isEmpty() ? "" : " / " + ipv4);
    }

    public static boolean hasWifiRoute(Context context) {
        return resolveWifiNetwork(context) != null;
    }

    /**
     * Reports whether Android currently has an IPv4 address on the current WiFi network
     * whose address starts with the supplied prefix.
     */
    public static boolean hasWifiAddressPrefix(Context context, String addressPrefix) {
        // Matching is a plain string prefix on the dotted form, so the prefix 192.168.1 also
        // matches 192.168.10.5.
        if (addressPrefix == null || addressPrefix.isEmpty()) {
            return false;
        }
        ConnectivityManager cm = connectivity(context);
        Network wifi = resolveWifiNetwork(context);
        if (cm == null || wifi == null) {
            return false;
        }
        LinkProperties props = cm.getLinkProperties(wifi);
        if (props == null) {
            return false;
        }
        for (LinkAddress address : props.getLinkAddresses()) {
            if (address == null || !(address.getAddress() instanceof Inet4Address)) {
                continue;
            }
            String host = address.getAddress().getHostAddress();
            if (host != null && host.startsWith(addressPrefix)) {
                return true;
            }
        }
        return false;
    }

    public static int currentWifiIpv4LittleEndian(Context context) {
        ConnectivityManager cm = connectivity(context);
        Network network = resolveWifiNetwork(context);
        if (cm == null || network == null) {
            return 0;
        }
        LinkProperties props = cm.getLinkProperties(network);
        if (props == null) {
            return 0;
        }
        for (LinkAddress address : props.getLinkAddresses()) {
            if (address == null || !(address.getAddress() instanceof Inet4Address)) {
                continue;
            }
            byte[] bytes = address.getAddress().getAddress();
            if (bytes.length == 4) {
                // The & 0xff masks undo Java's sign extension of bytes; 192 is stored as the byte
                // -64 and would otherwise set the upper bits.
                return (bytes[0] & 0xff)
                        | ((bytes[1] & 0xff) << 8)
                        | ((bytes[2] & 0xff) << 16)
                        | ((bytes[3] & 0xff) << 24);
            }
        }
        return 0;
    }

    /**
     * Adopting the same network again keeps its request registered. A different network releases
     * the old request first, so a stale callback cannot overwrite the new record.
     */
    private static void retainExistingNetwork(ConnectivityManager cm,
                                              Network network,
                                              String ssid) {
        synchronized (NETWORK_LOCK) {
            if (!network.equals(retainedVciNetwork)) {
                // Drop the previous request when switching to a different network.
                releaseRetainedRequestLocked();
            }
            retainedVciNetwork = network;
            retainedVciSsid = cleanSsid(ssid);
        }
    }

    /**
     * The caller must hold NETWORK_LOCK. Unregister failures are swallowed so that the fields are
     * still cleared.
     */
    private static void releaseRetainedRequestLocked() {
        if (retainedManager != null && retainedCallback != null) {
            try {
                retainedManager.unregisterNetworkCallback(retainedCallback);
            } catch (RuntimeException ignored) {
            }
        }
        retainedManager = null;
        retainedCallback = null;
    }

    /**
     * Uses the retained VCI network while it still has WiFi transport, otherwise the system WiFi.
     */
    private static Network resolveWifiNetwork(Context context) {
        ConnectivityManager cm = connectivity(context);
        if (cm == null) {
            return null;
        }

        Network retained = retainedVciNetwork;
        if (isWifi(cm, retained)) {
            return retained;
        }

        return resolveSystemWifiNetwork(context);
    }

    /**
     * Order: the active network if it is WiFi, then the first WiFi with an IPv4 address, then the
     * first WiFi of any kind.
     */
    private static Network resolveSystemWifiNetwork(Context context) {
        ConnectivityManager cm = connectivity(context);
        if (cm == null) {
            return null;
        }

        Network active = cm.getActiveNetwork();
        if (isWifi(cm, active)) {
            return active;
        }

        Network fallback = null;
        for (Network network : cm.getAllNetworks()) {
            if (!isWifi(cm, network)) {
                continue;
            }
            if (hasIpv4(cm, network)) {
                return network;
            }
            if (fallback == null) {
                fallback = network;
            }
        }
        return fallback;
    }

    private static Network findWifiNetworkBySsid(Context context, String expectedSsid) {
        ConnectivityManager cm = connectivity(context);
        if (cm == null) {
            return null;
        }

        String wanted = cleanSsid(expectedSsid);
        if (wanted.isEmpty()) {
            return null;
        }

        for (Network network : cm.getAllNetworks()) {
            if (!isWifi(cm, network)) {
                continue;
            }
            if (wanted.equalsIgnoreCase(networkSsid(context, cm, network))) {
                return network;
            }
        }
        return null;
    }

    /**
     * On Android Q and later the SSID comes from the network's WifiInfo. The WifiManager fallback
     * describes only the current connection, so it is used only for the active network. Empty
     * means unknown.
     */
    private static String networkSsid(Context context, ConnectivityManager cm, Network network) {
        if (cm == null || network == null) {
            return "";
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps != null && caps.getTransportInfo() instanceof WifiInfo) {
                String ssid = cleanSsid(((WifiInfo) caps.getTransportInfo()).getSSID());
                if (!ssid.isEmpty()) {
                    return ssid;
                }
            }
        }

        if (network.equals(cm.getActiveNetwork()) && context != null) {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null && wm.getConnectionInfo() != null) {
                return cleanSsid(wm.getConnectionInfo().getSSID());
            }
        }

        return "";
    }

    private static ConnectivityManager connectivity(Context context) {
        if (context == null) {
            return null;
        }
        return (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    private static boolean isWifi(ConnectivityManager cm, Network network) {
        if (cm == null || network == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    private static boolean hasIpv4(ConnectivityManager cm, Network network) {
        LinkProperties props = cm.getLinkProperties(network);
        if (props == null) {
            return false;
        }
        for (LinkAddress address : props.getLinkAddresses()) {
            if (address != null && address.getAddress() instanceof Inet4Address) {
                return true;
            }
        }
        return false;
    }

    private static String wifiIpv4Summary(Context context, Network network) {
        if (context == null || network == null) {
            return "";
        }

        ConnectivityManager cm = connectivity(context);
        if (cm == null) {
            return "";
        }

        LinkProperties props = cm.getLinkProperties(network);
        if (props == null) {
            return "";
        }

        StringBuilder out = new StringBuilder();
        for (LinkAddress address : props.getLinkAddresses()) {
            if (address == null || !(address.getAddress() instanceof Inet4Address)) {
                continue;
            }
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(address.getAddress().getHostAddress())
                    .append('/')
                    .append(address.getPrefixLength());
        }
        return out.toString();
    }

    /**
     * Trims whitespace, strips one pair of enclosing quotes and maps the placeholder <unknown
     * ssid> to empty. Example: the quoted string "VCI" becomes VCI, while a single quote character
     * stays unchanged because the length must be at least 2.
     */
    private static String cleanSsid(String ssid) {
        String clean = ssid == null ? "" : ssid.trim();
        if (clean.length() >= 2 && clean.startsWith("\"") && clean.endsWith("\"")) {
            clean = clean.substring(1, clean.length() - 1);
        }
        if ("<unknown ssid>".equalsIgnoreCase(clean)) {
            return "";
        }
        return clean;
    }
}
