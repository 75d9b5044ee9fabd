/*
 * Streams a large JSON array of Mercedes function rows from app assets once and reduces it to
 * per-ECU summaries: a row total, counts per category and up to twelve sample rows. Rows are
 * grouped under an ECU key normalized to upper-case letters, digits and underscores. lookup builds
 * the index on first use and resolves an ECU id exactly or by containment, and
 * contextSummaryForEcu renders the result as text. A failed parse marks the catalogue unavailable
 * and empties it, after which lookups return null.
 */
package com.milezo.sdxandroid.data;

import android.content.res.AssetManager;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Mercedes JSON besar ({@value #ASSET_PATH}) berisi katalog fungsi/PDU penuh.
 * Indexed lazily.
 *
 * The file is a JSON array of row objects; the fields {@code ecu_id}, {@code category},
 * {@code semantic}, {@code pdu_request} and {@code risk_level} are read, all others skipped.
 */
public final class MercedesAllFunctions {
    public static final String ASSET_PATH = "sdx-data/mercedes_all_functions.json";

    /** Per-ECU function bundle. */
    public static final class EcuFunctions {
        public final String ecuId;
        public int total;
        public final LinkedHashMap<String, Integer> categoryCounts = new LinkedHashMap<>();
        public final ArrayList<FunctionSample> samples = new ArrayList<>();

        EcuFunctions(String ecuId) {
            this.ecuId = ecuId;
        }
    }

    /** Sampled function entry (kept small in memory). */
    public static final class FunctionSample {
        public String category = "";
        public String semantic = "";
        public String pduRequest = "";
        public String riskLevel = "";
    }

    private final AssetManager assets;
    private final Map<String, EcuFunctions> byEcu = new HashMap<>();
    /**
     * Starts true so the first lookup reaches ensureIndex. It becomes false only when the asset
     * cannot be opened or parsed, and lookups then return null without retrying.
     */
    private volatile boolean available = true;
    private volatile boolean indexBuilt;
    /**
     * Counts every parsed row object, including rows with no ECU id that indexRow drops.
     */
    private int totalRows;

    private static final int MAX_SAMPLES_PER_ECU = 12;

    public MercedesAllFunctions(AssetManager assets) {
        this.assets = assets;
    }

    public boolean isAvailable() {
        // Only checks that the asset opens and does not parse it, so a true result can still be
        // followed by an unavailable index.
        if (assets == null) return false;
        InputStream in = null;
        try {
            in = assets.open(ASSET_PATH);
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            closeQuietly(in);
        }
    }

    public boolean isLoaded() {
        return indexBuilt && !byEcu.isEmpty();
    }

    public int getTotalRows() {
        return totalRows;
    }

    public int getEcuCount() {
        return byEcu.size();
    }

    /**
     * Idempotent, synchronized. Streams the JSON array, retains counts + a few
     * sample rows per ECU.
     */
    public synchronized void ensureIndex() {
        // indexBuilt is set in the finally block, so even a failed build is not repeated.
        if (indexBuilt) return;
        if (assets == null) {
            indexBuilt = true;
            available = false;
            return;
        }
        InputStream in = null;
        JsonReader reader = null;
        try {
            in = assets.open(ASSET_PATH);
            reader = new JsonReader(new BufferedReader(
                    new InputStreamReader(in, StandardCharsets.UTF_8), 65536));
            reader.beginArray();
            while (reader.hasNext()) {
                readRow(reader);
            }
            reader.endArray();
            available = true;
        } catch (Exception e) {
            available = false;
            byEcu.clear();
            totalRows = 0;
        } finally {
            closeQuietly(reader);
            closeQuietly(in);
            indexBuilt = true;
        }
    }

    private void readRow(JsonReader reader) throws IOException {
        String ecuId = "";
        String category = "";
        String semantic = "";
        String pdu = "";
        String risk = "";

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // JSON null values are skipped, which leaves that field at its default "".
            if (reader.peek() == JsonToken.NULL) {
                reader.skipValue();
                continue;
            }
            switch (name) {
                case "ecu_id":
                    ecuId = reader.nextString();
                    break;
                case "category":
                    category = reader.nextString();
                    break;
                case "semantic":
                    semantic = reader.nextString();
                    break;
                case "pdu_request":
                    pdu = reader.nextString();
                    break;
                case "risk_level":
                    risk = reader.nextString();
                    break;
                default:
                    reader.skipValue();
                    break;
            }
        }
        reader.endObject();
        totalRows++;
        indexRow(ecuId, category, semantic, pdu, risk);
    }

    private void indexRow(String rawEcuId, String category, String semantic, String pdu, String risk) {
        String ecuId = normalizeKey(rawEcuId);
        if (ecuId.isEmpty()) return;
        EcuFunctions entry = byEcu.get(ecuId);
        if (entry == null) {
            // The entry keeps the raw id of the first row seen for this key, so the summary shows
            // it in its original spelling.
            entry = new EcuFunctions(rawEcuId);
            byEcu.put(ecuId, entry);
        }
        entry.total++;
        if (!category.isEmpty()) {
            Integer c = entry.categoryCounts.get(category);
            entry.categoryCounts.put(category, c == null ? 1 : c + 1);
        }
        // Only the first twelve rows per ECU, in file order, are kept as samples; later rows still
        // count toward the total and the categories.
        if (entry.samples.size() < MAX_SAMPLES_PER_ECU) {
            FunctionSample s = new FunctionSample();
            s.category = category;
            s.semantic = semantic;
            s.pduRequest = pdu;
            s.riskLevel = risk;
            entry.samples.add(s);
        }
    }

    public EcuFunctions lookup(String ecuIdRaw) {
        if (!available) return null;
        ensureIndex();
        String key = normalizeKey(ecuIdRaw);
        if (key.isEmpty()) return null;
        EcuFunctions exact = byEcu.get(key);
        if (exact != null) return exact;
        // Fallback when the exact key is absent: the first stored key of three or more characters
        // that the requested key contains wins, so request "ME97_2" finds stored "ME97". HashMap
        // iteration order is unspecified, so when several keys fit, which one is returned is not
        // fixed.
        for (Map.Entry<String, EcuFunctions> e : byEcu.entrySet()) {
            String k = e.getKey();
            if (k.length() < 3) continue;
            if (key.startsWith(k) || key.contains(k)) return e.getValue();
        }
        return null;
    }

    /**
     * Build a compact text summary of the functions known for an ECU.
     * Returns an empty string when nothing matches.
     */
    public String contextSummaryForEcu(String ecuIdRaw, int sampleCount) {
        EcuFunctions functions = lookup(ecuIdRaw);
        if (functions == null || functions.total <= 0) return "";
        // Clamps the sample count, so a negative request shows no samples and an oversized one
        // shows all kept samples.
        int limit = Math.max(0, Math.min(sampleCount, functions.samples.size()));
        StringBuilder sb = new StringBuilder();
        sb.append("Full Mercedes function/PDU catalogue (mercedes_all_functions.json, 1:1) ")
                .append("for ECU ").append(functions.ecuId).append(":\n");
        sb.append("- total functions: ").append(functions.total).append('\n');
        if (!functions.categoryCounts.isEmpty()) {
            sb.append("- by category: ");
            int shown = 0;
            for (Map.Entry<String, Integer> e : functions.categoryCounts.entrySet()) {
                if (shown > 0) sb.append(", ");
                sb.append(e.getKey()).append('=').append(e.getValue());
                // At most ten categories are listed, in first-seen order from the LinkedHashMap.
                if (++shown >= 10) break;
            }
            sb.append('\n');
        }
        for (int i = 0; i < limit; i++) {
            FunctionSample s = functions.samples.get(i);
            // Each sample line has the form "- category/semantic PDU request [risk]", and empty
            // parts are left out.
            sb.append("- ").append(safe(s.category));
            if (!safe(s.semantic).isEmpty()) sb.append('/').append(s.semantic);
            if (!safe(s.pduRequest).isEmpty()) sb.append(" PDU ").append(s.pduRequest);
            if (!safe(s.riskLevel).isEmpty()) sb.append(" [").append(s.riskLevel).append(']');
            sb.append('\n');
        }
        return sb.toString();
    }

    /**
     * Keeps only letters, digits and underscores, upper-cased, so "me-97 x" becomes "ME97X". A
     * null id, or one made only of symbols, gives "" and counts as no key.
     */
    static String normalizeKey(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (Character.isLetterOrDigit(c) || c == '_') sb.append(Character.toUpperCase(c));
        }
        return sb.toString();
    }

    private static String safe(String v) {
        return v == null ? "" : v;
    }

    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
        }
    }
}
