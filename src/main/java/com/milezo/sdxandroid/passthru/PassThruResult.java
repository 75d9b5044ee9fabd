/*
 * Carries either a value with ok true and no readiness, or a readiness result with ok false and a
 * null value, so callers test ok before reading either field.
 */
package com.milezo.sdxandroid.passthru;

public final class PassThruResult<T> {
    public final boolean ok;
    public final T value;
    public final PassThruReadinessResult readiness;

    private PassThruResult(boolean ok, T value, PassThruReadinessResult readiness) {
        this.ok = ok;
        this.value = value;
        this.readiness = readiness;
    }

    public static <T> PassThruResult<T> ok(T value) {
        return new PassThruResult<>(true, value, null);
    }

    public static <T> PassThruResult<T> blocked(PassThruReadinessResult readiness) {
        return new PassThruResult<>(false, null, readiness);
    }
}
