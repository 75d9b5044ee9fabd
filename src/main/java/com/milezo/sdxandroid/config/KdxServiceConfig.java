/*
 * Loads one website URL from the bundled asset kdx_service_config.json and exposes it read-only.
 * The private constructor runs every value, parsed or default, through clean, so getWebsiteUrl
 * never returns a blank string.
 */
package com.milezo.sdxandroid.config;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class KdxServiceConfig {
    private static final String DEFAULT_WEBSITE_URL = "https://app.vendor.example";

    private final String websiteUrl;

    private KdxServiceConfig(String websiteUrl) {
        this.websiteUrl = clean(websiteUrl, DEFAULT_WEBSITE_URL);
    }

    /**
     * A null context, a missing asset, unparsable JSON or any other exception all fall through to
     * the default instance.
     */
    public static KdxServiceConfig load(Context context) {
        try {
            if (context != null) {
                try (InputStream in = context.getAssets().open("kdx_service_config.json")) {
                    JSONObject json = new JSONObject(readUtf8(in));
                    return new KdxServiceConfig(json.optString("website_url", DEFAULT_WEBSITE_URL));
                }
            }
        } catch (Exception ignored) {
        }
        return new KdxServiceConfig(DEFAULT_WEBSITE_URL);
    }

    public String getWebsiteUrl() {
        return websiteUrl;
    }

    /**
     * Blank or whitespace-only input, such as "  ", yields the fallback; any other value comes
     * back trimmed.
     */
    private static String clean(String value, String fallback) {
        String out = value == null ? "" : value.trim();
        return out.isEmpty() ? fallback : out;
    }

    private static String readUtf8(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
