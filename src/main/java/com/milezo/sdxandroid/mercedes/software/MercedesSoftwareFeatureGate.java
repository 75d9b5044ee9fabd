/*
 * Decides whether the Mercedes ECU software finder may be used: the app build must allow Mercedes,
 * the chosen brand must be Mercedes, and the license must be active. blockedReason checks the same
 * conditions in the same order to pick its message, and normalizeQueryToken tidies a query string.
 */
package com.milezo.sdxandroid.mercedes.software;

import android.content.Context;

import com.milezo.sdxandroid.licensing.LicenseManager;

import java.util.Locale;

/** Mercedes-only ECU software finder gate for Android. */
public final class MercedesSoftwareFeatureGate {
    public static final String MERCEDES_BRAND_ID = "mercedes";
    public static final String BLOCKED_BRAND_MESSAGE = "ECU Software Finder is available for Mercedes-Benz only.";

    private MercedesSoftwareFeatureGate() {
    }

    /** True unless the app is a single-brand build whose sdx_brand_id is not Mercedes. */
    public static boolean isMercedesFlavorApp(Context context) {
        if (context == null) {
            return false;
        }
        try {
            // A build without the single-brand flag resource, or with that flag set to false,
            // counts as allowing Mercedes.
            int id = context.getResources().getIdentifier("sdx_single_brand", "bool", context.getPackageName());
            if (id == 0) {
                return true;
            }
            if (!context.getResources().getBoolean(id)) {
                return true;
            }
            int brandIdRes = context.getResources().getIdentifier("sdx_brand_id", "string", context.getPackageName());
            // A single-brand build that lacks a brand id resource is treated as non-Mercedes.
            if (brandIdRes == 0) {
                return false;
            }
            return MERCEDES_BRAND_ID.equalsIgnoreCase(context.getString(brandIdRes).trim());
        } catch (Exception ignored) {
        }
        return false;
    }

    /** Enabled only for Mercedes APK + Mercedes brand selected + active license. */
    public static boolean allowsSoftwareFinder(
            Context context, String selectedBrandId, LicenseManager license) {
        if (!isMercedesFlavorApp(context)) {
            return false;
        }
        if (selectedBrandId == null || !MERCEDES_BRAND_ID.equalsIgnoreCase(selectedBrandId.trim())) {
            return false;
        }
        return license != null && license.isActive();
    }

    public static String blockedReason(Context context, String selectedBrandId, LicenseManager license) {
        if (!isMercedesFlavorApp(context)) {
            return "ECU Software Finder is not included in this app variant.";
        }
        if (selectedBrandId == null || !MERCEDES_BRAND_ID.equalsIgnoreCase(selectedBrandId.trim())) {
            return BLOCKED_BRAND_MESSAGE;
        }
        if (license == null || !license.isActive()) {
            return "Mercedes ECU Software Finder requires an active license.";
        }
        return BLOCKED_BRAND_MESSAGE;
    }

    public static String normalizeQueryToken(String raw) {
        if (raw == null) {
            return "";
        }
        // Trims, collapses whitespace runs to one space and uppercases, so " ab  c12 " gives "AB
        // C12".
        return raw.trim().replaceAll("\\s+", " ").toUpperCase(Locale.US);
    }
}
