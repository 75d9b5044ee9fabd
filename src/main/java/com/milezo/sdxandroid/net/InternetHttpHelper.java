/*
 * Chooses a network for outbound HTTP that stays off the VCI adapter's WiFi.
 * ensureCellularInternet registers a standing cellular request, and its callback records the
 * granted network in requestedCellularNetwork; releaseCellularInternet unregisters that request. A
 * context must first reach init or ensureCellularInternet, or every lookup returns nothing.
 * openConnection and isInternetAvailable both go through resolveInternetNetwork, which ranks
 * internet-capable networks and skips WiFi that looksLikeLocalAdapterNetwork flags, with
 * VciWifiNetworkHelper naming the retained adapter network. isNetworkFailure sorts exceptions from
 * those connections by type and message along the cause chain.
 */
package com.milezo.sdxandroid.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * HTTP helper for Service AI.
 *
 * <p>While the phone is connected to a VCI WiFi access point via
 * {@link VciWifiNetworkHelper}, this helper can request the mobile-data network and opens
 * HTTP connections through an internet-capable network that does not look like the VCI
 * adapter, even if Android marks a VCI-only WiFi network as the system default.</p>
 */
public final class InternetHttpHelper {

    /**
     * Guards cellularCallback and cellularManager so that concurrent ensure and release calls
     * register or unregister one callback; requestedCellularNetwork is volatile and is written by
     * callbacks outside the lock.
     */
    private static final Object CELLULAR_LOCK = new Object();

    /**
     * Lets later calls that take no context, such as openConnection and isInternetAvailable, still
     * reach system services; it stays null until a non-null context arrives.
     */
    private static volatile Context appContext;
    private static volatile Network requestedCellularNetwork;
    private static ConnectivityManager.NetworkCallback cellularCallback;
    private static ConnectivityManager cellularManager;

    private InternetHttpHelper() {
    }

    /**
     * Stores the application context, not the one passed in, so a short-lived component context is
     * not held in this static field; a null argument leaves any earlier value in place.
     */
    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Ask Android for a mobile-data network usable by an app that is also connected to VCI WiFi.
     *
     * <p>The request is retained until {@link #releaseCellularInternet()} is called.</p>
     */
    public static boolean ensureCellularInternet(Context context) {
        if (context != null) {
            init(context);
        }
        Context ctx = appContext;
        if (ctx == null) {
            return false;
        }

        synchronized (CELLULAR_LOCK) {
            // A registered callback means a request is outstanding, so this returns true without
            // checking that a network has actually been granted.
            if (cellularCallback != null) {
                return true;
            }

            ConnectivityManager cm = (ConnectivityManager)
                    ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }

            // Asking for cellular transport with internet makes Android bring up mobile data
            // alongside the WiFi connection, instead of treating WiFi as enough.
            NetworkRequest request = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();

            ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    // Only records the network; resolveInternetNetwork checks its capabilities
                    // again on each call.
                    requestedCellularNetwork = network;
                }

                @Override
                public void onLost(Network network) {
                    // Clears the field only when the lost network is the recorded one, so a loss
                    // report for an older cellular network does not erase a newer grant.
                    if (network.equals(requestedCellularNetwork)) {
                        requestedCellularNetwork = null;
                    }
                }

                @Override
                public void onUnavailable() {
                    requestedCellularNetwork = null;
                }
            };

            // The fields are set only after requestNetwork returns, so a failed registration
            // leaves nothing for releaseCellularInternet to unregister.
            try {
                cm.requestNetwork(request, callback);
                cellularManager = cm;
                cellularCallback = callback;
                return true;
            } catch (RuntimeException ignored) {
                requestedCellularNetwork = null;
                cellularManager = null;
                cellularCallback = null;
                return false;
            }
        }
    }

    /**
     * Works when nothing is registered, and clears the fields in every case, so the next
     * ensureCellularInternet registers a fresh request.
     */
    public static void releaseCellularInternet() {
        synchronized (CELLULAR_LOCK) {
            if (cellularManager != null && cellularCallback != null) {
                try {
                    cellularManager.unregisterNetworkCallback(cellularCallback);
                } catch (RuntimeException ignored) {
                }
            }
            requestedCellularNetwork = null;
            cellularManager = null;
            cellularCallback = null;
        }
    }

    public static boolean isInternetAvailable() {
        return resolveInternetNetwork() != null;
    }

    /**
     * Opening through a resolved Network binds the connection to that network whatever the process
     * default route is.
     */
    public static HttpURLConnection openConnection(URL url) throws IOException {
        if (url == null) {
            throw new IllegalArgumentException("Missing URL");
        }

        Network net = resolveInternetNetwork();
        if (net != null) {
            return (HttpURLConnection) net.openConnection(url);
        }

        // Last-resort fallback to the default route, unless the active network is a VCI adapter.
        if (activeNetworkLooksLikeVciWifi()) {
            throw new IOException(
                    "No internet route available while connected to VCI WiFi. "
                            + "Keep mobile data enabled for Service AI.");
        }

        // Reached only when no internet network was found and the active network is not flagged as
        // the adapter; the connection then follows the default route.
        return (HttpURLConnection) url.openConnection();
    }

    private static Network resolveInternetNetwork() {
        Context ctx = appContext;
        if (ctx == null) {
            return null;
        }

        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }

        // Fast path: the network granted by the cellular request wins while it is validated.
        Network requested = requestedCellularNetwork;
        NetworkCapabilities requestedCaps = cm.getNetworkCapabilities(requested);
        if (requestedCaps != null
                && requestedCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && requestedCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                && requestedCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
            return requested;
        }

        // validatedOther and anyInternet keep the first match in getAllNetworks order, while the
        // other candidates keep the last one seen.
        Network validatedCellular = null;
        Network validatedWifi = null;
        Network validatedOther = null;
        Network cellular = null;
        Network wifiInternet = null;
        Network anyInternet = null;

        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                continue;
            }

            // The address test applies only with WiFi transport, so a cellular network is never
            // skipped here.
            boolean vciWifiAdapter =
                    caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && looksLikeLocalAdapterNetwork(cm, network);

            if (vciWifiAdapter) {
                continue;
            }

            if (anyInternet == null) {
                anyInternet = network;
            }

            if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    validatedCellular = network;
                } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    validatedWifi = network;
                } else if (validatedOther == null) {
                    validatedOther = network;
                }
            }

            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                cellular = network;
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                wifiInternet = network;
            }
        }

        // Priority: validated cellular, validated WiFi, other validated, the requested cellular
        // network even if unvalidated, any cellular, any WiFi, then the first internet network.
        // Example: an unvalidated cellular network next to a validated home WiFi yields the WiFi.
        if (validatedCellular != null) {
            return validatedCellular;
        }
        if (validatedWifi != null) {
            return validatedWifi;
        }
        if (validatedOther != null) {
            return validatedOther;
        }

        if (requestedCaps != null
                && requestedCaps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                && requestedCaps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            return requested;
        }

        if (cellular != null) {
            return cellular;
        }
        if (wifiInternet != null) {
            return wifiInternet;
        }
        return anyInternet;
    }

    /**
     * Decides whether openConnection may fall back to the default route; it returns false when
     * there is no context or no capabilities, and that allows the fallback.
     */
    private static boolean activeNetworkLooksLikeVciWifi() {
        Context ctx = appContext;
        if (ctx == null) {
            return false;
        }

        ConnectivityManager cm =
                (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }

        Network active = cm.getActiveNetwork();
        NetworkCapabilities caps = cm.getNetworkCapabilities(active);
        return caps != null
                && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                && looksLikeLocalAdapterNetwork(cm, active);
    }

    /**
     * Two tests: the network VciWifiNetworkHelper currently retains, or an IPv4 address under one
     * of the listed prefixes or equal to the ELM adapter address 192.168.0.10.
     */
    private static boolean looksLikeLocalAdapterNetwork(ConnectivityManager cm, Network network) {
        // The retained network from VciWifiNetworkHelper is checked first; the address test
        // catches adapter WiFi that was joined without that helper.
        Context ctx = appContext;
        if (ctx != null && VciWifiNetworkHelper.isVciNetwork(ctx, network)) {
            return true;
        }

        LinkProperties props = cm.getLinkProperties(network);
        if (props == null) {
            return false;
        }

        for (LinkAddress address : props.getLinkAddresses()) {
            InetAddress ip = address.getAddress();
            if (ip instanceof Inet4Address && !ip.isLoopbackAddress()) {
                String host = ip.getHostAddress();
                if (host != null && (host.startsWith("192.168.4.")
                        || host.startsWith("192.168.81.")
                        || host.startsWith("192.168.49.")
                        || host.equals("192.168.0.10")
                        || host.startsWith("10.0.0.")
                        || host.startsWith("10.10.10.")
                        || host.startsWith("169.254."))) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true for DNS failures, refused connections, timeouts, or a lowercased message that
     * contains one of the listed phrases. Otherwise it repeats the test on the cause and returns
     * false once the cause is null.
     */
    public static boolean isNetworkFailure(Throwable error) {
        if (error == null) {
            return false;
        }
        if (error instanceof UnknownHostException) {
            return true;
        }
        if (error instanceof ConnectException) {
            return true;
        }
        if (error instanceof SocketTimeoutException) {
            return true;
        }

        String msg = error.getMessage();
        if (msg != null) {
            String lower = msg.toLowerCase(Locale.US);
            if (lower.contains("unable to resolve host")
                    || lower.contains("no address associated with hostname")
                    || lower.contains("network is unreachable")
                    || lower.contains("failed to connect to")
                    || lower.contains("ehostunreach")
                    || lower.contains("enetunreach")) {
                return true;
            }
        }

        // Example: an IOException that wraps an UnknownHostException returns true at the second
        // level.
        return isNetworkFailure(error.getCause());
    }
}
