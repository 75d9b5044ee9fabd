/*
 * Finds a vehicle diagnostic interface by trying BLE, then Bluetooth Classic, then WiFi, as the
 * requested mode allows, and returns the first transport that opens. Each path finds a candidate,
 * opens a link and wraps it in a CommandSender. It then hands that sender to runAtProbe, which
 * sends ATZ and ATI and sorts the replies into readable text, binary or none. On BLE, the GATT
 * callbacks fill a shared byte buffer guarded by a lock object, and the probing thread waits on
 * that buffer. Every step blocks the caller for up to several seconds and writes tagged lines to
 * the TxRxLog; USB is only listed, never opened.
 */
package com.milezo.sdxandroid.ixteto;

import android.Manifest;
import android.annotation.SuppressLint;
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

import com.milezo.sdxandroid.transport.TxRxLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class ElmTransportProbe {
    /**
     * Outcome of a probe. connected is true once a link opened and the AT exchange finished
     * without throwing, even when neither command got a reply; protocol is then NO_AT_RESPONSE. On
     * failure, transport holds a short tag such as BLE, protocol is "unknown" and summary holds
     * the reason.
     */
    public static final class Result {
        public final boolean connected;
        public final String transport;
        public final String protocol;
        public final String summary;

        Result(boolean connected, String transport, String protocol, String summary) {
            this.connected = connected;
            this.transport = transport;
            this.protocol = protocol;
            this.summary = summary;
        }
    }

    /**
     * Serial Port Profile UUID, used to open the RFCOMM socket to the bonded device.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Sent on every transport that opens; the replies to these two alone decide the protocol
     * classification in runAtProbe.
     */
    private static final String[] FIRST_COMMANDS = new String[]{"ATZ", "ATI"};
    /**
     * Sent only after a readable text reply; their replies are logged but never change the result.
     */
    private static final String[] ELM_ADAPTER_SETUP_COMMANDS = new String[]{"ATE0", "ATL0", "ATS0", "ATH1", "ATSP0"};

    private ElmTransportProbe() {}

    /**
     * A null mode falls back to AUTOMATIC. A transport that fails only logs and lets the next one
     * run, because fail never throws. For example, a mode that allows BLE and Classic, with no
     * matching advertisement within 6.5 s but a bonded matching device that opens, returns the
     * Classic result.
     */
    public static Result probe(Context context, VciConnectionMode requestedMode, TxRxLog log) {
        VciConnectionMode mode = requestedMode == null ? VciConnectionMode.AUTOMATIC : requestedMode;
        add(log, "[AUTO][START] VCI probe mode=" + mode.displayName);

        if (mode.allowsBle()) {
            Result r = probeBle(context, log);
            if (r.connected) return r;
        }
        if (mode.allowsClassic()) {
            Result r = probeClassic(context, log);
            if (r.connected) return r;
        }
        if (mode.allowsWifi()) {
            Result r = probeWifi(context, log);
            if (r.connected) return r;
        }
        if (mode.allowsUsb()) {
            // USB is only reported as discovery lines; no connection is attempted, so it can never
            // produce a connected result.
            for (String item : Elm327Transport.detectSummary(context, VciConnectionMode.USB)) {
                add(log, "[USB][DISCOVER] " + item);
            }
        }
        // Reached when no allowed transport opened; transport then carries the mode's display name
        // rather than a single tag.
        return new Result(false, mode.displayName, "unknown", "No VCI/ELM response captured");
    }

    /**
     * Scans until the first advertisement whose name or address passes looksLikeDiagnosticVci, or
     * until 6.5 s pass, and then connects to that device. The permission checks come first, so the
     * scan and connect calls run only with the needed grants.
     */
    @SuppressLint("MissingPermission")
    private static Result probeBle(Context context, TxRxLog log) {
        add(log, "[BLE][START] scanning for VCI/ELM BLE advertisement");
        if (context == null) return fail("BLE", "context unavailable", log);
        if (!hasBluetoothPermissions(context)) return fail("BLE", "Bluetooth permissions missing", log);
        BluetoothAdapter adapter = bluetoothAdapter(context);
        if (adapter == null || !adapter.isEnabled()) return fail("BLE", "Bluetooth adapter unavailable/off", log);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) return fail("BLE", "BLE scanner unavailable", log);

        // A one-slot array lets the scan callback pass the device back to this thread. The latch
        // ends the wait on the first match or on a scan failure; extra countDown calls after zero
        // have no effect.
        final BluetoothDevice[] found = new BluetoothDevice[1];
        final CountDownLatch foundLatch = new CountDownLatch(1);
        ScanCallback callback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (result == null || result.getDevice() == null) return;
                // The name in the advertisement is preferred. Without one, the cached device name
                // is used, and its SecurityException is swallowed so that the address can still
                // match.
                String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : "";
                if (name == null || name.isEmpty()) {
                    try { name = result.getDevice().getName(); } catch (SecurityException ignored) {}
                }
                if (!looksLikeDiagnosticVci(name, result.getDevice().getAddress())) return;
                found[0] = result.getDevice();
                add(log, "[BLE][DISCOVER] candidate name=" + safe(name) + " address=" + safe(result.getDevice().getAddress()) + " rssi=" + result.getRssi());
                foundLatch.countDown();
            }

            @Override
            public void onScanFailed(int errorCode) {
                add(log, "[BLE][ERR] scan failed code=" + errorCode);
                // A scan failure ends the wait early; found stays null, so the method then fails
                // with "no advertisement found".
                foundLatch.countDown();
            }
        };

        try {
            ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            // With a null filter list every advertisement reaches the callback, which does all the
            // matching by name.
            scanner.startScan(null, settings, callback);
            // The await result is ignored; whether found[0] is set afterwards is the only test of
            // success.
            foundLatch.await(6500, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            add(log, "[BLE][ERR] scan exception " + e.getMessage());
        } finally {
            // The scan is stopped on every path, including after a timeout or an exception.
            try { scanner.stopScan(callback); } catch (Exception ignored) {}
        }
        if (found[0] == null) return fail("BLE", "no VCI/ELM BLE advertisement found", log);
        return connectBle(context, found[0], log);
    }

    /**
     * Connects GATT and blocks up to 9 s until the link is ready. Readiness comes from service
     * discovery, a descriptor write or a disconnect. It then runs the AT probe over the chosen
     * characteristics. The GATT object is disconnected and closed on every exit.
     */
    @SuppressLint("MissingPermission")
    private static Result connectBle(Context context, BluetoothDevice device, TxRxLog log) {
        // rxLock guards rxBuffer, which the callbacks fill from notifications and reads on a
        // binder thread. written gets one permit for each completed characteristic write.
        final Object rxLock = new Object();
        final ByteArrayOutputStream rxBuffer = new ByteArrayOutputStream();
        final BluetoothGattCharacteristic[] writeChar = new BluetoothGattCharacteristic[1];
        final BluetoothGattCharacteristic[] readChar = new BluetoothGattCharacteristic[1];
        final BluetoothGatt[] gattRef = new BluetoothGatt[1];
        final CountDownLatch readyLatch = new CountDownLatch(1);
        final Semaphore written = new Semaphore(0);

        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                // Services are discovered only after the link is up; readiness is signalled from
                // onServicesDiscovered or onDescriptorWrite, not here.
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    add(log, "[BLE][CONNECT] connected, discovering services");
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    add(log, "[BLE][CONNECT] disconnected status=" + status);
                    // A disconnect ends the readiness wait so that a dropped link does not sit out
                    // the full 9 s; writeChar may then be null, and the method fails.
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
                    boolean stackService = ElmTransportConnection.isStackService(service);
                    for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                        int props = ch.getProperties();
                        add(log, "[BLE][CHAR] " + service.getUuid() + " / " + ch.getUuid() + " props=" + properties(props));
                        if (stackService) continue;
                        // The first writable and the first notify-capable characteristic of the
                        // other services in discovery order are used, and they may be in different
                        // services; a read-capable one serves only while no notify-capable one is
                        // found.
                        if (writeChar[0] == null && canWrite(props)) writeChar[0] = ch;
                        if (ElmTransportConnection.isBetterReplyChannel(props, readChar[0])) readChar[0] = ch;
                    }
                }
                // Notifications also need the client configuration descriptor written on the
                // device; the local flag alone does not make it send. A characteristic that
                // indicates but does not notify takes the indication value.
                if (readChar[0] != null && canNotify(readChar[0].getProperties())) {
                    try {
                        // GATT runs one operation at a time, so readiness waits for
                        // onDescriptorWrite; a command written before then would be refused.
                        if (ElmTransportConnection.enableReplyNotifications(gatt, readChar[0])) return;
                    } catch (Exception e) {
                        add(log, "[BLE][WARN] notify enable failed " + e.getMessage());
                    }
                }
                readyLatch.countDown();
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                // The status is not checked; any finished descriptor write counts as ready.
                readyLatch.countDown();
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // This permit lets sendBleCommand read a read-only reply characteristic only after
                // its write has completed.
                written.release();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Older platform callback that carries the value on the characteristic; the
                // overload below passes it directly. Both feed the same buffer.
                appendRx(rxLock, rxBuffer, characteristic.getValue());
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
                appendRx(rxLock, rxBuffer, value);
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Failed reads add nothing, so the waiting sender simply times out with whatever
                // arrived.
                if (status == BluetoothGatt.GATT_SUCCESS) appendRx(rxLock, rxBuffer, characteristic.getValue());
            }
        };

        try {
            // autoConnect false makes a direct connection attempt instead of waiting in the
            // background for the device.
            gattRef[0] = device.connectGatt(context, false, callback);
            // A timeout here is not an error in itself; the check below on writeChar decides.
            readyLatch.await(9000, TimeUnit.MILLISECONDS);
            if (gattRef[0] == null || writeChar[0] == null) {
                return fail("BLE", "no writable GATT characteristic found", log);
            }
            add(log, "[BLE][SELECT] write=" + writeChar[0].getUuid() + " readOrNotify=" + (readChar[0] != null ? readChar[0].getUuid() : "none"));
            // The lambda reads the arrays when it is called, so it uses the characteristics
            // selected during discovery.
            CommandSender sender = command -> sendBleCommand(gattRef[0], writeChar[0], readChar[0], rxLock, rxBuffer, written, command);
            ProbeConversation conversation = runAtProbe("BLE", sender, log);
            // Reported as connected whatever the conversation found, including NO_AT_RESPONSE.
            return new Result(true, "BLE", conversation.protocol, conversation.summary);
        } catch (Exception e) {
            return fail("BLE", "connect/probe failed: " + e.getMessage(), log);
        } finally {
            try { if (gattRef[0] != null) gattRef[0].disconnect(); } catch (Exception ignored) {}
            try { if (gattRef[0] != null) gattRef[0].close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Only bonded devices are considered, and the first match in the set's iteration order is
     * used; no discovery scan is run.
     */
    @SuppressLint("MissingPermission")
    private static Result probeClassic(Context context, TxRxLog log) {
        add(log, "[CLASSIC][START] checking bonded devices");
        if (context == null) return fail("CLASSIC", "context unavailable", log);
        if (!hasConnectPermission(context)) return fail("CLASSIC", "Bluetooth connect permission missing", log);
        BluetoothAdapter adapter = bluetoothAdapter(context);
        if (adapter == null || !adapter.isEnabled()) return fail("CLASSIC", "Bluetooth adapter unavailable/off", log);

        BluetoothDevice target = null;
        try {
            Set<BluetoothDevice> bonded = adapter.getBondedDevices();
            if (bonded != null) {
                for (BluetoothDevice device : bonded) {
                    String name = safe(device.getName());
                    if (looksLikeDiagnosticVci(name, device.getAddress())) {
                        target = device;
                        add(log, "[CLASSIC][DISCOVER] bonded candidate name=" + name + " address=" + device.getAddress());
                        break;
                    }
                }
            }
        } catch (SecurityException e) {
            return fail("CLASSIC", "bonded-device permission missing", log);
        }
        if (target == null) return fail("CLASSIC", "no bonded VCI/ELM candidate", log);

        BluetoothSocket socket = null;
        try {
            // Any ongoing discovery is cancelled before connecting, since an inquiry slows RFCOMM
            // connects. A failure to cancel is ignored.
            try { adapter.cancelDiscovery(); } catch (Exception ignored) {}
            socket = target.createRfcommSocketToServiceRecord(SPP_UUID);
            // Blocks until the link opens or throws; the exception is caught below and turned into
            // a failed result.
            socket.connect();
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            CommandSender sender = command -> sendClassicCommand(in, out, command);
            ProbeConversation conversation = runAtProbe("CLASSIC", sender, log);
            return new Result(true, "Bluetooth Classic", conversation.protocol, conversation.summary);
        } catch (Exception e) {
            return fail("CLASSIC", "connect/probe failed: " + e.getMessage(), log);
        } finally {
            // Closing the socket also ends its streams; this runs after the probe whether or not
            // it succeeded.
            try { if (socket != null) socket.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Opening the connection and reading the replies are handled by
     * ElmTransportConnection.Session. Each command waits up to 3500 ms there. An exception from
     * open or send ends as a failed result.
     */
    private static Result probeWifi(Context context, TxRxLog log) {
        add(log, "[WIFI][START] probing ELM WiFi TCP sockets");
        ElmTransportConnection.Session session = null;
        try {
            session = ElmTransportConnection.open(context, VciConnectionMode.WIFI, log);
            // An effectively final copy is needed so the lambda can capture the session.
            final ElmTransportConnection.Session ref = session;
            CommandSender sender = command -> ref.send(command, 3500);
            ProbeConversation conversation = runAtProbe("WIFI", sender, log);
            return new Result(true, session.transportName(), conversation.protocol, conversation.summary);
        } catch (Exception e) {
            return fail("WIFI", "connect/probe failed: " + e.getMessage(), log);
        } finally {
            try { if (session != null) session.close(); } catch (Exception ignored) {}
        }
    }

    /**
     * Text wins over binary. If either the ATZ or the ATI reply is mostly printable, the result is
     * ELM_TEXT_CANDIDATE with the first printable reply as summary, even when the other reply was
     * binary. Example: ATZ gets nothing and ATI gets the bytes of "OK\r\r>", so the summary is "OK
     * >".
     */
    private static ProbeConversation runAtProbe(String transport, CommandSender sender, TxRxLog log) throws Exception {
        boolean sawText = false;
        boolean sawBinary = false;
        String firstPrintable = "";
        for (String command : FIRST_COMMANDS) {
            byte[] rx = sendAndLog(transport, sender, command, log);
            // Empty replies count as neither text nor binary.
            if (rx.length == 0) continue;
            if (isPrintable(rx)) {
                sawText = true;
                if (firstPrintable.isEmpty()) firstPrintable = printable(rx);
            } else {
                sawBinary = true;
            }
        }
        if (sawText) {
            add(log, "[" + transport + "][PROTO] readable text response; ELM-compatible path can be tested");
            for (String command : ELM_ADAPTER_SETUP_COMMANDS) {
                // The replies are only logged; an exception from the sender still propagates, and
                // the caller turns it into a failed result.
                sendAndLog(transport, sender, command, log);
            }
            return new ProbeConversation("ELM_TEXT_CANDIDATE", firstPrintable);
        }
        if (sawBinary) {
            add(log, "[" + transport + "][PROTO] binary response; likely Ixteto proprietary framing");
            return new ProbeConversation("IXTETO_BINARY_CANDIDATE", "binary response captured");
        }
        add(log, "[" + transport + "][PROTO] no response to ATZ/ATI");
        return new ProbeConversation("NO_AT_RESPONSE", "no AT response");
    }

    /**
     * A null reply from the sender becomes an empty array, so callers only need to test the
     * length.
     */
    private static byte[] sendAndLog(String transport, CommandSender sender, String command, TxRxLog log) throws Exception {
        add(log, "[" + transport + "][TX] " + command);
        byte[] rx = sender.send(command);
        if (rx == null || rx.length == 0) {
            add(log, "[" + transport + "][RX_NONE] " + command);
            return new byte[0];
        }
        add(log, "[" + transport + "][RX_HEX] " + command + " -> " + hex(rx));
        if (isPrintable(rx)) add(log, "[" + transport + "][RX_TEXT] " + command + " -> " + printable(rx));
        else add(log, "[" + transport + "][RX_BINARY] " + command + " -> " + hex(rx));
        return rx;
    }

    /**
     * The buffer is cleared and stale write permits are drained before the write, so that only
     * this command's reply is collected. Write-without-response is used whenever the
     * characteristic supports it. The method then waits up to 2.8 s for a reply that ends with the
     * prompt.
     */
    @SuppressLint("MissingPermission")
    private static byte[] sendBleCommand(BluetoothGatt gatt, BluetoothGattCharacteristic writeChar, BluetoothGattCharacteristic readChar,
                                         Object rxLock, ByteArrayOutputStream rxBuffer, Semaphore written, String command) throws Exception {
        synchronized (rxLock) { rxBuffer.reset(); }
        written.drainPermits();
        // For example, " ATZ " becomes the four ASCII bytes of "ATZ\r".
        byte[] payload = (command.trim() + "\r").getBytes(StandardCharsets.US_ASCII);
        int writeType = (writeChar.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0
                ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;
        writeChar.setWriteType(writeType);
        boolean queued;
        // From API 33 the value and write type are passed in the call, which returns a status
        // code; older levels set the value on the characteristic and get back a boolean.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            queued = gatt.writeCharacteristic(writeChar, payload, writeType) == BluetoothStatusCodes.SUCCESS;
        } else {
            writeChar.setValue(payload);
            queued = gatt.writeCharacteristic(writeChar);
        }
        if (!queued) throw new IllegalStateException("BLE write rejected");
        // A read-only reply characteristic is read once the write has completed (GATT runs one
        // operation at a time); its value arrives through onCharacteristicRead into the same buffer.
        if (readChar != null && !canNotify(readChar.getProperties())) {
            // If the write completion does not arrive within 2.8 s, no read is issued, and
            // waitForRx still waits another 2.8 s, so one command can take about 5.6 s.
            try { if (written.tryAcquire(2800, TimeUnit.MILLISECONDS)) gatt.readCharacteristic(readChar); } catch (Exception ignored) {}
        }
        return waitForRx(rxLock, rxBuffer, 2800);
    }

    /**
     * Polls available() every 50 ms for up to 2.8 s and reads at most 256 bytes at a time until a
     * '>' appears. Whatever arrived is returned even without a prompt, and an empty array if
     * nothing did.
     */
    private static byte[] sendClassicCommand(InputStream in, OutputStream out, String command) throws Exception {
        out.write((command.trim() + "\r").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        long end = System.currentTimeMillis() + 2800;
        ByteArrayOutputStream rx = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        while (System.currentTimeMillis() < end) {
            int available = in.available();
            if (available <= 0) {
                Thread.sleep(50);
                continue;
            }
            int read = in.read(buffer, 0, Math.min(buffer.length, available));
            if (read > 0) {
                rx.write(buffer, 0, read);
                // The ELM prompt '>' marks the end of a response.
                if (printable(rx.toByteArray()).contains(">")) break;
            }
        }
        return rx.toByteArray();
    }

    /**
     * Holds the lock while checking; wait() releases it so that appendRx can write. It wakes on
     * notifyAll or after at most 120 ms. On timeout it returns the partial bytes, which may be
     * empty.
     */
    private static byte[] waitForRx(Object rxLock, ByteArrayOutputStream rxBuffer, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (rxLock) {
            while (System.currentTimeMillis() < end) {
                byte[] now = rxBuffer.toByteArray();
                // A reply counts as complete at the '>' prompt, so a reply split over several
                // notifications comes back whole.
                if (containsPrompt(now)) return now;
                // The floor of 1 keeps the argument positive, because wait(0) would block until
                // notified with no time limit.
                long wait = Math.max(1, end - System.currentTimeMillis());
                rxLock.wait(Math.min(120, wait));
            }
            return rxBuffer.toByteArray();
        }
    }

    /**
     * Null or empty values are dropped. notifyAll wakes a sender blocked in waitForRx so that it
     * can re-check for the prompt.
     */
    private static void appendRx(Object rxLock, ByteArrayOutputStream rxBuffer, byte[] value) {
        if (value == null || value.length == 0) return;
        synchronized (rxLock) {
            try { rxBuffer.write(value); } catch (Exception ignored) {}
            rxLock.notifyAll();
        }
    }

    /**
     * Returns the raw reply bytes for one command; null or empty means no reply.
     */
    private interface CommandSender {
        byte[] send(String command) throws Exception;
    }

    /**
     * Protocol label and summary text from runAtProbe, copied into a Result by each transport
     * path.
     */
    private static final class ProbeConversation {
        final String protocol;
        final String summary;

        ProbeConversation(String protocol, String summary) {
            this.protocol = protocol;
            this.summary = summary;
        }
    }

    /**
     * Logs the reason as a SKIP line and never throws, so probe can move on to the next transport.
     */
    private static Result fail(String transport, String reason, TxRxLog log) {
        add(log, "[" + transport + "][SKIP] " + reason);
        return new Result(false, transport, "unknown", reason);
    }

    /**
     * Falls back to the default adapter when the Bluetooth system service is not available; the
     * result can still be null.
     */
    private static BluetoothAdapter bluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    /**
     * From API 31, scanning needs both SCAN and CONNECT; on earlier levels the BLE scan depends on
     * fine location.
     */
    private static boolean hasBluetoothPermissions(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED
                    && context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        }
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean hasConnectPermission(Context context) {
        // Before API 31 no runtime check is made for connecting, so the result is always true
        // there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Case-insensitive substring match over the name and address joined by a space. For example,
     * the name "OBDII" gives "obdii " plus the address, which contains "obd".
     */
    private static boolean looksLikeDiagnosticVci(String name, String address) {
        String text = (safe(name) + " " + safe(address)).toLowerCase(Locale.US);
        return text.contains("elm") || text.contains("obd") || text.contains("vlink") || text.contains("v-link")
                || text.contains("vgate") || text.contains("veepeak") || text.contains("carista")
                || text.contains("konwei") || text.contains("konnwei") || text.contains("viecar");
    }

    private static boolean canWrite(int props) {
        return (props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0
                || (props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0;
    }

    /**
     * Indicate counts as well, so a characteristic that only indicates is also treated as a push
     * reply channel.
     */
    private static boolean canNotify(int props) {
        return (props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
                || (props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
    }

    /**
     * For example, props 0x12 (READ 0x02 plus NOTIFY 0x10) gives "READ NOTIFY". When none of the
     * five bits is set, the raw number is shown instead, such as "1".
     */
    private static String properties(int props) {
        StringBuilder sb = new StringBuilder();
        if ((props & BluetoothGattCharacteristic.PROPERTY_READ) != 0) sb.append("READ ");
        if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) sb.append("WRITE ");
        if ((props & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) sb.append("WRITE_NO_RESPONSE ");
        if ((props & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) sb.append("NOTIFY ");
        if ((props & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) sb.append("INDICATE ");
        return sb.length() == 0 ? String.valueOf(props) : sb.toString().trim();
    }

    /**
     * Any '>' byte counts as the prompt, wherever it is in the reply.
     */
    private static boolean containsPrompt(byte[] data) {
        for (byte b : data) if (b == '>') return true;
        return false;
    }

    // Treats data as text when at least 80% of its bytes are printable ASCII or whitespace.
    private static boolean isPrintable(byte[] data) {
        if (data == null || data.length == 0) return false;
        int ok = 0;
        for (byte b : data) {
            int c = b & 0xFF;
            if (c == 9 || c == 10 || c == 13 || (c >= 32 && c <= 126)) ok++;
        }
        // The threshold is ceil(80% of length) and at least 1. A 7-byte reply needs ceil(5.6) = 6
        // printable bytes, so one odd byte is allowed.
        return ok >= Math.max(1, (int) Math.ceil(data.length * 0.80));
    }

    /**
     * CR and LF become spaces, and every other byte outside 32 to 126, tab included, becomes '.'.
     * Runs of whitespace are then collapsed to one space and trimmed.
     */
    private static String printable(byte[] data) {
        if (data == null || data.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            int c = b & 0xFF;
            if (c == 13 || c == 10) sb.append(' ');
            else if (c >= 32 && c <= 126) sb.append((char) c);
            else sb.append('.');
        }
        return sb.toString().replaceAll("\\s{2,}", " ").trim();
    }

    /**
     * Uppercase byte pairs separated by single spaces; for example, {0x0D, 0x3E} gives "0D 3E".
     */
    private static String hex(byte[] data) {
        if (data == null || data.length == 0) return "";
        StringBuilder sb = new StringBuilder(data.length * 3);
        for (byte b : data) {
            if (sb.length() > 0) sb.append(' ');
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    private static String safe(String value) { return value == null ? "" : value; }
    /**
     * A null log drops the message; every entry is tagged "VCI".
     */
    private static void add(TxRxLog log, String message) { if (log != null) log.add("VCI", message); }
}
