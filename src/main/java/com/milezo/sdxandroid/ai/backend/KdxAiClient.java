/*
 * Sends one chat request to the configured service and returns the parsed JSON reply. A bearer
 * token is taken from KdxAiSessionManager first. The body goes out as fixed-length UTF-8. The
 * reply is read from the input stream on success and from the error stream otherwise. A 401 makes
 * KdxAiSessionManager drop its session, so the next call starts a new one.
 */
package com.milezo.sdxandroid.ai.backend;

import com.milezo.sdxandroid.net.InternetHttpHelper;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Posts one chat request to the Service AI server with the session bearer token. */
public final class KdxAiClient {

    private KdxAiClient() {
    }

    /**
     * Returns the server's JSON reply (answer, action, proposed_actions). A non-2xx status throws
     * with the server's "error" text; a 401 also drops the cached session.
     */
    public static JSONObject chat(KdxAiConfig config, JSONObject request) throws Exception {
        // If getting the token throws, no connection is opened and nothing is sent.
        String token = KdxAiSessionManager.getBearerToken(config);
        URL url = new URL(config.getEndpoint() + "/api/v1/ai/app/chat");
        HttpURLConnection conn = InternetHttpHelper.openConnection(url);
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(60_000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("Authorization", "Bearer " + token);
        // A null request goes out as "{}".
        byte[] bytes = (request != null ? request : new JSONObject()).toString()
                .getBytes(StandardCharsets.UTF_8);
        // Fixed-length mode needs the exact byte count, so it comes from the encoded bytes and not
        // the string length, which differs for non-ASCII text.
        conn.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(bytes);
        }
        int status = conn.getResponseCode();
        String response = KdxAiSessionManager.readStream(
                status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream());
        if (status < 200 || status >= 300) {
            if (status == 401) {
                KdxAiSessionManager.invalidate();
            }
            String reason = "";
            // If the error body is not JSON or has no "error" key, the reason stays empty and the
            // message shows only the status, such as "Service AI request failed 500".
            try {
                reason = new JSONObject(response).optString("error", "");
            } catch (Exception ignored) {
            }
            throw new IllegalStateException("Service AI request failed " + status
                    + (reason.isEmpty() ? "" : ": " + reason));
        }
        return new JSONObject(response);
    }
}
