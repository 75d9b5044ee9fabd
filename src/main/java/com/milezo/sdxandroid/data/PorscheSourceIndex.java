/*
 * Lists the Porsche converted ECU-definition paths inside the converted-data zip and reports which
 * of them match an ECU. ensureIndexed scans the zip's entry names once, under a lock, into the
 * shared paths list. isAvailable and contextSummaryForEcu both call it first, so the first caller
 * pays for the scan. Matching compares letter-and-digit-only, lower-case forms of the path, the
 * files stem and the ECU name.
 */
package com.milezo.sdxandroid.data;

import android.content.res.AssetManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Index of the Porsche converted ECU definitions inside sdx_converted_data_json.zip
 * (Data/brands/porsche/ecu-defs/...). Paths only; file contents are never read here.
 */
public class PorscheSourceIndex {
    private static final String ZIP_ASSET = "sdx-data/sdx_converted_data_json.zip";
    private static final String PREFIX = "Data/brands/porsche/";
    /**
     * At most this many matching paths are printed; the rest are only counted.
     */
    private static final int MAX_MATCHES = 4;

    private final AssetManager assets;
    private final ArrayList<String> paths = new ArrayList<>();
    /**
     * Set before scanning, so a missing zip or a failed scan is never retried.
     */
    private boolean indexed;

    public PorscheSourceIndex(AssetManager assets) {
        this.assets = assets;
    }

    public boolean isAvailable() {
        ensureIndexed();
        return !paths.isEmpty();
    }

    /**
     * Lines naming the converted source files for the ECU, matched on the files stem first and
     * the ECU name second (letters and digits only, ignoring case). "" when the index is empty.
     */
    public String contextSummaryForEcu(String ecuName, String files) {
        ensureIndexed();
        if (paths.isEmpty()) return "";
        // Both search keys are normalized like the paths. A files stem of "ME7_8" becomes "me78"
        // and matches a path containing "ME7.8" or "me7-8".
        String stem = normalize(files);
        String name = normalize(ecuName);
        ArrayList<String> matches = new ArrayList<>();
        for (String path : paths) {
            String norm = normalize(path);
            if ((!stem.isEmpty() && norm.contains(stem)) || (!name.isEmpty() && norm.contains(name))) {
                matches.add(path);
            }
        }
        StringBuilder sb = new StringBuilder();
        // The total count line is always written once the index is non-empty, even when nothing
        // matches.
        sb.append("- Porsche source index: ").append(paths.size()).append(" converted ECU-def files\n");
        if (matches.isEmpty()) {
            // With both the stem and the name blank there is nothing to search for, so the "no
            // match" line is left out and only the count line is returned.
            if (!stem.isEmpty() || !name.isEmpty()) {
                sb.append("- no converted source file matches this ECU\n");
            }
            return sb.toString();
        }
        int shown = 0;
        for (String path : matches) {
            if (shown >= MAX_MATCHES) break;
            sb.append("- source file: ").append(path).append('\n');
            shown++;
        }
        // For example, six matches give four "source file" lines followed by "- ... 2 more
        // matching source files".
        if (matches.size() > shown) {
            sb.append("- ... ").append(matches.size() - shown).append(" more matching source files\n");
        }
        return sb.toString();
    }

    private synchronized void ensureIndexed() {
        if (indexed) return;
        indexed = true;
        if (assets == null) return;
        ZipInputStream zis = null;
        try {
            zis = new ZipInputStream(assets.open(ZIP_ASSET));
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String name = ze.getName();
                // Only JSON entries under the Porsche brand folder are kept; directories and other
                // brands are skipped without being read.
                if (name.startsWith(PREFIX) && name.endsWith(".json")) paths.add(name);
            }
        } catch (Exception e) {
            // A missing or unreadable zip leaves the index empty, so isAvailable() is false.
            paths.clear();
        } finally {
            if (zis != null) {
                // A failure while closing is ignored, so it cannot undo an index that was already
                // built.
                try { zis.close(); } catch (Exception ignored) { }
            }
        }
    }

    /**
     * Lower-cases and keeps only ASCII letters and digits; null gives "".
     */
    private static String normalize(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        String lower = s.toLowerCase(Locale.US);
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) sb.append(c);
        }
        return sb.toString();
    }
}
