/*
 * Drives an ELM327-style adapter as a DiagnosticTransport. openSafeChannel drops any prior session
 * and opens an ElmTransportConnection session for the configured mode. It then requires a mostly
 * printable reply to AT Z or ATI before sending fixed AT setup commands and a protocol selection.
 * sendAndReceive hex-encodes request bytes into an ELM command, decodes the reply payload, and
 * turns recognised adapter status text into exceptions. While the passthru provider reports the
 * session as unverified, only a few bootstrap OBD requests go out, and a non-empty decoded reply
 * marks the session verified. The static helpers build detection lines and a JSON report without
 * opening a session.
 */
package com.milezo.sdxandroid.ixteto;

import android.content.Context;

import com.milezo.sdxandroid.passthru.Elm327JavaPassThruProvider;
import com.milezo.sdxandroid.passthru.PassThruReadinessResult;
import com.milezo.sdxandroid.transport.AdapterInfo;
import com.milezo.sdxandroid.transport.DiagnosticTransport;
import com.milezo.sdxandroid.transport.HexCodec;
import com.milezo.sdxandroid.transport.TxRxLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** ELM327 provider: AT setup commands plus OBD requests through an ELM session. */
public final class Elm327Transport implements DiagnosticTransport {
    public static final String DISPLAY_NAME = "ELM";
    private final Context appContext;
    private final TxRxLog log;
    private final VciConnectionMode mode;
    private final Elm327JavaPassThruProvider passThru;
    /**
     * Null whenever no session is open: sendElmLogged throws while it is null, and sendAndReceive
     * opens a session on demand.
     */
    private ElmTransportConnection.Session elmSession;
    /**
     * Protocol from the last openSafeChannel call, reused when sendAndReceive has to reopen; an
     * empty value makes that reopen use ISO15765.
     */
    private String openedProtocol = "";

    /**
     * A null mode becomes BLUETOOTH_CLASSIC before the passthru provider is built, so the provider
     * and this transport use the same mode; only the application context is kept.
     */
    public Elm327Transport(final Context context, final TxRxLog log, final VciConnectionMode mode) {
        this.appContext = context == null ? null : context.getApplicationContext();
        this.log = log;
        this.mode = mode == null ? VciConnectionMode.BLUETOOTH_CLASSIC : mode;
        this.passThru = new Elm327JavaPassThruProvider(appContext, log, this.mode);
    }

    @Override
    public AdapterInfo detect() {
        if (log != null) {
            for (String line : detectSummary(appContext, mode)) {
                log.add("VCI_SCAN", line);
            }
        }
        return new AdapterInfo(
                DISPLAY_NAME,
                "ELM-AUTO-DETECT",
                "ELM session profile",
                join(detectSummary(appContext, mode)));
    }

    @Override
    public synchronized void openSafeChannel(final String route, final String protocol, final int baudOrBitrate) throws Exception {
        close();
        openedProtocol = protocol == null ? "" : protocol;
        if (!mode.allowsBluetooth() && !mode.allowsWifi()) {
            throw new IllegalStateException("ELM USB serial is not enabled in this Android build.");
        }
        passThru.initialize(appContext);
        if (log != null) log.add("OPEN", "[VCI: ELM][" + mode.displayName + "] route=" + safe(route)
                + " protocol=" + safe(protocol) + " baud=" + baudOrBitrate);
        elmSession = ElmTransportConnection.open(appContext, mode, log);
        if (log != null) log.add("PASS_THRU", "Connected");

        // AT Z gets the longest timeout. The adapter counts as present when either reply is at
        // least 80% printable text. Otherwise the session is closed before throwing, so no
        // half-open session remains.
        byte[] atz = sendElmLogged("AT Z", 5000);
        byte[] ati = sendElmLogged("ATI", 3500);
        boolean textResponse = isPrintable(atz) || isPrintable(ati);
        if (!textResponse) {
            close();
            throw new IllegalStateException("No readable ELM AT response over " + mode.displayName + ".");
        }
        // Under the ELM327 command set these turn off echo, linefeeds and spaces, select adaptive
        // timing 1 and turn on headers; their replies are logged but not checked.
        sendElmLogged("AT E0", 2500);
        sendElmLogged("AT L0", 2500);
        sendElmLogged("AT AT1", 2500);
        sendElmLogged("AT S0", 2500);
        sendElmLogged("AT H1", 2500);
        sendElmLogged(elmProtocolCommand(protocol), 3000);
        // The readiness result is not used here; the call only lets the provider record the open.
        passThru.evaluate("openSafeChannel");
        if (log != null) {
            log.add("OPEN", "[VCI: ELM][" + elmSession.transportName() + "] ELM adapter ready "
                    + safe(elmSession.identity()));
            log.add("PASS_THRU", "Connected");
        }
    }

    @Override
    public synchronized byte[] sendAndReceive(final byte[] request, final int timeoutMs) throws Exception {
        if (request == null || request.length == 0) return new byte[0];
        if (!isAllowedSourceBackedRequest(request)) {
            throw new SecurityException("ELM rejected empty or invalid request " + HexCodec.toHex(request));
        }
        if (elmSession == null) openSafeChannel("TABLET", openedProtocol.isEmpty() ? "ISO15765" : openedProtocol, 500000);
        boolean verifying = !passThru.isSessionVerified();
        // Before verification only bootstrap requests pass: {0x01,0x0C} gives "010C", which is
        // four characters starting with 01 and so is sent. {0x22,0xF1,0x90} instead throws with
        // the readiness gate's short line.
        if (verifying && !isElmBootstrapRequest(request)) {
            PassThruReadinessResult readiness = passThru.evaluate("writeMessages");
            throw new IllegalStateException(readiness.shortLine());
        }

        String command = HexCodec.toHex(request);
        byte[] raw = sendElmLogged(command, timeoutMs);
        byte[] decoded = ElmTransportConnection.decodeElmPayload(raw, command);
        String adapterStatus = elmAdapterStatus(raw);
        // A status only raises when nothing was decoded; for example a raw "NO DATA" reply decodes
        // to nothing and throws "ELM adapter replied NO DATA". An empty decode with no status
        // returns an empty array and leaves the session unverified.
        if (decoded.length == 0 && !adapterStatus.isEmpty()) {
            if (log != null) log.add("RX", "[VCI: ELM][" + elmSession.transportName()
                    + "][STATUS] " + command + " -> " + adapterStatus);
            throw new IllegalStateException("ELM adapter replied " + adapterStatus
                    + ". Check CAN protocol, ignition, OBD pins and selected ECU.");
        }
        if (decoded.length > 0) passThru.markSessionVerified();
        if (log != null) log.add("RX", "[VCI: ELM][DECODED] " + command + " -> " + HexCodec.toHex(decoded));
        return decoded;
    }

    @Override
    public synchronized void close() {
        if (elmSession != null) {
            try { elmSession.close(); } catch (Exception ignored) {}
            elmSession = null;
        }
        passThru.clearSession();
        if (log != null) log.add("CLOSE", "[VCI: ELM][" + mode.displayName + "] closed");
    }

    /**
     * Accepts 1 to 4095 bytes inclusive.
     */
    public static boolean isAllowedSourceBackedRequest(final byte[] request) {
        return request != null && request.length > 0 && request.length <= 4095;
    }

    /**
     * Spaces are removed before comparing. The accepted forms are the standard OBD services 03
     * (read stored codes), 04 (clear codes), 09 02 (VIN), and any two-byte service 01 PID request.
     */
    private static boolean isElmBootstrapRequest(final byte[] request) {
        String hex = HexCodec.toHex(request).replace(" ", "").toUpperCase(Locale.US);
        return hex.equals("03") || hex.equals("04") || hex.equals("0902") || (hex.length() == 4 && hex.startsWith("01"));
    }

    public static List<String> detectSummary(final Context context, final VciConnectionMode mode) {
        return detectSummary(context, mode, false);
    }

    /**
     * Lines are added in the order USB, Bluetooth, Wi-Fi for the routes the mode enables;
     * activeSearch reaches only the Bluetooth search.
     */
    public static List<String> detectSummary(final Context context, VciConnectionMode mode, final boolean activeSearch) {
        if (mode == null) mode = VciConnectionMode.BLUETOOTH_CLASSIC;
        ArrayList<String> out = new ArrayList<>();
        if (mode.allowsUsb()) out.add(VciUsbHelper.describeDevice(context, VciUsbHelper.findCandidate(context)));
        if (mode.allowsBluetooth()) out.addAll(ElmBluetoothDiscovery.detectSummary(context, activeSearch));
        if (mode.allowsWifi()) out.addAll(ElmWifiDiscovery.detectSummary(context));
        return out;
    }

    /**
     * A null mode is reported under the BLUETOOTH_CLASSIC name, and lastError is omitted when null
     * or empty. Any exception yields the fixed minimal JSON string instead.
     */
    public static String buildReportJson(final Context context, final VciConnectionMode mode, final String licenseTier, final String appBuild, final String lastError) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("provider", DISPLAY_NAME);
            obj.put("mode", mode != null ? mode.displayName : VciConnectionMode.BLUETOOTH_CLASSIC.displayName);
            obj.put("licenseTier", licenseTier == null ? "" : licenseTier);
            obj.put("appBuild", appBuild != null ? appBuild : "");
            obj.put("status", "ELM session profile");
            obj.put("detect", join(detectSummary(context, mode)));
            if (lastError != null && !lastError.isEmpty()) obj.put("lastError", lastError);
            return obj.toString();
        } catch (Exception ignored) {
            return "{\"provider\":\"ELM\",\"status\":\"report unavailable\"}";
        }
    }

    /**
     * The timeout is raised to at least 500 ms, so 200 becomes 500. A null reply is returned as an
     * empty array, and each reply is logged as none, text or hex.
     */
    private byte[] sendElmLogged(final String command, final int timeoutMs) throws Exception {
        if (elmSession == null) throw new IllegalStateException("ELM session is not open.");
        if (log != null) log.add("TX", "[VCI: ELM][" + elmSession.transportName() + "][TX] " + command);
        byte[] raw = elmSession.send(command, Math.max(500, timeoutMs));
        if (log != null) {
            if (raw == null || raw.length == 0) log.add("RX", "[VCI: ELM][" + elmSession.transportName() + "][RX_NONE] " + command);
            else if (isPrintable(raw)) log.add("RX", "[VCI: ELM][" + elmSession.transportName() + "][RX_TEXT] " + command + " -> " + printable(raw));
            else log.add("RX", "[VCI: ELM][" + elmSession.transportName() + "][RX_BINARY] " + command + " -> " + HexCodec.toHex(raw));
        }
        return raw == null ? new byte[0] : raw;
    }

    /**
     * Checks run in order, so "ISO15765" or any "CAN" match wins first and maps to protocol 6.
     * Unmatched or null input maps to 0, which is automatic protocol search in the ELM327 command
     * set.
     */
    private static String elmProtocolCommand(final String protocol) {
        String p = safe(protocol).toUpperCase(Locale.US);
        if (p.contains("ISO15765") || p.contains("CAN")) return "AT SP 6";
        if (p.contains("ISO9141")) return "AT SP 3";
        if (p.contains("KWP") || p.contains("ISO14230")) return "AT SP 5";
        return "AT SP 0";
    }

    /**
     * Tab, LF, CR and ASCII 32 to 126 count as printable, and at least 80% of the bytes, rounded
     * up, must qualify: 10 bytes need 8, and 3 bytes need ceil(2.4) = 3.
     */
    private static boolean isPrintable(final byte[] data) {
        if (data == null || data.length == 0) return false;
        int printable = 0;
        for (byte b : data) {
            int v = b & 0xff;
            if (v == 9 || v == 10 || v == 13 || (v >= 32 && v <= 126)) printable++;
        }
        return printable >= Math.max(1, (int) Math.ceil(data.length * 0.80));
    }

    /**
     * CR and LF become spaces, other non-printables (tab included) become dots, whitespace runs
     * collapse to one space, and the result is trimmed. For example "OK\r\r>" becomes "OK  >" and
     * then "OK >".
     */
    private static String printable(final byte[] data) {
        if (data == null || data.length == 0) return "";
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            int v = b & 0xff;
            if (v == 13 || v == 10) sb.append(' ');
            else if (v >= 32 && v <= 126) sb.append((char) v);
            else sb.append('.');
        }
        return sb.toString().replaceAll("\\s{2,}", " ").trim();
    }

    /**
     * Binary replies never produce a status. The first phrase found in the fixed order wins, so
     * text holding both CAN ERROR and NO DATA reports CAN ERROR.
     */
    private static String elmAdapterStatus(final byte[] raw) {
        if (raw == null || raw.length == 0 || !isPrintable(raw)) return "";
        String upper = printable(raw).toUpperCase(Locale.US);
        if (upper.contains("CAN ERROR")) return "CAN ERROR";
        if (upper.contains("BUS ERROR")) return "BUS ERROR";
        if (upper.contains("UNABLE TO CONNECT")) return "UNABLE TO CONNECT";
        if (upper.contains("NO DATA")) return "NO DATA";
        if (upper.contains("STOPPED")) return "STOPPED";
        return "";
    }

    /**
     * Null or blank entries are skipped and the rest are trimmed and joined with "; "; a null or
     * empty list gives "".
     */
    private static String join(final List<String> lines) {
        if (lines == null || lines.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            if (line == null || line.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append("; ");
            sb.append(line.trim());
        }
        return sb.toString();
    }

    private static String safe(final String value) { return value == null ? "" : value; }
}
