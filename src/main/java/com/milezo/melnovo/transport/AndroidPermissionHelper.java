/*
 * Picks the runtime permissions that Bluetooth and Wi-Fi discovery need on the running Android
 * version. It can check that all of them are granted and request them under one shared request
 * code.
 */
package com.milezo.melnovo.transport;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/** Central permission helper. */
public final class AndroidPermissionHelper {
    private AndroidPermissionHelper() {}
    /**
     * Request code passed to requestPermissions, so the activity's result callback can tell these
     * requests apart.
     */
    public static final int REQ_MELNOVO_TRANSPORT = 2088;

    public static String[] permissionsForBluetoothDiscovery() {
        // From Android 12 (S), the scan and connect permissions replace the legacy Bluetooth pair
        // plus fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};
        return new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public static String[] permissionsForWifiDiscovery() {
        // From Android 13 (TIRAMISU), the nearby Wi-Fi permission replaces fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) return new String[]{Manifest.permission.NEARBY_WIFI_DEVICES};
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    public static boolean hasAll(Activity activity, String[] perms) {
        // Null input gives false, but an empty array gives true because no check can fail.
        if (activity == null || perms == null) return false;
        for (String p : perms) if (activity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) return false;
        return true;
    }

    public static void request(Activity activity, String[] perms) {
        // Null or empty input returns without requesting anything.
        if (activity == null || perms == null || perms.length == 0) return;
        activity.requestPermissions(perms, REQ_MELNOVO_TRANSPORT);
    }
}
