/*
 * Binds the four native entry points and loads the library once, when the class is first
 * initialized. A missing library leaves LIB_LOADED false instead of failing class initialization,
 * so callers check isLoaded before any native call.
 */
package com.milezo.sdxandroid.ai.offline;

import android.util.Log;

/**
 * JNI for libkdx_offline_ai.so; a missing library is tolerated and reported by {@link #isLoaded()}.
 */
final class KdxOfflineAiNative {

    static final String TAG = "KdxOfflineAi";

    private static final boolean LIB_LOADED;

    static {
        boolean ok;
        try {
            System.loadLibrary("kdx_offline_ai");
            ok = true;
            Log.i(TAG, "native library libkdx_offline_ai.so loaded — on-device master model available");
        } catch (UnsatisfiedLinkError e) {
            ok = false;
            Log.w(TAG, "native library libkdx_offline_ai.so NOT bundled (" + e.getMessage()
                    + ") — offline master disabled, OpenAI-only fallback active. "
                    + "Rebuild with -PkdxOfflineNative=true to enable on-device inference.");
        }
        LIB_LOADED = ok;
    }

    private KdxOfflineAiNative() {
    }

    static boolean isLoaded() {
        return LIB_LOADED;
    }

    static native boolean nativeLoadModel(String modelPath, int contextTokens, int threads);

    static native void nativeReleaseModel();

    static native boolean nativeIsModelLoaded();

    static native String nativeComplete(String systemPrompt, String userPrompt, int maxTokens, float temperature);
}
