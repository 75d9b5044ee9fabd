/*
 * Base for providers whose pass-through entry point is absent. Every call from initialize through
 * ioctl builds an ENTRY_POINT_MISSING readiness record from the constructor's fixed fields, logs
 * it and returns it as a blocked result. disconnectChannel, closeDevice and shutdown succeed with
 * no value. Subclasses supply the error code, layer, class, method, descriptor, library,
 * validation status and messages once, and the context is kept only as its application context for
 * logging.
 */
package com.milezo.sdxandroid.passthru;

import android.content.Context;

import java.util.Collections;
import java.util.List;

/**
 * Safe PASS-THRU stub: no vehicle protocol, no VIN/DTC/live/actuator/coding operation.
 */
public abstract class DisabledAndroidPassThru implements AndroidPassThruApi {

    /**
     * Application context of the given context, or null; it is handed to PassThruReadinessLogger
     * on every refused call.
     */
    protected final Context appContext;
    protected final String providerName;
    protected final ConnectionMethod method;
    /**
     * This field and those below are copied unchanged into every readiness record built by
     * blocked().
     */
    protected final PassThruErrorCode blockCode;
    protected final String missingLayer;
    protected final String className;
    protected final String methodName;
    protected final String descriptor;
    protected final String nativeLibrary;
    protected final EntryPointValidationStatus validationStatus;
    protected final String message;
    protected final String correctiveAction;

    protected DisabledAndroidPassThru(
            Context context,
            String providerName,
            ConnectionMethod method,
            PassThruErrorCode blockCode,
            String missingLayer,
            String className,
            String methodName,
            String descriptor,
            String nativeLibrary,
            EntryPointValidationStatus validationStatus,
            String message,
            String correctiveAction
    ) {
        this.appContext = context == null ? null : context.getApplicationContext();
        // Null provider name and method are normalized here because blocked() calls method.name(),
        // which needs a non-null method.
        this.providerName = providerName == null ? "" : providerName;
        this.method = method == null ? ConnectionMethod.AUTOMATIC : method;
        this.blockCode = blockCode;
        this.missingLayer = missingLayer;
        this.className = className;
        this.methodName = methodName;
        this.descriptor = descriptor;
        this.nativeLibrary = nativeLibrary;
        this.validationStatus = validationStatus;
        this.message = message;
        this.correctiveAction = correctiveAction;
    }

    /**
     * Builds, logs and returns the readiness record for one refused operation. The operation name
     * becomes the record's method name only when the preset methodName is empty. ABI is always
     * blank, and physical validation is always flagged as required.
     */
    protected PassThruReadinessResult blocked(String operation) {
        PassThruReadinessResult r = PassThruReadinessResult.builder(providerName, method.name())
                .block(PassThruState.ENTRY_POINT_MISSING, blockCode, message)
                .stage(PassThruState.ENTRY_POINT_MISSING.name())
                .layer(missingLayer)
                .className(className)
                .methodName(methodName.isEmpty() ? operation : methodName)
                .descriptor(descriptor)
                .nativeLibrary(nativeLibrary)
                .abi("")
                .correctiveAction(correctiveAction)
                .validationStatus(validationStatus)
                .physicalValidationRequired(true)
                .build();
        // Logged before returning, so each refused call leaves a log entry even if the caller
        // ignores the result.
        PassThruReadinessLogger.write(appContext, r);
        return r;
    }

    @Override
    public PassThruResult<Void> initialize(Context context) {
        return PassThruResult.blocked(blocked("initialize"));
    }

    @Override
    public PassThruResult<List<VciDevice>> discoverDevices(ConnectionMethod method) {
        return PassThruResult.blocked(blocked("discoverDevices"));
    }

    @Override
    public PassThruResult<Long> openDevice(VciDevice device) {
        return PassThruResult.blocked(blocked("openDevice"));
    }

    @Override
    public PassThruResult<Long> connectChannel(long deviceHandle, ChannelConfig config) {
        return PassThruResult.blocked(blocked("connectChannel"));
    }

    @Override
    public PassThruResult<WriteResult> writeMessages(long channelHandle, List<PassThruMessage> messages, int timeoutMs) {
        return PassThruResult.blocked(blocked("writeMessages"));
    }

    @Override
    public PassThruResult<List<PassThruMessage>> readMessages(long channelHandle, int maxMessages, int timeoutMs) {
        return PassThruResult.blocked(blocked("readMessages"));
    }

    @Override
    public PassThruResult<Long> startMessageFilter(long channelHandle, MessageFilter filter) {
        return PassThruResult.blocked(blocked("startMessageFilter"));
    }

    @Override
    public PassThruResult<Void> stopMessageFilter(long channelHandle, long filterHandle) {
        return PassThruResult.blocked(blocked("stopMessageFilter"));
    }

    @Override
    public PassThruResult<IoctlResult> ioctl(long channelHandle, IoctlRequest request) {
        return PassThruResult.blocked(blocked("ioctl"));
    }

    @Override
    public PassThruResult<Void> disconnectChannel(long channelHandle) {
        // Teardown succeeds without building or logging a record, so cleanup paths can run after
        // any refused setup call.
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

    /**
     * Returns one fixed description string naming the unavailable features, wrapped as a
     * single-element list.
     */
    public List<String> disabledFunctions() {
        return Collections.singletonList(
                "Connect-to-ECU completion, VIN live, DTC, live data, clear, actuators, procedures, coding/programming");
    }
}
