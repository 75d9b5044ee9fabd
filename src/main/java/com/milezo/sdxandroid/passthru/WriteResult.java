/*
 * Immutable holder for the requested count, written count and native status, stored unchecked.
 */
package com.milezo.sdxandroid.passthru;

public final class WriteResult {
    public final int requested;
    public final int written;
    public final int nativeStatus;

    public WriteResult(int requested, int written, int nativeStatus) {
        this.requested = requested;
        this.written = written;
        this.nativeStatus = nativeStatus;
    }
}
