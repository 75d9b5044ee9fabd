/*
 * Holds one normalized AI action proposal: the action id trimmed and upper-cased, the target and
 * summary trimmed, and a risk that falls back to the catalog rating when none is given. fromJson
 * builds a proposal from a JSON object and raises the stated risk to the catalog rating when the
 * catalog is stricter. displayLine gives the short text used in the executor's toast, and logLine
 * gives the fuller audit text. Instances are immutable; withEvaluation returns a copy.
 */
package com.milezo.sdxandroid.ai;

import java.util.Locale;

import org.json.JSONObject;

/** Single AI-proposed diagnostic action. */
public final class AiActionProposal {
	public final String action;
	public final String target;
	public final AiActionRisk risk;
	public final String summary;
	/** Optional pre-execution comment attached to the proposal. */
	public final AiPreExecutionComment evaluation;

	public AiActionProposal(String action, String target, AiActionRisk risk, String summary) {
		this(action, target, risk, summary, null);
	}

	public AiActionProposal(String action, String target, AiActionRisk risk, String summary,
		AiPreExecutionComment evaluation) {
		// Null inputs become empty strings, so the later isEmpty checks never meet null.
		this.action = action == null ? "" : action.trim().toUpperCase(Locale.US);
		this.target = target == null ? "" : target.trim();
		this.risk = risk != null ? risk : AiActionCatalog.riskFor(this.action);
		this.summary = summary != null ? summary.trim() : "";
		this.evaluation = evaluation;
	}

	public AiActionProposal withEvaluation(AiPreExecutionComment evaluation) {
		return new AiActionProposal(action, target, risk, summary, evaluation);
	}

	public boolean requiresPreExecutionComment() {
		return risk != null && risk.requiresUserAllow();
	}

	public static AiActionProposal fromJson(JSONObject obj) {
		if (obj == null) {
			return null;
		}
		// An empty id or "NONE" means no action was proposed, and null is returned.
		String action = AiActionCatalog.normalizeActionId(obj.optString("action", ""));
		if (action.isEmpty() || "NONE".equals(action)) {
			return null;
		}
		String target = obj.optString("target", "");
		AiActionRisk risk = AiActionRisk.fromString(obj.optString("risk", ""));
		if ("EXECUTE_FUNCTION".equals(action)) {
			// For EXECUTE_FUNCTION any stated risk is ignored and the rating comes from the
			// target.
			risk = AiActionCatalog.riskForExecuteFunction(target);
		} else if (risk == AiActionRisk.WORKSHOP && !obj.has("risk")) {
			risk = AiActionCatalog.riskFor(action);
		} else {
			// This applies the same upgrade rule as the executor's effectiveRisk: VEHICLE_WRITE or
			// a stricter allow requirement from the catalog overrides the stated risk.
			AiActionRisk catalogRisk = AiActionCatalog.riskFor(action);
			if (catalogRisk != null
				&& (catalogRisk == AiActionRisk.VEHICLE_WRITE
					|| (catalogRisk.requiresUserAllow() && (risk == null || !risk.requiresUserAllow())))) {
				risk = catalogRisk;
			}
		}
		// The catalog default is used only when the key is missing.
		String summary = obj.optString("summary", AiActionCatalog.defaultSummary(action, target));
		AiPreExecutionComment evaluation = AiPreExecutionComment.fromJson(obj.optJSONObject("evaluation"));
		if (evaluation == null) {
			// This is an alternate key, read only when "evaluation" yields nothing.
			evaluation = AiPreExecutionComment.fromJson(obj.optJSONObject("pre_execution_comment"));
		}
		return new AiActionProposal(action, target, risk, summary, evaluation);
	}

	public String displayLine() {
		if (!summary.isEmpty()) {
			return summary;
		}
		if (!target.isEmpty()) {
			return action + " → " + target;
		}
		return action;
	}

	public String logLine() {
		StringBuilder sb = new StringBuilder(action);
		if (!target.isEmpty()) {
			sb.append(' ').append(target);
		}
		sb.append(" (").append(risk.name()).append(')');
		if (!summary.isEmpty()) {
			sb.append(" — ").append(summary);
		}
		if (evaluation != null && evaluation.hasContent()) {
			sb.append(" | eval: ").append(evaluation.logLine());
		}
		return sb.toString();
	}
}
