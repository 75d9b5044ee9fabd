/*
 * Holds a four-part explanation of a proposed AI action: the situation, the reason, a warning, and
 * what happens on allow. It can be built from three sources: a structured JSON evaluation, an "##
 * AI evaluation" block in the raw answer, or named sections of the sanitized answer.
 * resolveForProposal tries those sources in that order and stops at the first non-null result. It
 * then folds any source-reference mismatch into the situation and the warning. Instances are
 * immutable, and every field is trimmed with null turned into "", so callers never read null text.
 */
package com.milezo.sdxandroid.ai;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Short structured comment shown before the user taps Allow on an AI safety prompt. */
public final class AiPreExecutionComment {
    /**
     * Matches a line holding only "## AI evaluation", case-insensitive and with any spacing.
     * Multiline mode lets ^ and $ anchor at each line of the answer.
     */
    private static final Pattern HEADING = Pattern.compile("(?im)^\\s*##\\s*AI\\s+evaluation\\s*$");
    /**
     * The label may be wrapped in ** and is split from its value by a colon, hyphen, en dash or em
     * dash. For example, "**Reason**: low voltage" gives group 1 "Reason" and group 2 "low
     * voltage". The three allow-style labels all feed onAllow.
     */
    private static final Pattern FIELD = Pattern.compile(
        "(?im)^\\s*(?:\\*\\*)?(Situation|Reason|Warning|If you tap Allow|On allow|If allowed)(?:\\*\\*)?\\s*[:\\-\u2013\u2014](?:\\*\\*)?\\s*(.+)$");

    public final String situation;
    public final String reason;
    public final String warning;
    public final String onAllow;

    /**
     * Trimming here makes whitespace-only input count as empty in isEmpty.
     */
    public AiPreExecutionComment(String situation, String reason, String warning, String onAllow) {
        this.situation = safe(situation);
        this.reason = safe(reason);
        this.warning = safe(warning);
        this.onAllow = safe(onAllow);
    }

    public boolean isEmpty() {
        return situation.isEmpty() && reason.isEmpty() && warning.isEmpty() && onAllow.isEmpty();
    }

    public boolean hasContent() {
        return !isEmpty();
    }

    /** User-facing bubble text with short labels. */
    public String userDisplayText() {
        // Blank fields are skipped, and the fields that remain are separated by a blank line. The
        // display labels differ from the field names.
        StringBuilder out = new StringBuilder();
        appendField(out, "What I checked", situation);
        appendField(out, "Why this step", reason);
        appendField(out, "Before you continue", warning);
        appendField(out, "If you tap Allow", onAllow);
        return AiUserSanitizer.sanitizeEvaluationComment(out.toString().trim());
    }

    /**
     * Builds label=value pairs joined by "; " and omits empty fields. Situation is capped at 200
     * characters and the other fields at 160. The result is "" when every field is empty.
     */
    public String logLine() {
        StringBuilder out = new StringBuilder();
        if (!situation.isEmpty()) {
            out.append("situation=").append(compact(situation, 200));
        }
        if (!reason.isEmpty()) {
            if (out.length() > 0) out.append("; ");
            out.append("reason=").append(compact(reason, 160));
        }
        if (!warning.isEmpty()) {
            if (out.length() > 0) out.append("; ");
            out.append("warning=").append(compact(warning, 160));
        }
        if (!onAllow.isEmpty()) {
            if (out.length() > 0) out.append("; ");
            out.append("on_allow=").append(compact(onAllow, 160));
        }
        return out.toString();
    }

    /**
     * For each field, org.json's optString takes the primary key and uses the alias only when that
     * key is absent. onAllow tries "on_allow", then "onAllow", then "if_allowed". Returns null
     * rather than an empty comment, so callers can test for null.
     */
    public static AiPreExecutionComment fromJson(JSONObject obj) {
        if (obj == null) return null;
        AiPreExecutionComment comment = new AiPreExecutionComment(
            obj.optString("situation", obj.optString("evaluated", "")),
            obj.optString("reason", obj.optString("why", "")),
            obj.optString("warning", obj.optString("risk", "")),
            obj.optString("on_allow", obj.optString("onAllow", obj.optString("if_allowed", "")))
        );
        return comment.isEmpty() ? null : comment;
    }

    public static AiPreExecutionComment fromAnswerBlock(String rawAnswer) {
        if (rawAnswer == null || rawAnswer.trim().isEmpty()) return null;
        Matcher headingMatcher = HEADING.matcher(rawAnswer);
        if (!headingMatcher.find()) return null;

        // The block ends at the next line starting with "##" plus whitespace, or at the end of the
        // answer. "###" subheadings do not end it, because whitespace must follow exactly two
        // hashes. The search starts after the heading so the heading is not matched again.
        int start = headingMatcher.end();
        int end = rawAnswer.length();
        Matcher nextHeading = Pattern.compile("(?m)^\\s*##\\s+").matcher(rawAnswer);
        if (nextHeading.find(start)) {
            end = nextHeading.start();
        }
        String block = rawAnswer.substring(start, end).trim();
        if (block.isEmpty()) return null;

        String situation = "";
        String reason = "";
        String warning = "";
        String onAllow = "";
        String[] lines = block.split("\\r?\\n");
        // Each line is parsed on its own. Lines without a known label are skipped, and a later
        // line with the same label overwrites an earlier one.
        for (String line : lines) {
            Matcher m = FIELD.matcher(line.trim());
            if (!m.find()) continue;
            String key = m.group(1).trim().toLowerCase(Locale.US);
            String value = m.group(2).trim();
            // Any label not starting with situation, reason or warning is one of the three
            // allow-style labels, so it lands in onAllow.
            if (key.startsWith("situation")) situation = value;
            else if (key.startsWith("reason")) reason = value;
            else if (key.startsWith("warning")) warning = value;
            else onAllow = value;
        }

        // With no labelled lines, the whole block is flattened into the situation. For example, a
        // 600-character block becomes 477 characters plus "...".
        if (situation.isEmpty() && reason.isEmpty() && warning.isEmpty() && onAllow.isEmpty()) {
            situation = compact(block, 480);
        }
        AiPreExecutionComment comment = new AiPreExecutionComment(situation, reason, warning, onAllow);
        return comment.isEmpty() ? null : comment;
    }

    /**
     * Needs Findings or Safety warnings to be non-empty. The reason is the proposal summary when
     * present, otherwise "What to try next" capped at 180 characters. onAllow is the whole display
     * line lowercased and prefixed with "The app will ".
     */
    public static AiPreExecutionComment fromAnswerSections(String sanitizedAnswer,
                                                           AiActionProposal proposal) {
        if (sanitizedAnswer == null || sanitizedAnswer.trim().isEmpty()) return null;
        String findings = AiUserSanitizer.extractSection(sanitizedAnswer, "Findings");
        String warnings = AiUserSanitizer.extractSection(sanitizedAnswer, "Safety warnings");
        String next = AiUserSanitizer.extractSection(sanitizedAnswer, "What to try next");
        if (findings.isEmpty() && warnings.isEmpty()) return null;

        String situation = compact(findings, 320);
        String reason = proposal != null && !proposal.summary.isEmpty()
            ? proposal.summary
            : compact(next, 180);
        String warning = compact(warnings, 240);
        String onAllow = proposal != null
            ? "The app will " + proposal.displayLine().toLowerCase(Locale.US)
            : "";
        AiPreExecutionComment comment = new AiPreExecutionComment(situation, reason, warning, onAllow);
        return comment.isEmpty() ? null : comment;
    }

    /** Prefer structured evaluation JSON, then answer block, then section heuristics. */
    public static AiPreExecutionComment resolveForProposal(AiActionProposal proposal,
                                                           String rawAnswer,
                                                           String sanitizedAnswer,
                                                           AiSourceReferenceContext.MismatchResult mismatch) {
        if (proposal != null && proposal.evaluation != null && proposal.evaluation.hasContent()) {
            return mergeMismatch(proposal.evaluation, mismatch);
        }
        AiPreExecutionComment fromAnswer = fromAnswerBlock(rawAnswer);
        if (fromAnswer != null) return mergeMismatch(fromAnswer, mismatch);
        AiPreExecutionComment fromSections = fromAnswerSections(sanitizedAnswer, proposal);
        if (fromSections != null) return mergeMismatch(fromSections, mismatch);
        // When no source yields content but a mismatch exists, the comment is built from the
        // mismatch alone, with the proposal's display line as the reason.
        if (mismatch != null && mismatch.hasMismatch) {
            return new AiPreExecutionComment(
                mismatch.summary,
                proposal != null ? proposal.displayLine() : "",
                mismatch.userWarning,
                proposal != null ? "The app will " + proposal.displayLine().toLowerCase(Locale.US) : "");
        }
        return null;
    }

    /**
     * The user warning is appended after a space. The summary is added to the situation only when
     * it is not already contained there, so merging twice does not repeat it.
     */
    private static AiPreExecutionComment mergeMismatch(AiPreExecutionComment base,
                                                       AiSourceReferenceContext.MismatchResult mismatch) {
        if (mismatch == null || !mismatch.hasMismatch) return base;
        String warning = base.warning;
        if (!mismatch.userWarning.isEmpty()) {
            warning = warning.isEmpty()
                ? mismatch.userWarning
                : warning + " " + mismatch.userWarning;
        }
        String situation = base.situation;
        if (!mismatch.summary.isEmpty() && !situation.contains(mismatch.summary)) {
            situation = situation.isEmpty() ? mismatch.summary : situation + " " + mismatch.summary;
        }
        return new AiPreExecutionComment(situation, base.reason, warning, base.onAllow);
    }

    /**
     * Adds nothing for blank values. Every entry after the first is preceded by a blank line.
     */
    private static void appendField(StringBuilder out, String label, String value) {
        if (value == null || value.trim().isEmpty()) return;
        if (out.length() > 0) out.append("\n\n");
        out.append(label).append("\n").append(value.trim());
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Collapses all whitespace runs to single spaces. Over-long text is cut to max-3 characters
     * plus "...", so the total length equals max. Math.max covers a max below 3, where the result
     * is just "...".
     */
    private static String compact(String value, int max) {
        if (value == null) return "";
        String clean = value.replace('\r', ' ').replace('\n', ' ')
            .replaceAll("\\s+", " ").trim();
        if (clean.length() <= max) return clean;
        return clean.substring(0, Math.max(0, max - 3)) + "...";
    }
}
