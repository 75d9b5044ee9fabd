/*
 * Decides, for a provider name and connection mode, whether vehicle transmission may go ahead, and
 * records why in a PassThruReadinessResult. Every public check funnels into
 * requireVehicleCommunication. It turns the mode into a ConnectionMethod, picks a provider kind,
 * runs the matching validator, writes the result through PassThruReadinessLogger, caches it and
 * echoes the customer message into the TxRxLog. Validators check the device ABI and packaged
 * native libraries, load native code, and inspect reflection, ELM flags or engine state; most
 * failures go through the shared block() builder. Three static concurrent maps keyed
 * "provider|MODE" hold the last result, the ELM verification flags and transport reachability, so
 * callers must record verification before a check can pass.
 */
package com.milezo.sdxandroid.passthru;

import android.content.Context;
import android.os.Build;

import com.ixteto.mobvdt200.jnilibs.vci.VciForJni;
import com.milezo.sdxandroid.ixteto.VciConnectionMode;
import com.milezo.sdxandroid.melnovo.MelnovoNativeBridge;
import com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge;
import com.milezo.sdxandroid.melnovo.engine.MelnovoEnginePhase;
import com.milezo.sdxandroid.melnovo.engine.MelnovoEngineState;
import com.milezo.sdxandroid.transport.TxRxLog;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipFile;

/**
 * Quality gate before vehicle communication.
 */
public final class PassThruReadinessGate {

    /**
     * The single ABI accepted by supportsArm64, and the folder searched inside the APK, as in
     * "lib/arm64-v8a/libj2534.so"; it does not follow the device's primary ABI.
     */
    private static final String ABI = "arm64-v8a";

    /** Operator message — no false Pass-Thru readiness. */
    public static final String DISABLED_INCOMPLETE =
            "ENGINE_NOT_READY: Melnovo engine lifecycle incomplete. "
            + "Need valid service handle via nativeCb_service and proven ServiceInfo jnihdr_open/write/read/close session. "
            + "PassThru/J2534 codes PT-007/014/017/021/023 are NOT applicable (superseded: Melnovo uses engine lifecycle, not J2534). "
            + "Vehicle TX/RX disabled until engine handle+session verified. "
            + "Pairing, permissions, or reconnect cannot invent the opaque allocator.";

    /**
     * Holds the most recent result per key, written only by requireVehicleCommunication and read
     * by lastResult; each gate call overwrites the previous entry for its key, and
     * ConcurrentHashMap lets threads update it without outside locking.
     */
    private static final ConcurrentHashMap<String, PassThruReadinessResult> LAST =
            new ConcurrentHashMap<>();

    /** ELM327 providers only: set true after a verified adapter session. */
    private static final ConcurrentHashMap<String, Boolean> ELM_VERIFIED = new ConcurrentHashMap<>();
    /**
     * Stores only true entries: markTransportReachable(false) removes the key, so an absent key
     * means not reachable.
     */
    private static final ConcurrentHashMap<String, Boolean> TRANSPORT_REACHABLE = new ConcurrentHashMap<>();

    /**
     * Static-only holder; it is never instantiated.
     */
    private PassThruReadinessGate() {
    }

    /**
     * Every other public check except lastResult and the mark/clear/query helpers ends here, so
     * each call both decides and leaves a trace: a logger entry, a cached result and, when log is
     * non-null, a "PASS_THRU" line in the TxRxLog.
     */
    public static PassThruReadinessResult requireVehicleCommunication(
            Context context,
            TxRxLog log,
            String providerName,
            VciConnectionMode connectionMode,
            String operation
    ) {
        // Evaluation happens before any recording, so the logger, the cache and the TxRxLog all
        // see the same result object.
        PassThruReadinessResult result = evaluate(context, log, providerName, connectionMode, operation);
        PassThruReadinessLogger.write(context, result);
        // Uses the same key as lastResult, so lastResult for this provider and mode returns
        // exactly this result until the next call.
        LAST.put(key(providerName, connectionMode), result);
        if (log != null) {
            log.add("PASS_THRU", result.customerMessage());
        }
        return result;
    }

    /**
     * This overload never sets an ELM flag, so an ELM route passes here only if
     * markElmVehicleVerified or the six-argument overload set the flag earlier.
     */
    public static PassThruReadinessResult validateBeforeVehicleTx(
            Context context,
            TxRxLog log,
            String providerName,
            VciConnectionMode connectionMode,
            String operation
    ) {
        return validateBeforeVehicleTx(context, log, providerName, connectionMode, operation, false);
    }

    /**
     * Strict gate before vehicle TX.
     * <p>
     * When {@code elmSessionVerifiedForVehicleTx} is true, the ELM session is marked verified
     * before readiness is evaluated.
     */
    public static PassThruReadinessResult validateBeforeVehicleTx(
            Context context,
            TxRxLog log,
            String providerName,
            VciConnectionMode connectionMode,
            String operation,
            boolean elmSessionVerifiedForVehicleTx
    ) {
        // The flag is set before evaluation so this same call can pass; it is only ever set to
        // true here and stays set for later calls until it is cleared or overwritten with false.
        if (elmSessionVerifiedForVehicleTx) {
            markElmVehicleVerified(providerName, connectionMode, true);
        }
        return requireVehicleCommunication(context, log, providerName, connectionMode, operation);
    }

    /**
     * Runs the full path, including logging and caching, and reduces it to the result's
     * allowsVehicleTx().
     */
    public static boolean allowsVehicleTx(
            Context context,
            TxRxLog log,
            String providerName,
            VciConnectionMode connectionMode,
            String operation
    ) {
        return validateBeforeVehicleTx(context, log, providerName, connectionMode, operation).allowsVehicleTx();
    }

    /** Returns a blocked result when vehicle communication is not allowed, otherwise ok. */
    public static DiagnosticResult<Void> requireOrBlock(
            Context context,
            TxRxLog log,
            String providerName,
            VciConnectionMode connectionMode,
            String operation
    ) {
        PassThruReadinessResult result = requireVehicleCommunication(
                context, log, providerName, connectionMode, operation
        );
        // A blocked readiness result becomes DiagnosticResult.blocked carrying result.failure();
        // an allowed one becomes ok with a null payload.
        if (!result.allowed) {
            return DiagnosticResult.blocked(result.failure());
        }
        return DiagnosticResult.ok(null);
    }

    /**
     * Returns null when no gate call has run for the key; a null mode keys as "AUTO" while
     * VciConnectionMode.AUTOMATIC keys as "AUTOMATIC", so the two look up separate entries.
     */
    public static PassThruReadinessResult lastResult(String providerName, VciConnectionMode connectionMode) {
        return LAST.get(key(providerName, connectionMode));
    }

    /**
     * Records whether the transport for this provider/mode is reachable; this alone is not
     * vehicle communication.
     */
    public static void markTransportReachable(String providerName, VciConnectionMode connectionMode, boolean reachable) {
        // The key uses the trimmed provider name, so " OBD " and "OBD" share one entry.
        String key = key(providerName, connectionMode);
        if (reachable) {
            TRANSPORT_REACHABLE.put(key, true);
        } else {
            TRANSPORT_REACHABLE.remove(key);
        }
    }

    public static boolean isTransportReachable(String providerName, VciConnectionMode connectionMode) {
        // A missing key gives null, which Boolean.TRUE.equals turns into false.
        return Boolean.TRUE.equals(TRANSPORT_REACHABLE.get(key(providerName, connectionMode)));
    }

    /** Call after ELM327 init over RFCOMM/BLE — not for Ixteto/Melnovo. */
    public static void markElmVehicleVerified(String providerName, VciConnectionMode connectionMode, boolean verified) {
        // False is stored as given; both lookups in isElmVehicleVerified need an explicit true, so
        // a stored false acts like no entry, except that it also blocks nothing found by the
        // prefix scan.
        ELM_VERIFIED.put(key(providerName, connectionMode), verified);
    }

    /** True if a matching provider/mode was verified, or any ELM session for this provider was verified. */
    public static boolean isElmVehicleVerified(String providerName, VciConnectionMode connectionMode) {
        // The exact key is tried first; with exact null or false, any true entry under the same
        // provider passes. Example: "OBD|BLE" is true and the query is ("OBD", USB): the exact
        // "OBD|USB" is null, the prefix "OBD|" matches "OBD|BLE", and the result is true.
        Boolean exact = ELM_VERIFIED.get(key(providerName, connectionMode));
        if (exact != null && exact) {
            return true;
        }
        // The trailing "|" keeps the scan to this provider, so prefix "OBD|" does not match
        // "OBD2|BLE".
        String prefix = safe(providerName) + "|";
        for (Map.Entry<String, Boolean> e : ELM_VERIFIED.entrySet()) {
            if (e.getKey() != null && e.getKey().startsWith(prefix) && Boolean.TRUE.equals(e.getValue())) {
                return true;
            }
        }
        return false;
    }

    /** Clears verification for a provider. */
    public static void clearElmVehicleVerified(String providerName, VciConnectionMode connectionMode) {
        // Removes the exact key, then every key under the same provider prefix, so the mode
        // argument does not narrow the clear: clearing ("OBD", BLE) also drops "OBD|USB". Matching
        // keys are collected first and removed afterwards.
        ELM_VERIFIED.remove(key(providerName, connectionMode));
        String prefix = safe(providerName) + "|";
        ArrayList<String> remove = new ArrayList<>();
        for (String k : ELM_VERIFIED.keySet()) {
            if (k != null && k.startsWith(prefix)) {
                remove.add(k);
            }
        }
        for (String k : remove) {
            ELM_VERIFIED.remove(k);
        }
    }

    private static PassThruReadinessResult evaluate(
            Context context,
            TxRxLog log,
            String providerName,
            VciConnectionMode connectionMode,
            String operation
    ) {
        // A null mode becomes USB here, and the provider kind is chosen from the name together
        // with this derived method, not from the raw mode.
        ConnectionMethod method = toConnectionMethod(connectionMode);
        PassThruProviderKind kind = PassThruProviderKind.fromProviderAndMode(providerName, method);

        switch (kind) {
            case ELM327_CLASSIC:
                return validateElmClassic(context, providerName, method, operation);
            case ELM327_BLE:
                return validateElmBle(context, providerName, method, operation);
            case IXTETO_AP200:
                return validateIxtetoAp200(context, providerName, method, operation);
            case MELNOVO:
                return validateMelnovo(context, log, providerName, method, connectionMode, operation);
            default:
                // Any other kind blocks with ENTRY_POINT_MISSING and PT_005, with empty class,
                // method and descriptor fields.
                return block(safe(providerName), method.name(), PassThruState.ENTRY_POINT_MISSING,
                        PassThruErrorCode.PT_005, "PROVIDER", "", operation, "", "",
                        currentAbi(), "Selected VCI is not ready.",
                        "Select a supported VCI and try Detect again.",
                        EntryPointValidationStatus.NOT_FOUND, null);
        }
    }

    private static PassThruReadinessResult validateMelnovo(
            Context context,
            TxRxLog log,
            String providerName,
            ConnectionMethod method,
            VciConnectionMode connectionMode,
            String operation
    ) {
        // The checks run in a fixed order and each failure returns early: ABI, library files,
        // native load, engine snapshot, then session flag. Native loading is never tried when a
        // library file is absent.
        String provider = safe(providerName);
        String methodName = method.name();

        // Reachability only changes the status text below. The pass/block decision for Melnovo
        // depends on the engine session alone.
        boolean transportReachable = isTransportReachable(providerName, connectionMode);

        // Passes if arm64-v8a appears anywhere in the supported list; the block reports the ABI
        // constant rather than the device ABI.
        if (!supportsArm64()) {
            return block(provider, methodName, PassThruState.NOT_INSTALLED,
                    PassThruErrorCode.PT_002, "NATIVE_ABI", "", "", "", "",
                    ABI, "This Android device is not supported for this VCI route.",
                    "Use a supported 64-bit Android device for this VCI.",
                    EntryPointValidationStatus.CONFIRMED_STATIC, null);
        }

        // Reports only the first missing name in argument order: with sm2lib present and plxlib
        // absent, missing is "libcom.melnovo.plxlib.so", and the later two are not checked.
        String missing = missingNativeLibrary(context,
                "libcom.melnovo.sm2lib.so",
                "libcom.melnovo.plxlib.so",
                "libcom.melnovo.hklib.so",
                "libcom.melnovo.smandroid.so");
        if (!missing.isEmpty()) {
            return block(provider, methodName, PassThruState.NOT_INSTALLED,
                    PassThruErrorCode.PT_003, "NATIVE_LIBRARY", "", "", "", missing,
                    currentAbi(), "VCI driver is not available in this installed app build.",
                    "Install the updated app package and try again.",
                    EntryPointValidationStatus.CONFIRMED_STATIC, null);
        }

        // Reached only after all four files were found as extracted files or APK entries.
        boolean loaded = MelnovoNativeBridge.ensureLoaded(log, provider, methodName);
        if (!loaded) {
            return block(provider, methodName, PassThruState.LIBRARIES_LOADING,
                    PassThruErrorCode.PT_004, "NATIVE_LIBRARY",
                    "com.milezo.sdxandroid.melnovo.MelnovoNativeBridge", "ensureLoaded",
                    "(TxRxLog,String,String)Z",
                    "libcom.melnovo.sm2lib.so", currentAbi(), "VCI driver could not start on this Android device.",
                    "Restart the app, reconnect the VCI, and try again.",
                    EntryPointValidationStatus.CONFIRMED_RUNTIME, null);
        }

        // The snapshot is used only by this method. If it says libraries are not loaded, a rebuilt
        // copy marks them loaded, because ensureLoaded just returned true, and moves IDLE to
        // BOOTSTRAP. Both phases map to LIBRARIES_LOADED, so only the stage name and shortLine()
        // change.
        MelnovoEngineState engine = MelnovoEngineBridge.snapshot();
        if (!engine.librariesLoaded) {
            engine = engine.toBuilder()
                    .librariesLoaded(true)
                    .phase(engine.phase == MelnovoEnginePhase.IDLE
                            ? MelnovoEnginePhase.BOOTSTRAP : engine.phase)
                    .build();
        }

        // This flag alone decides pass or block for this route; transport reachability and engine
        // phase affect only the text and state of the result.
        boolean sessionVerified = MelnovoEngineBridge.isSessionVerified();

        String transportStatus = "TRANSPORT_OK";

        if (sessionVerified) {
            // Pass result: the descriptor shows the handle in hex, so serviceHandle 255 gives
            // "servicePtr=0xff". The rebuilt engine copy supplies serviceHandle, and no physical
            // validation is required.
            return PassThruReadinessResult.builder(provider, methodName)
                    .pass()
                    .stage(MelnovoEnginePhase.SESSION_VERIFIED.name())
                    .layer("MELNOVO_ENGINE")
                    .className("com.melnovo.ServiceInfo")
                    .methodName("jnihdr_open/write/read/close")
                    .descriptor("servicePtr=0x" + Long.toHexString(engine.serviceHandle) +
                            "; SESSION_VERIFIED unlocks typed Melnovo DTC, live-data, table, and action services.")
                    .nativeLibrary("libcom.melnovo.smandroid.so")
                    .abi(currentAbi())
                    .validationStatus(EntryPointValidationStatus.CONFIRMED_RUNTIME)
                    .physicalValidationRequired(false)
                    .transportReachable(transportReachable)
                    .nativeLibrariesLoaded(true)
                    .transportStatus(transportReachable ? "TRANSPORT_OK" : "TRANSPORT_NOT_CONNECTED")
                    .channelAbiStatus("ENGINE_SESSION_VERIFIED_SERVICE_ONLY")
                    .message("Melnovo engine handle+session verified for service ops (not raw sendAndReceive).")
                    .correctiveAction("SESSION_VERIFIED unlocks typed Melnovo DTC, live-data, table, and action services.")
                    .build();
        }

        // Recomputed for the blocked result; the value set before the session check is not used on
        // either return.
        transportStatus = transportReachable ? "TRANSPORT_OK" : "TRANSPORT_NOT_CONNECTED";
        // Uses the engine's own blocker text when it has one, otherwise a fixed explanation;
        // blocker and detail are expected to be non-null because isEmpty is called on them.
        String blocker = engine.blocker.isEmpty()
                ? "Opaque service allocator is inside native; requires full menu orchestration "
                + "(nativeCb_doMenuActivityCheckQuickSettings \u2192 jniOnMenuItemSelected \u2192 nativeCb_service). "
                + "No exported CreateService JNI exists. Do not fabricate servicePtr."
                : engine.blocker;
        // The engine phase chooses the reported PassThruState; for example, SERVICE_OPEN is
        // reported as CHANNEL_CONNECTED.
        PassThruState blockedState = mapEnginePhaseToState(engine.phase);
        // Blocks with PT_016 as both code and root error code. The reason joins phase, blocker and
        // optional detail. Example: phase MENU_ORCHESTRATION, blocker "B", empty detail gives
        // "Engine phase=MENU_ORCHESTRATION. B."; detail "d" appends " detail=d".
        return PassThruReadinessResult.builder(provider, methodName)
                .block(blockedState, PassThruErrorCode.PT_016,
                        PassThruReadinessResult.engineNotReadyCustomerMessage(transportReachable, engine))
                .stage(engine.phase.name())
                .layer("MELNOVO_ENGINE")
                .className("com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge")
                .methodName("start/nativeCb_service/jnihdr_*")
                .descriptor(transportStatus + "; " + engine.shortLine())
                .nativeLibrary("libcom.melnovo.sm2lib.so / libcom.melnovo.smandroid.so")
                .abi(currentAbi())
                .correctiveAction("Complete Melnovo engine lifecycle: menu orchestration must deliver "
                        + "nativeCb_service(handle), then prove ServiceInfo jnihdr_open/read/close with real "
                        + "metadata or payload. SESSION_VERIFIED unlocks typed Melnovo DTC, live-data, table, "
                        + "and action services.")
                .validationStatus(EntryPointValidationStatus.CONFIRMED_STATIC)
                .physicalValidationRequired(true)
                .transportReachable(transportReachable)
                .nativeLibrariesLoaded(true)
                .resolvedConsumers(
                        "MelnovoApplication.jniOnCreate()V",
                        "NativeThread.nativeThreadProc()V",
                        "MelnovoApplication.nativeCb_service(J)I",
                        "ServiceInfo.jnihdr_open(J)I",
                        "ServiceInfo.jnihdr_read(J)I",
                        "ServiceInfo.jnihdr_write(J)I",
                        "ServiceInfo.jnihdr_close(J)V")
                .missingContracts(
                        "SERVICE_HANDLE_FROM_NATIVE",
                        "FULL_MENU_ORCHESTRATION",
                        "PROVEN_JNIHDR_SESSION",
                        "REAL_SERVICE_METADATA_OR_PAYLOAD")
                .missingLayer("MELNOVO_ENGINE_STAGE")
                .reason("Engine phase=" + engine.phase.name() + ". " + blocker + "."
                        + (engine.detail.isEmpty() ? "" : " detail=" + engine.detail))
                .rootErrorCode(PassThruErrorCode.PT_016)
                .transportStatus(transportStatus)
                .channelAbiStatus("ENGINE_NOT_READY")
                .build();
    }

    /**
     * A null phase, and any phase not listed below, maps to BLOCKED; IDLE and BOOTSTRAP share
     * LIBRARIES_LOADED, and the other listed phases each map one-to-one.
     */
    private static PassThruState mapEnginePhaseToState(MelnovoEnginePhase phase) {
        if (phase == null) {
            return PassThruState.BLOCKED;
        }
        switch (phase) {
            case IDLE:
            case BOOTSTRAP:
                return PassThruState.LIBRARIES_LOADED;
            case TRANSPORT_REGISTERED:
                return PassThruState.CALLBACKS_READY;
            case WORKER_RUNNING:
                return PassThruState.TRANSPORT_READY;
            case MENU_ORCHESTRATION:
                return PassThruState.DEVICE_OPENING;
            case SERVICE_HANDLE_DELIVERED:
                return PassThruState.DEVICE_OPEN;
            case SERVICE_OPEN:
                return PassThruState.CHANNEL_CONNECTED;
            case SERVICE_WRITE_READ:
                return PassThruState.WRITE_CONFIRMED;
            case SESSION_VERIFIED:
                return PassThruState.VEHICLE_COMMUNICATION_VERIFIED;
            case ERROR:
                return PassThruState.ERROR;
            default:
                return PassThruState.BLOCKED;
        }
    }

    /**
     * Checks three library files, then uses reflection to confirm that VciForJni declares
     * getSerialNumber as a native method. Every return here is a block: a non-native method gives
     * PT_006, a reflection failure gives PT_005, and success of both checks gives DEVICE_OPENING
     * with PT_014.
     */
    private static PassThruReadinessResult validateIxtetoAp200(
            Context context,
            String providerName,
            ConnectionMethod method,
            String operation
    ) {
        String provider = safe(providerName);
        String methodName = method.name();

        String missing = missingNativeLibrary(context,
                "libstlport_shared.so", "libpassthru.so", "libj2534.so");
        if (!missing.isEmpty()) {
            return block(provider, methodName, PassThruState.NOT_INSTALLED,
                    PassThruErrorCode.PT_003, "NATIVE_LIBRARY", "", "", "", missing,
                    currentAbi(), "VCI driver is not available in this installed app build.",
                    "Install the updated app package and try again.",
                    EntryPointValidationStatus.CONFIRMED_STATIC, null);
        }

        try {
            // getDeclaredMethod looks only at methods declared on VciForJni itself. Catching
            // Throwable turns linkage errors as well as NoSuchMethodException into a PT_005 block
            // that carries the exception's simple name instead of propagating.
            Method serial = VciForJni.class.getDeclaredMethod("getSerialNumber");
            if (!Modifier.isNative(serial.getModifiers())) {
                return block(provider, methodName, PassThruState.ENTRY_POINT_MISSING,
                        PassThruErrorCode.PT_006, "JAVA_TO_JNI", VciForJni.class.getName(),
                        "getSerialNumber", "()Ljava/lang/String;", "libj2534.so", currentAbi(),
                        "VCI route detected. Diagnostics bridge not ready yet.",
                        "Reconnect the adapter and try Detect again.",
                        EntryPointValidationStatus.NOT_FOUND, null);
            }
        } catch (Throwable ex) {
            return block(provider, methodName, PassThruState.ENTRY_POINT_MISSING,
                    PassThruErrorCode.PT_005, "JAVA_TO_JNI", "com.ixteto.mobvdt200.jnilibs.vci.VciForJni",
                    "getSerialNumber", "()Ljava/lang/String;", "libj2534.so", currentAbi(),
                    "VCI route detected. Diagnostics bridge not ready yet.",
                    "Reconnect the adapter and try Detect again.",
                    EntryPointValidationStatus.NOT_FOUND, ex);
        }

        return block(provider, methodName, PassThruState.DEVICE_OPENING,
                PassThruErrorCode.PT_014, "JAVA_TO_JNI",
                "com.milezo.sdxandroid.passthru.IxtetoAp200PassThruProvider",
                "openDevice", "NOT_FOUND", "libpassthru.so / libj2534.so", currentAbi(),
                "VCI route detected. Diagnostics bridge not ready yet.",
                "Reconnect the adapter, check Bluetooth selection, then try Connect again.",
                EntryPointValidationStatus.BLOCKED_BY_PROTECTION, null);
    }

    private static PassThruReadinessResult validateElmClassic(
            Context context,
            String providerName,
            ConnectionMethod method,
            String operation
    ) {
        String provider = safe(providerName);
        String methodName = method.name();
        // The flag is looked up under toMode(method), here BLUETOOTH_CLASSIC, not the caller's
        // original mode. A flag stored under another mode of the same provider is still found
        // through the prefix scan in isElmVehicleVerified.
        if (isElmVehicleVerified(providerName, toMode(method))) {
            return PassThruReadinessResult.builder(provider, methodName)
                    .pass()
                    .stage(PassThruState.VEHICLE_COMMUNICATION_VERIFIED.name())
                    .layer("JAVA_RFCOMM")
                    .className("com.milezo.sdxandroid.ixteto.ElmTransportConnection")
                    .methodName("openClassic/send")
                    .descriptor("RFCOMM SPP 00001101-0000-1000-8000-00805F9B34FB")
                    .nativeLibrary("none (pure Java)")
                    .abi(currentAbi())
                    .validationStatus(EntryPointValidationStatus.CONFIRMED_RUNTIME)
                    .physicalValidationRequired(false)
                    .message("ELM / Classic RFCOMM write + prompt response verified.")
                    .build();
        }
        // Without a verified flag the route blocks at TRANSPORT_READY with PT_026 and statically
        // confirmed status.
        return block(provider, methodName, PassThruState.TRANSPORT_READY,
                PassThruErrorCode.PT_026, "JAVA_RFCOMM",
                "com.milezo.sdxandroid.ixteto.ElmTransportConnection",
                "openClassic", "createRfcommSocketToServiceRecord(UUID)",
                "none (pure Java)", currentAbi(),
                "ELM / Classic connected path is waiting for a real adapter response.",
                "Reconnect the adapter and try Connect again.",
                EntryPointValidationStatus.CONFIRMED_STATIC, null);
    }

    private static PassThruReadinessResult validateElmBle(
            Context context,
            String providerName,
            ConnectionMethod method,
            String operation
    ) {
        String provider = safe(providerName);
        String methodName = method.name();
        // Same lookup as the classic route, with toMode(BLE) giving VciConnectionMode.BLE for the
        // exact key.
        if (isElmVehicleVerified(providerName, toMode(method))) {
            return PassThruReadinessResult.builder(provider, methodName)
                    .pass()
                    .stage(PassThruState.VEHICLE_COMMUNICATION_VERIFIED.name())
                    .layer("JAVA_GATT")
                    .className("com.milezo.sdxandroid.ixteto.ElmTransportConnection")
                    .methodName("openBle/send")
                    .descriptor("GATT write + notify (device-specific UUIDs)")
                    .nativeLibrary("none (pure Java)")
                    .abi(currentAbi())
                    .validationStatus(EntryPointValidationStatus.CONFIRMED_RUNTIME)
                    .physicalValidationRequired(false)
                    .message("ELM / BLE GATT write + notification response verified.")
                    .build();
        }
        // Blocks like the classic route, but its validation status marks the entry point as
        // inferred and needing runtime validation.
        return block(provider, methodName, PassThruState.TRANSPORT_READY,
                PassThruErrorCode.PT_026, "JAVA_GATT",
                "com.milezo.sdxandroid.ixteto.ElmTransportConnection",
                "openBle", "NOT_UNIVERSAL_BLE_UART",
                "none (pure Java)", currentAbi(),
                "ELM / BLE connected path is waiting for a real adapter response.",
                "Reconnect the adapter and try Connect again.",
                EntryPointValidationStatus.INFERRED_REQUIRES_RUNTIME_VALIDATION, null);
    }

    private static String melnovoCallbackClass(VciConnectionMode mode) {
        // A Wi-Fi-only mode picks the Wi-Fi class, a Bluetooth-only mode the Bluetooth class, and
        // every other case, including null or mixed modes, falls back to the USB class.
        if (mode != null && mode.allowsWifi() && !mode.allowsUsb() && !mode.allowsBluetooth()) {
            return "com.melnovo.sm2lib.AndroidWifi0";
        }
        if (mode != null && mode.allowsBluetooth() && !mode.allowsUsb() && !mode.allowsWifi()) {
            return "com.melnovo.sm2lib.AndroidBth0";
        }
        return "com.melnovo.sm2lib.AndroidUsb1";
    }

    /**
     * The branch order decides mixed modes: single-transport modes are matched first, then USB
     * wins over BLE, and BLE over Bluetooth. A mode allowing USB and Wi-Fi gives USB, a null mode
     * gives USB, and a mode allowing nothing gives AUTOMATIC.
     */
    private static ConnectionMethod toConnectionMethod(VciConnectionMode mode) {
        if (mode == null) {
            return ConnectionMethod.USB;
        }
        if (mode.allowsBle() && !mode.allowsClassic() && !mode.allowsUsb() && !mode.allowsWifi()) {
            return ConnectionMethod.BLE;
        }
        if (mode.allowsBluetooth() && !mode.allowsUsb() && !mode.allowsWifi()) {
            // Within a Bluetooth-only mode, BLE is chosen only when classic is disallowed;
            // otherwise the result is BT.
            return mode.allowsBle() && !mode.allowsClassic()
                    ? ConnectionMethod.BLE : ConnectionMethod.BT;
        }
        if (mode.allowsWifi() && !mode.allowsUsb() && !mode.allowsBluetooth()) {
            return ConnectionMethod.WIFI;
        }
        if (mode.allowsUsb()) {
            return ConnectionMethod.USB;
        }
        if (mode.allowsBle()) {
            return ConnectionMethod.BLE;
        }
        if (mode.allowsBluetooth()) {
            return ConnectionMethod.BT;
        }
        return ConnectionMethod.AUTOMATIC;
    }

    /**
     * Maps the four concrete methods back to modes; AUTOMATIC, and anything else, becomes
     * VciConnectionMode.AUTOMATIC.
     */
    static VciConnectionMode toMode(ConnectionMethod method) {
        if (method == ConnectionMethod.BLE) {
            return VciConnectionMode.BLE;
        }
        if (method == ConnectionMethod.BT) {
            return VciConnectionMode.BLUETOOTH_CLASSIC;
        }
        if (method == ConnectionMethod.WIFI) {
            return VciConnectionMode.WIFI;
        }
        if (method == ConnectionMethod.USB) {
            return VciConnectionMode.USB;
        }
        return VciConnectionMode.AUTOMATIC;
    }

    /**
     * Scans the whole supported-ABI list, so a device whose primary ABI differs but still lists
     * arm64-v8a passes; a null list fails.
     */
    private static boolean supportsArm64() {
        if (Build.SUPPORTED_ABIS == null) {
            return false;
        }
        for (String abi : Build.SUPPORTED_ABIS) {
            if (ABI.equals(abi)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first missing library name, empty if all are present.
     * <p>
     * A library counts as present if it is extracted in {@code nativeLibraryDir} or packaged
     * in the installed APK or one of its splits.
     */
    private static String missingNativeLibrary(Context context, String... names) {
        // With no context nothing can be checked, so the first name is reported missing and the
        // caller blocks; with no names the result is "".
        if (context == null) {
            return names != null && names.length > 0 ? names[0] : "";
        }
        // When the app info or its nativeLibraryDir is null, nativeDir stays null and only the APK
        // scan below is used.
        String dir = context.getApplicationInfo() == null ? "" : context.getApplicationInfo().nativeLibraryDir;
        File nativeDir = dir == null ? null : new File(dir);
        if (names == null) {
            return "";
        }
        for (String name : names) {
            // Blank names are skipped, so they never count as missing.
            if (name == null || name.trim().isEmpty()) {
                continue;
            }
            // The extracted file is tried first; the APK is opened only when the file is absent.
            if (nativeDir != null && new File(nativeDir, name).isFile()) {
                continue;
            }
            // A name counts as missing only when neither the extracted directory nor any APK holds
            // it.
            if (!nativeLibraryPackagedInApk(context, name)) {
                return name;
            }
        }
        return "";
    }

    /**
     * Looks for "lib/arm64-v8a/<trimmed name>" in the base APK first, then in each split APK, and
     * stops at the first one that has it.
     */
    private static boolean nativeLibraryPackagedInApk(Context context, String name) {
        if (context == null || context.getApplicationInfo() == null) {
            return false;
        }
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        String entry = "lib/" + ABI + "/" + name.trim();
        if (zipContains(context.getApplicationInfo().sourceDir, entry)) {
            return true;
        }
        String[] splits = context.getApplicationInfo().splitSourceDirs;
        if (splits != null) {
            for (String split : splits) {
                if (zipContains(split, entry)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An empty path, or any failure to open or read the archive, counts as "not contained";
     * try-with-resources closes the ZipFile on every path.
     */
    private static boolean zipContains(String zipPath, String entry) {
        if (zipPath == null || zipPath.trim().isEmpty()) {
            return false;
        }
        try (ZipFile zip = new ZipFile(zipPath)) {
            return zip.getEntry(entry) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static PassThruReadinessResult block(
            String provider,
            String connectionMethod,
            PassThruState state,
            PassThruErrorCode code,
            String layer,
            String className,
            String methodName,
            String descriptor,
            String nativeLibrary,
            String abi,
            String message,
            String correctiveAction,
            EntryPointValidationStatus validationStatus,
            Throwable ex
    ) {
        // Every blocked result built here uses the state name as its stage and requires physical
        // validation; a supplied exception is recorded only by its simple class name.
        PassThruReadinessResult.Builder builder =
                PassThruReadinessResult.builder(provider, connectionMethod)
                        .block(state, code, message)
                        .stage(state.name())
                        .layer(layer)
                        .className(className)
                        .methodName(methodName)
                        .descriptor(descriptor)
                        .nativeLibrary(nativeLibrary)
                        .abi(abi)
                        .correctiveAction(correctiveAction)
                        .validationStatus(validationStatus)
                        .physicalValidationRequired(true);
        if (ex != null) {
            builder.exceptionType(ex.getClass().getSimpleName());
        }
        return builder.build();
    }

    /**
     * Example: (" OBD ", BLE) gives "OBD|BLE", and a null provider with a null mode gives "|AUTO".
     */
    private static String key(String providerName, VciConnectionMode mode) {
        return safe(providerName) + "|" + (mode == null ? "AUTO" : mode.name());
    }

    /**
     * Reports the primary ABI for display only, or "" when none is listed; the pass/block check
     * uses supportsArm64 instead.
     */
    private static String currentAbi() {
        return Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0] : "";
    }

    /**
     * Null becomes "" and other values are trimmed, so keys and reported provider names never hold
     * null or edge whitespace.
     */
    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }
}
