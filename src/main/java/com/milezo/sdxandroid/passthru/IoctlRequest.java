/*
 * Ioctl id plus input bytes; a null input is replaced with an empty array.
 */
package com.milezo.sdxandroid.passthru;

public final class IoctlRequest {
    public final int ioctlId;
    public final byte[] input;

    public IoctlRequest(int ioctlId, byte[] input) {
        this.ioctlId = ioctlId;
        this.input = input == null ? new byte[0] : input;
    }
}
