/*
 * Answers a prompt either directly through the caller's online client or, in hybrid mode, by
 * asking the on-device engine first. It escalates online when there is no offline answer or the
 * quality check asks for it. On escalation with merging enabled, the offline draft is folded into
 * prompts built by KdxAiResponseMerger. Every path returns a HybridResult whose userAnswer is
 * sanitized text and whose action and proposals come from whichever source answered.
 */
package com.milezo.sdxandroid.ai.hybrid;

import android.util.Log;

import com.milezo.sdxandroid.ai.AiActionCatalog;
import com.milezo.sdxandroid.ai.AiActionProposal;
import com.milezo.sdxandroid.ai.AiAssistantSettings;
import com.milezo.sdxandroid.ai.AiUserSanitizer;
import com.milezo.sdxandroid.ai.backend.KdxAiConfig;
import com.milezo.sdxandroid.ai.offline.KdxOfflineAiEngine;
import com.milezo.sdxandroid.ai.offline.KdxOfflineAiQuality;
import com.milezo.sdxandroid.ai.offline.KdxOfflineAiResult;
import com.milezo.sdxandroid.net.InternetHttpHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Hybrid = offline first, optionally merge with online (still one AI persona).
 */
public final class KdxAiHybridRouter {

    private KdxAiHybridRouter() {}

    /**
     * Supplied by the caller. Its exceptions propagate, except network failures when an offline
     * answer can stand in.
     */
    public interface OnlineClient {
        OnlineResult askOnline(String systemPrompt, String userPrompt) throws Exception;
    }

    /**
     * The constructor replaces nulls with empty text, "NONE" or an empty list, so readers need no
     * null checks.
     */
    public static final class OnlineResult {
        public final String rawAnswer;
        public final String action;
        public final List<AiActionProposal> proposedActions;
        public final String raw;

        public OnlineResult(String rawAnswer, String action,
                            List<AiActionProposal> proposedActions, String raw) {
            this.rawAnswer = rawAnswer == null ? "" : rawAnswer.trim();
            this.action = action == null ? "NONE" : action.trim();
            this.proposedActions = proposedActions != null ? proposedActions : new ArrayList<>();
            this.raw = raw != null ? raw : "";
        }
    }

    public static final class HybridResult {
        public final String userAnswer;
        public final String rawAnswer;
        public final String action;
        public final List<AiActionProposal> proposedActions;
        public final String raw;

        HybridResult(String userAnswer, String rawAnswer, String action,
                     List<AiActionProposal> proposedActions, String raw) {
            this.userAnswer = userAnswer == null ? "" : userAnswer.trim();
            this.rawAnswer = rawAnswer == null ? "" : rawAnswer.trim();
            this.action = action == null ? "NONE" : action.trim();
            this.proposedActions = proposedActions != null ? proposedActions : new ArrayList<>();
            this.raw = raw != null ? raw : "";
        }
    }

    public static HybridResult route(KdxAiConfig config, AiAssistantSettings settings,
                                     String systemPrompt, String userPrompt,
                                     OnlineClient onlineClient) throws Exception {
        // Proxy configs are rejected before any other check, even when hybrid mode is off.
        if (config != null && config.isBackendProxy()) {
            throw new IllegalStateException("Hybrid router is for direct OpenAI mode only");
        }
        // A null config skips the offline engine entirely, which also guarantees config is
        // non-null below.
        if (config == null || !config.isHybridEnabled() || config.isDirectOpenAiOnly()) {
            OnlineResult online = onlineClient.askOnline(systemPrompt, userPrompt);
            return fromOnlineOnly(online);
        }

        KdxOfflineAiResult offline = KdxOfflineAiEngine.ask(config, systemPrompt, userPrompt);
        boolean escalate = KdxOfflineAiQuality.shouldEscalate(config, offline, userPrompt);
        Log.i("KdxOfflineAi", "hybrid route: offlineStatus=" + offline.status
                + " escalateToOpenAI=" + escalate);

        if (offline.hasAnswer() && !escalate) {
            return offlineResult(offline);
        }

        String onlineSystem = systemPrompt;
        String onlineUser = userPrompt;
        // Without an offline answer, or with merging disabled, the original prompts are sent
        // unchanged.
        if (offline.hasAnswer() && config.isHybridMergeEnabled()) {
            onlineSystem = KdxAiResponseMerger.buildMergeInstructions()
                    + "\n\n" + safe(systemPrompt);
            onlineUser = KdxAiResponseMerger.buildEscalationUserPrompt(
                    userPrompt, systemPrompt, offline);
        }

        OnlineResult online;
        try {
            online = onlineClient.askOnline(onlineSystem, onlineUser);
        } catch (Exception ex) {
            // Only a network failure with an offline answer falls back. Other errors, or no
            // offline answer, are rethrown.
            if (offline.hasAnswer() && InternetHttpHelper.isNetworkFailure(ex)) {
                Log.w("KdxOfflineAi", "hybrid: online unreachable, using offline answer");
                return offlineResult(offline);
            }
            throw ex;
        }

        // mergeRawAnswers returns the online text when both are present, so the offline draft only
        // shapes the answer through the prompt. An empty online answer stays empty.
        String mergedRaw = online.rawAnswer;
        if (offline.hasAnswer() && !mergedRaw.isEmpty()) {
            mergedRaw = mergeRawAnswers(offline.text, mergedRaw);
        }
        String userAnswer = KdxAiResponseMerger.finalizeUserAnswer(mergedRaw);
        return new HybridResult(
                userAnswer,
                mergedRaw,
                online.action,
                online.proposedActions,
                online.raw);
    }

    private static HybridResult offlineResult(KdxOfflineAiResult offline) {
        String userAnswer = KdxAiResponseMerger.finalizeUserAnswer(offline.text);
        // The action is the first proposal parsed from the offline text, or "NONE" when there are
        // no proposals.
        List<AiActionProposal> proposals = AiActionCatalog.parseFromResponse(null, offline.text);
        String action = proposals.isEmpty() ? "NONE" : proposals.get(0).action;
        return new HybridResult(
                userAnswer,
                offline.text,
                action,
                proposals,
                offline.text);
    }

    private static HybridResult fromOnlineOnly(OnlineResult online) {
        // Uses the same sanitizer call as finalizeUserAnswer, so both paths format the answer
        // alike.
        String userAnswer = AiUserSanitizer.sanitizeResponse(online.rawAnswer, false).trim();
        return new HybridResult(userAnswer, online.rawAnswer, online.action,
                online.proposedActions, online.raw);
    }

    /**
     * Returns whichever side is non-blank. When both are present, the online text wins.
     */
    private static String mergeRawAnswers(String offlineText, String onlineText) {
        if (safe(onlineText).isEmpty()) return safe(offlineText);
        if (safe(offlineText).isEmpty()) return safe(onlineText);
        return onlineText.trim();
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
