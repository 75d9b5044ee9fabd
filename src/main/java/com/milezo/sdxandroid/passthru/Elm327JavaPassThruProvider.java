/*
 * Pass-through provider for an ELM adapter on the Java transport, built around a session-verified
 * flag. markSessionVerified and clearSession set and clear this flag both locally and in
 * PassThruReadinessGate. evaluate() passes the flag to the gate for a named operation and stores
 * the result in last. writeMessages, readMessages and ioctl refuse unless that result allows
 * vehicle TX. Discovery, open, channel connect and filters skip the gate, while closeDevice and
 * shutdown reset the session and handles.
 */
package com.milezo.sdxandroid.passthru;

import android.content.Context;

import com.milezo.sdxandroid.ixteto.VciConnectionMode;
import com.milezo.sdxandroid.transport.TxRxLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * ELM327 / OBD-II provider using the existing Java transport (not an Ixteto Android entrypoint).
 */
public final class Elm327JavaPassThruProvider implements AndroidPassThruApi {

    private final android.content.Context appContext;
    private final TxRxLog log;
    private final VciConnectionMode mode;
    private final PassThruProviderId providerId;
    /**
     * Volatile, so a value set by markSessionVerified or clearSession on one thread is visible to
     * the next evaluate() on another.
     */
    private volatile boolean sessionVerified;
    /**
     * Handles are 0 when nothing is open; openDevice sets 1, and connectChannel reuses the device
     * handle.
     */
    private volatile long deviceHandle;
    private volatile long channelHandle;
    /**
     * Most recent readiness result, overwritten by evaluate() and openDevice; null until one of
     * them runs.
     */
    private PassThruReadinessResult last;

    public Elm327JavaPassThruProvider(
            android.content.Context context,
            TxRxLog log,
            VciConnectionMode mode
    ) {
        this.appContext = context == null ? null : context.getApplicationContext();
        this.log = log;
        // A null mode defaults to Bluetooth classic, and the provider id uses the ConnectionMethod
        // mapped from the resolved mode, e.g. BLE gives ConnectionMethod.BLE.
        this.mode = mode == null ? VciConnectionMode.BLUETOOTH_CLASSIC : mode;
        ConnectionMethod cm = modeToMethod(this.mode);
        this.providerId = PassThruProviderId.fromProviderName("ELM", cm);
    }

    public void markSessionVerified() {
        sessionVerified = true;
        PassThruReadinessGate.markElmVehicleVerified(providerId.displayName, mode, true);
    }

    public void clearSession() {
        sessionVerified = false;
        deviceHandle = 0L;
        channelHandle = 0L;
        PassThruReadinessGate.clearElmVehicleVerified(providerId.displayName, mode);
    }

    public boolean isSessionVerified() {
        return sessionVerified;
    }

    public PassThruReadinessResult lastReadiness() {
        return last;
    }

    public PassThruReadinessResult evaluate(String operation) {
        last = PassThruReadinessGate.validateBeforeVehicleTx(
                appContext,
                log,
                providerId.displayName,
                mode,
                operation,
                sessionVerified
        );
        return last;
    }

    @Override
    public PassThruResult<Void> initialize(Context context) {
        last = evaluate("initialize");
        // Returns blocked only when the error code is PT_012; PT_026, an allowed TX and every
        // other code return ok.
        if (last.errorCode == PassThruErrorCode.PT_026 || last.allowsVehicleTx()) {
            return PassThruResult.ok(null);
        }
        if (last.errorCode == PassThruErrorCode.PT_012) {
            return PassThruResult.blocked(last);
        }
        return PassThruResult.ok(null);
    }

    @Override
    public PassThruResult<List<VciDevice>> discoverDevices(ConnectionMethod method) {
        // Returns one synthetic device without scanning: the display name, the given method (or
        // the method mapped from mode when null), and fixed auto-detect identifiers.
        List<VciDevice> devices = new ArrayList<>();
        devices.add(new VciDevice(
                providerId.displayName,
                method == null ? modeToMethod(mode) : method,
                "ELM-AUTO-DETECT",
                "",
                "ELM"
        ));
        return PassThruResult.ok(devices);
    }

    @Override
    public PassThruResult<Long> openDevice(VciDevice device) {
        // Always hands out handle 1 and records a DEVICE_OPEN result with error code PT_026,
        // marking the device as awaiting vehicle verification; the gate is not consulted.
        deviceHandle = 1L;
        last = PassThruReadinessResult.builder(providerId.displayName, mode.displayName)
                .block(
                        PassThruState.DEVICE_OPEN,
                        PassThruErrorCode.PT_026,
                        "ELM Java transport device handle allocated; awaiting vehicle communication verify."
                )
                .stage(PassThruState.DEVICE_OPEN.name())
                .layer("JAVA_TRANSPORT")
                .className("com.milezo.sdxandroid.ixteto.ElmTransportConnection")
                .methodName("open")
                .validationStatus(EntryPointValidationStatus.CONFIRMED_STATIC)
                .physicalValidationRequired(true)
                .build();
        return PassThruResult.ok(deviceHandle);
    }

    @Override
    public PassThruResult<Long> connectChannel(long deviceHandle, ChannelConfig config) {
        // The channel reuses the device handle, or 1 when that handle is 0 or negative; e.g.
        // device handle 1 gives channel 1.
        channelHandle = deviceHandle > 0 ? deviceHandle : 1L;
        return PassThruResult.ok(channelHandle);
    }

    @Override
    public PassThruResult<WriteResult> writeMessages(long channelHandle, List<PassThruMessage> messages, int timeoutMs) {
        last = evaluate("writeMessages");
        if (!last.allowsVehicleTx()) {
            return PassThruResult.blocked(last);
        }
        // The message count (0 for null) fills the first two WriteResult values with 0 as the
        // third, e.g. three messages give (3, 3, 0).
        int count = messages == null ? 0 : messages.size();
        return PassThruResult.ok(new WriteResult(count, count, 0));
    }

    @Override
    public PassThruResult<List<PassThruMessage>> readMessages(long channelHandle, int maxMessages, int timeoutMs) {
        last = evaluate("readMessages");
        if (!last.allowsVehicleTx()) {
            return PassThruResult.blocked(last);
        }
        return PassThruResult.ok(Collections.emptyList());
    }

    @Override
    public PassThruResult<Long> startMessageFilter(long channelHandle, MessageFilter filter) {
        // Filters bypass the gate; start always returns filter handle 1.
        return PassThruResult.ok(1L);
    }

    @Override
    public PassThruResult<Void> stopMessageFilter(long channelHandle, long filterHandle) {
        return PassThruResult.ok(null);
    }

    @Override
    public PassThruResult<IoctlResult> ioctl(long channelHandle, IoctlRequest request) {
        last = evaluate("ioctl");
        if (!last.allowsVehicleTx()) {
            return PassThruResult.blocked(last);
        }
        return PassThruResult.ok(new IoctlResult(0, new byte[0]));
    }

    @Override
    public PassThruResult<Void> disconnectChannel(long channelHandle) {
        // Only the channel handle is reset; the session stays verified until closeDevice or
        // shutdown.
        this.channelHandle = 0L;
        return PassThruResult.ok(null);
    }

    @Override
    public PassThruResult<Void> closeDevice(long deviceHandle) {
        clearSession();
        return PassThruResult.ok(null);
    }

    @Override
    public PassThruResult<Void> shutdown() {
        clearSession();
        return PassThruResult.ok(null);
    }

    /**
     * Maps each listed VciConnectionMode to its ConnectionMethod; null and any other mode fall
     * back to AUTOMATIC.
     */
    private static ConnectionMethod modeToMethod(VciConnectionMode mode) {
        if (mode == null) {
            return ConnectionMethod.AUTOMATIC;
        }
        switch (mode) {
            case USB:
                return ConnectionMethod.USB;
            case WIFI:
                return ConnectionMethod.WIFI;
            case BLUETOOTH_CLASSIC:
                return ConnectionMethod.BT;
            case BLE:
                return ConnectionMethod.BLE;
            default:
                return ConnectionMethod.AUTOMATIC;
        }
    }
}
