/*
 * Connects to a chosen BLE device, finds the configured service with its transmit and receive
 * characteristics, and exchanges bytes through them. openKnownDevice blocks the caller on a latch
 * until the GATT callback finishes setup or the connect timeout ends, then judges success by the
 * state that callback set. Incoming notifications land in one shared buffer guarded by rxLock, and
 * read waits on that lock and takes whatever is there. state is volatile because callback threads
 * write it while callers read it.
 */
package com.milezo.melnovo.transport;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;

import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** BLE GATT transport. Needs a selected device and configured service/tx/rx UUIDs. */
public final class MelnovoBleTransport implements MelnovoTransport {
    /**
     * Standard client characteristic configuration descriptor, written to switch on notifications
     * from the receive characteristic.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    private final Context context;
    private final MelnovoTransportConfig config;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic txChar;
    private BluetoothGattCharacteristic rxChar;
    private volatile TransportState state = TransportState.DISCONNECTED;
    private final Object rxLock = new Object();
    /**
     * Holds only the latest notification. A new one replaces bytes not yet read, and an empty
     * array means nothing is pending.
     */
    private byte[] lastRx = new byte[0];

    public MelnovoBleTransport(Context context, MelnovoTransportConfig config) {
        // Keeps the application context, which outlives any activity passed in.
        this.context = context.getApplicationContext();
        this.config = config;
    }

    @Override public String name() { return "Melnovo Bluetooth LE"; }
    @Override public TransportMode mode() { return TransportMode.BLUETOOTH_BLE; }
    @Override public TransportState state() { return state; }

    public void openKnownDevice(BluetoothDevice device) throws TransportException {
        // Closes any earlier connection first, so the GATT client, characteristics and state start
        // fresh.
        close();
        if (device == null) throw new TransportException("BLE device is null");
        // The three UUIDs default to null in the config, so they must be set before connecting.
        if (config.bleServiceUuid == null || config.bleTxCharacteristicUuid == null || config.bleRxCharacteristicUuid == null) {
            throw new TransportException("BLE UUIDs are not configured. Fill service/tx/rx UUIDs from official SDK docs/logs.");
        }
        state = TransportState.CONNECTING;
        // Released once service discovery finishes, whether or not the characteristics were found,
        // or once the receive characteristic's client configuration is written.
        CountDownLatch ready = new CountDownLatch(1);
        BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // Discovery starts only once the link is up. A drop sets DISCONNECTED, which makes
                // a connect that is still waiting fail after the timeout.
                if (newState == BluetoothGatt.STATE_CONNECTED) g.discoverServices();
                else if (newState == BluetoothGatt.STATE_DISCONNECTED) state = TransportState.DISCONNECTED;
            }
            @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
                BluetoothGattService svc = g.getService(config.bleServiceUuid);
                if (svc != null) {
                    txChar = svc.getCharacteristic(config.bleTxCharacteristicUuid);
                    rxChar = svc.getCharacteristic(config.bleRxCharacteristicUuid);
                    // Enables delivery on the local side only; the descriptor write below tells
                    // the device to send.
                    if (rxChar != null) g.setCharacteristicNotification(rxChar, true);
                    state = (txChar != null && rxChar != null) ? TransportState.CONNECTED : TransportState.ERROR;
                    // The device sends notifications only once rxChar's client configuration
                    // descriptor is written. GATT runs one operation at a time, so readiness waits
                    // for that write to complete.
                    BluetoothGattDescriptor cccd = rxChar == null ? null : rxChar.getDescriptor(CCCD_UUID);
                    // If the descriptor is absent or the write cannot start, control falls through
                    // and releases the latch at once, keeping the state set above.
                    if (cccd != null && cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE) && g.writeDescriptor(cccd)) return;
                } else state = TransportState.ERROR;
                ready.countDown();
            }
            @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                // Releases the latch whatever the write status is, so the state set during
                // discovery decides the result.
                ready.countDown();
            }
            @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                synchronized (rxLock) {
                    // Stores the characteristic's value array; a null value becomes empty, which
                    // read treats as nothing received.
                    lastRx = characteristic.getValue() == null ? new byte[0] : characteristic.getValue();
                    rxLock.notifyAll();
                }
            }
        };
        // autoConnect false requests a direct connection; the callbacks above then run on another
        // thread while this one waits.
        gatt = device.connectGatt(context, false, callback);
        // A timeout is not reported here; the await result is ignored and the state check below
        // catches it. Either failure closes the GATT client before throwing.
        try { ready.await(config.connectTimeoutMs, TimeUnit.MILLISECONDS); } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller before cleaning up.
            Thread.currentThread().interrupt();
            close();
            throw new TransportException("BLE connect interrupted", e);
        }
        // Covers a timeout, a missing service or characteristic, and a link drop during setup.
        if (state != TransportState.CONNECTED) { close(); throw new TransportException("BLE service/characteristics not ready"); }
    }

    @Override public void open() throws TransportException {
        // Plain open cannot work here, because a device must first come from a scan.
        throw new TransportException("BLE needs a selected BluetoothDevice. Use Android scanner, then openKnownDevice(device).");
    }

    @Override public synchronized int write(byte[] data) throws TransportException {
        if (gatt == null || txChar == null || state != TransportState.CONNECTED) throw new TransportException("BLE transport is not connected");
        txChar.setValue(data);
        boolean ok = gatt.writeCharacteristic(txChar);
        if (!ok) throw new TransportException("BLE writeCharacteristic rejected");
        // Success means only that the write was accepted for sending; the full array length is
        // returned.
        return data == null ? 0 : data.length;
    }

    @Override public byte[] read(int maxLen, int timeoutMs) throws TransportException {
        if (state != TransportState.CONNECTED) throw new TransportException("BLE transport is not connected");
        // The deadline is at least 1 ms away, even for a zero or negative timeout.
        long end = System.currentTimeMillis() + Math.max(timeoutMs, 1);
        synchronized (rxLock) {
            while (lastRx.length == 0 && System.currentTimeMillis() < end) {
                // Waits in slices of at most 100 ms and rechecks the deadline, so a missed notify
                // still ends on time. An interrupt keeps the flag set and returns whatever is
                // held, possibly nothing.
                try { rxLock.wait(Math.min(100, Math.max(1, end - System.currentTimeMillis()))); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
            }
            byte[] data = lastRx;
            lastRx = new byte[0];
            // Bytes past maxLen are dropped, not kept: a 20-byte notification read with maxLen 16
            // returns 16 bytes and loses 4.
            if (data.length <= maxLen) return data;
            byte[] out = new byte[maxLen];
            System.arraycopy(data, 0, out, 0, maxLen);
            return out;
        }
    }

    @Override public synchronized void close() {
        // Each step swallows its own error, so close never throws and always ends in DISCONNECTED.
        try { if (gatt != null) gatt.disconnect(); } catch (Throwable ignored) {}
        try { if (gatt != null) gatt.close(); } catch (Throwable ignored) {}
        gatt = null; txChar = null; rxChar = null;
        state = TransportState.DISCONNECTED;
    }

    public static boolean isBluetoothAvailable() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The default adapter is null on hardware without Bluetooth.
        return adapter != null && adapter.isEnabled();
    }
}
