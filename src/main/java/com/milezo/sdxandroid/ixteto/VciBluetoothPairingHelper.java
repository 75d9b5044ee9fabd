package com.milezo.sdxandroid.ixteto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

/**
 * Small Bluetooth Classic bonding helper for VCI adapters.
 *
 * It only makes sure Android has bonded the selected VCI address.
 */
public final class VciBluetoothPairingHelper {
    private VciBluetoothPairingHelper() {
    }

    /**
     * Returns true only once Android reports the device as bonded. It blocks for up to max(5000,
     * timeoutMs), polling every 250 ms, so a timeoutMs of 2000 still waits 5000 ms.
     */
    public static boolean ensureBonded(Context context, String address, int timeoutMs) {
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null || !adapter.isEnabled()) return false;
        if (address == null || address.trim().isEmpty()) return false;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address.trim());
            if (device.getBondState() == BluetoothDevice.BOND_BONDED) return true;
            // In the BOND_BONDING state no new bond is started; the loop just waits for the
            // pairing already in progress.
            if (device.getBondState() == BluetoothDevice.BOND_NONE && !device.createBond()) return false;
            long deadline = System.currentTimeMillis() + Math.max(5_000, timeoutMs);
            boolean bonding = false;
            while (System.currentTimeMillis() < deadline) {
                int state = device.getBondState();
                if (state == BluetoothDevice.BOND_BONDED) return true;
                // Dropping back to BOND_NONE after BOND_BONDING was seen, with more than one second
                // left, counts as a failed or rejected pairing. An accepted bond request can still
                // read BOND_NONE before pairing starts, so that alone is waited out. Inside the last
                // second the loop keeps polling, and the final check after the loop decides.
                if (state == BluetoothDevice.BOND_BONDING) bonding = true;
                else if (bonding && state == BluetoothDevice.BOND_NONE && System.currentTimeMillis() + 1_000 < deadline) return false;
                try {
                    Thread.sleep(250);
                } catch (InterruptedException interrupted) {
                    // Restores the interrupt flag so the caller can still see the interruption.
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            return device.getBondState() == BluetoothDevice.BOND_BONDED;
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean isBonded(Context context, String address) {
        BluetoothAdapter adapter = adapter(context);
        if (adapter == null || !adapter.isEnabled()) return false;
        if (address == null || address.trim().isEmpty()) return false;
        try {
            BluetoothDevice device = adapter.getRemoteDevice(address.trim());
            return device.getBondState() == BluetoothDevice.BOND_BONDED;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Prefers the BluetoothManager adapter and falls back to the default adapter when the context
     * or the manager is null.
     */
    private static BluetoothAdapter adapter(Context context) {
        if (context != null) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager != null) return manager.getAdapter();
        }
        return BluetoothAdapter.getDefaultAdapter();
    }
}
