/*
 * Reads the AI service settings from a bundled JSON asset into an immutable object that
 * KdxAiClient and KdxAiSessionManager query. load() falls back to an empty JSON object on any read
 * or parse failure, so every field takes its default and callers always get a usable object. The
 * endpoint is kept without trailing slashes, so callers append paths that start with "/". Backend
 * readiness is derived from the proxy flag and the endpoint. The credential check is passed on to
 * KdxAiSessionManager.
 */
package com.milezo.sdxandroid.ai.backend;

import android.content.Context;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * Service AI settings from the bundled kdx_ai_config.json (keys prefixed "ai_"). A missing
 * asset, key or bad JSON gives the defaults: backend proxy with no endpoint, hybrid off.
 */
public class KdxAiConfig {
    private static final String ASSET = "kdx_ai_config.json";

    private final String endpoint;
    private final boolean backendProxy;
    private final boolean hybridEnabled;
    private final boolean hybridMergeEnabled;
    private final boolean directOpenAiOnly;
    private final boolean offlineFallbackEnabled;
    private final boolean offlineNativeEnabled;
    private final String offlineModelPath;
    private final String offlineModelAsset;
    private final int offlineMaxTokens;
    private final float offlineTemperature;
    private final int offlineThreads;
    private final int offlineContextTokens;
    private final float offlineMinConfidence;
    private final int offlineMinAnswerChars;

    /**
     * Each opt call gives its default when the key is missing or cannot be converted. The defaults
     * are: proxy on, hybrid off, merge on, direct-only off, offline fallback and native on, 256
     * tokens, temperature 0.2, 2 threads, 2048 context tokens, confidence 0.55 and 80 answer
     * characters.
     */
    private KdxAiConfig(JSONObject json) {
        endpoint = trimSlash(json.optString("ai_endpoint", ""));
        backendProxy = json.optBoolean("ai_backend_proxy", true);
        hybridEnabled = json.optBoolean("ai_hybrid_enabled", false);
        hybridMergeEnabled = json.optBoolean("ai_hybrid_merge", true);
        directOpenAiOnly = json.optBoolean("ai_direct_only", false);
        offlineFallbackEnabled = json.optBoolean("ai_offline_fallback", true);
        offlineNativeEnabled = json.optBoolean("ai_offline_native", true);
        offlineModelPath = json.optString("ai_offline_model_path", "").trim();
        offlineModelAsset = json.optString("ai_offline_model_asset", "").trim();
        offlineMaxTokens = json.optInt("ai_offline_max_tokens", 256);
        // optDouble yields a double, and the cast narrows it to the float the getter exposes.
        offlineTemperature = (float) json.optDouble("ai_offline_temperature", 0.2);
        offlineThreads = json.optInt("ai_offline_threads", 2);
        offlineContextTokens = json.optInt("ai_offline_context_tokens", 2048);
        offlineMinConfidence = (float) json.optDouble("ai_offline_min_confidence", 0.55);
        offlineMinAnswerChars = json.optInt("ai_offline_min_answer_chars", 80);
    }

    public static KdxAiConfig load(Context context) {
        // try-with-resources closes the asset stream even when parsing throws.
        try (InputStream in = context.getAssets().open(ASSET)) {
            return fromJson(new JSONObject(KdxAiSessionManager.readStream(in)));
        } catch (Exception ignored) {
            return fromJson(new JSONObject());
        }
    }

    /** The settings object load() reads; the same keys as the asset. */
    public static KdxAiConfig fromJson(JSONObject json) {
        // A null argument is treated as an empty object, so fromJson(null) also gives the
        // defaults.
        return new KdxAiConfig(json != null ? json : new JSONObject());
    }

    /** Service base URL without a trailing slash, or empty when not configured. */
    public String getEndpoint() {
        return endpoint;
    }

    public boolean isBackendProxy() {
        return backendProxy;
    }

    /** A session token can be asked for: endpoint set and an active signed license. */
    public boolean hasUploadCredentials() {
        // The decision is made in KdxAiSessionManager; this object only passes itself.
        return KdxAiSessionManager.hasCredentialSource(this);
    }

    /** Backend proxy with a configured endpoint. */
    public boolean isBackendReady() {
        // A proxy flag with no endpoint is not ready, so the default settings, which have no
        // endpoint, give false.
        return backendProxy && !endpoint.isEmpty();
    }

    public boolean isHybridEnabled() {
        return hybridEnabled;
    }

    public boolean isHybridMergeEnabled() {
        return hybridMergeEnabled;
    }

    public boolean isDirectOpenAiOnly() {
        return directOpenAiOnly;
    }

    public boolean isOfflineFallbackEnabled() {
        return offlineFallbackEnabled;
    }

    public boolean isOfflineNativeEnabled() {
        return offlineNativeEnabled;
    }

    public String getOfflineModelPath() {
        return offlineModelPath;
    }

    public String getOfflineModelAsset() {
        return offlineModelAsset;
    }

    public int getOfflineMaxTokens() {
        return offlineMaxTokens;
    }

    public float getOfflineTemperature() {
        return offlineTemperature;
    }

    public int getOfflineThreads() {
        return offlineThreads;
    }

    public int getOfflineContextTokens() {
        return offlineContextTokens;
    }

    public float getOfflineMinConfidence() {
        return offlineMinConfidence;
    }

    public int getOfflineMinAnswerChars() {
        return offlineMinAnswerChars;
    }

    private static String trimSlash(String value) {
        String out = value == null ? "" : value.trim();
        // Every trailing slash is removed, not only one: "x//" becomes "x". A value made only of
        // slashes becomes empty, which isBackendReady treats as unconfigured.
        while (out.endsWith("/")) {
            out = out.substring(0, out.length() - 1);
        }
        return out;
    }
}
