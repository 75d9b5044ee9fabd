/*
 * Immutable channel settings whose constructor fills defaults: a null or blank protocol becomes
 * ISO15765, and a zero or negative rate becomes 500000.
 */
package com.milezo.sdxandroid.passthru;

public final class ChannelConfig {
    public final String protocol;
    public final int baudOrBitrate;
    public final int flags;

    public ChannelConfig(String protocol, int baudOrBitrate, int flags) {
        this.protocol = protocol == null || protocol.trim().isEmpty() ? "ISO15765" : protocol.trim();
        this.baudOrBitrate = baudOrBitrate > 0 ? baudOrBitrate : 500000;
        this.flags = flags;
    }
}
