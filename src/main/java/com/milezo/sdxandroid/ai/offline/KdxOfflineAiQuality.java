/*
 * Judges an on-device answer with regex and length heuristics: estimateConfidence turns text into
 * a score from 0 to 1, and shouldEscalate combines that score, configured thresholds, marker
 * phrases, the user's prompt and signs of a cut-off answer into a yes or no. The class holds no
 * state beyond its compiled patterns.
 */
package com.milezo.sdxandroid.ai.offline;

import com.milezo.sdxandroid.ai.backend.KdxAiConfig;

import java.util.Locale;
import java.util.regex.Pattern;

public final class KdxOfflineAiQuality {

    private static final Pattern UNCERTAINTY = Pattern.compile(
            "(?i)\\b(?:i\\s+don'?t\\s+know|cannot\\s+answer|can'?t\\s+answer|not\\s+sure|insufficient\\s+information|unable\\s+to\\s+determine|no\\s+reliable\\s+answer|need\\s+more\\s+context|outside\\s+my\\s+knowledge)\\b");

    /** Structured escalation markers at the start of a line. */
    private static final Pattern ENGINEER_ESCALATION = Pattern.compile(
            "(?m)^\\s*(?:UNCERTAINTY|CATALOG_GAP|SUGGESTED_CORRECTION)\\s*:",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern COMPLEXITY = Pattern.compile(
            "(?i)\\b(?:compare\\s+multiple|step.?by.?step\\s+repair|full\\s+diagnostic\\s+plan|root.?cause\\s+analysis|write\\s+a\\s+report|legal|warranty|recall|tsb|technical\\s+service\\s+bulletin)\\b");

    private KdxOfflineAiQuality() {
    }

    public static boolean shouldEscalate(KdxAiConfig config,
                                         KdxOfflineAiResult offline,
                                         String userPrompt) {
        // Checks run in order and any single hit means escalate; only an answer passing all of
        // them returns false. Without config the floors are 0.55 confidence and 80 characters.
        if (offline == null) {
            return true;
        }
        if (offline.status != KdxOfflineAiResult.Status.ANSWERED) {
            return true;
        }
        if (offline.needsEscalation) {
            return true;
        }
        float threshold = config != null ? config.getOfflineMinConfidence() : 0.55f;
        if (offline.confidence < threshold) {
            return true;
        }
        String text = offline.text;
        if (text.isEmpty()) {
            return true;
        }
        int minChars = config != null ? config.getOfflineMinAnswerChars() : 80;
        if (text.length() < minChars) {
            return true;
        }
        if (UNCERTAINTY.matcher(text).find()) {
            return true;
        }
        if (ENGINEER_ESCALATION.matcher(text).find()) {
            return true;
        }
        // A prompt asking for complex work, such as one mentioning warranty, needs an answer of at
        // least 220 characters.
        if (userPrompt != null && COMPLEXITY.matcher(userPrompt).find() && text.length() < 220) {
            return true;
        }
        if (looksIncomplete(text)) {
            return true;
        }
        return false;
    }

    public static float estimateConfidence(String text) {
        if (text == null || text.trim().isEmpty()) {
            return 0f;
        }
        // Starts at 0.72 and adjusts: a 200-character answer with both findings: and what to try
        // next: scores about 0.86, while a 50-character one saying not sure drops to about 0.17;
        // the result is clamped to 0..1.
        float score = 0.72f;
        String lower = text.toLowerCase(Locale.US);
        if (UNCERTAINTY.matcher(lower).find()) {
            score -= 0.35f;
        }
        if (ENGINEER_ESCALATION.matcher(text).find()) {
            score -= 0.25f;
        }
        if (text.length() < 60) {
            score -= 0.20f;
        }
        if (text.length() > 180) {
            score += 0.08f;
        }
        if (lower.contains("findings:") && lower.contains("what to try next:")) {
            score += 0.06f;
        }
        if (score < 0f) {
            score = 0f;
        }
        if (score > 1f) {
            score = 1f;
        }
        return score;
    }

    /**
     * Treats as cut off a text ending in a colon, a text under 120 characters ending in an
     * ellipsis, or one that names a section such as Findings: yet is under 90 characters, for
     * example Findings: none.
     */
    private static boolean looksIncomplete(String text) {
        String trimmed = text.trim();
        if (trimmed.endsWith(":")) {
            return true;
        }
        if (trimmed.endsWith("...") && trimmed.length() < 120) {
            return true;
        }
        String[] sections = {"Findings", "Likely cause", "What to try next", "Checks"};
        int present = 0;
        for (String section : sections) {
            if (text.toLowerCase(Locale.US).contains(section.toLowerCase(Locale.US) + ":")) {
                present++;
            }
        }
        if (present > 0 && trimmed.length() < 90) {
            return true;
        }
        return false;
    }
}
