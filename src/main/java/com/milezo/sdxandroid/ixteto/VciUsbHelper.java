/*
 * Finds a USB vehicle interface among the attached devices, gets permission to use it, and picks a
 * bulk interface for talking to it. findCandidates filters the device list through looksLikeVci,
 * and findCandidate takes the first match. ensurePermission sends a broadcast-based permission
 * request for that device, and the receiver set up by registerPermissionReceiver runs a callback
 * when the answer arrives. The receiver and callback live in static fields shared by the whole
 * process, so only one registration is active at a time.
 */
package com.milezo.sdxandroid.ixteto;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import com.milezo.melnovo.transport.MelnovoTransportConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public final class VciUsbHelper {
    public static final String ACTION_USB_PERMISSION = "com.milezo.sdxandroid.VCI_USB_PERMISSION";

    private VciUsbHelper() {}

    private static BroadcastReceiver permissionReceiver;
    private static Runnable permissionCallback;

    public static void registerPermissionReceiver(Activity activity, Runnable onPermissionResult) {
        // Any earlier receiver is removed first, so registering again does not leave a second
        // receiver attached.
        unregisterPermissionReceiver(activity);
        permissionCallback = onPermissionResult;
        permissionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The callback fires on every permission answer, granted or denied, so it must
                // re-check hasPermission itself.
                if (intent == null || !ACTION_USB_PERMISSION.equals(intent.getAction())) {
                    return;
                }
                Runnable cb = permissionCallback;
                if (cb != null) {
                    cb.run();
                }
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // From Android 13 a dynamic receiver must declare whether it is exported. NOT_EXPORTED
        // limits it to broadcasts from this app, such as the permission PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            activity.registerReceiver(permissionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            activity.registerReceiver(permissionReceiver, filter);
        }
    }

    public static void unregisterPermissionReceiver(Activity activity) {
        if (permissionReceiver != null) {
            try {
                // Unregistering a receiver that this activity did not register throws; the
                // exception is swallowed and the field is cleared anyway.
                activity.unregisterReceiver(permissionReceiver);
            } catch (Exception ignored) {
            }
            permissionReceiver = null;
        }
        permissionCallback = null;
    }

    /**
     * Beder om USB-tilladelse til den første fundne VCI.
     * Returnerer false, mens anmodningen afventer svar.
     */
    public static boolean ensurePermission(Activity activity) {
        if (activity == null) {
            return true;
        }
        UsbManager um = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        UsbDevice candidate = findCandidate(um);
        // Returns true, meaning there is nothing to wait for, when there is no USB service, no
        // candidate device, or permission is already held. It returns false only after sending a
        // request, and the registered receiver then signals the answer.
        if (um == null || candidate == null || um.hasPermission(candidate)) {
            return true;
        }
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every request, and
        // setPackage keeps the broadcast inside this app.
        PendingIntent intent = PendingIntent.getBroadcast(
                activity,
                0,
                new Intent(ACTION_USB_PERMISSION).setPackage(activity.getPackageName()),
                pendingIntentFlags()
        );
        um.requestPermission(candidate, intent);
        return false;
    }

    public static UsbDevice findCandidate(Context context) {
        if (context == null) {
            return null;
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return findCandidate(manager);
    }

    public static UsbDevice findCandidate(UsbManager manager) {
        List<UsbDevice> devices = findCandidates(manager);
        return devices.isEmpty() ? null : devices.get(0);
    }

    public static List<UsbDevice> findCandidates(Context context) {
        if (context == null) {
            return new ArrayList<UsbDevice>();
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return findCandidates(manager);
    }

    public static List<UsbDevice> findCandidates(UsbManager manager) {
        ArrayList<UsbDevice> out = new ArrayList<UsbDevice>();
        if (manager == null) {
            return out;
        }
        // Devices come in the map's iteration order, so when several devices match, this code does
        // not fix which one findCandidate returns.
        HashMap<String, UsbDevice> list = manager.getDeviceList();
        if (list == null || list.isEmpty()) {
            return out;
        }

        for (UsbDevice device : list.values()) {
            if (looksLikeVci(device)) {
                out.add(device);
            }
        }
        return out;
    }

    public static boolean hasPermission(Context context, UsbDevice device) {
        if (context == null || device == null) {
            return false;
        }
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        return manager != null && manager.hasPermission(device);
    }

    public static UsbInterface findBulkInterface(UsbDevice device) {
        if (device == null) {
            return null;
        }
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface iface = device.getInterface(i);
            if (iface == null) {
                continue;
            }
            UsbEndpoint in = findEndpoint(iface, UsbConstants.USB_DIR_IN);
            UsbEndpoint out = findEndpoint(iface, UsbConstants.USB_DIR_OUT);
            // The first interface carrying both a bulk IN and a bulk OUT endpoint is chosen;
            // interrupt and control endpoints don't count.
            if (in != null && out != null) {
                return iface;
            }
        }
        return null;
    }

    public static UsbEndpoint findEndpoint(UsbInterface iface, int direction) {
        if (iface == null) {
            return null;
        }
        for (int i = 0; i < iface.getEndpointCount(); i++) {
            UsbEndpoint ep = iface.getEndpoint(i);
            if (ep == null) {
                continue;
            }
            if (ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && ep.getDirection() == direction) {
                return ep;
            }
        }
        return null;
    }

    public static String describeDevice(Context context, UsbDevice device) {
        if (device == null) {
            return "USB: NotConnected";
        }
        return hasPermission(context, device) ? "USB: Connected" : "USB: permission required";
    }

    private static boolean looksLikeVci(UsbDevice device) {
        if (device == null) {
            return false;
        }
        // A matching vendor ID is accepted without reading any strings. Otherwise the device name,
        // manufacturer, product and serial are joined in lower case and searched for any of seven
        // fragments, so a product name containing OBD matches.
        if (device.getVendorId() == MelnovoTransportConfig.USB_VENDOR_ID_MELNOVO) {
            return true;
        }
        String blob = safe(device.getDeviceName()).toLowerCase(Locale.US);
        // These getters can throw, for instance on the serial number when permission is missing; a
        // failure just leaves that part out of the text.
        try {
            blob += " " + safe(device.getManufacturerName()).toLowerCase(Locale.US);
        } catch (Exception ignored) {
        }
        try {
            blob += " " + safe(device.getProductName()).toLowerCase(Locale.US);
        } catch (Exception ignored) {
        }
        try {
            blob += " " + safe(device.getSerialNumber()).toLowerCase(Locale.US);
        } catch (Exception ignored) {
        }
        return blob.contains("ixteto")
                || blob.contains("ap200")
                || blob.contains("melnovo")
                || blob.contains("sm2")
                || blob.contains("sm3")
                || blob.contains("elm")
                || blob.contains("obd");
    }

    private static int pendingIntentFlags() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From Android 12, FLAG_MUTABLE is needed so that the system can add the device and
            // grant-result extras to the intent it delivers.
            return PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        return PendingIntent.FLAG_UPDATE_CURRENT;
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
