/*
 * Turns loosely formatted action IDs from model output into canonical IDs, then gives each one a
 * risk tier, a flag for whether it needs a connected ECU, and a readable summary. Proposals are
 * parsed from three sources in order: the response's proposed_actions array, its single action
 * field, and an ACTION: line in the answer text. A later source is tried only when the earlier
 * ones produced nothing. The static RISK and ALIASES maps are filled once in the static
 * initializer and are only read afterwards.
 */
package com.milezo.sdxandroid.ai;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Classifies AI-proposed app actions by safety tier and maps action IDs to summaries.
 */
public final class AiActionCatalog {

	/**
	 * Keyed by normalized IDs (upper case, underscores). It holds every registered ID plus each
	 * alias whose canonical ID was registered before the alias call.
	 */
	private static final Map<String, AiActionRisk> RISK = new HashMap<>();
	/**
	 * Maps a legacy ID to its canonical ID. normalizeActionId applies it once, so aliases do not
	 * chain.
	 */
	private static final Map<String, String> ALIASES = new HashMap<>();

	static {
		// Read-only vehicle actions (navigation, faults, parameters, preview)
		register("NAVIGATE_PAGE", AiActionRisk.READ_ONLY);
		register("EXPLAIN_FAULT", AiActionRisk.READ_ONLY);
		register("EXPLAIN_PARAMETERS", AiActionRisk.READ_ONLY);
		register("EXPLAIN_PROCEDURE", AiActionRisk.READ_ONLY);
		register("READ_FAULT_CODES", AiActionRisk.READ_ONLY);
		register("READ_PARAMETERS", AiActionRisk.READ_ONLY);
		register("READ_LIVE_DATA", AiActionRisk.READ_ONLY);
		register("FETCH_REPORT_PREVIEW", AiActionRisk.READ_ONLY);
		register("OPEN_FAULT_GUIDE", AiActionRisk.READ_ONLY);
		register("SEARCH_ECU_SOFTWARE", AiActionRisk.READ_ONLY);

		// Vehicle session, tools, cloud → WORKSHOP; coding and routines → VEHICLE_WRITE
		register("DETECT_VCI", AiActionRisk.WORKSHOP);
		register("CONNECT_VCI", AiActionRisk.WORKSHOP);
		register("DISCONNECT_VCI", AiActionRisk.WORKSHOP);
		register("SELECT_BRAND", AiActionRisk.WORKSHOP);
		register("SELECT_MODEL", AiActionRisk.WORKSHOP);
		register("SELECT_ECU", AiActionRisk.WORKSHOP);
		register("UPLOAD_REPORT", AiActionRisk.WORKSHOP);
		register("SYNC_TO_CLOUD", AiActionRisk.WORKSHOP);
		register("DOWNLOAD_ECU_SOFTWARE", AiActionRisk.WORKSHOP);
		register("RUN_CODING", AiActionRisk.VEHICLE_WRITE);
		register("RUN_PROCEDURE", AiActionRisk.VEHICLE_WRITE);
		// Actuator tests sit in the WORKSHOP tier, unlike cycles. This matches
		// riskForExecuteFunction, which also gives actuator targets WORKSHOP.
		register("RUN_ACTUATOR", AiActionRisk.WORKSHOP);
		register("START_CYCLE", AiActionRisk.VEHICLE_WRITE);
		register("EXECUTE_FUNCTION", AiActionRisk.VEHICLE_WRITE);

		// Vehicle write → VEHICLE_WRITE
		register("ERASE_FAULTS", AiActionRisk.VEHICLE_WRITE);
		register("FLASH_ECU_SOFTWARE", AiActionRisk.VEHICLE_WRITE);

		// Legacy aliases
		alias("READ_FAULTS", "READ_FAULT_CODES");
		// Aliases come after every register call because alias copies the canonical ID's tier at
		// call time. For example, START_ROUTINE gets VEHICLE_WRITE from START_CYCLE.
		alias("RUN_ACTUATOR_TEST", "RUN_ACTUATOR");
		alias("START_ROUTINE", "START_CYCLE");
		alias("START_LIVE", "READ_LIVE_DATA");
		alias("CONNECT_ECU", "CONNECT_VCI");
		alias("DISCONNECT_ECU", "DISCONNECT_VCI");
	}

	private AiActionCatalog() {}

	/**
	 * A repeated action ID overwrites the tier stored earlier.
	 */
	private static void register(String action, AiActionRisk risk) {
		RISK.put(action, risk);
	}

	private static void alias(String legacy, String canonical) {
		ALIASES.put(legacy, canonical);
		// If the canonical ID is unregistered, the legacy ID gets no tier, so isKnown is false for
		// it. If the legacy ID is already registered, it keeps its own tier.
		if (RISK.containsKey(canonical) && !RISK.containsKey(legacy)) {
			RISK.put(legacy, RISK.get(canonical));
		}
	}

	/**
	 * Returns "" for null, blank or NONE (any case). Unknown IDs come back normalized but are not
	 * rejected.
	 */
	public static String normalizeActionId(String raw) {
		if (raw == null) {
			return "";
		}
		// Locale.US keeps upper-casing independent of the device locale. Example: " read-faults;
		// now" becomes READ_FAULTS;_NOW, is cut to READ_FAULTS, then maps to READ_FAULT_CODES.
		String action = raw.trim().toUpperCase(Locale.US).replace('-', '_').replace(' ', '_');
		int cut = action.indexOf(';');
		if (cut >= 0) {
			action = action.substring(0, cut);
		}
		// Drops a dotted suffix, so EXPLAIN_FAULT.P0300 becomes EXPLAIN_FAULT.
		cut = action.indexOf('.');
		if (cut >= 0) {
			action = action.substring(0, cut);
		}
		if (action.isEmpty() || "NONE".equals(action)) {
			return "";
		}
		if (ALIASES.containsKey(action)) {
			String mapped = ALIASES.get(action);
			if ("NAVIGATE_PAGE".equals(mapped) && !raw.contains("/") && !raw.contains(" ")) {
				return mapped;
			}
			return mapped;
		}
		return action;
	}

	/**
	 * Any sign of the fault guide wins over the given target. rawAction is compared ignoring case
	 * but is not normalized, so open-fault-guide does not match here. A blank target with any
	 * other action gives "".
	 */
	public static String normalizeNavigateTarget(String rawAction, String target) {
		if ("OPEN_FAULT_GUIDE".equalsIgnoreCase(rawAction) || "FAULT_GUIDE".equalsIgnoreCase(target)) {
			return "FAULT_GUIDE";
		}
		if (target != null && !target.trim().isEmpty()) {
			return target.trim().toUpperCase(Locale.US);
		}
		return "OPEN_FAULT_GUIDE".equalsIgnoreCase(rawAction) ? "FAULT_GUIDE" : "";
	}

	/**
	 * True only for IDs with a stored tier, after normalization and alias mapping.
	 */
	public static boolean isKnown(String actionId) {
		String id = normalizeActionId(actionId);
		return !id.isEmpty() && RISK.containsKey(id);
	}

	public static AiActionRisk riskFor(String actionId) {
		String id = normalizeActionId(actionId);
		AiActionRisk risk = RISK.get(id);
		// Unknown and empty IDs fall back to WORKSHOP, so an unrecognized action is never treated
		// as read-only.
		return risk != null ? risk : AiActionRisk.WORKSHOP;
	}

	/**
	 * Chooses by keywords in the function name. "Actuator: fan" gives WORKSHOP; a blank target or
	 * "Service routine" gives VEHICLE_WRITE.
	 */
	public static AiActionRisk riskForExecuteFunction(String target) {
		if (target == null || target.trim().isEmpty()) {
			return AiActionRisk.VEHICLE_WRITE;
		}
		String lower = target.trim().toLowerCase(Locale.US);
		if (lower.contains("actuator") || lower.contains("active diagnos")) {
			return AiActionRisk.WORKSHOP;
		}
		if (lower.contains("cycle") || lower.contains("routine")) {
			return AiActionRisk.VEHICLE_WRITE;
		}
		return AiActionRisk.VEHICLE_WRITE;
	}

	/**
	 * EXECUTE_FUNCTION counts only when its target names an actuator, cycle, routine or active
	 * diagnosis. Any other action ID gives false.
	 */
	public static boolean isActuatorOrCycleAction(String actionId, String target) {
		String id = normalizeActionId(actionId);
		if ("RUN_ACTUATOR".equals(id) || "START_CYCLE".equals(id)) {
			return true;
		}
		if ("EXECUTE_FUNCTION".equals(id)) {
			if (target == null) {
				return false;
			}
			String lower = target.toLowerCase(Locale.US);
			return lower.contains("actuator") || lower.contains("cycle") || lower.contains("routine")
					|| lower.contains("active diagnos");
		}
		return false;
	}

	/**
	 * Aliases are resolved first, so START_LIVE maps to READ_LIVE_DATA and returns true.
	 * Navigation, explanation, interface and cloud actions return false.
	 */
	public static boolean requiresEcuConnected(String actionId) {
		String id = normalizeActionId(actionId);
		if (id.isEmpty()) {
			return false;
		}
		switch (id) {
			case "READ_FAULT_CODES":
			case "READ_PARAMETERS":
			case "READ_LIVE_DATA":
			case "RUN_CODING":
			case "RUN_PROCEDURE":
			case "RUN_ACTUATOR":
			case "START_CYCLE":
			case "EXECUTE_FUNCTION":
			case "ERASE_FAULTS":
			case "FLASH_ECU_SOFTWARE":
				return true;
			default:
				return false;
		}
	}

	/**
	 * target must not be null; callers in this class pass "" when there is none. For an ID not
	 * listed here, FOO with target X gives "FOO → X".
	 */
	public static String defaultSummary(String actionId, String target) {
		String id = normalizeActionId(actionId);
		if (id.isEmpty()) {
			return "";
		}
		switch (id) {
			case "NAVIGATE_PAGE":
				return "Open " + (target.isEmpty() ? "page" : target);
			case "EXPLAIN_FAULT":
				return "Explain fault" + (!target.isEmpty() ? ": " + target : "");
			case "EXPLAIN_PARAMETERS":
				return "Summarize parameters";
			case "EXPLAIN_PROCEDURE":
				return "Explain procedure" + (!target.isEmpty() ? ": " + target : "");
			case "READ_FAULT_CODES":
				return "Read stored fault codes";
			case "READ_PARAMETERS":
				return "Read ECU parameters";
			case "READ_LIVE_DATA":
				return "Read live data";
			case "FETCH_REPORT_PREVIEW":
				return "Show developer report preview";
			case "OPEN_FAULT_GUIDE":
				return "Open fault guide";
			case "SEARCH_ECU_SOFTWARE":
				return "Search Mercedes ECU software" + (!target.isEmpty() ? ": " + target : "");
			case "DETECT_VCI":
				return "Detect diagnostic interface";
			case "CONNECT_VCI":
				return "Connect to vehicle ECU";
			case "DISCONNECT_VCI":
				return "Disconnect vehicle ECU";
			case "SELECT_BRAND":
				return "Select brand " + target;
			case "SELECT_MODEL":
				return "Select model " + target;
			case "SELECT_ECU":
				return "Select ECU " + target;
			case "UPLOAD_REPORT":
			case "SYNC_TO_CLOUD":
				return "Upload diagnostic report to cloud";
			case "DOWNLOAD_ECU_SOFTWARE":
				return "Download ECU software" + (!target.isEmpty() ? ": " + target : "");
			case "RUN_CODING":
				return "Run coding" + (!target.isEmpty() ? ": " + target : "");
			case "RUN_PROCEDURE":
				return "Run procedure" + (!target.isEmpty() ? ": " + target : "");
			case "RUN_ACTUATOR":
				return "Run actuator test" + (!target.isEmpty() ? ": " + target : "");
			case "START_CYCLE":
				return "Start service cycle" + (!target.isEmpty() ? ": " + target : "");
			case "EXECUTE_FUNCTION":
				return "Execute function" + (!target.isEmpty() ? ": " + target : "");
			case "ERASE_FAULTS":
				return "Erase stored fault codes";
			case "FLASH_ECU_SOFTWARE":
				return "Flash verified ECU software";
			default:
				return id + (!target.isEmpty() ? " → " + target : "");
		}
	}

	/**
	 * Parse action proposals from response JSON ({@code proposed_actions} and/or {@code action}) or from
	 * model answer text lines starting with {@code ACTION:}.
	 */
	public static List<AiActionProposal> parseFromResponse(JSONObject response, String rawAnswer) {
		List<AiActionProposal> out = new ArrayList<>();
		if (response != null) {
			JSONArray arr = response.optJSONArray("proposed_actions");
			if (arr != null) {
				for (int i = 0; i < arr.length(); i++) {
					// Entries that fail to parse (null) or whose action is unknown are dropped
					// without an error.
					AiActionProposal p = AiActionProposal.fromJson(arr.optJSONObject(i));
					if (p != null && isKnown(p.action)) {
						out.add(p);
					}
				}
			}
			// The single action field is normalized but not checked with isKnown. An unknown ID
			// therefore still becomes a proposal, with tier WORKSHOP from riskFor.
			if (out.isEmpty()) {
				String legacy = normalizeActionId(response.optString("action", ""));
				if (!legacy.isEmpty()) {
					out.add(new AiActionProposal(legacy, "", riskFor(legacy), defaultSummary(legacy, "")));
				}
			}
		}
		// The answer text is the last fallback, so at most one proposal comes from it.
		if (out.isEmpty()) {
			String fromAnswer = extractActionFromAnswer(rawAnswer);
			if (!fromAnswer.isEmpty()) {
				String target = "";
				// Navigation actions taken from text carry no target, so they default to the fault
				// guide.
				if ("NAVIGATE_PAGE".equals(fromAnswer) || "OPEN_FAULT_GUIDE".equals(fromAnswer)) {
					target = "FAULT_GUIDE";
				}
				out.add(new AiActionProposal(fromAnswer, target, riskFor(fromAnswer), defaultSummary(fromAnswer, target)));
			}
		}
		return out;
	}

	public static String extractActionFromAnswer(String answer) {
		if (answer == null) {
			return "";
		}
		// Splits on LF or CRLF and uses only the first line that starts with ACTION: (any case).
		// The number 7 is the length of that prefix.
		String[] lines = answer.split("\\r?\\n");
		for (String line : lines) {
			String clean = line.trim();
			if (clean.regionMatches(true, 0, "ACTION:", 0, 7)) {
				return normalizeActionId(clean.substring(7).trim());
			}
		}
		return "";
	}

	/**
	 * Tiers are enum constants, so == compares them exactly. Null or empty input returns an
	 * immutable empty list; otherwise a new list is returned in the original order.
	 */
	public static List<AiActionProposal> splitByRisk(List<AiActionProposal> proposals, AiActionRisk risk) {
		if (proposals == null || proposals.isEmpty()) {
			return Collections.emptyList();
		}
		List<AiActionProposal> out = new ArrayList<>();
		for (AiActionProposal p : proposals) {
			if (p.risk == risk) {
				out.add(p);
			}
		}
		return out;
	}

	/**
	 * Attach PRE_EXECUTION_COMMENT evaluations to proposals that require system comment.
	 */
	public static List<AiActionProposal> enrichEvaluations(
			List<AiActionProposal> proposals,
			String rawAnswer,
			String sanitizedAnswer,
			AiSourceReferenceContext.MismatchResult sourceMismatch) {
		// A null input gives an immutable empty list. Otherwise the result keeps the input order,
		// and a proposal stays unchanged when it needs no comment or when the resolver returns
		// null.
		if (proposals == null || proposals.isEmpty()) {
			return proposals != null ? proposals : Collections.emptyList();
		}
		List<AiActionProposal> out = new ArrayList<>(proposals.size());
		for (AiActionProposal proposal : proposals) {
			if (!proposal.requiresPreExecutionComment()) {
				out.add(proposal);
				continue;
			}
			AiPreExecutionComment eval = AiPreExecutionComment.resolveForProposal(
					proposal, rawAnswer, sanitizedAnswer, sourceMismatch);
			out.add(eval != null ? proposal.withEvaluation(eval) : proposal);
		}
		return out;
	}
}
