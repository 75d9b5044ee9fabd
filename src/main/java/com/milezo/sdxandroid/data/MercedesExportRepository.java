package com.milezo.sdxandroid.data;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Mercedes SDx export metadata under sdx-data/mercedes/ (actuator and routine/cycle CSVs, same
 * columns as MercedesActuatorCycleCatalog reads): model summaries, fault-guide hints and the
 * SCR/AdBlue routines.
 */
public class MercedesExportRepository {
    private static final String ACTUATORS_CSV = "sdx-data/mercedes/mercedes_actuators.csv";
    private static final String ROUTINES_CSV = "sdx-data/mercedes/mercedes_routines_cycles.csv";

    /** Words too common in fault texts to tie a fault to one export row. */
    private static final String[] GENERIC_WORDS = {
        "circuit", "sensor", "system", "range", "performance", "signal", "malfunction", "fault",
        "control", "module", "bank", "high", "input", "open", "short", "voltage", "low"
    };

    private final AssetManager assets;
    private final ArrayList<RoutineHit> actuators = new ArrayList<>();
    private final ArrayList<RoutineHit> routines = new ArrayList<>();
    private boolean loaded;

    public MercedesExportRepository(AssetManager assets) {
        this.assets = assets;
    }

    public boolean hasExportAssets() {
        if (assets == null) return false;
        try {
            InputStream in = assets.open(ROUTINES_CSV);
            in.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * One line describing the selected catalog model from its VIN-index metadata, e.g.
     * "C 220 d (W205) | VIN code 205.004 | OM651 | diesel | 5 ECUs". "" for no model.
     */
    public String summarizeAndroidCatalogModel(SdxAssetRepository.Model model) {
        if (model == null) return "";
        SdxAssetRepository.populateMercedesModelMetadata(model);
        StringBuilder sb = new StringBuilder();
        appendPart(sb, !safe(model.displaySorted).isEmpty() ? model.displaySorted : model.name);
        if (!safe(model.vinCode).isEmpty()) appendPart(sb, "VIN code " + model.vinCode);
        if (!safe(model.chassisCode).isEmpty()) appendPart(sb, "chassis " + model.chassisCode);
        appendPart(sb, model.engineCode);
        appendPart(sb, model.fuelType);
        appendPart(sb, model.modelYears);
        if (!model.ecus.isEmpty()) appendPart(sb, model.ecus.size() + " ECUs");
        return sb.toString();
    }

    /**
     * Export rows that relate to a fault: the SCR routines for an AdBlue/SCR fault, plus any
     * actuator or routine whose semantic shares a specific (non-generic) word of 4+ letters with
     * the fault name.
     */
    public ArrayList<String> enhanceFaultGuide(String name, String detail) {
        ArrayList<String> out = new ArrayList<>();
        ensureLoaded();
        String faultName = safe(name);
        if (MercedesFaultEnhancer.isAdBlueRelated(faultName + " " + safe(detail))) {
            for (RoutineHit hit : findScrRoutines("", 4)) {
                out.add("SCR routine " + hit.ecuId + " " + hit.job
                    + (hit.semantic.isEmpty() ? "" : " (" + hit.semantic + ")"));
            }
        }
        ArrayList<String> words = specificWords(faultName);
        if (words.isEmpty()) return out;
        addWordMatches(out, actuators, words, "Actuator test");
        addWordMatches(out, routines, words, "Routine");
        return out;
    }

    /**
     * Routine rows of the SCR/AdBlue family for an ECU id (containment either way, ignoring
     * case); an empty id takes every ECU. At most limit rows, in file order.
     */
    public ArrayList<RoutineHit> findScrRoutines(String ecuId, int limit) {
        ArrayList<RoutineHit> out = new ArrayList<>();
        ensureLoaded();
        String id = safe(ecuId).toUpperCase(Locale.US);
        for (RoutineHit hit : routines) {
            if (out.size() >= limit) break;
            if (!isScrRow(hit)) continue;
            String rowEcu = hit.ecuId.toUpperCase(Locale.US);
            if (!id.isEmpty() && !rowEcu.isEmpty() && !id.contains(rowEcu) && !rowEcu.contains(id)) continue;
            out.add(hit);
        }
        return out;
    }

    private static boolean isScrRow(RoutineHit hit) {
        String text = (hit.ecuId + " " + hit.family + " " + hit.job + " " + hit.semantic).toUpperCase(Locale.US);
        return text.contains("SCR") || text.contains("ADBLUE") || text.contains("REDUCTANT")
            || text.contains("UREA") || text.contains("DOSING");
    }

    private static void addWordMatches(ArrayList<String> out, ArrayList<RoutineHit> rows,
                                       ArrayList<String> words, String label) {
        for (RoutineHit hit : rows) {
            String semantic = hit.semantic.toLowerCase(Locale.US);
            for (String word : words) {
                if (semantic.contains(word)) {
                    String line = label + " " + hit.ecuId + " " + hit.job + " (" + hit.semantic + ")";
                    if (!out.contains(line)) out.add(line);
                    break;
                }
            }
        }
    }

    private static ArrayList<String> specificWords(String text) {
        ArrayList<String> words = new ArrayList<>();
        for (String raw : text.toLowerCase(Locale.US).split("[^a-z]+")) {
            if (raw.length() < 4) continue;
            boolean generic = false;
            for (String g : GENERIC_WORDS) {
                if (g.equals(raw)) {
                    generic = true;
                    break;
                }
            }
            if (!generic && !words.contains(raw)) words.add(raw);
        }
        return words;
    }

    private synchronized void ensureLoaded() {
        if (loaded) return;
        loaded = true;
        loadCsv(ACTUATORS_CSV, actuators);
        loadCsv(ROUTINES_CSV, routines);
    }

    private void loadCsv(String path, ArrayList<RoutineHit> out) {
        if (assets == null) return;
        try (InputStream in = assets.open(path);
             BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String header = br.readLine();
            if (header == null) return;
            String[] cols = header.split(",", -1);
            int ecuIdx = indexOf(cols, "ecu_id");
            int familyIdx = indexOf(cols, "family");
            int jobIdx = indexOf(cols, "job");
            int semanticIdx = indexOf(cols, "semantic");
            int pduIdx = indexOf(cols, "pdu_request");
            String line;
            while ((line = br.readLine()) != null) {
                if (line.trim().isEmpty()) continue;
                String[] row = line.split(",", -1);
                RoutineHit hit = new RoutineHit();
                hit.ecuId = valueAt(row, ecuIdx);
                hit.family = valueAt(row, familyIdx);
                hit.job = valueAt(row, jobIdx);
                hit.semantic = valueAt(row, semanticIdx);
                hit.pdu = valueAt(row, pduIdx);
                out.add(hit);
            }
        } catch (Exception e) {
            // A missing CSV leaves its list empty.
        }
    }

    private static int indexOf(String[] cols, String name) {
        for (int i = 0; i < cols.length; i++) {
            if (name.equalsIgnoreCase(cols[i].trim())) return i;
        }
        return -1;
    }

    private static String valueAt(String[] row, int idx) {
        if (idx < 0 || idx >= row.length) return "";
        return row[idx].trim();
    }

    private static void appendPart(StringBuilder sb, String part) {
        if (part == null || part.trim().isEmpty()) return;
        if (sb.length() > 0) sb.append(" | ");
        sb.append(part.trim());
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /** One export row: ECU, job name and request PDU. Fields default to "". */
    public static class RoutineHit {
        public String ecuId = "";
        public String job = "";
        public String pdu = "";
        String family = "";
        String semantic = "";
    }
}
