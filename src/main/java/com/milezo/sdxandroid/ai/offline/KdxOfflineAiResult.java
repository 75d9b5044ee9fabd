package com.milezo.sdxandroid.ai.offline;

/**
 * Immutable outcome of one on-device attempt. text and internalReason are never null and always
 * trimmed.
 */
public final class KdxOfflineAiResult {

    public enum Status {
        /** On-device model produced an answer (may still need escalation). */
        ANSWERED,
        /** Offline path not usable (disabled, native lib or model file missing) — fall back to OpenAI. */
        UNAVAILABLE,
        /** Model load or inference failed, or the completion was empty. */
        FAILED
    }

    public final Status status;
    public final String text;
    /** 0..1 heuristic; estimated by {@link KdxOfflineAiQuality}. */
    public final float confidence;
    public final boolean needsEscalation;
    /**
     * Reason codes such as "model_file_missing:" followed by the path, so they may contain a
     * filesystem path.
     */
    public final String internalReason;

    private KdxOfflineAiResult(Status status,
                               String text,
                               float confidence,
                               boolean needsEscalation,
                               String internalReason) {
        this.status = status;
        this.text = text == null ? "" : text.trim();
        this.confidence = confidence;
        this.needsEscalation = needsEscalation;
        this.internalReason = internalReason == null ? "" : internalReason.trim();
    }

    public static KdxOfflineAiResult answered(String text, float confidence, boolean needsEscalation) {
        return new KdxOfflineAiResult(Status.ANSWERED, text, confidence, needsEscalation, "");
    }

    public static KdxOfflineAiResult answered(String text, float confidence, boolean needsEscalation, String reason) {
        return new KdxOfflineAiResult(Status.ANSWERED, text, confidence, needsEscalation, reason);
    }

    public static KdxOfflineAiResult unavailable(String reason) {
        // Non-answers carry confidence 0 and needsEscalation true, so shouldEscalate always
        // escalates them.
        return new KdxOfflineAiResult(Status.UNAVAILABLE, "", 0f, true, reason);
    }

    public static KdxOfflineAiResult failed(String reason) {
        return new KdxOfflineAiResult(Status.FAILED, "", 0f, true, reason);
    }

    /**
     * An ANSWERED result with blank text still counts as no answer.
     */
    public boolean hasAnswer() {
        return status == Status.ANSWERED && !text.isEmpty();
    }
}
