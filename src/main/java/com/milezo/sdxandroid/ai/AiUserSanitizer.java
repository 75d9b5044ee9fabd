/*
 * Rewrites free text such as model answers, connection errors and log lines into workshop wording,
 * replacing or deleting engineering terms, hex data, file paths, stack traces and
 * model-attribution labels. sanitizeResponse runs a fixed chain of regex passes, a friendly-text
 * table, a forbidden-token list and a whitespace tidy. sanitizeEvaluationComment, sanitizeLogLine,
 * buildAiReportLine, the fallback of mapInternalState and part of extractIssuesSummary all go
 * through that chain. The page-key methods map screen keys to labels, and the summary methods
 * build capped one-line excerpts from an answer's sections. The only state is the static final
 * patterns and tables.
 */
package com.milezo.sdxandroid.ai;

import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Converts internal adapter/engineering diagnostics into workshop-friendly wording for UI and log export.
 */
public final class AiUserSanitizer {

    /**
     * Matches four or more two-digit hex groups separated by whitespace, with an optional 0x
     * prefix: "62 F1 90 41" matches, while "62 F1 90" (three groups) does not.
     */
    private static final Pattern HEX_FRAME = Pattern.compile(
            "\\b(?:0x)?[0-9A-Fa-f]{2}(?:\\s+[0-9A-Fa-f]{2}){3,}\\b");
    /**
     * Matches a whole word of eight or more hex characters; digits count, so a plain number like
     * 12345678 is also caught.
     */
    private static final Pattern HEX_BLOB = Pattern.compile("\\b[0-9A-Fa-f]{8,}\\b");
    /**
     * Three alternatives: a slash path ending in a 2–5 letter extension, a drive-letter path up to
     * the next whitespace, or anything starting with sdx-data/ or Data/brands/ up to whitespace.
     */
    private static final Pattern FILE_PATH = Pattern.compile(
            "(?:/[\\w.\\-+/]+)+\\.[A-Za-z]{2,5}|"
                    + "(?:[A-Za-z]:\\\\[^\\s]+)|"
                    + "sdx-data/[^\\s]+|Data/brands/[^\\s]+");
    /**
     * Multiline, so each stack-frame line ("at pkg.Class.method(File:12)") is removed on its own,
     * leaving its line break for collapseWhitespace.
     */
    private static final Pattern STACK_TRACE = Pattern.compile(
            "(?m)^\\s*at\\s+[\\w.$]+(?:\\([^)]*\\))?.*$");
    private static final Pattern NATIVE_LIB = Pattern.compile(
            "\\blib[a-zA-Z0-9_\\-]+\\.so\\b", Pattern.CASE_INSENSITIVE);
    private static final Pattern INTERNAL_TAG = Pattern.compile(
            "(?i)\\b(?:SDK-PENDING|TRANSPORT-DETECT|VCI-DISPATCH|engineer-bridge|Clone\\s*Secure|"
                    + "firmware\\s*unlock|vendor\\s*plugin\\s*TODO|pairing\\s*protocol|passthru|nativebridge|"
                    + "AAR\\b|Gradle|reflection|executeFunction|abortFunction|readFaults|eraseFaults|"
                    + "readParameters|HexCodec|VciBleTransportReport|MBcoding_SDx|"
                    + "sdx_converted_data_json|mercedes_coding_procedures\\.json)\\b");
    private static final Pattern INTERNAL_ROUTE = Pattern.compile(
            "(?i)\\broute:\\s*[^\\s,;]+|dispatch\\s+only|internal\\s+route");
    /**
     * Matches a whole line that starts with a model label followed by a colon or dash, including
     * its trailing newline; unlike the inline variant it also covers llama and gguf.
     */
    private static final Pattern DUAL_MODEL = Pattern.compile(
            "(?i)(?:^|\\n)\\s*(?:second\\s+opinion|2nd\\s+opinion|cloud\\s+says|online\\s+model|offline\\s+model|"
                    + "on.?device\\s+model|hybrid\\s+mode|master\\s+model|openai\\s+says|local\\s+model|llama|gguf)"
                    + "\\s*[:\\-–—].*(?:\\n|$)");
    /**
     * Removes only the label words wherever they occur, leaving the rest of the sentence.
     */
    private static final Pattern DUAL_MODEL_INLINE = Pattern.compile(
            "(?i)\\b(?:second\\s+opinion|2nd\\s+opinion|cloud\\s+says|online\\s+model|offline\\s+model|"
                    + "on.?device\\s+model|hybrid\\s+mode|master\\s+model|openai\\s+says|local\\s+model)\\b");

    /**
     * Ordered phrase-to-message pairs, matched as case-insensitive substrings with no word
     * boundaries. Longer phrases must precede their substrings: if "engineer-bridge" ran before
     * "adapter-engineer-bridge", the text would become "adapter-Diagnostic adapter plugin". An
     * empty message deletes the phrase, and a pair mapping to itself only normalises case.
     */
    private static final String[][] INTERNAL_TO_USER = {
            {"SDK-PENDING", "Diagnostic interface not ready - check USB/BT/WiFi connection"},
            {"SDK not installed", "Diagnostic interface not ready - check USB/BT/WiFi connection"},
            {"TRANSPORT-DETECT", "Diagnostic interface not ready - check USB/BT/WiFi connection"},
            {"transport detect", "Diagnostic interface not ready - check USB/BT/WiFi connection"},
            {"pairing failed", "Device pairing failed — verify Bluetooth settings"},
            {"ECU not connected", "Connect to the vehicle ECU before running this function"},
            {"not connected to ECU", "Connect to the vehicle ECU before running this function"},
            {"executeFunction dispatch only", "Command sent — waiting for vehicle response"},
            {"VCI-DISPATCH", "Command sent — waiting for vehicle response"},
            {"dispatch only", "Command sent — waiting for vehicle response"},
            {"adapter-engineer-bridge", "Diagnostic adapter plugin"},
            {"engineer-bridge", "Diagnostic adapter plugin"},
            {"Clone Secure", "Security access required"},
            {"firmware unlock", "Adapter firmware update may be required"},
            {"vendor plugin TODO", "Adapter feature pending"},
            {"AAR", "adapter module"},
            {"Gradle", "app build"},
            {"reflection", "internal adapter call"},
            {"native .so", "adapter driver"},
            {"VciBleTransportReport", "adapter status report"},
            {"AdapterLink", "adapter pairing"},
            {"pairing protocol", "adapter pairing"},
            {"adapter pairing", "adapter pairing"},
            {"pairing", "pairing"},
            {"second opinion", ""},
            {"2nd opinion", ""},
            {"cloud says", ""},
            {"offline model", ""},
            {"online model", ""},
            {"hybrid mode", ""},
            {"master model", ""},
            {"on-device model", ""},
            {"OpenAI says", ""},
            {"unable to resolve host", "No internet connection — enable mobile data or connect to Wi-Fi with internet access"},
            {"No address associated with hostname", "No internet connection — enable mobile data or connect to Wi-Fi with internet access"},
            {"UnknownHostException", "No internet connection — enable mobile data or connect to Wi-Fi with internet access"},
            {"Network is unreachable", "No internet connection — check network settings"},
            {"failed to connect", "Cannot reach the AI service — check your internet connection"},
            {"ETIMEDOUT", "AI service timed out — check your internet connection and try again"},
            {"SocketTimeoutException", "AI service timed out — check your internet connection and try again"}
    };

    /**
     * Deleted case-insensitively near the end of sanitizeResponse, after the friendly-text map;
     * forbiddenTermsForPrompt hands out a copy of this list.
     */
    private static final String[] FORBIDDEN_TOKENS = {
            "SDK-PENDING", "TRANSPORT-DETECT", "adapter-engineer-bridge", "engineer-bridge",
            "nativebridge", "HexCodec", "executeFunction", "abortFunction", "readFaults",
            "eraseFaults", "readParameters", "Gradle", "reflection", "passthru", "AAR",
            "Clone Secure", "firmware unlock", "vendor plugin TODO", "MBcoding_SDx",
            "sdx_converted_data_json", "mercedes_coding_procedures.json", "AdapterLinkPassthru",
            "AdapterNativeContext", "AdapterEngineerBridgeAdapter", "second opinion",
            "2nd opinion", "cloud says", "offline model", "online model", "hybrid mode",
            "master model", "on-device model", "OpenAI says", "llama.cpp", "GGUF"
    };

    private AiUserSanitizer() {
    }

    /**
     * Pass order matters: friendly text is substituted before tag deletion, hex is masked before
     * paths, and whitespace is collapsed last so the gaps every deletion leaves are tidied once.
     * allowHexFrames set to true keeps both hex frames and hex blobs.
     */
    public static String sanitizeResponse(String raw, boolean allowHexFrames) {
        // Null or blank input returns "" without running any pattern.
        if (raw == null || raw.trim().isEmpty()) {
            return "";
        }
        String text = raw;
        // A whole labelled line is swapped for a newline because the pattern consumes the line's
        // own line break. It runs before the friendly-text map and the inline pass, which would
        // otherwise drop only the label and leave the rest of the line.
        text = DUAL_MODEL.matcher(text).replaceAll("\n");
        text = applyInternalMap(text);
        // Runs after the map, so terms that have friendly text get it and only leftovers such as
        // "readFaults" are deleted outright.
        text = INTERNAL_TAG.matcher(text).replaceAll("");
        text = INTERNAL_ROUTE.matcher(text).replaceAll("diagnostic link");
        text = DUAL_MODEL_INLINE.matcher(text).replaceAll("");
        text = NATIVE_LIB.matcher(text).replaceAll("adapter driver");
        if (!allowHexFrames) {
            // Frames are masked before blobs, so "62 F1 90 41" becomes "[response data]" while
            // "A1B2C3D4E5" becomes "[data]".
            text = HEX_FRAME.matcher(text).replaceAll("[response data]");
            text = HEX_BLOB.matcher(text).replaceAll("[data]");
        }
        text = FILE_PATH.matcher(text).replaceAll("[data file]");
        // Stack-frame lines are blanked before the label filters so their empty lines are merged
        // by collapseWhitespace.
        text = STACK_TRACE.matcher(text).replaceAll("");
        text = stripForbiddenTokens(text);
        // An ACTION line is cleared only when something non-blank follows the colon; the three
        // other labels clear the line whatever follows. The line breaks stay for
        // collapseWhitespace.
        text = text.replaceAll("(?m)^\\s*ACTION:\\s*\\S.*$", "");
        text = text.replaceAll("(?m)^\\s*SUGGESTED_CORRECTION:.*$", "");
        text = text.replaceAll("(?m)^\\s*UNCERTAINTY:.*$", "");
        text = text.replaceAll("(?m)^\\s*CATALOG_GAP:.*$", "");
        text = stripAiEvaluationBlock(text);
        text = collapseWhitespace(text);
        return text.trim();
    }

    /** Removes structured "## AI evaluation" style blocks from chat-visible text. */
    public static String stripAiEvaluationBlock(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        // Case-insensitive, multiline and dot-all: removes from a "## AI evaluation" heading line,
        // lazily, up to the next line starting with "##" plus whitespace or the end of text. For
        // "## AI evaluation\nscore\n## Findings\nx", only "## Findings\nx" remains.
        return text.replaceAll("(?ims)^\\s*##\\s*AI\\s+evaluation\\s*\\n.*?(?=^\\s*##\\s+|\\z)", "");
    }

    /**
     * Same chain as sanitizeResponse, with hex data always masked.
     */
    public static String sanitizeEvaluationComment(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return "";
        }
        String text = sanitizeResponse(raw, false);
        return text.trim();
    }

    /**
     * Log export never keeps hex frames or blobs.
     */
    public static String sanitizeLogLine(String raw) {
        return sanitizeResponse(raw, false);
    }

    /**
     * Returns the message of the first table entry whose phrase starts or occurs in the trimmed
     * text, so table order decides ties. Both sides are lower-cased with Locale.US so the result
     * does not depend on device locale. For example, "Error: ECU not connected (code 7)" returns
     * "Connect to the vehicle ECU before running this function", and "second opinion ..." returns
     * "". Text with no match goes through the full sanitizer instead.
     */
    public static String mapInternalState(String internal) {
        if (internal == null || internal.trim().isEmpty()) {
            return "";
        }
        String probe = internal.trim();
        for (String[] pair : INTERNAL_TO_USER) {
            if (probe.regionMatches(true, 0, pair[0], 0, pair[0].length())
                    || probe.toLowerCase(Locale.US).contains(pair[0].toLowerCase(Locale.US))) {
                return pair[1];
            }
        }
        return sanitizeLogLine(probe);
    }

    /**
     * Null or blank keys give "Diagnostics". Unknown keys go to pageTitlePlain untrimmed, so
     * "SERVICE_RESET" becomes "SERVICE RESET".
     */
    public static String userScreenLabelForPage(String pageKey) {
        if (pageKey == null || pageKey.trim().isEmpty()) {
            return "Diagnostics";
        }
        switch (pageKey.trim()) {
            case "ECU_INFO":
                return "ECU overview";
            case "FAULTS":
                return "Read faults";
            case "FAULT_GUIDE":
                return "Fault guide";
            case "PARAMETERS":
                return "Parameters";
            case "ACTUATORS":
                return "Actuator tests";
            case "CYCLES":
                return "Service cycles";
            case "CODING":
                return "Coding and programming";
            case "PROCEDURE":
                return "Workshop procedures";
            case "LIVE":
                return "Live data";
            case "CONFIG":
                return "Adapter and license settings";
            default:
                return pageTitlePlain(pageKey);
        }
    }

    /**
     * Only null gets "Vehicle diagnostics". A blank key trims to "", misses every case and falls
     * through to userScreenLabelForPage, which returns "Diagnostics".
     */
    public static String userFunctionLabelForPage(String pageKey) {
        if (pageKey == null) {
            return "Vehicle diagnostics";
        }
        switch (pageKey.trim()) {
            case "FAULTS":
                return "Reading and clearing fault codes";
            case "FAULT_GUIDE":
                return "Fault code repair guidance";
            case "PARAMETERS":
                return "Reading ECU parameters";
            case "ACTUATORS":
                return "Running actuator tests";
            case "CYCLES":
                return "Running service cycle routines";
            case "CODING":
                return "Coding and programming values";
            case "PROCEDURE":
                return "Workshop procedures and actions";
            case "LIVE":
                return "Live data from the vehicle";
            case "CONFIG":
                return "Adapter connection and license";
            case "ECU_INFO":
                return "ECU information and available functions";
            default:
                return userScreenLabelForPage(pageKey);
        }
    }

    /**
     * Precedence runs connected flag, then a non-blank error, then an adapter summary mentioning
     * sdk-pending or transport-detect, which map to the interface-not-ready message. Otherwise the
     * result is the not-connected default.
     */
    public static String userConnectionSummary(boolean ecuConnected, String lastConnectionError, String adapterSummary) {
        if (ecuConnected) {
            return "Vehicle ECU is connected";
        }
        if (lastConnectionError != null && !lastConnectionError.trim().isEmpty()) {
            return mapInternalState(lastConnectionError);
        }
        if (adapterSummary != null) {
            String lower = adapterSummary.toLowerCase(Locale.US);
            if (lower.contains("sdk-pending") || lower.contains("transport-detect")) {
                return mapInternalState(adapterSummary);
            }
        }
        return "Vehicle ECU is not connected";
    }

    /** Builds a short summary from the answer's key sections, falling back to the whole answer. */
    public static String extractIssuesSummary(String sanitizedAnswer) {
        if (sanitizedAnswer == null || sanitizedAnswer.trim().isEmpty()) {
            return "";
        }
        ArrayList<String> parts = new ArrayList<>();
        // Sections are taken in this fixed order with separate caps of 180, 140 and 160
        // characters; joinParts then caps the joined result at 320.
        appendSectionExcerpt(parts, sanitizedAnswer, "Findings", 180);
        appendSectionExcerpt(parts, sanitizedAnswer, "Error codes noted", 140);
        appendSectionExcerpt(parts, sanitizedAnswer, "What to try next", 160);
        if (parts.isEmpty()) {
            // "Likely cause" is used only when none of the three sections above produced anything.
            appendSectionExcerpt(parts, sanitizedAnswer, "Likely cause", 140);
        }
        if (parts.isEmpty()) {
            // As a last resort, the whole answer is sanitised again and flattened to 220
            // characters.
            String compact = compact(sanitizeLogLine(sanitizedAnswer), 220);
            if (!compact.isEmpty()) {
                parts.add(compact);
            }
        }
        return joinParts(parts, 320);
    }

    /**
     * Section headings are part of the summary, so a present "Error codes noted" section alone
     * contains "error" and makes this true. The mapped message "Command sent — waiting for vehicle
     * response" also counts.
     */
    public static boolean hasNotableIssues(String sanitizedAnswer) {
        String summary = extractIssuesSummary(sanitizedAnswer);
        if (summary.isEmpty()) {
            return false;
        }
        String lower = summary.toLowerCase(Locale.US);
        return lower.contains("not connected")
                || lower.contains("not ready")
                || lower.contains("failed")
                || lower.contains("pairing")
                || lower.contains("fault")
                || lower.contains("error")
                || lower.contains("blocked")
                || lower.contains("missing")
                || lower.contains("cannot")
                || lower.contains("can't")
                || lower.contains("waiting for vehicle");
    }

    /**
     * The cleaned text is capped at 260 characters before the "AI-REPORT " prefix is added. Null
     * or empty input returns "".
     */
    public static String buildAiReportLine(String issuesSummary) {
        String clean = compact(sanitizeLogLine(issuesSummary), 260);
        if (clean.isEmpty()) {
            return "";
        }
        return "AI-REPORT " + clean;
    }

    /**
     * Returns a copy, so callers cannot change the shared list used by stripForbiddenTokens.
     */
    public static String[] forbiddenTermsForPrompt() {
        return FORBIDDEN_TOKENS.clone();
    }

    /**
     * appendSectionExcerpt calls isEmpty on the result, so this must return non-null.
     */
    static String extractSection(String answer, String heading) {
        return AiAssistantFeedbackLog.extractSectionPublic(answer, heading);
    }

    /**
     * Adds "heading: excerpt" only when the section has non-blank text after compacting.
     */
    private static void appendSectionExcerpt(ArrayList<String> parts, String answer, String heading, int max) {
        String body = extractSection(answer, heading);
        if (body.isEmpty()) {
            return;
        }
        String excerpt = compact(body, max);
        if (!excerpt.isEmpty()) {
            parts.add(heading + ": " + excerpt);
        }
    }

    /**
     * Entries are applied one after another, so a later entry sees the output of earlier ones;
     * this is why table order matters.
     */
    private static String applyInternalMap(String text) {
        String out = text;
        for (String[] pair : INTERNAL_TO_USER) {
            out = replaceIgnoreCase(out, pair[0], pair[1]);
        }
        return out;
    }

    private static String stripForbiddenTokens(String text) {
        String out = text;
        for (String token : FORBIDDEN_TOKENS) {
            out = replaceIgnoreCase(out, token, "");
        }
        return out;
    }

    /**
     * Pattern.quote makes the target literal, so the "." in "native .so" is not a wildcard.
     * quoteReplacement keeps "$" or "\" in the replacement literal. A null or empty target returns
     * the text unchanged.
     */
    private static String replaceIgnoreCase(String text, String target, String replacement) {
        if (text == null || target == null || target.isEmpty()) {
            return text != null ? text : "";
        }
        Pattern p = Pattern.compile(Pattern.quote(target), Pattern.CASE_INSENSITIVE);
        return p.matcher(text).replaceAll(Matcher.quoteReplacement(
                replacement != null ? replacement : ""));
    }

    /**
     * Parts are joined with " | ", and adding stops once the length reaches maxChars. The final
     * compact cuts any overflow to maxChars-3 characters plus "...".
     */
    private static String joinParts(ArrayList<String> parts, int maxChars) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append(" | ");
            }
            sb.append(part);
            if (sb.length() >= maxChars) {
                break;
            }
        }
        return compact(sb.toString(), maxChars);
    }

    /**
     * Keys not listed here are shown with underscores replaced by spaces and their case unchanged.
     */
    private static String pageTitlePlain(String key) {
        switch (key) {
            case "ECU_INFO":
                return "ECU Info";
            case "FAULTS":
                return "Read Faults";
            case "FAULT_GUIDE":
                return "Fault Guide";
            case "PARAMETERS":
                return "Parameters";
            case "ACTUATORS":
                return "Actuators";
            case "CYCLES":
                return "Cycles";
            case "CODING":
                return "Coding / Programming";
            case "PROCEDURE":
                return "Procedure / Actions";
            case "LIVE":
                return "Live Data";
            case "CONFIG":
                return "Config / VCI";
            default:
                return key.replace('_', ' ');
        }
    }

    /**
     * Flattens line breaks and collapses whitespace, then truncates to maxChars with a trailing
     * "...". With maxChars 10, a 15-character text becomes 7 characters plus "...". Math.max keeps
     * the substring index non-negative when maxChars is below 3.
     */
    private static String compact(String value, int maxChars) {
        if (value == null) {
            return "";
        }
        String clean = value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        return clean.length() <= maxChars ? clean : clean.substring(0, Math.max(0, maxChars - 3)) + "...";
    }

    /**
     * Turns horizontal whitespace runs (including CR) into one space and drops a space next to a
     * newline. Three or more newlines become one blank line, so "a  \n\n\n\n b" becomes "a\n\nb".
     */
    private static String collapseWhitespace(String text) {
        if (text == null) {
            return "";
        }
        return text
                .replaceAll("[ \\t\\x0B\\f\\r]+", " ")
                .replaceAll(" ?\\n ?", "\n")
                .replaceAll("(?m)\\n{3,}", "\n\n")
                .trim();
    }
}
