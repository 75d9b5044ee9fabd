/*
 * Appends JSON-lines records to three files in a logs folder under the app's files directory:
 * readiness results, transport events and confirmed transmit/receive hex. Each public writer
 * builds one JSONObject, stamps it with a UTC timestamp and passes it to append, which opens the
 * file in append mode and writes that single line. Every writer returns silently on a null context
 * and swallows any exception, so a logging failure never reaches the caller.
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

public final class PassThruReadinessLogger {
  public static final String READINESS_FILE = "passthru-readiness.jsonl";
  public static final String TRANSPORT_FILE = "transport-events.jsonl";
  public static final String TXRX_FILE = "tx-rx.jsonl";

  private PassThruReadinessLogger() {}

  public static void write(Context context, PassThruReadinessResult result) {
    if (context == null || result == null) return;
    try {
      JSONObject json = result.toJson();
      // JSONObject.put replaces any timestamp key the result's own JSON already held.
      json.put("timestamp", nowUtc());
      append(context, READINESS_FILE, json);
    } catch (Exception ignored) {
    }
  }

  public static void logTransportEvent(
      Context context,
      String provider,
      String connectionMethod,
      String event,
      String detail) {
    if (context == null) return;
    try {
      JSONObject json = new JSONObject();
      json.put("timestamp", nowUtc());
      json.put("provider", safe(provider));
      json.put("connectionMethod", safe(connectionMethod));
      json.put("event", safe(event));
      json.put("detail", safe(detail));
      append(context, TRANSPORT_FILE, json);
    } catch (Exception ignored) {
    }
  }

  public static void logConfirmedTxRx(
      Context context,
      String provider,
      String connectionMethod,
      String direction,
      String hex,
      boolean confirmed) {
    // Unconfirmed exchanges are dropped before any JSON is built, so every stored record carries
    // confirmed as true.
    if (context == null || !confirmed) return;
    try {
      JSONObject json = new JSONObject();
      json.put("timestamp", nowUtc());
      json.put("provider", safe(provider));
      json.put("connectionMethod", safe(connectionMethod));
      json.put("direction", safe(direction));
      json.put("hex", safe(hex));
      json.put("confirmed", true);
      append(context, TXRX_FILE, json);
    } catch (Exception ignored) {
    }
  }

  public static File logsDir(Context context) {
    if (context == null) return null;
    File dir = new File(context.getFilesDir(), "logs");
    // The result of mkdirs is not checked; if the folder cannot be made, the FileWriter in append
    // throws and the calling writer's catch discards it.
    if (!dir.exists()) dir.mkdirs();
    return dir;
  }

  public static String documentedPath() {
    // Returns only a descriptive string for display; it does not resolve or create the real
    // directory.
    return "app filesDir/logs/ (" + READINESS_FILE + ", " + TRANSPORT_FILE + ", " + TXRX_FILE + ")";
  }

  private static void append(Context context, String fileName, JSONObject json) throws Exception {
    File dir = logsDir(context);
    if (dir == null) return;
    File out = new File(dir, fileName);
    // The true flag opens the file in append mode, so each call adds one line after the existing
    // ones, and try-with-resources closes the file after every record.
    try (FileWriter writer = new FileWriter(out, true)) {
      writer.write(json.toString());
      writer.write('\n');
    }
  }

  private static String nowUtc() {
    // A fresh formatter is built per call because SimpleDateFormat instances are not thread-safe;
    // the literal Z is correct only because the zone is set to UTC next.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date());
  }

  private static String safe(String value) {
    // Null becomes an empty string and surrounding whitespace is removed, so every logged field is
    // a string.
    return value == null ? "" : value.trim();
  }
}
