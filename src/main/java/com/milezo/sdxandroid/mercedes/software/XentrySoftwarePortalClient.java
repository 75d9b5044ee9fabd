/*
 * Searches one web portal host and downloads files found there, with host and timeouts taken from
 * XentryPortalConfig. search() trims and length-checks the query. fetchSearchHtml() then tries the
 * configured path and several fixed paths until one returns a 2xx page. parseMatches() scrapes
 * candidate files from table rows, or from bare anchors if no row matches, then removes duplicate
 * URLs before the list is sorted. Every URL, whether built for a search, found in HTML or passed
 * to download(), must pass validateUrl(), which allows only http or https on the configured host.
 */
package com.milezo.sdxandroid.mercedes.software;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Searches the configured Mercedes software web portal, parses flash file
 * links from the result HTML and streams selected files for download.
 *
 * <p>Only URLs on the configured host with an http/https scheme are used.</p>
 */
public final class XentrySoftwarePortalClient {

    /**
     * Group 1 is the quoted href value and group 2 is the link's inner HTML; DOTALL lets the label
     * span lines, and the lazy match stops at the first closing </a>.
     */
    private static final Pattern ANCHOR_PATTERN = Pattern.compile(
            "<a[^>]+href=[\"']([^\"']+)[\"'][^>]*>(.*?)</a>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Group 1 is everything between a <tr> tag and the first </tr> after it, across line breaks.
     */
    private static final Pattern TABLE_ROW = Pattern.compile(
            "<tr[^>]*>(.*?)</tr>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private static final Pattern TABLE_CELL = Pattern.compile(
            "<td[^>]*>(.*?)</td>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * A keyword followed by any run of quotes, spaces, colons or equals signs, then digits, so
     * size="1234", filesize: 1234 and "length":1234 all give 1234.
     */
    private static final Pattern SIZE_ATTR = Pattern.compile(
            "(?:size|filesize|length)[\"'\\s:=]+([0-9]+)", Pattern.CASE_INSENSITIVE);

    /**
     * Needs 32 hex digits after the keyword; a longer hex run still matches, and only its first 32
     * digits are kept.
     */
    private static final Pattern MD5_ATTR = Pattern.compile(
            "(?:md5|checksum)[\"'\\s:=]+([0-9a-fA-F]{32})", Pattern.CASE_INSENSITIVE);

    private static final Pattern SHA256_ATTR = Pattern.compile(
            "(?:sha256|sha-256)[\"'\\s:=]+([0-9a-fA-F]{64})", Pattern.CASE_INSENSITIVE);

    /**
     * The extension must be followed by a quote, a question mark or the end of the text, so
     * a.cff?x=1 matches but a.cff.txt does not.
     */
    private static final Pattern FLASH_EXT = Pattern.compile(
            "\\.(cff|cbf|zip|bin|smr|smrx|hex|srec|flash|aed)(?:[\"'\\?]|$)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Applied only to the href of a table row, so .xml and .odx links are kept even when nothing
     * else in the row looks like a flash file.
     */
    private static final Pattern METADATA_EXT = Pattern.compile(
            "\\.(xml|odx)(?:[\"'\\?]|$)", Pattern.CASE_INSENSITIVE);

    /**
     * Called after every chunk is written; expectedBytes is the response length, otherwise the
     * match's scraped size, otherwise the value of zero or less that the server reported.
     */
    public interface ProgressListener {
        void onProgress(long bytesRead, long expectedBytes);
    }

    private final XentryPortalConfig config;

    public XentrySoftwarePortalClient(XentryPortalConfig config) {
        // A null config falls back to the defaults, so there is always a host to check URLs
        // against.
        this.config = config != null ? config : XentryPortalConfig.defaults();
    }

    /**
     * A page with no recognisable file links gives an empty list. IOException is thrown for a
     * short query or when every search path fails.
     */
    public ArrayList<EcuSoftwareMatch> search(String query) throws IOException {
        // A null query becomes empty and outer whitespace is dropped before the length check, so
        // with minQueryLength 4 the input "  ab  " is rejected.
        String q = query == null ? "" : query.trim();
        if (q.length() < config.minQueryLength) {
            throw new IOException("Enter at least " + config.minQueryLength
                    + " characters to search.");
        }

        String html = fetchSearchHtml(q);
        ArrayList<EcuSoftwareMatch> matches = parseMatches(html);
        Collections.sort(matches);
        return matches;
    }

    /**
     * Streams the selected file's bytes into {@code out}. Blocks on network I/O.
     */
    public DownloadResult download(EcuSoftwareMatch match, OutputStream out, ProgressListener progress)
            throws IOException {
        // A null match or an empty URL fails here, before any connection is opened.
        if (match == null || match.downloadUrl.isEmpty()) {
            throw new IOException("No download URL for selected software file.");
        }

        // The URL is checked again here because download accepts any match, not only those built
        // by parseMatches.
        URL url = validateUrl(match.downloadUrl);
        HttpURLConnection conn = openConnection(url, "GET");
        // Replaces the HTML-oriented Accept header set by openConnection, since the file can be
        // any type.
        conn.setRequestProperty("Accept", "*/*");

        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("Download failed (HTTP " + code + ")");
        }

        // Content-Length takes priority; the size scraped from the page is used only when the
        // server reports -1 or zero.
        long expected = conn.getContentLengthLong();
        if (expected <= 0L && match.expectedSizeBytes > 0L) {
            expected = match.expectedSizeBytes;
        }

        long read = 0L;
        // Progress is reported once for each read of up to 8192 bytes.
        byte[] buf = new byte[8192];
        try (InputStream in = new BufferedInputStream(code >= 400
                ? conn.getErrorStream() : conn.getInputStream())) {
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                read += n;
                if (progress != null) {
                    progress.onProgress(read, expected);
                }
            }
        } finally {
            // Disconnect still runs if writing to out or the listener throws; out itself is left
            // open for the caller.
            conn.disconnect();
        }

        // Example: expected 1000 and 800 received throws after those 800 bytes are already in out.
        // When no length is known, any count is accepted.
        if (expected > 0L && read != expected) {
            throw new IOException("Download incomplete: received " + read + " of "
                    + expected + " bytes.");
        }
        return new DownloadResult(read, expected);
    }

    /**
     * Returns the first response that reads as 2xx, trying the configured path first. If every
     * path fails, the last failure is rethrown.
     */
    private String fetchSearchHtml(String query) throws IOException {
        IOException last = null;
        // Form encoding, where spaces become +, done once and used in both the POST body and the
        // GET query string.
        String encoded = URLEncoder.encode(query, StandardCharsets.UTF_8.name());

        String[] paths = {
                config.searchPath,
                "/index.php",
                "/search.php",
                "/api/search"
        };

        for (String path : paths) {
            try {
                if ("POST".equalsIgnoreCase(config.searchMethod)) {
                    URL url = validateUrl(joinUrl(config.baseUrl, path));
                    HttpURLConnection conn = openConnection(url, "POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");
                    // Example: searchParam keyword and query A 123 give the body keyword=A+123.
                    String body = config.searchParam + "=" + encoded;
                    try (OutputStream os = conn.getOutputStream()) {
                        os.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                    return readText(conn);
                }

                String getUrl = joinUrl(config.baseUrl, path)
                        + (path.contains("?") ? "&" : "?")
                        + config.searchParam + "=" + encoded;
                URL url = validateUrl(getUrl);
                HttpURLConnection conn = openConnection(url, "GET");
                return readText(conn);
            } catch (IOException ex) {
                last = ex;
            }
        }

        if (last != null) {
            throw last;
        }
        throw new IOException("Search request failed.");
    }

    /**
     * Table rows come first because they can carry part, version, date, size and hashes; anchors
     * are scanned only when no row gave a match.
     */
    private ArrayList<EcuSoftwareMatch> parseMatches(String html) {
        ArrayList<EcuSoftwareMatch> out = new ArrayList<>();
        if (html == null || html.trim().isEmpty()) {
            return out;
        }

        // Only &amp; is unescaped, so query strings in hrefs get real & separators; all other
        // entities stay as written.
        String normalized = html.replace("&amp;", "&");

        Matcher rowMatcher = TABLE_ROW.matcher(normalized);
        while (rowMatcher.find()) {
            EcuSoftwareMatch match = parseTableRow(rowMatcher.group(1));
            if (match != null) {
                out.add(match);
            }
        }

        if (out.isEmpty()) {
            Matcher anchor = ANCHOR_PATTERN.matcher(normalized);
            while (anchor.find()) {
                EcuSoftwareMatch match = parseAnchor(anchor.group(1), anchor.group(2));
                if (match != null) {
                    out.add(match);
                }
            }
        }

        return dedupe(out);
    }

    /**
     * Reads cells by position: title first, then part number (falling back to the title), then
     * version and date.
     */
    private EcuSoftwareMatch parseTableRow(String rowHtml) {
        ArrayList<String> cells = new ArrayList<>();
        Matcher cellMatcher = TABLE_CELL.matcher(rowHtml);
        while (cellMatcher.find()) {
            cells.add(stripTags(cellMatcher.group(1)));
        }

        // Only the first href in the row is used, even when the row has several links.
        String href = extractFirstHref(rowHtml);
        if (href.isEmpty()) {
            return null;
        }

        // The row is kept if the href or the joined cell text looks like a flash file, or if the
        // href has a metadata extension.
        if (!looksLikeFlashFile(href) && !looksLikeFlashFile(String.join(" ", cells))
                && !METADATA_EXT.matcher(href).find()) {
            return null;
        }

        String title = cells.isEmpty() ? href : cells.get(0);
        String part = cells.size() > 1 ? cells.get(1) : title;
        String version = cells.size() > 2 ? cells.get(2) : "";
        String date = cells.size() > 3 ? cells.get(3) : "";

        // Searched in the raw row HTML, not the stripped cells, so attributes such as
        // data-size="512" are found. A missing size gives -1 and missing hashes give empty
        // strings.
        long size = parseLongAttr(rowHtml, SIZE_ATTR);
        String md5 = parseHashAttr(rowHtml, MD5_ATTR);
        String sha256 = parseHashAttr(rowHtml, SHA256_ATTR);

        return buildMatch(title, part, version, date, href, size, md5, sha256);
    }

    /**
     * The label alone can qualify a link: /get?id=7 labelled Flash file ABC passes.
     */
    private EcuSoftwareMatch parseAnchor(String href, String label) {
        String cleanHref = href == null ? "" : href.trim();
        if (cleanHref.isEmpty()
                || cleanHref.startsWith("#")
                || cleanHref.startsWith("javascript:")) {
            return null;
        }
        if (!looksLikeFlashFile(cleanHref) && !looksLikeFlashFile(label)) {
            return null;
        }

        // The title also serves as the part number. An empty label falls back to the last path
        // segment, so /files/a.cff gives a.cff.
        String title = stripTags(label);
        if (title.isEmpty()) {
            title = fileNameFromUrl(cleanHref);
        }
        return buildMatch(title, title, "", "", cleanHref, -1L, "", "");
    }

    /**
     * Makes href absolute and returns null for a malformed, off-host or non-http(s) URL, so every
     * match kept holds a URL that download will accept.
     */
    private EcuSoftwareMatch buildMatch(String title,
                                        String part,
                                        String version,
                                        String date,
                                        String href,
                                        long size,
                                        String md5,
                                        String sha256) {
        try {
            String absolute = toAbsoluteUrl(href);
            if (absolute.isEmpty()) {
                return null;
            }
            validateUrl(absolute);
            return new EcuSoftwareMatch(title, part, version, date,
                    absolute, size, md5, sha256);
        } catch (IOException ex) {
            return null;
        }
    }

    /**
     * Keeps the first entry for each download URL, ignoring case and preserving order.
     */
    private ArrayList<EcuSoftwareMatch> dedupe(ArrayList<EcuSoftwareMatch> in) {
        ArrayList<EcuSoftwareMatch> out = new ArrayList<>();
        for (EcuSoftwareMatch m : in) {
            boolean seen = false;
            for (EcuSoftwareMatch existing : out) {
                if (existing.downloadUrl.equalsIgnoreCase(m.downloadUrl)) {
                    seen = true;
                    break;
                }
            }
            if (!seen) {
                out.add(m);
            }
        }
        return out;
    }

    /**
     * new URL throws MalformedURLException, an IOException, so unparseable links and wrong hosts
     * fail the same way. Subdomains do not match allowedHost.
     */
    private URL validateUrl(String raw) throws IOException {
        URL url = new URL(raw);
        String host = url.getHost();
        if (host == null || !host.equalsIgnoreCase(config.allowedHost)) {
            throw new IOException("Blocked download host: " + host);
        }
        String scheme = url.getProtocol();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) {
            throw new IOException("Unsupported URL scheme.");
        }
        return url;
    }

    /**
     * Only configures the request; nothing is sent until getResponseCode or getOutputStream is
     * called.
     */
    private HttpURLConnection openConnection(URL url, String method) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(config.connectTimeoutMs);
        conn.setReadTimeout(config.readTimeoutMs);
        conn.setInstanceFollowRedirects(true);
        conn.setRequestProperty("User-Agent", "K-Diagnostics-Mercedes-SWFinder/1.0");
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,*/*");
        return conn;
    }

    /**
     * Reads the body even for error statuses, then throws for any code outside 2xx, so
     * fetchSearchHtml treats that path as failed. A 4xx or 5xx with no error body gives the
     * empty-response error.
     */
    private String readText(HttpURLConnection conn) throws IOException {
        int code = conn.getResponseCode();
        InputStream stream = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (stream == null) {
            throw new IOException("Empty portal response (HTTP " + code + ")");
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[4096];
        int n;
        try (InputStream in = stream) {
            while ((n = in.read(tmp)) >= 0) {
                buf.write(tmp, 0, n);
            }
        } finally {
            conn.disconnect();
        }
        if (code < 200 || code >= 300) {
            throw new IOException("Portal error HTTP " + code);
        }
        // Decoded as UTF-8 whatever charset the response declares.
        return buf.toString(StandardCharsets.UTF_8.name());
    }

    private static String joinUrl(String base, String path) {
        if (path == null || path.isEmpty()) {
            return base;
        }
        if (base.endsWith("/") && path.startsWith("/")) {
            return base + path.substring(1);
        }
        if (!base.endsWith("/") && !path.startsWith("/")) {
            return base + "/" + path;
        }
        return base + path;
    }

    /**
     * Absolute http(s) links pass through unchanged. A link starting with // takes baseUrl's
     * scheme, and anything else is joined onto baseUrl, so files/a.cff becomes baseUrl plus
     * files/a.cff.
     */
    private String toAbsoluteUrl(String href) throws IOException {
        if (href.startsWith("http://") || href.startsWith("https://")) {
            return href;
        }
        if (href.startsWith("//")) {
            return new URL(config.baseUrl).getProtocol() + ":" + href;
        }
        return joinUrl(config.baseUrl, href);
    }

    /**
     * Returns an empty string when the text has no quoted href.
     */
    private static String extractFirstHref(String html) {
        Matcher m = Pattern.compile("href=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE)
                .matcher(html);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Besides the extension pattern, any text containing cff, cbf or flash in any case passes, so
     * /cbf/list or a label Flash update counts without a matching extension.
     */
    private static boolean looksLikeFlashFile(String text) {
        if (text == null || text.isEmpty()) {
            return false;
        }
        return FLASH_EXT.matcher(text.toLowerCase(Locale.US)).find()
                || text.toLowerCase(Locale.US).contains("cff")
                || text.toLowerCase(Locale.US).contains("cbf")
                || text.toLowerCase(Locale.US).contains("flash");
    }

    /**
     * Each tag becomes a space and runs of whitespace collapse, so <b>A</b><i>B</i> gives A B.
     */
    private static String stripTags(String html) {
        if (html == null) {
            return "";
        }
        return html.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").trim();
    }

    /**
     * Takes the text after the last slash, query string included; a URL ending in / gives an empty
     * name.
     */
    private static String fileNameFromUrl(String url) {
        int slash = url.lastIndexOf('/');
        return slash >= 0 ? url.substring(slash + 1) : url;
    }

    /**
     * -1 means unknown: either no match, or digits too long for a long.
     */
    private static long parseLongAttr(String html, Pattern pattern) {
        Matcher m = pattern.matcher(html);
        if (m.find()) {
            try {
                return Long.parseLong(m.group(1));
            } catch (NumberFormatException ignored) {
                return -1L;
            }
        }
        return -1L;
    }

    private static String parseHashAttr(String html, Pattern pattern) {
        Matcher m = pattern.matcher(html);
        return m.find() ? m.group(1) : "";
    }

    /**
     * expectedBytes can be zero or negative when neither the server nor the page gave a length;
     * when it is positive it equals bytesWritten, since download throws otherwise.
     */
    public static final class DownloadResult {
        public final long bytesWritten;
        public final long expectedBytes;

        DownloadResult(long bytesWritten, long expectedBytes) {
            this.bytesWritten = bytesWritten;
            this.expectedBytes = expectedBytes;
        }
    }
}
