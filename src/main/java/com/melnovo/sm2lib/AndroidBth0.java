/*
 * Forwards Bluetooth transport callbacks from the sm2lib native library to
 * MelnovoTransportCallbackHost, passing the BLUETOOTH kind each time. The static initializer loads
 * the library when the class is first initialized, so the native methods are bound before any of
 * them runs. registerNative and unregisterNative toggle native registration under the class lock.
 * The mac argument to open is ignored, and close and disconnect both close the host's Bluetooth
 * link.
 */
package com.melnovo.sm2lib;

import com.milezo.sdxandroid.melnovo.engine.MelnovoTransportCallbackHost;

public final class AndroidBth0 {
    /**
     * Read and written only inside the synchronized static methods, so repeated registerNative
     * calls reach nativeRegister once until unregisterNative runs.
     */
    private static boolean isLibRegistered = false;

    public static synchronized void registerNative() {
        if (isLibRegistered) {
            return;
        }
        nativeRegister();
        // Set only after nativeRegister returns, so if it throws the flag stays false and a later
        // call tries again.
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

    // native calls
    public int nativeCb_open(long mac) {
        // The mac value is not used; the host picks the link from the kind alone.
        return MelnovoTransportCallbackHost.open(MelnovoTransportCallbackHost.Kind.BLUETOOTH);
    }

    public int nativeCb_request(byte[] buffer) {
        return MelnovoTransportCallbackHost.requestBluetooth(buffer);
    }

    public int nativeCb_reconnect() {
        return MelnovoTransportCallbackHost.reconnect(MelnovoTransportCallbackHost.Kind.BLUETOOTH);
    }

    public void nativeCb_close() {
        MelnovoTransportCallbackHost.close(MelnovoTransportCallbackHost.Kind.BLUETOOTH);
    }

    public void nativeCb_disconnect() {
        MelnovoTransportCallbackHost.close(MelnovoTransportCallbackHost.Kind.BLUETOOTH);
    }

    public void nativeCb_setAlwaysTurnOffBluetooth(boolean turnOff) {
        // no-op
    }

    public void nativeCb_enterSleep() {
        // no-op
    }

    //////////////////////////////////////////////////////////////
    // System
    //////////////////////////////////////////////////////////////
    static {
        // If the library cannot be found, UnsatisfiedLinkError is thrown here and class
        // initialization fails.
        System.loadLibrary("com.melnovo.sm2lib");
    }
}
