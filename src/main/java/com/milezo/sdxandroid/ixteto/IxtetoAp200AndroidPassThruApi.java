/*
 * Implements AndroidPassThruApi for a "Maxi Diag" Bluetooth adapter. Only discoverDevices and
 * shutdown return ok; every other call, initialize included, returns a blocked result built by
 * PassThruReadinessGate. initialize stores the application context that both discovery and the
 * gate use, so calling discoverDevices first passes a null context to the search. No handles are
 * ever issued, and the handle arguments are ignored.
 */
package com.milezo.sdxandroid.ixteto;

import android.content.Context;

import com.milezo.sdxandroid.passthru.AndroidPassThruApi;
import com.milezo.sdxandroid.passthru.ChannelConfig;
import com.milezo.sdxandroid.passthru.ConnectionMethod;
import com.milezo.sdxandroid.passthru.IoctlRequest;
import com.milezo.sdxandroid.passthru.IoctlResult;
import com.milezo.sdxandroid.passthru.MessageFilter;
import com.milezo.sdxandroid.passthru.PassThruMessage;
import com.milezo.sdxandroid.passthru.PassThruReadinessGate;
import com.milezo.sdxandroid.passthru.PassThruReadinessResult;
import com.milezo.sdxandroid.passthru.PassThruResult;
import com.milezo.sdxandroid.passthru.VciDevice;
import com.milezo.sdxandroid.passthru.WriteResult;

import java.util.ArrayList;
import java.util.List;

/**
 * AndroidPassThruApi wrapper for the AP200 adapter. Discovery reports Bluetooth
 * matches; every other operation stays behind the readiness gate.
 */
public final class IxtetoAp200AndroidPassThruApi implements AndroidPassThruApi {
    /**
     * Null until initialize runs, and set back to null if initialize is given null.
     */
    private Context context;

    @Override
    public PassThruResult<Void> initialize(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
        return blocked("initialize");
    }

    @Override
    public PassThruResult<List<VciDevice>> discoverDevices(ConnectionMethod method) {
        ArrayList<VciDevice> out = new ArrayList<>();
        if (IxtetoAp200Discovery.hasSupportedAdapter(context, true)) {
            out.add(new VciDevice("Maxi Diag", ConnectionMethod.BT, "", "", "Maxi Diag"));
        }
        return PassThruResult.ok(out);
    }

    @Override
    public PassThruResult<Long> openDevice(VciDevice device) { return blocked("openDevice"); }

    @Override
    public PassThruResult<Long> connectChannel(long deviceHandle, ChannelConfig config) { return blocked("connectChannel"); }

    @Override
    public PassThruResult<WriteResult> writeMessages(long channelHandle, List<PassThruMessage> messages, int timeoutMs) {
        return blocked("writeMessages");
    }

    @Override
    public PassThruResult<List<PassThruMessage>> readMessages(long channelHandle, int maxMessages, int timeoutMs) {
        return blocked("readMessages");
    }

    @Override
    public PassThruResult<Long> startMessageFilter(long channelHandle, MessageFilter filter) { return blocked("startMessageFilter"); }

    @Override
    public PassThruResult<Void> stopMessageFilter(long channelHandle, long filterHandle) { return blocked("stopMessageFilter"); }

    @Override
    public PassThruResult<IoctlResult> ioctl(long channelHandle, IoctlRequest request) { return blocked("ioctl"); }

    @Override
    public PassThruResult<Void> disconnectChannel(long channelHandle) { return blocked("disconnectChannel"); }

    @Override
    public PassThruResult<Void> closeDevice(long deviceHandle) { return blocked("closeDevice"); }

    /**
     * Returns ok without clearing the stored context.
     */
    @Override
    public PassThruResult<Void> shutdown() { return PassThruResult.ok(null); }

    /**
     * Each blocked result comes from a fresh gate check with a null second argument, the fixed
     * "Maxi Diag" name, BLE mode and the operation name, so the result shows which call was
     * refused.
     */
    private <T> PassThruResult<T> blocked(String operation) {
        PassThruReadinessResult readiness = PassThruReadinessGate.validateBeforeVehicleTx(
            context,
            null,
            "Maxi Diag",
            VciConnectionMode.BLE,
            operation);
        return PassThruResult.<T>blocked(readiness);
    }
}
