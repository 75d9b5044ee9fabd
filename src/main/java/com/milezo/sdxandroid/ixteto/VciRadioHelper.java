/*
 * Checks and requests the radios that a VCI connection mode needs. The mode's allowsBluetooth and
 * allowsWifi flags decide whether Bluetooth, Wi-Fi or both must be on. A null mode is treated as
 * AUTOMATIC in both isReady and requestEnable.
 */
package com.milezo.sdxandroid.ixteto;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

public final class VciRadioHelper {
    private VciRadioHelper() {}

    public static boolean isReady(Context context, VciConnectionMode mode) {
        VciConnectionMode safeMode = mode == null ? VciConnectionMode.AUTOMATIC : mode;
        if (safeMode.allowsBluetooth() && !isBluetoothEnabled(context)) {
            return false;
        }
        return !safeMode.allowsWifi() || isWifiEnabled(context);
    }

    /**
     * Launches at most one system screen per call, Bluetooth first, and returns true when it
     * started one. The result arrives under requestCode, and the caller can call again to handle
     * the next radio. Returns false when nothing needs enabling or activity is null.
     */
    public static boolean requestEnable(Activity activity, VciConnectionMode mode, int requestCode) {
        if (activity == null) {
            return false;
        }
        VciConnectionMode safeMode = mode == null ? VciConnectionMode.AUTOMATIC : mode;

        if (safeMode.allowsBluetooth() && !isBluetoothEnabled(activity)) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            activity.startActivityForResult(enableBtIntent, requestCode);
            return true;
        }

        if (safeMode.allowsWifi() && !isWifiEnabled(activity)) {
            openWifiSelection(activity, requestCode);
            return true;
        }

        return false;
    }

    public static void openWifiSelection(Activity activity, int requestCode) {
        if (activity == null) {
            return;
        }

        // From Android 10 the inline Wi-Fi panel is shown; older versions open the full Wi-Fi
        // settings screen.
        Intent wifiPanel = new Intent(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? Settings.Panel.ACTION_WIFI
                : Settings.ACTION_WIFI_SETTINGS);
        activity.startActivityForResult(wifiPanel, requestCode);
    }

    public static boolean isBluetoothEnabled(Context context) {
        BluetoothAdapter adapter = null;
        if (context != null) {
            BluetoothManager bm = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (bm != null) {
                adapter = bm.getAdapter();
            }
        }
        // Falls back to the process-wide default adapter when there is no context or
        // BluetoothManager gives no adapter.
        if (adapter == null) {
            adapter = BluetoothAdapter.getDefaultAdapter();
        }
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isWifiEnabled(Context context) {
        WifiManager wm = wifiManager(context);
        return wm != null && wm.isWifiEnabled();
    }

    private static WifiManager wifiManager(Context context) {
        if (context == null) {
            return null;
        }
        // The application context is used so that the WifiManager is not bound to a short-lived
        // activity context.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
