/*
 * Records how an entry point's presence was established, or why it was not.
 */
package com.milezo.sdxandroid.passthru;

public enum EntryPointValidationStatus {
    CONFIRMED_STATIC,
    CONFIRMED_RUNTIME,
    INFERRED_REQUIRES_RUNTIME_VALIDATION,
    NOT_FOUND,
    BLOCKED_BY_PROTECTION
}
