package com.milezo.sdxandroid.passthru;

/**
 * Gated diagnostic service result. When {@code allowed} is false, no downstream protocol
 * or vehicle TX was attempted.
 */
public final class DiagnosticResult<T> {
    public final boolean allowed;
    public final T value;
    public final PassThruReadinessResult failure;

    private DiagnosticResult(boolean allowed, T value, PassThruReadinessResult failure) {
        this.allowed = allowed;
        this.value = value;
        this.failure = failure;
    }

    /**
     * An allowed result always has a null failure, but its value may still be null.
     */
    public static <T> DiagnosticResult<T> ok(T value) {
        return new DiagnosticResult<>(true, value, null);
    }

    /**
     * A blocked result always has a null value, so check allowed before reading it.
     */
    public static <T> DiagnosticResult<T> blocked(PassThruReadinessResult failure) {
        return new DiagnosticResult<>(false, null, failure);
    }
}
