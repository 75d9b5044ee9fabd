/*
 * Appends JSON-line events for native library loading, JNI_OnLoad, RegisterNatives, callback
 * registration and gate results to logs/passthru-readiness.jsonl under the app's files directory.
 * Most record methods build a JSONObject through event; recordGateResult takes one from
 * PassThruReadinessResult.toJson instead. Every path then goes through write, which adds a
 * timestamp if none is present and appends one line. Exceptions while building or writing are
 * swallowed, so callers never fail because of this logging.
 */
package com.milezo.sdxandroid.passthru;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Records JNI validation-hook checkpoints without making pass-through functionality dependent on them. */
public final class RuntimeJniValidationHook {
    private RuntimeJniValidationHook() {}

    public static void recordLibraryLoad(Context context, String provider, String libraries, boolean loaded, String detail) {
        // The loaded flag becomes status "OK" or "FAIL"; libraries and detail are stored as named
        // fields.
        write(context, event(provider, "LIBRARY_LOAD", loaded ? "OK" : "FAIL", "libraries", libraries, "detail", detail));
    }

    public static void recordOnLoad(Context context, String provider, String nativeLibrary, String status) {
        // The status string is recorded twice, once as status and once as the detail field.
        write(context, event(provider, "JNI_ONLOAD", status, "nativeLibrary", nativeLibrary, "detail", status));
    }

    public static void recordRegisterNatives(Context context, String provider, String className, String method, String descriptor) {
        write(context, event(provider, "REGISTER_NATIVES", "OBSERVED", "class", className, "method", method, "descriptor", descriptor));
    }

    public static void recordGateResult(Context context, PassThruReadinessResult result) {
        // A null result is skipped; a non-null result keeps its own fields, and write adds a
        // timestamp only if toJson left it out.
        if (result == null) return;
        write(context, result.toJson());
    }

    public static void recordCallbackRegistration(Context context, String provider, String className, boolean ok, String detail) {
        write(context, event(provider, "CALLBACK_REGISTRATION", ok ? "OK" : "FAIL", "class", className, "detail", detail));
    }

    /**
     * Fields are read as key/value pairs, so ("class", "A", "method") stores only class=A and
     * drops the odd trailing key. Null values are stored as JSONObject.NULL so the key still
     * appears in the line.
     */
    private static JSONObject event(String provider, String stage, String status, String... fields) {
        JSONObject out = new JSONObject();
        try {
            out.put("timestamp", nowUtc());
            out.put("provider", provider == null ? "" : provider);
            out.put("stage", stage);
            out.put("status", status);
            out.put("physicalValidationRequired", true);
            if (fields != null) {
                for (int i = 0; i + 1 < fields.length; i += 2) {
                    out.put(fields[i], fields[i + 1] == null ? JSONObject.NULL : fields[i + 1]);
                }
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static void write(Context context, JSONObject event) {
        // Nothing is logged without a context, because the target directory comes from its files
        // directory.
        if (context == null || event == null) return;
        try {
            if (!event.has("timestamp")) {
                event.put("timestamp", nowUtc());
            }
            File dir = new File(context.getFilesDir(), "logs");
            // If the logs directory cannot be created, the event is dropped silently.
            if (!dir.exists() && !dir.mkdirs()) return;
            File file = new File(dir, "passthru-readiness.jsonl");
            // Append mode adds to the file instead of replacing it, and the newline keeps one JSON
            // object per line.
            try (FileWriter writer = new FileWriter(file, true)) {
                writer.write(event.toString());
                writer.write('\n');
            }
        } catch (Exception ignored) {}
    }

    private static String nowUtc() {
        // A new formatter is built per call because SimpleDateFormat instances are not
        // thread-safe. UTC is set so the literal 'Z' suffix is correct.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
