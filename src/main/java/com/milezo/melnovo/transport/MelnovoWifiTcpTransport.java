/*
 * Connects a TCP socket to the configured Wi-Fi host and port and exchanges raw bytes over its
 * streams. When a context is given, the socket comes from VciWifiNetworkHelper; otherwise it is a
 * plain Socket. open() must succeed first. Read and write failures set ERROR, which close() keeps,
 * while read timeouts only give an empty array.
 */
package com.milezo.melnovo.transport;

import android.content.Context;

import com.milezo.sdxandroid.net.VciWifiNetworkHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public final class MelnovoWifiTcpTransport implements MelnovoTransport {
    /**
     * Null when built through the config-only constructor, and then open() uses a plain Socket.
     */
    private final Context appContext;
    private final MelnovoTransportConfig config;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private TransportState state = TransportState.DISCONNECTED;

    public MelnovoWifiTcpTransport(MelnovoTransportConfig config) {
        this(null, config);
    }

    public MelnovoWifiTcpTransport(Context context, MelnovoTransportConfig config) {
        this.appContext = context == null ? null : context.getApplicationContext();
        this.config = config;
    }

    @Override public String name() { return "Melnovo Wi-Fi TCP"; }
    @Override public TransportMode mode() { return TransportMode.WIFI_TCP; }
    @Override public TransportState state() { return state; }

    @Override
    public synchronized void open() throws TransportException {
        close();
        state = TransportState.CONNECTING;
        try {
            socket = appContext != null
                    ? VciWifiNetworkHelper.openVciSocket(appContext, config.wifiHost, config.wifiPort, config.connectTimeoutMs)
                    : new Socket();
            // The helper may already return a connected socket, so connect() runs only when it has
            // not connected yet.
            if (!socket.isConnected()) socket.connect(new InetSocketAddress(config.wifiHost, config.wifiPort), config.connectTimeoutMs);
            socket.setTcpNoDelay(true);
            // This is the default read timeout; read() sets its own timeout on every call.
            socket.setSoTimeout(config.readTimeoutMs);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            state = TransportState.CONNECTED;
        } catch (IOException e) {
            // ERROR is set before close() so that close() does not overwrite it with DISCONNECTED.
            state = TransportState.ERROR;
            close();
            throw new TransportException("Wi-Fi TCP open failed for " + config.wifiHost + ":" + config.wifiPort, e);
        }
    }

    @Override
    public synchronized int write(byte[] data) throws TransportException {
        ensureOpen();
        try {
            if (data != null) {
                out.write(data);
                out.flush();
            }
            // OutputStream.write sends the whole array or throws, so the full length is reported;
            // null gives 0.
            return data == null ? 0 : data.length;
        } catch (IOException e) {
            state = TransportState.ERROR;
            throw new TransportException("Wi-Fi TCP write failed", e);
        }
    }

    @Override
    public synchronized byte[] read(int maxLen, int timeoutMs) throws TransportException {
        ensureOpen();
        if (maxLen <= 0) return new byte[0];
        try {
            // A timeoutMs of 0 or less falls back to config.readTimeoutMs.
            socket.setSoTimeout(timeoutMs > 0 ? timeoutMs : config.readTimeoutMs);
            ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(maxLen, 4096));
            byte[] buffer = new byte[Math.min(maxLen, 4096)];
            // Does one read that returns as soon as any bytes arrive, at most 4096 of them; end of
            // stream (-1) gives an empty array, the same as a timeout.
            int r = in.read(buffer, 0, buffer.length);
            if (r > 0) bos.write(buffer, 0, r);
            return bos.toByteArray();
        } catch (SocketTimeoutException ignored) {
            return new byte[0];
        } catch (IOException e) {
            state = TransportState.ERROR;
            throw new TransportException("Wi-Fi TCP read failed", e);
        }
    }

    @Override
    public synchronized void close() {
        try { if (in != null) in.close(); } catch (IOException ignored) {}
        try { if (out != null) out.close(); } catch (IOException ignored) {}
        try { if (socket != null) socket.close(); } catch (IOException ignored) {}
        in = null;
        out = null;
        socket = null;
        if (state != TransportState.ERROR) state = TransportState.DISCONNECTED;
    }

    private void ensureOpen() throws TransportException {
        // Checks the socket rather than state, so an ERROR set by a failed read or write does not
        // by itself block later calls.
        if (socket == null || !socket.isConnected() || socket.isClosed()) throw new TransportException("Wi-Fi TCP transport is not connected");
    }
}
