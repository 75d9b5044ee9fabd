/*
 * Opens a command-and-reply link to an ELM-style diagnostic adapter over BLE GATT, Bluetooth
 * Classic RFCOMM or TCP, and turns its ASCII hex replies into raw bytes. open tries BLE, then
 * Classic, then WiFi, as the connection mode allows, and returns the first Session that connects;
 * each failure is logged and folded into the final exception. Every Session sends a command ending
 * in a carriage return and gathers reply bytes until the '>' prompt arrives or a timeout passes.
 * The first mostly printable reply becomes the session's identity. decodeElmPayload is called
 * separately on such a reply to strip echo, status text and CAN headers.
 */
package com.milezo.sdxandroid.ixteto;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.BluetoothStatusCodes;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.milezo.sdxandroid.net.VciWifiNetworkHelper;
import com.milezo.sdxandroid.transport.TxRxLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Holds only static helpers and the three private Session types; the private constructor keeps it
 * from being instantiated.
 */
final class ElmTransportConnection {
    /**
     * One open link to the adapter: send writes a single command and returns the raw reply bytes,
     * and close releases the underlying GATT or socket. In the implementations here, identity
     * stays empty until a reply is at least 80% printable.
     */
    interface Session {
        String transportName();
        String identity();
        byte[] send(String command, int timeoutMs) throws Exception;
        void close();
    }

    /**
     * Standard Serial Port Profile UUID, used to open the RFCOMM socket to a bonded adapter.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Client Characteristic Configuration descriptor; writing it tells the device to start
     * notifications or indications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Generic Access (0x1800) and Generic Attribute (0x1801) are the standard stack services that
     * isStackService filters out.
     */
    private static final UUID GENERIC_ACCESS_UUID = UUID.fromString("00001800-0000-1000-8000-00805F9B34FB");
    private static final UUID GENERIC_ATTRIBUTE_UUID = UUID.fromString("00001801-0000-1000-8000-00805F9B34FB");
    private static final String[] ELM_WIFI_HOSTS = new String[]{"192.168.0.10", "192.168.0.123"};
    private static final int[] ELM_WIFI_PORTS = new int[]{35000, 23};

    private ElmTransportConnection() {
    }

    /**
     * With no expected command, the compacted command is empty, so no echo is stripped.
     */
    static byte[] decodeElmPayload(byte[] raw) {
        return decodeElmPayload(raw, "");
    }

    /**
     * A reply counts as text when at least 80% of its bytes are printable. Otherwise it is
     * returned unchanged. Text is split into lines, and status lines, echoed commands and lines
     * with letters beyond F are dropped. Odd-length lines of five or more hex digits with no colon
     * are parsed as headered CAN frames; every other line is split into hex tokens. Null or empty
     * input gives an empty array.
     */
    static byte[] decodeElmPayload(byte[] raw, String expectedCommand) {
        if (raw == null || raw.length == 0) {
            return new byte[0];
        }
        if (!isPrintable(raw)) {
            return raw;
        }
        // Both the prompt and CR act as line breaks, so "41 00\r>" splits into "41 00" and an
        // empty line that is then skipped.
        String text = new String(raw, StandardCharsets.US_ASCII).replace('>', '\n').replace('\r', '\n');
        String[] lines = text.split("\n");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Example: for command "01 00", cmdCompact is "0100". An echo line "0100" is skipped
        // outright, and "010041 00 BE" compacts to "01004100BE", which is cut to "4100BE".
        String cmdCompact = compactHex(expectedCommand);
        // Stays -1 until a first frame announces the total message length; the final copy only
        // trims when it is set.
        int total = -1;
        for (String rawLine : lines) {
            String line = rawLine == null ? "" : rawLine.trim();
            if (line.isEmpty()) continue;
            // Status text such as "SEARCHING..." or "NO DATA" is removed before any hex parsing,
            // so it never adds bytes.
            if (isElmStatusLine(line)) continue;
            String compact = compactHex(line);
            // After the echo is cut, line is replaced by its compact form, so the leftover is
            // parsed as one unspaced run.
            if (!cmdCompact.isEmpty() && compact.startsWith(cmdCompact)) {
                compact = compact.substring(cmdCompact.length());
                if (compact.isEmpty()) continue;
                line = compact;
            }
            // Lines with non-hex letters are text, not payload bytes.
            if (line.matches(".*[G-Zg-z].*")) {
                continue;
            }
            // With headers on (AT H1), spaced or not (AT S0), a CAN line is the 3-digit id, then the
            // PCI: 0L single frame, 1L LL first frame of total length, 2n consecutive frame. Id and
            // PCI are dropped and padding cut, so "7E8064100BE3FA81300" gives 41 00 BE 3F A8 13.
            if ((compact.length() & 1) == 1 && compact.length() >= 5 && line.indexOf(':') < 0) {
                // Digit 3 is the PCI type nibble. Both data offsets, 5 and 7, are odd, so data
                // taken from an odd-length line always has an even length and every hex pair in it
                // is written.
                int type = Character.digit(compact.charAt(3), 16);
                String data = compact.substring(type == 1 ? Math.min(7, compact.length()) : 5);
                if (type == 0) data = data.substring(0, Math.min(data.length(), 2 * Character.digit(compact.charAt(4), 16)));
                // Example: "7E8 10 14 49 02 01 31 44 34" compacts to 19 digits. Type 1 gives total
                // = 0x014 = 20, and the data "490201314434" adds 6 bytes. A consecutive frame "7E8
                // 21 ..." is type 2, so its data starts at digit 5.
                if (type == 1) total = Integer.parseInt(compact.substring(4, Math.min(7, compact.length())), 16);
                writeHexToken(out, data);
                continue;
            }
            // Without headers, splitting on non-hex runs turns "0: 49 02 01" into tokens 0, 49, 02,
            // 01. The odd-length 0 is then ignored by writeHexToken, giving bytes 49 02 01.
            String[] parts = line.split("[^0-9A-Fa-f]+");
            for (String part : parts) {
                writeHexToken(out, part);
            }
        }
        // Cuts padding from the last consecutive frame. Example: total 17 from a first frame of 6
        // bytes, plus two frames of 7 bytes each, gives 20 bytes, which are cut to 17. Without a
        // first frame, everything collected is returned.
        return total >= 0 && out.size() > total ? java.util.Arrays.copyOf(out.toByteArray(), total) : out.toByteArray();
    }

    /**
     * Drops null tokens, tokens shorter than two characters and odd-length tokens entirely.
     * Otherwise each pair of characters becomes one byte, and at the first pair that isn't hex it
     * stops, keeping the bytes already written.
     */
    private static void writeHexToken(ByteArrayOutputStream out, String token) {
        if (token == null) return;
        String clean = token.trim();
        if (clean.length() < 2 || (clean.length() & 1) == 1) return;
        int i = 0;
        while (i + 1 < clean.length()) {
            try {
                out.write(Integer.parseInt(clean.substring(i, i + 2), 16));
            } catch (NumberFormatException ignored) {
                return;
            }
            i += 2;
        }
    }

    /**
     * Uppercases first, so "no data" also matches. The error phrases match anywhere in a line, but
     * "OK" and "?" only match as the whole line.
     */
    private static boolean isElmStatusLine(String line) {
        String u = safe(line).toUpperCase(Locale.US);
        return u.contains("SEARCHING") || u.contains("NO DATA") || u.contains("CAN ERROR")
                || u.contains("BUS ERROR") || u.contains("UNABLE TO CONNECT") || u.contains("STOPPED")
                || u.equals("OK") || u.equals("?");
    }

    /**
     * Keeps only hex digits, in upper case: "01 0c\r" gives "010C". Null or empty input gives "".
     */
    private static String compactHex(String s) {
        if (s == null || s.isEmpty()) return "";
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'F') || (c >= 'a' && c <= 'f')) {
                out.append(Character.toUpperCase(c));
            }
        }
        return out.toString();
    }

    /**
     * A null context throws before any transport is tried, and a null mode means AUTOMATIC.
     * Transports are tried in a fixed order, and the first that opens is returned without trying
     * the rest. Each failure message is both logged and collected, so the final exception lists
     * every attempt. If the mode allows none of them, the message reads "no transport attempted".
     */
    static Session open(Context context, VciConnectionMode mode, TxRxLog log) throws Exception {
        if (context == null) throw new IllegalStateException("Android context unavailable");
        VciConnectionMode safeMode = mode == null ? VciConnectionMode.AUTOMATIC : mode;
        ArrayList<String> errors = new ArrayList<>();
        if (safeMode.allowsBle()) {
            try {
                return openBle(context, log);
            } catch (Exception ex) {
                errors.add("BLE/GATT: " + cleanError(ex));
                add(log, "[BLE][ERR] " + cleanError(ex));
            }
        }
        if (safeMode.allowsClassic()) {
            try {
                return openClassic(context, log);
            } catch (Exception ex) {
                errors.add("Bluetooth Classic: " + cleanError(ex));
                add(log, "[CLASSIC][ERR] " + cleanError(ex));
            }
        }
        if (safeMode.allowsWifi()) {
            try {
                return openWifi(context, log);
            } catch (Exception ex) {
                errors.add("WiFi: " + cleanError(ex));
                add(log, "[WIFI][ERR] " + cleanError(ex));
            }
        }
        if (safeMode.allowsUsb()) {
            // USB never opens a session here; it only adds an explanation to the final error text.
            errors.add("USB: ELM-over-USB serial is not enabled in this build; USB VCI detection remains available");
        }
        throw new IllegalStateException("No ELM-compatible VCI connection opened (" + join(errors) + ")");
    }

    /**
     * Checks permissions, then the adapter and scanner, then scans for up to 8 s. The first
     * advertisement whose name or address matches stops the wait, and the scan is always stopped
     * before the GATT connection is made.
     */
    private static Session openBle(Context context, TxRxLog log) throws Exception {
        add(log, "[BLE][START] scanning BLE/GATT for VCI/ELM candidate");
        if (!hasScanPermission(context)) throw new IllegalStateException("Bluetooth scan/connect permission missing");
        BluetoothAdapter adapter = bluetoothAdapter(context);
        if (adapter == null || !adapter.isEnabled()) throw new IllegalStateException("Bluetooth adapter unavailable/off");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) throw new IllegalStateException("BLE scanner unavailable");

        // One-element array, so the anonymous callback can hand the match back to this method. The
        // latch is released by the first match or by a scan failure.
        final BluetoothDevice[] found = new BluetoothDevice[1];
        final CountDownLatch foundLatch = new CountDownLatch(1);
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // After the first match, later results are ignored even if the scan is still
                // running.
                if (result == null || result.getDevice() == null || found[0] != null) return;
                String name = "";
                // Prefers the advertised name. If that is empty, it falls back to the device's
                // name, which can throw SecurityException; the name then stays empty and only the
                // address is matched.
                if (result.getScanRecord() != null) name = safe(result.getScanRecord().getDeviceName());
                if (name.isEmpty()) {
                    try {
                        name = safe(result.getDevice().getName());
                    } catch (SecurityException ignored) {
                    }
                }
                if (!looksLikeDiagnosticVci(name, result.getDevice().getAddress())) return;
                found[0] = result.getDevice();
                add(log, "[BLE][DISCOVER] name=" + safe(name) + " address=" + safe(result.getDevice().getAddress()) + " rssi=" + result.getRssi());
                foundLatch.countDown();
            }

            @Override
            public void onScanFailed(int errorCode) {
                add(log, "[BLE][ERR] scan failed code=" + errorCode);
                // Releasing the latch on failure ends the wait early. Because found stays null,
                // openBle then throws.
                foundLatch.countDown();
            }
        };

        try {
            ScanSettings settings = new ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build();
            scanner.startScan(null, settings, callback);
            // The await result is not checked; found[0] decides success, so a timeout and a scan
            // failure end the same way.
            foundLatch.await(8000, TimeUnit.MILLISECONDS);
        } finally {
            try { scanner.stopScan(callback); } catch (Exception ignored) {}
        }
        if (found[0] == null) throw new IllegalStateException("no BLE advertisement matched VCI/ELM names");
        return connectBle(context, found[0], log);
    }

    /**
     * Connects GATT and waits up to 10 s for setup to finish. Callback threads and the caller
     * share state through one-element arrays, rxLock, rxBuffer and a semaphore. readyLatch is
     * released by a disconnect, failed discovery, discovery with no CCCD write queued, or any
     * descriptor write completing. Only a chosen writable characteristic lets a BleSession be
     * returned.
     */
    private static Session connectBle(Context context, BluetoothDevice device, TxRxLog log) throws Exception {
        // rxLock guards rxBuffer, and both are handed to BleSession. Callbacks append under the
        // lock and wake waitForRx.
        final Object rxLock = new Object();
        final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream();
        final BluetoothGatt[] gattRef = new BluetoothGatt[1];
        final BluetoothGattCharacteristic[] writeChar = new BluetoothGattCharacteristic[1];
        final BluetoothGattCharacteristic[] readChar = new BluetoothGattCharacteristic[1];
        final CountDownLatch readyLatch = new CountDownLatch(1);
        // Counts completed characteristic writes. BleSession drains it before each command and
        // uses it to tell when every chunk has been written.
        final Semaphore written = new Semaphore(0);
        BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    add(log, "[BLE][CONNECT] connected, discovering services");
                    // Asks for a larger MTU and ignores any failure. send still writes 20-byte
                    // chunks whatever MTU results.
                    try { gatt.requestMtu(185); } catch (Exception ignored) {}
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    add(log, "[BLE][CONNECT] disconnected status=" + status);
                    // A disconnect releases the latch, so the caller checks whatever
                    // characteristics were chosen before that point.
                    readyLatch.countDown();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    add(log, "[BLE][ERR] service discovery status=" + status);
                    readyLatch.countDown();
                    return;
                }
                for (BluetoothGattService service : gatt.getServices()) {
                    add(log, "[BLE][SERVICE] " + service.getUuid());
                    // Stack services are still logged, but their characteristics are never picked.
                    boolean stackService = isStackService(service);
                    for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                        int props = ch.getProperties();
                        add(log, "[BLE][CHAR] " + service.getUuid() + " / " + ch.getUuid() + " props=" + properties(props));
                        if (stackService) continue;
                        // Takes the first writable and the first notifying characteristic across the
                        // other services, in discovery order; a readable one serves only while no
                        // notifying one is found.
                        if (writeChar[0] == null && canWrite(props)) writeChar[0] = ch;
                        if (isBetterReplyChannel(props, readChar[0])) readChar[0] = ch;
                    }
                }
                // setCharacteristicNotification only changes local routing. The device starts
                // sending only after its CCCD descriptor is written, with the indication value
                // when the characteristic indicates but does not notify.
                if (readChar[0] != null && canNotify(readChar[0].getProperties())) {
                    try {
                        // GATT runs one operation at a time, so readiness waits for
                        // onDescriptorWrite; a command written before then would be refused.
                        if (enableReplyNotifications(gatt, readChar[0])) return;
                    } catch (Exception ex) {
                        add(log, "[BLE][WARN] notify enable failed " + cleanError(ex));
                    }
                }
                readyLatch.countDown();
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // Any descriptor write completion, whatever its status, marks the link ready.
                readyLatch.countDown();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Adds one permit per completed write, regardless of status.
                written.release();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Android 13 added the overload that carries the value; both are overridden so
                // notifications reach rxBuffer on older and newer platforms.
                appendRx(rxLock, rxBuffer, characteristic.getValue());
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                appendRx(rxLock, rxBuffer, value);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Only successful reads are appended; a failed read leaves waitForRx running until
                // its deadline.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    appendRx(rxLock, rxBuffer, characteristic.getValue());
                }
            }
        };

        // autoConnect false makes a direct connection attempt. Callbacks use their own gatt
        // argument, so gattRef is only needed here afterwards.
        gattRef[0] = device.connectGatt(context, false, gattCallback);
        // The await result is ignored; on timeout the chosen characteristics are checked as they
        // stand.
        readyLatch.await(10000, TimeUnit.MILLISECONDS);
        // A missing reply characteristic does not fail here. The session is still returned, and
        // its sends then gather nothing and return after the timeout.
        if (gattRef[0] == null || writeChar[0] == null) {
            try { if (gattRef[0] != null) gattRef[0].close(); } catch (Exception ignored) {}
            throw new IllegalStateException("no writable BLE characteristic found");
        }
        add(log, "[BLE][SELECT] write=" + writeChar[0].getUuid() + " readOrNotify=" + (readChar[0] != null ? readChar[0].getUuid() : "none"));
        return new BleSession(gattRef[0], writeChar[0], readChar[0], rxLock, rxBuffer, written, log);
    }

    /**
     * Takes the first bonded device whose name or address matches. It first tries the SPP UUID
     * socket, then RFCOMM channel 1. Missing bonded-device permission is reported as its own
     * error.
     */
    private static Session openClassic(Context context, TxRxLog log) throws Exception {
        add(log, "[CLASSIC][START] checking bonded RFCOMM devices");
        if (!hasConnectPermission(context)) throw new IllegalStateException("Bluetooth connect permission missing");
        BluetoothAdapter adapter = bluetoothAdapter(context);
        if (adapter == null || !adapter.isEnabled()) throw new IllegalStateException("Bluetooth adapter unavailable/off");
        BluetoothDevice target = null;
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    String name = safe(device.getName());
                    if (looksLikeDiagnosticVci(name, device.getAddress())) {
                        target = device;
                        add(log, "[CLASSIC][DISCOVER] bonded name=" + name + " address=" + safe(device.getAddress()));
                        break;
                    }
                }
            }
        } catch (SecurityException ex) {
            throw new IllegalStateException("bonded-device permission missing");
        }
        if (target == null) throw new IllegalStateException("no bonded VCI/ELM candidate found");
        // Ongoing device discovery slows RFCOMM connections, so it is cancelled first; any failure
        // is ignored.
        try { adapter.cancelDiscovery(); } catch (Exception ignored) {}

        BluetoothSocket socket = null;
        try {
            socket = target.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            add(log, "[CLASSIC][CONNECT] RFCOMM SPP UUID connected");
        } catch (Exception ex) {
            add(log, "[CLASSIC][WARN] SPP UUID connect failed, trying channel-1 fallback: " + cleanError(ex));
            // Each failed socket is closed before it is replaced or given up.
            try { if (socket != null) socket.close(); } catch (Exception ignored) {}
            try {
                // createRfcommSocket(int) is not in the public SDK, so it is reached through
                // reflection with channel 1.
                Method m = target.getClass().getMethod("createRfcommSocket", int.class);
                socket = (BluetoothSocket) m.invoke(target, 1);
                socket.connect();
                add(log, "[CLASSIC][CONNECT] RFCOMM channel-1 fallback connected");
            } catch (Exception fallbackEx) {
                try { if (socket != null) socket.close(); } catch (Exception ignored) {}
                // The message carries both failure causes, and the fallback exception is kept as
                // the cause.
                throw new IllegalStateException("RFCOMM SPP failed: " + cleanError(ex) + "; channel-1 fallback failed: " + cleanError(fallbackEx), fallbackEx);
            }
        }
        return new ClassicSession(socket, socket.getInputStream(), socket.getOutputStream(), log);
    }

    private static Session openWifi(Context context, TxRxLog log) throws Exception {
        add(log, "[WIFI][START] checking common ELM WiFi sockets");
        // Logs the network route before any connect attempt, so failures can be read against it.
        add(log, "[WIFI][ROUTE] " + VciWifiNetworkHelper.routeSummary(context));
        // Collects one "host:port reason" entry per failed pair; openWifi throws them joined
        // together.
        ArrayList<String> errors = new ArrayList<>();
        // Tries every host with every port in order, up to 1800 ms each, and returns the first
        // socket that opens. A host and port set in ElmWifiSettings replace the fixed ones.
        ElmWifiSettings settings = new ElmWifiSettings(context);
        for (String host : settings.getHost().isEmpty() ? ELM_WIFI_HOSTS : new String[]{settings.getHost()}) {
            for (int port : settings.getPort() > 0 ? new int[]{settings.getPort()} : ELM_WIFI_PORTS) {
                Socket socket = null;
                try {
                    socket = VciWifiNetworkHelper.openVciSocket(context, host, port, 1800);
                    // Turns off Nagle's algorithm, so short commands are sent at once instead of
                    // being held for coalescing.
                    socket.setTcpNoDelay(true);
                    add(log, "[WIFI][CONNECT] " + host + ":" + port + " connected");
                    return new WifiSession(socket, socket.getInputStream(), socket.getOutputStream(), host, port, log);
                } catch (Exception ex) {
                    errors.add(host + ":" + port + " " + cleanError(ex));
                    // Closes a socket that opened but then failed setup before the next pair is
                    // tried.
                    try { if (socket != null) socket.close(); } catch (Exception ignored) {}
                }
            }
        }
        throw new IllegalStateException(join(errors));
    }

    /**
     * Waits at least 500 ms; a timeoutMs of 200 still gives a 500 ms deadline. It checks the
     * buffer, then sleeps up to 120 ms or until appendRx calls notifyAll. It returns at the prompt
     * or, at the deadline, with whatever has arrived, which may be empty.
     */
    private static byte[] waitForRx(Object rxLock, ByteArrayOutputStream rxBuffer, long timeoutMs) throws Exception {
        long deadline = System.currentTimeMillis() + Math.max(500, timeoutMs);
        synchronized (rxLock) {
            while (System.currentTimeMillis() < deadline) {
                byte[] data = rxBuffer.toByteArray();
                // Returns as soon as the prompt arrives, so a reply split over several
                // notifications comes back whole.
                if (containsPrompt(data)) return data;
                long left = Math.max(1, deadline - System.currentTimeMillis());
                // wait releases rxLock, which lets callback threads append while this thread
                // waits.
                rxLock.wait(Math.min(120, left));
            }
            return rxBuffer.toByteArray();
        }
    }

    /**
     * Ignores null or empty values, so they neither change the buffer nor wake the waiter.
     */
    private static void appendRx(Object rxLock, ByteArrayOutputStream rxBuffer, byte[] value) {
        if (value == null || value.length == 0) return;
        synchronized (rxLock) {
            try { rxBuffer.write(value); } catch (Exception ignored) {}
            rxLock.notifyAll();
        }
    }

    /**
     * Prefers the adapter from BluetoothManager and falls back to the deprecated default adapter
     * when the service is missing.
     */
    private static BluetoothAdapter bluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) return manager.getAdapter();
        return BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * From Android 12 (S), scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT.
     * Earlier versions need fine location to receive BLE scan results.
     */
    private static boolean hasScanPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Before Android 12 there is no runtime connect permission, so the check always passes there.
     */
    private static boolean hasConnectPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lowercases the name and address joined by a space and checks for any listed substring. A
     * null name leaves only the address to match.
     */
    private static boolean looksLikeDiagnosticVci(String name, String address) {
        String hay = (safe(name) + " " + safe(address)).toLowerCase(Locale.US);
        return hay.contains("elm") || hay.contains("obd") || hay.contains("vlink") || hay.contains("v-link") ||
                hay.contains("vgate") || hay.contains("veepeak") || hay.contains("carista") ||
                hay.contains("konwei") || hay.contains("konnwei") || hay.contains("viecar");
    }

    // Generic Access and Generic Attribute are the Bluetooth stack's own services (device name,
    // service changed), never the adapter's serial link.
    static boolean isStackService(BluetoothGattService service) {
        // Compares only the service UUID, so every characteristic in either service is skipped.
        return GENERIC_ACCESS_UUID.equals(service.getUuid()) || GENERIC_ATTRIBUTE_UUID.equals(service.getUuid());
    }

    // The reply channel is the first notifying characteristic; a readable one serves only while no
    // notifying one is found.
    static boolean isBetterReplyChannel(int props, BluetoothGattCharacteristic current) {
        // Examples: current READ-only and props NOTIFY gives true, so the notifying one replaces
        // it. Current NOTIFY and props NOTIFY gives false, so the first one stays. Props with only
        // WRITE gives false even when current is null.
        return canNotifyOrRead(props) && (current == null || canNotify(props) && !canNotify(current.getProperties()));
    }

    // Turns on the reply characteristic's notifications locally and on the device (its CCCD), with
    // the indication value when it indicates but does not notify. Returns whether the descriptor
    // write was queued.
    static boolean enableReplyNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic readChar) {
        // Local routing is enabled even when no CCCD exists; a false return then lets the caller
        // mark the link ready at once.
        gatt.setCharacteristicNotification(readChar, true);
        BluetoothGattDescriptor desc = readChar.getDescriptor(CCCD_UUID);
        if (desc == null) return false;
        desc.setValue((readChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                : BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
        // Uses the older descriptor-write form and returns whether the platform queued it.
        // Completion arrives in onDescriptorWrite.
        return gatt.writeDescriptor(desc);
    }

    /**
     * Either write flavour qualifies; send picks no-response when the characteristic supports it.
     */
    private static boolean canWrite(int props) {
        return (props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                || (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }

    private static boolean canNotifyOrRead(int props) {
        return canNotify(props) || (props & BluetoothGattCharacteristic.PROPERTY_READ) != 0;
    }

    /**
     * Indicate counts the same as notify, because enableReplyNotifications writes whichever value
     * matches.
     */
    private static boolean canNotify(int props) {
        return (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                || (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
    }

    /**
     * Builds readable flag names for the log. Props with none of the five flags, such as 0, print
     * as the number "0".
     */
    private static String properties(int props) {
        StringBuilder out = new StringBuilder();
        if ((props & BluetoothGattCharacteristic.PROPERTY_READ) != 0) out.append("READ ");
        if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) out.append("WRITE ");
        if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) out.append("WRITE_NO_RESPONSE ");
        if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) out.append("NOTIFY ");
        if ((props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) out.append("INDICATE ");
        return out.length() == 0 ? String.valueOf(props) : out.toString().trim();
    }

    /**
     * '>' is the adapter's ready prompt, which ends a reply.
     */
    private static boolean containsPrompt(byte[] data) {
        if (data == null) return false;
        for (byte b : data) if (b == '>') return true;
        return false;
    }

    /**
     * Example: 10 bytes need 8 printable ones, while 3 bytes need ceil(2.4) = 3. Null or empty
     * data is never printable.
     */
    private static boolean isPrintable(byte[] data) {
        if (data == null || data.length == 0) return false;
        int printable = 0;
        for (byte b : data) {
            int v = b & 0xFF;
            if (v == '\r' || v == '\n' || v == '\t' || (v >= 32 && v <= 126)) printable++;
        }
        return printable >= Math.max(1, (int) Math.ceil(data.length * 0.80));
    }

    /**
     * CR and LF become spaces, and every other byte outside 32..126, tab included, becomes '.'.
     * Space runs are then collapsed and the ends trimmed, so "AB 12\r\r>" gives "AB 12 >".
     */
    private static String printable(byte[] data) {
        if (data == null || data.length == 0) return "";
        StringBuilder out = new StringBuilder();
        for (byte b : data) {
            int v = b & 0xFF;
            if (v == '\r' || v == '\n') out.append(' ');
            else if (v >= 32 && v <= 126) out.append((char) v);
            else out.append('.');
        }
        return out.toString().replaceAll("\\s{2,}", " ").trim();
    }

    /**
     * Skips blank entries and separates the rest with "; ". With nothing usable, it returns the
     * same "no transport attempted" text as an empty list.
     */
    private static String join(ArrayList<String> errors) {
        if (errors == null || errors.isEmpty()) return "no transport attempted";
        StringBuilder out = new StringBuilder();
        for (String err : errors) {
            if (err == null || err.trim().isEmpty()) continue;
            if (out.length() > 0) out.append("; ");
            out.append(err.trim());
        }
        return out.length() == 0 ? "no transport attempted" : out.toString();
    }

    /**
     * Uses the trimmed message, or the exception's simple class name when the message is null or
     * blank.
     */
    private static String cleanError(Exception ex) {
        if (ex == null) return "unknown error";
        String msg = ex.getMessage();
        return msg == null || msg.trim().isEmpty() ? ex.getClass().getSimpleName() : msg.trim();
    }

    private static String safe(String value) { return value == null ? "" : value; }

    /**
     * A null log is allowed; every line goes out under the "VCI" tag.
     */
    private static void add(TxRxLog log, String line) {
        if (log != null) log.add("VCI", line);
    }

    /**
     * Works with the GATT callback from connectBle: commands go out through writeChar, and replies
     * land in the shared rxBuffer through notifications or explicit reads.
     */
    private static final class BleSession implements Session {
        private final BluetoothGatt gatt;
        private final BluetoothGattCharacteristic writeChar;
        private final BluetoothGattCharacteristic readChar;
        private final Object rxLock;
        private final ByteArrayOutputStream rxBuffer;
        private final Semaphore written;
        private final TxRxLog log;
        /**
         * Set once, from the first reply at least 80% printable, and never changed after that.
         */
        private String identity = "";

        BleSession(BluetoothGatt gatt, BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic readChar, Object rxLock, ByteArrayOutputStream rxBuffer, Semaphore written, TxRxLog log) {
            this.gatt = gatt;
            this.writeChar = writeChar;
            this.readChar = readChar;
            this.rxLock = rxLock;
            this.rxBuffer = rxBuffer;
            this.written = written;
            this.log = log;
        }

        @Override
        public String transportName() { return "BLE/GATT"; }

        @Override
        public String identity() { return identity; }

        @Override
        public byte[] send(String command, int timeoutMs) throws Exception {
            // Clears leftover bytes from an earlier reply or unsolicited data, so only this
            // command's reply is returned.
            synchronized (rxLock) { rxBuffer.reset(); }
            // Drops completions from earlier writes, so the permit count below refers only to this
            // command's chunks.
            written.drainPermits();
            // Surrounding whitespace is trimmed and CR appended as the terminator, so "ATZ"
            // becomes 4 bytes.
            byte[] payload = (command.trim() + "\r").getBytes(StandardCharsets.US_ASCII);
            int writeType = (writeChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
            writeChar.setWriteType(writeType);
            // Writes in 20-byte chunks. Example: a 45-byte payload goes out as 20, 20 and 5 bytes,
            // and (45 + 19) / 20 = 3 permits are expected.
            for (int offset = 0; offset < payload.length; offset += 20) {
                int len = Math.min(20, payload.length - offset);
                byte[] chunk = new byte[len];
                System.arraycopy(payload, offset, chunk, 0, len);
                boolean queued;
                // From Android 13 (TIRAMISU), writeCharacteristic takes the value and returns a
                // status code; earlier versions set the value first and return a boolean.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    int status = gatt.writeCharacteristic(writeChar, chunk, writeType);
                    queued = status == BluetoothGatt.GATT_SUCCESS || status == BluetoothStatusCodes.SUCCESS;
                } else {
                    writeChar.setValue(chunk);
                    queued = gatt.writeCharacteristic(writeChar);
                }
                // Chunks already queued stay sent; the caller gets the exception with no reply.
                if (!queued) throw new IllegalStateException("BLE write rejected");
                // Pauses 35 ms between chunks, so one write can complete before the next is
                // queued.
                Thread.sleep(35);
            }
            // Devices that expose only READ do not push data, so the reply is pulled here, once
            // every chunk's write has completed (GATT runs one operation at a time). Its value
            // arrives through onCharacteristicRead into the same buffer.
            if (readChar != null && !canNotify(readChar.getProperties())) {
                try { if (written.tryAcquire((payload.length + 19) / 20, Math.max(500, timeoutMs), TimeUnit.MILLISECONDS)) gatt.readCharacteristic(readChar); } catch (Exception ignored) {}
            }
            byte[] rx = waitForRx(rxLock, rxBuffer, timeoutMs);
            if (identity.isEmpty() && isPrintable(rx)) identity = printable(rx);
            return rx;
        }

        @Override
        public void close() {
            try { gatt.disconnect(); } catch (Exception ignored) {}
            try { gatt.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Writes directly to the RFCOMM output stream and polls the input until the prompt appears or
     * the deadline passes. The log is used only to record the selection at construction.
     */
    private static final class ClassicSession implements Session {
        private final BluetoothSocket socket;
        private final InputStream input;
        private final OutputStream output;
        private String identity = "";

        ClassicSession(BluetoothSocket socket, InputStream input, OutputStream output, TxRxLog log) {
            this.socket = socket;
            this.input = input;
            this.output = output;
            add(log, "[CLASSIC][SELECT] SPP UUID " + SPP_UUID);
        }

        @Override
        public String transportName() { return "Bluetooth Classic/RFCOMM"; }

        @Override
        public String identity() { return identity; }

        @Override
        public byte[] send(String command, int timeoutMs) throws Exception {
            output.write((command.trim() + "\r").getBytes(StandardCharsets.US_ASCII));
            output.flush();
            // At least 500 ms is allowed for the reply, however small timeoutMs is.
            long deadline = System.currentTimeMillis() + Math.max(500, timeoutMs);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            while (System.currentTimeMillis() < deadline) {
                int available = input.available();
                // Polls with available() and 40 ms sleeps, so read never blocks past the deadline.
                if (available <= 0) {
                    Thread.sleep(40);
                    continue;
                }
                int n = input.read(buf, 0, Math.min(buf.length, available));
                if (n > 0) {
                    out.write(buf, 0, n);
                    // Rescans everything gathered after each read, so a prompt split across reads
                    // is still found.
                    if (containsPrompt(out.toByteArray())) break;
                }
            }
            // At the deadline, partial data without a prompt is returned as it stands, and may be
            // empty.
            byte[] rx = out.toByteArray();
            if (identity.isEmpty() && isPrintable(rx)) identity = printable(rx);
            return rx;
        }

        @Override
        public void close() {
            try { socket.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Behaves like ClassicSession over a TCP socket. The host and port are kept only for
     * transportName and the log.
     */
    private static final class WifiSession implements Session {
        private final Socket socket;
        private final InputStream input;
        private final OutputStream output;
        private final String host;
        private final int port;
        private String identity = "";

        WifiSession(Socket socket, InputStream input, OutputStream output, String host, int port, TxRxLog log) {
            this.socket = socket;
            this.input = input;
            this.output = output;
            this.host = host;
            this.port = port;
            add(log, "[WIFI][SELECT] " + host + ":" + port);
        }

        @Override
        public String transportName() { return "WiFi/TCP " + host + ":" + port; }

        @Override
        public String identity() { return identity; }

        @Override
        public byte[] send(String command, int timeoutMs) throws Exception {
            // Uses the same CR-terminated write and polling loop as ClassicSession: at least 500
            // ms, 40 ms sleeps while nothing is available, and a stop at the first '>' prompt.
            output.write((command.trim() + "\r").getBytes(StandardCharsets.US_ASCII));
            output.flush();
            long deadline = System.currentTimeMillis() + Math.max(500, timeoutMs);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[256];
            while (System.currentTimeMillis() < deadline) {
                int available = input.available();
                if (available <= 0) {
                    Thread.sleep(40);
                    continue;
                }
                int n = input.read(buf, 0, Math.min(buf.length, available));
                if (n > 0) {
                    out.write(buf, 0, n);
                    if (containsPrompt(out.toByteArray())) break;
                }
            }
            byte[] rx = out.toByteArray();
            // As in the other sessions, identity is taken only once, from the first mostly
            // printable reply.
            if (identity.isEmpty() && isPrintable(rx)) identity = printable(rx);
            return rx;
        }

        @Override
        public void close() {
            try { socket.close(); } catch (Exception ignored) {}
        }
    }
}
