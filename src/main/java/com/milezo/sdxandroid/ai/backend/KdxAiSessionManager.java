/*
 * Gets a bearer token for the service AI by posting the signed license text to the configured
 * endpoint, and caches it in private shared preferences. initialize must run first, because
 * getBearerToken throws while the static context or license manager is null. Under one shared
 * lock, getBearerToken reuses the cached token only when the endpoint and license hash both match
 * and more than a minute of validity remains. Otherwise it calls requestSession and stores the new
 * token. invalidate clears the cache under the same lock, so the next call requests a fresh
 * session.
 */
package com.milezo.sdxandroid.ai.backend;

import android.content.Context;
import android.content.SharedPreferences;

import com.milezo.sdxandroid.licensing.LicenseManager;
import com.milezo.sdxandroid.net.InternetHttpHelper;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.Locale;

import org.json.JSONObject;

/** Obtains and caches a short-lived service-authentication token. */
public final class KdxAiSessionManager {

    private static final String PREFS = "kdx_ai_session";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EXPIRES_AT = "expires_at";
    private static final String KEY_ENDPOINT = "endpoint";
    private static final String KEY_LICENSE_FINGERPRINT = "license_fingerprint";
    /**
     * Serializes token lookup and invalidation. A second caller waiting on an expired cache then
     * finds the token the first one just stored, because apply updates the in-memory preferences
     * at once.
     */
    private static final Object LOCK = new Object();
    /**
     * Volatile because hasCredentialSource reads these fields without taking the lock.
     */
    private static volatile Context appContext;
    private static volatile LicenseManager licenseManager;

    private KdxAiSessionManager() {}

    public static void initialize(Context context, LicenseManager manager) {
        appContext = context == null ? null : context.getApplicationContext();
        licenseManager = manager;
    }

    /**
     * Checks the same config and license preconditions as getBearerToken without throwing or
     * touching the network. It does not check the context.
     */
    public static boolean hasCredentialSource(KdxAiConfig config) {
        LicenseManager manager = licenseManager;
        return config != null
                && !safe(config.getEndpoint()).isEmpty()
                && manager != null
                && manager.isActive()
                && !safe(manager.getServiceAuthenticationLicenseText()).isEmpty();
    }

    public static String getBearerToken(KdxAiConfig config) throws Exception {
        synchronized (LOCK) {
            Context context = appContext;
            LicenseManager manager = licenseManager;
            if (context == null || manager == null) {
                throw new IllegalStateException("Service AI session is not initialized");
            }
            if (config == null || safe(config.getEndpoint()).isEmpty()) {
                throw new IllegalStateException("Service AI endpoint is not configured");
            }
            if (!manager.isActive()) {
                throw new IllegalStateException("Service AI requires an active license");
            }
            String licenseText = safe(manager.getServiceAuthenticationLicenseText());
            if (licenseText.isEmpty()) {
                throw new IllegalStateException("Signed license is unavailable for Service AI");
            }

            String endpoint = safe(config.getEndpoint());
            // The cache key holds only the hash of the license text, yet any change to that text
            // makes the stored fingerprint differ and forces a new session.
            String fingerprint = sha256(licenseText);
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String cachedToken = safe(prefs.getString(KEY_TOKEN, ""));
            long expiresAt = prefs.getLong(KEY_EXPIRES_AT, 0L);
            // Missing keys default to empty, which never equals the non-empty endpoint, so a first
            // run always requests a session.
            boolean sameIdentity = endpoint.equals(prefs.getString(KEY_ENDPOINT, ""))
                    && fingerprint.equals(prefs.getString(KEY_LICENSE_FINGERPRINT, ""));
            // A one-minute safety margin applies. A token expiring at now + 45 000 ms is treated
            // as stale and renewed, while one at now + 120 000 ms is reused.
            if (sameIdentity
                    && !cachedToken.isEmpty()
                    && expiresAt > System.currentTimeMillis() + 60_000L) {
                return cachedToken;
            }

            // requestSession throws on any failure, so the cached values stay as they were.
            Session session = requestSession(config, manager, licenseText);
            prefs.edit()
                    .putString(KEY_TOKEN, session.token)
                    .putLong(KEY_EXPIRES_AT, session.expiresAtMillis)
                    .putString(KEY_ENDPOINT, endpoint)
                    .putString(KEY_LICENSE_FINGERPRINT, fingerprint)
                    .apply();
            return session.token;
        }
    }

    public static void invalidate() {
        synchronized (LOCK) {
            Context context = appContext;
            if (context != null) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
            }
        }
    }

    /**
     * Posts the license text, hardware id and app identifiers as JSON, then turns the response
     * into a Session. It throws on non-2xx status, an empty token, or an expiry within a minute.
     */
    private static Session requestSession(
            KdxAiConfig config, LicenseManager manager, String licenseText) throws Exception {
        JSONObject body = new JSONObject();
        body.put("licenseFile", licenseText);
        body.put("hwid", manager.getHwid());
        body.put("appId", "com.milezo.sdxmobile.lamborghini");
        body.put("appVersion", "v2.0");

        URL url = new URL(safe(config.getEndpoint()) + "/api/v1/ai/app/session");
        HttpURLConnection conn = InternetHttpHelper.openConnection(url);
        conn.setRequestMethod("POST");
        conn.setConnectTimeout(15_000);
        conn.setReadTimeout(20_000);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        // The length is taken from the UTF-8 byte array rather than the string, so multi-byte
        // characters in the license give the correct Content-Length.
        conn.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(bytes);
        }
        int status = conn.getResponseCode();
        // Non-2xx responses are read from the error stream, which may be null; readStream returns
        // empty text in that case.
        String response = readStream(
                status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream());
        if (status < 200 || status >= 300) {
            String reason = "";
            // A body that isn't JSON leaves the reason empty instead of masking the status error.
            try {
                reason = new JSONObject(response).optString("error", "");
            } catch (Exception ignored) {
            }
            // Authorization rejections get their own message so callers can tell them apart from
            // other server failures.
            if (status == 401 || status == 403) {
                throw new IllegalStateException("Service AI license authorization was rejected"
                        + (reason.isEmpty() ? "" : ": " + reason));
            }
            throw new IllegalStateException("Service AI session failed " + status
                    + (reason.isEmpty() ? "" : ": " + reason));
        }
        JSONObject root = new JSONObject(response);
        String token = safe(root.optString("token", ""));
        if (token.isEmpty()) {
            throw new IllegalStateException("Service AI returned an empty session");
        }
        long expiresAt = parseExpiry(root);
        // Uses the same one-minute margin as the cache check, so a stored token is always reusable
        // at least once right after being issued.
        if (expiresAt <= System.currentTimeMillis() + 60_000L) {
            throw new IllegalStateException("Service AI returned an expired session");
        }
        return new Session(token, expiresAt);
    }

    /**
     * Prefers an ISO-8601 instant in expiresAt. If that is absent or unparsable, it adds expiresIn
     * seconds to the current time; for example, 900 gives now + 900 000 ms. Negative values clamp
     * to zero, which yields now and is then rejected by requestSession.
     */
    private static long parseExpiry(JSONObject root) {
        String value = safe(root.optString("expiresAt", ""));
        if (!value.isEmpty()) {
            try {
                return Instant.parse(value).toEpochMilli();
            } catch (Exception ignored) {
            }
        }
        long seconds = Math.max(0L, root.optLong("expiresIn", 0L));
        return System.currentTimeMillis() + seconds * 1000L;
    }

    /**
     * Lines are concatenated without separators, which is enough for the JSON bodies parsed here.
     */
    static String readStream(InputStream in) throws Exception {
        if (in == null) return "";
        StringBuilder sb = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = br.readLine()) != null) sb.append(line);
        }
        return sb.toString();
    }

    /**
     * Returns the digest as 64 lowercase hex characters.
     */
    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder(digest.length * 2);
            for (byte b : digest)
                out.append(String.format(Locale.US, "%02x", b));
            return out.toString();
        } catch (Exception ex) {
            throw new IllegalStateException("SHA-256 unavailable", ex);
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Immutable pair of the token and its absolute expiry in epoch milliseconds.
     */
    private static final class Session {
        final String token;
        final long expiresAtMillis;

        Session(String token, long expiresAtMillis) {
            this.token = token;
            this.expiresAtMillis = expiresAtMillis;
        }
    }
}
