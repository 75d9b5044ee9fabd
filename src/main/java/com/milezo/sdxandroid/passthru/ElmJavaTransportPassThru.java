/*
 * Stateless pass-through adapter for an ELM Java transport. Before initialize, open, channel
 * connect, write, read and ioctl, it calls PassThruReadinessGate.requireVehicleCommunication and
 * returns the gate's result as blocked when that result is not allowed. Allowed calls return fixed
 * values: handle 1, an empty read list, and an ioctl with status 0. Discovery, filters and
 * teardown succeed without a check. No handles or session flag are kept, so the gate judges each
 * call on its own.
 */
package com.milezo.sdxandroid.passthru;

import android.content.Context;

import com.milezo.sdxandroid.ixteto.VciConnectionMode;

import java.util.Collections;
import java.util.List;

/**
 * ELM327 / OBD-II Java transport adapter, gated on vehicle communication readiness.
 */
public final class ElmJavaTransportPassThru implements AndroidPassThruApi {

    private final android.content.Context appContext;
    private final String providerName;
    private final ConnectionMethod method;
    private final PassThruProviderKind kind;

    public ElmJavaTransportPassThru(
            android.content.Context context,
            String providerName,
            ConnectionMethod method,
            PassThruProviderKind kind
    ) {
        this.appContext = context == null ? null : context.getApplicationContext();
        this.providerName = providerName == null ? "" : providerName;
        // A null method becomes BT and a null kind becomes ELM327_CLASSIC; kind is only read by
        // kind() and does not affect gating.
        this.method = method == null ? ConnectionMethod.BT : method;
        this.kind = kind == null ? PassThruProviderKind.ELM327_CLASSIC : kind;
    }

    /**
     * BLE and WIFI map to the same VciConnectionMode, and every other method, including USB and
     * AUTOMATIC, is checked as Bluetooth classic. The log argument is passed as null.
     */
    private PassThruReadinessResult readiness(String operation) {
        return PassThruReadinessGate.requireVehicleCommunication(
                appContext,
                null,
                providerName,
                method == ConnectionMethod.BLE ? VciConnectionMode.BLE :
                        (method == ConnectionMethod.WIFI ? VciConnectionMode.WIFI : VciConnectionMode.BLUETOOTH_CLASSIC),
                operation
        );
    }

    @Override
    public PassThruResult<Void> initialize(Context context) {
        PassThruReadinessResult r = readiness("initialize");
        return r.allowed ? PassThruResult.ok(null) : PassThruResult.blocked(r);
    }

    @Override
    public PassThruResult<List<VciDevice>> discoverDevices(ConnectionMethod method) {
        // Discovery returns an empty list without consulting the gate.
        return PassThruResult.ok(Collections.emptyList());
    }

    @Override
    public PassThruResult<Long> openDevice(VciDevice device) {
        PassThruReadinessResult r = readiness("openDevice");
        return r.allowed ? PassThruResult.ok(1L) : PassThruResult.blocked(r);
    }

    @Override
    public PassThruResult<Long> connectChannel(long deviceHandle, ChannelConfig config) {
        PassThruReadinessResult r = readiness("connectChannel");
        return r.allowed ? PassThruResult.ok(1L) : PassThruResult.blocked(r);
    }

    @Override
    public PassThruResult<WriteResult> writeMessages(long channelHandle, List<PassThruMessage> messages, int timeoutMs) {
        PassThruReadinessResult r = readiness("writeMessages");
        if (!r.allowed) {
            return PassThruResult.blocked(r);
        }
        // n is the message count (0 for null), reported as the first two WriteResult values with 0
        // as the third.
        int n = messages == null ? 0 : messages.size();
        return PassThruResult.ok(new WriteResult(n, n, 0));
    }

    @Override
    public PassThruResult<List<PassThruMessage>> readMessages(long channelHandle, int maxMessages, int timeoutMs) {
        PassThruReadinessResult r = readiness("readMessages");
        return r.allowed
                ? PassThruResult.ok(Collections.<PassThruMessage>emptyList())
                : PassThruResult.blocked(r);
    }

    @Override
    public PassThruResult<Long> startMessageFilter(long channelHandle, MessageFilter filter) {
        // Filter start returns handle 0 without a gate check, whereas Elm327JavaPassThruProvider
        // returns 1.
        return PassThruResult.ok(0L);
    }

    @Override
    public PassThruResult<Void> stopMessageFilter(long channelHandle, long filterHandle) {
        return PassThruResult.ok(null);
    }

    @Override
    public PassThruResult<IoctlResult> ioctl(long channelHandle, IoctlRequest request) {
        PassThruReadinessResult r = readiness("ioctl");
        return r.allowed ? PassThruResult.ok(new IoctlResult(0, new byte[0])) : PassThruResult.blocked(r);
    }

    @Override
    public PassThruResult<Void> disconnectChannel(long channelHandle) {
        // Teardown succeeds unconditionally because no handles or session state are held.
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

    public PassThruProviderKind kind() {
        return kind;
    }
}
