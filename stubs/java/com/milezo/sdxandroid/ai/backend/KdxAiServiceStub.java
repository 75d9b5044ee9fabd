package com.milezo.sdxandroid.ai.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * A stand-in for the Service AI server, not the real thing. It authenticates the licence that
 * KdxAiSessionManager sends to /api/v1/ai/app/session and, like the licence server stand-in, never
 * accepts one: every session request gets 403 with an "error" naming what was wrong with it. As no
 * session is ever issued, /api/v1/ai/app/chat answers 401 to every bearer token.
 *
 * <p>Run: {@code java ... KdxAiServiceStub [port]} (default 18470, the port that
 * kdx_ai_config.json's ai_endpoint names); tests call {@link #start}.</p>
 */
public final class KdxAiServiceStub {

    public static final int DEFAULT_PORT = 18470;

    private final HttpServer server;

    private KdxAiServiceStub(HttpServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws IOException {
        KdxAiServiceStub stub = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Service AI stand-in on http://127.0.0.1:" + stub.port() + "/ (refuses every session)");
    }

    public static KdxAiServiceStub start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        KdxAiServiceStub stub = new KdxAiServiceStub(server);
        server.createContext("/api/v1/ai/app/session", stub::session);
        server.createContext("/api/v1/ai/app/chat", stub::chat);
        server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void session(HttpExchange exchange) throws IOException {
        String reason;
        try {
            JSONObject body = new JSONObject(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            if (body.optString("licenseFile", "").trim().isEmpty()) {
                reason = "no signed licence was sent";
            } else if (body.optString("hwid", "").trim().isEmpty()) {
                reason = "licence has no hardware id";
            } else {
                reason = "licence is not authorised for Service AI on hardware " + body.optString("hwid");
            }
        } catch (Exception ex) {
            reason = "request body is not JSON";
        }
        reply(exchange, 403, reason);
    }

    private void chat(HttpExchange exchange) throws IOException {
        readAll(exchange.getRequestBody());
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        reply(exchange, 401, auth == null || auth.isEmpty()
                ? "missing bearer token" : "unknown or expired session");
    }

    private static void reply(HttpExchange exchange, int status, String error) throws IOException {
        byte[] body;
        try {
            body = new JSONObject().put("error", error).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception ex) {
            throw new IOException(ex);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
