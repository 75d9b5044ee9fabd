/*
 * Keeps a rolling local log of at most 50 assistant sessions as one JSON object per line in a file
 * under the app's private files directory, and builds JSON and CSV exports from it. recordSession
 * first marks the previous session as a follow-up when it is recent, then builds a row from a
 * SessionInput and appends it. recordUserRating later finds that row by its id and rewrites it.
 * Every append or update reads the whole file, changes the in-memory list and rewrites the file in
 * full. The only state kept between calls is the last stored id and its time, which is held in
 * memory per instance and drives follow-up marking.
 */
package com.milezo.sdxandroid.ai;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.milezo.sdxandroid.BuildConfig;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local-only collector for AI assistant usage. Records can be exported as JSON/CSV.
 * Nothing is uploaded automatically.
 */
public final class AiFeedbackStore {

    /**
     * Copied from AiAssistantPrompts and stamped on every stored row and on the JSON export, so
     * records can be matched to the prompt set that produced them.
     */
    public static final String PROMPT_VERSION = AiAssistantPrompts.PROMPT_VERSION;
    private static final String DIR_NAME = "ai_feedback";
    private static final String FILE_NAME = "sessions.jsonl";
    /**
     * Cap on stored rows; appendRecord drops the oldest rows once the list grows past this.
     */
    private static final int MAX_ENTRIES = 50;
    /**
     * Two minutes: a new question within this time of the last stored session turns that session's
     * outcome into "follow_up".
     */
    private static final long FOLLOW_UP_WINDOW_MS = 120_000L;

    private final Context appContext;
    private final AiAssistantSettings settings;
    /**
     * Set only after a row has been written successfully; an empty id means follow-up marking does
     * nothing.
     */
    private String lastSessionId = "";
    private long lastSessionTimeMs = 0L;

    /**
     * Mutable input bag for recordSession; string fields start empty rather than null, and safe or
     * truncate also treat null as empty.
     */
    public static final class SessionInput {
        public String page = "";
        public String pageTitle = "";
        public String brandId = "";
        public String modelId = "";
        public String ecuId = "";
        public String vciMode = "";
        public String licenseTier = "";
        public boolean fromTxRxLog;
        public String focusSection = "";
        public String focusItemName = "";
        public String focusDetail = "";
        public String catalogEntryId = "";
        public String question = "";
        public String response = "";
        public String rawResponse = "";
        /**
         * Default values used when the caller sets nothing; "answered" is one of the two outcomes
         * that markFollowUpIfRecent may overwrite.
         */
        public String action = "NONE";
        public String outcome = "answered";
        /**
         * May stay null, in which case the row gets an empty context_hash and no context_keys
         * field.
         */
        public JSONObject contextKeys;
    }

    /**
     * Keeps the application context rather than the caller's, so a long-lived store does not hold
     * on to a screen; settings are read through it on every enable check.
     */
    public AiFeedbackStore(@NonNull Context context) {
        this.appContext = context.getApplicationContext();
        this.settings = new AiAssistantSettings(appContext);
    }

    public boolean isCollectionEnabled() {
        return settings.isFeedbackCollectionEnabled();
    }

    /**
     * Reads and parses the whole file on each call; lines that fail to parse are not counted.
     */
    public int getStoredCount() {
        return readAllRecords().size();
    }

    /** Compact recent-session lines (page + outcome + short summaries). */
    @NonNull
    public String buildRecentSessionsSummary(int maxSessions) {
        ArrayList<JSONObject> records = readAllRecords();
        if (records.isEmpty()) {
            return "No stored AI feedback sessions.";
        }
        // Zero or a negative value falls back to 8. With 50 records and limit 8, start is 42, so
        // rows 42 to 49 are listed oldest first.
        int limit = maxSessions > 0 ? maxSessions : 8;
        int start = Math.max(0, records.size() - limit);
        StringBuilder sb = new StringBuilder();
        for (int i = start; i < records.size(); i++) {
            JSONObject row = records.get(i);
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append("- ts=").append(row.optLong("timestamp"));
            sb.append(" page=").append(row.optString("page", "-"));
            sb.append(" outcome=").append(row.optString("outcome", "-"));
            // The stored summaries are already shortened at write time; these tighter limits keep
            // each listed line short.
            sb.append(" Q=").append(truncate(row.optString("question_summary", ""), 120));
            sb.append(" | R=").append(truncate(row.optString("response_summary", ""), 180));
        }
        return sb.toString();
    }

    /** Saves one assisted session and returns its id, or empty string when not stored. */
    @NonNull
    public String recordSession(@Nullable SessionInput input) {
        if (!isCollectionEnabled() || input == null) {
            return "";
        }
        // Runs before the new row is written and before lastSessionId is replaced, so it can only
        // touch the previous session.
        markFollowUpIfRecent();
        try {
            // Base-36 milliseconds followed directly by a random value from 0 to 65534 in base 36
            // (65534 gives "1eke"), with no separator between the two parts.
            String id = Long.toString(System.currentTimeMillis(), 36)
                    + Integer.toString((int) (Math.random() * 0xFFFF), 36);
            JSONObject row = new JSONObject();
            row.put("id", id);
            row.put("timestamp", System.currentTimeMillis());
            row.put("app_version", safe(BuildConfig.VERSION_NAME));
            row.put("prompt_version", PROMPT_VERSION);
            row.put("page", safe(input.page));
            row.put("page_title", safe(input.pageTitle));
            row.put("brand", safe(input.brandId));
            row.put("model", safe(input.modelId));
            row.put("ecu", safe(input.ecuId));
            row.put("vci_mode", safe(input.vciMode));
            row.put("license_tier", safe(input.licenseTier));
            row.put("ask_source", input.fromTxRxLog ? "txrx_log" : "screen");
            row.put("focus_section", safe(input.focusSection));
            row.put("focus_item", safe(input.focusItemName));
            row.put("catalog_entry_id", safe(input.catalogEntryId));
            row.put("question_summary", truncate(input.question, 280));
            // Prefers the structured summary from AiAssistantFeedbackLog; when that comes back
            // empty, the flattened response cut to 420 characters is stored instead.
            String structured = AiAssistantFeedbackLog.extractStructuredSummary(input.response);
            if (structured.isEmpty()) {
                structured = truncate(input.response, 420);
            }
            row.put("response_summary", structured);
            row.put("action", safe(input.action));
            row.put("outcome", safe(input.outcome));
            // Starts empty; recordUserRating fills it later by id.
            row.put("user_rating", "");
            // Eight hex digits over the exact JSON text of the keys, so rows whose keys serialize
            // to the same text get the same hash.
            row.put("context_hash", hashContextKeys(input.contextKeys));
            if (input.contextKeys != null) {
                row.put("context_keys", input.contextKeys);
            }
            // Reads flags from the raw model text when it has any non-blank content, and otherwise
            // from the displayed response.
            ResponseFlags flags = parseResponseFlags(input.rawResponse != null && !input.rawResponse.trim().isEmpty()
                    ? input.rawResponse : input.response);
            if (!flags.suggestedCorrections.isEmpty()) {
                row.put("suggested_corrections", new JSONArray(flags.suggestedCorrections));
            }
            if (!flags.uncertainty.isEmpty()) {
                row.put("uncertainty", flags.uncertainty);
            }
            // The in-memory follow-up state moves only after the write succeeds; if anything above
            // throws, the method returns "" and the older id stays current.
            appendRecord(row);
            lastSessionId = id;
            lastSessionTimeMs = System.currentTimeMillis();
            return id;
        } catch (Exception ignored) {
            return "";
        }
    }

    /** Flags the previous answered session as a follow-up when the user asks again quickly. */
    public void markFollowUpIfRecent() {
        // Nothing is marked when collection is off or nothing has been stored through this
        // instance.
        if (!isCollectionEnabled() || lastSessionId.isEmpty()) {
            return;
        }
        // Example: a session stored 90 000 ms ago is inside the window and is marked; one stored
        // 130 000 ms ago is left alone.
        if (System.currentTimeMillis() - lastSessionTimeMs > FOLLOW_UP_WINDOW_MS) {
            return;
        }
        updateRecord(lastSessionId, record -> {
            String outcome = record.optString("outcome", "");
            // Only "answered" or a blank outcome is replaced, so a rating such as "helpful" or an
            // outcome such as "error" survives a quick re-ask.
            if ("answered".equals(outcome) || outcome.isEmpty()) {
                record.put("outcome", "follow_up");
            }
        });
    }

    /** Records quick feedback on a stored session. */
    public void recordUserRating(@Nullable String sessionId, @Nullable String rating,
                                 @Nullable String issueNote) {
        // A null or empty id would match no stored row, so the file is never read for it.
        if (!isCollectionEnabled() || sessionId == null || sessionId.isEmpty()) {
            return;
        }
        updateRecord(sessionId, record -> {
            // Any rating text is stored as given, after trimming. Ratings other than the four
            // checked below leave the outcome unchanged.
            record.put("user_rating", safe(rating));
            if (issueNote != null && !issueNote.trim().isEmpty()) {
                record.put("issue_note", truncate(issueNote, 320));
            }
            // "helpful" maps to outcome helpful; "needs_correction", "wrong_answer" and
            // "report_issue" all map to needs_correction, which the export summary counts.
            if ("helpful".equals(rating)) {
                record.put("outcome", "helpful");
            } else if ("needs_correction".equals(rating) || "wrong_answer".equals(rating)) {
                record.put("outcome", "needs_correction");
            } else if ("report_issue".equals(rating)) {
                record.put("outcome", "needs_correction");
            }
        });
    }

    @NonNull
    public String buildExportJson() throws Exception {
        // The report wraps every stored row unchanged, together with totals that buildSummary
        // derives from the same list.
        ArrayList<JSONObject> records = readAllRecords();
        JSONObject report = new JSONObject();
        report.put("report_type", "ai_feedback_export");
        report.put("generated_at", System.currentTimeMillis());
        report.put("app_version", safe(BuildConfig.VERSION_NAME));
        report.put("prompt_version", PROMPT_VERSION);
        report.put("record_count", records.size());
        report.put("summary", buildSummary(records));
        JSONArray arr = new JSONArray();
        for (JSONObject r : records) {
            arr.put(r);
        }
        report.put("records", arr);
        // Indent of 2 for readability; the file itself keeps each row on a single line.
        return report.toString(2);
    }

    @NonNull
    public String buildExportCsv() throws Exception {
        ArrayList<JSONObject> records = readAllRecords();
        StringBuilder sb = new StringBuilder();
        // Fourteen columns, in the same order as the appends below; a row's context keys, rating
        // note and uncertainty are not part of the CSV.
        sb.append("id,timestamp,page,brand,model,ecu,vci_mode,license_tier,outcome,user_rating,")
                .append("catalog_entry_id,question_summary,response_summary,suggested_corrections\n");
        for (JSONObject row : records) {
            sb.append(csv(row.optString("id"))).append(',');
            // The timestamp is written as a bare number and needs no quoting.
            sb.append(row.optLong("timestamp")).append(',');
            sb.append(csv(row.optString("page"))).append(',');
            sb.append(csv(row.optString("brand"))).append(',');
            sb.append(csv(row.optString("model"))).append(',');
            sb.append(csv(row.optString("ecu"))).append(',');
            sb.append(csv(row.optString("vci_mode"))).append(',');
            sb.append(csv(row.optString("license_tier"))).append(',');
            sb.append(csv(row.optString("outcome"))).append(',');
            sb.append(csv(row.optString("user_rating"))).append(',');
            sb.append(csv(row.optString("catalog_entry_id"))).append(',');
            sb.append(csv(row.optString("question_summary"))).append(',');
            sb.append(csv(row.optString("response_summary"))).append(',');
            // Multiple corrections share one cell joined by " | "; a row without the array gives
            // an empty cell.
            sb.append(csv(joinJsonArray(row.optJSONArray("suggested_corrections"))));
            sb.append('\n');
        }
        return sb.toString();
    }

    /** Context payload for feedback records (no API key, no secrets). */
    @NonNull
    public static JSONObject buildContextKeys(@Nullable String page, @Nullable String brand,
                                              @Nullable String model, @Nullable String ecu,
                                              @Nullable String vciMode, @Nullable String focusSection,
                                              @Nullable String focusItem, boolean ecuConnected,
                                              boolean fromTxRxLog) throws Exception {
        // Strings are trimmed and nulls become empty, so each key is always present with a value.
        JSONObject keys = new JSONObject();
        keys.put("page", safe(page));
        keys.put("brand", safe(brand));
        keys.put("model", safe(model));
        keys.put("ecu", safe(ecu));
        keys.put("vci_mode", safe(vciMode));
        keys.put("focus_section", safe(focusSection));
        keys.put("focus_item", safe(focusItem));
        keys.put("ecu_connected", ecuConnected);
        keys.put("ask_source", fromTxRxLog ? "txrx_log" : "screen");
        return keys;
    }

    @NonNull
    public static String extractCatalogEntryId(@Nullable String focusSection, @Nullable String focusItemName,
                                               @Nullable String focusDetail) {
        // Takes the text after the first line of the detail that starts with "id:" in any letter
        // case, trimmed; for example a line "  ID: abc " gives "abc".
        if (focusDetail != null) {
            for (String line : focusDetail.split("\\r?\\n")) {
                String trimmed = line.trim();
                if (trimmed.regionMatches(true, 0, "id:", 0, 3)) {
                    return trimmed.substring(3).trim();
                }
            }
        }
        // Without an id line, the item name is used as the entry id only for the coding, procedure
        // and programming sections; every other section gives "".
        String section = focusSection == null ? "" : focusSection.trim().toLowerCase(Locale.US);
        if ("coding".equals(section) || "procedure".equals(section) || "programming".equals(section)) {
            return safe(focusItemName);
        }
        return "";
    }

    /**
     * Result holder for parseResponseFlags; the list is never null and uncertainty is empty unless
     * a marker line supplied one.
     */
    public static final class ResponseFlags {
        @NonNull
        public final ArrayList<String> suggestedCorrections = new ArrayList<>();
        @NonNull
        public String uncertainty = "";
    }

    @NonNull
    public static ResponseFlags parseResponseFlags(@Nullable String answer) {
        ResponseFlags flags = new ResponseFlags();
        if (answer == null || answer.isEmpty()) {
            return flags;
        }
        // The Improvements section decides whether the first pass runs; its text is also used
        // below as a length check.
        String improvements = AiAssistantFeedbackLog.extractSectionPublic(answer, "Improvements");
        if (!improvements.isEmpty()) {
            // Tag matching is case-insensitive at the start of each trimmed line; 21 is the length
            // of "SUGGESTED_CORRECTION:".
            for (String line : answer.split("\\r?\\n")) {
                String trimmed = line.trim();
                if (trimmed.regionMatches(true, 0, "SUGGESTED_CORRECTION:", 0, 21)) {
                    String note = trimmed.substring(21).trim();
                    if (!note.isEmpty()) {
                        flags.suggestedCorrections.add(note);
                    }
                }
            }
            // When the section has more than 16 characters but holds no tagged lines, the answer's
            // whole structured summary is kept as a single correction.
            if (flags.suggestedCorrections.isEmpty() && improvements.length() > 16) {
                flags.suggestedCorrections.add(AiAssistantFeedbackLog.extractStructuredSummary(answer));
            }
        }
        // Runs whether or not the section exists. Suggested corrections already found in the first
        // pass are not added twice, and CATALOG_GAP notes are placed in the same list.
        for (String line : answer.split("\\r?\\n")) {
            String trimmed = line.trim();
            if (trimmed.regionMatches(true, 0, "SUGGESTED_CORRECTION:", 0, 21)) {
                String note = trimmed.substring(21).trim();
                if (!note.isEmpty() && !flags.suggestedCorrections.contains(note)) {
                    flags.suggestedCorrections.add(note);
                }
            } else if (trimmed.regionMatches(true, 0, "CATALOG_GAP:", 0, 12)) {
                String note = trimmed.substring(12).trim();
                if (!note.isEmpty()) {
                    flags.suggestedCorrections.add(note);
                }
            } else if (trimmed.regionMatches(true, 0, "UNCERTAINTY:", 0, 12)) {
                String note = trimmed.substring(12).trim();
                if (!note.isEmpty()) {
                    flags.uncertainty = note;
                }
            }
        }
        return flags;
    }

    @NonNull
    private JSONObject buildSummary(@NonNull ArrayList<JSONObject> records) throws Exception {
        // Insertion-ordered maps keep pages and procedure ids in the order they first appear in
        // the file, which is oldest first.
        LinkedHashMap<String, Integer> pages = new LinkedHashMap<>();
        int offTopic = 0;
        int errors = 0;
        int needsCorrection = 0;
        int helpful = 0;
        ArrayList<String> catalogGaps = new ArrayList<>();
        LinkedHashMap<String, Integer> procedureIssues = new LinkedHashMap<>();
        for (JSONObject row : records) {
            String page = row.optString("page", "unknown");
            // Counts rows per page value; only a row lacking the key entirely is counted as
            // "unknown".
            pages.put(page, pages.getOrDefault(page, 0) + 1);
            String outcome = row.optString("outcome", "");
            if ("off_topic_blocked".equals(outcome)) {
                offTopic++;
            }
            if ("error".equals(outcome)) {
                errors++;
            }
            if ("needs_correction".equals(outcome)) {
                needsCorrection++;
            }
            if ("helpful".equals(outcome)) {
                helpful++;
            }
            // Gathers distinct corrections across all rows, trimmed, in first-seen order.
            JSONArray gaps = row.optJSONArray("suggested_corrections");
            if (gaps != null) {
                for (int i = 0; i < gaps.length(); i++) {
                    String gap = gaps.optString(i, "").trim();
                    if (!gap.isEmpty() && !catalogGaps.contains(gap)) {
                        catalogGaps.add(gap);
                    }
                }
            }
            // Only rows judged wrong or failed are tallied per catalog entry id; rows with a blank
            // id are skipped.
            if ("needs_correction".equals(outcome) || "error".equals(outcome)) {
                String procId = row.optString("catalog_entry_id", "").trim();
                if (!procId.isEmpty()) {
                    procedureIssues.put(procId, procedureIssues.getOrDefault(procId, 0) + 1);
                }
            }
        }
        JSONObject summary = new JSONObject();
        summary.put("pages", mapToJson(pages));
        summary.put("off_topic_blocked", offTopic);
        summary.put("errors", errors);
        summary.put("needs_correction", needsCorrection);
        summary.put("helpful", helpful);
        summary.put("catalog_gaps_mentioned", new JSONArray(catalogGaps));
        JSONObject procObj = new JSONObject();
        for (Map.Entry<String, Integer> entry : procedureIssues.entrySet()) {
            procObj.put(entry.getKey(), entry.getValue());
        }
        summary.put("procedure_ids_with_issues", procObj);
        return summary;
    }

    /**
     * Iterates in the map's insertion order when filling the JSON object.
     */
    private static JSONObject mapToJson(@NonNull LinkedHashMap<String, Integer> map) throws Exception {
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            obj.put(entry.getKey(), entry.getValue());
        }
        return obj;
    }

    /**
     * Example: 50 stored rows plus the new one gives 51, so index 0, the oldest, is dropped before
     * the rewrite.
     */
    private void appendRecord(@NonNull JSONObject row) throws Exception {
        ArrayList<JSONObject> records = readAllRecords();
        records.add(row);
        while (records.size() > MAX_ENTRIES) {
            records.remove(0);
        }
        writeAllRecords(records);
    }

    private interface RecordUpdater {
        void update(@NonNull JSONObject record) throws Exception;
    }

    /**
     * Any failure in the read, the updater or the write is swallowed. An updater that throws stops
     * the method before the rewrite, so the file keeps its old contents.
     */
    private void updateRecord(@NonNull String sessionId, @NonNull RecordUpdater updater) {
        try {
            ArrayList<JSONObject> records = readAllRecords();
            boolean changed = false;
            // Scans newest first and changes only the first matching id, which is the latest row
            // if an id ever appears twice.
            for (int i = records.size() - 1; i >= 0; i--) {
                JSONObject row = records.get(i);
                if (sessionId.equals(row.optString("id", ""))) {
                    updater.update(row);
                    changed = true;
                    break;
                }
            }
            if (changed) {
                writeAllRecords(records);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Creates the folder on first use so that the writer can open the file inside it.
     */
    private File feedbackDir() {
        File dir = new File(appContext.getFilesDir(), DIR_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    private File feedbackFile() {
        return new File(feedbackDir(), FILE_NAME);
    }

    @NonNull
    private ArrayList<JSONObject> readAllRecords() {
        ArrayList<JSONObject> out = new ArrayList<>();
        File file = feedbackFile();
        if (!file.exists()) {
            return out;
        }
        try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) {
                    continue;
                }
                try {
                    out.add(new JSONObject(line));
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }
        return out;
    }

    private void writeAllRecords(@NonNull ArrayList<JSONObject> records) throws Exception {
        File file = feedbackFile();
        // Opens without append, truncating the file, then writes each row as one line; JSON
        // escapes newlines inside values, so every row stays on one line.
        try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file, false), StandardCharsets.UTF_8))) {
            for (JSONObject row : records) {
                bw.write(row.toString());
                bw.write('\n');
            }
        }
    }

    /** 32-bit FNV-1a hash of the context keys' JSON text. */
    @NonNull
    private static String hashContextKeys(@Nullable JSONObject keys) {
        if (keys == null) {
            return "";
        }
        String canonical = keys.toString();
        // The offset basis and the prime are the standard 32-bit FNV values; int multiplication
        // wraps modulo 2^32, which is the arithmetic the hash needs.
        int h = 0x811c9dc5;
        for (int i = 0; i < canonical.length(); i++) {
            h ^= canonical.charAt(i);
            h *= 0x01000193;
        }
        // %08x prints the int's 32 bits as unsigned hex, so a negative hash still gives exactly
        // eight digits.
        return String.format(Locale.US, "%08x", h);
    }

    @NonNull
    private static String truncate(@Nullable String value, int max) {
        if (value == null) {
            return "";
        }
        // Collapses all line breaks and runs of whitespace to single spaces, so stored summaries
        // are one line. For a cleaned 200-character text and max 120, the result is 117 characters
        // plus "..." for 120 in total.
        String clean = value.replace('\r', ' ').replace('\n', ' ').replaceAll("\\s+", " ").trim();
        if (clean.length() > max) {
            return clean.substring(0, Math.max(0, max - 3)) + "...";
        }
        return clean;
    }

    @NonNull
    private static String safe(@Nullable String value) {
        // Null becomes empty and surrounding whitespace is removed; inner text is kept as is.
        return value == null ? "" : value.trim();
    }

    @NonNull
    private static String csv(@Nullable String value) {
        if (value == null) {
            return "";
        }
        // Embedded quotes are doubled; the value is wrapped in quotes when it holds a comma, a
        // quote or a newline, so a,"b" becomes "a,""b""".
        String clean = value.replace("\"", "\"\"");
        if (clean.contains(",") || clean.contains("\"") || clean.contains("\n")) {
            return "\"" + clean + "\"";
        }
        return clean;
    }

    @NonNull
    private static String joinJsonArray(@Nullable JSONArray arr) {
        // A null or empty array gives an empty cell; entries that are not strings are converted by
        // optString.
        if (arr == null || arr.length() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < arr.length(); i++) {
            if (i > 0) {
                sb.append(" | ");
            }
            sb.append(arr.optString(i, ""));
        }
        return sb.toString();
    }
}
