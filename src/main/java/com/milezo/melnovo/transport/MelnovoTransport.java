/*
 * Contract every transport shares: open, write, a timed bounded read and state. close drops
 * AutoCloseable's checked exception.
 */
package com.milezo.melnovo.transport;

/** Common byte transport. */
public interface MelnovoTransport extends AutoCloseable {
    String name();
    TransportMode mode();
    TransportState state();
    void open() throws TransportException;
    int write(byte[] data) throws TransportException;
    byte[] read(int maxLen, int timeoutMs) throws TransportException;
    @Override void close();
}
