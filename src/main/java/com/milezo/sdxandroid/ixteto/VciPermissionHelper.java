/*
 * Checks and requests the Android runtime permissions that VCI discovery and connection need,
 * chosen by API level and by the transports a connection mode allows. Each check either passes or
 * starts a system permission request with REQUEST_CODE and returns false. The answer reaches the
 * activity's own permission callback, so callers must run the check again afterwards. The text
 * explaining the latest refusal is kept in shared static state and read through
 * lastRequestMessage.
 */
package com.milezo.sdxandroid.ixteto;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;

public final class VciPermissionHelper {
    /**
     * Passed with every requestPermissions call here so the activity can recognize the result in
     * its permission callback.
     */
    public static final int REQUEST_CODE = 43001;
    /**
     * Cleared at the start of ensure and ensureStartupPermissions, then set by whichever step asks
     * for something. A WiFi hint can remain here even when the check passes.
     */
    private static String lastRequestMessage = "";

    private VciPermissionHelper() {}

    /**
     * Checks Bluetooth, then WiFi, then USB, and stops at the first step that fails, so later
     * steps are not checked on that call. A null mode counts as AUTOMATIC and checks all three; a
     * null activity passes with nothing checked.
     */
    public static boolean ensure(Activity activity, VciConnectionMode mode) {
        if (activity == null) return true;
        lastRequestMessage = "";
        VciConnectionMode m = mode != null ? mode : VciConnectionMode.AUTOMATIC;
        if (m.allowsBluetooth() && !ensureBluetooth(activity)) return false;
        if (m.allowsWifi() && !ensureWifi(activity)) return false;
        if (m.allowsUsb() && !VciUsbHelper.ensurePermission(activity)) return false;
        return true;
    }

    /** Ask the normal Android runtime permissions needed before VCI discovery/connect starts. */
    public static boolean ensureStartupPermissions(Activity activity) {
        if (activity == null) return true;
        lastRequestMessage = "";
        ArrayList<String> needed = new ArrayList<>();
        // Gathers every missing permission into one request rather than asking per transport.
        // Below S no Bluetooth runtime permission is added, and below API 33 fine location takes
        // the place of nearby WiFi devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            addIfMissing(activity, needed, Manifest.permission.BLUETOOTH_CONNECT);
            addIfMissing(activity, needed, Manifest.permission.BLUETOOTH_SCAN);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            addIfMissing(activity, needed, Manifest.permission.NEARBY_WIFI_DEVICES);
        } else {
            addIfMissing(activity, needed, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (needed.isEmpty()) return true;
        lastRequestMessage = "Bluetooth and nearby-device permissions are required for VCI discovery and connection";
        activity.requestPermissions(needed.toArray(new String[0]), REQUEST_CODE);
        return false;
    }

    /**
     * Opens the system details screen for this app, where the user can grant permissions that were
     * denied.
     */
    public static void openAppPermissionSettings(Activity activity) {
        if (activity == null) return;
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static String lastRequestMessage() {
        // Falls back to a generic text when nothing has been recorded since the last reset.
        return lastRequestMessage != null && !lastRequestMessage.isEmpty() ? lastRequestMessage : "permission is still required";
    }

    private static boolean ensureBluetooth(Activity activity) {
        ArrayList<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!has(activity, Manifest.permission.BLUETOOTH_CONNECT)) needed.add(Manifest.permission.BLUETOOTH_CONNECT);
            if (!has(activity, Manifest.permission.BLUETOOTH_SCAN)) needed.add(Manifest.permission.BLUETOOTH_SCAN);
        } else {
            if (!has(activity, Manifest.permission.ACCESS_FINE_LOCATION)) needed.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (!needed.isEmpty()) {
            lastRequestMessage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? "Bluetooth permission is required for BT VCI discovery"
                    : "Location permission is required for BT VCI discovery on this Android version";
            activity.requestPermissions(needed.toArray(new String[0]), REQUEST_CODE);
            return false;
        }
        // Below S the check also fails when Location Services are off, even with the permission
        // granted; no request is made because only the user can switch location on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S && !isLocationEnabled(activity)) {
            lastRequestMessage = "Turn Android Location ON for BT VCI discovery";
            return false;
        }
        return true;
    }

    private static boolean ensureWifi(Activity activity) {
        ArrayList<String> needed = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!has(activity, Manifest.permission.NEARBY_WIFI_DEVICES)) needed.add(Manifest.permission.NEARBY_WIFI_DEVICES);
        }
        // Below API 33 either fine or coarse location satisfies the WiFi check, but only fine
        // location is requested.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && !hasAnyLocation(activity)) needed.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (!needed.isEmpty()) {
            lastRequestMessage = wifiPermissionMessage(needed);
            activity.requestPermissions(needed.toArray(new String[0]), REQUEST_CODE);
            return false;
        }
        // Location Services being off does not block WiFi; only a hint message is left.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !isLocationEnabled(activity)) {
            lastRequestMessage = "Android Location is OFF. Connected WiFi VCI can still be checked; nearby WiFi scan may be limited.";
            return true;
        }
        return true;
    }

    /**
     * Any other combination, including location alone, gives the location message.
     */
    private static String wifiPermissionMessage(ArrayList<String> needed) {
        boolean needsNearby = needed.contains(Manifest.permission.NEARBY_WIFI_DEVICES);
        boolean needsLocation = needed.contains(Manifest.permission.ACCESS_FINE_LOCATION);
        if (needsNearby && needsLocation) return "Nearby WiFi Devices and Location permission are required for WiFi VCI discovery";
        if (needsNearby) return "Nearby WiFi Devices permission is required for WiFi VCI discovery";
        return "Location permission is required for WiFi VCI discovery";
    }

    private static boolean has(Activity activity, String permission) {
        return activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static void addIfMissing(Activity activity, ArrayList<String> needed, String permission) {
        // The contains check keeps a permission from being listed twice in one request.
        if (!has(activity, permission) && !needed.contains(permission)) needed.add(permission);
    }

    private static boolean hasAnyLocation(Activity activity) {
        return has(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                || has(activity, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * From P the single location switch decides; below P location counts as on when either the GPS
     * or the network provider is enabled. A missing service or any error reads as enabled, so a
     * failed lookup does not block the caller.
     */
    private static boolean isLocationEnabled(Activity activity) {
        try {
            LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return lm.isLocationEnabled();
            return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
            return true;
        }
    }
}
