/*
 * Answers a system and user prompt with a GGUF model run through the native bridge, returning a
 * result that says whether the on-device answer stands, should be escalated, or could not be
 * produced. ask passes a chain of gates (config flags, library present, model path resolved, file
 * of at least 1024 bytes), loads or reuses the native model, runs one completion and scores it
 * with KdxOfflineAiQuality. The static appContext, modelLoaded and loadedModelPath are shared by
 * every call, and init must run first for relative paths, bundled assets or the default file to
 * resolve. ask and releaseModel are synchronized on the class, so loading, inference and release
 * never overlap.
 */
package com.milezo.sdxandroid.ai.offline;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.milezo.sdxandroid.ai.backend.KdxAiConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * On-device master model slot: runs a GGUF model through the native library.
 * Resolves the model from the configured path, a bundled asset (copied on first use)
 * or the default location in the app files directory.
 */
public final class KdxOfflineAiEngine {

    private static final String TAG = "KdxOfflineAi";

    /**
     * Set only by init; while it is null, resolveModelPath can return only an absolute configured
     * path.
     */
    private static volatile Context appContext;
    /**
     * modelLoaded and loadedModelPath describe what the native side holds; they are cleared
     * together on release and set together after a load.
     */
    private static volatile boolean modelLoaded;
    private static volatile String loadedModelPath = "";

    private KdxOfflineAiEngine() {
    }

    /**
     * Stores the application context of the given one; a null context leaves any earlier value in
     * place.
     */
    public static void init(Context context) {
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        Log.i(TAG, "offline engine init: nativeLibraryLoaded=" + KdxOfflineAiNative.isLoaded());
    }

    /**
     * On-device slot attempt; app may fall back to OpenAI when unavailable or low quality. Calls
     * run one at a time, so no thread releases or reloads the native model while another uses it.
     */
    public static synchronized KdxOfflineAiResult ask(KdxAiConfig config,
                                                      String systemPrompt,
                                                      String userPrompt) {
        // Gates run from config flags to the filesystem, and each returns UNAVAILABLE with its own
        // reason before any native work starts.
        if (config == null || !config.isHybridEnabled() || config.isDirectOpenAiOnly()) {
            return unavailable("hybrid_disabled");
        }
        if (!config.isOfflineNativeEnabled()) {
            return unavailable("native_disabled");
        }
        if (!KdxOfflineAiNative.isLoaded()) {
            return unavailable("native_library_missing");
        }
        String modelPath = resolveModelPath(config);
        if (modelPath.isEmpty()) {
            return unavailable("model_path_missing");
        }
        File modelFile = new File(modelPath);
        if (!modelFile.isFile() || modelFile.length() < 1024) {
            return unavailable("model_file_missing:" + modelPath);
        }
        try {
            ensureModelLoaded(config, modelPath);
            if (!modelLoaded) {
                return failed("model_load_failed:" + modelPath);
            }
            long started = System.currentTimeMillis();
            String raw = KdxOfflineAiNative.nativeComplete(
                    safe(systemPrompt),
                    safe(userPrompt),
                    config.getOfflineMaxTokens(),
                    config.getOfflineTemperature());
            if (raw == null || raw.trim().isEmpty()) {
                return failed("empty_completion");
            }
            // Confidence is scored first and then fed to shouldEscalate through a provisional
            // result built with needsEscalation false, so the verdict comes from the text,
            // confidence and prompt alone.
            float confidence = KdxOfflineAiQuality.estimateConfidence(raw);
            boolean escalate = KdxOfflineAiQuality.shouldEscalate(
                    config,
                    KdxOfflineAiResult.answered(raw, confidence, false),
                    userPrompt);
            Log.i(TAG, "offline master ANSWERED chars=" + raw.trim().length()
                    + " confidence=" + String.format(Locale.US, "%.2f", confidence)
                    + " escalate=" + escalate
                    + " ms=" + (System.currentTimeMillis() - started));
            return KdxOfflineAiResult.answered(raw, confidence, escalate);
        } catch (OutOfMemoryError oom) {
            releaseModelQuietly();
            return failed("oom");
        } catch (Exception ex) {
            // Any other exception becomes a FAILED result whose reason is the exception's simple
            // class name.
            return failed(ex.getClass().getSimpleName());
        }
    }

    public static synchronized void releaseModel() {
        releaseModelQuietly();
    }

    private static void ensureModelLoaded(KdxAiConfig config, String modelPath) {
        // The loaded model is reused only when the path matches exactly; any other path releases
        // the current model before loading.
        if (modelLoaded && modelPath.equals(loadedModelPath)) {
            return;
        }
        releaseModelQuietly();
        Log.i(TAG, "loading GGUF model: " + modelPath
                + " ctx=" + config.getOfflineContextTokens()
                + " threads=" + Math.max(1, config.getOfflineThreads()));
        // The thread count is floored at 1, so a zero or negative setting still loads with one
        // thread; on failure the stored path is cleared, so the next ask tries the load again.
        boolean ok = KdxOfflineAiNative.nativeLoadModel(
                modelPath,
                config.getOfflineContextTokens(),
                Math.max(1, config.getOfflineThreads()));
        modelLoaded = ok;
        loadedModelPath = ok ? modelPath : "";
        Log.i(TAG, "GGUF model load " + (ok ? "OK" : "FAILED") + ": " + modelPath);
    }

    private static void releaseModelQuietly() {
        // Without the library the native call would throw UnsatisfiedLinkError, so release is
        // skipped; otherwise the flags are cleared even when the native release throws.
        if (!KdxOfflineAiNative.isLoaded()) {
            return;
        }
        try {
            KdxOfflineAiNative.nativeReleaseModel();
        } catch (Exception ignored) {
            // ignore
        }
        modelLoaded = false;
        loadedModelPath = "";
    }

    /** Filesystem path to a runnable GGUF, or empty. */
    static String resolveModelPath(KdxAiConfig config) {
        if (config == null) {
            return "";
        }
        // Order of choice is configured path, then bundled asset, then
        // files/offline-ai/master.gguf; a configured path is returned without checking that it
        // exists, so a missing file there makes ask report model_file_missing instead of trying
        // the asset.
        String path = safe(config.getOfflineModelPath());
        if (!path.isEmpty()) {
            // A leading slash or a drive-letter form such as C:\models\m.gguf counts as absolute;
            // anything else, such as models/m.gguf, is taken relative to the app files directory.
            if (path.startsWith("/") || path.matches("(?i)[a-z]:\\\\.*")) {
                return path;
            }
            if (appContext != null) {
                return new File(appContext.getFilesDir(), path).getAbsolutePath();
            }
        }
        String asset = safe(config.getOfflineModelAsset());
        if (!asset.isEmpty() && appContext != null) {
            String copied = ensureAssetModelCopied(asset);
            if (!copied.isEmpty()) {
                return copied;
            }
        }
        if (appContext != null) {
            File defaultGguf = new File(appContext.getFilesDir(), "offline-ai/master.gguf");
            if (defaultGguf.isFile()) {
                return defaultGguf.getAbsolutePath();
            }
        }
        return "";
    }

    private static String ensureAssetModelCopied(String assetName) {
        try {
            File outDir = new File(appContext.getFilesDir(), "offline-ai");
            if (!outDir.isDirectory() && !outDir.mkdirs()) {
                Log.w(TAG, "cannot create offline-ai dir: " + outDir);
                return "";
            }
            // Only the last name component of the asset is kept, so asset models/m.gguf lands at
            // offline-ai/m.gguf; an existing copy over 1024 bytes is reused without reading the
            // asset again.
            File dst = new File(outDir, new File(assetName).getName());
            if (dst.isFile() && dst.length() > 1024) {
                return dst.getAbsolutePath();
            }
            AssetManager am = appContext.getAssets();
            long copied = 0;
            // The copy is written beside the model and renamed only when complete, so a copy cut
            // short is never taken for the model.
            File part = new File(outDir, dst.getName() + ".part");
            try (InputStream in = am.open(assetName);
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    copied += n;
                }
            }
            if (part.length() < 1024) {
                Log.w(TAG, "asset model copy produced empty file: " + assetName);
                return "";
            }
            // A failed rename is thrown into the catch below, which logs it and returns an empty
            // path like every other copy failure.
            if (!part.renameTo(dst)) {
                throw new IOException("cannot rename " + part + " to " + dst);
            }
            Log.i(TAG, "copied bundled model asset '" + assetName + "' -> " + dst
                    + " (" + copied + " bytes)");
            return dst.getAbsolutePath();
        } catch (Exception ex) {
            Log.w(TAG, "asset model '" + assetName + "' not available: " + ex.getMessage());
            return "";
        }
    }

    private static KdxOfflineAiResult unavailable(String reason) {
        Log.i(TAG, "offline master unavailable: " + reason + " — using OpenAI fallback");
        return KdxOfflineAiResult.unavailable(reason);
    }

    private static KdxOfflineAiResult failed(String reason) {
        Log.w(TAG, "offline master failed: " + reason + " — using OpenAI fallback");
        return KdxOfflineAiResult.failed(reason);
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
