/*
 * Answers DTC, live-data, VIN and action requests from the verified service snapshot that
 * MelnovoEngineBridge holds. Every public operation except the two readiness checks goes through
 * requireSnapshot. That method takes a blocking message from requireServiceSession, reads the
 * snapshot again and checks that its serviceId matches the one the operation needs. The read
 * operations join the snapshot's records into one string and log it under MELNOVO_SERVICE when a
 * log is given. executeAction and eraseFaults only report that a live native callback is needed.
 */
package com.milezo.sdxandroid.melnovo;

import android.content.Context;

import com.melnovo.ServiceInfo;
import com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge;
import com.milezo.sdxandroid.melnovo.engine.MelnovoEngineState;
import com.milezo.sdxandroid.melnovo.engine.VerifiedServiceSnapshot;
import com.milezo.sdxandroid.transport.TxRxLog;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Service operations only expose data from the verified Melnovo service snapshot.
 */
public final class MelnovoServiceOps {
    public static final String SERVICE_OPERATION_REQUIRED = "Melnovo uses its native DTC, live-data, table, and action services.";
    public static final String LIVE_HANDLE_REQUIRED = "This action requires a fresh native Melnovo service callback. No native pointer is retained after the immutable snapshot is copied.";

    /**
     * Matches 17 characters from A–Z and 0–9 excluding I, O and Q. The lookarounds reject a run
     * that touches another letter or digit, so an 18-character run such as "ABC123456789012345"
     * yields no match at any offset.
     */
    private static final Pattern VIN_PATTERN = Pattern.compile("(?<![A-Z0-9])[A-HJ-NPR-Z0-9]{17}(?![A-Z0-9])");

    private MelnovoServiceOps() {}

    /**
     * Ready only when the bridge reports a verified session and the snapshot is non-null with its
     * own verified flag set.
     */
    public static boolean isServiceSessionReady() {
        VerifiedServiceSnapshot snapshot = MelnovoEngineBridge.verifiedSnapshot();
        return MelnovoEngineBridge.isSessionVerified() && snapshot != null && snapshot.verified;
    }

    /**
     * An empty string means ready, and callers test isEmpty rather than null. A null or empty
     * blocker gets the generic waiting text; otherwise the blocker is appended after the phase
     * name.
     */
    public static String requireServiceSession() {
        if (isServiceSessionReady()) return "";
        MelnovoEngineState state = MelnovoEngineBridge.snapshot();
        return state.blocker == null || state.blocker.isEmpty()
            ? "ENGINE_NOT_READY phase=" + state.phase.name() + ": waiting for the native Melnovo service result."
            : "ENGINE_NOT_READY phase=" + state.phase.name() + ": " + state.blocker;
    }

    /**
     * Requires the DTC service. Records are joined with "; " inside brackets, so an empty list
     * gives "records=[]".
     */
    public static String readFaults(Context context, TxRxLog log) throws Exception {
        VerifiedServiceSnapshot snapshot = requireSnapshot(log, "readFaults", ServiceInfo.SERVICE_DTC);
        StringBuilder records = new StringBuilder();
        for (VerifiedServiceSnapshot.DtcRecord record : snapshot.dtcRecords) {
            if (records.length() > 0) records.append("; ");
            records.append(record.toString());
        }
        String result = "serviceId=" + snapshot.serviceId
            + " name=" + safe(snapshot.name)
            + " dtcItems=" + snapshot.dtcItemCount
            + " dtcTables=" + snapshot.dtcTableCount
            + " records=[" + records + "]";
        if (log != null) log.add("MELNOVO_SERVICE", "readFaults " + result);
        return "Melnovo DTC: " + result;
    }

    /**
     * Requires the live-data service and formats the same way as readFaults, adding ecuId.
     */
    public static String readLiveData(Context context, TxRxLog log) throws Exception {
        VerifiedServiceSnapshot snapshot = requireSnapshot(log, "readLiveData", ServiceInfo.SERVICE_LIVE);
        StringBuilder records = new StringBuilder();
        for (VerifiedServiceSnapshot.LiveRecord record : snapshot.liveRecords) {
            if (records.length() > 0) records.append("; ");
            records.append(record.toString());
        }
        String result = "serviceId=" + snapshot.serviceId
            + " name=" + safe(snapshot.name)
            + " ecuId=" + snapshot.ecuId
            + " liveItems=" + snapshot.liveItemCount
            + " records=[" + records + "]";
        if (log != null) log.add("MELNOVO_SERVICE", "readLiveData " + result);
        return "Melnovo live: " + result;
    }

    /**
     * Same result and the same live-data service requirement as readLiveData.
     */
    public static String readParameters(Context context, TxRxLog log) throws Exception {
        return readLiveData(context, log);
    }

    /**
     * Returns the snapshot's dtcRecords list itself after the DTC service check.
     */
    public static List<VerifiedServiceSnapshot.DtcRecord> faultRecords(TxRxLog log) throws Exception {
        return requireSnapshot(log, "faultRecords", ServiceInfo.SERVICE_DTC).dtcRecords;
    }

    /** Reads the VIN from the verified live-data snapshot. */
    public static String detectVin(Context context, TxRxLog log) throws Exception {
        // Search order is the snapshot name, then each record's value, and then the whole record
        // text only for records whose name contains "vin" in any case. The first match wins.
        VerifiedServiceSnapshot snapshot = requireSnapshot(log, "detectVin", ServiceInfo.SERVICE_LIVE);
        String vin = findVin(snapshot.name);
        if (!vin.isEmpty()) return vin;
        for (VerifiedServiceSnapshot.LiveRecord record : snapshot.liveRecords) {
            vin = findVin(record.valueString);
            if (!vin.isEmpty()) return vin;
            if (record.name.toLowerCase(Locale.US).contains("vin")) {
                vin = findVin(record.toString());
                if (!vin.isEmpty()) return vin;
            }
        }
        // Reached when no candidate matched, so the caller gets an exception rather than an empty
        // VIN.
        throw new IllegalStateException("The selected Melnovo live-data service did not return a VIN.");
    }

    public static String executeAction(
        Context context,
        TxRxLog log,
        String section,
        String actionName
    ) throws Exception {
        VerifiedServiceSnapshot snapshot = requireSnapshot(log, "executeAction", ServiceInfo.SERVICE_TEST);
        // A non-negative controller id takes precedence; for example controllerServiceId -1 with
        // serviceId 7 reports serviceId=7.
        int commandServiceId = snapshot.controllerServiceId >= 0 ? snapshot.controllerServiceId : snapshot.serviceId;
        // Nothing is sent to the device; the result only describes the request and appends
        // LIVE_HANDLE_REQUIRED.
        String result = "Melnovo action: section=" + safe(section)
            + " action=" + safe(actionName)
            + " serviceId=" + commandServiceId
            + " name=" + safe(snapshot.name)
            + ". " + LIVE_HANDLE_REQUIRED;
        if (log != null) log.add("MELNOVO_SERVICE", result);
        return result;
    }

    public static String eraseFaults(Context context, TxRxLog log) throws Exception {
        // The gate and service check still run first, so a missing session or wrong service gives
        // its own error before this one.
        requireSnapshot(log, "eraseFaults", ServiceInfo.SERVICE_DTC);
        String message = "Melnovo clear faults requires the native DTC action during an active service callback. Automatic write is disabled.";
        if (log != null) log.add("MELNOVO_SERVICE", message);
        // This method never returns normally.
        throw new IllegalStateException(message);
    }

    private static VerifiedServiceSnapshot requireSnapshot(
        TxRxLog log,
        String operation,
        int requiredServiceId
    ) throws Exception {
        // A gate failure is logged with the operation name before throwing; the later snapshot and
        // mismatch failures throw without logging.
        String gate = requireServiceSession();
        if (!gate.isEmpty()) {
            if (log != null) log.add("MELNOVO_SERVICE", operation + " unavailable: " + gate);
            throw new IllegalStateException(gate);
        }
        // Read again here so the null and verified checks apply to the instance actually returned.
        VerifiedServiceSnapshot snapshot = MelnovoEngineBridge.verifiedSnapshot();
        if (snapshot == null || !snapshot.verified) {
            throw new IllegalStateException("Verified Melnovo service snapshot is unavailable.");
        }
        // A negative id skips the match. A mismatch reads, for example, "expected DTC but received
        // live data."
        if (requiredServiceId >= 0 && snapshot.serviceId != requiredServiceId) {
            throw new IllegalStateException(
                "Melnovo service mismatch: expected " + serviceName(requiredServiceId)
                + " but received " + serviceName(snapshot.serviceId) + "."
            );
        }
        return snapshot;
    }

    private static String serviceName(int serviceId) {
        if (serviceId == ServiceInfo.SERVICE_LIVE) return "live data";
        if (serviceId == ServiceInfo.SERVICE_DTC) return "DTC";
        if (serviceId == ServiceInfo.SERVICE_TABLE) return "table data";
        if (serviceId == ServiceInfo.SERVICE_TEST) return "test/action";
        // Ids outside the four known services still produce readable text, such as "service 9".
        return "service " + serviceId;
    }

    private static String findVin(String value) {
        // Upper-casing lets lower-case input match; null is scanned as an empty string and yields
        // "".
        Matcher matcher = VIN_PATTERN.matcher(value == null ? "" : value.toUpperCase(Locale.US));
        return matcher.find() ? matcher.group() : "";
    }

    /**
     * Turns null into "" and trims, so formatted output never shows "null".
     */
    private static String safe(String value) { return value == null ? "" : value.trim(); }
}
