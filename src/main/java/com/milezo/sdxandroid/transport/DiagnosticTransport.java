/*
 * Contract for a diagnostic adapter: detect it, open a channel, exchange payloads within a
 * timeout, then close.
 */
package com.milezo.sdxandroid.transport;

public interface DiagnosticTransport {
    AdapterInfo detect() throws Exception;
    void openSafeChannel(String route, String protocol, int baudOrBitrate) throws Exception;
    byte[] sendAndReceive(byte[] payload, int timeoutMs) throws Exception;
    void close();
}
