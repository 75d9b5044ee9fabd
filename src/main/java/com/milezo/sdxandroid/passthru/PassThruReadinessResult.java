/*
 * Holds an immutable snapshot of whether vehicle transmit is permitted, built through the nested
 * Builder and then rendered as short status lines, customer text or JSON. Callers start with
 * builder(provider, connectionMethod), mark the outcome with pass() or block(...), add diagnostic
 * detail, and call build(). The constructor turns every string into a trimmed non-null value,
 * copies the three lists into unmodifiable ones, and derives allowed and uiLayer once.
 * engineNotReadyCustomerMessage produces the engine-not-ready text, and shortLine and
 * customerMessage reuse a stored message only when it carries the same markers.
 */
package com.milezo.sdxandroid.passthru;

import com.milezo.sdxandroid.melnovo.engine.MelnovoEngineState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PassThruReadinessResult {
    @Deprecated
    public static final String CHANNEL_ABI_MISSING_DETAIL =
            "Melnovo engine lifecycle incomplete. Need valid service handle via nativeCb_service and proven ServiceInfo jnihdr_open/write/read/close session";
    @Deprecated
    public static final String CHANNEL_ABI_MISSING_RESOLUTION =
            "PassThru/J2534 codes PT-007/014/017/021/023 are NOT applicable (superseded: Melnovo uses engine lifecycle, not J2534). Vehicle TX/RX disabled until engine handle+session verified. Pairing, permissions, or reconnect cannot invent the opaque allocator.";

    /**
     * Points at the same strings as the deprecated constants, so either name yields identical text
     * and changing those constants changes these too.
     */
    public static final String ENGINE_NOT_READY_DETAIL = CHANNEL_ABI_MISSING_DETAIL;
    public static final String ENGINE_NOT_READY_RESOLUTION = CHANNEL_ABI_MISSING_RESOLUTION;

    /**
     * Same text as engineNotReadyCustomerMessage with no engine, so the phase segment is left out.
     */
    public static String channelAbiMissingCustomerMessage(boolean transportReachable) {
        return engineNotReadyCustomerMessage(transportReachable, null);
    }

    public static String engineNotReadyCustomerMessage(
            boolean transportReachable,
            MelnovoEngineState engine
    ) {
        // Builds the optional phase segment from the name of the engine's phase; with a null
        // engine it is empty, so "connected." is followed directly by a space and the detail.
        String phase = engine == null ? "" : " engine phase=" + engine.phase.name() + ".";
        // The leading TRANSPORT_ token and the ENGINE_NOT_READY marker are what shortLine and
        // customerMessage look for before showing a stored message as-is. Example: reachable
        // transport and a null engine give "TRANSPORT_OK / ENGINE_NOT_READY: adapter transport is
        // connected. " then the detail, ". " and the resolution.
        return (transportReachable ? "TRANSPORT_OK" : "TRANSPORT_NOT_CONNECTED")
                + " / ENGINE_NOT_READY: adapter transport is "
                + (transportReachable ? "connected" : "not connected")
                + "." + phase + " "
                + ENGINE_NOT_READY_DETAIL + ". "
                + ENGINE_NOT_READY_RESOLUTION;
    }

    public final boolean vehicleCommunicationVerified;
    public final String provider;
    public final String connectionMethod;
    public final boolean transportReachable;
    public final PassThruState state;
    public final PassThruErrorCode errorCode;
    public final String layer;
    public final String className;
    public final String methodName;
    public final String descriptor;
    public final String nativeLibrary;
    public final String abi;
    public final boolean nativeLibrariesLoaded;
    public final String stage;
    public final String exceptionType;
    public final String nativeErrorCode;
    public final String correctiveAction;
    public final boolean physicalValidationRequired;
    public final EntryPointValidationStatus validationStatus;
    public final String message;
    public final List<String> resolvedConsumers;
    public final List<String> missingContracts;
    public final List<PassThruErrorCode> relatedErrorCodes;
    public final String missingLayer;
    public final String reason;
    public final PassThruErrorCode rootErrorCode;
    public final PassThruErrorCode additionalErrorCode;
    public final String transportStatus;
    public final String channelAbiStatus;
    public final boolean allowed;
    public final PassThruUiLayer uiLayer;

    /**
     * Every String field goes through safe(), so readers can call isEmpty() or contains() without
     * null checks; state and validationStatus also get defaults, while the error-code fields may
     * stay null.
     */
    private PassThruReadinessResult(Builder b) {
        this.vehicleCommunicationVerified = b.vehicleCommunicationVerified;
        this.transportReachable = b.transportReachable;
        this.nativeLibrariesLoaded = b.nativeLibrariesLoaded;
        this.provider = safe(b.provider);
        this.connectionMethod = safe(b.connectionMethod);
        this.state = b.state == null ? PassThruState.BLOCKED : b.state;
        this.errorCode = b.errorCode;
        this.layer = safe(b.layer);
        this.className = safe(b.className);
        this.methodName = safe(b.methodName);
        this.descriptor = safe(b.descriptor);
        this.nativeLibrary = safe(b.nativeLibrary);
        this.abi = safe(b.abi);
        this.stage = safe(b.stage);
        this.exceptionType = safe(b.exceptionType);
        this.nativeErrorCode = safe(b.nativeErrorCode);
        this.correctiveAction = safe(b.correctiveAction);
        this.physicalValidationRequired = b.physicalValidationRequired;
        this.validationStatus = b.validationStatus == null ? EntryPointValidationStatus.NOT_FOUND : b.validationStatus;
        this.message = safe(b.message);
        // Copying the builder's lists detaches the result: refilling the builder and building
        // again leaves results already built unchanged.
        this.resolvedConsumers = Collections.unmodifiableList(new ArrayList<>(b.resolvedConsumers));
        this.missingContracts = Collections.unmodifiableList(new ArrayList<>(b.missingContracts));
        this.relatedErrorCodes = Collections.unmodifiableList(new ArrayList<>(b.relatedErrorCodes));
        this.missingLayer = safe(b.missingLayer);
        this.reason = safe(b.reason);
        this.rootErrorCode = b.rootErrorCode;
        this.additionalErrorCode = b.additionalErrorCode;
        this.transportStatus = safe(b.transportStatus);
        this.channelAbiStatus = safe(b.channelAbiStatus);
        // Vehicle TX needs all three conditions. Example: block(state, code, msg) followed by
        // pass() restores the verified flag and state but keeps the non-null errorCode, so allowed
        // is false; pass() followed by block(...) clears the verified flag, so allowed is also
        // false.
        this.allowed = vehicleCommunicationVerified && state == PassThruState.VEHICLE_COMMUNICATION_VERIFIED
                && errorCode == null;
        // Reachable transport without verification pins the UI at TRANSPORT_CONNECTED whatever the
        // state: a DEVICE_OPEN state that fromState maps to PASSTHRU_INITIALIZED still shows
        // Transport connected. Otherwise the layer comes from the state, and the BLOCKED default
        // maps to ADAPTER_DISCOVERED.
        this.uiLayer = transportReachable && !vehicleCommunicationVerified
                ? PassThruUiLayer.TRANSPORT_CONNECTED
                : PassThruUiLayer.fromState(state);
    }

    public boolean allowsVehicleTx() {
        return allowed;
    }

    /**
     * Returns this same instance, not a copy.
     */
    public PassThruReadinessResult failure() {
        return this;
    }

    /**
     * Prefixes provider and connection method to one of three texts, checked in the same order as
     * customerMessage: verified, engine not ready, or generic bridge not ready.
     */
    public String shortLine() {
        if (allowsVehicleTx()) {
            return provider + " " + connectionMethod + " vehicle communication verified.";
        }
        if (isChannelAbiMissing()) {
            // A stored message is reused only if it looks like engineNotReadyCustomerMessage
            // output, which keeps any engine phase it recorded; otherwise the text is rebuilt from
            // transportReachable alone, without a phase.
            String detail = !message.isEmpty() && message.contains("ENGINE_NOT_READY")
                    && (message.contains("TRANSPORT_") || message.contains("engine phase="))
                    ? message
                    : channelAbiMissingCustomerMessage(transportReachable);
            return provider + " " + connectionMethod + " " + detail;
        }
            // An empty message ends the line with a full stop; a non-empty message is appended
            // after a colon.
            return provider + " " + connectionMethod + " diagnostics bridge not ready"
                    + (message.isEmpty() ? "." : ": " + message);
    }

    /**
     * A single match on status, stage or missing-layer name, exact or by prefix, marks the result
     * as engine not ready. It ignores allowed, so shortLine, customerMessage and describe check
     * allowsVehicleTx first.
     */
    public boolean isChannelAbiMissing() {
        return "CHANNEL_ABI_MISSING".equals(channelAbiStatus)
                || "ENGINE_NOT_READY".equals(channelAbiStatus)
                || "CHANNEL_ABI_MISSING".equals(stage)
                || "ENGINE_NOT_READY".equals(stage)
                || "NATIVE_DEVICE_CHANNEL_WRITE_READ_ABI".equals(missingLayer)
                || "RAW_DIAGNOSTIC_DEVICE_CHANNEL_WRITE_READ_ABI".equals(missingLayer)
                || "SERVICE_CREATION_CONTRACT".equals(missingLayer)
                || "MELNOVO_ENGINE_STAGE".equals(missingLayer)
                || (missingLayer != null && missingLayer.startsWith("SERVICE_CREATION_CONTRACT"))
                || (missingLayer != null && missingLayer.startsWith("MELNOVO_ENGINE"));
    }

    /**
     * Unlike shortLine, this adds no provider prefix, and the generic branch appends the error
     * code in parentheses; an empty message with a code gives "Diagnostic protocol bridge is
     * unavailable. (" plus the code plus ")".
     */
    public String customerMessage() {
        if (allowsVehicleTx()) {
            return "Connected";
        }
        if (isChannelAbiMissing()) {
            if (!message.isEmpty() && message.contains("ENGINE_NOT_READY")
                    && (message.contains("TRANSPORT_") || message.contains("engine phase="))) {
                return message;
            }
            return channelAbiMissingCustomerMessage(transportReachable);
        }
        return (message.isEmpty() ? "Diagnostic protocol bridge is unavailable." : message)
                + (errorCode == null ? "" : " (" + errorCode.code + ")");
    }

    /**
     * Writes every field under a fixed key. An empty descriptor, transportStatus or
     * channelAbiStatus and any null error code become JSON null, while other empty strings stay
     * "". errorCode is written twice, as errorCode and primaryErrorCode, and allowed twice, as
     * allowed and vehicleTxAllowed. If a put throws, the catch returns the object holding only the
     * keys added before the failure.
     */
    public JSONObject toJson() {
        JSONObject value = new JSONObject();
        try {
            value.put("provider", provider);
            value.put("connectionMethod", connectionMethod);
            value.put("state", state.name());
            value.put("uiLayer", uiLayer.name());
            value.put("stage", stage);
            value.put("layer", layer);
            value.put("class", className);
            value.put("method", methodName);
            value.put("descriptor", descriptor.isEmpty() ? JSONObject.NULL : descriptor);
            value.put("nativeLibrary", nativeLibrary);
            value.put("abi", abi);
            value.put("transportReachable", transportReachable);
            value.put("nativeLibrariesLoaded", nativeLibrariesLoaded);
            value.put("allowed", allowed);
            value.put("status", allowed ? "PASS" : "BLOCKED");
            value.put("errorCode", errorCode == null ? JSONObject.NULL : errorCode.code);
            value.put("errorLabel", errorCode == null ? JSONObject.NULL : errorCode.label);
            value.put("primaryErrorCode", errorCode == null ? JSONObject.NULL : errorCode.code);
            value.put("rootErrorCode", rootErrorCode == null ? JSONObject.NULL : rootErrorCode.code);
            value.put("message", message);
            value.put("exceptionType", exceptionType);
            value.put("nativeErrorCode", nativeErrorCode);
            value.put("correctiveAction", correctiveAction);
            value.put("physicalValidationRequired", physicalValidationRequired);
            value.put("validationStatus", validationStatus.name());
            JSONArray consumers = new JSONArray();
            for (String item : resolvedConsumers) {
                consumers.put(item);
            }
            value.put("resolvedConsumers", consumers);
            JSONArray missing = new JSONArray();
            for (String item : missingContracts) {
                missing.put(item);
            }
            value.put("missingContracts", missing);
            JSONArray related = new JSONArray();
            for (PassThruErrorCode item : relatedErrorCodes) {
                related.put(item.code);
            }
            value.put("relatedErrorCodes", related);
            JSONArray missingLayers = new JSONArray();
            // Pairs contracts with related codes by index and stops at the shorter list. Example:
            // three missing contracts and two codes give two entries, and the third contract
            // appears only in missingContracts.
            int pairs = Math.min(missingContracts.size(), relatedErrorCodes.size());
            for (int i = 0; i < pairs; i++) {
                PassThruErrorCode code = relatedErrorCodes.get(i);
                JSONObject entry = new JSONObject();
                entry.put("errorCode", code.code);
                entry.put("errorLabel", code.label);
                entry.put("layer", missingContracts.get(i));
                entry.put("status", "NOT_FOUND");
                missingLayers.put(entry);
            }
            value.put("missingLayers", missingLayers);
            value.put("missingLayer", missingLayer);
            value.put("reason", reason);
            value.put("additionalErrorCode", additionalErrorCode == null ? JSONObject.NULL : additionalErrorCode.code);
            value.put("transportStatus", transportStatus.isEmpty() ? JSONObject.NULL : transportStatus);
            value.put("channelAbiStatus", channelAbiStatus.isEmpty() ? JSONObject.NULL : channelAbiStatus);
            value.put("vehicleTxAllowed", allowed);
            value.put("vehicleCommunicationVerified", vehicleCommunicationVerified);
        } catch (Exception ignored) {
        }
        return value;
    }

    public static Builder builder(String provider, String connectionMethod) {
        return new Builder(provider, connectionMethod);
    }

    /**
     * Maps null to "" and trims, so the result's string fields are never null and input that is
     * only whitespace counts as empty.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Mutable and without locking; build() can be called repeatedly, and each call takes a fresh
     * snapshot.
     */
    public static final class Builder {
        private boolean vehicleCommunicationVerified;
        private boolean transportReachable;
        private boolean nativeLibrariesLoaded;
        private String provider;
        private String connectionMethod;
        private PassThruState state;
        private PassThruErrorCode errorCode;
        private String layer;
        private String className;
        private String methodName;
        private String descriptor;
        private String nativeLibrary;
        private String abi;
        private String stage;
        private String exceptionType;
        private String nativeErrorCode;
        private String correctiveAction;
        /**
         * Defaults to true, so results report physical validation as required unless a caller
         * turns it off.
         */
        private boolean physicalValidationRequired = true;
        private EntryPointValidationStatus validationStatus;
        private String message;
        private final ArrayList<String> resolvedConsumers = new ArrayList<>();
        private final ArrayList<String> missingContracts = new ArrayList<>();
        private final ArrayList<PassThruErrorCode> relatedErrorCodes = new ArrayList<>();
        private String missingLayer;
        private String reason;
        private PassThruErrorCode rootErrorCode;
        private PassThruErrorCode additionalErrorCode;
        private String transportStatus;
        private String channelAbiStatus;

        /**
         * Stores provider and connectionMethod as given; trimming and null handling happen in the
         * result constructor.
         */
        private Builder(String provider, String connectionMethod) {
            this.provider = provider;
            this.connectionMethod = connectionMethod;
        }

        /**
         * Sets the verified flag, transport reachability, the verified state and
         * CONFIRMED_RUNTIME, but leaves errorCode as it was, so a code set by an earlier
         * block(...) still keeps allowed false.
         */
        public Builder pass() {
            this.vehicleCommunicationVerified = true;
            this.transportReachable = true;
            this.state = PassThruState.VEHICLE_COMMUNICATION_VERIFIED;
            this.validationStatus = EntryPointValidationStatus.CONFIRMED_RUNTIME;
            return this;
        }

        /**
         * Clears the verified flag but leaves transportReachable as it was; that flag, not state,
         * decides whether the UI shows Transport connected.
         */
        public Builder block(PassThruState state, PassThruErrorCode code, String message) {
            this.vehicleCommunicationVerified = false;
            this.state = state;
            this.errorCode = code;
            this.message = message;
            return this;
        }

        public Builder layer(String value) {
            this.layer = value;
            return this;
        }

        public Builder className(String value) {
            this.className = value;
            return this;
        }

        public Builder methodName(String value) {
            this.methodName = value;
            return this;
        }

        public Builder descriptor(String value) {
            this.descriptor = value;
            return this;
        }

        public Builder nativeLibrary(String value) {
            this.nativeLibrary = value;
            return this;
        }

        public Builder abi(String value) {
            this.abi = value;
            return this;
        }

        public Builder stage(String value) {
            this.stage = value;
            return this;
        }

        public Builder exceptionType(String value) {
            this.exceptionType = value;
            return this;
        }

        public Builder nativeErrorCode(String value) {
            this.nativeErrorCode = value;
            return this;
        }

        public Builder correctiveAction(String value) {
            this.correctiveAction = value;
            return this;
        }

        public Builder physicalValidationRequired(boolean value) {
            this.physicalValidationRequired = value;
            return this;
        }

        public Builder validationStatus(EntryPointValidationStatus value) {
            this.validationStatus = value;
            return this;
        }

        public Builder message(String value) {
            this.message = value;
            return this;
        }

        public Builder transportReachable(boolean value) {
            this.transportReachable = value;
            return this;
        }

        public Builder nativeLibrariesLoaded(boolean value) {
            this.nativeLibrariesLoaded = value;
            return this;
        }

        /**
         * Replaces rather than appends: the list is cleared first, a null array leaves it empty,
         * and entries that are null or blank after trimming are dropped.
         */
        public Builder resolvedConsumers(String... values) {
            this.resolvedConsumers.clear();
            if (values != null) {
                for (String value : values) {
                    String clean = safe(value);
                    if (!clean.isEmpty()) this.resolvedConsumers.add(clean);
                }
            }
            return this;
        }

        public Builder missingContracts(String... values) {
            this.missingContracts.clear();
            if (values != null) {
                for (String value : values) {
                    String clean = safe(value);
                    if (!clean.isEmpty()) this.missingContracts.add(clean);
                }
            }
            return this;
        }

        /**
         * Also replaces the list and skips null codes, so toJson can read item.code directly; each
         * skipped code moves the later codes one index off from their entries in missingContracts.
         */
        public Builder relatedErrorCodes(PassThruErrorCode... values) {
            this.relatedErrorCodes.clear();
            if (values != null) {
                for (PassThruErrorCode value : values) {
                    if (value != null) this.relatedErrorCodes.add(value);
                }
            }
            return this;
        }

        public Builder missingLayer(String value) {
            this.missingLayer = value;
            return this;
        }

        public Builder reason(String value) {
            this.reason = value;
            return this;
        }

        public Builder rootErrorCode(PassThruErrorCode value) {
            this.rootErrorCode = value;
            return this;
        }

        public Builder additionalErrorCode(PassThruErrorCode value) {
            this.additionalErrorCode = value;
            return this;
        }

        public Builder transportStatus(String value) {
            this.transportStatus = value;
            return this;
        }

        public Builder channelAbiStatus(String value) {
            this.channelAbiStatus = value;
            return this;
        }

        public PassThruReadinessResult build() {
            return new PassThruReadinessResult(this);
        }
    }
}
