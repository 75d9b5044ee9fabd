/*
 * Normalizes VIN text read from a vehicle so that differently formatted readings compare equal.
 */
package com.milezo.sdxandroid.data;

import java.util.Locale;

/**
 * VIN text as read from the vehicle (OBD mode 09 / UDS 22 F1 90 or a tester service).
 */
public class ObdVinReader {
    private ObdVinReader() {
    }

    /**
     * Upper-cases and keeps only letters and digits, so "wdd 205-042..." and padded adapter text
     * compare equal. Never null; the length is not checked here.
     */
    public static String normalizeVin(String raw) {
        if (raw == null) return "";
        String upper = raw.toUpperCase(Locale.US);
        StringBuilder sb = new StringBuilder(upper.length());
        for (int i = 0; i < upper.length(); i++) {
            char c = upper.charAt(i);
            // Only ASCII letters and digits survive. For example, "wdd 205-042" becomes
            // "WDD205042", and accented or other non-ASCII letters are dropped.
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) sb.append(c);
        }
        return sb.toString();
    }
}
