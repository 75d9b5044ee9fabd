/*
 * Wraps a named provider and connection mode as a DiagnosticTransport whose detect gathers USB,
 * Wi-Fi and provider discovery lines. For providers whose name contains "Melnovo", openSafeChannel
 * leads to startMelnovoServiceEngine, which calls openTransportOnly to open a
 * MelnovoTransportBridge handle and mark it reachable in the readiness gate, and then starts the
 * native engine. awaitMelnovoService then waits for a verified service snapshot. The handle and
 * the current protocol settings are per-instance state changed under the instance monitor. close
 * and closeMelnovoHandle release the handle, clear the reachable flag and, for Melnovo, release
 * the verified engine session. Static helpers build detection summaries and a JSON report without
 * needing an instance.
 */
package com.milezo.sdxandroid.transport;

import android.content.Context;

import com.milezo.sdxandroid.ixteto.IxtetoAp200Discovery;
import com.milezo.sdxandroid.ixteto.VciConnectionMode;
import com.milezo.sdxandroid.ixteto.VciUsbHelper;
import com.milezo.sdxandroid.net.VciWifiNetworkHelper;
import com.milezo.sdxandroid.passthru.PassThruReadinessGate;
import com.milezo.sdxandroid.passthru.PassThruReadinessLogger;
import com.milezo.sdxandroid.passthru.PassThruReadinessResult;
import com.milezo.sdxandroid.melnovo.MelnovoDeviceDiscovery;
import com.milezo.sdxandroid.melnovo.MelnovoTransportBridge;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Generic provider-transport bridge for local diagnostic providers.
 * <p>
 * detect() returns adapter information only. openSafeChannel(...) starts the Melnovo native
 * service engine for Melnovo providers; for other providers it is blocked. sendAndReceive(...)
 * is blocked for all providers.
 */
public final class ProviderVciTransport implements DiagnosticTransport {

    /** Serial sentinel used by provider-level safe detect flows. */
    public static final String SERIAL_SAFE_DETECT_ONLY = "VCI-PROVIDER-SAFE-DETECT";

    /**
     * Holds the application context, or null when the constructor was given null.
     */
    private final Context appContext;
    private final TxRxLog log;
    private final String providerName;
    private final VciConnectionMode mode;
    private final String melnovoSerial;
    private final String melnovoAddress;
    private final String melnovoName;
    private final String melnovoBoundTransport;
    /**
     * Null until openTransportOnly confirms an open connection; closeMelnovoHandle always sets it
     * back to null.
     */
    private MelnovoTransportBridge.Handle melnovoHandle;
    private String currentProtocol = "ISO15765";
    /**
     * Defaults apply until openSafeChannel replaces them; in the code here they are only written
     * to the log.
     */
    private int currentBaudOrBitrate = 500_000;

    public ProviderVciTransport(Context context, TxRxLog log, String providerName, VciConnectionMode mode) {
        // Empty Melnovo identifiers are passed on to MelnovoTransportBridge.open when this
        // constructor is used.
        this(context, log, providerName, mode, "", "", "", "");
    }

    public ProviderVciTransport(Context context, TxRxLog log, String providerName, VciConnectionMode mode,
                                String melnovoSerial, String melnovoAddress, String melnovoName,
                                String melnovoBoundTransport) {
        this.appContext = context == null ? null : context.getApplicationContext();
        this.log = log;
        // Null inputs fall back to the name "VCI" and USB mode, so later code can read
        // providerName and mode without null checks.
        this.providerName = providerName == null ? "VCI" : providerName;
        this.mode = mode == null ? VciConnectionMode.USB : mode;
        this.melnovoSerial = melnovoSerial == null ? "" : melnovoSerial;
        this.melnovoAddress = melnovoAddress == null ? "" : melnovoAddress;
        this.melnovoName = melnovoName == null ? "" : melnovoName;
        this.melnovoBoundTransport = melnovoBoundTransport == null ? "" : melnovoBoundTransport;
    }

    @Override
    public AdapterInfo detect() {
        // Passes activeSearch true, unlike the three-argument detectSummary that the report uses.
        List<String> lines = detectSummary(appContext, providerName, mode, true);
        if (log != null) {
            for (String line : lines) log.add("VCI_SCAN", line);
        }
        // The adapter-discovered transport event is logged only for non-Melnovo providers.
        if (!isMelnovoProvider(providerName)) {
            PassThruReadinessLogger.logTransportEvent(appContext, providerName, mode.displayName,
                    "ADAPTER_DISCOVERED", join(lines));
        }
        // The sentinel serial marks this info as detect-only, which isProtocolPending checks; the
        // connection field carries the joined summary.
        return new AdapterInfo(providerName, SERIAL_SAFE_DETECT_ONLY,
                providerFirmwareSummary(providerName), join(lines));
    }

    @Override
    public synchronized void openSafeChannel(String route, String protocol, int baudOrBitrate) throws Exception {
        // A blank protocol becomes ISO15765 and a bitrate of 0 or below becomes 500000, so (" ",
        // 0) opens as ISO15765 at 500000.
        currentProtocol = safe(protocol).isEmpty() ? "ISO15765" : safe(protocol);
        currentBaudOrBitrate = baudOrBitrate > 0 ? baudOrBitrate : 500_000;
        if (log != null) {
            log.add("OPEN", "[VCI: " + providerName + "][" + mode.displayName +
                    "] route=" + safe(route) + " protocol=" + currentProtocol +
                    " baud=" + currentBaudOrBitrate);
        }
        // Melnovo providers start the native engine and return; every other provider goes
        // through the readiness gate.
        if (isMelnovoProvider(providerName)) {
            startMelnovoServiceEngine();
            return;
        }
        // Non-Melnovo channels stay blocked: a denied gate throws its customer message, and an
        // allowed gate still throws below.
        PassThruReadinessResult readiness = PassThruReadinessGate.requireVehicleCommunication(
                appContext, log, providerName, mode, "openSafeChannel");
        if (!readiness.allowed) {
            PassThruReadinessLogger.logTransportEvent(appContext, providerName, mode.displayName,
                    "CHANNEL_BLOCKED", readiness.shortLine());
            throw new IllegalStateException(readiness.customerMessage());
        }
        throw new IllegalStateException(
                "Diagnostics bridge reported ready before ECU traffic was verified.");
    }

    /**
     * Opens only the Melnovo adapter link. It returns at once if the handle is already open;
     * otherwise any stale handle is closed before a new one is opened.
     */
    public synchronized void openTransportOnly() throws Exception {
        if (!isMelnovoProvider(providerName))
            throw new IllegalStateException("Transport-only verification is available for Melnovo only.");
        if (melnovoHandle != null && melnovoHandle.isOpen()) return;
        // Closing also clears the reachable flag and releases the engine's verified session, so
        // the engine state cannot outlive its old link.
        closeMelnovoHandle();
        melnovoHandle = MelnovoTransportBridge.open(appContext, log, providerName, mode,
                melnovoSerial, melnovoAddress, melnovoName, melnovoBoundTransport);
        // A null or unopened handle is closed and reported as failure, leaving melnovoHandle
        // null.
        if (melnovoHandle == null || !melnovoHandle.isOpen()) {
            closeMelnovoHandle();
            throw new IllegalStateException("Melnovo transport connection was not confirmed.");
        }
        // The transport is marked reachable only after the open is confirmed; closeMelnovoHandle
        // clears the flag.
        PassThruReadinessGate.markTransportReachable(providerName, mode, true);
    }

    /**
     * The transport opens first, then the engine starts. An ERROR phase or an unregistered
     * transport fails with the engine's blocker text, or with a default message when that text is
     * blank.
     */
    public synchronized com.milezo.sdxandroid.melnovo.engine.MelnovoEngineState
            startMelnovoServiceEngine() throws Exception {
        if (!isMelnovoProvider(providerName))
            throw new IllegalStateException("Native Melnovo services require a Melnovo provider.");
        // If the transport fails to open, the exception propagates and the engine is never
        // started.
        openTransportOnly();
        com.milezo.sdxandroid.melnovo.engine.MelnovoEngineState state =
                com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge.start(
                        appContext, log, mode);
        if (state.phase == com.milezo.sdxandroid.melnovo.engine.MelnovoEnginePhase.ERROR
                || !state.transportRegistered) {
            throw new IllegalStateException(safe(state.blocker).isEmpty()
                    ? "Melnovo native service engine did not start." : state.blocker);
        }
        return state;
    }

    /**
     * Not synchronized, so the instance monitor is held only during the engine start and not while
     * waiting for a snapshot.
     */
    public com.milezo.sdxandroid.melnovo.engine.VerifiedServiceSnapshot
            awaitMelnovoService(int expectedServiceId, long timeoutMs) throws Exception {
        // The cancel flag is cleared first so that a cancel from an earlier wait cannot make this
        // call throw.
        com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge.clearMenuCancelled();
        startMelnovoServiceEngine();
        com.milezo.sdxandroid.melnovo.engine.VerifiedServiceSnapshot verified =
                com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge
                        .awaitVerifiedSnapshot(expectedServiceId, timeoutMs);
        if (verified != null) return verified;
        // With no snapshot, the failure cause is chosen in order: a cancelled menu, then the
        // engine's blocker, then its detail, then a default message.
        if (com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge.wasMenuCancelled())
            throw new MelnovoSelectionCancelledException();
        com.milezo.sdxandroid.melnovo.engine.MelnovoEngineState state =
                com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge.snapshot();
        String reason = safe(state.blocker);
        if (reason.isEmpty()) reason = safe(state.detail);
        throw new IllegalStateException(reason.isEmpty()
                ? "Melnovo service selection did not complete." : reason);
    }

    /**
     * True only while a handle exists and reports itself open.
     */
    public synchronized boolean isTransportConnected() {
        return melnovoHandle != null && melnovoHandle.isOpen();
    }

    @Override
    public byte[] sendAndReceive(byte[] payload, int timeoutMs) throws Exception {
        // Melnovo never accepts raw payloads; other providers also always end in an exception.
        if (isMelnovoProvider(providerName))
            throw new UnsupportedOperationException(
                    "Melnovo uses its native DTC, live-data, table, and action services.");
        PassThruReadinessResult readiness = PassThruReadinessGate.requireVehicleCommunication(
                appContext, log, providerName, mode, "sendAndReceive");
        if (!readiness.allowed) {
            PassThruReadinessLogger.logTransportEvent(appContext, providerName, mode.displayName,
                    "TX_BLOCKED", readiness.shortLine());
            throw new IllegalStateException(readiness.customerMessage());
        }
        throw new IllegalStateException("Diagnostics bridge not ready for " + providerName);
    }

    @Override
    public void close() {
        // Can be called repeatedly: with no handle it still clears the reachable flag and, for
        // Melnovo, releases the verified session.
        closeMelnovoHandle();
        if (log != null) {
            log.add("CLOSE", "[VCI: " + providerName + "][" + mode.displayName + "] closed");
        }
    }

    /**
     * True only for AdapterInfo built by detect, which carries the sentinel serial.
     */
    public static boolean isProtocolPending(AdapterInfo adapterInfo) {
        return adapterInfo != null && SERIAL_SAFE_DETECT_ONLY.equals(adapterInfo.serial);
    }

    public static boolean requiresNativeTrafficBridge(String providerName) {
        String safeName = providerName == null ? "" : providerName;
        // Case-sensitive substring match on the provider name.
        return safeName.contains("Maxi Diag");
    }

    public static List<String> detectSummary(Context context, String providerName, VciConnectionMode mode) {
        // Passive variant with activeSearch false; buildReportJson uses this one.
        return detectSummary(context, providerName, mode, false);
    }

    public static List<String> detectSummary(Context context, String providerName, VciConnectionMode mode,
                                             boolean activeSearch) {
        ArrayList<String> out = new ArrayList<>();
        String safeName = providerName == null ? "" : providerName;
        VciConnectionMode resolved = mode == null ? VciConnectionMode.USB : mode;
        // The USB device line always comes first when the mode allows USB.
        if (resolved.allowsUsb()) {
            out.add(VciUsbHelper.describeDevice(context, VciUsbHelper.findCandidate(context)));
        }
        // Names are checked in order and the first match wins; both Melnovo variants share one
        // summary.
        if (safeName.contains("Melnovo 2")) {
            out.addAll(melnovoSummary(context, safeName, resolved, activeSearch));
        } else if (safeName.contains("Melnovo 3")) {
            out.addAll(melnovoSummary(context, safeName, resolved, activeSearch));
        } else if (safeName.contains("Maxi Diag")) {
            out.addAll(IxtetoAp200Discovery.detectSummary(context, activeSearch));
        } else {
            // Other providers get a single line such as "X / " followed by the mode's display
            // name.
            out.add(safeName + " / " + resolved.displayName);
        }
        return out;
    }

    private static List<String> melnovoSummary(Context context, String providerName,
                                                 VciConnectionMode mode, boolean activeSearch) {
        ArrayList<String> out = new ArrayList<>();
        // When the mode allows Wi-Fi, the route summary comes before the device lines.
        if (mode != null && mode.allowsWifi()) out.add(VciWifiNetworkHelper.routeSummary(context));
        List<MelnovoDeviceDiscovery.Candidate> candidates =
                MelnovoDeviceDiscovery.detect(context, providerName, mode, activeSearch);
        if (candidates.isEmpty()) {
            // An empty name falls back to "Melnovo" and a null mode to "VCI", e.g. "Melnovo
            // VCI: no adapter serial detected".
            out.add((providerName == null || providerName.isEmpty() ? "Melnovo" : providerName) + " "
                    + (mode == null ? "VCI" : mode.displayName) + ": no adapter serial detected");
            return out;
        }
        for (MelnovoDeviceDiscovery.Candidate candidate : candidates) {
            // One summary line is added per discovered candidate, in the order discovery returned
            // them.
            out.add(candidate.summaryLine());
        }
        return out;
    }

    /**
     * Builds a single-line report using passive detection. lastError is added only when non-empty,
     * and any exception returns a fixed fallback object instead.
     */
    public static String buildReportJson(Context context, String providerName, VciConnectionMode mode,
                                         String licenseTier, String appBuild, String lastError) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("provider", providerName == null ? "" : providerName);
            obj.put("mode", mode == null ? "" : mode.displayName);
            obj.put("licenseTier", licenseTier == null ? "" : licenseTier);
            obj.put("appBuild", appBuild == null ? "" : appBuild);
            obj.put("status", providerFirmwareSummary(providerName));
            obj.put("detect", join(detectSummary(context, providerName, mode)));
            if (lastError != null && !lastError.isEmpty()) obj.put("lastError", lastError);
            return obj.toString();
        } catch (Exception e) {
            return "{\"provider\":\"VCI\",\"status\":\"report unavailable\"}";
        }
    }

    /**
     * Skips null and blank entries, trims the rest and joins them with "; ", e.g. [" a ", "", "b"]
     * gives "a; b".
     */
    private static String join(List<String> lines) {
        if (lines == null || lines.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        for (String s : lines) {
            if (s == null || s.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append("; ");
            sb.append(s.trim());
        }
        return sb.toString();
    }

    /**
     * Any name containing "Melnovo", case-sensitive, counts, so both variants match.
     */
    private static boolean isMelnovoProvider(String providerName) {
        String name = providerName == null ? "" : providerName;
        return name.contains("Melnovo");
    }

    /**
     * Close errors are ignored and the handle is always nulled; for Melnovo the verified engine
     * session is released even when no handle was open.
     */
    private void closeMelnovoHandle() {
        try { if (melnovoHandle != null) melnovoHandle.close(); } catch (Exception ignored) {}
        melnovoHandle = null;
        // Runs whether or not a handle existed, so the gate never reports a transport that has
        // been closed.
        PassThruReadinessGate.markTransportReachable(providerName, mode, false);
        if (isMelnovoProvider(providerName)) {
            com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge.releaseVerifiedSession();
        }
    }

    /**
     * For Melnovo the text comes from the engine's live state: a verified session reads as native
     * service ready, otherwise as adapter transport.
     */
    private static String providerFirmwareSummary(String providerName) {
        if (isMelnovoProvider(providerName)) {
            com.milezo.sdxandroid.melnovo.engine.MelnovoEngineState state =
                    com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge.snapshot();
            return state.sessionVerified ? "Melnovo native service ready" : "Melnovo adapter transport";
        }
        String name = providerName == null ? "" : providerName;
        if (name.contains("Maxi Diag")) {
            return "Maxi Diag selected.";
        }
        return "Provider ready for adapter detection only.";
    }

    /**
     * Treats null as an empty string and trims everything else.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
