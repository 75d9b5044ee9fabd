/*
 * Forwards USB transport callbacks from the sm2lib native library to MelnovoTransportCallbackHost,
 * passing the USB kind. Registration works like the Bluetooth bridge: a lock-guarded flag lets
 * nativeRegister run once until unregisterNative clears it. open ignores its ByteBuffer, and getFd
 * returns the host's file descriptor without naming a kind.
 */
package com.melnovo.sm2lib;

import com.milezo.sdxandroid.melnovo.engine.MelnovoTransportCallbackHost;

import java.nio.ByteBuffer;

public final class AndroidUsb1 {
    private static boolean isLibRegistered = false;

    public static synchronized void registerNative() {
        if (isLibRegistered) {
            return;
        }
        nativeRegister();
        // The flag is set only after nativeRegister succeeds, so a failed attempt can be retried.
        isLibRegistered = true;
    }

    public static synchronized void unregisterNative() {
        if (!isLibRegistered) {
            return;
        }
        nativeUnregister();
        isLibRegistered = false;
    }

    private static native void nativeRegister();

    private static native void nativeUnregister();

    /**
     * The onDataEvent buffer is not read or kept; only the USB kind reaches the host.
     */
    public int nativeCb_open(ByteBuffer onDataEvent) {
        return MelnovoTransportCallbackHost.open(MelnovoTransportCallbackHost.Kind.USB);
    }

    public int nativeCb_reconnect() {
        return MelnovoTransportCallbackHost.reconnect(MelnovoTransportCallbackHost.Kind.USB);
    }

    public int nativeCb_getFd() {
        // Takes no kind, so the host alone decides which descriptor this is.
        return MelnovoTransportCallbackHost.fileDescriptor();
    }

    public void nativeCb_close() {
        MelnovoTransportCallbackHost.close(MelnovoTransportCallbackHost.Kind.USB);
    }

    public void nativeCb_disconnect() {
        // Same effect as nativeCb_close: both close the host's USB link.
        MelnovoTransportCallbackHost.close(MelnovoTransportCallbackHost.Kind.USB);
    }

    //////////////////////////////////////////////////////////////
    // System
    //////////////////////////////////////////////////////////////
    static {
        System.loadLibrary("com.melnovo.sm2lib");
    }
}
