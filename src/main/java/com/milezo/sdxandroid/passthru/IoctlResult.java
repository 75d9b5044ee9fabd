/*
 * Status code and output bytes from an ioctl call; a null output becomes an empty array.
 */
package com.milezo.sdxandroid.passthru;

public final class IoctlResult {
    public final int nativeStatus;
    public final byte[] output;

    public IoctlResult(int nativeStatus, byte[] output) {
        this.nativeStatus = nativeStatus;
        this.output = output == null ? new byte[0] : output;
    }
}
