// A stand-in for the Mercedes software web portal (search + downloads), not the real thing.
package com.milezo.sdxandroid.mercedes.software;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A stand-in for the Mercedes software web portal, not the real thing. Serves the search that
 * XentrySoftwarePortalClient sends (GET or POST, parameter "keyword") as an HTML table of the files
 * in one folder whose names contain a keyword token, with size, md5 and sha256 computed from the
 * files, and serves the files under /files/.
 *
 * <p>Run: {@code java ... XentrySoftwarePortalStub <port> <folder>}; tests call {@link #start}.</p>
 */
public final class XentrySoftwarePortalStub {

    private static final Pattern PART = Pattern.compile("(\\d{6,12})");

    private final HttpServer server;
    private final File folder;

    private XentrySoftwarePortalStub(HttpServer server, File folder) {
        this.server = server;
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        XentrySoftwarePortalStub stub = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Software portal stand-in on http://127.0.0.1:" + stub.port() + "/ serving " + args[1]);
    }

    public static XentrySoftwarePortalStub start(int port, File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        XentrySoftwarePortalStub stub = new XentrySoftwarePortalStub(server, folder);
        server.createContext("/search", stub::search);
        server.createContext("/files/", stub::download);
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void search(HttpExchange exchange) throws IOException {
        String form = "POST".equalsIgnoreCase(exchange.getRequestMethod())
                ? new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)
                : exchange.getRequestURI().getRawQuery();
        String keyword = formValue(form, "keyword").toLowerCase(Locale.US);
        StringBuilder html = new StringBuilder("<html><body><table>\n"
                + "<tr><th>File</th><th>Part</th><th>Version</th><th>Date</th><th>Size</th><th>MD5</th><th>SHA-256</th></tr>\n");
        File[] files = folder.listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File file : files) {
                if (!matches(file.getName().toLowerCase(Locale.US), keyword)) continue;
                byte[] data = Files.readAllBytes(file.toPath());
                Matcher part = PART.matcher(file.getName());
                String md5 = hex("MD5", data);
                String sha256 = hex("SHA-256", data);
                html.append("<tr><td><a href=\"/files/").append(file.getName()).append("\">")
                        .append(file.getName()).append("</a></td>")
                        .append("<td>").append(part.find() ? part.group(1) : file.getName()).append("</td>")
                        .append("<td></td>")
                        .append("<td>").append(new SimpleDateFormat("yyyy-MM-dd", Locale.US)
                                .format(new Date(file.lastModified()))).append("</td>")
                        .append("<td data-size=\"").append(data.length).append("\">").append(data.length).append("</td>")
                        .append("<td data-md5=\"").append(md5).append("\">").append(md5).append("</td>")
                        .append("<td data-sha256=\"").append(sha256).append("\">").append(sha256).append("</td></tr>\n");
            }
        }
        html.append("</table></body></html>\n");
        send(exchange, 200, "text/html; charset=utf-8", html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void download(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File file = new File(folder, name);
        if (name.isEmpty() || name.contains("/") || name.contains("..") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    /** A name matches when it contains any whitespace-separated token of the keyword. */
    private static boolean matches(String name, String keyword) {
        for (String token : keyword.trim().split("\\s+")) {
            if (!token.isEmpty() && name.contains(token)) return true;
        }
        return false;
    }

    private static String formValue(String form, String key) {
        if (form == null) return "";
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && pair.substring(0, eq).equals(key)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return "";
    }

    private static String hex(String algorithm, byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
