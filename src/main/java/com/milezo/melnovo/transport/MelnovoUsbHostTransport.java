/*
 * Finds an attached Melnovo USB device by vendor and product id, checks for host permission or
 * asks for it, opens a connection, and claims the first interface that has both a bulk IN and a
 * bulk OUT endpoint. After that, bytes move through bulk transfers. open() must succeed before
 * write() or read(). State goes from CONNECTING to CONNECTED, or to PERMISSION_REQUIRED or ERROR
 * on failure. close() drops every handle but leaves ERROR in place. open, write, read, close and
 * fileDescriptor are synchronized on the instance, while the device lookup and permission helpers
 * are not.
 */
package com.milezo.melnovo.transport;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.HashMap;

/**
 * Android USB Host transport for Melnovo.
 *
 * This is not USB-NDIS.
 * It is used only when the device exposes raw USB bulk endpoints.
 */
public final class MelnovoUsbHostTransport implements MelnovoTransport {
    /**
     * Broadcast action fired when the user answers the USB permission dialog; VciUsbHelper's
     * receiver listens for this same action string.
     */
    public static final String ACTION_USB_PERMISSION = com.milezo.sdxandroid.ixteto.VciUsbHelper.ACTION_USB_PERMISSION;

    /**
     * Application context, used for the system service and for building the permission
     * PendingIntent.
     */
    private final Context context;
    private final UsbManager usbManager;
    /**
     * Set only by open(); hasPermission() and requestPermission() use it when present and
     * otherwise scan for a device again.
     */
    private UsbDevice device;
    private UsbDeviceConnection connection;
    /**
     * The interface and both endpoints are set together by claimBestInterface() and cleared
     * together by close().
     */
    private UsbInterface usbInterface;
    private UsbEndpoint epIn;
    private UsbEndpoint epOut;

    private TransportState state = TransportState.DISCONNECTED;

    public MelnovoUsbHostTransport(Context context) {
        this.context = context.getApplicationContext();
        this.usbManager = (UsbManager) this.context.getSystemService(Context.USB_SERVICE);
    }

    @Override public String name() { return "Melnovo USB Host"; }
    @Override public TransportMode mode() { return TransportMode.USB_HOST; }
    @Override public TransportState state() { return state; }

    /**
     * Returns the first attached device with the Melnovo vendor id and product id 0x0001 or
     * 0x0002, or null. With two matching devices, the pick follows the device map's iteration
     * order.
     */
    public UsbDevice findMelnovoDevice() {
        HashMap<String, UsbDevice> devices = usbManager.getDeviceList();
        for (UsbDevice d : devices.values()) {
            if (d.getVendorId() == MelnovoUsbNdisInfo.VENDOR_ID) {
                int pid = d.getProductId();
                if (pid == MelnovoTransportConfig.USB_PRODUCT_ID_1 || pid == MelnovoTransportConfig.USB_PRODUCT_ID_2) return d;
            }
        }
        return null;
    }

    public boolean hasPermission() {
        // Returns false when no matching device is attached.
        UsbDevice d = device != null ? device : findMelnovoDevice();
        return d != null && usbManager.hasPermission(d);
    }

    public void requestPermission() {
        UsbDevice d = device != null ? device : findMelnovoDevice();
        if (d == null) return;
        // setPackage keeps the permission result broadcast inside this app's own package.
        Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // Returns at once; the user's answer arrives later as the ACTION_USB_PERMISSION broadcast.
        usbManager.requestPermission(d, pi);
    }

    @Override
    public synchronized void open() throws TransportException {
        // Releases any earlier connection before scanning again, so calling open() twice does not
        // leak a claimed interface.
        close();
        device = findMelnovoDevice();
        if (device == null) {
            state = TransportState.ERROR;
            throw new TransportException("Melnovo USB device not found. Expected VID_20A2 PID_0001 or PID_0002.");
        }
        if (!usbManager.hasPermission(device)) {
            state = TransportState.PERMISSION_REQUIRED;
            // Shows the system prompt and then still fails; the caller must call open() again
            // after permission is granted.
            requestPermission();
            throw new TransportException("USB permission required for Melnovo device");
        }
        state = TransportState.CONNECTING;
        connection = usbManager.openDevice(device);
        if (connection == null) {
            state = TransportState.ERROR;
            throw new TransportException("Unable to open USB device connection");
        }
        if (!claimBestInterface()) {
            // The state is CONNECTING here, so close() sets DISCONNECTED and the next line
            // overrides it with ERROR.
            close();
            state = TransportState.ERROR;
            throw new TransportException("Could not claim the Melnovo USB interface. It may be in use by another app or expose USB-NDIS/Ethernet instead of raw USB bulk.");
        }
        state = TransportState.CONNECTED;
    }

    @Override
    public synchronized int write(byte[] data) throws TransportException {
        ensureOpen();
        if (data == null || data.length == 0) return 0;
        // Uses a fixed 2500 ms timeout and may return fewer bytes than data.length; a negative
        // count means the transfer failed.
        int written = connection.bulkTransfer(epOut, data, data.length, 2500);
        if (written < 0) throw new TransportException("USB bulk write failed");
        return written;
    }

    @Override
    public synchronized byte[] read(int maxLen, int timeoutMs) throws TransportException {
        ensureOpen();
        if (maxLen <= 0) return new byte[0];
        // Caps one read at 4096 bytes, so with maxLen 10000 at most 4096 bytes come back per call.
        byte[] buf = new byte[Math.min(maxLen, 4096)];
        // Keeps the timeout at 1 ms or more, because Android's bulkTransfer treats 0 as waiting
        // indefinitely.
        int r = connection.bulkTransfer(epIn, buf, buf.length, Math.max(timeoutMs, 1));
        // A timeout and a transfer error both come back as an empty array, the same as receiving
        // no data.
        if (r < 0) return new byte[0];
        byte[] out = new byte[r];
        System.arraycopy(buf, 0, out, 0, r);
        return out;
    }

    @Override
    public synchronized void close() {
        // The interface is released before the connection is closed, and each step has its own
        // try, so a failure in one still lets the rest run.
        try { if (connection != null && usbInterface != null) connection.releaseInterface(usbInterface); } catch (Throwable ignored) {}
        try { if (connection != null) connection.close(); } catch (Throwable ignored) {}
        connection = null;
        usbInterface = null;
        epIn = null;
        epOut = null;
        // ERROR survives close() so that callers can still see the failure after cleanup.
        if (state != TransportState.ERROR) state = TransportState.DISCONNECTED;
    }

    public synchronized int fileDescriptor() {
        return connection == null ? -1 : connection.getFileDescriptor();
    }

    private boolean claimBestInterface() {
        // Interfaces are tried in descriptor order and the first usable one wins; if an interface
        // has several bulk endpoints in one direction, the last one found is used.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface intf = device.getInterface(i);
            UsbEndpoint in = null;
            UsbEndpoint out = null;
            for (int e = 0; e < intf.getEndpointCount(); e++) {
                UsbEndpoint ep = intf.getEndpoint(e);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) in = ep;
                if (ep.getDirection() == UsbConstants.USB_DIR_OUT) out = ep;
            }
            // force=true lets Android detach a kernel driver holding the interface; a failed claim
            // moves on to the next interface.
            if (in != null && out != null && connection.claimInterface(intf, true)) {
                usbInterface = intf;
                epIn = in;
                epOut = out;
                return true;
            }
        }
        return false;
    }

    private void ensureOpen() throws TransportException {
        // Checks the handles rather than state, so only a completed open() passes.
        if (connection == null || epIn == null || epOut == null) throw new TransportException("USB transport is not connected");
    }
}
