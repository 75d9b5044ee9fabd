/*
 * Opens an RFCOMM socket to the device at the configured Bluetooth MAC address and moves bytes
 * over its streams. open makes up to three attempts with growing pauses, releasing partial
 * resources between them, and ends in CONNECTED, PERMISSION_REQUIRED or ERROR. write, read and
 * close are synchronized on the instance, so only one of them uses the socket at a time, and write
 * and read first check that the socket is connected.
 */
package com.milezo.melnovo.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Bluetooth Classic SPP transport. Requires a selected/paired Bluetooth MAC address. */
public final class MelnovoBluetoothSppTransport implements MelnovoTransport {
    private final MelnovoTransportConfig config;
    private BluetoothSocket socket;
    private InputStream input;
    private OutputStream output;
    private TransportState state = TransportState.DISCONNECTED;

    public MelnovoBluetoothSppTransport(MelnovoTransportConfig config) { this.config = config; }

    @Override public String name() { return "Melnovo Bluetooth SPP"; }
    @Override public TransportMode mode() { return TransportMode.BLUETOOTH_SPP; }
    @Override public TransportState state() { return state; }

    @SuppressWarnings("MissingPermission")
    @Override public synchronized void open() throws TransportException {
        // Drops any earlier socket before reconnecting.
        close();
        if (config.bluetoothMacAddress == null || config.bluetoothMacAddress.trim().isEmpty()) {
            throw new TransportException("Bluetooth MAC address is empty. Pair/select the VCI first.");
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            // A missing or disabled adapter is reported as PERMISSION_REQUIRED rather than ERROR.
            state = TransportState.PERMISSION_REQUIRED;
            throw new TransportException("Bluetooth adapter unavailable or disabled");
        }
        Exception last = null;
        for (int attempt = 1; attempt <= 3; attempt++) {
            state = TransportState.CONNECTING;
            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, and the
                // catch below turns that into another attempt.
                BluetoothDevice device = adapter.getRemoteDevice(config.bluetoothMacAddress);
                // The insecure flag, true by default, selects an unauthenticated RFCOMM link; both
                // kinds connect to bluetoothSppUuid.
                socket = config.bluetoothInsecureRfcomm ? device.createInsecureRfcommSocketToServiceRecord(config.bluetoothSppUuid) : device.createRfcommSocketToServiceRecord(config.bluetoothSppUuid);
                // Discovery is cancelled first because an ongoing scan slows RFCOMM connects.
                adapter.cancelDiscovery();
                socket.connect();
                input = socket.getInputStream();
                output = socket.getOutputStream();
                state = TransportState.CONNECTED;
                return;
            } catch (IOException | SecurityException | IllegalArgumentException e) {
                last = e;
                closeResources();
                if (attempt < 3) {
                    // Pauses 350 ms after the first failure and 700 ms after the second. An
                    // interrupt stops retrying and falls through to ERROR.
                    try { Thread.sleep(350L * attempt); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                }
            }
        }
        state = TransportState.ERROR;
        // Carries the last attempt's exception as the cause.
        throw new TransportException("Bluetooth VCI connection failed after retries. The adapter may be in use by another app.", last);
    }

    @Override public synchronized int write(byte[] data) throws TransportException {
        ensureOpen();
        try {
            output.write(data);
            output.flush();
            // Returns the full array length once the bytes are written and flushed.
            return data == null ? 0 : data.length;
        } catch (IOException e) {
            state = TransportState.ERROR;
            throw new TransportException("Bluetooth SPP write failed", e);
        }
    }

    @Override public synchronized byte[] read(int maxLen, int timeoutMs) throws TransportException {
        ensureOpen();
        // A maxLen of zero or less returns empty without touching the stream.
        if (maxLen <= 0) return new byte[0];
        long end = System.currentTimeMillis() + Math.max(timeoutMs, 1);
        // The buffer is capped at 4096, so one call returns at most that many bytes even when
        // maxLen is larger.
        ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(maxLen, 4096));
        byte[] buf = new byte[Math.min(maxLen, 4096)];
        try {
            // Polls available() every 10 ms until bytes arrive or the deadline passes, then reads
            // once. With 30 bytes waiting and maxLen 16, it returns 16 and leaves 14 for the next
            // call.
            while (System.currentTimeMillis() < end) {
                int available = input.available();
                if (available <= 0) {
                    if (bos.size() > 0) break;
                    try { Thread.sleep(10); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
                    continue;
                }
                int r = input.read(buf, 0, Math.min(buf.length, available));
                if (r > 0) bos.write(buf, 0, r);
                // Stops after one read, so a message split across several arrivals needs several
                // calls.
                break;
            }
            return bos.toByteArray();
        } catch (IOException e) {
            state = TransportState.ERROR;
            throw new TransportException("Bluetooth SPP read failed", e);
        }
    }

    @Override public synchronized void close() {
        closeResources();
        // ERROR survives close, so the failure stays visible after cleanup.
        if (state != TransportState.ERROR) state = TransportState.DISCONNECTED;
    }

    private void closeResources() {
        // Each stream is closed separately so one failure does not skip the rest. Nulling the
        // fields makes ensureOpen fail afterwards.
        try { if (input != null) input.close(); } catch (IOException ignored) {}
        try { if (output != null) output.close(); } catch (IOException ignored) {}
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        input = null; output = null; socket = null;
    }

    private void ensureOpen() throws TransportException {
        // isConnected also catches a socket that was closed or never connected.
        if (socket == null || !socket.isConnected()) throw new TransportException("Bluetooth SPP transport is not connected");
    }
}
