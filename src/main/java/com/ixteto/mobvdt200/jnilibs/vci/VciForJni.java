/*
 * Declares static native entry points for device information, J2534 node and mode setup, the
 * connection check, serial and signature reads, firmware upgrade and device close. Every call goes
 * straight to native code, and the class cannot be instantiated.
 */
package com.ixteto.mobvdt200.jnilibs.vci;

/**
 * The package name is kept for JNI method mapping.
 * The static block loads the native libraries; "Comm" is optional.
 */
public final class VciForJni {
    private VciForJni() {
    }

    static {
        // Loading runs once, when the class is first initialised. A missing library among these
        // three throws, so no native method becomes callable.
        System.loadLibrary("stlport_shared");
        System.loadLibrary("passthru");
        System.loadLibrary("j2534");
        // A failed load of this library is swallowed, so class initialisation still succeeds
        // without it.
        try { System.loadLibrary("Comm"); } catch (Throwable ignored) {}
    }

    public static native String JniGetVCIInfoPassthruVersion();

    public static native String JniGetVCIInfoFirmwareVersion();

    public static native String JniGetVCIInfoFirmwareID();

    public static native int JniSetJ2534Node(String fileName);

    public static native int JniSetJ2534Mode(int mode);

    public static native boolean JniIsJ2534Connected();

    public static native String JnigetSerial();

    public static native String JnigetRegisterPwd();

    public static native int checkDevice();

    public static native String getSerialNumber();

    public static native String getSignature();

    public static native int doUpgrade(String upgradeFileName);

    public static native int closeDevice();

    public static native String getVersionName();

}
