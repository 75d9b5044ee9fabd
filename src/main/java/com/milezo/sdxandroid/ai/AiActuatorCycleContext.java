/*
 * Builds a size-capped plain-text block about actuator or cycle data for the AI chat context, and
 * does so only when the current page is ACTUATORS or CYCLES. appendActuatorCycleSource picks a
 * path by brand id. One brand gets a source note and, if licensed, the generic ECU-def lists.
 * Another brand gets licensed export rows from the catalog, a focused best match and then the
 * ECU-def lists. Any other brand gets only the ECU-def lists. Every path ends in trimBlock,
 * measured from the builder length at entry, and lists skip rows whose names resemble the focused
 * item because that item is printed in full separately.
 */
package com.milezo.sdxandroid.ai;

import com.milezo.sdxandroid.data.MercedesActuatorCycleCatalog;
import com.milezo.sdxandroid.data.SdxAssetRepository;
import com.milezo.sdxandroid.licensing.LicenseManager;
import com.milezo.sdxandroid.policy.LicenseGatePolicy;

import java.util.ArrayList;
import java.util.Locale;

/**
 * File-backed ECU-def + Mercedes actuator/cycle export context for AI Chat.
 */
public final class AiActuatorCycleContext {

    /**
     * Caps only the characters one appendActuatorCycleSource call adds; text already in the
     * builder before the call is not counted.
     */
    private static final int MAX_BLOCK_CHARS = 3600;
    /**
     * Per-list limit on printed rows; rows skipped as focus matches do not count toward it.
     */
    private static final int MAX_ROWS = 6;
    /**
     * Limit for one export row, covering its name line plus optional PDU and job lines together.
     */
    private static final int MAX_ROW_CHARS = 380;

    private AiActuatorCycleContext() {
    }

    public static void appendActuatorCycleSource(
            StringBuilder sb,
            MercedesActuatorCycleCatalog mercedesCatalog,
            LicenseManager license,
            String brandId,
            SdxAssetRepository.Model model,
            SdxAssetRepository.Ecu ecu,
            SdxAssetRepository.EcuDef ecuDef,
            String currentPage,
            SdxAssetRepository.DefItem focusItem,
            String focusSection) {
        // A null builder or any other page adds nothing at all.
        if (sb == null) return;
        if (!"ACTUATORS".equals(currentPage) && !"CYCLES".equals(currentPage)) return;

        // Recorded so trimBlock cuts only this call's output and never earlier prompt text.
        int start = sb.length();
        // "cycle" for the CYCLES page and "actuator" otherwise; the same key filters catalog rows
        // and is matched against the focus section.
        String kind = "CYCLES".equals(currentPage) ? "cycle" : "actuator";
        String label = "cycle".equals(kind) ? "Service cycles / routines" : "Actuator controls";

        // Brand ids compare case-insensitively; a null id falls through to the generic ECU-def
        // path.
        if (brandId != null && "porsche".equalsIgnoreCase(brandId)) {
            appendPorscheActuatorCycleContext(sb, license, brandId, model, ecuDef, currentPage, focusItem, focusSection);
            trimBlock(sb, start);
            return;
        }

        if (brandId != null && "mercedes".equalsIgnoreCase(brandId)) {
            sb.append("Mercedes actuator/cycle source: sdx-data/mercedes/mercedes_actuators.csv + ")
                    .append("mercedes_routines_cycles.csv (SDx export metadata)\n");

            // Gates run in order: assistant allowance first, then model coverage. Each failure
            // still appends the ECU-def lists, and only the export rows are withheld.
            if (!LicenseGatePolicy.allowsAiAssistant(license)) {
                sb.append("Mercedes export rows: withheld (license inactive).\n");
                appendGenericEcuDefContext(sb, ecuDef, currentPage, focusItem, focusSection);
                trimBlock(sb, start);
                return;
            }
            if (!LicenseGatePolicy.allowsCatalogModel(license, brandId, model)) {
                sb.append("Mercedes export rows: withheld (license does not cover model).\n");
                appendGenericEcuDefContext(sb, ecuDef, currentPage, focusItem, focusSection);
                trimBlock(sb, start);
                return;
            }

            if (mercedesCatalog == null || !mercedesCatalog.hasExportAssets()) {
                sb.append("Mercedes actuator/cycle CSV assets not bundled in this build.\n");
                appendGenericEcuDefContext(sb, ecuDef, currentPage, focusItem, focusSection);
                trimBlock(sb, start);
                return;
            }

            // The count line reports every licensed row for this ECU, before appendExportSlice
            // limits how many are printed.
            ArrayList<MercedesActuatorCycleCatalog.ExportRow> rows =
                    mercedesCatalog.filterLicensed(license, brandId, model, ecu, kind);
            sb.append("Licensed Mercedes ").append(label.toLowerCase(Locale.US))
                    .append(" export rows for this ECU: ").append(rows.size()).append('\n');

            appendExportSlice(sb, label, rows, focusItem, focusSection, kind);

            // A best match is sought only for a focus item with a non-empty name; a null ecu
            // passes empty id and name, and a null match prints no detail.
            if (focusItem != null && !safe(focusItem.name).isEmpty()) {
                String ecuId = ecu != null ? safe(ecu.id) : "";
                String ecuName = ecu != null ? safe(ecu.name) : "";
                MercedesActuatorCycleCatalog.ExportRow match =
                        mercedesCatalog.findBestMatch(rows, focusItem.name, ecuId, ecuName);
                if (match != null) {
                    sb.append("Focused export match:\n");
                    appendExportRowDetail(sb, match);
                }
            }

            appendGenericEcuDefContext(sb, ecuDef, currentPage, focusItem, focusSection);
            trimBlock(sb, start);
            return;
        }

        appendGenericEcuDefContext(sb, ecuDef, currentPage, focusItem, focusSection);
        trimBlock(sb, start);
    }

    /**
     * Unlike the other brand's path, a license failure here returns before any ECU-def rows are
     * written, leaving only the source note and the withheld line.
     */
    private static void appendPorscheActuatorCycleContext(
            StringBuilder sb,
            LicenseManager license,
            String brandId,
            SdxAssetRepository.Model model,
            SdxAssetRepository.EcuDef ecuDef,
            String currentPage,
            SdxAssetRepository.DefItem focusItem,
            String focusSection) {
        sb.append("Porsche actuator/cycle source: sdx_converted_data_json.zip ")
                .append("Data/brands/porsche/ecu-defs/advanced/ (programming/cycles sections)\n");
        if (!LicenseGatePolicy.allowsAiAssistant(license) || !LicenseGatePolicy.allowsCatalogModel(license, brandId, model)) {
            sb.append("Porsche ECU-def rows: withheld (license scope).\n");
            return;
        }
        appendGenericEcuDefContext(sb, ecuDef, currentPage, focusItem, focusSection);
    }

    /**
     * ACTUATORS lists actuators plus active diagnoses when there are any, and CYCLES lists cycles.
     * The focused-row detail depends only on the focus section, not on the page.
     */
    private static void appendGenericEcuDefContext(
            StringBuilder sb,
            SdxAssetRepository.EcuDef ecuDef,
            String currentPage,
            SdxAssetRepository.DefItem focusItem,
            String focusSection) {
        if (ecuDef == null) return;
        if ("ACTUATORS".equals(currentPage)) {
            appendDefSlice(sb, "ECU-def actuators", ecuDef.actuators, focusItem, focusSection, "actuator");
            if (!ecuDef.activeDiagnoses.isEmpty()) {
                appendDefSlice(sb, "ECU-def active diagnoses", ecuDef.activeDiagnoses, focusItem, focusSection, "activeDiagnoses");
            }
        } else if ("CYCLES".equals(currentPage)) {
            appendDefSlice(sb, "ECU-def cycles", ecuDef.cycles, focusItem, focusSection, "cycle");
        }
        if (focusItem != null && isActuatorOrCycleSection(focusSection)) {
            sb.append("Focused ECU-def row detail:\n");
            appendEcuDefRowDetail(sb, focusItem, focusSection);
        }
    }

    /**
     * Prints up to MAX_ROWS rows, skipping any that resemble the focused item, then counts the
     * rest. For example, with 10 rows where the first matches the focus, rows two through seven
     * are shown, the loop stops, and "... 4 more" is written, a figure that includes the skipped
     * row.
     */
    private static void appendExportSlice(
            StringBuilder sb,
            String label,
            ArrayList<MercedesActuatorCycleCatalog.ExportRow> rows,
            SdxAssetRepository.DefItem focusItem,
            String focusSection,
            String kind) {
        if (rows == null || rows.isEmpty()) {
            sb.append(label).append(" export: none for this ECU/model.\n");
            return;
        }
        sb.append(label).append(" export (").append(rows.size()).append(" total, top ").append(MAX_ROWS).append("):\n");
        int shown = 0;
        for (MercedesActuatorCycleCatalog.ExportRow row : rows) {
            if (shown >= MAX_ROWS) break;
            // isMatchingSection ties the kind to the focus section, so a focused cycle never hides
            // actuator rows.
            if (focusItem != null && isMatchingSection(focusSection, kind)
                    && namesLikelySame(displayName(row), focusItem.name)) {
                continue;
            }
            appendExportRow(sb, row);
            shown++;
        }
        if (rows.size() > shown) {
            sb.append("  ... ").append(rows.size() - shown).append(" more export rows\n");
        }
    }

    /**
     * Writes a name line with the semantic in brackets and the risk level in braces, then optional
     * PDU (compacted to 90) and job lines. A "-" placeholder counts as absent for semantic and
     * job. If the whole row exceeds MAX_ROW_CHARS, it is cut at that length, which may fall
     * mid-line, and ends with an ellipsis.
     */
    private static void appendExportRow(StringBuilder sb, MercedesActuatorCycleCatalog.ExportRow row) {
        int rowStart = sb.length();
        sb.append("  - ").append(displayName(row));
        if (!safe(row.semantic).isEmpty() && !"-".equals(row.semantic)) {
            sb.append(" [").append(row.semantic).append(']');
        }
        if (!safe(row.riskLevel).isEmpty()) {
            sb.append(" {").append(row.riskLevel).append('}');
        }
        sb.append('\n');
        if (!safe(row.pduRequest).isEmpty()) {
            sb.append("    PDU: ").append(compact(row.pduRequest, 90)).append('\n');
        }
        if (!safe(row.job).isEmpty() && !"-".equals(row.job)) {
            sb.append("    job: ").append(row.job).append('\n');
        }
        if (sb.length() - rowStart > MAX_ROW_CHARS) {
            sb.setLength(rowStart + MAX_ROW_CHARS);
            sb.append("…\n");
        }
    }

    /**
     * ecu_id is always written, even when empty; the other fields appear only when present.
     */
    private static void appendExportRowDetail(StringBuilder sb, MercedesActuatorCycleCatalog.ExportRow row) {
        sb.append("  ecu_id: ").append(safe(row.ecuId)).append('\n');
        if (!safe(row.family).isEmpty()) sb.append("  family: ").append(row.family).append('\n');
        if (!safe(row.semantic).isEmpty() && !"-".equals(row.semantic)) {
            sb.append("  semantic: ").append(row.semantic).append('\n');
        }
        if (!safe(row.category).isEmpty()) sb.append("  category: ").append(row.category).append('\n');
        if (!safe(row.pduRequest).isEmpty()) {
            sb.append("  pdu_request: ").append(compact(row.pduRequest, 120)).append('\n');
        }
        if (!safe(row.riskLevel).isEmpty()) sb.append("  risk_level: ").append(row.riskLevel).append('\n');
        if (!safe(row.sourceCsv).isEmpty()) sb.append("  source_csv: ").append(row.sourceCsv).append('\n');
    }

    /**
     * Fallback order: enhanced name, semantic, job, PDU compacted to 48 characters, then ecu id.
     * "-" is treated as missing for the first three.
     */
    private static String displayName(MercedesActuatorCycleCatalog.ExportRow row) {
        if (row == null) return "-";
        if (!safe(row.nameEnhanced).isEmpty() && !"-".equals(row.nameEnhanced)) return row.nameEnhanced;
        if (!safe(row.semantic).isEmpty() && !"-".equals(row.semantic)) return row.semantic;
        if (!safe(row.job).isEmpty() && !"-".equals(row.job)) return row.job;
        if (!safe(row.pduRequest).isEmpty()) return compact(row.pduRequest, 48);
        return safe(row.ecuId);
    }

    /**
     * Same slicing as appendExportSlice, but a row is skipped only when the focus section equals
     * sectionKey exactly.
     */
    private static void appendDefSlice(
            StringBuilder sb,
            String label,
            ArrayList<SdxAssetRepository.DefItem> items,
            SdxAssetRepository.DefItem focusItem,
            String focusSection,
            String sectionKey) {
        if (items == null || items.isEmpty()) {
            sb.append(label).append(": none for this ECU.\n");
            return;
        }
        sb.append(label).append(" (").append(items.size()).append("):\n");
        int shown = 0;
        for (SdxAssetRepository.DefItem item : items) {
            if (shown >= MAX_ROWS) break;
            if (focusItem != null && sectionKey.equals(focusSection)
                    && namesLikelySame(item.name, focusItem.name)) {
                continue;
            }
            sb.append("  - ").append(safe(item.name));
            if (!safe(item.status).isEmpty()) {
                sb.append(" [").append(item.status).append(']');
            }
            sb.append('\n');
            shown++;
        }
        if (items.size() > shown) {
            sb.append("  ... ").append(items.size() - shown).append(" more\n");
        }
    }

    /**
     * The section label line is written only when sectionLabelFor returns non-empty text; the
     * detail is compacted to 600 characters.
     */
    private static void appendEcuDefRowDetail(StringBuilder sb, SdxAssetRepository.DefItem item, String section) {
        String sectionLabel = AiAssistantPrompts.sectionLabelFor(section);
        if (!sectionLabel.isEmpty()) sb.append("  Section: ").append(sectionLabel).append('\n');
        sb.append("  Name: ").append(safe(item.name)).append('\n');
        if (!safe(item.status).isEmpty()) sb.append("  Status: ").append(item.status).append('\n');
        if (!safe(item.detail).isEmpty()) {
            sb.append("  Detail: ").append(compact(item.detail, 600)).append('\n');
        }
    }

    private static boolean isActuatorOrCycleSection(String section) {
        if (section == null) return false;
        switch (section) {
            case "actuator":
            case "activeDiagnoses":
            case "cycle":
                return true;
            default:
                return false;
        }
    }

    /**
     * A "cycle" kind matches only a "cycle" focus, and any other kind matches an actuator or
     * active-diagnosis focus.
     */
    private static boolean isMatchingSection(String focusSection, String kind) {
        if ("cycle".equals(kind)) {
            return "cycle".equals(focusSection);
        }
        return "actuator".equals(focusSection) || "activeDiagnoses".equals(focusSection);
    }

    /**
     * Trimmed, case-insensitive equality or containment either way. For example, "Fan" and
     * "Cooling fan relay" match because "cooling fan relay" contains "fan". A null or blank name
     * never matches.
     */
    private static boolean namesLikelySame(String a, String b) {
        if (a == null || b == null) return false;
        String na = a.trim().toLowerCase(Locale.US);
        String nb = b.trim().toLowerCase(Locale.US);
        if (na.isEmpty() || nb.isEmpty()) return false;
        return na.equals(nb) || na.contains(nb) || nb.contains(na);
    }

    /**
     * Collapses line breaks and whitespace runs to single spaces, then truncates. For example, a
     * 100-character PDU with max 90 becomes its first 90 characters plus "...", 93 in all.
     */
    private static String compact(String value, int maxChars) {
        if (value == null) return "";
        String v = value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        if (v.length() <= maxChars) return v;
        return v.substring(0, maxChars) + "...";
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * For example, with start 500 and a builder length of 4500, the block is 4000 characters,
     * above 3600, so the length is set to 4100 and the truncation marker is appended.
     */
    private static void trimBlock(StringBuilder sb, int start) {
        int len = sb.length() - start;
        if (len <= MAX_BLOCK_CHARS) return;
        sb.setLength(start + MAX_BLOCK_CHARS);
        sb.append("\n...[actuator/cycle source truncated]\n");
    }
}
