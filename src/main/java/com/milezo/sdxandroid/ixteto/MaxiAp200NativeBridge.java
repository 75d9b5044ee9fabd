/*
 * Loads the adapter's native libraries at most once per process, then asks the native VCI layer
 * for the adapter's serial number and version. load records in shared static state whether loading
 * was tried and whether it worked. status and identitySummary read that state, so load must run
 * first or they only return the default text. Every native string call goes through a wrapper that
 * turns null and thrown errors into an empty string. Each query falls back to a second native call
 * when the first one comes back empty.
 */
package com.milezo.sdxandroid.ixteto;

import com.ixteto.mobvdt200.jnilibs.vci.VciForJni;
import com.ixteto.mobvdt200.sdk.IxtetoAp200Sdk;
import com.milezo.sdxandroid.transport.TxRxLog;

import java.util.ArrayList;
import java.util.List;

public final class MaxiAp200NativeBridge {
    /**
     * Set only by load; true once every library in the core list has loaded without throwing.
     */
    private static boolean loaded = false;
    /**
     * Makes load one-shot: after the first call, later calls return the cached result even when
     * that first attempt failed.
     */
    private static boolean attempted = false;
    private static String loadError = "";

    private MaxiAp200NativeBridge() {
    }

    public static synchronized boolean load(TxRxLog log) {
        if (attempted) return loaded;
        attempted = true;

        List<String> loadedLibs = new ArrayList<>();
        try {
            // Libraries load in the order the SDK lists them; a throw partway through leaves the
            // earlier ones loaded but marks the whole load as failed.
            for (String lib : IxtetoAp200Sdk.coreLibraries()) {
                System.loadLibrary(lib);
                loadedLibs.add(lib);
            }
            loaded = true;

        } catch (Throwable e) {
            loaded = false;
            loadError = e.getClass().getSimpleName() + ": " + safe(e.getMessage());
            if (log != null) {
                log.add("VCI_NATIVE", "[VCI: Maxi Diag][BT][ERR] Adapter driver unavailable");
            }
        }
        return loaded;
    }

    public static synchronized String status(TxRxLog log) {
        if (loaded) return "Maxi Diag selected.";
        // Before any load attempt the text matches the success text; only a failed attempt changes
        // it.
        if (!attempted) return "Maxi Diag selected.";
        return "Maxi Diag adapter driver unavailable.";
    }

    public static synchronized List<String> identitySummary(TxRxLog log) {
        ArrayList<String> out = new ArrayList<>();
        if (!loaded) {
            out.add(status(null));
            return out;
        }
        // An empty result from the first call, whether from null, a blank string or a thrown
        // error, triggers the fallback call.
        String serial = callString("serial", new NativeStringCall() {
            public String run() { return VciForJni.getSerialNumber(); }
        });
        if (serial.isEmpty()) {
            serial = callString("jni serial", new NativeStringCall() {
                public String run() { return VciForJni.JnigetSerial(); }
            });
        }
        String version = callString("version", new NativeStringCall() {
            public String run() { return VciForJni.getVersionName(); }
        });
        if (version.isEmpty()) {
            version = callString("firmware", new NativeStringCall() {
                public String run() { return VciForJni.JniGetVCIInfoFirmwareVersion(); }
            });
        }
        if (!serial.isEmpty()) out.add("Maxi Diag: serial " + serial);
        if (!version.isEmpty()) out.add("Maxi Diag: firmware/version " + version);
        if (serial.isEmpty() && version.isEmpty()) {
            out.add("Maxi Diag: adapter identity is not readable until the adapter is connected.");
        }
        return out;
    }

    private interface NativeStringCall {
        String run() throws Throwable;
    }

    /**
     * Any throwable, including native link errors, yields an empty string, so callers treat a
     * failed call and a missing value alike.
     */
    private static String callString(String label, NativeStringCall call) {
        try {
            return safe(call.run());
        } catch (Throwable ignored) {
            return "";
        }
    }

    private static String join(List<String> values) {
        if (values == null || values.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String v : values) {
            if (v == null || v.isEmpty()) continue;
            if (sb.length() > 0) sb.append(" -> ");
            sb.append(v);
        }
        return sb.toString();
    }

    private static String safe(String s) {
        // Line breaks become spaces before trimming, so " AB12\r\n" ends up as "AB12".
        return s == null ? "" : s.replace('\n', ' ').replace('\r', ' ').trim();
    }
}
