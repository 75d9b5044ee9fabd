/*
 * Persists one optional Wi-Fi adapter endpoint in private SharedPreferences. setEndpoint writes
 * host and port together in a single apply(), and getHost and getPort read them back, where an
 * empty host and port 0 mean unset.
 */
package com.milezo.sdxandroid.ixteto;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Where the Wi-Fi ELM327 listens. Unset (the default), the adapters' usual fixed hosts and ports
 * are tried; set, only this host and port are.
 */
public final class ElmWifiSettings {

    /**
     * These file and key names are stored on the device. Renaming any of them makes previously
     * saved values read back as their defaults.
     */
    private static final String PREFS = "vci_elm_wifi";
    private static final String KEY_HOST = "host";
    private static final String KEY_PORT = "port";

    private final SharedPreferences prefs;

    public ElmWifiSettings(Context context) {
        // The application context is used so this object never keeps an Activity alive.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** "" when unset. */
    public String getHost() {
        // The value is trimmed again on read, so any stored host with surrounding spaces still
        // compares as the plain name.
        return prefs.getString(KEY_HOST, "").trim();
    }

    /** 0 when unset. */
    public int getPort() {
        return prefs.getInt(KEY_PORT, 0);
    }

    public void setEndpoint(String host, int port) {
        // A null host is stored as "", which reads back as unset. The port is stored as given,
        // with no range check.
        prefs.edit().putString(KEY_HOST, host == null ? "" : host.trim()).putInt(KEY_PORT, port).apply();
    }
}
