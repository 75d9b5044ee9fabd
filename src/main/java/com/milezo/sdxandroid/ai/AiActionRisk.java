/*
 * Grades an AI-proposed action by how far it reaches, so callers can tell from the grade whether
 * the technician must confirm before it runs.
 */
package com.milezo.sdxandroid.ai;

import java.util.Locale;

public enum AiActionRisk {
    READ_ONLY, WORKSHOP, VEHICLE_WRITE;

    /** WORKSHOP and VEHICLE_WRITE actions wait for the technician to tap Allow. */
    public boolean requiresUserAllow() {
        return this != READ_ONLY;
    }

    /** Case-insensitive name; null, blank or unknown text gives WORKSHOP. */
    public static AiActionRisk fromString(String value) {
        // Locale.US keeps upper-casing stable on every device locale, so "vehicle_write" still
        // finds VEHICLE_WRITE.
        String name = value == null ? "" : value.trim().toUpperCase(Locale.US);
        for (AiActionRisk risk : values()) {
            if (risk.name().equals(name)) {
                return risk;
            }
        }
        return WORKSHOP;
    }
}
