/*
 * Reads a JSON asset into a fixed set of portal settings that the search client uses. load() reads
 * the whole file as UTF-8 text and uses the "mercedes" object if there is one, otherwise the root
 * object. It then reads each field with its own fallback, so a partly filled file still gives a
 * complete config. Any failure to open, read or parse the asset returns defaults(), whose values
 * are the same as the per-field fallbacks in load().
 */
package com.milezo.sdxandroid.mercedes.software;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Portal search/download settings loaded from the
 * {@code sdx-data/xentry_software_portal.json} asset.
 *
 * <p>Settings may sit under a {@code "mercedes"} object or at the JSON root;
 * missing values and unreadable files fall back to {@link #defaults()}.</p>
 */
public final class XentryPortalConfig {

    public final String baseUrl;
    public final String searchPath;
    public final String searchParam;
    /**
     * Only "POST", in any case, sends the query as a form body; any other value puts it in the URL
     * query string.
     */
    public final String searchMethod;
    /**
     * A trimmed query shorter than this is rejected before any request is made.
     */
    public final int minQueryLength;
    public final int connectTimeoutMs;
    public final int readTimeoutMs;
    /**
     * Every search URL, result link and download URL must have exactly this host, compared without
     * regard to case.
     */
    public final String allowedHost;

    private XentryPortalConfig(String baseUrl,
                               String searchPath,
                               String searchParam,
                               String searchMethod,
                               int minQueryLength,
                               int connectTimeoutMs,
                               int readTimeoutMs,
                               String allowedHost) {
        this.baseUrl = baseUrl;
        this.searchPath = searchPath;
        this.searchParam = searchParam;
        this.searchMethod = searchMethod;
        this.minQueryLength = minQueryLength;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.allowedHost = allowedHost;
    }

    /**
     * Each key falls back to its own default when absent, so a file holding only
     * {"mercedes":{"minQueryLength":3}} keeps every other default.
     */
    public static XentryPortalConfig load(AssetManager assets) {
        try (InputStream in = assets.open("sdx-data/xentry_software_portal.json");
             BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            JSONObject root = new JSONObject(sb.toString());
            // optJSONObject gives null when "mercedes" is missing or is not an object, and then
            // the settings are read from the root itself.
            JSONObject mb = root.optJSONObject("mercedes");
            if (mb == null) {
                mb = root;
            }
            return new XentryPortalConfig(
                    mb.optString("baseUrl", "http://swportal.example/"),
                    mb.optString("searchPath", "/"),
                    mb.optString("searchParam", "keyword"),
                    mb.optString("searchMethod", "GET"),
                    mb.optInt("minQueryLength", 4),
                    mb.optInt("connectTimeoutMs", 15000),
                    mb.optInt("readTimeoutMs", 90000),
                    mb.optString("allowedHost", "swportal.example")
            );
        } catch (Exception ex) {
            return defaults();
        }
    }

    /**
     * The client also uses these values when it is constructed with a null config.
     */
    public static XentryPortalConfig defaults() {
        return new XentryPortalConfig(
                "http://swportal.example/",
                "/",
                "keyword",
                "GET",
                4,
                15000,
                90000,
                "swportal.example"
        );
    }
}
