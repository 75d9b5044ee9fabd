/*
 * Persists three on/off assistant preferences in one private SharedPreferences file, each reading
 * false until set. Readiness questions are answered by combining backend-proxy mode with state
 * read from a KdxAiConfig.
 */
package com.milezo.sdxandroid.ai;

import android.content.Context;
import android.content.SharedPreferences;

import com.milezo.sdxandroid.ai.backend.KdxAiConfig;

/** Local persistence for AI assistant preferences. */
public final class AiAssistantSettings {

    private static final String PREFS = "kdiag_ai_assistant";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_ACTION_CONTROL = "action_control";
    private static final String KEY_FEEDBACK_COLLECTION = "feedback_collection";

    private final SharedPreferences prefs;

    public AiAssistantSettings(Context context) {
        // Uses the application context so the instance does not hold an Activity. Every instance
        // opened on PREFS shares the same stored values.
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public boolean isEnabled() {
        return prefs.getBoolean(KEY_ENABLED, false);
    }

    public void setEnabled(boolean enabled) {
        // apply() updates the in-memory value at once and writes to disk in the background, so an
        // immediate read sees the new value.
        prefs.edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    public boolean isActionControlEnabled() {
        return prefs.getBoolean(KEY_ACTION_CONTROL, false);
    }

    public void setActionControlEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_ACTION_CONTROL, enabled).apply();
    }

    public boolean isFeedbackCollectionEnabled() {
        return prefs.getBoolean(KEY_FEEDBACK_COLLECTION, false);
    }

    public void setFeedbackCollectionEnabled(boolean enabled) {
        prefs.edit().putBoolean(KEY_FEEDBACK_COLLECTION, enabled).apply();
    }

    public boolean hasEmbeddedApiKey() {
        return false;
    }

    /** True when the backend proxy is used and upload credentials are present. */
    public boolean isConfiguredForUse(KdxAiConfig config) {
        // A null config stops at usesBackendProxy, so hasUploadCredentials is never called on
        // null.
        return usesBackendProxy(config) && config.hasUploadCredentials();
    }

    /** True when the backend proxy is used and the backend is ready. */
    public boolean isConfigured(KdxAiConfig config) {
        return usesBackendProxy(config) && config.isBackendReady();
    }

    public boolean usesBackendProxy(KdxAiConfig config) {
        return config != null && config.isBackendProxy();
    }

}
