/*
 * Decides whether an AI-proposed action may run by checking its target against the catalogues
 * loaded for the current brand, model and ECU. Only vehicle-write, software-download, actuator and
 * actuator/cycle actions are checked; every other action passes at once. validate first settles a
 * target and a catalogue section. It then runs the brand-specific export check, the
 * coding/procedure and SCN check, the ECU definition check, and the function-list check, in that
 * order, and returns the first blocked Result. Target matching throughout uses the loose,
 * case-insensitive containment test in namesLikelySame.
 */
package com.milezo.sdxandroid.ai;

import com.milezo.sdxandroid.data.MercedesActuatorCycleCatalog;
import com.milezo.sdxandroid.data.MercedesAllFunctions;
import com.milezo.sdxandroid.data.MercedesCodingCatalog;
import com.milezo.sdxandroid.data.MercedesScnCatalog;
import com.milezo.sdxandroid.data.SdxAssetRepository;
import com.milezo.sdxandroid.licensing.LicenseManager;
import com.milezo.sdxandroid.policy.LicenseGatePolicy;

import java.util.ArrayList;
import java.util.Locale;

/** Validates AI proposals against current source items before execution. */
public final class AiSourceActionValidator {
    private AiSourceActionValidator() {}

    /**
     * A null proposal, or an action that normalizes to an empty id, is allowed without any check.
     */
    public static Result validate(AiActionProposal proposal,
                                  String brandId,
                                  SdxAssetRepository.Model model,
                                  SdxAssetRepository.Ecu ecu,
                                  SdxAssetRepository.EcuDef ecuDef,
                                  SdxAssetRepository.DefItem focusItem,
                                  String focusSection,
                                  MercedesCodingCatalog catalog,
                                  MercedesScnCatalog scnCatalog,
                                  MercedesActuatorCycleCatalog actuatorCycleCatalog,
                                  MercedesAllFunctions allFunctions,
                                  LicenseManager license) {
        if (proposal == null) return Result.ok();
        String actionId = AiActionCatalog.normalizeActionId(proposal.action);
        if (actionId.isEmpty()) return Result.ok();
        // Passes every proposal that is neither VEHICLE_WRITE risk nor one of the listed download,
        // actuator or cycle actions.
        if (proposal.risk != AiActionRisk.VEHICLE_WRITE
            && !"DOWNLOAD_ECU_SOFTWARE".equals(actionId)
            && !"RUN_ACTUATOR".equals(actionId)
            && !AiActionCatalog.isActuatorOrCycleAction(actionId, proposal.target)) {
            return Result.ok();
        }

        // Without an explicit target, the focused row's name is used. An empty target skips most
        // of the name checks below.
        String target = safe(proposal.target);
        if (target.isEmpty() && focusItem != null) {
            target = safe(focusItem.name);
        }
        // The section decides which ECU definition rows are searched and whether the export check
        // applies.
        String section = sectionForAction(actionId, target, focusSection);

        // The export check applies only to the actuator, cycle and activeDiagnoses sections, and
        // only for this brand when its catalogue is loaded.
        if ("mercedes".equalsIgnoreCase(brandId) && actuatorCycleCatalog != null) {
            if ("actuator".equals(section) || "cycle".equals(section) || "activeDiagnoses".equals(section)) {
                Result exportResult = validateMercedesActuatorCycle(section, target, model, ecu, actuatorCycleCatalog, license);
                if (!exportResult.allowed) return exportResult;
            }
        }

        // When either license gate refuses, this check is skipped rather than blocking.
        if ("mercedes".equalsIgnoreCase(brandId) && catalog != null
            && LicenseGatePolicy.allowsAiAssistant(license)
            && LicenseGatePolicy.allowsCatalogModel(license, brandId, model)) {
            Result mercedesResult = validateMercedes(actionId, target, model, ecu, catalog, scnCatalog, license);
            if (!mercedesResult.allowed) return mercedesResult;
        }

        // The ECU definition check runs for every brand once a definition is available.
        if (ecuDef != null) {
            Result defResult = validateAgainstEcuDef(actionId, target, section, ecuDef, focusItem);
            if (!defResult.allowed) return defResult;
        }

        // The function-list check applies only to these four action ids, and only after the list
        // has loaded.
        if ("mercedes".equalsIgnoreCase(brandId)
            && allFunctions != null && allFunctions.isLoaded()
            && ("RUN_CODING".equals(actionId)
                || "EXECUTE_FUNCTION".equals(actionId)
                || "RUN_ACTUATOR".equals(actionId)
                || "START_CYCLE".equals(actionId))) {
            Result pduResult = validateMercedesPduRisk(target, ecu, allFunctions);
            if (!pduResult.allowed) return pduResult;
        }

        return Result.ok();
    }

    /**
     * Allows the action when there are no export assets or the license gates refuse.
     * activeDiagnoses is treated as kind "actuator". Having no licensed rows blocks the action
     * before the empty-target check, so even an empty target is blocked then.
     */
    private static Result validateMercedesActuatorCycle(String section,
                                                        String target,
                                                        SdxAssetRepository.Model model,
                                                        SdxAssetRepository.Ecu ecu,
                                                        MercedesActuatorCycleCatalog catalog,
                                                        LicenseManager license) {
        if (catalog == null || !catalog.hasExportAssets()) return Result.ok();
        if (!LicenseGatePolicy.allowsAiAssistant(license)
            || !LicenseGatePolicy.allowsCatalogModel(license, "mercedes", model)) {
            return Result.ok();
        }
        String kind = "cycle".equals(section) ? "cycle" : "actuator";
        ArrayList<MercedesActuatorCycleCatalog.ExportRow> licensed = catalog.filterLicensed(
            license, "mercedes", model, ecu, kind);
        if (licensed.isEmpty()) {
            return Result.blocked("No licensed " + kind + " export rows for this ECU \u2014 verify brand, model, and ECU selection.",
                "no mercedes export rows kind=" + kind);
        }
        if (target.isEmpty()) return Result.ok();

        String ecuId = ecu != null ? safe(ecu.id) : "";
        String ecuName = ecu != null ? safe(ecu.name) : "";
        MercedesActuatorCycleCatalog.ExportRow matched = catalog.findBestMatch(licensed, target, ecuId, ecuName);
        if (matched == null) {
            return Result.blocked("No matching " + kind + " export row for \"" + compact(target, 60)
                + "\" \u2014 open the exact row on the Actuators/Cycles page first.",
                "no export match kind=" + kind + " target=" + target);
        }
        // A restricted row always blocks. A high-risk row blocks unless the target loosely matches
        // its semantic or enhanced name. For example, the target "door lock" against the semantic
        // name "Door lock actuator" is contained, so it passes.
        if (MercedesActuatorCycleCatalog.isRestrictedRisk(matched)) {
            return Result.blocked("This " + kind + " is restricted in the export catalog \u2014 verify prerequisites first.",
                "export risk=" + matched.riskLevel);
        }
        if (MercedesActuatorCycleCatalog.isHighRisk(matched)
            && !namesLikelySame(matched.semantic, target)
            && !namesLikelySame(matched.nameEnhanced, target)) {
            return Result.blocked("High-risk " + kind + " \u2014 confirm the exact function name before running.",
                "export risk=" + matched.riskLevel);
        }
        return Result.ok();
    }

    /**
     * RUN_PROCEDURE narrows the licensed list to procedures. A matched row blocks when its status
     * contains "restrict" or "blocked". It also blocks when its risk class is HIGH or CRITICAL and
     * its title does not loosely match the target.
     */
    private static Result validateMercedes(String actionId,
                                           String target,
                                           SdxAssetRepository.Model model,
                                           SdxAssetRepository.Ecu ecu,
                                           MercedesCodingCatalog catalog,
                                           MercedesScnCatalog scnCatalog,
                                           LicenseManager license) {
        boolean procedureOnly = "RUN_PROCEDURE".equals(actionId);
        ArrayList<MercedesCodingCatalog.ProcedureItem> licensed = catalog.filterLicensed(
            license, "mercedes", model, ecu, procedureOnly);
        String ecuId = ecu != null ? safe(ecu.id) : "";
        String ecuName = ecu != null ? safe(ecu.name) : "";
        MercedesCodingCatalog.ProcedureItem matched = target.isEmpty()
            ? null
            : catalog.findBestMatch(licensed, target, ecuId, ecuName);
        if (matched != null) {
            String status = safe(matched.status).toLowerCase(Locale.US);
            if (status.contains("restrict") || status.contains("blocked")) {
                return Result.blocked("This guided procedure is restricted in the catalog \u2014 verify prerequisites first.",
                    "source catalog status=" + matched.status + " id=" + matched.id);
            }
            String risk = safe(matched.riskClass).toUpperCase(Locale.US);
            if ((risk.contains("HIGH") || risk.contains("CRITICAL"))
                && !namesLikelySame(matched.title, target)) {
                return Result.blocked("High-risk catalog entry \u2014 confirm the exact procedure name before running.",
                    "risk=" + matched.riskClass + " id=" + matched.id);
            }
        }
        // Runs only when the target names an SCN save or write. The first matching entry whose
        // save is not configured blocks the action. Matching entries with a configured save are
        // skipped, and the loop continues.
        if (scnCatalog != null && scnCatalog.isLoaded() && isScnWriteTarget(target)) {
            ArrayList<MercedesScnCatalog.Entry> scnEntries = scnCatalog.filterForContext(
                license, "mercedes", model, ecu);
            for (MercedesScnCatalog.Entry entry : scnEntries) {
                if (!namesLikelySame(entry.save.label, target) && !namesLikelySame(entry.title, target)) continue;
                if (!entry.save.configured) {
                    return Result.blocked(MercedesScnCatalog.userFacingNotConfiguredMessage(entry, entry.save),
                        "SCN save not configured entry=" + entry.id);
                }
            }
        }
        // A named target with no catalogue match blocks coding and procedure actions. It blocks
        // only when the licensed list is non-empty, so an ECU with no catalogue entries is not
        // blocked here.
        if ("RUN_CODING".equals(actionId) || "RUN_PROCEDURE".equals(actionId)) {
            if (!target.isEmpty() && matched == null && !licensed.isEmpty()) {
                return Result.blocked("No matching guided catalog entry for \"" + compact(target, 60)
                    + "\" \u2014 open the exact row on the Coding/Procedure page first.",
                    "no catalog match for target=" + target);
            }
        }
        return Result.ok();
    }

    /**
     * Allows the action when the section has no rows or the target is empty. Otherwise the first
     * row whose name loosely matches is checked. A status containing "restrict", "licen" or
     * "review" blocks.
     */
    private static Result validateAgainstEcuDef(String actionId,
                                                String target,
                                                String section,
                                                SdxAssetRepository.EcuDef ecuDef,
                                                SdxAssetRepository.DefItem focusItem) {
        ArrayList<SdxAssetRepository.DefItem> rows = rowsForSection(ecuDef, section);
        if (rows == null || rows.isEmpty()) return Result.ok();
        if (target.isEmpty()) return Result.ok();

        SdxAssetRepository.DefItem matched = findDefMatch(rows, target);
        if (matched == null) {
            return Result.blocked("No matching " + section + " row for \"" + compact(target, 60)
                + "\" in the current ECU catalogue.",
                "no ecu-def match section=" + section);
        }
        String status = safe(matched.status).toLowerCase(Locale.US);
        if (status.contains("restrict") || status.contains("licen") || status.contains("review")) {
            return Result.blocked("This function is marked \"" + matched.status + "\" \u2014 review before changes.",
                "ecu-def status=" + matched.status);
        }
        // Flash-like rows are currently allowed the same as any other matched row.
        if (MercedesCodingCatalog.isFlashDefItem(matched, section) || isFlashLikeName(target)) {
            return Result.ok();
        }
        return Result.ok();
    }

    private static Result validateMercedesPduRisk(String target,
                                                  SdxAssetRepository.Ecu ecu,
                                                  MercedesAllFunctions allFunctions) {
        if (target.isEmpty() || ecu == null) return Result.ok();
        MercedesAllFunctions.EcuFunctions fns = allFunctions.lookup(safe(ecu.id));
        if (fns == null) fns = allFunctions.lookup(safe(ecu.name));
        if (fns == null) return Result.ok();
        for (MercedesAllFunctions.FunctionSample sample : fns.samples) {
            if (!namesLikelySame(sample.semantic, target)) continue;
            String risk = safe(sample.riskLevel).toUpperCase(Locale.US);
            if (risk.contains("HIGH") || risk.contains("WRITE") || risk.contains("CRITICAL")) {
                return Result.ok();
            }
        }
        return Result.ok();
    }

    /**
     * "SCN save" gives true, while "SCN read" gives false, because the target must name SCN and
     * also save or write.
     */
    private static boolean isScnWriteTarget(String target) {
        if (target.isEmpty()) return false;
        String lower = target.toLowerCase(Locale.US);
        return lower.contains("scn") && (lower.contains("save") || lower.contains("write"));
    }

    private static boolean isFlashLikeName(String target) {
        String lower = safe(target).toLowerCase(Locale.US);
        return lower.contains("flash") || lower.contains("cbf") || lower.contains("cff");
    }

    /**
     * Most actions map to a fixed section. EXECUTE_FUNCTION is inferred, and any other action uses
     * the focus section or falls back to "action". "faults" has no case in rowsForSection, so it
     * searches the action rows.
     */
    private static String sectionForAction(String actionId, String target, String focusSection) {
        if ("RUN_ACTUATOR".equals(actionId)) return "actuator";
        if ("START_CYCLE".equals(actionId)) return "cycle";
        if ("RUN_CODING".equals(actionId)) return "coding";
        if ("RUN_PROCEDURE".equals(actionId)) return "procedure";
        if ("ERASE_FAULTS".equals(actionId)) return "faults";
        if ("EXECUTE_FUNCTION".equals(actionId)) {
            return resolveExecuteSection(target, focusSection);
        }
        return safe(focusSection).isEmpty() ? "action" : focusSection;
    }

    /**
     * A recognised focus section wins. Otherwise keywords are tested in order, so "coding routine"
     * yields "cycle", and "programming procedure" yields "procedure". "active diagnos" maps to
     * "actuator"; "activeDiagnoses" is returned only from the focus section.
     */
    private static String resolveExecuteSection(String target, String focusSection) {
        if (!safe(focusSection).isEmpty()) {
            switch (focusSection) {
                case "actuator":
                case "activeDiagnoses":
                case "cycle":
                case "coding":
                case "programming":
                case "procedure":
                case "action":
                    return focusSection;
                default:
                    break;
            }
        }
        String lower = target == null ? "" : target.toLowerCase(Locale.US);
        if (lower.contains("actuator") || lower.contains("active diagnos")) return "actuator";
        if (lower.contains("cycle") || lower.contains("routine")) return "cycle";
        if (lower.contains("coding")) return "coding";
        if (lower.contains("procedure")) return "procedure";
        if (lower.contains("program")) return "programming";
        return "action";
    }

    /**
     * Unknown sections fall back to the action rows.
     */
    private static ArrayList<SdxAssetRepository.DefItem> rowsForSection(SdxAssetRepository.EcuDef ecuDef, String section) {
        if (ecuDef == null) return null;
        switch (section) {
            case "coding": return ecuDef.coding;
            case "programming": return ecuDef.programming;
            case "procedure": return ecuDef.procedures;
            case "action": return ecuDef.actions;
            case "actuator": return ecuDef.actuators;
            case "activeDiagnoses": return ecuDef.activeDiagnoses;
            case "cycle": return ecuDef.cycles;
            default: return ecuDef.actions;
        }
    }

    /**
     * The first loose match wins, so row order decides between several candidates.
     */
    private static SdxAssetRepository.DefItem findDefMatch(ArrayList<SdxAssetRepository.DefItem> rows, String target) {
        if (rows == null || target.isEmpty()) return null;
        for (SdxAssetRepository.DefItem row : rows) {
            if (namesLikelySame(row.name, target)) return row;
        }
        return null;
    }

    /**
     * Compares trimmed, lowercased text by equality or by containment in either direction, and
     * blank text never matches. "Lock" therefore matches "Central lock test", so short targets
     * match broadly.
     */
    private static boolean namesLikelySame(String a, String b) {
        if (a == null || b == null) return false;
        String left = a.trim().toLowerCase(Locale.US);
        String right = b.trim().toLowerCase(Locale.US);
        if (left.isEmpty() || right.isEmpty()) return false;
        return left.equals(right) || left.contains(right) || right.contains(left);
    }

    /**
     * Only trims and truncates, appending "..." after max characters. A 100-character target
     * therefore appears as 60 characters plus "...", 63 in total.
     */
    private static String compact(String value, int max) {
        if (value == null) return "";
        String clean = value.trim();
        if (clean.length() <= max) return clean;
        return clean.substring(0, max) + "...";
    }

    /**
     * Unlike the comment class's helper, this one turns null into "" without trimming.
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }

    /**
     * An immutable verdict: null messages become "". userMessage is meant for the user, while
     * logDetail carries the matching ids and risk values.
     */
    public static final class Result {
        public final boolean allowed;
        public final String userMessage;
        public final String logDetail;

        Result(boolean allowed, String userMessage, String logDetail) {
            this.allowed = allowed;
            this.userMessage = userMessage == null ? "" : userMessage;
            this.logDetail = logDetail == null ? "" : logDetail;
        }

        public static Result ok() {
            return new Result(true, "", "");
        }

        public static Result blocked(String userMessage, String logDetail) {
            return new Result(false, userMessage, logDetail);
        }
    }
}
