/*
 * Forwards Wi-Fi transport callbacks from the sm2lib native library to
 * MelnovoTransportCallbackHost, passing the WIFI kind. A lock-guarded flag lets nativeRegister run
 * once until unregisterNative clears it. open ignores all four of its arguments. connect goes
 * through the host's reconnect, so a first connection and a reconnection take the same path.
 * findIPV4ByMac is a static native method, so callers need no instance.
 */
package com.melnovo.sm2lib;

import com.milezo.sdxandroid.melnovo.engine.MelnovoTransportCallbackHost;

public final class AndroidWifi0 {

    private static boolean isLibRegistered = false;

    public static synchronized void registerNative() {
        if (isLibRegistered) {
            return;
        }
        nativeRegister();
        // The flag is set only after nativeRegister returns, so a failed attempt can be retried.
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
     * Implemented in the loaded library; this class declares it but gives it no Java body.
     */
    public static native int findIPV4ByMac(long mac);

    // native calls
    public int nativeCb_open(int alwaysLaunchWifi, long mac, int defaultIP, int defaultPort) {
        return MelnovoTransportCallbackHost.open(MelnovoTransportCallbackHost.Kind.WIFI);
    }

    public int nativeCb_connect() {
        return MelnovoTransportCallbackHost.reconnect(MelnovoTransportCallbackHost.Kind.WIFI);
    }

    public int nativeCb_getIPV4Address() {
        // The int comes from the host unchanged; nothing here checks or converts it.
        return MelnovoTransportCallbackHost.wifiIpv4Address();
    }

    public void nativeCb_close() {
        MelnovoTransportCallbackHost.close(MelnovoTransportCallbackHost.Kind.WIFI);
    }

    public void nativeCb_disconnect() {
        // Same effect as nativeCb_close: both close the host's Wi-Fi link.
        MelnovoTransportCallbackHost.close(MelnovoTransportCallbackHost.Kind.WIFI);
    }

    /**
     * The turnOff flag is ignored.
     */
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
        System.loadLibrary("com.melnovo.sm2lib");
    }
}
