/*
 * Holds one portal download candidate, with every text field trimmed, null replaced by an empty
 * string, and the hashes lowercased. The constructor derives a numeric sort key once from the
 * release date, version and title. compareTo ranks higher keys first, while displayLabel and
 * suggestedFileName build text for showing and for saving the file.
 */
package com.milezo.sdxandroid.mercedes.software;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** One software download candidate returned by the Xentry software portal. */
public final class EcuSoftwareMatch implements Comparable<EcuSoftwareMatch> {
    /**
     * Finds a version such as 05.12 or 2021_03_15: two to four digits, a dot or underscore, then
     * more digits and an optional third group.
     */
    private static final Pattern VERSION_IN_NAME = Pattern.compile("([0-9]{2,4}[._][0-9]{2,4}(?:[._][0-9]{2,4})?)");

    public final String title;
    public final String partNumber;
    public final String versionLabel;
    public final String releaseDate;
    public final String downloadUrl;
    public final long expectedSizeBytes;
    public final String expectedMd5;
    public final String expectedSha256;
    public final long sortKey;

    public EcuSoftwareMatch(
            String title,
            String partNumber,
            String versionLabel,
            String releaseDate,
            String downloadUrl,
            long expectedSizeBytes,
            String expectedMd5,
            String expectedSha256) {
        this.title = safe(title);
        this.partNumber = safe(partNumber);
        this.versionLabel = safe(versionLabel);
        this.releaseDate = safe(releaseDate);
        this.downloadUrl = safe(downloadUrl);
        this.expectedSizeBytes = expectedSizeBytes;
        this.expectedMd5 = safe(expectedMd5).toLowerCase(Locale.US);
        this.expectedSha256 = safe(expectedSha256).toLowerCase(Locale.US);
        // Computed from the already trimmed fields, so it stays fixed for the object's life.
        this.sortKey = computeSortKey(this.versionLabel, this.releaseDate, this.title);
    }

    /**
     * Uses the title, else the part number, else a generic label, then appends the version and
     * date when present, for example Title · v1.2 · 2021-03-15.
     */
    public String displayLabel() {
        StringBuilder sb = new StringBuilder();
        if (!title.isEmpty()) {
            sb.append(title);
        } else if (!partNumber.isEmpty()) {
            sb.append(partNumber);
        } else {
            sb.append("Software file");
        }
        if (!versionLabel.isEmpty()) {
            sb.append(" · v").append(versionLabel);
        }
        if (!releaseDate.isEmpty()) {
            sb.append(" · ").append(releaseDate);
        }
        return sb.toString();
    }

    public String suggestedFileName() {
        String base = !partNumber.isEmpty() ? partNumber : title;
        if (base.isEmpty()) {
            base = "ecu_software";
        }
        // Each run of characters outside letters, digits, dot, underscore and hyphen becomes one
        // underscore, so A 12/34 becomes A_12_34.
        base = base.replaceAll("[^A-Za-z0-9._-]+", "_");
        String lowerUrl = downloadUrl.toLowerCase(Locale.US);
        if (lowerUrl.endsWith(".zip")) {
            return base + ".zip";
        }
        if (lowerUrl.endsWith(".cbf")) {
            return base + ".cbf";
        }
        if (lowerUrl.endsWith(".cff")) {
            return base + ".cff";
        }
        if (lowerUrl.endsWith(".bin")) {
            return base + ".bin";
        }
        if (lowerUrl.endsWith(".smr")) {
            return base + ".smr";
        }
        // Unknown URL extensions default to .cff.
        return base + ".cff";
    }

    @Override
    public int compareTo(EcuSoftwareMatch other) {
        // A null other sorts after this object.
        if (other == null) {
            return -1;
        }
        // The arguments are swapped so higher keys sort first; equal keys fall back to a
        // case-insensitive label order.
        int byKey = Long.compare(other.sortKey, sortKey);
        if (byKey != 0) {
            return byKey;
        }
        return displayLabel().compareToIgnoreCase(other.displayLabel());
    }

    public JSONObject toJson() {
        JSONObject o = new JSONObject();
        try {
            o.put("title", title);
            o.put("partNumber", partNumber);
            o.put("versionLabel", versionLabel);
            o.put("releaseDate", releaseDate);
            o.put("downloadUrl", downloadUrl);
            o.put("expectedSizeBytes", expectedSizeBytes);
            // Empty hashes are left out rather than written as empty strings; an exception from
            // put is swallowed, and whatever was already added is returned.
            if (!expectedMd5.isEmpty()) {
                o.put("expectedMd5", expectedMd5);
            }
            if (!expectedSha256.isEmpty()) {
                o.put("expectedSha256", expectedSha256);
            }
        } catch (Exception ignored) {
        }
        return o;
    }

    /**
     * Takes the larger of the date's digits (first 14) and the version's digits (first 12), so
     * 2021-03-15 gives 20210315 and outranks version 12.3, which gives 123. Only when both give
     * zero does a version-like number in the title count; 05.12 gives 512.
     */
    private static long computeSortKey(String version, String date, String title) {
        long key = 0L;
        String dateDigits = digitsOnly(date);
        if (!dateDigits.isEmpty()) {
            try {
                key = Math.max(key, Long.parseLong(dateDigits.length() > 14 ? dateDigits.substring(0, 14) : dateDigits));
            } catch (NumberFormatException ignored) {
            }
        }
        String versionDigits = digitsOnly(version);
        if (!versionDigits.isEmpty()) {
            try {
                key = Math.max(key, Long.parseLong(versionDigits.length() > 12 ? versionDigits.substring(0, 12) : versionDigits));
            } catch (NumberFormatException ignored) {
            }
        }
        if (key == 0L) {
            Matcher m = VERSION_IN_NAME.matcher(safe(title));
            if (m.find()) {
                String digits = digitsOnly(m.group(1));
                if (!digits.isEmpty()) {
                    try {
                        key = Long.parseLong(digits.length() > 12 ? digits.substring(0, 12) : digits);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return key;
    }

    private static String digitsOnly(String text) {
        return text == null || text.isEmpty() ? "" : text.replaceAll("[^0-9]", "");
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
