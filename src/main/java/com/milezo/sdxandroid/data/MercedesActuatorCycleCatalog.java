/*
 * Loads two Mercedes CSV exports from app assets, one of actuators and one of routine cycles, into
 * in-memory row lists on first use, and lets callers filter and rank those rows. Each public query
 * goes through ensureIndexed, which parses both files once and also files each row under its
 * upper-cased ECU id. filterLicensed narrows one kind's rows by brand, license gates, ECU and
 * model. findBestMatch then scores a candidate list against a free-text name and keeps the top row
 * only when it reaches 35 points. The risk helpers classify a row by keywords in its risk level
 * text.
 */
package com.milezo.sdxandroid.data;

import android.content.res.AssetManager;

import com.milezo.sdxandroid.licensing.LicenseManager;
import com.milezo.sdxandroid.licensing.LicenseTier;
import com.milezo.sdxandroid.policy.LicenseGatePolicy;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Mercedes actuator/routine exports jadi referensi AI.
 */
public final class MercedesActuatorCycleCatalog {
    private static final String ACTUATORS_CSV = "sdx-data/mercedes/mercedes_actuators.csv";
    private static final String ROUTINES_CSV = "sdx-data/mercedes/mercedes_routines_cycles.csv";

    /**
     * Kind tags stored in ExportRow.kind and passed to allRows and filterLicensed; any kind other
     * than KIND_CYCLE selects the actuator list.
     */
    public static final String KIND_ACTUATOR = "actuator";
    public static final String KIND_CYCLE = "cycle";

    private final AssetManager assets;
    private final ArrayList<ExportRow> actuators = new ArrayList<>();
    private final ArrayList<ExportRow> cycles = new ArrayList<>();
    /**
     * Maps an upper-cased ECU id to that ECU's rows in first-seen order; rows with an empty ECU id
     * are left out.
     */
    private final Map<String, ArrayList<ExportRow>> actuatorsByEcu = new LinkedHashMap<>();
    private final Map<String, ArrayList<ExportRow>> cyclesByEcu = new LinkedHashMap<>();
    private boolean indexed;

    public MercedesActuatorCycleCatalog(AssetManager assets) {
        this.assets = assets;
    }

    /**
     * Probes only the actuator CSV by opening and closing it; the routines file may still be
     * absent, and cycleCount is then zero.
     */
    public boolean hasExportAssets() {
        try {
            InputStream in = assets.open(ACTUATORS_CSV);
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public int actuatorCount() {
        ensureIndexed();
        return actuators.size();
    }

    public int cycleCount() {
        ensureIndexed();
        return cycles.size();
    }

    /** Every row of one kind, unfiltered; MercedesExportRepository reads the same CSVs through it. */
    ArrayList<ExportRow> allRows(String kind) {
        ensureIndexed();
        // Returns the live internal list rather than a copy, so any change a caller makes to it is
        // seen by every later query.
        return KIND_CYCLE.equals(kind) ? cycles : actuators;
    }

    /**
     * Returns an empty list unless the brand is "mercedes" in any case and both license gates
     * pass. It then keeps rows of the chosen kind whose ECU matches and, when the tier is MODEL or
     * a model is given, whose chassis hints match the model.
     */
    public ArrayList<ExportRow> filterLicensed(LicenseManager license, String brandId, SdxAssetRepository.Model model,
            SdxAssetRepository.Ecu ecu, String kind) {
        ArrayList<ExportRow> out = new ArrayList<>();
        if (brandId == null || !"mercedes".equalsIgnoreCase(brandId)) {
            return out;
        }
        if (!LicenseGatePolicy.allowsAiAssistant(license)) {
            return out;
        }
        if (!LicenseGatePolicy.allowsCatalogModel(license, brandId, model)) {
            return out;
        }
        ensureIndexed();
        ArrayList<ExportRow> pool = KIND_CYCLE.equals(kind) ? cycles : actuators;
        // With a MODEL-tier license and a null model, matchesModel still returns true, so only the
        // ECU filter applies in that case.
        boolean modelScoped = license != null && license.getTier() == LicenseTier.MODEL;
        boolean hasModel = model != null;
        for (ExportRow row : pool) {
            if (!matchesEcu(row, ecu)) {
                continue;
            }
            if (modelScoped || hasModel) {
                if (!matchesModel(row, model)) {
                    continue;
                }
            }
            out.add(row);
        }
        return out;
    }

    /**
     * Each candidate is scored by scoreMatch, and only a strictly higher score replaces the best,
     * so ties keep the earlier row. A row whose only links are one shared token and the ECU scores
     * 10 + 20 = 30, which is below 35, so null is returned.
     */
    public ExportRow findBestMatch(ArrayList<ExportRow> candidates, String name, String ecuId, String ecuName) {
        if (candidates == null || candidates.isEmpty() || name == null || name.trim().isEmpty()) {
            return null;
        }
        String needle = name.trim().toLowerCase(Locale.US);
        ExportRow best = null;
        int bestScore = 0;
        for (ExportRow row : candidates) {
            int score = scoreMatch(row, needle, ecuId, ecuName);
            if (score > bestScore) {
                bestScore = score;
                best = row;
            }
        }
        return bestScore >= 35 ? best : null;
    }

    /**
     * Keyword test on the upper-cased risk level, so "high", "Critical" and "READ/WRITE" all
     * count; a null row or an empty level is not high risk.
     */
    public static boolean isHighRisk(ExportRow row) {
        if (row == null) {
            return false;
        }
        String risk = safe(row.riskLevel).toUpperCase(Locale.US);
        return risk.contains("HIGH") || risk.contains("CRITICAL") || risk.contains("WRITE");
    }

    public static boolean isRestrictedRisk(ExportRow row) {
        if (row == null) {
            return false;
        }
        String risk = safe(row.riskLevel).toUpperCase(Locale.US);
        return risk.contains("RESTRICT") || risk.contains("BLOCK");
    }

    /**
     * Adds independent points: 100 for an exact semantic match or 70 for a partial one, 95 or 65
     * for the enhanced name, and 80 or 50 for the job. A whitespace-free PDU containment adds 45,
     * each needle token of three or more characters found in semantic, name or job adds 10, and a
     * matching ECU adds 20. Example: needle "cooling fan" against semantic "cooling fan control"
     * gives 70 + 2 × 10 = 90, plus 20 if the ECU matches.
     */
    private static int scoreMatch(ExportRow row, String needle, String ecuId, String ecuName) {
        int score = 0;
        String semantic = safe(row.semantic).toLowerCase(Locale.US);
        String nameEn = safe(row.nameEnhanced).toLowerCase(Locale.US);
        String job = safe(row.job).toLowerCase(Locale.US);
        String pdu = safe(row.pduRequest).toLowerCase(Locale.US).replaceAll("\\s+", "");
        // A lone "-" is treated as an empty cell and earns no points.
        if (!semantic.isEmpty() && !"-".equals(semantic)) {
            if (semantic.equals(needle)) {
                score += 100;
            } else if (semantic.contains(needle) || needle.contains(semantic)) {
                score += 70;
            }
        }
        if (!nameEn.isEmpty() && !"-".equals(nameEn)) {
            if (nameEn.equals(needle)) {
                score += 95;
            } else if (nameEn.contains(needle) || needle.contains(nameEn)) {
                score += 65;
            }
        }
        if (!job.isEmpty() && !"-".equals(job)) {
            if (job.equals(needle)) {
                score += 80;
            } else if (needle.contains(job) || job.contains(needle)) {
                score += 50;
            }
        }
        String needleCompact = needle.replaceAll("\\s+", "");
        // Whitespace is removed from both sides first, so a needle "ab cd" matches a PDU stored as
        // "abcd".
        if (!pdu.isEmpty() && (pdu.contains(needleCompact) || needleCompact.contains(pdu))) {
            score += 45;
        }
        String[] tokens = needle.split("\\s+");
        int tokenHits = 0;
        for (String token : tokens) {
            if (token.length() < 3) {
                continue;
            }
            if (semantic.contains(token) || nameEn.contains(token) || job.contains(token)) {
                tokenHits++;
            }
        }
        score += tokenHits * 10;
        // This is also true when the row has no ECU id, so such rows always earn these 20 points.
        if (ecuMatchesRow(row, ecuId, ecuName)) {
            score += 20;
        }
        return score;
    }

    private static boolean matchesEcu(ExportRow row, SdxAssetRepository.Ecu ecu) {
        if (row == null) {
            return false;
        }
        if (ecu == null) {
            return true;
        }
        return ecuMatchesRow(row, ecu.id, ecu.name);
    }

    /**
     * The check ignores case and accepts equality or containment in either direction, trying the
     * id first and then the name; for example, row ECU "ME97" matches id "me97_x". An empty row
     * ECU matches anything.
     */
    private static boolean ecuMatchesRow(ExportRow row, String ecuId, String ecuName) {
        String rowEcu = safe(row.ecuId).toUpperCase(Locale.US);
        if (rowEcu.isEmpty()) {
            return true;
        }
        String id = safe(ecuId).toUpperCase(Locale.US);
        String name = safe(ecuName).toUpperCase(Locale.US);
        if (!id.isEmpty() && (id.equals(rowEcu) || id.contains(rowEcu) || rowEcu.contains(id))) {
            return true;
        }
        return !name.isEmpty() && (name.equals(rowEcu) || name.contains(rowEcu) || rowEcu.contains(name));
    }

    private static boolean matchesModel(ExportRow row, SdxAssetRepository.Model model) {
        if (model == null) {
            return true;
        }
        String hints = safe(row.chassisHints);
        // Rows without chassis hints, or with "-", apply to every model.
        if (hints.isEmpty() || "-".equals(hints)) {
            return true;
        }
        // This call comes before the model's chassis code, series, VIN code, name and generation
        // are collected as hints.
        SdxAssetRepository.populateMercedesModelMetadata(model);
        ArrayList<String> modelHints = new ArrayList<>();
        addHint(modelHints, model.chassisCode);
        addHint(modelHints, model.series);
        addHint(modelHints, model.vinCode);
        addHint(modelHints, model.name);
        addHint(modelHints, model.generation);
        String series = safe(model.series);
        // A model with no usable hint values cannot be checked, so the row is kept.
        if (modelHints.isEmpty() && series.isEmpty()) {
            return true;
        }
        // A hint cell may hold several values split by |, comma or semicolon, and the first value
        // that overlaps any model hint by containment, or fits the series, accepts the row.
        // Example: series "205" is itself a model hint, so hint "W205" matches because it contains
        // "205".
        for (String rawHint : hints.split("[|,;]")) {
            String upper = rawHint.trim().toUpperCase(Locale.US);
            if (upper.isEmpty() || "-".equals(upper)) {
                continue;
            }
            for (String mh : modelHints) {
                String mu = mh.toUpperCase(Locale.US);
                if (mu.contains(upper) || upper.contains(mu)) {
                    return true;
                }
            }
            if (!series.isEmpty() && (upper.equals(series) || upper.equals("W" + series)
                    || upper.equals("S" + series) || upper.contains(series))) {
                return true;
            }
        }
        return false;
    }

    private static void addHint(ArrayList<String> hints, String value) {
        if (value == null) {
            return;
        }
        String t = value.trim();
        if (!t.isEmpty()) {
            hints.add(t);
        }
    }

    private synchronized void ensureIndexed() {
        if (indexed) {
            return;
        }
        // The flag is set before parsing, so a missing file or a parse error is not retried, and
        // later calls see whatever rows were loaded.
        indexed = true;
        loadCsv(ACTUATORS_CSV, KIND_ACTUATOR, actuators, actuatorsByEcu);
        loadCsv(ROUTINES_CSV, KIND_CYCLE, cycles, cyclesByEcu);
    }

    /**
     * Column positions come from the header by case-insensitive name, so column order may vary,
     * and a missing column gives "" in every row. Any exception ends reading silently and leaves
     * the rows added so far in place.
     */
    private void loadCsv(String path, String kind, ArrayList<ExportRow> all, Map<String, ArrayList<ExportRow>> byEcu) {
        InputStream in;
        try {
            in = assets.open(path);
        } catch (Exception e) {
            return;
        }
        BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        String header = null;
        try {
            header = br.readLine();
            if (header == null) {
                br.close();
                return;
            }
            String[] cols = splitCsv(header);
            int ecuIdIdx = indexOf(cols, "ecu_id");
            int ecuVerIdx = indexOf(cols, "ecu_version");
            int familyIdx = indexOf(cols, "family");
            int chassisIdx = indexOf(cols, "chassis_hints");
            int jobIdx = indexOf(cols, "job");
            int nameIdx = indexOf(cols, "name_enhanced");
            int catIdx = indexOf(cols, "category");
            int semanticIdx = indexOf(cols, "semantic");
            int pduIdx = indexOf(cols, "pdu_request");
            int paramsIdx = indexOf(cols, "request_parameters");
            int riskIdx = indexOf(cols, "risk_level");
            int srcIdx = indexOf(cols, "source_csv");
            int rowIdx = indexOf(cols, "row");
            String line;
            while ((line = br.readLine()) != null) {
                String[] row = splitCsv(line);
                // Lines too short to reach the ecu_id column are skipped; when that column is
                // missing its index is -1, so no line is skipped here.
                if (row.length <= ecuIdIdx) {
                    continue;
                }
                ExportRow exportRow = new ExportRow();
                exportRow.kind = kind;
                exportRow.ecuId = valueAt(row, ecuIdIdx);
                exportRow.ecuVersion = valueAt(row, ecuVerIdx);
                exportRow.family = valueAt(row, familyIdx);
                exportRow.chassisHints = valueAt(row, chassisIdx);
                exportRow.job = valueAt(row, jobIdx);
                exportRow.nameEnhanced = valueAt(row, nameIdx);
                exportRow.category = valueAt(row, catIdx);
                exportRow.semantic = valueAt(row, semanticIdx);
                exportRow.pduRequest = valueAt(row, pduIdx);
                exportRow.requestParameters = valueAt(row, paramsIdx);
                exportRow.riskLevel = valueAt(row, riskIdx);
                exportRow.sourceCsv = valueAt(row, srcIdx);
                exportRow.row = valueAt(row, rowIdx);
                all.add(exportRow);
                String ecuKey = exportRow.ecuId.toUpperCase(Locale.US);
                if (!ecuKey.isEmpty()) {
                    ArrayList<ExportRow> bucket = byEcu.get(ecuKey);
                    if (bucket == null) {
                        bucket = new ArrayList<>();
                        byEcu.put(ecuKey, bucket);
                    }
                    bucket.add(exportRow);
                }
            }
            br.close();
        } catch (Exception e) {
        }
    }

    private static String[] splitCsv(String line) {
        // Limit -1 keeps trailing empty fields, so "a,b," gives three fields and the column
        // indexes stay aligned.
        return line.split(",", -1);
    }

    private static int indexOf(String[] cols, String name) {
        for (int i = 0; i < cols.length; i++) {
            if (name.equalsIgnoreCase(cols[i])) {
                return i;
            }
        }
        return -1;
    }

    private static String valueAt(String[] row, int idx) {
        if (idx < 0 || idx >= row.length) {
            return "";
        }
        return row[idx] != null ? row[idx].trim() : "";
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * One parsed CSV line; each field defaults to "" and is trimmed on load, so rows built by
     * loadCsv never hold null.
     */
    public static final class ExportRow {
        public String kind = "";
        public String ecuId = "";
        public String ecuVersion = "";
        public String family = "";
        public String chassisHints = "";
        public String job = "";
        public String nameEnhanced = "";
        public String category = "";
        public String semantic = "";
        public String pduRequest = "";
        public String requestParameters = "";
        public String riskLevel = "";
        public String sourceCsv = "";
        public String row = "";
    }
}
