/*
 * Declares the lifecycle a vehicle pass-through provider exposes. A caller initializes, discovers
 * and opens a device, then connects a channel on the returned device handle. It then writes,
 * reads, filters and sends ioctl requests on that channel handle, and finally disconnects, closes
 * and shuts down. Each call wraps its outcome in PassThruResult, so a refused readiness check is
 * reported through the returned value.
 */
package com.milezo.sdxandroid.passthru;

import android.content.Context;

import java.util.List;

/**
 * Gated Android PASSTHRU contract. Implementations must route every vehicle TX through
 * {@link PassThruReadinessGate} (or equivalent evaluators) before writing messages.
 */
public interface AndroidPassThruApi {

    PassThruResult<Void> initialize(Context context);

    PassThruResult<List<VciDevice>> discoverDevices(ConnectionMethod method);

    PassThruResult<Long> openDevice(VciDevice device);

    PassThruResult<Long> connectChannel(long deviceHandle, ChannelConfig config);

    PassThruResult<WriteResult> writeMessages(long channelHandle, List<PassThruMessage> messages, int timeoutMs);

    PassThruResult<List<PassThruMessage>> readMessages(long channelHandle, int maxMessages, int timeoutMs);

    PassThruResult<Long> startMessageFilter(long channelHandle, MessageFilter filter);

    PassThruResult<Void> stopMessageFilter(long channelHandle, long filterHandle);

    PassThruResult<IoctlResult> ioctl(long channelHandle, IoctlRequest request);

    PassThruResult<Void> disconnectChannel(long channelHandle);

    PassThruResult<Void> closeDevice(long deviceHandle);

    PassThruResult<Void> shutdown();
}
