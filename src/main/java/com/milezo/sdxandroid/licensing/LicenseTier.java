/*
 * Defines the three licence scopes, each carrying the label that getTierDisplay shows.
 */
package com.milezo.sdxandroid.licensing;

/** Scope a verified License.file grants: listed models, listed brands, or every brand (multibrand app only). */
public enum LicenseTier {
    MODEL("Models"),
    BRAND("Brand"),
    PRO("PRO (FullMulti)");

    /** Name shown for the tier (LicenseGatePolicy speaks of "License tier Models"). */
    final String display;

    LicenseTier(String display) {
        this.display = display;
    }
}
