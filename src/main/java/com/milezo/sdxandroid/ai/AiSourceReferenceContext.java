/*
 * Builds the "SOURCE REFERENCE" block that is appended to an AI prompt. For the selected brand,
 * model, ECU, page and focused row, it adds text from the ECU definition and the brand catalogues.
 * The public entry point writes its parts in a fixed order: scope header, cross-check rule, page
 * slice from the ECU definition, a SOURCE SAYS section for the focused row, the mismatch verdict,
 * and then one brand slice (Mercedes, Porsche or generic). Every catalogue slice is checked
 * against LicenseGatePolicy first. The finished block is cut to a fixed size measured from where
 * it began. evaluateMismatch is also public and works on plain strings, so it can be used without
 * a StringBuilder.
 */
package com.milezo.sdxandroid.ai;

import com.milezo.sdxandroid.data.MercedesActuatorCycleCatalog;
import com.milezo.sdxandroid.data.MercedesAllFunctions;
import com.milezo.sdxandroid.data.MercedesCodingCatalog;
import com.milezo.sdxandroid.data.MercedesExportRepository;
import com.milezo.sdxandroid.data.MercedesScnCatalog;
import com.milezo.sdxandroid.data.PorscheSourceIndex;
import com.milezo.sdxandroid.data.SdxAssetRepository;
import com.milezo.sdxandroid.licensing.LicenseManager;
import com.milezo.sdxandroid.policy.LicenseGatePolicy;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Central source-reference layer for AI prompts: maps selected brand/model/ECU and page
 * to licensed source slices, shows what the source says for the focused row, and flags
 * status/ECU/missing-source mismatches before any VEHICLE_WRITE proposal.
 */
public final class AiSourceReferenceContext {
    /**
     * Upper limit on the whole block's length. It is counted from the builder's length at entry,
     * so text already in the prompt is never cut.
     */
    private static final int MAX_BLOCK_CHARS = 4800;
    /**
     * Upper limit on one listed ECU-definition row, including its "  - " prefix and status tag.
     */
    private static final int MAX_ROW_CHARS = 420;
    /**
     * Most rows listed in any single slice. It is shared by the ECU-definition lists and the SCN
     * list.
     */
    private static final int MAX_ROWS = 6;

    /**
     * Holds only static helpers, so no instances are created.
     */
    private AiSourceReferenceContext() {}

    /**
     * Appends the block to sb, or appends nothing. Any of the catalogue and index arguments may be
     * null; each section checks its own inputs and is skipped, or prints a "withheld" or "not
     * loaded" line. ecuConnected only changes the note written for write-type pages.
     */
    public static void appendSourceReference(StringBuilder sb,
                                             String brandKey,
                                             SdxAssetRepository.Model model,
                                             SdxAssetRepository.Ecu ecu,
                                             SdxAssetRepository.EcuDef def,
                                             String page,
                                             SdxAssetRepository.DefItem focusItem,
                                             String focusSectionKey,
                                             MercedesCodingCatalog mercedesCatalog,
                                             MercedesScnCatalog mercedesScnCatalog,
                                             MercedesExportRepository mercedesExportRepo,
                                             MercedesActuatorCycleCatalog mercedesActuatorCycleCatalog,
                                             MercedesAllFunctions mercedesAllFunctions,
                                             PorscheSourceIndex porscheSourceIndex,
                                             LicenseManager license,
                                             boolean ecuConnected) {
        if (sb == null) return;
        // The block is skipped on pages outside the source-relevant set unless a row is focused.
        // For example, page "DASHBOARD" with no focus adds nothing, but the same page with a
        // focused row still gets the SOURCE SAYS and mismatch sections.
        if (!isSourceRelevantPage(page) && focusItem == null) return;
        // The start offset is recorded so that trimBlock measures and cuts only this block.
        int start = sb.length();
        sb.append("\n=== SOURCE REFERENCE (compare before answering or proposing writes) ===\n");
        appendScopeHeader(sb, brandKey, model, ecu, page, focusSectionKey);
        sb.append("Rule: Always cross-check the user request against SOURCE SAYS rows below. ");
        sb.append("On mismatch, high risk, or restricted status — warn and do not assume a write succeeded.\n");
        appendPageSlice(sb, brandKey, model, ecu, def, page, focusItem, focusSectionKey, license);
        appendSourceSays(sb, brandKey, model, ecu, def, page, focusItem, focusSectionKey,
                mercedesCatalog, mercedesScnCatalog, mercedesActuatorCycleCatalog, mercedesAllFunctions, license);
        // The mismatch check comes after SOURCE SAYS, so the verdict follows the facts it was
        // computed from.
        appendMismatchCheck(sb, brandKey, model, ecu, page, focusItem, focusSectionKey, ecuConnected);
        // Brand keys are compared ignoring case. Any brand other than mercedes or porsche,
        // including null, falls through to the generic ECU-def slice.
        if ("mercedes".equalsIgnoreCase(brandKey)) {
            appendMercedesSourceSlice(sb, model, ecu, page, mercedesCatalog, mercedesScnCatalog,
                    mercedesExportRepo, mercedesActuatorCycleCatalog, mercedesAllFunctions, license);
        } else if ("porsche".equalsIgnoreCase(brandKey)) {
            appendPorscheSourceSlice(sb, model, ecu, def, page, focusItem, porscheSourceIndex, license);
        } else {
            appendGenericEcuDefSlice(sb, brandKey, model, ecu, def, license);
        }
        // If trimBlock cuts the block, this end marker is among the text removed, and the
        // truncation notice becomes the block's last line.
        sb.append("=== END SOURCE REFERENCE ===\n");
        trimBlock(sb, start);
    }

    /** Pure policy helper: evaluates the focused row against its source metadata. */
    public static MismatchResult evaluateMismatch(String brandKey,
                                                  String modelId,
                                                  String ecuId,
                                                  String page,
                                                  String focusItemName,
                                                  String focusItemStatus,
                                                  String focusItemDetail,
                                                  String focusSectionKey) {
        // Every input is turned into a non-null string first, so the checks below never need null
        // guards. Note that the brand and model IDs are accepted but are not read.
        String name = safe(focusItemName);
        String status = safe(focusItemStatus);
        String detail = safe(focusItemDetail);
        String section = safe(focusSectionKey);
        String p = safe(page);
        // With neither a name nor a detail there is nothing to compare, and the result reports no
        // mismatch.
        if (name.isEmpty() && detail.isEmpty()) {
            return MismatchResult.none();
        }
        // These four pages count as write pages. PARAMETERS and FAULT_GUIDE do not, so the
        // missing-source check can never fire on them.
        boolean writePage = "CODING".equals(p) || "PROCEDURE".equals(p)
                || "ACTUATORS".equals(p) || "CYCLES".equals(p);
        boolean restricted = isRestrictedStatus(status);
        boolean reviewRequired = isReviewStatus(status);
        // A missing source needs three things: a write page, no "sourcePath" or "File:" line in
        // the detail, and a section key containing one of the listed substrings. The substring
        // match is case-sensitive, and "program" also matches "programming". Example: page CODING,
        // section "coding", detail "id: X1" gives true.
        boolean missingSource = writePage && extractDetailField(detail, "sourcePath").isEmpty()
                && extractDetailField(detail, "File:").isEmpty()
                && (section.contains("coding") || section.contains("program")
                || section.contains("procedure") || section.contains("actuator")
                || section.contains("cycle") || section.contains("activeDiagnoses"));
        // The ECU test runs only when an ECU id is selected. See detailContainsDifferentEcu for
        // the exact substring rule.
        boolean ecuMismatch = !ecuId.isEmpty() && detailContainsDifferentEcu(detail, ecuId);
        // If no flag is raised, the shared empty result is returned, with hasMismatch false and
        // blocksWriteAction false.
        if (!restricted && !reviewRequired && !missingSource && !ecuMismatch) {
            return MismatchResult.none();
        }
        // The summary joins its reasons with "; " and the warning joins its sentences with a
        // single space. Both follow the fixed order ECU, restricted, review, missing source.
        // Example: status "Restricted" on CODING with no source path gives the summary "Focused
        // row status is restricted [Restricted]; No sourcePath metadata on focused coding".
        StringBuilder summary = new StringBuilder();
        StringBuilder warn = new StringBuilder();
        // ECU mismatch, restricted status and missing source each set blocks. A review-only status
        // adds text but never blocks on its own.
        boolean blocks = false;
        if (ecuMismatch) {
            summary.append("Source ECU does not match selected ECU [").append(ecuId).append(']');
            warn.append("Catalog source may not match the selected ECU — verify before any write.");
            blocks = true;
        }
        if (restricted) {
            if (summary.length() > 0) summary.append("; ");
            summary.append("Focused row status is restricted [").append(status).append(']');
            warn.append(warn.length() > 0 ? " " : "").append("This row is restricted — do not write without license verification.");
            blocks = true;
        }
        if (reviewRequired) {
            if (summary.length() > 0) summary.append("; ");
            summary.append("Focused row is review-only [").append(status).append(']');
            warn.append(warn.length() > 0 ? " " : "").append("Review the procedure carefully before allowing any write.");
        }
        if (missingSource) {
            if (summary.length() > 0) summary.append("; ");
            summary.append("No sourcePath metadata on focused ").append(section.isEmpty() ? "row" : section);
            warn.append(warn.length() > 0 ? " " : "").append("Source reference is missing — confirm the correct procedure before continuing.");
            // missingSource can only be true on a write page, so reaching this branch always
            // blocks.
            if (writePage) {
                blocks = true;
            }
        }
        return new MismatchResult(true, summary.toString(), warn.toString(), blocks);
    }

    /**
     * Writes the mismatch verdict lines for the focused row. With no focused row it writes nothing
     * at all, not even the connection note.
     */
    private static void appendMismatchCheck(StringBuilder sb,
                                            String brandKey,
                                            SdxAssetRepository.Model model,
                                            SdxAssetRepository.Ecu ecu,
                                            String page,
                                            SdxAssetRepository.DefItem focusItem,
                                            String focusSectionKey,
                                            boolean ecuConnected) {
        if (focusItem == null) return;
        // A null model or ECU becomes an empty id. An empty ECU id turns off the ECU-mismatch test
        // in evaluateMismatch.
        String modelId = model != null ? safe(model.id) : "";
        String ecuId = ecu != null ? safe(ecu.id) : "";
        MismatchResult mismatch = evaluateMismatch(brandKey, modelId, ecuId, page, focusItem.name,
                focusItem.status, focusItem.detail, focusSectionKey);
        // "OK" is written whenever evaluateMismatch finds no flag, including the case where the
        // row has no name and no detail.
        sb.append("Source reference check: ").append(mismatch.hasMismatch ? "MISMATCH" : "OK").append('\n');
        if (mismatch.hasMismatch) {
            sb.append("Source reference detail: ").append(mismatch.summary).append('\n');
            if (mismatch.blocksWriteAction) {
                sb.append("Source reference policy: do not propose VEHICLE_WRITE actions until verified.\n");
            }
        }
        // On write pages with no ECU connected, this line tells the model that nothing has been
        // written or run. It uses the same page set as evaluateMismatch's write-page test.
        if (!ecuConnected && ("CODING".equals(page) || "PROCEDURE".equals(page)
                || "ACTUATORS".equals(page) || "CYCLES".equals(page))) {
            sb.append("SOURCE SAYS: ECU not connected — no write or actuator/cycle run has occurred.\n");
        }
    }

    /**
     * Pages for which the block is built even when no row is focused. A null page is never
     * relevant.
     */
    private static boolean isSourceRelevantPage(String page) {
        if (page == null) return false;
        switch (page) {
            case "PARAMETERS":
            case "ACTUATORS":
            case "CYCLES":
            case "CODING":
            case "PROCEDURE":
            case "FAULT_GUIDE":
                return true;
            default:
                return false;
        }
    }

    /**
     * One line naming the selection. Null model or ECU parts are left out rather than printed
     * empty, and the focus part appears only when a section key is set.
     */
    private static void appendScopeHeader(StringBuilder sb,
                                          String brandKey,
                                          SdxAssetRepository.Model model,
                                          SdxAssetRepository.Ecu ecu,
                                          String page,
                                          String focusSectionKey) {
        sb.append("Scope: brand=").append(safe(brandKey));
        if (model != null) sb.append(" model=").append(safe(model.name));
        if (ecu != null) sb.append(" ecu=").append(safe(ecu.name));
        sb.append(" page=").append(safe(page));
        if (!safe(focusSectionKey).isEmpty()) {
            sb.append(" focus=").append(focusSectionKey);
        }
        sb.append('\n');
    }

    /**
     * Lists rows from the loaded ECU definition that match the current page. No rows are shown
     * when the definition is missing or either license gate fails; each case leaves its own
     * one-line reason instead.
     */
    private static void appendPageSlice(StringBuilder sb,
                                        String brandKey,
                                        SdxAssetRepository.Model model,
                                        SdxAssetRepository.Ecu ecu,
                                        SdxAssetRepository.EcuDef def,
                                        String page,
                                        SdxAssetRepository.DefItem focusItem,
                                        String focusSectionKey,
                                        LicenseManager license) {
        if (def == null) {
            sb.append("ECU catalogue: not loaded for current selection.\n");
            return;
        }
        // The AI-assistant gate is checked before the per-model gate, so an inactive license
        // always reports "license inactive" whatever the model.
        if (!LicenseGatePolicy.allowsAiAssistant(license)) {
            sb.append("ECU catalogue slice: withheld (license inactive).\n");
            return;
        }
        if (!LicenseGatePolicy.allowsCatalogModel(license, brandKey, model)) {
            sb.append("ECU catalogue slice: withheld (license does not cover selected model).\n");
            return;
        }
        // The page is passed through safe() because a switch on a null String throws
        // NullPointerException. Pages not listed here, such as FAULT_GUIDE, add no slice.
        switch (safe(page)) {
            case "PARAMETERS":
                // The last argument is the section key compared with focusSectionKey to leave out
                // the focused row. These keys are the same strings findDefInSection switches on.
                appendDefSlice(sb, "Parameters (read-only source rows)", def.parameters, focusItem, focusSectionKey, "parameters");
                break;
            case "ACTUATORS":
                appendDefSlice(sb, "Actuators (source catalogue)", def.actuators, focusItem, focusSectionKey, "actuator");
                appendDefSlice(sb, "Active diagnoses", def.activeDiagnoses, focusItem, focusSectionKey, "activeDiagnoses");
                break;
            case "CYCLES":
                appendDefSlice(sb, "Service cycles (source catalogue)", def.cycles, focusItem, focusSectionKey, "cycle");
                break;
            case "CODING":
                appendDefSlice(sb, "Coding rows (source ECU-def)", def.coding, focusItem, focusSectionKey, "coding");
                appendDefSlice(sb, "Programming rows (source ECU-def)", def.programming, focusItem, focusSectionKey, "programming");
                break;
            case "PROCEDURE":
                appendDefSlice(sb, "Procedures (source ECU-def)", def.procedures, focusItem, focusSectionKey, "procedure");
                appendDefSlice(sb, "Actions (source ECU-def)", def.actions, focusItem, focusSectionKey, "action");
                break;
            default:
                break;
        }
    }

    /**
     * Lists up to MAX_ROWS rows of one section under a header that gives the section's full size.
     * When the focus belongs to this section, the focused row is left out, because SOURCE SAYS
     * reports it.
     */
    private static void appendDefSlice(StringBuilder sb,
                                       String title,
                                       ArrayList<SdxAssetRepository.DefItem> rows,
                                       SdxAssetRepository.DefItem focusItem,
                                       String focusSectionKey,
                                       String sectionKey) {
        if (rows == null || rows.isEmpty()) {
            sb.append(title).append(": none for this ECU.\n");
            return;
        }
        // The header always prints MAX_ROWS as "top", even when the list is shorter.
        sb.append(title).append(" (").append(rows.size()).append(" total, top ").append(MAX_ROWS).append("):\n");
        int n = 0;
        for (SdxAssetRepository.DefItem row : rows) {
            if (n >= MAX_ROWS) break;
            // The focused row is matched by namesLikelySame, so any row whose name contains the
            // focus name, or is contained in it, is also skipped. Skipped rows do not count toward
            // n.
            if (focusItem != null && sectionKey.equals(focusSectionKey)
                    && namesLikelySame(row.name, focusItem.name)) {
                continue;
            }
            appendDefRow(sb, row);
            n++;
        }
        // The remainder is size minus rows printed, so it includes rows that were skipped as
        // focused. Example: 10 rows with one skipped leaves 6 printed, and the line reads "... 4
        // more".
        if (rows.size() > n) {
            sb.append("  ... ").append(rows.size() - n).append(" more rows in source ECU-def\n");
        }
    }

    /**
     * Writes what the sources say about the focused row. It starts with fields parsed from the
     * row's own detail text, then adds whatever each brand catalogue or index can match by name.
     * Without a named focus row it writes a single pointer line instead.
     */
    private static void appendSourceSays(StringBuilder sb,
                                         String brandKey,
                                         SdxAssetRepository.Model model,
                                         SdxAssetRepository.Ecu ecu,
                                         SdxAssetRepository.EcuDef def,
                                         String page,
                                         SdxAssetRepository.DefItem focusItem,
                                         String focusSectionKey,
                                         MercedesCodingCatalog mercedesCatalog,
                                         MercedesScnCatalog mercedesScnCatalog,
                                         MercedesActuatorCycleCatalog mercedesActuatorCycleCatalog,
                                         MercedesAllFunctions mercedesAllFunctions,
                                         LicenseManager license) {
        if (focusItem == null || safe(focusItem.name).isEmpty()) {
            sb.append("SOURCE SAYS: (no focused row — compare against page slice above)\n");
            return;
        }
        sb.append("SOURCE SAYS (focused row \"").append(safe(focusItem.name)).append("\"):\n");
        if (!safe(focusItem.status).isEmpty()) {
            sb.append("- status: ").append(focusItem.status).append('\n');
        }
        // The entry id comes from an "id:" line, or failing that from a "scn_entry=" line.
        // Example: detail "scn_entry=77" gives "77".
        String procId = extractDetailField(focusItem.detail, "id:");
        if (procId.isEmpty()) {
            procId = extractDetailField(focusItem.detail, "scn_entry=");
        }
        if (!procId.isEmpty()) {
            sb.append("- procedure/entry id: ").append(procId).append('\n');
        }
        // The PDU text is squeezed to one line of at most 120 characters plus "...".
        String pdu = extractDetailField(focusItem.detail, "PDU:");
        if (!pdu.isEmpty()) {
            sb.append("- expected PDU/command: ").append(compact(pdu, 120)).append('\n');
        }
        // Any detail line that begins with "risk" matches, ignoring case. For example, "riskLevel:
        // HIGH" yields "HIGH". Only when no such line exists is the risk guessed from the status.
        String risk = extractDetailField(focusItem.detail, "risk");
        if (risk.isEmpty()) {
            risk = inferRiskFromStatus(focusItem.status);
        }
        if (!risk.isEmpty()) {
            sb.append("- risk level: ").append(risk).append('\n');
        }
        // Mercedes catalogue detail needs a coding catalogue and both license gates. ACTUATORS and
        // CYCLES pages read the actuator/cycle export, and every other page reads the coding
        // catalogue.
        if ("mercedes".equalsIgnoreCase(brandKey) && mercedesCatalog != null
                && LicenseGatePolicy.allowsAiAssistant(license)
                && LicenseGatePolicy.allowsCatalogModel(license, brandKey, model)) {
            if ("ACTUATORS".equals(page) || "CYCLES".equals(page)) {
                appendMercedesActuatorCycleSourceSays(sb, model, ecu, page, focusItem,
                        mercedesActuatorCycleCatalog, license);
            } else {
                appendMercedesSourceSays(sb, model, ecu, page, focusItem, mercedesCatalog, license);
            }
        }
        // The all-functions PDU match needs only a loaded index and a selected ECU. It is not
        // behind the LicenseGatePolicy checks used just above.
        if ("mercedes".equalsIgnoreCase(brandKey) && mercedesAllFunctions != null
                && mercedesAllFunctions.isLoaded() && ecu != null) {
            appendMercedesPduSourceSays(sb, focusItem.name, ecu, mercedesAllFunctions);
        }
        // The source path is read from the matching row in the loaded definition rather than from
        // the focused row. "activeDiagnoses" passes the section test, but findDefInSection has no
        // list for it, so that section adds no path.
        if (def != null && (isCodingOrProcedureSection(focusSectionKey)
                || isActuatorOrCycleSection(focusSectionKey))) {
            SdxAssetRepository.DefItem match = findDefInSection(def, focusSectionKey, focusItem.name);
            if (match != null) {
                String src = extractDetailField(match.detail, "sourcePath");
                if (src.isEmpty()) src = extractDetailField(match.detail, "File:");
                if (!src.isEmpty()) {
                    sb.append("- source path (metadata): ").append(compact(src, 140)).append('\n');
                }
            }
        }
        // The SCN lookup runs only for rows whose detail carries a "scn_entry=" marker, and only
        // with a loaded SCN catalogue. It is not tied to the brand key.
        if (mercedesScnCatalog != null && mercedesScnCatalog.isLoaded()
                && focusItem.detail != null && focusItem.detail.contains("scn_entry=")) {
            appendScnSourceSays(sb, model, ecu, focusItem, mercedesScnCatalog, license);
        }
    }

    /**
     * Adds export fields from the actuator/cycle catalogue for the focused row. Without export
     * assets, licensed rows or a best match it adds nothing.
     */
    private static void appendMercedesActuatorCycleSourceSays(StringBuilder sb,
                                                              SdxAssetRepository.Model model,
                                                              SdxAssetRepository.Ecu ecu,
                                                              String page,
                                                              SdxAssetRepository.DefItem focusItem,
                                                              MercedesActuatorCycleCatalog catalog,
                                                              LicenseManager license) {
        if (catalog == null || !catalog.hasExportAssets()) {
            return;
        }
        // Any page other than CYCLES asks for actuator rows. The only caller uses it for ACTUATORS
        // and CYCLES.
        String kind = "CYCLES".equals(page) ? "cycle" : "actuator";
        ArrayList<MercedesActuatorCycleCatalog.ExportRow> rows = catalog.filterLicensed(
                license, "mercedes", model, ecu, kind);
        if (rows.isEmpty()) {
            return;
        }
        // Null ECU parts become empty strings before being passed to findBestMatch.
        String ecuId = ecu != null ? safe(ecu.id) : "";
        String ecuName = ecu != null ? safe(ecu.name) : "";
        MercedesActuatorCycleCatalog.ExportRow row = catalog.findBestMatch(
                rows, safe(focusItem.name), ecuId, ecuName);
        if (row == null) {
            return;
        }
        sb.append("- export semantic: ").append(safe(row.semantic)).append('\n');
        if (!safe(row.category).isEmpty()) {
            sb.append("- export category: ").append(row.category).append('\n');
        }
        // A job of "-" is treated the same as no job and is not printed.
        if (!safe(row.job).isEmpty() && !"-".equals(row.job)) {
            sb.append("- export job: ").append(row.job).append('\n');
        }
        if (!safe(row.pduRequest).isEmpty()) {
            sb.append("- export PDU: ").append(compact(row.pduRequest, 120)).append('\n');
        }
        if (!safe(row.riskLevel).isEmpty()) {
            sb.append("- export risk: ").append(row.riskLevel).append('\n');
        }
        if (!safe(row.sourceCsv).isEmpty()) {
            sb.append("- export source_csv: ").append(row.sourceCsv).append('\n');
        }
    }

    /**
     * Adds the coding catalogue's record for the focused row: id, risk, flash and security
     * policies, prerequisites, and up to four safety flags. If findBestMatch finds nothing, it
     * adds nothing.
     */
    private static void appendMercedesSourceSays(StringBuilder sb,
                                                 SdxAssetRepository.Model model,
                                                 SdxAssetRepository.Ecu ecu,
                                                 String page,
                                                 SdxAssetRepository.DefItem focusItem,
                                                 MercedesCodingCatalog catalog,
                                                 LicenseManager license) {
        // On PROCEDURE the catalogue is filtered to procedures only. On any other page that
        // reaches here, the unfiltered licensed rows are searched.
        boolean procedureOnly = "PROCEDURE".equals(page);
        ArrayList<MercedesCodingCatalog.ProcedureItem> rows = catalog.filterLicensed(
                license, "mercedes", model, ecu, procedureOnly);
        String ecuId = ecu != null ? safe(ecu.id) : "";
        String ecuName = ecu != null ? safe(ecu.name) : "";
        MercedesCodingCatalog.ProcedureItem matched = catalog.findBestMatch(
                rows, safe(focusItem.name), ecuId, ecuName);
        if (matched == null) {
            return;
        }
        sb.append("- guided catalog id: ").append(safe(matched.id)).append('\n');
        if (!safe(matched.riskClass).isEmpty()) {
            sb.append("- catalog risk: ").append(matched.riskClass).append('\n');
        }
        if (!safe(matched.flashPolicy).isEmpty()) {
            sb.append("- flash policy: ").append(matched.flashPolicy).append('\n');
        }
        if (!safe(matched.securityAccessPolicy).isEmpty()) {
            sb.append("- security access: ").append(matched.securityAccessPolicy).append('\n');
        }
        // The prerequisites line is written only when at least one flag is set. Example: backup
        // and security set gives "- prerequisites: backup security_access".
        if (matched.requiresBackup || matched.requiresBattery || matched.requiresSecurity) {
            sb.append("- prerequisites:");
            if (matched.requiresBackup) sb.append(" backup");
            if (matched.requiresBattery) sb.append(" battery_support");
            if (matched.requiresSecurity) sb.append(" security_access");
            sb.append('\n');
        }
        if (!matched.safetyFlags.isEmpty()) {
            sb.append("- warnings: ").append(joinLimited(matched.safetyFlags, 4)).append('\n');
        }
    }

    /**
     * Prints the first SCN entry whose title, read label or save label looks like the focused
     * name. Later matches are ignored because of the break.
     */
    private static void appendScnSourceSays(StringBuilder sb,
                                            SdxAssetRepository.Model model,
                                            SdxAssetRepository.Ecu ecu,
                                            SdxAssetRepository.DefItem focusItem,
                                            MercedesScnCatalog scnCatalog,
                                            LicenseManager license) {
        ArrayList<MercedesScnCatalog.Entry> entries = scnCatalog.filterForContext(
                license, "mercedes", model, ecu);
        for (MercedesScnCatalog.Entry entry : entries) {
            if (namesLikelySame(entry.title, focusItem.name)
                    || namesLikelySame(entry.read.label, focusItem.name)
                    || namesLikelySame(entry.save.label, focusItem.name)) {
                sb.append("- SCN entry: ").append(safe(entry.id))
                        .append(" domain=").append(safe(entry.domain)).append('\n');
                String readCmd = MercedesScnCatalog.commandFor(entry.read);
                if (!readCmd.isEmpty()) {
                    sb.append("- SCN read PDU: ").append(compact(readCmd, 80)).append('\n');
                }
                sb.append("- SCN save configured: ").append(entry.save.configured).append('\n');
                break;
            }
        }
    }

    /**
     * Looks up the ECU's function list by id first, then by name. It prints the first sample whose
     * semantic name looks like the focused row, on one line of the form category/semantic PDU=...
     * [risk].
     */
    private static void appendMercedesPduSourceSays(StringBuilder sb,
                                                    String focusName,
                                                    SdxAssetRepository.Ecu ecu,
                                                    MercedesAllFunctions allFunctions) {
        MercedesAllFunctions.EcuFunctions fns = allFunctions.lookup(safe(ecu.id));
        if (fns == null) {
            fns = allFunctions.lookup(safe(ecu.name));
        }
        if (fns == null) {
            return;
        }
        for (MercedesAllFunctions.FunctionSample sample : fns.samples) {
            if (namesLikelySame(sample.semantic, focusName)) {
                sb.append("- full catalogue match: ").append(safe(sample.category));
                if (!safe(sample.semantic).isEmpty()) {
                    sb.append('/').append(sample.semantic);
                }
                if (!safe(sample.pduRequest).isEmpty()) {
                    sb.append(" PDU=").append(compact(sample.pduRequest, 80));
                }
                if (!safe(sample.riskLevel).isEmpty()) {
                    sb.append(" [").append(sample.riskLevel).append(']');
                }
                sb.append('\n');
                break;
            }
        }
    }

    /**
     * Adds the Mercedes archive summary for the page: fixed archive names, licensed row counts for
     * the page's kind, an SCN list on CODING, the all-functions summary, and export model and
     * guided-row counts on CODING and PROCEDURE. It adds nothing past the withheld line if either
     * license gate fails.
     */
    private static void appendMercedesSourceSlice(StringBuilder sb,
                                                  SdxAssetRepository.Model model,
                                                  SdxAssetRepository.Ecu ecu,
                                                  String page,
                                                  MercedesCodingCatalog catalog,
                                                  MercedesScnCatalog scnCatalog,
                                                  MercedesExportRepository mercedesExportRepo,
                                                  MercedesActuatorCycleCatalog mercedesActuatorCycleCatalog,
                                                  MercedesAllFunctions mercedesAllFunctions,
                                                  LicenseManager license) {
        if (!LicenseGatePolicy.allowsAiAssistant(license)) {
            sb.append("Mercedes source archives: withheld (license inactive).\n");
            return;
        }
        if (!LicenseGatePolicy.allowsCatalogModel(license, "mercedes", model)) {
            sb.append("Mercedes source archives: withheld (license does not cover model).\n");
            return;
        }
        sb.append("Mercedes source archives (scoped):\n");
        sb.append("- mercedes_coding_procedures.json (guided MBcoding export)\n");
        sb.append("- mercedes_actuators.csv / mercedes_routines_cycles.csv (actuator + cycle export)\n");
        sb.append("- mercedes_export_coding_procedures / sdx-data/mercedes/* metadata\n");
        // Actuator and cycle counts are printed only on their own page. Each count is the size of
        // the licensed list for that kind.
        if ("ACTUATORS".equals(page) && mercedesActuatorCycleCatalog != null
                && mercedesActuatorCycleCatalog.hasExportAssets()) {
            int actCount = mercedesActuatorCycleCatalog.filterLicensed(
                    license, "mercedes", model, ecu, "actuator").size();
            sb.append("Licensed Mercedes actuator export rows for this ECU: ")
                    .append(actCount).append('\n');
        }
        if ("CYCLES".equals(page) && mercedesActuatorCycleCatalog != null
                && mercedesActuatorCycleCatalog.hasExportAssets()) {
            int cycCount = mercedesActuatorCycleCatalog.filterLicensed(
                    license, "mercedes", model, ecu, "cycle").size();
            sb.append("Licensed Mercedes cycle/routine export rows for this ECU: ")
                    .append(cycCount).append('\n');
        }
        if (scnCatalog != null && scnCatalog.isLoaded() && "CODING".equals(page)) {
            appendMercedesScnSlice(sb, model, ecu, scnCatalog, license);
        }
        // The "loading" note appears whenever the index is available but either it is not yet
        // loaded or no ECU is selected.
        if (mercedesAllFunctions != null && mercedesAllFunctions.isAvailable()) {
            if (mercedesAllFunctions.isLoaded() && ecu != null) {
                // The summary is asked for by ECU id first and by ECU name if the id gives empty
                // text, with a limit of 6 in both calls.
                String fnSummary = mercedesAllFunctions.contextSummaryForEcu(safe(ecu.id), 6);
                if (fnSummary.isEmpty()) {
                    fnSummary = mercedesAllFunctions.contextSummaryForEcu(safe(ecu.name), 6);
                }
                if (!fnSummary.isEmpty()) {
                    sb.append(fnSummary);
                }
            } else {
                sb.append("- mercedes_all_functions.json: index loading (1:1 PDU catalogue, Mercedes Pro only)\n");
            }
        }
        if (mercedesExportRepo != null && mercedesExportRepo.hasExportAssets()
                && ("CODING".equals(page) || "PROCEDURE".equals(page))) {
            String modelSummary = mercedesExportRepo.summarizeAndroidCatalogModel(model);
            if (!modelSummary.isEmpty()) {
                sb.append("Mercedes export catalog model: ").append(modelSummary).append('\n');
            }
        }
        // Counts guided rows: on PROCEDURE procedures only, on CODING the unfiltered licensed
        // rows.
        if (catalog != null && ("CODING".equals(page) || "PROCEDURE".equals(page))) {
            boolean procOnly = "PROCEDURE".equals(page);
            int count = catalog.filterLicensed(license, "mercedes", model, ecu, procOnly).size();
            sb.append("Licensed guided ").append(procOnly ? "procedures" : "coding rows")
                    .append(" for this ECU: ").append(count).append('\n');
        }
    }

    /**
     * Lists up to MAX_ROWS SCN entries for the context, each with its read PDU when one is
     * configured and its save-configured flag. Any remainder is given as a count.
     */
    private static void appendMercedesScnSlice(StringBuilder sb,
                                               SdxAssetRepository.Model model,
                                               SdxAssetRepository.Ecu ecu,
                                               MercedesScnCatalog scnCatalog,
                                               LicenseManager license) {
        ArrayList<MercedesScnCatalog.Entry> scnItems = scnCatalog.filterForContext(
                license, "mercedes", model, ecu);
        if (scnItems.isEmpty()) {
            sb.append("Mercedes SCN catalog (mercedes_scn_coding.json): no rows for this model/ECU.\n");
            return;
        }
        // The header gives the smaller of MAX_ROWS and the list size. Example: 3 entries gives
        // "top 3".
        sb.append("Mercedes SCN catalog (mercedes_scn_coding.json, top ")
                .append(Math.min(MAX_ROWS, scnItems.size())).append("):\n");
        int n = 0;
        for (MercedesScnCatalog.Entry entry : scnItems) {
            if (n >= MAX_ROWS) break;
            sb.append("  - [").append(safe(entry.id)).append("] ").append(safe(entry.title));
            if (!safe(entry.ecuFamily).isEmpty()) {
                sb.append(" (").append(entry.ecuFamily).append(')');
            }
            sb.append('\n');
            String readCmd = MercedesScnCatalog.commandFor(entry.read);
            if (!readCmd.isEmpty()) {
                sb.append("    read PDU: ").append(compact(readCmd, 80)).append('\n');
            }
            sb.append("    save configured: ").append(entry.save.configured).append('\n');
            n++;
        }
        if (scnItems.size() > n) {
            sb.append("  ... ").append(scnItems.size() - n).append(" more SCN entries\n");
        }
    }

    /**
     * Adds the Porsche slice after the two license gates. It contains the archive path, the source
     * index summary for the ECU when the index is available, and, on CODING or PROCEDURE, row
     * counts and the focused row's source path.
     */
    private static void appendPorscheSourceSlice(StringBuilder sb,
                                                 SdxAssetRepository.Model model,
                                                 SdxAssetRepository.Ecu ecu,
                                                 SdxAssetRepository.EcuDef def,
                                                 String page,
                                                 SdxAssetRepository.DefItem focusItem,
                                                 PorscheSourceIndex porscheSourceIndex,
                                                 LicenseManager license) {
        if (!LicenseGatePolicy.allowsAiAssistant(license)) {
            sb.append("Porsche source: withheld (license inactive).\n");
            return;
        }
        if (!LicenseGatePolicy.allowsCatalogModel(license, "porsche", model)) {
            sb.append("Porsche source: withheld (license does not cover model).\n");
            return;
        }
        sb.append("Porsche source archives (scoped):\n");
        sb.append("- sdx_converted_data_json.zip Data/brands/porsche/ecu-defs/advanced/\n");
        if (porscheSourceIndex != null && porscheSourceIndex.isAvailable()) {
            // Null ECU parts are passed as empty name and file strings.
            sb.append(porscheSourceIndex.contextSummaryForEcu(
                    ecu != null ? safe(ecu.name) : "",
                    ecu != null ? safe(ecu.files) : ""));
        }
        if (def != null && ("CODING".equals(page) || "PROCEDURE".equals(page))) {
            sb.append("Converted ECU-def rows: coding=").append(def.coding.size())
                    .append(" programming=").append(def.programming.size())
                    .append(" procedures=").append(def.procedures.size()).append('\n');
            if (focusItem != null) {
                String sourcePath = extractDetailField(focusItem.detail, "sourcePath");
                // The focused row's "sourcePath" line is preferred, with the "File:" line as
                // fallback. The same order is used in appendSourceSays.
                if (sourcePath.isEmpty()) sourcePath = extractDetailField(focusItem.detail, "File:");
                if (!sourcePath.isEmpty()) {
                    sb.append("Focused sourcePath: ").append(compact(sourcePath, 160)).append('\n');
                }
            }
        }
    }

    /**
     * Fallback slice for other brands: the license gates, the converted-data path for the brand,
     * and the section row counts from the loaded definition.
     */
    private static void appendGenericEcuDefSlice(StringBuilder sb,
                                                 String brandKey,
                                                 SdxAssetRepository.Model model,
                                                 SdxAssetRepository.Ecu ecu,
                                                 SdxAssetRepository.EcuDef def,
                                                 LicenseManager license) {
        if (!LicenseGatePolicy.allowsAiAssistant(license)) {
            sb.append("Brand ECU-def source: withheld (license inactive).\n");
            return;
        }
        if (!LicenseGatePolicy.allowsCatalogModel(license, brandKey, model)) {
            sb.append("Brand ECU-def source: withheld (license does not cover model).\n");
            return;
        }
        sb.append("Brand ECU-def source: sdx_converted_data_json.zip Data/brands/")
                .append(safe(brandKey)).append("/ecu-defs/\n");
        if (def == null) {
            sb.append("ECU definition not loaded.\n");
            return;
        }
        sb.append("Row counts: parameters=").append(def.parameters.size())
                .append(" actuators=").append(def.actuators.size())
                .append(" coding=").append(def.coding.size())
                .append(" procedures=").append(def.procedures.size())
                .append('\n');
    }

    /**
     * Writes one list row and caps it at MAX_ROW_CHARS. Example: a 500-character row is cut to 420
     * characters, which also removes its newline, and then gets "…\n" for 422 in all.
     */
    private static void appendDefRow(StringBuilder sb, SdxAssetRepository.DefItem row) {
        int rowStart = sb.length();
        sb.append("  - ").append(safe(row.name));
        if (!safe(row.status).isEmpty()) {
            sb.append(" [").append(row.status).append(']');
        }
        sb.append('\n');
        if (sb.length() - rowStart > MAX_ROW_CHARS) {
            sb.setLength(rowStart + MAX_ROW_CHARS);
            sb.append("…\n");
        }
    }

    /**
     * Finds the first row in the named section whose name looks like the given name. Unknown keys
     * and missing lists give null. The only caller has already rejected a null key, which a String
     * switch could not accept.
     */
    private static SdxAssetRepository.DefItem findDefInSection(SdxAssetRepository.EcuDef def,
                                                               String sectionKey,
                                                               String name) {
        ArrayList<SdxAssetRepository.DefItem> list;
        switch (sectionKey) {
            case "coding":
                list = def.coding;
                break;
            case "programming":
                list = def.programming;
                break;
            case "procedure":
                list = def.procedures;
                break;
            case "action":
                list = def.actions;
                break;
            case "actuator":
                list = def.actuators;
                break;
            case "cycle":
                list = def.cycles;
                break;
            case "parameters":
                list = def.parameters;
                break;
            default:
                return null;
        }
        if (list == null) return null;
        for (SdxAssetRepository.DefItem row : list) {
            if (namesLikelySame(row.name, name)) {
                return row;
            }
        }
        return null;
    }

    /**
     * Status words are tested as lowercase substrings. "Licensed" and "License required" both
     * count as restricted because both contain "licen".
     */
    private static boolean isRestrictedStatus(String status) {
        if (status == null || status.isEmpty()) return false;
        // Locale.US keeps case folding independent of the device language; under a Turkish locale,
        // for example, "I" would not fold to "i".
        String lower = status.toLowerCase(Locale.US);
        return lower.contains("restrict") || lower.contains("licen")
                || lower.contains("blocked");
    }

    private static boolean isReviewStatus(String status) {
        if (status == null || status.isEmpty()) return false;
        return status.toLowerCase(Locale.US).contains("review");
    }

    /**
     * Returns true only when the detail names some ECU with an "ecu=" or "ecu:" tag and the
     * selected id appears nowhere in the detail. Example: "ecu=ME97" with id "CGW" gives true. The
     * id may match anywhere in the text, not only after the tag.
     */
    private static boolean detailContainsDifferentEcu(String detail, String ecuId) {
        if (detail == null || detail.isEmpty() || ecuId.isEmpty()) return false;
        String lower = detail.toLowerCase(Locale.US);
        String ecuLower = ecuId.toLowerCase(Locale.US);
        if (!lower.contains("ecu=") && !lower.contains("ecu:")) {
            return false;
        }
        return !lower.contains(ecuLower);
    }

    /**
     * The checks run in order, so a status containing both "restrict" and "review" yields
     * RESTRICTED. A status with none of the three words yields an empty string.
     */
    private static String inferRiskFromStatus(String status) {
        if (status == null) return "";
        String lower = status.toLowerCase(Locale.US);
        if (lower.contains("restrict")) return "RESTRICTED";
        if (lower.contains("review")) return "REVIEW_REQUIRED";
        if (lower.contains("high")) return "HIGH";
        return "";
    }

    /**
     * Section keys whose rows are run rather than coded.
     */
    private static boolean isActuatorOrCycleSection(String sectionKey) {
        if (sectionKey == null) return false;
        switch (sectionKey) {
            case "actuator":
            case "cycle":
            case "activeDiagnoses":
                return true;
            default:
                return false;
        }
    }

    /**
     * Section keys whose rows are coding, programming or procedure steps.
     */
    private static boolean isCodingOrProcedureSection(String sectionKey) {
        if (sectionKey == null) return false;
        switch (sectionKey) {
            case "coding":
            case "programming":
            case "procedure":
            case "action":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the value on the first line that begins with labelPrefix, ignoring case and leading
     * spaces. The value is the text after the first ':' on that line, or after the first '=' when
     * there is no ':'. Example: "  File: a/b.json" with "File:" gives "a/b.json". A line whose
     * separator ends the line is passed over and the search goes on.
     */
    private static String extractDetailField(String detail, String labelPrefix) {
        if (detail == null || detail.isEmpty() || labelPrefix == null) return "";
        // Both \n and \r\n line endings are split on.
        String[] lines = detail.split("\\r?\\n");
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.regionMatches(true, 0, labelPrefix, 0, labelPrefix.length())) {
                int idx = trimmed.indexOf(':');
                if (idx < 0) idx = trimmed.indexOf('=');
                if (idx >= 0 && idx + 1 < trimmed.length()) {
                    return trimmed.substring(idx + 1).trim();
                }
            }
        }
        return "";
    }

    /**
     * Names match when, after trimming and lowercasing, they are equal or one contains the other.
     * Example: "Door lock" matches "door lock rear". Null or blank names never match.
     */
    private static boolean namesLikelySame(String a, String b) {
        if (a == null || b == null) return false;
        String na = a.trim().toLowerCase(Locale.US);
        String nb = b.trim().toLowerCase(Locale.US);
        if (na.isEmpty() || nb.isEmpty()) return false;
        return na.equals(nb) || na.contains(nb) || nb.contains(na);
    }

    /**
     * Joins up to max non-empty values with ", ", skipping null and empty entries without counting
     * them. Example: ["a", "", "b", "c", "d", "e"] with max 4 gives "a, b, c, d".
     */
    private static String joinLimited(ArrayList<String> values, int max) {
        if (values == null || values.isEmpty()) return "";
        StringBuilder out = new StringBuilder();
        int n = 0;
        for (String v : values) {
            if (v == null || v.isEmpty()) continue;
            if (n > 0) out.append(", ");
            out.append(v);
            n++;
            if (n >= max) break;
        }
        return out.toString();
    }

    /**
     * Collapses all line breaks and whitespace runs to single spaces, trims, and cuts to max
     * characters plus "...". Example: 130 characters with max 120 gives 123.
     */
    private static String compact(String s, int max) {
        if (s == null) return "";
        String clean = s.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        if (clean.length() <= max) return clean;
        return clean.substring(0, max) + "...";
    }

    private static String safe(String s) {
        return s == null ? "" : s;
    }

    /**
     * Cuts only the text added since start. Example: a block of 5000 characters is cut to 4800 and
     * gets the truncation notice, which is not counted against the limit.
     */
    private static void trimBlock(StringBuilder sb, int start) {
        int len = sb.length() - start;
        if (len <= MAX_BLOCK_CHARS) return;
        sb.setLength(start + MAX_BLOCK_CHARS);
        sb.append("\n...[source reference truncated]\n");
    }

    /**
     * Outcome of evaluateMismatch. The summary is written into the prompt by appendMismatchCheck;
     * userWarning holds the user-facing sentences and is not read in this class. blocksWriteAction
     * tells callers to hold off write proposals.
     */
    public static final class MismatchResult {
        public final boolean hasMismatch;
        public final String summary;
        public final String userWarning;
        public final boolean blocksWriteAction;

        public MismatchResult(boolean hasMismatch, String summary, String userWarning,
                              boolean blocksWriteAction) {
            this.hasMismatch = hasMismatch;
            // Null texts become empty strings, and the others are trimmed.
            this.summary = summary == null ? "" : summary.trim();
            this.userWarning = userWarning == null ? "" : userWarning.trim();
            this.blocksWriteAction = blocksWriteAction;
        }

        /**
         * Empty result used whenever nothing is flagged.
         */
        public static MismatchResult none() {
            return new MismatchResult(false, "", "", false);
        }
    }
}
