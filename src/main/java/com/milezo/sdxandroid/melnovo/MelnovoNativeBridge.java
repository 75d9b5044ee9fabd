/*
 * Loads four native libraries in a fixed order the first time it is asked, remembers success in a
 * static flag and logs the outcome to the given TxRxLog.
 */
package com.milezo.sdxandroid.melnovo;

import com.milezo.sdxandroid.transport.TxRxLog;

/** Loads the Melnovo engine libraries once per process. */
public final class MelnovoNativeBridge {

    private static final String[] LIBRARIES = {
        "com.melnovo.sm2lib",
        "com.melnovo.plxlib",
        "com.melnovo.hklib",
        "com.melnovo.smandroid"
    };

    /**
     * Guarded by the class lock through the synchronized method. It is set only after all four
     * loads succeed, so a partial failure leaves it false and the next call retries from the first
     * library.
     */
    private static boolean loaded;

    private MelnovoNativeBridge() {}

    /** True once all engine libraries are loaded; a failure is logged and reported as false. */
    public static synchronized boolean ensureLoaded(TxRxLog log, String provider, String mode) {
        if (loaded) {
            return true;
        }
        try {
            for (String library : LIBRARIES) {
                System.loadLibrary(library);
            }
            loaded = true;
            if (log != null) {
                log.add("VCI", "[VCI: " + provider + "][" + mode + "][NATIVE] engine libraries loaded");
            }
            return true;
        } catch (Throwable t) {
            if (log != null) {
                log.add("ERR", "[VCI: " + provider + "][" + mode + "][NATIVE] " + t.getClass().getSimpleName()
                    + ": " + t.getMessage());
            }
            return false;
        }
    }
}
