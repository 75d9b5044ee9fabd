/*
 * Keeps a short in-memory log of one-line AI chat summaries and builds similar one-off lines.
 * appendSession formats the time, a page label, the compacted question and a summary, appends the
 * line, and drops the oldest lines beyond MAX_ENTRIES. dumpRecent and lastSummaryLine read the
 * same list under the same class lock. Summaries come from extractStructuredSummary, which returns
 * the first heading section found in a fixed priority order and otherwise the compacted answer.
 */
package com.milezo.sdxandroid.ai;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Short-term AI chat summary log.
 * Max {@link #MAX_ENTRIES} in memory only.
 */
public final class AiAssistantFeedbackLog {

    private static final int MAX_ENTRIES = 8;
    private static final int MAX_PROMPT_CHARS = 120;
    private static final int MAX_SUMMARY_CHARS = 420;
    /**
     * Oldest line first; every method that touches it is synchronized on the class.
     */
    private static final ArrayList<String> entries = new ArrayList<>();
    /**
     * SimpleDateFormat is not thread-safe, but it is used only inside synchronized appendSession.
     */
    private static final SimpleDateFormat FMT = new SimpleDateFormat("HH:mm:ss", Locale.US);

    private AiAssistantFeedbackLog() {
    }

    public static synchronized void appendSession(
            String userPrompt, String assistantAnswer, String currentPage) {
        String prompt = compact(userPrompt, MAX_PROMPT_CHARS);
        String assistantClean = AiUserSanitizer.sanitizeLogLine(assistantAnswer);
        String summary = extractStructuredSummary(assistantClean);
        if (summary.isEmpty()) {
            summary = compact(assistantClean, MAX_SUMMARY_CHARS);
        }
        String page = userPageLabel(currentPage);
        String line = FMT.format(new Date()) + " [" + page + "] Q: " + prompt + " | " + summary;
        entries.add(line);
        // Removes from the front, so only the newest MAX_ENTRIES lines are kept.
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
        }
    }

    /** @param maxLines 0 = all entries in memory */
    public static synchronized String dumpRecent(int maxLines) {
        if (entries.isEmpty()) {
            return "No AI session summaries yet.";
        }
        // For example, with 8 entries and maxLines 3, from is 5 and entries 5–7 are joined by
        // newlines. A maxLines of zero or less uses MAX_ENTRIES, which covers every kept line.
        int from = 0;
        int cap = maxLines > 0 ? maxLines : MAX_ENTRIES;
        if (entries.size() > cap) {
            from = entries.size() - cap;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = from; i < entries.size(); i++) {
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(entries.get(i));
        }
        return sb.toString();
    }

    public static synchronized String lastSummaryLine() {
        if (entries.isEmpty()) {
            return "";
        }
        return entries.get(entries.size() - 1);
    }

    /** One compact session line. */
    public static String txRxLine(String userPrompt, String assistantAnswer, String currentPage) {
        // Not synchronized and touches no shared state; it uses tighter limits of 80 and 220 and
        // does not log.
        String q = compact(userPrompt, 80);
        String assistantClean = AiUserSanitizer.sanitizeLogLine(assistantAnswer);
        String summary = extractStructuredSummary(assistantClean);
        if (summary.isEmpty()) {
            summary = compact(assistantClean, 220);
        }
        String page = userPageLabel(currentPage);
        return "Session [" + page + "] Q=" + q + " | " + summary;
    }

    /** One-line issues report. */
    public static String issuesReportLine(String sanitizedAnswer) {
        return AiUserSanitizer.buildAiReportLine(AiUserSanitizer.extractIssuesSummary(sanitizedAnswer));
    }

    /**
     * Sections are tried in order: Findings, What to try next, Error codes noted, Recommended
     * corrections. The first non-empty one wins with a short prefix, and the whole answer
     * compacted to MAX_SUMMARY_CHARS is the fallback.
     */
    static String extractStructuredSummary(String answer) {
        if (answer == null || answer.trim().isEmpty()) {
            return "";
        }
        String findings = extractSection(answer, "Findings");
        if (!findings.isEmpty()) {
            return "Findings: " + compact(findings, 260);
        }
        String tryNext = extractSection(answer, "What to try next");
        if (!tryNext.isEmpty()) {
            return "Next: " + compact(tryNext, 260);
        }
        String codes = extractSection(answer, "Error codes noted");
        if (!codes.isEmpty()) {
            return "Codes: " + compact(codes, 220);
        }
        String correction = extractSection(answer, "Recommended corrections");
        if (!correction.isEmpty()) {
            return "Steps: " + compact(correction, 260);
        }
        return compact(answer, MAX_SUMMARY_CHARS);
    }

    private static String userPageLabel(String currentPage) {
        if (currentPage == null || currentPage.trim().isEmpty()) {
            return "-";
        }
        return AiUserSanitizer.userScreenLabelForPage(currentPage);
    }

    /**
     * Package-level access to extractSection for other classes in this package.
     */
    static String extractSectionPublic(String answer, String heading) {
        return extractSection(answer, heading);
    }

    /**
     * A heading line is a trimmed line starting, case-insensitively, with "## Heading" or
     * "Heading:". Text after its first colon is kept, and following non-empty lines are joined
     * with spaces. For example, "Findings: fan stuck" then "relay ok" then "## Next" yields "fan
     * stuck" and "relay ok" joined, stopping at "## Next".
     */
    private static String extractSection(String answer, String heading) {
        String[] lines = answer.split("\\r?\\n");
        String token = "## " + heading;
        String altToken = heading + ":";
        boolean capture = false;
        StringBuilder out = new StringBuilder();
        for (String raw : lines) {
            String line = raw.trim();
            if (line.regionMatches(true, 0, token, 0, token.length())
                    || line.regionMatches(true, 0, altToken, 0, altToken.length())) {
                capture = true;
                int colon = line.indexOf(':');
                if (colon >= 0 && colon + 1 < line.length()) {
                    String tail = line.substring(colon + 1).trim();
                    if (!tail.isEmpty()) {
                        out.append(tail).append(' ');
                    }
                }
                continue;
            }
            if (capture) {
                // The heading test runs first, so a repeated matching heading resumes capture. Any
                // other "## " line, or one starting with "ACTION:" in any case, ends the section.
                if (line.startsWith("## ")) {
                    break;
                }
                if (line.regionMatches(true, 0, "ACTION:", 0, 7)) {
                    break;
                }
                if (!line.isEmpty()) {
                    if (out.length() > 0) {
                        out.append(' ');
                    }
                    out.append(line);
                }
            }
        }
        return out.toString().trim();
    }

    private static String compact(String value, int maxChars) {
        if (value == null) {
            return "";
        }
        String v = value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        if (v.length() <= maxChars) {
            return v;
        }
        return v.substring(0, maxChars) + "...";
    }
}
