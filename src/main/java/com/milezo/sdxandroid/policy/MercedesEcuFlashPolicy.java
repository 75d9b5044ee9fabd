package com.milezo.sdxandroid.policy;

import android.content.Context;

import java.util.Locale;

/**
 * Central gate for Mercedes ECU software flash capabilities on Android; every flash path is blocked.
 */
public final class MercedesEcuFlashPolicy {
    /** User-facing message shown when ECU software flash is blocked. */
    public static final String BLE_BLOCKED_USER_MESSAGE =
            "ECU software flash is blocked for unverified VCI routes. "
                    + "Flash/programming requires a verified wired VCI transport.";

    private MercedesEcuFlashPolicy() {}

    /** Always false: Mercedes ECU software flash is not offered through the app. */
    public static boolean allowsMercedesEcuFlash(Context context, String modeLabel) {
        return false;
    }

    /** User-facing block reason when {@link #allowsMercedesEcuFlash} is false. */
    public static String blockedReason(Context context, String modeLabel) {
        // Same message whatever the context or mode label; both parameters are ignored.
        return BLE_BLOCKED_USER_MESSAGE;
    }

    /** Always false: flash handoff from the software finder is never allowed. */
    public static boolean allowsSoftwareFinderFlashHandoff(Context context, String modeLabel) {
        return false;
    }

    public static String softwareFinderFlashHandoffBlockedReason(Context context, String modeLabel) {
        return blockedReason(context, modeLabel);
    }

    /** True when a programming, coding, procedure or action target names flash content. */
    public static boolean isFlashAiTarget(String sectionName, String targetName) {
        // A null section counts as empty. Locale.US lower-casing keeps the match independent of
        // the device locale.
        String section = sectionName == null ? "" : sectionName.trim().toLowerCase(Locale.US);
        // Programming, coding, procedure and action all use the same keyword test; any other
        // section is never a flash target.
        if ("programming".equals(section)) {
            return containsFlashKeyword(targetName);
        }
        if ("coding".equals(section) || "procedure".equals(section) || "action".equals(section)) {
            return containsFlashKeyword(targetName);
        }
        return false;
    }

    /**
     * Case-insensitive substring match, so a keyword anywhere in the name counts. A null or blank
     * name is never a flash target.
     */
    private static boolean containsFlashKeyword(String targetName) {
        if (targetName == null || targetName.trim().isEmpty()) return false;
        String hay = targetName.toLowerCase(Locale.US);
        return hay.contains("flash")
                || hay.contains("cbf")
                || hay.contains("cff")
                || hay.contains("smr-d")
                || hay.contains("smr_d")
                || hay.contains(".smr")
                || hay.contains("firmware")
                || hay.contains("reprogram");
    }
}
