/*
 * Shortens a hardware id into a report tag by trimming it, upper-casing it in the US locale and
 * cutting it to eight characters.
 */
package com.milezo.sdxandroid.licensing;

import java.util.Locale;

/** Short form of the hardware id for report tags. */
public final class HwidUtil {
    private static final int SHORT_LENGTH = 8;

    private HwidUtil() {}

    /** First eight characters of the HWID, upper case; an empty string for a missing HWID. */
    public static String shortHwid(String hwid) {
        if (hwid == null) return "";
        String trimmed = hwid.trim().toUpperCase(Locale.US);
        // For example, " ab12cd34ef " becomes "AB12CD34", and a blank id gives "".
        return trimmed.length() <= SHORT_LENGTH ? trimmed : trimmed.substring(0, SHORT_LENGTH);
    }
}
