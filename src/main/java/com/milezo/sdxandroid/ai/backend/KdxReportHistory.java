/*
 * Keeps up to twenty recent report entries as a JSON array string, plus the most recent non-blank
 * summary, in private shared preferences. recordUpload prepends new entries and writes both keys
 * in one edit. listReportIds reads the ids back in newest-first order, and getLastSummary returns
 * the stored summary.
 */
package com.milezo.sdxandroid.ai.backend;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device-local history of report IDs and last summary.
 */
public final class KdxReportHistory {

    private static final String PREFS = "kdx_report_history";
    private static final String KEY_ENTRIES = "entries";
    private static final String KEY_LAST_SUMMARY = "last_summary";
    private static final int MAX_ENTRIES = 20;

    private final SharedPreferences prefs;

    public KdxReportHistory(Context context) {
        prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Record an upload with optional report id and summary. */
    public void recordUpload(String reportId, String createdAt, String summary) {
        try {
            if (reportId == null) reportId = "";
            // Stored text that fails to parse throws into the catch below, and nothing is written
            // for that call.
            JSONArray arr = new JSONArray(prefs.getString(KEY_ENTRIES, "[]"));
            // A blank id adds no entry, but a non-blank summary is still saved below.
            if (!reportId.trim().isEmpty()) {
                JSONObject entry = new JSONObject();
                entry.put("report_id", reportId.trim());
                entry.put("created_at", createdAt == null ? "" : createdAt);
                entry.put("summary", summary == null ? "" : summary.trim());

                JSONArray next = new JSONArray();
                next.put(entry);
                // Copies at most nineteen older entries after the new one, capping the list at
                // twenty. With twenty stored, the oldest is dropped.
                for (int i = 0; i < arr.length() && i < MAX_ENTRIES - 1; i++) {
                    next.put(arr.getJSONObject(i));
                }
                arr = next;
            }
            SharedPreferences.Editor editor = prefs.edit().putString(KEY_ENTRIES, arr.toString());
            // A blank summary leaves the previous last summary in place.
            if (summary != null && !summary.trim().isEmpty()) {
                editor.putString(KEY_LAST_SUMMARY, summary.trim());
            }
            editor.apply();
        } catch (Exception ignored) {
            // best-effort local history only
        }
    }

    /** Records a report id without date or summary. */
    public void add(String reportId) {
        // The empty summary means the stored last summary is not changed.
        recordUpload(reportId, "", "");
    }

    /** Last stored summary, or empty if none. */
    public String getLastSummary() {
        return prefs.getString(KEY_LAST_SUMMARY, "").trim();
    }

    public List<String> listReportIds() {
        try {
            JSONArray arr = new JSONArray(prefs.getString(KEY_ENTRIES, "[]"));
            ArrayList<String> out = new ArrayList<>();
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.optJSONObject(i);
                // Entries that aren't objects or have a blank id are skipped rather than failing
                // the whole list.
                if (obj == null) continue;
                String id = obj.optString("report_id", "");
                if (!id.isEmpty()) out.add(id);
            }
            return out;
        } catch (Exception e) {
            return Collections.emptyList();
        }
    }
}
