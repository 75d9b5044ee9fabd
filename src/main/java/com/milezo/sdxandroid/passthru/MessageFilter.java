/*
 * Holds the mask, pattern and flow-control messages as given; unlike the ioctl types, null values
 * are kept as null.
 */
package com.milezo.sdxandroid.passthru;

public final class MessageFilter {
    public final PassThruMessage mask;
    public final PassThruMessage pattern;
    public final PassThruMessage flowControl;

    public MessageFilter(PassThruMessage mask, PassThruMessage pattern, PassThruMessage flowControl) {
        this.mask = mask;
        this.pattern = pattern;
        this.flowControl = flowControl;
    }
}
