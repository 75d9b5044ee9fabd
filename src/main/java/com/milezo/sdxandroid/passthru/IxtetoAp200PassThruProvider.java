/*
 * Provider that loads the native bridge on initialize, then runs the five-argument
 * PassThruReadinessGate.validateBeforeVehicleTx, which takes no session flag, on each
 * vehicle-facing call and keeps the result in last. Each of those calls returns that result as
 * blocked, whatever it contains. The exception is discoverDevices, which returns an empty list,
 * and teardown calls succeed without a check. A caller can read last to see why the most recent
 * call was refused.
 */
package com.milezo.sdxandroid.passthru;

import android.content.Context;

import com.milezo.sdxandroid.ixteto.MaxiAp200NativeBridge;
import com.milezo.sdxandroid.ixteto.VciConnectionMode;
import com.milezo.sdxandroid.transport.TxRxLog;

import java.util.Collections;
import java.util.List;

/**
 * {@link AndroidPassThruApi} for AP200 when no safe TxRx-backed Android PASS-THRU exists.
 * Evaluates readiness on every vehicle-facing call.
 */
public final class IxtetoAp200PassThruProvider implements AndroidPassThruApi {

    private final android.content.Context appContext;
    private final TxRxLog log;
    private final String providerName;
    private final VciConnectionMode mode;
    /**
     * Result of the most recent gate check; null until a gated call runs.
     */
    private PassThruReadinessResult last;

    public IxtetoAp200PassThruProvider(
            android.content.Context context,
            TxRxLog log,
            String providerName,
            VciConnectionMode mode
    ) {
        this.appContext = context == null ? null : context.getApplicationContext();
        this.log = log;
        // A null provider name falls back to a fixed default name, and a null mode falls back to
        // BLE.
        this.providerName = providerName != null ? providerName : "Maxi Diag";
        this.mode = mode == null ? VciConnectionMode.BLE : mode;
    }

    public PassThruReadinessResult lastReadiness() {
        return last;
    }

    @Override
    public PassThruResult<Void> initialize(Context context) {
        // The call's own context is preferred over the stored application context here; every
        // other method passes appContext to the gate.
        Context ctx = context != null ? context : appContext;
        // Loaded before validation, so the readiness check runs after the load attempt.
        MaxiAp200NativeBridge.load(log);
        last = PassThruReadinessGate.validateBeforeVehicleTx(ctx, log, providerName, mode, "initialize");
        return PassThruResult.blocked(last);
    }

    @Override
    public PassThruResult<List<VciDevice>> discoverDevices(ConnectionMethod method) {
        // Discovery still records a readiness result but returns an empty list rather than a
        // block.
        last = PassThruReadinessGate.validateBeforeVehicleTx(appContext, log, providerName, mode, "discoverDevices");
        return PassThruResult.ok(Collections.emptyList());
    }

    @Override
    public PassThruResult<Long> openDevice(VciDevice device) {
        last = PassThruReadinessGate.validateBeforeVehicleTx(appContext, log, providerName, mode, "openDevice");
        return PassThruResult.blocked(last);
    }

    @Override
    public PassThruResult<Long> connectChannel(long deviceHandle, ChannelConfig config) {
        last = PassThruReadinessGate.validateBeforeVehicleTx(appContext, log, providerName, mode, "connectChannel");
        return PassThruResult.blocked(last);
    }

    @Override
    public PassThruResult<WriteResult> writeMessages(long channelHandle, List<PassThruMessage> messages, int timeoutMs) {
        last = PassThruReadinessGate.validateBeforeVehicleTx(appContext, log, providerName, mode, "writeMessages");
        return PassThruResult.blocked(last);
    }

    @Override
    public PassThruResult<List<PassThruMessage>> readMessages(long channelHandle, int maxMessages, int timeoutMs) {
        last = PassThruReadinessGate.validateBeforeVehicleTx(appContext, log, providerName, mode, "readMessages");
        return PassThruResult.blocked(last);
    }

    @Override
    public PassThruResult<Long> startMessageFilter(long channelHandle, MessageFilter filter) {
        last = PassThruReadinessGate.validateBeforeVehicleTx(appContext, log, providerName, mode, "startMessageFilter");
        return PassThruResult.blocked(last);
    }

    @Override
    public PassThruResult<Void> stopMessageFilter(long channelHandle, long filterHandle) {
        // Unlike the ELM providers, filter start and stop are gated here and are always refused.
        last = PassThruReadinessGate.validateBeforeVehicleTx(appContext, log, providerName, mode, "stopMessageFilter");
        return PassThruResult.blocked(last);
    }

    @Override
    public PassThruResult<IoctlResult> ioctl(long channelHandle, IoctlRequest request) {
        last = PassThruReadinessGate.validateBeforeVehicleTx(appContext, log, providerName, mode, "ioctl");
        return PassThruResult.blocked(last);
    }

    @Override
    public PassThruResult<Void> disconnectChannel(long channelHandle) {
        // Teardown succeeds without a gate check, so cleanup does not fail after a refused setup.
        return PassThruResult.ok(null);
    }

    @Override
    public PassThruResult<Void> closeDevice(long deviceHandle) {
        return PassThruResult.ok(null);
    }

    @Override
    public PassThruResult<Void> shutdown() {
        return PassThruResult.ok(null);
    }
}
