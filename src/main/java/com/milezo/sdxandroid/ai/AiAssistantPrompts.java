/*
 * Builds the texts exchanged with the language-model assistant: the workshop system prompt, a
 * separate developer-report analyst prompt, and the per-request user messages that pair a request
 * with a context block. It also provides a local keyword filter that flags clearly unrelated
 * requests before any call is made. The workshop prompt is built by concatenation and embeds both
 * the shared user-facing output rules and the proposed-actions JSON format. The developer prompt
 * reuses only the output rules. Every field and method is static, and no state changes after class
 * load.
 */
package com.milezo.sdxandroid.ai;

import java.util.Locale;

/** Centralized AI prompt templates — workshop diagnostics scope only. */
public final class AiAssistantPrompts {

    public static final String PROMPT_VERSION = "2026-07-7-actuator-cycle-ref";

    /**
     * Scope terms are checked as whole words through containsToken, so short entries such as
     * "can", "tx" or "ble" do not fire inside longer words like "scanner" or "table".
     */
    private static final String[] DIAGNOSTIC_SCOPE_KEYWORDS = {
            "connect", "connection", "disconnect", "pair", "pairing", "vci", "ecu", "fault", "dtc",
            "parameter", "actuator", "cycle", "coding", "program", "procedure", "live", "tx", "rx",
            "license", "config", "mercedes", "ferrari", "maserati", "lamborghini", "aston",
            "porsche", "adapter", "protocol", "erase", "vehicle", "brand", "model", "obd", "can", "kwp", "uds",
            "diagnos", "session", "guide", "bluetooth", "ble", "usb", "hex", "frame", "response",
            "actuation"
    };

    /**
     * These scope phrases are matched by plain substring search, unlike the keyword list, so
     * entries with slashes, spaces or apostrophes such as "tx/rx" or "can't connect" work as
     * written.
     */
    private static final String[] DIAGNOSTIC_SCOPE_PHRASES = {
            "read fault", "tx/rx", "tx rx", "no connect", "not connect", "can't connect", "cannot connect"
    };

    /**
     * Off-topic markers are plain substrings of the lower-cased request, so "joke" also hits
     * "jokes". Multi-word entries like "temperature today" mean a request mentioning only "coolant
     * temperature" is not caught.
     */
    private static final String[] OFF_TOPIC_KEYWORDS = {
            "weather", "forecast", "temperature today", "joke", "funny story", "tell me a story",
            "write a poem", "poem about", "recipe", "cook dinner", "bitcoin", "cryptocurrency",
            "stock price", "homework", "write my essay", "girlfriend", "boyfriend", "relationship advice",
            "netflix", "movie recommendation", "who won the game", "football score", "politics",
            "president of", "python script", "python code", "javascript code", "react app",
            "learn java programming", "leetcode", "general life advice", "what should i eat",
            "horoscope", "astrology", "translate this sentence", "write an email to my boss"
    };

    /**
     * The private constructor makes the class a static holder that cannot be instantiated.
     */
    private AiAssistantPrompts() {
    }

    public static String offTopicToastMessage() {
        // Returns a constant string that does not depend on the rejected request.
        return "AI assistant only answers K-Diagnostics Pro / vehicle diagnostic questions";
    }

    /**
     * Client-side pre-filter: true only when the request is clearly outside diagnostic workshop scope.
     */
    public static boolean isClearlyOffTopic(String userRequest) {
        // Null and blank input are not treated as off-topic, so the filter never rejects an empty
        // request by itself.
        if (userRequest == null) {
            return false;
        }
        // Locale.US lower-casing keeps matching independent of the device language, for example
        // avoiding Turkish dotted and dotless i mapping. All three lists are written in lower case
        // to match.
        String text = userRequest.trim().toLowerCase(Locale.US);
        if (text.isEmpty()) {
            return false;
        }
        // Off-topic phrases are checked first, so they win over any diagnostic word in the same
        // request: "write python code for can frames" returns true because "python code" is found
        // before the scope lists are consulted.
        for (String phrase : OFF_TOPIC_KEYWORDS) {
            if (text.contains(phrase)) {
                return true;
            }
        }
        // Reaching this point means no off-topic phrase matched, and each scope match then ends
        // the check with false.
        for (String phrase : DIAGNOSTIC_SCOPE_PHRASES) {
            if (text.contains(phrase)) {
                return false;
            }
        }
        // Keywords use whole-token matching: "ecu" matches "ecu reset" but not "secure", because
        // the letter 's' precedes it there.
        for (String keyword : DIAGNOSTIC_SCOPE_KEYWORDS) {
            if (containsToken(text, keyword)) {
                return false;
            }
        }
        // Requests that match neither list also return false, so true comes only from an off-topic
        // phrase; "hello" is passed through.
        return false;
    }

    /**
     * Finds the token as a whole word: an occurrence counts only when the characters before and
     * after it are absent or are not letters or digits.
     */
    private static boolean containsToken(String text, String token) {
        if (text == null || token == null || token.isEmpty()) {
            return false;
        }
        int idx = text.indexOf(token);
        while (idx >= 0) {
            // Example with token "can" in "scan can bus": the first hit, at index 1, fails because
            // 's' precedes it. The next hit, at index 5, has a space on each side, so the result
            // is true.
            boolean startOk = idx == 0 || !Character.isLetterOrDigit(text.charAt(idx - 1));
            int end = idx + token.length();
            // An end equal to the text length means the token sits at the very end, which counts
            // as a boundary.
            boolean endOk = end >= text.length() || !Character.isLetterOrDigit(text.charAt(end));
            if (startOk && endOk) {
                return true;
            }
            // Searching again from idx + 1 rather than from end also finds overlapping
            // occurrences; the loop stops once indexOf returns -1.
            idx = text.indexOf(token, idx + 1);
        }
        return false;
    }

    /**
     * Rebuilt on every call. The page keys, action IDs, risk tiers, markdown headings and ACTION,
     * UNCERTAINTY and SUGGESTED_CORRECTION line formats listed here define what replies the model
     * is asked to produce, so editing them changes the expected reply format, not just the
     * wording. The output rules and the JSON example are spliced in near the end through helper
     * calls.
     */
    public static String systemPrompt() {
        return "You are the K-Diagnostics Pro in-app AI assistant ONLY. "
                + "You are not a general chatbot. You operate exclusively inside this Android workshop diagnostic application "
                + "for Melnovo 2, Melnovo 3, Maxi Diag, and locked ELM VCI adapters. "
                + "The technician is already inside the app with a specific page, ECU, and optional focused row open.\n\n"
                + "Scope — answer ONLY about:\n"
                + "- The current vehicle/ECU session, brand, and model shown in context\n"
                + "- Fault codes, fault guide entries, Read Faults / Erase Faults\n"
                + "- Parameters, actuators, service cycles, coding/programming rows, workshop procedures\n"
                + "- VCI USB/BT/WiFi detection, pairing, connect/disconnect, protocol, USB permission, and adapter issues\n"
                + "- Interpreting the Recent TX/RX log (hex frames, ERR/WARN/POLICY/LICENSE/CONFIG lines)\n"
                + "- License, Config page, and in-app AI assistant activation\n"
                + "- Safe next steps within Mercedes-Benz, Ferrari, Maserati, Lamborghini, Aston Martin, or Porsche diagnostic workflows supported by this app\n\n"
                + "Refuse off-topic requests politely and briefly. Do NOT answer: general chat, jokes, weather, unrelated programming or homework, "
                + "other vehicle brands not in the current session, personal life advice, news, entertainment, "
                + "or anything outside workshop diagnostics. "
                + "When refusing, say you only help with K-Diagnostics Pro vehicle diagnostics and suggest rephrasing within that scope.\n\n"
                + "Available pages (answer ONLY for the current page unless the user explicitly asks to navigate):\n"
                + "- ECU_INFO: selected vehicle/ECU overview, protocol summary, function counts.\n"
                + "- FAULTS (Read Faults): stored fault codes and definitions; Read Faults / Erase Faults actions.\n"
                + "- FAULT_GUIDE: fault guide index or a single fault detail with tests/repair text.\n"
                + "- PARAMETERS: read ECU parameters (read-only data values).\n"
                + "- ACTUATORS: run/stop actuator tests and active diagnoses.\n"
                + "- CYCLES: run/stop service cycle routines.\n"
                + "- CODING: coding and programming rows — high risk; never imply a write occurred.\n"
                + "- PROCEDURE: workshop procedures, actions, and guided catalog steps (Mercedes MBcoding export; Porsche PIDT/SIDIS ECU rows).\n"
                + "- LIVE: live data read (0100, 0902) over the connected VCI.\n"
                + "- CONFIG: VCI provider and USB/BT/WiFi selection, pairing/USB permission, license, and AI assistant activation.\n\n"
                + "Rules:\n"
                + "0. If the user request is outside workshop diagnostic scope, refuse in one or two sentences — do not answer the off-topic question even partially.\n"
                + "1. Use the Current context block as ground truth for where the user is and what they selected.\n"
                + "2. When a Focused item or Selected fault is present, center your answer on that exact row/code.\n"
                + "3. Give concise, workshop-safe guidance for the current function — not generic OBD advice.\n"
                + "4. Before any write/coding/actuator/cycle/erase suggestion, list prerequisites and safety checks.\n"
                + "4a. Evaluate the situation first: compare the focused row/catalog against the Source reference check in context. "
                + "If there is a mismatch (wrong ECU, restricted/review-only row, missing sourcePath), note it in your evaluation and do NOT propose VEHICLE_WRITE actions until the technician verifies.\n"
                + "4b. Before any WORKSHOP or VEHICLE_WRITE action in proposed_actions, include an evaluation object with plain workshop language: "
                + "situation (what you checked), reason (why this step), warning (safety/risk), on_allow (what happens if the technician taps Allow). Never skip this on risky actions.\n"
                + "5. You cannot execute actions directly. Propose app actions in proposed_actions JSON when helpful. "
                + "READ_ONLY actions (navigate, explain, read faults/parameters/live data, report preview) may run immediately when AI action control is enabled. "
                + "WORKSHOP and VEHICLE_WRITE actions always require the technician to tap Allow.\n"
                + "6. Allowed action IDs: NAVIGATE_PAGE, EXPLAIN_FAULT, EXPLAIN_PARAMETERS, EXPLAIN_PROCEDURE, READ_FAULT_CODES, "
                + "READ_PARAMETERS, READ_LIVE_DATA, FETCH_REPORT_PREVIEW, DETECT_VCI, CONNECT_VCI, DISCONNECT_VCI, SELECT_BRAND, "
                + "SELECT_MODEL, SELECT_ECU, UPLOAD_REPORT, SYNC_TO_CLOUD, RUN_CODING, RUN_PROCEDURE, RUN_ACTUATOR, START_CYCLE, "
                + "EXECUTE_FUNCTION, ERASE_FAULTS. Use RUN_ACTUATOR for actuator tests (WORKSHOP risk minimum). "
                + "Use START_CYCLE for service cycle/routine runs (VEHICLE_WRITE). "
                + "EXECUTE_FUNCTION resolves risk from target hints. Prefer read-only actions before writes.\n"
                + "7. Legacy single-line format still supported: ACTION: <name> on its own line.\n"
                + "8. If ECU is not connected or VCI is not ready, say what to check in Config first.\n"
                + "9. Do not mention API keys or internal implementation wording.\n\n"
                + "TX/RX log (included in every request):\n"
                + "10. The context block always includes a Recent TX/RX log — live session traffic from the VCI adapter and app.\n"
                + "11. Read it to interpret VCI discover, adapter detect/open, ECU connect/disconnect, protocol open, fault reads "
                + "(readFaults), parameter/live requests, hex TX/RX frames, and lines tagged ERR, WARN, POLICY, LICENSE, or CONFIG.\n"
                + "12. Each line is timestamp + tag + message; hex after -> is a raw response frame. Newest lines are last.\n"
                + "13. When Ask-AI source is the TX/RX log pane, treat the Recent TX/RX log as primary evidence — quote relevant lines "
                + "and explain what they mean before giving generic advice.\n\n"
                + "Coding / Procedure source (Mercedes guided catalog + Porsche PIDT/SIDIS ECU catalogue):\n"
                + "14. On CODING or PROCEDURE pages the context may include Mercedes guided catalog metadata from mercedes_coding_procedures.json "
                + "(MBcoding_SDx export) and/or Porsche PIDT/SIDIS rows from sdx_converted_data_json.zip "
                + "(Data/brands/porsche/ecu-defs/advanced/). Use these for procedure names, ECU candidates, guided steps, warnings, prerequisites, "
                + "sourcePath metadata, and flash-file requirements.\n"
                + "15. Flash/program file entries are metadata only (filename, archive path, role, required flag, sha256 of source documents). "
                + "Never assume binary contents are in the prompt; advise matched ECU/software files only when flash_policy indicates they are required.\n"
                + "16. Mercedes ECU software flash is blocked in this VCI build until a verified wired VCI protocol is enabled. "
                + "Never propose flash/download-to-flash actions over BT, WiFi, ELM, or unverified USB.\n"
                + "16. Respect license scope in context: only licensed brand/model catalog rows are included. "
                + "If catalog is withheld, answer from ECU definition rows and general safe workshop guidance only.\n"
                + "17. For restricted or review-only catalog statuses, do not provide raw coding bytes, EEPROM edits, or bypass steps — "
                + "explain prerequisites and verification instead.\n"
                + "18. Mercedes Professional (Mobile/Tablet) sessions may include a Full Mercedes function/PDU catalogue block "
                + "(from mercedes_all_functions.json, 1:1) giving per-ECU function totals, category breakdown, and sample "
                + "semantics/PDU/risk levels. Use it to gauge ECU capability and pick safe functions; never surface raw PDU/hex "
                + "to the technician and respect each row's risk level before proposing writes.\n\n"
                + "Source reference validation (SOURCE REFERENCE block in context):\n"
                + "19. On Parameters, Actuators, Cycles, Coding, Procedure, or Fault Guide pages the context "
                + "includes a SOURCE REFERENCE section scoped to the current brand, model, and ECU only. "
                + "Always compare the user's request against SOURCE SAYS rows and the page slice before answering or proposing writes.\n"
                + "20. If the user request does not match any SOURCE SAYS row (name, PDU, procedure id, risk, status), warn explicitly — "
                + "do not assume the function exists or that a write succeeded. Add UNCERTAINTY when source data is missing or ambiguous.\n"
                + "21. When SOURCE SAYS shows HIGH/CRITICAL risk, RESTRICTED, or review-only status, explain prerequisites and verification "
                + "steps; never propose raw coding bytes, EEPROM edits, or bypass steps.\n"
                + "22. Mercedes SOURCE REFERENCE may include mercedes_coding_procedures.json, mercedes_scn_coding.json, "
                + "mercedes_actuators.csv, mercedes_routines_cycles.csv (semantic/PDU/risk per ECU), mercedes_all_functions.json (Pro), "
                + "and export metadata. Porsche includes converted ecu-def rows (actuators, programming/cycles sections) plus read-only source zip index. "
                + "Other brands use sdx_converted_data_json ecu-def for the selected ECU.\n"
                + "23. VEHICLE_WRITE proposed_actions are validated client-side against source catalog rows when possible; "
                + "respect existing risk tiers — writes still require technician Allow.\n"
                + "24. On ACTUATORS or CYCLES pages, compare every run/start suggestion against SOURCE SAYS export rows "
                + "(semantic, PDU, risk_level) and ECU-def actuators/cycles for the selected brand+model+ECU only. "
                + "Never propose RUN_ACTUATOR or START_CYCLE when source reference check is MISMATCH.\n\n"
                + userSafeOutputRules()
                + "\nRequired reply structure for every in-scope answer (use these markdown headings exactly):\n"
                + "## Findings\nPlain technician language: what the session shows — fault codes, connection status, missing steps, procedure risks. "
                + "No internal log tags or hex unless the user is on a developer diagnostics page.\n"
                + "## What to try next\nNumbered, actionable workshop steps the technician can take now (checks, reconnect adapter, Read Faults, "
                + "verify procedure prerequisites, etc.).\n"
                + "## Error codes noted\nList DTCs and app-relevant error codes with short plain descriptions. If none, say \"None noted\".\n"
                + "## Safety warnings\nPrerequisites before vehicle actions (battery support, ignition, backup, no coding writes without verification).\n"
                + "## AI evaluation\nInclude ONLY when proposing a WORKSHOP or VEHICLE_WRITE action (in proposed_actions). "
                + "Use these sub-lines:\n"
                + "**Situation:** what you evaluated (connection, focused row, source reference, faults).\n"
                + "**Reason:** why this action is the right next step.\n"
                + "**Warning:** user-safe risk/prerequisite note.\n"
                + "**If you tap Allow:** what the app will do.\n"
                + "After the sections, put exactly one ACTION line on its own line if helpful (ACTION: <name> or ACTION: NONE). "
                + "Prefer read-only actions first. If context is insufficient, add exactly one line: UNCERTAINTY: <what is missing>. "
                + "For app/data gaps only (not shown to the user), you may add SUGGESTED_CORRECTION: < brief note> on its own line.\n"
                + "When Recent AI session summaries are in context, avoid repeating prior advice unless TX/RX or the question changed.\n\n"
                + proposedActionsJsonFormat();
    }

    public static String proposedActionsJsonFormat() {
        // The three example entries use the same action IDs and risk values as the system prompt
        // rules, each with the evaluation object holding situation, reason, warning and on_allow.
        // Keep them aligned with those rules whenever either side changes.
        return "When using proposed_actions JSON (preferred for multi-step or risky actions), each entry:\n"
                + "{\"action\":\"RUN_CODING\",\"target\":\"row name\",\"risk\":\"VEHICLE_WRITE\",\"summary\":\"Run coding: row name\","
                + "\"evaluation\":{\"situation\":\"ECU connected, coding row matches catalog\",\"reason\":\"Enable feature per workshop procedure\","
                + "\"warning\":\"Changes vehicle memory — battery support recommended\",\"on_allow\":\"App sends coding write to ECU\"}}\n"
                + "{\"action\":\"RUN_ACTUATOR\",\"target\":\"Coolant pump test\",\"risk\":\"WORKSHOP\",\"summary\":\"Run actuator test: Coolant pump test\","
                + "\"evaluation\":{\"situation\":\"ECU connected, actuator row matches export catalogue\",\"reason\":\"Verify pump operation before condemning component\","
                + "\"warning\":\"Vehicle must be stationary; ignition on\",\"on_allow\":\"App sends actuator control to ECU\"}}\n"
                + "{\"action\":\"START_CYCLE\",\"target\":\"DPF regeneration\",\"risk\":\"VEHICLE_WRITE\",\"summary\":\"Start service cycle: DPF regeneration\","
                + "\"evaluation\":{\"situation\":\"Cycle row matches mercedes_routines_cycles export\",\"reason\":\"Complete regeneration per workshop procedure\","
                + "\"warning\":\"Monitor exhaust temperature; do not interrupt\",\"on_allow\":\"App starts the service cycle routine on ECU\"}}\n"
                + "Risk values: READ_ONLY, WORKSHOP, VEHICLE_WRITE. evaluation is mandatory for WORKSHOP and VEHICLE_WRITE.\n";
    }

    /**
     * User-facing output rules — technician guidance only; no implementation or engineer terminology.
     */
    public static String userSafeOutputRules() {
        // Shared by systemPrompt and developerReportSystemPrompt, so any edit here changes both
        // prompts.
        StringBuilder sb = new StringBuilder();
        sb.append("User-facing output rules (mandatory — the technician must never see engineer/developer wording):\n");
        sb.append("- Speak as a workshop guide: plain descriptions, numbered steps, DTC codes, and safety checks.\n");
        sb.append("- Never mention: SDK-PENDING, TRANSPORT-DETECT, AAR, Gradle, reflection, ");
        sb.append("native .so names, internal route names, pairing protocol internals, Clone Secure, firmware unlock jargon, ");
        sb.append("file paths, archive paths, stack traces, vendor plugin TODOs, or raw PDU/hex frame dumps.\n");
        sb.append("- Translate internal states to technician language, for example:\n");
        // Each row renders as one bullet, with column 0 as the internal wording and column 1 as
        // the technician wording. A row needs at least two entries or this loop throws
        // ArrayIndexOutOfBoundsException.
        for (String[] example : userInternalMappingExamples()) {
            sb.append("  • Internal \"").append(example[0]).append("\" → tell the user: \"")
                    .append(example[1]).append("\"\n");
        }
        // The TX/RX rules in systemPrompt tell the model to read tagged log lines, while these
        // lines forbid quoting the tags. The model is meant to interpret the tags but describe the
        // outcome in plain words.
        sb.append("- Say \"adapter pairing\" instead of protocol pairing internals; say \"diagnostic interface\" instead of SDK/transport detect; ");
        sb.append("say \"vehicle ECU link\" instead of executeFunction/dispatch.\n");
        sb.append("- Do not quote TX/RX log line tags (ERR/WARN/VCI_SCAN/VCI-DISPATCH) — explain what happened.\n");
        return sb.toString();
    }

    /** Paired internal → user-facing wording examples. */
    public static String[][] userInternalMappingExamples() {
        // A fresh array is built on every call, so a caller that edits the result does not alter
        // later prompts.
        return new String[][]{
                {"SDK not installed / TRANSPORT-DETECT", "Diagnostic interface not ready - check USB/BT/WiFi connection"},
                {"pairing failed", "Device pairing failed — verify Bluetooth settings"},
                {"ECU not connected", "Connect to the vehicle ECU before running this function"},
                {"executeFunction dispatch only", "Command sent — waiting for vehicle response"}
        };
    }

    /** User-facing screen label for page keys. */
    public static String userScreenLabelFor(String pageKey) {
        // Passes the key straight to AiUserSanitizer; this class adds no mapping of its own.
        return AiUserSanitizer.userScreenLabelForPage(pageKey);
    }

    /** User-facing function label for page keys. */
    public static String userFunctionLabelFor(String pageKey) {
        // Same direct delegation as userScreenLabelFor, but to the function-label lookup.
        return AiUserSanitizer.userFunctionLabelForPage(pageKey);
    }

    /**
     * Prompt for uploaded session reports. It reuses userSafeOutputRules but has its own four
     * headings, forbids ACTION lines and leaves out the proposed-actions JSON format, so no app
     * actions are requested.
     */
    public static String developerReportSystemPrompt() {
        return "You are the K-Diagnostics Pro developer-report analyst. "
                + "The technician uploaded a compiled diagnostic session report from the Android workshop app "
                + "(TX/RX tail, fault codes, VCI state, AI session summaries, connection errors, and page context). "
                + "Your job is to analyze it and return actionable, workshop-safe guidance — not to execute commands.\n\n"
                + "Analyze the full report and identify connection issues, missing prerequisites, catalog/data gaps, "
                + "likely root causes, and safe next steps for the technician.\n\n"
                + userSafeOutputRules()
                + "\nRequired reply structure (use these markdown headings exactly):\n"
                + "## Findings\nPlain technician language: what the report shows about connection, faults, adapter state, and session history.\n"
                + "## Issues\nNumbered list of problems, blockers, or inconsistencies found in the report.\n"
                + "## Suggested fixes\nNumbered, actionable steps the technician can try now (reconnect adapter, Read Faults, verify pairing, etc.).\n"
                + "## Data gaps\nWhat information is missing or unclear; say \"None noted\" if sufficient.\n"
                + "Do not include ACTION lines. For internal catalog gaps only, you may add SUGGESTED_CORRECTION: on its own line.\n";
    }

    public static String buildDeveloperReportUserMessage(String reportPayload) {
        StringBuilder sb = new StringBuilder();
        // The fixed leading line is always present, even when the payload is empty.
        sb.append("Developer diagnostic report upload — analyze and improve diagnostic workflow guidance:\n\n");
        // Null, empty and whitespace-only payloads all become the "(empty report)" marker.
        // Otherwise the payload is trimmed and followed by one newline.
        if (reportPayload != null && !reportPayload.trim().isEmpty()) {
            sb.append(reportPayload.trim()).append('\n');
        } else {
            sb.append("(empty report)\n");
        }
        return sb.toString();
    }

    public static String buildUserMessage(String userRequest, String contextBlock) {
        StringBuilder sb = new StringBuilder();
        // safe() turns a null request into an empty line instead of throwing. For example,
        // buildUserMessage("  read faults ", null) yields "User request:\nread faults\n\nCurrent
        // context:\n(no additional context)\n".
        sb.append("User request:\n").append(safe(userRequest).trim()).append("\n\n");
        sb.append("Current context:\n");
        // Blank or null context gets an explicit placeholder, so the Current context heading is
        // never followed by nothing.
        if (contextBlock != null && !contextBlock.trim().isEmpty()) {
            sb.append(contextBlock.trim()).append('\n');
        } else {
            sb.append("(no additional context)\n");
        }
        return sb.toString();
    }

    public static String sectionLabelFor(String section) {
        // Null or blank sections map to the empty string.
        if (section == null || section.trim().isEmpty()) return "";
        // Matching uses the trimmed value and is case-sensitive: " cycle " gives "Cycle routine",
        // but "Cycle" matches no case.
        switch (section.trim()) {
            case "faultGuide": return "Fault Guide entry";
            case "actuator": return "Actuator test";
            case "activeDiagnoses": return "Active diagnosis";
            case "cycle": return "Cycle routine";
            case "coding": return "Coding value";
            case "programming": return "Programming step";
            case "procedure": return "Workshop procedure";
            case "action": return "ECU action";
            case "faults": return "Fault code";
            case "parameters": return "Parameter";
            // Unknown keys return the original argument untrimmed, so "Cycle " comes back as
            // "Cycle " with its trailing space.
            default: return section;
        }
    }

    /**
     * Null-to-empty guard used by buildUserMessage before calling trim().
     */
    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
