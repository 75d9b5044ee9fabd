/*
 * Checked exception with a message and, optionally, the underlying cause of a transport failure.
 */
package com.milezo.melnovo.transport;

/** Failure of a Melnovo VCI transport: open, write, read or close. */
public class TransportException extends Exception {

    public TransportException(String message) {
        super(message);
    }

    public TransportException(String message, Throwable cause) {
        super(message, cause);
    }
}
