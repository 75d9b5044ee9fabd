/*
 * Builds plain-text prompt context for an assistant on the coding and procedure screens by
 * appending to a StringBuilder the caller owns. appendCodingProcedureSource sends one brand id to
 * rows merged from the loaded ECU definition and another to entries from the coding catalog. Each
 * path checks LicenseGatePolicy before writing catalog content, and falls back to the focused
 * definition row when access is withheld. appendMercedesExportSource adds a separate
 * export-metadata block under similar license checks. Row helpers cap each entry at
 * MAX_ROW_DETAIL_CHARS, and trimBlock caps each block at MAX_BLOCK_CHARS measured from where the
 * block began, so text the caller appended earlier is never cut.
 */
package com.milezo.sdxandroid.ai;

import com.milezo.sdxandroid.data.MercedesCodingCatalog;
import com.milezo.sdxandroid.data.MercedesExportRepository;
import com.milezo.sdxandroid.data.MercedesFaultEnhancer;
import com.milezo.sdxandroid.data.SdxAssetRepository;
import com.milezo.sdxandroid.licensing.LicenseManager;
import com.milezo.sdxandroid.policy.LicenseGatePolicy;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Builds licensed, metadata-only Coding and Procedure guidance from the
 * Mercedes coding catalog, Porsche ECU definitions and the focused definition row.
 * Binary flash/program files are described as file references only; their raw
 * bytes are never embedded.
 */
public final class AiCodingProcedureContext {
    /**
     * Limit for one whole block, counted from the builder length when the block began; trimBlock
     * appends a marker after cutting, so a trimmed block ends slightly longer than this.
     */
    private static final int MAX_BLOCK_CHARS = 5500;
    /**
     * Rows listed when no entry matches the focus; rows skipped for resembling the focus name do
     * not count toward it.
     */
    private static final int MAX_CATALOG_ROWS = 6;
    /**
     * Numbered steps shown for a verbose catalog entry; compact entries show only the first step.
     */
    private static final int MAX_STEPS = 14;
    private static final int MAX_STEP_CHARS = 220;
    /**
     * Flash files listed in verbose mode; compact entries list 5.
     */
    private static final int MAX_FLASH_FILES = 10;
    /**
     * Source paths listed in verbose mode; compact entries list 4.
     */
    private static final int MAX_SOURCE_PATHS = 8;
    /**
     * Per-row cap applied after a row is fully written, so the cut can land mid-line before the
     * truncation marker.
     */
    private static final int MAX_ROW_DETAIL_CHARS = 900;

    /**
     * Matched case-insensitively against the end of a path by isFlashPath; used only to pick names
     * and paths for display.
     */
    private static final String[] FLASH_EXTENSIONS = {
        ".bin", ".hex", ".srec", ".ori", ".flash", ".aed", ".cbf", ".cff",
        ".smr", ".smrx", ".prg", ".tst"
    };

    /**
     * Static helpers only; no instances.
     */
    private AiCodingProcedureContext() {
    }

    /** User-facing sanitized focus label for Coding/Procedure assistant context. */
    public static String userFacingFocusSummary(SdxAssetRepository.DefItem focusItem,
                                                String focusSection) {
        // An empty result tells appendUserFacingScreenSummary to skip the focus line.
        if (focusItem == null || safe(focusItem.name).isEmpty()) {
            return "";
        }
        // An empty section label leaves the name without a prefix.
        String sec = AiAssistantPrompts.sectionLabelFor(focusSection);
        StringBuilder sb = new StringBuilder();
        if (!sec.isEmpty()) {
            sb.append(sec).append(": ");
        }
        sb.append(safe(focusItem.name));
        if (!safe(focusItem.status).isEmpty()) {
            sb.append(" (").append(mapUserStatus(focusItem.status)).append(')');
        }
        // Sanitizes the whole line, including the row name, not only the status.
        return AiUserSanitizer.sanitizeLogLine(sb.toString());
    }

    /** Labels-only screen block for user-mode prompts (no internal IDs or paths). */
    public static void appendUserFacingScreenSummary(StringBuilder sb,
                                                     String currentPage,
                                                     SdxAssetRepository.DefItem focusItem,
                                                     String focusSection) {
        // A null builder is ignored, so nothing is written.
        if (sb == null) {
            return;
        }
        sb.append("User-facing screen: ")
            .append(AiAssistantPrompts.userScreenLabelFor(currentPage))
            .append('\n');
        sb.append("User-facing function: ")
            .append(AiAssistantPrompts.userFunctionLabelFor(currentPage))
            .append('\n');
        String focus = userFacingFocusSummary(focusItem, focusSection);
        if (!focus.isEmpty()) {
            sb.append("User-facing focus: ").append(focus).append('\n');
        }
    }

    /**
     * Checks run in order, so a status holding both "review" and "restricted" maps to the review
     * wording. "licen" covers license, licence and licensed; for example "Licensed - review" gives
     * "review before changes". Any other status passes through the sanitizer as text.
     */
    private static String mapUserStatus(String status) {
        if (status == null) {
            return "";
        }
        String low = status.trim().toLowerCase(Locale.US);
        if (low.contains("review")) {
            return "review before changes";
        }
        if (low.contains("restrict")) {
            return "restricted";
        }
        if (low.contains("licen")) {
            return "license required";
        }
        return AiUserSanitizer.sanitizeLogLine(status);
    }

    /**
     * Entry point for the coding and procedure pages. It chooses a brand path, applies the license
     * gates in order (assistant license, then model coverage), and always ends by adding the
     * matching focus-row detail and trimming the block it wrote.
     */
    public static void appendCodingProcedureSource(
        StringBuilder sb,
        MercedesCodingCatalog catalog,
        LicenseManager licenseManager,
        String brandId,
        SdxAssetRepository.Model model,
        SdxAssetRepository.Ecu ecu,
        SdxAssetRepository.EcuDef ecuDef,
        String currentPage,
        SdxAssetRepository.DefItem focusItem,
        String focusSection) {
        // With no builder or no catalog, nothing is written, not even the source header.
        if (sb == null || catalog == null) {
            return;
        }
        // Other pages add nothing, because everything below assumes one of these two modes.
        if (!"CODING".equals(currentPage) && !"PROCEDURE".equals(currentPage)) {
            return;
        }
        // Procedure mode narrows both catalog filtering and which definition sections count as
        // matching.
        boolean procedureOnly = "PROCEDURE".equals(currentPage);
        // Recorded before any append so that trimBlock measures only this call's output.
        int blockStart = sb.length();

        // The definition-row brand is handled before the catalog header is written, so its block
        // never carries that header.
        if (brandId != null && "porsche".equalsIgnoreCase(brandId)) {
            appendPorscheCatalogContext(sb, licenseManager, brandId, model, ecu, ecuDef,
                procedureOnly, focusItem, focusSection);
            trimBlock(sb, blockStart);
            return;
        }

        sb.append("Mercedes coding/procedure source: sdx-data/mercedes_coding_procedures.json ");
        sb.append("(MBcoding_SDx_Coding_Procedures_Export + PKW/SMRX/SeedKey/DAS source index)\n");

        // For any brand other than the catalog brand the header stays, and only the focused row's
        // detail is added.
        if (brandId == null || !"mercedes".equalsIgnoreCase(brandId)) {
            sb.append("Guided Mercedes catalog: not applicable (current brand is not Mercedes-Benz).\n");
            appendEcuDefRows(sb, focusItem, focusSection, procedureOnly);
            trimBlock(sb, blockStart);
            return;
        }

        if (!LicenseGatePolicy.allowsAiAssistant(licenseManager)) {
            sb.append("Guided Mercedes catalog: withheld (license inactive).\n");
            appendEcuDefRows(sb, focusItem, focusSection, procedureOnly);
            trimBlock(sb, blockStart);
            return;
        }
        // The model-coverage gate runs only with a license manager; with a null one,
        // allowsAiAssistant alone decides.
        if (licenseManager != null
            && !LicenseGatePolicy.allowsCatalogModel(licenseManager, brandId, model)) {
            sb.append("Guided Mercedes catalog: withheld (license does not cover selected model).\n");
            appendEcuDefRows(sb, focusItem, focusSection, procedureOnly);
            trimBlock(sb, blockStart);
            return;
        }

        // An absent ECU gives empty id and name, which are still passed to the matcher.
        String ecuId = ecu != null ? safe(ecu.id) : "";
        String ecuName = ecu != null ? safe(ecu.name) : "";
        // The returned list drives both the focus match and the fallback listing below.
        ArrayList<MercedesCodingCatalog.ProcedureItem> licensed =
            catalog.filterLicensed(licenseManager, brandId, model, ecu, procedureOnly);

        // A match is sought only when the focus row has a name.
        MercedesCodingCatalog.ProcedureItem best = null;
        if (focusItem != null && !safe(focusItem.name).isEmpty()) {
            best = catalog.findBestMatch(licensed, safe(focusItem.name), ecuId, ecuName);
        }

        // A matched entry is shown verbose, with all steps; an unmatched focus row is shown from
        // its own definition fields.
        if (best != null) {
            sb.append("Matched guided catalog entry (focused row):\n");
            appendProcedureDetail(sb, best, true);
        } else if (focusItem != null && !safe(focusItem.name).isEmpty()) {
            sb.append("Focused ECU definition row (no guided catalog match): ")
                .append(safe(focusItem.name)).append('\n');
            appendEcuDefRowDetail(sb, focusItem, focusSection);
        }

        // The listing runs only without a match. With 10 licensed entries, one skipped as
        // resembling the focus and 6 shown, the tail reads "... 4 more", because the skipped row
        // counts as remaining.
        if (best == null && !licensed.isEmpty()) {
            sb.append("Licensed guided ").append(procedureOnly ? "procedures" : "coding/procedures")
                .append(" for current model (top ").append(MAX_CATALOG_ROWS).append("):\n");
            int shown = 0;
            for (MercedesCodingCatalog.ProcedureItem p : licensed) {
                if (shown >= MAX_CATALOG_ROWS) {
                    break;
                }
                // Rows whose title resembles the focus name are left out, since the focus row is
                // already described above.
                if (focusItem != null && namesLikelySame(p.title, focusItem.name)) {
                    continue;
                }
                appendProcedureDetail(sb, p, false);
                shown++;
            }
            if (licensed.size() > shown) {
                sb.append("  ... ").append(licensed.size() - shown).append(" more licensed catalog entries\n");
            }
        } else if (licensed.isEmpty()) {
            // The empty-list message is reached only when there was no match and nothing is
            // licensed for the filter.
            sb.append("Licensed guided catalog: no entries for current brand/model filter.\n");
        }

        // Adds the focused definition row when its section fits the page mode; see
        // appendEcuDefRows.
        appendEcuDefRows(sb, focusItem, focusSection, procedureOnly);
        trimBlock(sb, blockStart);
    }

    /**
     * Writes the definition-row brand's block: a source header, license gates, model and ECU
     * lines, then the focused or listed rows merged from the ECU definition, flash references and
     * the focus-row detail.
     */
    private static void appendPorscheCatalogContext(
        StringBuilder sb,
        LicenseManager licenseManager,
        String brandId,
        SdxAssetRepository.Model model,
        SdxAssetRepository.Ecu ecu,
        SdxAssetRepository.EcuDef ecuDef,
        boolean procedureOnly,
        SdxAssetRepository.DefItem focusItem,
        String focusSection) {
        sb.append("Porsche coding/procedure source: sdx-data/sdx_converted_data_json.zip ");
        sb.append("Data/brands/porsche/ecu-defs/advanced/ (PIDT/SIDIS developer catalogue, metadata only)\n");
        // When the license check fails, the model and ECU lines are not written either.
        if (!LicenseGatePolicy.allowsAiAssistant(licenseManager)) {
            sb.append("Porsche ECU catalogue: withheld (license inactive).\n");
            return;
        }
        if (licenseManager != null
            && !LicenseGatePolicy.allowsCatalogModel(licenseManager, brandId, model)) {
            sb.append("Porsche ECU catalogue: withheld (license does not cover selected model).\n");
            return;
        }
        if (model != null) {
            sb.append("Model: ").append(safe(model.name));
            if (!safe(model.id).isEmpty()) {
                sb.append(" (").append(model.id).append(')');
            }
            sb.append('\n');
        }
        if (ecu != null) {
            sb.append("ECU: ").append(safe(ecu.name));
            // The ECU files value is printed as-is after "stem=".
            if (!safe(ecu.files).isEmpty()) {
                sb.append(" | stem=").append(ecu.files);
            }
            sb.append('\n');
        }
        // Without a loaded definition only the focus-row detail can be added.
        if (ecuDef == null) {
            sb.append("Porsche ECU definition not loaded.\n");
            appendEcuDefRows(sb, focusItem, focusSection, procedureOnly);
            return;
        }
        // Procedure mode merges procedures then actions, and coding mode merges coding then
        // programming; that order decides which row findBestDefMatch returns first.
        ArrayList<SdxAssetRepository.DefItem> primary = procedureOnly
            ? mergeDefItems(ecuDef.procedures, ecuDef.actions)
            : mergeDefItems(ecuDef.coding, ecuDef.programming);
        // Counts come from the coding, programming and procedure lists whatever the mode. They
        // call size() directly, so these lists must be non-null even though mergeDefItems
        // tolerates nulls.
        sb.append("Licensed Porsche rows for this ECU: coding=")
            .append(ecuDef.coding.size())
            .append(" programming=")
            .append(ecuDef.programming.size())
            .append(" procedures=")
            .append(ecuDef.procedures.size())
            .append('\n');
        SdxAssetRepository.DefItem best = findBestDefMatch(primary, focusItem);
        if (best != null) {
            sb.append("Matched Porsche catalogue row (focused):\n");
            appendPorscheDefRowDetail(sb, best, focusSection, true);
        } else if (focusItem != null && !safe(focusItem.name).isEmpty()) {
            sb.append("Focused ECU definition row:\n");
            appendPorscheDefRowDetail(sb, focusItem, focusSection, true);
        }
        // The listing appears only when nothing matched, and skips rows that resemble the focus
        // name.
        if (best == null && !primary.isEmpty()) {
            sb.append("Top licensed Porsche ")
                .append(procedureOnly ? "procedure/action" : "coding/programming")
                .append(" rows (metadata only):\n");
            int shown = 0;
            for (SdxAssetRepository.DefItem item : primary) {
                if (shown >= MAX_CATALOG_ROWS) {
                    break;
                }
                if (focusItem != null && namesLikelySame(item.name, focusItem.name)) {
                    continue;
                }
                appendPorscheDefRowDetail(sb, item, procedureOnly ? "procedure" : "coding", false);
                shown++;
            }
            // The remainder includes the rows that were skipped as focus lookalikes.
            if (primary.size() > shown) {
                sb.append("  ... ").append(primary.size() - shown).append(" more Porsche rows in this ECU\n");
            }
        } else if (primary.isEmpty()) {
            sb.append("No Porsche coding/procedure rows in the loaded ECU definition.\n");
        }
        // Flash references are collected from every merged row, up to 8, even when a focused row
        // was matched.
        appendFlashRefsFromDefItems(sb, primary, 8);
        appendEcuDefRows(sb, focusItem, focusSection, procedureOnly);
    }

    /**
     * Returns a new list with first's items then second's; either input may be null, and neither
     * is modified.
     */
    private static ArrayList<SdxAssetRepository.DefItem> mergeDefItems(
        ArrayList<SdxAssetRepository.DefItem> first,
        ArrayList<SdxAssetRepository.DefItem> second) {
        ArrayList<SdxAssetRepository.DefItem> out = new ArrayList<>();
        if (first != null) {
            out.addAll(first);
        }
        if (second != null) {
            out.addAll(second);
        }
        return out;
    }

    /**
     * Linear scan returning the first row whose name resembles the focus. With focus "ABS", an
     * earlier "ABS pump bleed" wins over a later exact "ABS".
     */
    private static SdxAssetRepository.DefItem findBestDefMatch(
        ArrayList<SdxAssetRepository.DefItem> items,
        SdxAssetRepository.DefItem focusItem) {
        if (focusItem == null || safe(focusItem.name).isEmpty() || items == null) {
            return null;
        }
        for (SdxAssetRepository.DefItem item : items) {
            if (namesLikelySame(item.name, focusItem.name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Builds one definition row: name, raw status, source path, category, compacted detail and,
     * for a flash-like path, its file name. fullDetail widens the path limit from 120 to 180 and
     * the detail limit from 280 to 700.
     */
    private static void appendPorscheDefRowDetail(
        StringBuilder sb,
        SdxAssetRepository.DefItem item,
        String focusSection,
        boolean fullDetail) {
        int start = sb.length();
        sb.append("  - ").append(safe(item.name)).append('\n');
        if (!safe(item.status).isEmpty()) {
            sb.append("    Status: ").append(item.status).append('\n');
        }
        // The path comes from a "sourcePath" line first, then from a "File:" line.
        String sourcePath = extractDetailField(item.detail, "sourcePath");
        if (sourcePath.isEmpty()) {
            sourcePath = extractDetailField(item.detail, "File:");
        }
        if (!sourcePath.isEmpty()) {
            sb.append("    Source path: ")
                .append(compact(sourcePath, fullDetail ? 180 : 120))
                .append('\n');
        }
        String category = extractDetailField(item.detail, "Category:");
        if (!category.isEmpty()) {
            sb.append("    Source category: ").append(category).append('\n');
        }
        if (!safe(item.detail).isEmpty()) {
            sb.append("    Detail: ").append(compact(item.detail, fullDetail ? 700 : 280)).append('\n');
        }
        // An empty path fails the extension test, so no flash line is written.
        if (isFlashPath(sourcePath)) {
            sb.append("    Flash/program file (metadata only): ").append(filename(sourcePath)).append('\n');
        }
        // Cuts this row back to the per-row cap measured from its own start, leaving earlier rows
        // intact.
        if (sb.length() - start > MAX_ROW_DETAIL_CHARS) {
            sb.setLength(start + MAX_ROW_DETAIL_CHARS);
            sb.append("…[truncated]\n");
        }
    }

    /**
     * Gathers flash-like paths from each row's whole detail text and from its two path fields into
     * one de-duplicated list. It prints up to maxRefs entries as file name plus compacted path,
     * with a count of the rest.
     */
    private static void appendFlashRefsFromDefItems(
        StringBuilder sb,
        ArrayList<SdxAssetRepository.DefItem> items,
        int maxRefs) {
        if (items == null || items.isEmpty()) {
            return;
        }
        ArrayList<String> refs = new ArrayList<>();
        for (SdxAssetRepository.DefItem item : items) {
            collectFlashRefsFromText(refs, item.detail);
            collectFlashRefsFromText(refs, extractDetailField(item.detail, "sourcePath"));
            collectFlashRefsFromText(refs, extractDetailField(item.detail, "File:"));
        }
        // No header is written when no row mentions a flash-like path.
        if (refs.isEmpty()) {
            return;
        }
        sb.append("Porsche flash/program file refs (metadata only, not embedded):\n");
        int shown = 0;
        for (String ref : refs) {
            if (shown >= maxRefs) {
                break;
            }
            sb.append("  - ").append(filename(ref));
            sb.append(" | path: ").append(compact(ref, 130)).append('\n');
            shown++;
        }
        if (refs.size() > shown) {
            sb.append("  ... ").append(refs.size() - shown).append(" more flash-related source paths\n");
        }
    }

    /**
     * Splits on whitespace and semicolons and turns backslashes into slashes before the extension
     * test and the duplicate check, so "a\b.bin" and "a/b.bin" are kept once. A token with
     * trailing punctuation, such as "x.bin,", fails the suffix test.
     */
    private static void collectFlashRefsFromText(ArrayList<String> refs, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        String[] tokens = text.split("[\\s;\\n]+");
        for (String token : tokens) {
            String t = token.trim().replace("\\", "/");
            if (!t.isEmpty() && isFlashPath(t) && !refs.contains(t)) {
                refs.add(t);
            }
        }
    }

    /**
     * Finds the first line whose trimmed text starts with prefix, ignoring case, and returns the
     * trimmed text after that line's first colon. "sourcePath: a/b.bin" gives "a/b.bin". A
     * matching line with nothing after the colon is passed over and the search goes on. Any line
     * starting with the prefix, such as "sourcePaths:", also matches.
     */
    private static String extractDetailField(String detail, String prefix) {
        if (detail == null || detail.isEmpty() || prefix == null || prefix.isEmpty()) {
            return "";
        }
        String[] lines = detail.split("\\r?\\n");
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.regionMatches(true, 0, prefix, 0, prefix.length())) {
                int colon = trimmed.indexOf(':');
                if (colon >= 0 && colon + 1 < trimmed.length()) {
                    return trimmed.substring(colon + 1).trim();
                }
            }
        }
        return "";
    }

    /**
     * Adds an export-metadata block only for the catalog brand, with export assets present and
     * both license gates passing; otherwise it writes nothing. Unlike appendCodingProcedureSource,
     * the model gate here runs even with a null license manager. The page decides which sections
     * are written: fault guidance, routine hints, or keyword-matched catalog titles.
     */
    public static void appendMercedesExportSource(
        StringBuilder sb,
        MercedesExportRepository exportRepo,
        MercedesCodingCatalog codingCatalog,
        LicenseManager licenseManager,
        String brandId,
        SdxAssetRepository.Model model,
        SdxAssetRepository.Ecu ecu,
        String currentPage,
        SdxAssetRepository.DefItem focusItem) {
        if (sb == null || exportRepo == null || !exportRepo.hasExportAssets()) {
            return;
        }
        if (brandId == null || !"mercedes".equalsIgnoreCase(brandId)) {
            return;
        }
        if (!LicenseGatePolicy.allowsAiAssistant(licenseManager)) {
            return;
        }
        if (!LicenseGatePolicy.allowsCatalogModel(licenseManager, brandId, model)) {
            return;
        }
        // Start of this block, so trimBlock cuts only export text.
        int start = sb.length();
        sb.append("Mercedes SDx export metadata: sdx-data/mercedes/* (2026-07-07 export, metadata only)\n");
        String modelSummary = exportRepo.summarizeAndroidCatalogModel(model);
        if (!modelSummary.isEmpty()) {
            sb.append("Android catalog model summary: ").append(modelSummary).append('\n');
        }
        // Fault guidance needs a fault page and a named focus row; at most 6 lines are shown, each
        // compacted to 220 characters.
        if (("FAULTS".equals(currentPage) || "FAULT_GUIDE".equals(currentPage))
            && focusItem != null && !safe(focusItem.name).isEmpty()) {
            ArrayList<String> guide = exportRepo.enhanceFaultGuide(
                focusItem.name, focusItem.detail);
            if (!guide.isEmpty()) {
                sb.append("Export fault enhancer for ").append(safe(focusItem.name)).append(":\n");
                int shown = 0;
                for (String line : guide) {
                    if (shown >= 6) {
                        break;
                    }
                    sb.append("  - ").append(compact(line, 220)).append('\n');
                    shown++;
                }
            }
        }
        // An absent ECU passes an empty id; the repository is asked for at most 4 routine hits.
        if ("PROCEDURE".equals(currentPage) || "CYCLES".equals(currentPage)) {
            String ecuId = ecu != null ? safe(ecu.id) : "";
            ArrayList<MercedesExportRepository.RoutineHit> scr =
                exportRepo.findScrRoutines(ecuId, 4);
            if (!scr.isEmpty()) {
                sb.append("SCRCM export routine metadata (AdBlue/SCR service hints):\n");
                for (MercedesExportRepository.RoutineHit hit : scr) {
                    sb.append("  - ").append(safe(hit.ecuId)).append(" job=").append(safe(hit.job));
                    if (!safe(hit.pdu).isEmpty()) {
                        sb.append(" pdu=").append(safe(hit.pdu));
                    }
                    sb.append('\n');
                }
            }
        }
        if (codingCatalog != null
            && ("PROCEDURE".equals(currentPage) || "CODING".equals(currentPage))) {
            // Uses the same licensed filter as the main catalog path, so only entries the license
            // covers can match here.
            boolean procedureOnly = "PROCEDURE".equals(currentPage);
            ArrayList<MercedesCodingCatalog.ProcedureItem> licensed =
                codingCatalog.filterLicensed(licenseManager, brandId, model, ecu, procedureOnly);
            // Counts every matching title (CarPlay, Android Auto or AdBlue); at most 4 lines are
            // added in total.
            int guidedMatchesShown = 0;
            for (MercedesCodingCatalog.ProcedureItem p : licensed) {
                if (guidedMatchesShown >= 4) {
                    break;
                }
                // The title is lowercased for the fixed keyword tests, and the fault enhancer's
                // related-title check is also consulted.
                String title = safe(p.title).toLowerCase(Locale.US);
                if (title.contains("carplay") || title.contains("android auto")
                    || title.contains("adblue") || MercedesFaultEnhancer.isAdBlueRelated(title)) {
                    sb.append("Guided export/catalog match: ").append(safe(p.title));
                    if (!safe(p.id).isEmpty()) {
                        sb.append(" (").append(p.id).append(')');
                    }
                    sb.append('\n');
                    guidedMatchesShown++;
                }
            }
        }
        // Applies the same block cap to the export block alone.
        trimBlock(sb, start);
    }

    /**
     * Adds the focused definition row only when its section fits the page mode: procedure or
     * action on the procedure page, coding or programming on the coding page. Section names must
     * match exactly in lower case, so "Coding" or a "coding" section on the procedure page adds
     * nothing.
     */
    private static void appendEcuDefRows(
        StringBuilder sb,
        SdxAssetRepository.DefItem focusItem,
        String focusSection,
        boolean procedureOnly) {
        if (focusItem == null || safe(focusItem.name).isEmpty()) {
            return;
        }
        if (!isCodingOrProcedureSection(focusSection)) {
            return;
        }
        if (procedureOnly
            && !("procedure".equals(focusSection) || "action".equals(focusSection))) {
            return;
        }
        if (!procedureOnly
            && !("coding".equals(focusSection) || "programming".equals(focusSection))) {
            return;
        }
        sb.append("ECU definition row detail:\n");
        appendEcuDefRowDetail(sb, focusItem, focusSection);
    }

    /**
     * Writes section label, name, raw status and the detail compacted to 600 characters. No
     * per-row cap applies here; the caller's block trim bounds it.
     */
    private static void appendEcuDefRowDetail(
        StringBuilder sb,
        SdxAssetRepository.DefItem item,
        String focusSection) {
        String label = AiAssistantPrompts.sectionLabelFor(focusSection);
        if (!label.isEmpty()) {
            sb.append("  Section: ").append(label).append('\n');
        }
        sb.append("  Name: ").append(safe(item.name)).append('\n');
        if (!safe(item.status).isEmpty()) {
            sb.append("  Status: ").append(item.status).append('\n');
        }
        if (!safe(item.detail).isEmpty()) {
            sb.append("  Detail: ").append(compact(item.detail, 600)).append('\n');
        }
    }

    /**
     * Formats one catalog entry. Verbose mode lists up to MAX_STEPS steps, MAX_FLASH_FILES flash
     * files, MAX_SOURCE_PATHS paths and the notes. Compact mode gives the first step, 5 files and
     * 4 paths, and leaves out notes. The whole entry is then cut to MAX_ROW_DETAIL_CHARS.
     */
    private static void appendProcedureDetail(StringBuilder sb,
                                              MercedesCodingCatalog.ProcedureItem p,
                                              boolean verbose) {
        int start = sb.length();
        // The id is bracketed even when empty, giving "[] title".
        sb.append("  - [").append(safe(p.id)).append("] ").append(safe(p.title)).append('\n');
        if (!safe(p.category).isEmpty() || !safe(p.operationType).isEmpty()) {
            sb.append("    Category: ").append(safe(p.category));
            if (!safe(p.operationType).isEmpty()) {
                sb.append(" | op=").append(p.operationType);
            }
            sb.append('\n');
        }
        if (!safe(p.riskClass).isEmpty()) {
            sb.append("    Risk: ").append(p.riskClass).append('\n');
        }
        if (!safe(p.status).isEmpty()) {
            sb.append("    Status: ").append(p.status).append('\n');
        }
        // The list fields read here are used without null checks, so the catalog must supply
        // non-null lists.
        if (!p.models.isEmpty()) {
            sb.append("    Models: ").append(joinLimited(p.models, 8)).append('\n');
        }
        if (!p.ecuCandidates.isEmpty()) {
            sb.append("    ECU candidates: ").append(joinLimited(p.ecuCandidates, 6)).append('\n');
        }
        if (!safe(p.description).isEmpty()) {
            sb.append("    Description: ").append(compact(p.description, 280)).append('\n');
        }
        if (!p.safetyFlags.isEmpty()) {
            sb.append("    Warnings/flags: ").append(joinLimited(p.safetyFlags, 6)).append('\n');
        }
        // Each prerequisite token is written with a trailing space.
        if (p.requiresBackup || p.requiresBattery || p.requiresSecurity) {
            sb.append("    Prerequisites: ");
            if (p.requiresBackup) {
                sb.append("backup ");
            }
            if (p.requiresBattery) {
                sb.append("battery_support ");
            }
            if (p.requiresSecurity) {
                sb.append("security_access ");
            }
            sb.append('\n');
        }
        // The raw policy is followed by the outcome of flashRequired; this line appears only for a
        // non-empty policy.
        if (!safe(p.flashPolicy).isEmpty()) {
            sb.append("    Flash policy: ").append(p.flashPolicy);
            sb.append(flashRequired(p) ? " (flash files required)" : " (no flash required)");
            sb.append('\n');
        }
        if (!safe(p.securityAccessPolicy).isEmpty()) {
            sb.append("    Security access: ").append(p.securityAccessPolicy).append('\n');
        }
        // Shows up to 3 profiles as ECU/DLL file name; with 5 profiles the line ends "(+2 more)".
        if (!p.seedkeyProfiles.isEmpty()) {
            sb.append("    SeedKey profiles: ");
            int skShown = 0;
            for (MercedesCodingCatalog.SeedKeyProfile sk : p.seedkeyProfiles) {
                if (skShown > 0) {
                    sb.append("; ");
                }
                sb.append(safe(sk.ecu)).append('/').append(filename(sk.dllFile));
                skShown++;
                if (skShown >= 3) {
                    break;
                }
            }
            if (p.seedkeyProfiles.size() > skShown) {
                sb.append(" (+").append(p.seedkeyProfiles.size() - skShown).append(" more)");
            }
            sb.append('\n');
        }
        // With 20 steps, 14 are numbered and "... 6 more steps" follows.
        if (verbose && !p.steps.isEmpty()) {
            sb.append("    Guided steps:\n");
            int limit = Math.min(MAX_STEPS, p.steps.size());
            for (int i = 0; i < limit; i++) {
                sb.append("      ").append(i + 1).append(". ")
                    .append(compact(p.steps.get(i), MAX_STEP_CHARS)).append('\n');
            }
            if (p.steps.size() > limit) {
                sb.append("      ... ").append(p.steps.size() - limit).append(" more steps\n");
            }
        } else if (!p.steps.isEmpty()) {
            sb.append("    First step: ").append(compact(p.steps.get(0), 160)).append('\n');
        }
        appendFlashFileSummary(sb, p, verbose);
        if (!safe(p.sourceGroup).isEmpty()) {
            sb.append("    Source group: ").append(compact(p.sourceGroup, 120)).append('\n');
        }
        // Lists up to 3 documents with the first 12 characters of any hash found under that exact
        // document string; unlike other lists, no remaining count is printed.
        if (!p.sourceDocuments.isEmpty()) {
            sb.append("    Source documents: ");
            int docShown = 0;
            for (String doc : p.sourceDocuments) {
                if (docShown > 0) {
                    sb.append("; ");
                }
                sb.append(filename(doc));
                String sha = p.sourceDocumentSha.get(doc);
                if (sha != null && !sha.isEmpty()) {
                    sb.append("[sha256=").append(sha.substring(0, Math.min(12, sha.length()))).append("...]");
                }
                docShown++;
                if (docShown >= 3) {
                    break;
                }
            }
            sb.append('\n');
        }
        if (!safe(p.sourceAssetCountsSummary).isEmpty()) {
            sb.append("    Source asset types: ").append(p.sourceAssetCountsSummary).append('\n');
        }
        // The remaining count uses sourcePathsTotal, not the sample size: a total of 50 with 8
        // shown prints "42 more".
        if (!p.sourcePathsSample.isEmpty()) {
            sb.append("    Source paths sample:\n");
            int pathShown = 0;
            int pathLimit = verbose ? MAX_SOURCE_PATHS : 4;
            for (String path : p.sourcePathsSample) {
                if (pathShown >= pathLimit) {
                    break;
                }
                sb.append("      ").append(compact(path, 140)).append('\n');
                pathShown++;
            }
            if (p.sourcePathsTotal > pathShown) {
                sb.append("      ... ").append(p.sourcePathsTotal - pathShown)
                    .append(" more source paths in archive\n");
            }
        }
        if (!safe(p.notes).isEmpty() && verbose) {
            sb.append("    Notes: ").append(compact(p.notes, 240)).append('\n');
        }
        // Cuts the entry back to the per-row cap, which can drop the later sections entirely.
        if (sb.length() - start > MAX_ROW_DETAIL_CHARS) {
            sb.setLength(start + MAX_ROW_DETAIL_CHARS);
            sb.append("…[truncated]\n");
        }
    }

    /**
     * Prefers the entry's declared flash files; only when there are none does it derive them from
     * required files and sampled source paths.
     */
    private static void appendFlashFileSummary(StringBuilder sb,
                                               MercedesCodingCatalog.ProcedureItem p,
                                               boolean verbose) {
        ArrayList<MercedesCodingCatalog.AssetRef> flashFiles = p.flashFiles;
        if (flashFiles.isEmpty()) {
            flashFiles = collectFlashRefs(p);
        }
        if (flashFiles.isEmpty()) {
            return;
        }
        sb.append("    Flash/program files (metadata only, not embedded):\n");
        int shown = 0;
        int limit = verbose ? MAX_FLASH_FILES : 5;
        for (MercedesCodingCatalog.AssetRef file : flashFiles) {
            if (shown >= limit) {
                break;
            }
            sb.append("      - ").append(filename(file.path));
            if (!safe(file.role).isEmpty()) {
                sb.append(" [").append(file.role).append(']');
            }
            if (file.required) {
                sb.append(" REQUIRED");
            }
            if (!safe(file.archive).isEmpty()) {
                sb.append(" archive=").append(file.archive);
            }
            sb.append('\n');
            if (!safe(file.path).isEmpty()) {
                sb.append("        path: ").append(compact(file.path, 130)).append('\n');
            }
            shown++;
        }
        if (flashFiles.size() > shown) {
            sb.append("      ... ").append(flashFiles.size() - shown)
                .append(" more flash-related files\n");
        }
    }

    /**
     * Keeps required files with a flash-like path and wraps each flash-like sampled path in a new
     * reference tagged as a source asset with a fixed archive name.
     */
    private static ArrayList<MercedesCodingCatalog.AssetRef> collectFlashRefs(
        MercedesCodingCatalog.ProcedureItem p) {
        ArrayList<MercedesCodingCatalog.AssetRef> out = new ArrayList<>();
        for (MercedesCodingCatalog.AssetRef req : p.requiredFiles) {
            if (isFlashPath(req.path)) {
                out.add(req);
            }
        }
        for (String path : p.sourcePathsSample) {
            if (isFlashPath(path)) {
                MercedesCodingCatalog.AssetRef ref = new MercedesCodingCatalog.AssetRef();
                ref.path = path;
                ref.role = "source_asset";
                ref.archive = "MBcoding.zip";
                out.add(ref);
            }
        }
        return out;
    }

    /**
     * The checks run in order, and the first decisive one wins. A policy containing NO_FLASH, such
     * as "NO_FLASH_ALLOWED", gives false before the ALLOW test. Otherwise ALLOW, REQUIRED or
     * MATCHED in the policy, "flash" in the operation type or in a safety flag, a required flash
     * file, or a required file with a flash-like path gives true.
     */
    private static boolean flashRequired(MercedesCodingCatalog.ProcedureItem p) {
        if (p == null) {
            return false;
        }
        String policy = safe(p.flashPolicy).toUpperCase(Locale.US);
        if (policy.contains("NO_FLASH")) {
            return false;
        }
        if (policy.contains("ALLOW") || policy.contains("REQUIRED")
            || policy.contains("MATCHED")) {
            return true;
        }
        if (contains(p.operationType, "flash")) {
            return true;
        }
        for (String flag : p.safetyFlags) {
            if (contains(flag, "flash")) {
                return true;
            }
        }
        for (MercedesCodingCatalog.AssetRef file : p.flashFiles) {
            if (file.required) {
                return true;
            }
        }
        for (MercedesCodingCatalog.AssetRef file : p.requiredFiles) {
            if (file.required && isFlashPath(file.path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Suffix test ignoring case: "ECU.BIN" matches, while "a.bin.txt" does not.
     */
    private static boolean isFlashPath(String path) {
        if (path == null) {
            return false;
        }
        String low = path.toLowerCase(Locale.US);
        for (String ext : FLASH_EXTENSIONS) {
            if (low.endsWith(ext)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only these four exact lower-case section names count.
     */
    private static boolean isCodingOrProcedureSection(String section) {
        if (section == null) {
            return false;
        }
        switch (section) {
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
     * Case-insensitive match when either trimmed name contains the other, so "ABS" matches "ABS
     * pump bleed". A name that trims to empty matches no row.
     */
    private static boolean namesLikelySame(String left, String right) {
        if (left == null || right == null) {
            return false;
        }
        String a = left.trim().toLowerCase(Locale.US);
        String b = right.trim().toLowerCase(Locale.US);
        // Containment works both ways, so a one-letter name matches every row containing that
        // letter, and first-match callers then depend on list order.
        return !a.isEmpty() && !b.isEmpty() && (a.equals(b) || a.contains(b) || b.contains(a));
    }

    /**
     * Joins non-empty values with commas up to limit. The remaining count is taken from the full
     * list size, so skipped empty entries are included: ["a", "", "b"] gives "a, b (+1 more)".
     */
    private static String joinLimited(ArrayList<String> values, int limit) {
        if (values == null || values.isEmpty()) {
            return "";
        }
        StringBuilder joined = new StringBuilder();
        int shown = 0;
        for (String value : values) {
            if (value == null || value.isEmpty()) {
                continue;
            }
            if (shown > 0) {
                joined.append(", ");
            }
            joined.append(value);
            shown++;
            if (shown >= limit) {
                break;
            }
        }
        if (values.size() > shown) {
            joined.append(" (+").append(values.size() - shown).append(" more)");
        }
        return joined.toString();
    }

    /**
     * Takes the text after the last forward or back slash; a path ending in a slash yields "".
     */
    private static String filename(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return slash >= 0 ? path.substring(slash + 1) : path;
    }

    private static boolean contains(String value, String needle) {
        if (value == null || needle == null) {
            return false;
        }
        return value.toLowerCase(Locale.US).contains(needle.toLowerCase(Locale.US));
    }

    /**
     * Folds line breaks and runs of whitespace into single spaces, then cuts to max and adds
     * "...", so the result can be max + 3 characters long.
     */
    private static String compact(String value, int max) {
        if (value == null) {
            return "";
        }
        String compact = value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        return compact.length() <= max ? compact : compact.substring(0, max) + "...";
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * With start 100 and length 6000, the block is 5900 characters, over 5500, so the builder is
     * cut to 5600 and the marker is appended.
     */
    private static void trimBlock(StringBuilder sb, int start) {
        int len = sb.length() - start;
        if (len <= MAX_BLOCK_CHARS) {
            return;
        }
        sb.setLength(start + MAX_BLOCK_CHARS);
        sb.append("\n...[coding/procedure source context truncated]\n");
    }
}
