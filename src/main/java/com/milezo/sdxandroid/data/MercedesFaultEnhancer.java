/*
 * Decides whether a fault is AdBlue/SCR related and appends the export repository's hints to a
 * fault detail text. It returns the plain base text when no repository, no export assets or no
 * hints are available.
 */
package com.milezo.sdxandroid.data;

import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * Adds Mercedes export hints to a fault-guide text, with AdBlue/SCR faults recognised by wording
 * or by their SAE code.
 */
public class MercedesFaultEnhancer {
    /**
     * Whole words only, so "description" (scr) and "default" (def) do not count. Codes: P203F
     * reductant level too low, P2047 reductant injector circuit, P207F reductant quality, P20B9
     * reductant heater circuit, P20EE SCR NOx catalyst efficiency, P2200 NOx sensor circuit.
     */
    private static final Pattern ADBLUE = Pattern.compile(
        "(?i)adblue|\\bscr\\b|\\bscrcm\\b|\\bdef\\b|diesel exhaust fluid|\\burea\\b|reductant|\\bnox\\b"
            + "|\\b(P203F|P2047|P207F|P20B9|P20EE|P2200)\\b");

    private MercedesFaultEnhancer() {
    }

    public static boolean isAdBlueRelated(String text) {
        // find() matches anywhere in the text, so a single "P20EE" or "AdBlue" inside a long
        // description is enough.
        return text != null && ADBLUE.matcher(text).find();
    }

    /**
     * The fault detail (or its name when the detail is empty) followed by the export hints for
     * this fault. Without a repository or export assets the text comes back unchanged.
     */
    public static String buildEnhancedDetail(MercedesExportRepository repo, String name, String detail) {
        // The base text is the trimmed detail, or the trimmed name when the detail is blank, or ""
        // when both are missing.
        String base = detail != null && !detail.trim().isEmpty() ? detail.trim()
            : name == null ? "" : name.trim();
        // hasExportAssets opens the routines CSV on every call to this method.
        if (repo == null || !repo.hasExportAssets()) return base;
        // The raw name and detail are passed on, not the trimmed base, so keyword matching always
        // runs on the fault name.
        ArrayList<String> hints = repo.enhanceFaultGuide(name, detail);
        if (hints.isEmpty()) return base;
        StringBuilder sb = new StringBuilder(base);
        // The newline is added only when there is base text, so a fault with no text starts
        // directly at the hints header.
        if (sb.length() > 0) sb.append("\n");
        sb.append("Mercedes export hints:");
        for (String hint : hints) sb.append("\n- ").append(hint);
        return sb.toString();
    }
}
