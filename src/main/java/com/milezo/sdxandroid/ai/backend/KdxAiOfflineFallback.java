/*
 * Produces the message shown when the AI service can't be reached, appending the last stored
 * summary when the config enables offline fallback and one exists. The constructor loads the
 * config and opens the report history from the application context. saveSummary writes into that
 * history, and saveError keeps the latest error in memory. Both instance message methods feed the
 * same static builder.
 */
package com.milezo.sdxandroid.ai.backend;

import android.content.Context;

/**
 * When the API fails, explain that AI is unavailable and optionally show the last cached summary.
 */
public final class KdxAiOfflineFallback {

    private final KdxAiConfig config;
    private final KdxReportHistory history;
    private String lastError = "";

    public KdxAiOfflineFallback(Context context) {
        Context app = context.getApplicationContext();
        this.config = KdxAiConfig.load(app);
        this.history = new KdxReportHistory(app);
    }

    /** Remembers a non-empty summary locally. */
    public void saveSummary(String summary) {
        if (summary == null || summary.trim().isEmpty()) return;
        // The report id is empty, so recordUpload adds no history entry and only replaces the
        // stored last summary.
        history.recordUpload("", "", summary.trim());
    }

    public void saveError(String error) {
        lastError = error == null ? "" : error.trim();
    }

    public String userMessage(KdxAiConfig cfg) {
        // A null argument falls back to the config loaded in the constructor.
        KdxAiConfig active = cfg != null ? cfg : config;
        return message(active, history, lastError);
    }

    /** Builds the unavailability message from the stored config and history. */
    public String message(String lastError) {
        return message(config, history, lastError);
    }

    public static String message(KdxAiConfig config, KdxReportHistory history, String lastError) {
        // Order of precedence: a non-empty cached summary wins when fallback is enabled. Otherwise
        // a non-blank error selects the network hint, and anything else gets the generic text.
        if (config != null && config.isOfflineFallbackEnabled() && history != null) {
            String cached = history.getLastSummary();
            if (!cached.isEmpty()) {
                return "AI is temporarily unavailable. Showing your last summary:\n\n" + cached;
            }
        }
        if (lastError != null && !lastError.trim().isEmpty()) {
            return "AI is temporarily unavailable. Check network connection and try again.";
        }
        return "AI is temporarily unavailable. Reports and AI features need network access.";
    }

    public static String shortToast(KdxAiStatus status) {
        if (status == KdxAiStatus.ONLINE) return "AI: Active";
        if (status == KdxAiStatus.OFFLINE) return "AI: Offline";
        return "AI unavailable";
    }
}
