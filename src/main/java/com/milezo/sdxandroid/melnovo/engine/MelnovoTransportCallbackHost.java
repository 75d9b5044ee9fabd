/*
 * Holds a single transport and its logging context in static fields guarded by one lock, so static
 * callers act on whatever transport was last passed to bind() until unbind() clears it. Most entry
 * points first check that the transport is CONNECTED and that its mode matches the requested Kind.
 * They then answer with a status code (0 for success, 0x0d for failure), a byte count, a file
 * descriptor or an address. requestBluetooth performs one framed exchange: it fixes the request
 * checksum, writes the frame, then reads a 4-byte header and its payload back into the caller's
 * buffer. Frames and errors are written to the bound TxRxLog when one is set.
 */
package com.milezo.sdxandroid.melnovo.engine;

import android.content.Context;

import com.milezo.melnovo.transport.MelnovoTransport;
import com.milezo.melnovo.transport.MelnovoUsbHostTransport;
import com.milezo.melnovo.transport.TransportMode;
import com.milezo.melnovo.transport.TransportState;
import com.milezo.sdxandroid.net.VciWifiNetworkHelper;
import com.milezo.sdxandroid.transport.HexCodec;
import com.milezo.sdxandroid.transport.TxRxLog;

import java.util.Arrays;

/**
 * Static callback host that exposes the currently bound transport:
 * open/reconnect status, framed Bluetooth requests, the USB file descriptor
 * and the Wi-Fi IPv4 address.
 */
public final class MelnovoTransportCallbackHost {
    public enum Kind {
        BLUETOOTH,
        USB,
        WIFI
    }

    private static final Object LOCK = new Object();

    private static MelnovoTransport transport;
    private static Context appContext;
    private static TxRxLog log;
    private static String provider = "Melnovo";
    private static String displayMode = "";

    private MelnovoTransportCallbackHost() {
    }

    /**
     * Replaces all five fields in one locked step and keeps only the application context. A null
     * or blank provider falls back to "Melnovo" and a blank mode to "". The previously bound
     * transport is simply dropped here, not closed.
     */
    public static void bind(MelnovoTransport opened, Context context, TxRxLog txRxLog, String providerName, String modeName) {
        synchronized (LOCK) {
            transport = opened;
            appContext = context == null ? null : context.getApplicationContext();
            log = txRxLog;
            provider = clean(providerName, "Melnovo");
            displayMode = clean(modeName, "");
        }
    }

    public static void unbind() {
        synchronized (LOCK) {
            transport = null;
            appContext = null;
            log = null;
            provider = "Melnovo";
            displayMode = "";
        }
    }

    public static boolean hasOpenTransport() {
        synchronized (LOCK) {
            return isOpenLocked();
        }
    }

    /**
     * This call opens nothing. It reports 0 only when the bound transport is already connected and
     * its mode matches kind, and 0x0d in every other case.
     */
    public static int open(Kind kind) {
        synchronized (LOCK) {
            return isOpenLocked() && supportsLocked(kind) ? 0 : 0x0d;
        }
    }

    /**
     * Returns 0x0d when nothing is bound or the mode does not match, and 0 without reopening when
     * already connected. Otherwise it calls open() and judges success by the resulting state; any
     * throwable is logged and mapped to 0x0d.
     */
    public static int reconnect(Kind kind) {
        synchronized (LOCK) {
            if (transport == null || !supportsLocked(kind)) return 0x0d;
            if (transport.state() == TransportState.CONNECTED) return 0;
            try {
                transport.open();
                return transport.state() == TransportState.CONNECTED ? 0 : 0x0d;
            } catch (Throwable t) {
                logErrorLocked("Reconnect failed", t);
                return 0x0d;
            }
        }
    }

    /**
     * The buffer serves as both request and response. Byte 0 is the command code, bytes 1 and 2
     * are the payload length in little-endian order, byte 3 is the checksum, and the payload
     * follows. The method returns the response's total length, or 0 on any failure.
     */
    public static int requestBluetooth(byte[] buffer) {
        synchronized (LOCK) {
            if (!isOpenLocked() || !supportsLocked(Kind.BLUETOOTH) || buffer == null || buffer.length < 4) return 0;
            int payloadLen = u16le(buffer, 1);
            // The declared frame must fit the buffer: a 10-byte buffer allows a payload of at most
            // 6 bytes.
            if (payloadLen < 0 || payloadLen + 4 > buffer.length) return 0;
            // The checksum is written into the caller's buffer before sending, so the caller does
            // not compute it. For example, command 0x10 with length 3 gives 0x10+0x55+0x00+0x03 =
            // 0x68.
            buffer[3] = checksum(buffer[0], payloadLen);

            // Only the declared frame is sent; any bytes past it in the buffer are left out.
            byte[] txFrame = Arrays.copyOf(buffer, payloadLen + 4);
            try {
                transport.write(txFrame);
                logFrameLocked("TX", txFrame);

                // The header and the payload each get their own 7000 ms wait, so one exchange can
                // block for up to about 14 seconds while holding LOCK.
                byte[] header = readExactlyLocked(4, 7000);
                if (header.length != 4) return 0;
                int responseLen = u16le(header, 1);
                // The response is rejected when its checksum is wrong or when it would overflow
                // the caller's buffer. On these early returns the buffer still holds the request.
                if (header[3] != checksum(header[0], responseLen) || responseLen < 0 || responseLen + 4 > buffer.length) return 0;
                byte[] payload = readExactlyLocked(responseLen, 7000);
                if (payload.length != responseLen) return 0;

                // The buffer is overwritten only after a complete and valid response has arrived.
                System.arraycopy(header, 0, buffer, 0, 4);
                System.arraycopy(payload, 0, buffer, 4, responseLen);
                logFrameLocked("RX", Arrays.copyOf(buffer, responseLen + 4));
                return responseLen + 4;
            } catch (Throwable t) {
                logErrorLocked("Bluetooth request failed", t);
                return 0;
            }
        }
    }

    /**
     * Returns -1 unless the transport is connected in USB host mode and is the USB host
     * implementation.
     */
    public static int fileDescriptor() {
        synchronized (LOCK) {
            if (!isOpenLocked() || !supportsLocked(Kind.USB) || !(transport instanceof MelnovoUsbHostTransport)) return -1;
            return ((MelnovoUsbHostTransport) transport).fileDescriptor();
        }
    }

    /**
     * Returns 0 when the transport is not connected over Wi-Fi; otherwise it returns the helper's
     * little-endian address, looked up with the context stored by bind().
     */
    public static int wifiIpv4Address() {
        synchronized (LOCK) {
            if (!isOpenLocked() || !supportsLocked(Kind.WIFI)) return 0;
            return VciWifiNetworkHelper.currentWifiIpv4LittleEndian(appContext);
        }
    }

    public static void close(Kind kind) {
        // No-op: the bound transport stays in place until unbind().
    }

    /**
     * Each pass asks for the remaining byte count and time, waiting at least 1 ms. Empty or null
     * reads retry until the deadline, and bytes beyond the request are dropped. On timeout a
     * shorter array is returned, which callers detect by comparing lengths. The caller must hold
     * LOCK with a transport bound.
     */
    private static byte[] readExactlyLocked(int length, int timeoutMs) throws Exception {
        if (length == 0) return new byte[0];
        byte[] out = new byte[length];
        int offset = 0;
        long deadline = System.currentTimeMillis() + Math.max(1, timeoutMs);
        while (offset < length && System.currentTimeMillis() < deadline) {
            int waitMs = (int) Math.max(1L, deadline - System.currentTimeMillis());
            byte[] got = transport.read(length - offset, waitMs);
            if (got == null || got.length == 0) continue;
            int n = Math.min(got.length, length - offset);
            System.arraycopy(got, 0, out, offset, n);
            offset += n;
        }
        return offset == length ? out : Arrays.copyOf(out, offset);
    }

    private static boolean isOpenLocked() {
        return transport != null && transport.state() == TransportState.CONNECTED;
    }

    private static boolean supportsLocked(Kind kind) {
        if (transport == null || kind == null) return false;
        TransportMode mode = transport.mode();
        switch (kind) {
            case BLUETOOTH:
                return mode == TransportMode.BLUETOOTH_SPP;
            case USB:
                return mode == TransportMode.USB_HOST;
            case WIFI:
                // The WIFI kind accepts either Wi-Fi transport mode.
                return mode == TransportMode.WIFI_DIRECT || mode == TransportMode.WIFI_TCP;
            default:
                return false;
        }
    }

    /**
     * Bytes 0x34 then 0x12 give 0x1234 (4660); the result always falls in 0..65535.
     */
    private static int u16le(byte[] data, int off) {
        return (data[off] & 0xff) | ((data[off + 1] & 0xff) << 8);
    }

    private static byte checksum(byte commandCode, int payloadLength) {
        // The byte cast keeps only the low 8 bits of the sum: command 0xF0 with length 256 gives
        // 0xF0+0x55+0x01+0x00 = 0x146, which becomes 0x46.
        return (byte) ((commandCode & 0xff) + 0x55 + ((payloadLength >>> 8) & 0xff) + (payloadLength & 0xff));
    }

    private static void logFrameLocked(String dir, byte[] data) {
        if (log != null) {
            log.add(dir, "[VCI: " + provider + "][" + displayMode + "] " + HexCodec.toHex(data));
        }
    }

    private static void logErrorLocked(String where, Throwable t) {
        if (log != null) {
            String msg = t == null || t.getMessage() == null ? "" : ": " + t.getMessage();
            log.add("ERR", "[VCI: " + provider + "][" + displayMode + "] " + where + msg);
        }
    }

    /**
     * Trims the value; null, empty or whitespace-only input yields the fallback.
     */
    private static String clean(String value, String fallback) {
        String v = value == null ? "" : value.trim();
        return v.isEmpty() ? fallback : v;
    }
}
