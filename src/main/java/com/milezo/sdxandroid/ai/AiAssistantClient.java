/*
 * Sends one AI assistant request through the configured backend proxy and wraps the reply. ask
 * builds a JSON request from the prompts, passes it to KdxAiClient.chat, parses action proposals
 * from the response and sanitizes the answer for display. initOfflineEngine prepares the HTTP
 * helper and the offline engine with the given context.
 */
package com.milezo.sdxandroid.ai;

import android.content.Context;

import com.milezo.sdxandroid.ai.backend.KdxAiClient;
import com.milezo.sdxandroid.ai.backend.KdxAiConfig;
import com.milezo.sdxandroid.ai.offline.KdxOfflineAiEngine;
import com.milezo.sdxandroid.net.InternetHttpHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class AiAssistantClient {

    private AiAssistantClient() {
    }

    public static void initOfflineEngine(Context context) {
        InternetHttpHelper.init(context);
        KdxOfflineAiEngine.init(context);
    }

    public static Result ask(
            KdxAiConfig config,
            AiAssistantSettings settings,
            String systemPrompt,
            String userPrompt) throws Exception {
        // A null config or one not set up as a backend proxy throws before any request is built.
        if (config == null || !config.isBackendProxy()) {
            throw new IllegalStateException("Direct app API access is disabled; Service AI must use the server");
        }
        JSONObject req = new JSONObject();
        // user_prompt is trimmed while context_text carries the same text untrimmed; null becomes
        // "" in both.
        req.put("user_prompt", userPrompt == null ? "" : userPrompt.trim());
        req.put("context_text", userPrompt == null ? "" : userPrompt);
        // system_hint is sent only when the system prompt is non-blank.
        if (systemPrompt != null && !systemPrompt.trim().isEmpty()) {
            req.put("system_hint", systemPrompt.trim());
        }
        JSONObject json = KdxAiClient.chat(config, req);
        String content = json.optString("answer", "");
        String action = json.optString("action", "NONE");
        List<AiActionProposal> proposals = AiActionCatalog.parseFromResponse(json, content);
        // The first parsed proposal's action replaces the response's own action, which defaults to
        // "NONE".
        if (!proposals.isEmpty()) action = proposals.get(0).action;
        // answer holds the sanitized text and rawAnswer the unsanitized text, both trimmed; raw is
        // the whole response JSON.
        String userContent = AiUserSanitizer.sanitizeResponse(content, false);
        return new Result(userContent.trim(), content.trim(), action, proposals, json.toString());
    }

    public static final class Result {
        public final String answer;
        public final String rawAnswer;
        public final String action;
        public final List<AiActionProposal> proposedActions;
        public final String raw;

        Result(String answer, String rawAnswer, String action, List<AiActionProposal> proposedActions, String raw) {
            this.answer = answer;
            this.rawAnswer = rawAnswer;
            this.action = action;
            // A null proposal list becomes an empty list, so callers can iterate without a null
            // check.
            this.proposedActions = proposedActions != null ? proposedActions : new ArrayList<>();
            this.raw = raw;
        }
    }
}
