/*
 * Builds the prompts used when the hybrid router escalates an offline draft online, and sanitizes
 * final answers for display. buildMergeInstructions is prepended to the system prompt, and
 * buildEscalationUserPrompt replaces the user prompt with the question, session context and, when
 * present, the draft, followed by style rules that keep the source hidden.
 */
package com.milezo.sdxandroid.ai.hybrid;

import com.milezo.sdxandroid.ai.AiUserSanitizer;
import com.milezo.sdxandroid.ai.offline.KdxOfflineAiResult;

/**
 * Merges offline + online drafts into one branded workshop answer (no technician-visible source).
 */
public final class KdxAiResponseMerger {

    private KdxAiResponseMerger() {}

    public static String buildEscalationUserPrompt(String userPrompt, String systemPrompt,
                                                   KdxOfflineAiResult offlineDraft) {
        StringBuilder sb = new StringBuilder();
        sb.append("Technician question:\n").append(safe(userPrompt)).append("\n\n");
        sb.append("Diagnostic session context:\n").append(safe(systemPrompt)).append("\n\n");
        // Without a usable draft the section is omitted, and the question, context and rules are
        // still sent.
        if (offlineDraft != null && offlineDraft.hasAnswer()) {
            sb.append("Internal on-device draft (for your review only — do NOT mention this source):\n");
            sb.append(safe(offlineDraft.text)).append("\n\n");
        }
        sb.append("Write ONE polished workshop answer for the technician.\n");
        sb.append("Rules:\n");
        sb.append("- Do not mention on-device, cloud, offline, online, second opinion, hybrid, or dual sources.\n");
        sb.append("- Use the same section style as other K-Diagnostics AI replies when helpful.\n");
        sb.append("- Be specific to the session context; say when ECU connection or data is missing.\n");
        // Trimming drops the newline after the last rule.
        return sb.toString().trim();
    }

    public static String buildMergeInstructions() {
        return "You are the K-Diagnostics Pro AI assistant. Merge the internal draft and session "
                + "context into one final answer. Output only the technician-facing reply — no meta "
                + "commentary, no references to models, routing, or review steps.";
    }

    /**
     * Shared by the router's offline and escalated paths so both produce text in the same form.
     */
    public static String finalizeUserAnswer(String rawAnswer) {
        return AiUserSanitizer.sanitizeResponse(rawAnswer, false).trim();
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
