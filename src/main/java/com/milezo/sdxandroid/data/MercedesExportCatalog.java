/*
 * Adds rows from the Mercedes coding/procedure export to an already loaded ECU definition.
 * enrichEcuDef walks every item of the shared MercedesCodingCatalog and keeps those whose ECU
 * candidates match the ECU name. It sorts each kept row into procedures or coding, skips titles
 * that are already present, and builds a DefItem. That DefItem gets a normalized status and a
 * "key: value" detail block put together by buildDetail and line.
 */
package com.milezo.sdxandroid.data;

import android.content.res.AssetManager;

import java.util.Locale;

/**
 * Adds the Mercedes coding/procedure export (sdx-data/mercedes_coding_procedures.json, read
 * through MercedesCodingCatalog) to a loaded ECU definition as coding and procedure rows.
 * Building it never throws: a missing asset simply leaves it unloaded.
 */
public class MercedesExportCatalog {
    private final MercedesCodingCatalog catalog;

    public MercedesExportCatalog(AssetManager assets) {
        this.catalog = new MercedesCodingCatalog(assets);
    }

    public boolean isLoaded() {
        // Loaded means the coding catalog returned at least one item; an empty or absent export
        // counts as not loaded.
        return !catalog.allItems().isEmpty();
    }

    /**
     * Appends every export row whose ECU candidates match ecuName: procedure rows to
     * def.procedures, all others to def.coding. A row whose title is already listed there is
     * skipped, so enriching twice adds nothing.
     */
    public void enrichEcuDef(String ecuName, SdxAssetRepository.EcuDef def) {
        if (def == null) return;
        for (MercedesCodingCatalog.ProcedureItem p : catalog.allItems()) {
            // Rows with no ECU candidates never attach to any ECU. ecuName is passed as both the
            // id and the name argument of matchesEcu.
            if (p.ecuCandidates.isEmpty() || !MercedesCodingCatalog.matchesEcu(p.ecuCandidates, ecuName, ecuName)) {
                continue;
            }
            // The split depends only on the word "procedure" appearing in the operation type or
            // the category, in any case. For example, a "Guided Procedure" operation type goes to
            // def.procedures, and a "Variant coding" row goes to def.coding.
            boolean procedure = (p.operationType + " " + p.category).toLowerCase(Locale.US).contains("procedure");
            java.util.ArrayList<SdxAssetRepository.DefItem> target = procedure ? def.procedures : def.coding;
            // The title check ignores case and also sees rows added earlier in this same loop.
            // When two export rows share a title, only the first one is kept.
            if (containsName(target, p.title)) continue;
            SdxAssetRepository.DefItem item = new SdxAssetRepository.DefItem();
            item.name = p.title;
            item.status = normalizeExportStatus(p.status);
            item.detail = buildDetail(p);
            item.audited = true;
            target.add(item);
        }
    }

    /**
     * Export statuses in one vocabulary that keeps every gate word: anything restricted or
     * blocked becomes RESTRICTED (checked first, so "review - restricted" stays restricted), then
     * LICENSE_REQUIRED, REVIEW_REQUIRED, and READY for ready/verified/executable/guided. Other
     * values come back trimmed; null gives "".
     */
    public static String normalizeExportStatus(String status) {
        if (status == null) return "";
        String trimmed = status.trim();
        String low = trimmed.toLowerCase(Locale.US);
        // Order matters. "not ready" matches none of the checks and comes back as "not ready",
        // because READY needs an exact "ready". "licence review" becomes LICENSE_REQUIRED, because
        // "licen" is tested before "review".
        if (low.contains("restrict") || low.contains("blocked")) return "RESTRICTED";
        if (low.contains("licen")) return "LICENSE_REQUIRED";
        if (low.contains("review")) return "REVIEW_REQUIRED";
        if (low.equals("ready") || low.contains("verified") || low.contains("executable")
            || low.equals("guided")) {
            return "READY";
        }
        return trimmed;
    }

    private static boolean containsName(java.util.ArrayList<SdxAssetRepository.DefItem> rows, String name) {
        for (SdxAssetRepository.DefItem row : rows) {
            if (row != null && row.name != null && row.name.equalsIgnoreCase(name)) return true;
        }
        return false;
    }

    /** "id:", "risk:" and "sourcePath:" lines are what the AI source reference reads back. */
    private static String buildDetail(MercedesCodingCatalog.ProcedureItem p) {
        StringBuilder sb = new StringBuilder();
        line(sb, "id", p.id);
        line(sb, "Category", p.category);
        line(sb, "description", p.description);
        line(sb, "risk", p.riskClass);
        line(sb, "ecu", String.join(", ", p.ecuCandidates));
        // Only the first source document is recorded as sourcePath.
        if (!p.sourceDocuments.isEmpty()) line(sb, "sourcePath", p.sourceDocuments.get(0));
        line(sb, "source", "mercedes_coding_procedures.json");
        return sb.toString();
    }

    private static void line(StringBuilder sb, String key, String value) {
        // Null or empty values add no line at all. The newline goes before each line except the
        // first, so the result has no leading or trailing newline.
        if (value == null || value.isEmpty()) return;
        if (sb.length() > 0) sb.append('\n');
        sb.append(key).append(": ").append(value);
    }
}
