/*
 * Answers questions about the Mercedes actuator and routine/cycle export. It builds one-line model
 * summaries, lists fault-guide hints and finds SCR/AdBlue routines. Every lookup rebuilds
 * RoutineHit rows from MercedesActuatorCycleCatalog through rows(kind). enhanceFaultGuide combines
 * the two searches: findScrRoutines for AdBlue faults, whose detection is done by
 * MercedesFaultEnhancer, and keyword matching of the fault name against row semantics.
 * hasExportAssets only checks that the routines CSV can be opened.
 */
package com.milezo.sdxandroid.data;

import android.content.res.AssetManager;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Mercedes SDx export metadata under sdx-data/mercedes/ (the actuator and routine/cycle CSVs,
 * read through MercedesActuatorCycleCatalog): model summaries, fault-guide hints and the
 * SCR/AdBlue routines.
 */
public class MercedesExportRepository {
    /**
     * The presence of this file alone decides hasExportAssets; the actuator CSV is not checked.
     */
    private static final String ROUTINES_CSV = "sdx-data/mercedes/mercedes_routines_cycles.csv";

    /** Words too common in fault texts to tie a fault to one export row. */
    private static final String[] GENERIC_WORDS = {
        "circuit", "sensor", "system", "range", "performance", "signal", "malfunction", "fault",
        "control", "module", "bank", "high", "input", "open", "short", "voltage", "low"
    };

    private final AssetManager assets;
    private final MercedesActuatorCycleCatalog catalog;

    public MercedesExportRepository(AssetManager assets) {
        this.assets = assets;
        this.catalog = new MercedesActuatorCycleCatalog(assets);
    }

    public boolean hasExportAssets() {
        if (assets == null) return false;
        try {
            // The stream is opened only to prove the asset exists and is closed at once. Any
            // failure, including a missing file, gives false.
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
        // Fills the model's metadata fields before they are read below, so the summary reflects
        // the VIN-index data rather than whatever the model held before.
        SdxAssetRepository.populateMercedesModelMetadata(model);
        StringBuilder sb = new StringBuilder();
        // The name is used when displaySorted is blank. appendPart skips every blank part, so
        // missing engine, fuel or year data leaves no empty " | " separators.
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
        String faultName = safe(name);
        // AdBlue detection looks at both name and detail. The keyword matching below uses only the
        // fault name.
        if (MercedesFaultEnhancer.isAdBlueRelated(faultName + " " + safe(detail))) {
            // An empty ECU id accepts every ECU, so this lists the first four SCR routines in file
            // order, whatever ECU they belong to.
            for (RoutineHit hit : findScrRoutines("", 4)) {
                out.add("SCR routine " + hit.ecuId + " " + hit.job
                    + (hit.semantic.isEmpty() ? "" : " (" + hit.semantic + ")"));
            }
        }
        ArrayList<String> words = specificWords(faultName);
        // A name made only of short or generic words adds no keyword hints, but any SCR lines
        // already collected are still returned.
        if (words.isEmpty()) return out;
        addWordMatches(out, rows(MercedesActuatorCycleCatalog.KIND_ACTUATOR), words, "Actuator test");
        addWordMatches(out, rows(MercedesActuatorCycleCatalog.KIND_CYCLE), words, "Routine");
        return out;
    }

    /**
     * Routine rows of the SCR/AdBlue family for an ECU id (containment either way, ignoring
     * case); an empty id takes every ECU. At most limit rows, in file order.
     */
    public ArrayList<RoutineHit> findScrRoutines(String ecuId, int limit) {
        ArrayList<RoutineHit> out = new ArrayList<>();
        String id = safe(ecuId).toUpperCase(Locale.US);
        for (RoutineHit hit : rows(MercedesActuatorCycleCatalog.KIND_CYCLE)) {
            // The limit is checked before adding, so a limit of zero or less returns an empty
            // list.
            if (out.size() >= limit) break;
            if (!isScrRow(hit)) continue;
            String rowEcu = hit.ecuId.toUpperCase(Locale.US);
            // The ECU match works by containment in either direction. An id of "MCM21" accepts a
            // row ECU "MCM", and "MCM" accepts "MCM21". A row with an empty ECU id matches any
            // requested id.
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
            // The keywords are already lower case from specificWords, so only the semantic needs
            // lowering here.
            String semantic = hit.semantic.toLowerCase(Locale.US);
            for (String word : words) {
                if (semantic.contains(word)) {
                    String line = label + " " + hit.ecuId + " " + hit.job + " (" + hit.semantic + ")";
                    // The break stops at the first matching word, so each row adds at most one
                    // line. The contains check drops identical lines coming from duplicate rows.
                    if (!out.contains(line)) out.add(line);
                    break;
                }
            }
        }
    }

    private static ArrayList<String> specificWords(String text) {
        ArrayList<String> words = new ArrayList<>();
        // Digits and punctuation split words. For example, "P20EE Reductant heater circuit" gives
        // "p", "ee", "reductant", "heater" and "circuit". The length test keeps "reductant",
        // "heater" and "circuit", and the generic list then drops "circuit".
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

    /**
     * Builds fresh RoutineHit copies on every call, so callers may keep or change the returned
     * hits without touching the catalog.
     */
    private ArrayList<RoutineHit> rows(String kind) {
        ArrayList<RoutineHit> out = new ArrayList<>();
        for (MercedesActuatorCycleCatalog.ExportRow row : catalog.allRows(kind)) {
            RoutineHit hit = new RoutineHit();
            hit.ecuId = row.ecuId;
            hit.family = row.family;
            hit.job = row.job;
            hit.semantic = row.semantic;
            hit.pdu = row.pduRequest;
            out.add(hit);
        }
        return out;
    }

    private static void appendPart(StringBuilder sb, String part) {
        if (part == null || part.trim().isEmpty()) return;
        if (sb.length() > 0) sb.append(" | ");
        sb.append(part.trim());
    }

    /**
     * Trims as well as replacing null, so a blank name or ECU id behaves like an empty one.
     */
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
