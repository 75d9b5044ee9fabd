/*
 * Builds the plain-text sections of an AI prompt snapshot by appending labelled lines to a
 * StringBuilder the caller supplies. Every public append method returns quietly when that builder
 * is null, and the fault sections print only for certain page names. Fault rows flow from
 * appendFaultCodesContext through appendFaultList into appendFaultRowDetail. That method uses
 * extractDtcCode, extractFreezeFrameSummary and faultDetailHint to add short derived hints. All
 * free text passes through compact, which keeps every line short and single-line, and the class
 * holds no state beyond its constants.
 */
package com.milezo.sdxandroid.ai;

import com.milezo.sdxandroid.data.MercedesExportRepository;
import com.milezo.sdxandroid.data.MercedesFaultEnhancer;
import com.milezo.sdxandroid.data.SdxAssetRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Enriches AI snapshots with connection/VCI diagnostics, detailed DTC rows, freeze-frame hints, and recent feedback.
 */
public final class AiDiagnosticContext {
    /**
     * The focused row is skipped without counting toward the limit, so up to this many other rows
     * print. The "more fault rows" remainder leaves out that skipped row, which is printed above.
     */
    private static final int MAX_FAULT_ROWS = 14;
    /**
     * Caps the transport detect lines printed; the rest are only counted in a "... N more detect
     * lines" line.
     */
    private static final int MAX_DETECT_LINES = 6;
    /**
     * Applies only to the focused row's Detail line; longer text is cut there and gets "..."
     * appended.
     */
    private static final int MAX_FAULT_DETAIL_CHARS = 360;
    private static final int MAX_GUIDE_CHARS = 1600;
    /**
     * One of P, C, B or U followed by four hex digits as a whole word; case-insensitive, so
     * "p0301" also matches and extractDtcCode upper-cases it.
     */
    private static final Pattern DTC_PATTERN =
            Pattern.compile("\\b([PCBU][0-9A-Fa-f]{4})\\b", Pattern.CASE_INSENSITIVE);
    /**
     * Matched as plain substrings of lower-cased text, so any word containing an entry counts (for
     * example "similar" contains "mil"). Multi-word entries need exactly one space between the
     * words.
     */
    private static final String[] FREEZE_HINTS = {
            "freeze", "snapshot", "frame", "currentvalue", "mil", "pending", "stored", "active",
            "occurrence", "counter", "environment", "fault frequency", "status byte"
    };

    /**
     * Only static helpers; no instances.
     */
    private AiDiagnosticContext() {
    }

    /**
     * When connected the error line always reads "none"; when disconnected it appears only if an
     * error text exists, so a disconnect with no error prints no error line.
     */
    public static void appendConnectionState(StringBuilder out,
                                             boolean ecuConnected,
                                             String lastConnectionError,
                                             String adapterConnectionSummary) {
        if (out == null) {
            return;
        }
        out.append("Connection state: ").append(ecuConnected ? "connected" : "disconnected").append("\n");
        out.append("User-facing connection summary: ")
                .append(AiUserSanitizer.userConnectionSummary(ecuConnected, lastConnectionError, adapterConnectionSummary))
                .append("\n");
        if (!safe(adapterConnectionSummary).isEmpty()) {
            out.append("Adapter connection summary: ").append(compact(adapterConnectionSummary, 220)).append("\n");
        }
        if (!ecuConnected && !safe(lastConnectionError).isEmpty()) {
            out.append("Last connection error: ").append(compact(lastConnectionError, 240)).append("\n");
        } else if (ecuConnected) {
            out.append("Last connection error: none (currently connected)\n");
        }
    }

    /**
     * Null inputs print as empty values after their labels; the selected VCI is written twice
     * under two labels.
     */
    public static void appendVciState(StringBuilder out,
                                      String selectedVci,
                                      String adapterProfile,
                                      String transportReportJson,
                                      List<String> transportDetectLines) {
        if (out == null) {
            return;
        }
        out.append("VCI mode: ").append(safe(selectedVci)).append("\n");
        out.append("VCI selection: ").append(safe(selectedVci)).append("\n");
        out.append("VCI profile: ").append(safe(adapterProfile)).append("\n");

        if (!safe(transportReportJson).isEmpty()) {
            out.append("VciBleTransportReport: ").append(compact(transportReportJson, 520)).append("\n");
        }
        if (transportDetectLines != null && !transportDetectLines.isEmpty()) {
            out.append("Transport detect summary:\n");
            // n counts printed lines, e.g. nine detect lines print six and then "... 3 more detect
            // lines".
            int n = 0;
            for (String line : transportDetectLines) {
                if (n >= MAX_DETECT_LINES) {
                    break;
                }
                out.append("  - ").append(compact(line, 180)).append("\n");
                n++;
            }
            if (transportDetectLines.size() > n) {
                out.append("  - ... ").append(transportDetectLines.size() - n).append(" more detect lines\n");
            }
        }
    }

    /**
     * Prints only on the FAULT_GUIDE or ECU_INFO pages; ecuDef.faultcodes and ecuDef.faults are
     * sized directly, so both must be non-null.
     */
    public static void appendFaultCodesContext(StringBuilder out,
                                               SdxAssetRepository.Ecu selectedEcu,
                                               SdxAssetRepository.EcuDef ecuDef,
                                               SdxAssetRepository.DefItem selectedFaultItem,
                                               String selectedSection,
                                               String currentPage) {
        if (out == null || ecuDef == null) {
            return;
        }
        boolean fault = "FAULT_GUIDE".equals(currentPage) || "ECU_INFO".equals(currentPage);
        if (!fault) {
            return;
        }
        // The selected ECU's name wins over the definition's; if both are empty the header shows
        // "-" and the rows omit their ECU line.
        String ecu = safe(selectedEcu != null ? selectedEcu.name : ecuDef.ecu);
        out.append("Fault codes context (ECU: ").append(ecu.isEmpty() ? "-" : ecu).append("):\n");
        ArrayList<SdxAssetRepository.DefItem> faultcodes = ecuDef.faultcodes;
        ArrayList<SdxAssetRepository.DefItem> faults = ecuDef.faults;
        out.append("Catalog fault code rows: ").append(faultcodes.size())
                .append("; fault definitions: ").append(faults.size()).append("\n");

        // Full detail is printed only when the selection comes from a faults or fault guide
        // section, and only then is the focused row left out of the lists below.
        boolean focused = selectedFaultItem != null
                && ("faults".equals(selectedSection) || "faultGuide".equals(selectedSection));
        if (focused) {
            out.append("Focused fault/DTC:\n");
            appendFaultRowDetail(out, selectedFaultItem, ecu, true);
        }

        appendFaultList(out, "Active/catalog fault codes", faultcodes, focused ? selectedFaultItem : null, ecu,
                MAX_FAULT_ROWS);
        // Definitions are listed only when there are no catalog codes or the list is short
        if (faults.size() > 0 && (faultcodes.isEmpty() || faults.size() <= 8)) {
            // For example, 20 codes with 5 definitions lists all 5; 20 codes with 12 definitions
            // lists none; 0 codes with 12 definitions lists the first 8 plus a remainder line.
            appendFaultList(out, "Fault definitions", faults, focused ? selectedFaultItem : null, ecu, 8);
        }
    }

    /**
     * Uses selectedFaultItem as the guide only when no guide item is given and the section is
     * "faultGuide". Unlike the fault codes section, it prints on FAULT_GUIDE or FAULTS, not
     * ECU_INFO.
     */
    public static void appendFaultGuideContext(StringBuilder out,
                                               MercedesExportRepository exportRepo,
                                               SdxAssetRepository.DefItem selectedFaultGuideItem,
                                               SdxAssetRepository.DefItem selectedFaultItem,
                                               String selectedSection,
                                               String currentPage) {
        if (out == null) {
            return;
        }
        SdxAssetRepository.DefItem guide = selectedFaultGuideItem;
        if (guide == null && "faultGuide".equals(selectedSection)) {
            guide = selectedFaultItem;
        }
        if (guide == null) {
            return;
        }
        boolean relevant = "FAULT_GUIDE".equals(currentPage) || "FAULTS".equals(currentPage);
        if (!relevant) {
            return;
        }
        out.append("Fault guide enrichment:\n");
        out.append("  Code/title: ").append(safe(guide.name)).append("\n");
        if (!safe(guide.status).isEmpty()) {
            out.append("  Status: ").append(guide.status).append("\n");
        }
        // The enhancer gets the raw detail, but the freeze-frame summary below is taken from
        // guide.detail, not from this enriched text.
        String enriched = MercedesFaultEnhancer.buildEnhancedDetail(exportRepo, guide.name, guide.detail);
        if (!safe(enriched).isEmpty()) {
            out.append("  Guide detail: ").append(compact(enriched, MAX_GUIDE_CHARS)).append("\n");
        }
        String freeze = extractFreezeFrameSummary(guide.detail);
        if (!freeze.isEmpty()) {
            out.append("  Freeze-frame/snapshot summary: ").append(freeze).append("\n");
        }
    }

    /**
     * The header is always written, and the dump is appended as returned, even when empty.
     */
    public static void appendRecentAiSessions(StringBuilder out, int maxEntries) {
        if (out == null) {
            return;
        }
        String dump = AiAssistantFeedbackLog.dumpRecent(maxEntries);
        out.append("Recent AI session summaries (newest last):\n");
        out.append(dump).append("\n");
    }

    /**
     * The skipped count only includes focus matches reached before the row limit stops the loop.
     * For example, with 20 items, one match among the first 15 and a limit of 14, the remainder is
     * 20 - 1 - 14 = 5.
     */
    private static void appendFaultList(StringBuilder out,
                                        String label,
                                        List<SdxAssetRepository.DefItem> items,
                                        SdxAssetRepository.DefItem focus,
                                        String ecu,
                                        int maxRows) {
        if (items == null || items.isEmpty()) {
            out.append(label).append(": none\n");
            return;
        }
        out.append(label).append(" (").append(items.size()).append("):\n");
        int n = 0;
        int skipped = 0;
        for (SdxAssetRepository.DefItem item : items) {
            if (n >= maxRows) {
                break;
            }
            // The focused item is already printed in full above
            if (focus != null && namesLikelySame(item.name, focus.name)) {
                skipped++;
                continue;
            }
            appendFaultRowDetail(out, item, ecu, false);
            n++;
        }
        if (items.size() - skipped > n) {
            out.append("  ... ").append(items.size() - skipped - n).append(" more fault rows\n");
        }
    }

    /**
     * The focused row gets the compacted full detail; list rows get only a short hint from
     * faultDetailHint.
     */
    private static void appendFaultRowDetail(StringBuilder out,
                                             SdxAssetRepository.DefItem item,
                                             String ecu,
                                             boolean includeFullDetail) {
        if (item == null) {
            return;
        }
        out.append("  - DTC/title: ").append(safe(item.name));
        String code = extractDtcCode(item);
        // The code tag is added only when the name lacks it, e.g. name "Misfire" with "p0301" in
        // the detail prints "Misfire [P0301]".
        if (!code.isEmpty() && !safe(item.name).toUpperCase(Locale.US).contains(code)) {
            out.append(" [").append(code).append(']');
        }
        out.append("\n");
        if (!safe(item.status).isEmpty()) {
            out.append("    Status: ").append(item.status).append("\n");
        }
        if (!ecu.isEmpty()) {
            out.append("    ECU: ").append(ecu).append("\n");
        }
        String freeze = extractFreezeFrameSummary(item.detail);
        if (!freeze.isEmpty()) {
            out.append("    Freeze-frame: ").append(freeze).append("\n");
        }
        if (includeFullDetail && !safe(item.detail).isEmpty()) {
            out.append("    Detail: ").append(compact(item.detail, MAX_FAULT_DETAIL_CHARS)).append("\n");
        } else if (!includeFullDetail) {
            String brief = faultDetailHint(item.detail);
            if (!brief.isEmpty()) {
                out.append("    Detail hint: ").append(brief).append("\n");
            }
        }
    }

    static String extractDtcCode(SdxAssetRepository.DefItem item) {
        if (item == null) {
            return "";
        }
        // The name is searched before the detail and the first match wins; the joining space keeps
        // name and detail from forming one token.
        Matcher m = DTC_PATTERN.matcher(safe(item.name) + " " + safe(item.detail));
        return m.find() ? m.group(1).toUpperCase(Locale.US) : "";
    }

    /**
     * A quick scan of the whole text rejects details with no hint; then each trimmed line holding
     * a hint is kept, compacted to 120 chars and joined with " | ".
     */
    static String extractFreezeFrameSummary(String detail) {
        if (detail == null || detail.trim().isEmpty()) {
            return "";
        }
        String lower = detail.toLowerCase(Locale.US);
        boolean hasHint = false;
        for (String hint : FREEZE_HINTS) {
            if (lower.contains(hint)) {
                hasHint = true;
                break;
            }
        }
        if (!hasHint) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        String[] lines = detail.split("\\r?\\n");
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty()) {
                continue;
            }
            String probe = line.toLowerCase(Locale.US);
            for (String hint : FREEZE_HINTS) {
                if (probe.contains(hint)) {
                    if (out.length() > 0) {
                        out.append(" | ");
                    }
                    out.append(compact(line, 120));
                    break;
                }
            }
            // The check runs after each append, so the summary can end up at most 420 + 3 + 123 =
            // 546 chars.
            if (out.length() > 420) {
                break;
            }
        }
        if (out.length() == 0) {
            // Reached when a hint occurs only across a line break, e.g. "status\nbyte" matches
            // "status byte" in the whole text but on no single line; then the first 180 chars of
            // the detail are used.
            return compact(detail, 180);
        }
        return out.toString();
    }

    /**
     * Prefers the freeze-frame summary; otherwise it falls back to the first 140 chars of the
     * compacted detail.
     */
    private static String faultDetailHint(String detail) {
        if (detail == null || detail.trim().isEmpty()) {
            return "";
        }
        String freeze = extractFreezeFrameSummary(detail);
        if (!freeze.isEmpty()) {
            return freeze;
        }
        return compact(detail, 140);
    }

    /**
     * Compares trimmed, lower-cased names; since every string contains "", a blank focus name
     * matches every item.
     */
    private static boolean namesLikelySame(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String na = a.trim().toLowerCase(Locale.US);
        String nb = b.trim().toLowerCase(Locale.US);
        return na.equals(nb) || na.contains(nb) || nb.contains(na);
    }

    /**
     * Line breaks and whitespace runs collapse to single spaces before the length check, e.g.
     * "a\n\n  b" becomes "a b". A cut result is max chars plus "...", so up to max + 3 long.
     */
    private static String compact(String s, int max) {
        if (s == null) {
            return "";
        }
        String clean = s.replace('\r', ' ').replace('\n', ' ');
        clean = clean.replaceAll("\\s+", " ").trim();
        if (clean.length() <= max) {
            return clean;
        }
        return clean.substring(0, max) + "...";
    }

    /**
     * Turns null into an empty string, so callers can call isEmpty and append without null checks.
     */
    private static String safe(String s) {
        return s == null ? "" : s;
    }
}
