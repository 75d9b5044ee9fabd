/*
 * Takes AI-proposed actions, works out an effective risk for each, and passes them through a chain
 * of gates before mapping the normalized action id to one call on the Host. processProposals runs
 * only proposals whose effective risk is READ_ONLY, using the AUTO trigger, and reports the
 * successes in a single toast. A proposal whose risk requires user allow runs only when execute is
 * called with USER_ALLOWED. execute checks, in order: denial, action control, license, risk
 * against trigger, ECU link, flash and software-finder policy, software readiness, catalog support
 * and source match. It logs each block before dispatching. All app state sits behind the Host.
 */
package com.milezo.sdxandroid.ai;

import com.milezo.sdxandroid.policy.MercedesEcuFlashPolicy;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Risk-based AI action executor — read-only auto, workshop/vehicle-write with validation. */
public final class AiActionExecutor {

	/**
	 * execute calls isEmpty() on the results of mercedesEcuFlashBlockedReason and
	 * mercedesSoftwareFlashBlockedReason, so those must return a string, possibly empty, rather
	 * than null.
	 */
	public interface Host {
		boolean isActionControlEnabled();
		boolean isLicenseActive();
		void toast(String message);
		void navigatePage(String tag);
		void connectVci();
		void disconnectVci();
		void detectVci();
		void readFaultCodes();
		void eraseFaults();
		void readParameters();
		void readLiveData();
		void selectBrand(String brand);
		void selectModel(String model);
		void selectEcu(String target);
		void fetchReportPreview();
		void runCoding(String target);
		void runProcedure(String target);
		boolean isEcuConnected();
		boolean isMercedesSoftwareReadyToFlash();
		boolean allowsMercedesEcuFlash();
		String mercedesEcuFlashBlockedReason();
		void flashEcuSoftware();
		void searchEcuSoftware(String info);
		void downloadEcuSoftware(String device);
		void uploadReport();
		boolean allowsMercedesSoftwareFinder();
		String mercedesSoftwareFinderBlockedReason();
		String mercedesSoftwareFlashBlockedReason();
		void explainFault(String target);
		void explainParameters(String target);
		void explainProcedure(String target);
		void executeFunction(String section, String target);
		/** Checks the proposal against the source catalog for the current ECU context. */
		AiSourceActionValidator.Result validateAgainstSource(AiActionProposal proposal);
		void logAiExec(String line);
	}

	/**
	 * AUTO comes from processProposals and USER_ALLOWED from an approved prompt. USER_DENIED only
	 * logs the denial and returns false.
	 */
	public enum Trigger {
		AUTO,
		USER_ALLOWED,
		USER_DENIED
	}

	private final Host host;

	public AiActionExecutor(Host host) {
		this.host = host;
	}

	/** Runs read-only proposals automatically. */
	public void processProposals(List<AiActionProposal> proposals) {
		if (proposals == null || proposals.isEmpty() || host == null) {
			return;
		}
		// Unlike execute, disabled control returns here without a toast, so a batch of proposals
		// stays silent.
		if (!host.isActionControlEnabled()) {
			return;
		}
		if (!host.isLicenseActive()) {
			host.toast("AI action control requires an active license");
			return;
		}
		List<String> autoResults = new ArrayList<>();
		for (AiActionProposal proposal : proposals) {
			// Non-read-only proposals never reach execute from here, so they are neither logged
			// nor toasted.
			if (effectiveRisk(proposal) == AiActionRisk.READ_ONLY && execute(proposal, Trigger.AUTO)) {
				autoResults.add(proposal.displayLine());
			}
		}
		if (!autoResults.isEmpty()) {
			// With three successes the toast reads "Done: <first line> (+ 2 more)"; with one it
			// reads just "Done: <line>".
			host.toast("Done: " + autoResults.get(0) + (autoResults.size() > 1 ? " (+ " + (autoResults.size() - 1) + " more)" : ""));
		}
	}

	/**
	 * Returns true only when every gate passes and dispatch knows the action. Each false return
	 * has already toasted or logged, except the risk-versus-trigger gate, which returns silently.
	 */
	public boolean execute(AiActionProposal proposal, Trigger trigger) {
		if (proposal == null || host == null) {
			return false;
		}
		if (trigger == Trigger.USER_DENIED) {
			host.logAiExec("denied " + sanitizeLog(proposal.logLine()));
			return false;
		}
		if (!host.isActionControlEnabled()) {
			host.toast("Enable AI action control in Config first");
			return false;
		}
		if (!host.isLicenseActive()) {
			host.toast("AI action control requires an active license");
			return false;
		}
		AiActionRisk risk = effectiveRisk(proposal);
		// A proposal whose effective risk requires allow stops here unless the trigger is
		// USER_ALLOWED. Risks that do not require allow pass under either AUTO or USER_ALLOWED.
		if (risk.requiresUserAllow() && trigger != Trigger.USER_ALLOWED) {
			return false;
		}
		// The ECU-link check applies only to VEHICLE_WRITE actions that the catalog marks as
		// needing a connected ECU.
		if (risk == AiActionRisk.VEHICLE_WRITE
				&& AiActionCatalog.requiresEcuConnected(proposal.action)
				&& !host.isEcuConnected()) {
			host.toast("Connect to the vehicle ECU before this action");
			host.logAiExec("blocked " + sanitizeLog(proposal.logLine()) + " — ECU not connected");
			return false;
		}
		// Coding, procedure, function, actuator and cycle actions whose target the flash policy
		// classes as flash go through the wired-VCI gate.
		if (isMercedesFlashAction(proposal) && !host.allowsMercedesEcuFlash()) {
			String blocked = host.mercedesEcuFlashBlockedReason();
			host.toast(blocked.isEmpty()
				? "ECU software flash is blocked for unverified VCI routes. Flash/programming requires a verified wired VCI transport."
				: blocked);
			host.logAiExec("blocked " + sanitizeLog(proposal.logLine()) + " — verified wired VCI protocol required for ECU flash");
			return false;
		}
		if (isMercedesSoftwareAction(proposal) && !host.allowsMercedesSoftwareFinder()) {
			host.toast(host.mercedesSoftwareFinderBlockedReason());
			host.logAiExec("blocked " + sanitizeLog(proposal.logLine()) + " — Mercedes SW Finder only");
			return false;
		}
		// FLASH_ECU_SOFTWARE needs a verified download first, so a bad file is reported before the
		// route. isMercedesFlashAction does not cover this id, so the route check below is its
		// only flash gate.
		if ("FLASH_ECU_SOFTWARE".equals(AiActionCatalog.normalizeActionId(proposal.action))) {
			if (!host.isMercedesSoftwareReadyToFlash()) {
				String swBlocked = host.mercedesSoftwareFlashBlockedReason();
				host.toast(swBlocked.isEmpty()
					? "The downloaded ECU software file could not be verified. The file may be incomplete or damaged. Please download again."
					: swBlocked);
				host.logAiExec("blocked " + sanitizeLog(proposal.logLine()) + " — software not verified");
				return false;
			}
			if (!host.allowsMercedesEcuFlash()) {
				host.toast(host.mercedesEcuFlashBlockedReason());
				host.logAiExec("blocked " + sanitizeLog(proposal.logLine()) + " — verified wired VCI protocol required");
				return false;
			}
		}
		// Catalog support is checked only after the policy gates; an unknown id is never
		// dispatched.
		if (!AiActionCatalog.isKnown(proposal.action)) {
			host.toast("AI action not supported: " + proposal.action);
			host.logAiExec("unsupported " + sanitizeLog(proposal.logLine()));
			return false;
		}
		// Source validation is the last gate before anything runs.
		AiSourceActionValidator.Result sourceCheck = host.validateAgainstSource(proposal);
		if (!sourceCheck.allowed) {
			String msg = sourceCheck.userMessage.isEmpty()
				? "Action blocked — does not match source catalog for this ECU."
				: sourceCheck.userMessage;
			host.toast(msg);
			host.logAiExec("blocked " + sanitizeLog(proposal.logLine()) + " — " + sourceCheck.logDetail);
			return false;
		}
		String prefix = trigger == Trigger.AUTO ? "auto " : "allowed ";
		host.logAiExec(prefix + sanitizeLog(proposal.logLine()));
		// The evaluation is logged as a separate line after the action line.
		if (proposal.evaluation != null && proposal.evaluation.hasContent()) {
			host.logAiExec("eval " + sanitizeLog(proposal.evaluation.logLine()));
		}
		return dispatch(proposal);
	}

	/**
	 * Returns true once the Host call has been issued; the value does not report whether that call
	 * succeeded. The default branch handles ids that passed isKnown but have no case here.
	 */
	private boolean dispatch(AiActionProposal proposal) {
		String action = AiActionCatalog.normalizeActionId(proposal.action);
		String target = proposal.target;
		switch (action) {
			case "NAVIGATE_PAGE":
				// The raw action is passed along with the target so the catalog can derive the
				// page tag.
				host.navigatePage(AiActionCatalog.normalizeNavigateTarget(proposal.action, target));
				return true;
			case "CONNECT_VCI":
				host.connectVci();
				return true;
			case "DISCONNECT_VCI":
				host.disconnectVci();
				return true;
			case "DETECT_VCI":
				host.detectVci();
				return true;
			case "READ_FAULT_CODES":
				host.readFaultCodes();
				return true;
			case "ERASE_FAULTS":
				host.eraseFaults();
				return true;
			case "READ_PARAMETERS":
				host.readParameters();
				return true;
			case "READ_LIVE_DATA":
				host.readLiveData();
				return true;
			case "SELECT_BRAND":
				host.selectBrand(target);
				return true;
			case "SELECT_MODEL":
				host.selectModel(target);
				return true;
			case "SELECT_ECU":
				host.selectEcu(target);
				return true;
			case "FETCH_REPORT_PREVIEW":
				host.fetchReportPreview();
				return true;
			case "RUN_CODING":
				host.runCoding(target);
				return true;
			case "RUN_PROCEDURE":
				host.runProcedure(target);
				return true;
			case "SEARCH_ECU_SOFTWARE":
				host.searchEcuSoftware(target);
				return true;
			case "DOWNLOAD_ECU_SOFTWARE":
				host.downloadEcuSoftware(target);
				return true;
			case "FLASH_ECU_SOFTWARE":
				host.flashEcuSoftware();
				return true;
			case "UPLOAD_REPORT":
			// Both ids lead to the same upload.
			case "SYNC_TO_CLOUD":
				host.uploadReport();
				return true;
			case "OPEN_FAULT_GUIDE":
				host.navigatePage("FAULT_GUIDE");
				return true;
			case "EXPLAIN_FAULT":
				host.explainFault(target);
				return true;
			case "EXPLAIN_PARAMETERS":
				host.explainParameters(target);
				return true;
			case "EXPLAIN_PROCEDURE":
				host.explainProcedure(target);
				return true;
			case "RUN_ACTUATOR":
				host.executeFunction("actuator", target);
				return true;
			case "START_CYCLE":
				host.executeFunction("cycle", target);
				return true;
			case "EXECUTE_FUNCTION":
				// The section comes from keywords in the target, e.g. "Injector coding" gives
				// "coding".
				host.executeFunction(resolveExecuteSection(target), target);
				return true;
			default:
				host.toast("AI action not supported: " + action);
				return false;
		}
	}

	/** Risk of the proposal, never lower than the catalog risk of its action. */
	private static AiActionRisk effectiveRisk(AiActionProposal proposal) {
		// EXECUTE_FUNCTION takes its catalog rating from the target; every other id takes it from
		// the id alone.
		String action = AiActionCatalog.normalizeActionId(proposal.action);
		AiActionRisk catalogRisk = "EXECUTE_FUNCTION".equals(action)
			? AiActionCatalog.riskForExecuteFunction(proposal.target)
			: AiActionCatalog.riskFor(action);
		// With no catalog rating, the proposal's own risk stands.
		if (catalogRisk == null) {
			return proposal.risk;
		}
		if (catalogRisk == AiActionRisk.VEHICLE_WRITE) {
			return catalogRisk;
		}
		// Example: the catalog requires allow but the proposal does not, so the catalog wins. If
		// both require allow, the proposal's risk is kept.
		if (catalogRisk.requiresUserAllow() && !proposal.risk.requiresUserAllow()) {
			return catalogRisk;
		}
		return proposal.risk;
	}

	private static boolean isMercedesSoftwareAction(AiActionProposal proposal) {
		if (proposal == null) {
			return false;
		}
		String action = AiActionCatalog.normalizeActionId(proposal.action);
		return "SEARCH_ECU_SOFTWARE".equals(action)
			|| "DOWNLOAD_ECU_SOFTWARE".equals(action)
			|| "FLASH_ECU_SOFTWARE".equals(action);
	}

	private static boolean isMercedesFlashAction(AiActionProposal proposal) {
		if (proposal == null) {
			return false;
		}
		String action = AiActionCatalog.normalizeActionId(proposal.action);
		if (!"RUN_CODING".equals(action)
			&& !"RUN_PROCEDURE".equals(action)
			&& !"EXECUTE_FUNCTION".equals(action)
			&& !"RUN_ACTUATOR".equals(action)
			&& !"START_CYCLE".equals(action)) {
			return false;
		}
		// RUN_CODING and the other listed ids also derive their section from keywords in the
		// target, not from the id.
		return MercedesEcuFlashPolicy.isFlashAiTarget(resolveExecuteSection(proposal.target), proposal.target);
	}

	/**
	 * The first keyword to match wins, in the order coding, procedure, actuator, cycle, program.
	 * "Procedure actuator test" gives "procedure", "reprogramming" gives "programming", and null
	 * or no match gives "action". Locale.US keeps the lowercasing independent of the device
	 * locale.
	 */
	private static String resolveExecuteSection(String target) {
		if (target == null) {
			return "action";
		}
		String lower = target.toLowerCase(Locale.US);
		if (lower.contains("coding")) {
			return "coding";
		}
		if (lower.contains("procedure")) {
			return "procedure";
		}
		if (lower.contains("actuator")) {
			return "actuator";
		}
		if (lower.contains("cycle")) {
			return "cycle";
		}
		if (lower.contains("program")) {
			return "programming";
		}
		return "action";
	}

	private static String sanitizeLog(String line) {
		if (line == null) {
			return "";
		}
		// Keeps each log entry on one line, e.g. "A\r\n  B " becomes "A    B ", then "A B " and
		// finally "A B".
		return line.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
	}
}
