/*
 * Finds Bluetooth devices for VCI adapters by merging up to three sources into one map keyed by
 * address: the bonded list, an optional Classic discovery and an optional BLE scan. The sources
 * run in turn, and each search blocks its caller for up to the search time. Every candidate passes
 * through the optional Matcher and becomes an immutable DeviceSnapshot. It then goes through put,
 * which keeps the higher-scoring snapshot for each key, so a later scan hit does not replace a
 * connected or bonded entry. Receivers and scan callbacks write to the same map from other threads
 * under its lock. Missing permissions, a disabled adapter or platform errors give fewer results
 * rather than exceptions.
 */
package com.milezo.sdxandroid.ixteto;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Bluetooth search helper for VCI adapters.
 *
 * Collects bonded devices and, optionally, Classic discovery and BLE scan
 * results, merged by address.
 */
public final class VciBluetoothSearch {
    private VciBluetoothSearch() {}

    /**
     * Filter applied to every candidate with its trimmed name and address, either of which may be
     * empty; a null matcher accepts every device.
     */
    public interface Matcher {
        boolean matches(String name, String address);
    }

    /**
     * One device as one source saw it. String fields are never null because the constructor maps
     * null to empty and trims. rssi is 0 for bonded entries, which carry no signal reading.
     */
    public static final class DeviceSnapshot {
        public final String name;
        public final String address;
        public final String transport;
        public final boolean bonded;
        public final boolean connected;
        public final boolean nearby;
        public final int rssi;

        DeviceSnapshot(String name, String address, String transport, boolean bonded, boolean connected, boolean nearby, int rssi) {
            this.name = safe(name);
            this.address = safe(address);
            this.transport = safe(transport);
            this.bonded = bonded;
            this.connected = connected;
            this.nearby = nearby;
            this.rssi = rssi;
        }

        /**
         * Picks the label by priority: connected, then bonded, then anything else. A snapshot
         * reads Detected even when nearby is false.
         */
        public String summary(String displayName) {
            if (connected) return "Connected";
            if (bonded) return "Paired";
            if (nearby) return "Detected";
            return "Detected";
        }
    }

    /**
     * Sources run bonded first, so bonded devices lead the result order; when a later snapshot
     * replaces a key's value, LinkedHashMap keeps the key's original position. With both searches
     * on, the call can block for about two search periods, each at least 1000 ms. The result is an
     * empty list when the adapter is missing or off.
     */
    public static List<DeviceSnapshot> find(Context context, Matcher matcher, boolean includeClassicSearch, boolean includeBleSearch, long searchMs) {
        LinkedHashMap<String, DeviceSnapshot> out = new LinkedHashMap<>();
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null || !adapter.isEnabled()) return new ArrayList<>();
        addBonded(adapter, matcher, out);
        if (includeClassicSearch) addClassicDiscovery(context, adapter, matcher, out, searchMs);
        if (includeBleSearch) addBleScan(context, adapter, matcher, out, searchMs);
        // Scan and discovery callbacks can still be writing on their own threads.
        synchronized (out) { return new ArrayList<>(out.values()); }
    }

    public static boolean hasAdapter(Context context) {
        BluetoothAdapter adapter = adapter(context);
        return adapter != null && adapter.isEnabled();
    }

    /**
     * From API 31 (S) reading bonded devices is gated on BLUETOOTH_CONNECT; below S this check
     * passes unconditionally.
     */
    public static boolean canReadBonded(Context context) {
        if (context == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return true;
    }

    /**
     * From S both BLUETOOTH_SCAN and BLUETOOTH_CONNECT must be granted; below S fine location is
     * checked instead.
     */
    public static boolean canSearch(Context context) {
        if (context == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static void addBonded(BluetoothAdapter adapter, Matcher matcher, Map<String, DeviceSnapshot> out) {
        if (adapter == null) return;
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded == null) return;
            // Bonded entries get transport BT, bonded true, nearby false and rssi 0, with
            // connection state taken from isConnected.
            for (BluetoothDevice device : bonded) addDevice(device, "BT", true, isConnected(device), false, 0, matcher, out);
        } catch (SecurityException ignored) {
        } catch (Exception ignored) {
        }
    }

    /**
     * Blocks the calling thread until the discovery-finished broadcast arrives or the wait runs
     * out, waiting at least 1000 ms; searchMs 300 still waits 1000 ms. Found devices are added by
     * the receiver while this waits.
     */
    private static void addClassicDiscovery(Context context, BluetoothAdapter adapter, Matcher matcher, Map<String, DeviceSnapshot> out, long searchMs) {
        if (context == null || adapter == null || !canSearch(context)) return;
        final CountDownLatch latch = new CountDownLatch(1);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                if (intent == null) return;
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    // A missing RSSI extra reads as 0.
                    int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, (short) 0);
                    addDevice(device, "BT search", false, isConnected(device), true, rssi, matcher, out);
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    latch.countDown();
                }
            }
        };
        IntentFilter f = new IntentFilter();
        f.addAction(BluetoothDevice.ACTION_FOUND);
        f.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        try {
            // From API 33 the not-exported flag keeps other apps from sending to this receiver,
            // while system broadcasts still arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(receiver, f, Context.RECEIVER_NOT_EXPORTED);
            else context.registerReceiver(receiver, f);
            try { adapter.cancelDiscovery(); } catch (Exception ignored) {}
            // If startDiscovery returns false, the wait is skipped and nothing is found by this
            // search.
            if (adapter.startDiscovery()) latch.await(Math.max(1000, searchMs), TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        } finally {
            // Runs on timeout, interruption or error too. Discovery is stopped before the receiver
            // is removed, so the receiver stays registered until discovery has been cancelled.
            try { adapter.cancelDiscovery(); } catch (Exception ignored) {}
            try { context.unregisterReceiver(receiver); } catch (Exception ignored) {}
        }
    }

    private static void addBleScan(Context context, BluetoothAdapter adapter, Matcher matcher, Map<String, DeviceSnapshot> out, long searchMs) {
        if (context == null || adapter == null || !canSearch(context)) return;
        final BluetoothLeScanner scanner;
        try { scanner = adapter.getBluetoothLeScanner(); } catch (Exception ignored) { return; }
        if (scanner == null) return;
        // Only onScanFailed counts the latch down, so a working scan always runs the full wait
        // before stopScan.
        final CountDownLatch latch = new CountDownLatch(1);
        final ScanCallback callback = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult result) { addBleResult(result, matcher, out); }
            @Override public void onBatchScanResults(List<ScanResult> results) {
                if (results == null) return;
                for (ScanResult result : results) addBleResult(result, matcher, out);
            }
            @Override public void onScanFailed(int errorCode) { latch.countDown(); }
        };
        try {
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // A null filter list reports every advertiser; filtering happens afterwards in
            // addBleResult through the Matcher.
            scanner.startScan(null, settings, callback);
            latch.await(Math.max(1000, searchMs), TimeUnit.MILLISECONDS);
        } catch (Exception ignored) {
        } finally {
            try { scanner.stopScan(callback); } catch (Exception ignored) {}
        }
    }

    /**
     * Prefers the advertised name from the scan record and falls back to the device's name; each
     * read is guarded because it can throw. BLE entries score 25 (nearby plus the BLE bonus), so
     * they replace a discovery hit (20) for the same address but never a bonded entry (50).
     */
    private static void addBleResult(ScanResult result, Matcher matcher, Map<String, DeviceSnapshot> out) {
        if (result == null || result.getDevice() == null) return;
        String name = "";
        try { if (result.getScanRecord() != null) name = safe(result.getScanRecord().getDeviceName()); } catch (Exception ignored) {}
        if (name.isEmpty()) {
            try { name = safe(result.getDevice().getName()); } catch (Exception ignored) {}
        }
        String address = "";
        try { address = safe(result.getDevice().getAddress()); } catch (Exception ignored) {}
        if (matcher != null && !matcher.matches(name, address)) return;
        put(out, new DeviceSnapshot(name, address, "BLE search", false, isConnected(result.getDevice()), true, result.getRssi()));
    }

    /**
     * A device whose name or address can't be read, for example because of a SecurityException, is
     * skipped entirely and never reaches the map.
     */
    private static void addDevice(BluetoothDevice device, String transport, boolean bonded, boolean connected, boolean nearby, int rssi, Matcher matcher, Map<String, DeviceSnapshot> out) {
        if (device == null) return;
        String name;
        String address;
        try {
            name = safe(device.getName());
            address = safe(device.getAddress());
        } catch (SecurityException ignored) {
            return;
        } catch (Exception ignored) {
            return;
        }
        if (matcher != null && !matcher.matches(name, address)) return;
        put(out, new DeviceSnapshot(name, address, transport, bonded, connected, nearby, rssi));
    }

    private static void put(Map<String, DeviceSnapshot> out, DeviceSnapshot snapshot) {
        if (snapshot == null) return;
        // Devices without an address are keyed by transport and name instead, so transport "BT"
        // with name "Vci" gives "BT|VCI". Upper-casing with Locale.US makes "aa:bb" and "AA:BB"
        // the same entry.
        String key = (!snapshot.address.isEmpty()) ? snapshot.address.toUpperCase(Locale.US) : (snapshot.transport + "|" + snapshot.name).toUpperCase(Locale.US);
        // The scan callback, the discovery receiver and the caller share the map, so each update
        // holds its lock.
        synchronized (out) {
            DeviceSnapshot previous = out.get(key);
            // Only a strictly higher score wins; a tie keeps the snapshot that arrived first.
            if (previous == null || score(snapshot) > score(previous)) out.put(key, snapshot);
        }
    }

    /**
     * Weights are spaced so a higher state dominates: connected (100) beats any mix of the lower
     * flags (at most 75), and bonded (50) beats nearby plus BLE (25).
     */
    private static int score(DeviceSnapshot s) {
        int score = 0;
        if (s.connected) score += 100;
        if (s.bonded) score += 50;
        if (s.nearby) score += 20;
        if (s.transport.contains("BLE")) score += 5;
        return score;
    }

    /**
     * Looks up a no-argument isConnected method by reflection at runtime; any failure, including a
     * missing method or a permission error, reads as not connected.
     */
    private static boolean isConnected(BluetoothDevice device) {
        if (device == null) return false;
        try {
            Method m = device.getClass().getMethod("isConnected");
            Object value = m.invoke(device);
            return value instanceof Boolean && ((Boolean) value).booleanValue();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Prefers the adapter from BluetoothManager and falls back to the default adapter when there
     * is no context or no manager.
     */
    private static BluetoothAdapter adapter(Context context) {
        if (context == null) return BluetoothAdapter.getDefaultAdapter();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) return manager.getAdapter();
        return BluetoothAdapter.getDefaultAdapter();
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
