/*
 * Runs a native diagnostic engine from Java and decides when a service result from it can be
 * trusted. start loads the application, runs jniOnCreate, registers the transports and starts the
 * worker thread. The native side then reports menus through onMenuPresented. The UI answers them
 * with selectMenuItem or cancelMenu, and native code delivers a service pointer to
 * onNativeCbService, which copies the data it needs into a VerifiedServiceSnapshot and closes the
 * pointer. All shared static fields are guarded by LOCK, and every state change goes through
 * setState, which wakes threads blocked in awaitVerifiedSnapshot.
 */
package com.milezo.sdxandroid.melnovo.engine;

import android.content.Context;

import com.milezo.sdxandroid.ixteto.VciConnectionMode;
import com.milezo.sdxandroid.melnovo.menu.MelnovoMenuRuntimeExporter;
import com.milezo.sdxandroid.transport.TxRxLog;
import com.melnovo.LcString;
import com.melnovo.MenuView;
import com.melnovo.NativeThread;
import com.melnovo.MelnovoApplication;
import com.melnovo.ServiceControllerFactory;
import com.melnovo.ServiceInfo;
import com.melnovo.sm2lib.AndroidBth0;
import com.melnovo.sm2lib.AndroidUsb1;
import com.melnovo.sm2lib.AndroidWifi0;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

/**
 * Melnovo engine bridge.
 *
 * <p>{@link #HOST_COMPLETENESS_SUMMARY} — Manifest {@code MelnovoApplication} +
 * {@code resumedActivity}/{@code m40} + {@code MenuActivity}/{@code MenuView} + {@code ServiceInfo} metadata +
 * transport callback host + real-result gate. VERIFIED only if:
 * {@code nativeCb_service(ptr!=0)} + {@code jnihdr_open==0} + {@code jnihdr_read==0} +
 * ({@code serviceId>0} | non-empty name | ecuId!=0 | liveItems>0 | dtcItems>0 | dtcTables>0).
 * JNI calls returning without throw is insufficient. A verified result unlocks only the matching
 * typed service operation. {@code SESSION_VERIFIED} unlocks typed Melnovo
 * DTC, live-data, table, and action services.
 */
public final class MelnovoEngineBridge {

    /**
     * Same wording as the class Javadoc, kept as a readable statement of the gate; the check that
     * actually enforces it is evaluateRealServiceResult.
     */
    public static final String HOST_COMPLETENESS_SUMMARY =
            "Manifest MelnovoApplication + resumedActivity/m40 + MenuActivity/MenuView + ServiceInfo metadata"
                    + " + transport callback host + real-result gate. VERIFIED only if: nativeCb_service(ptr!=0)"
                    + " + jnihdr_open==0 + jnihdr_read==0 + (serviceId>0 | non-empty name | ecuId!=0"
                    + " | liveItems>0 | dtcItems>0 | dtcTables>0). JNI calls returning without throw is"
                    + " insufficient. A verified result unlocks only the matching typed service operation."
                    + " SESSION_VERIFIED unlocks typed Melnovo DTC, live-data, table, and action services.";

    /**
     * Used as the blocker text while menus are being orchestrated, both after start finishes and
     * each time onMenuPresented records a menu.
     */
    public static final String SERVICE_HANDLE_BLOCKER =
            "Opaque service allocator is inside native; requires full menu orchestration"
                    + " (nativeCb_doMenuActivityCheckQuickSettings → jniOnMenuItemSelected → nativeCb_service)."
                    + " No exported CreateService JNI exists. Do not fabricate servicePtr.";

    /**
     * Appended to the detail line that onNativeCbService writes after open and read.
     */
    public static final String SERVICE_SESSION_SCOPE =
            "SESSION_VERIFIED unlocks typed Melnovo DTC, live-data, table, and action services.";

    /**
     * The verification rule on its own, without the host list that HOST_COMPLETENESS_SUMMARY
     * prefixes.
     */
    public static final String REAL_RESULT_VERIFICATION =
            "VERIFIED only if: nativeCb_service(ptr!=0) + jnihdr_open==0 + jnihdr_read==0"
                    + " + (serviceId>0 | non-empty name | ecuId!=0 | liveItems>0 | dtcItems>0 | dtcTables>0)."
                    + " JNI calls returning without throw is insufficient."
                    + " A verified result unlocks only the matching typed service operation.";

    /**
     * Single monitor for every mutable static field below; it is also the object
     * awaitVerifiedSnapshot waits on and setState notifies.
     */
    private static final Object LOCK = new Object();

    /**
     * Most recent application handed in by start, attachApplication or a native callback;
     * selectMenuItem reads its worker, and onNativeThreadExited ignores exits from any other
     * instance.
     */
    private static MelnovoApplication application;
    /**
     * Immutable value that is replaced as a whole through setState; before any start it is IDLE
     * with the blocker "Engine not started".
     */
    private static MelnovoEngineState state = MelnovoEngineState.builder()
            .phase(MelnovoEnginePhase.IDLE)
            .blocker("Engine not started")
            .build();
    /**
     * Last item index passed to onMenuItemQueued or selectMenuItem; stays -1 until one is queued.
     */
    private static int pendingMenuIndex = -1;
    private static long pendingMenuPointer;
    /**
     * Written only by onNativeCbService, which stores a snapshot here only when it is verified and
     * null otherwise; clearVerifiedSnapshot also resets it to null.
     */
    private static VerifiedServiceSnapshot verifiedSnapshot;
    /**
     * Menus whose native wait is still open, appended at the tail; lookups scan from the tail, so
     * the newest entry for a repeated pointer wins.
     */
    private static final ArrayDeque<MenuWait> MENU_WAITS = new ArrayDeque<MenuWait>();
    /**
     * Trimmed, Locale.US-lowercased, non-empty labels; an empty array means a menu with more than
     * one item resolves to -1.
     */
    private static String[] preferredMenuHints = new String[0];
    private static boolean preferHeadlessMenu;
    /**
     * Set by cancelMenu; cleared by start, onMenuPresented, setPreferredMenuHints and
     * clearMenuCancelled. While set, awaitVerifiedSnapshot returns null and onNativeThreadExited
     * reports a cancellation.
     */
    private static boolean menuCancelled;
    /**
     * Upper bounds checked by checkedCount before any records are copied, so a corrupt native
     * count cannot drive a huge copy loop.
     */
    private static final int MAX_SERVICE_RECORDS = 100000;
    private static final int MAX_DTC_TABLES = 10000;

    /** Run on the engine thread when a service returns, before the engine offers its next menu. */
    public static volatile Runnable afterService;

    /**
     * Detail text shared by cancelMenu and by the cancel branch of onNativeThreadExited.
     */
    public static final String MENU_SELECTION_CANCELED =
            "Melnovo selection canceled — returned to K-Diagnostics";

    private MelnovoEngineBridge() {
    }

    public static void attachApplication(MelnovoApplication app) {
        // A null argument is ignored, so an application that is already attached is not cleared.
        if (app == null) return;
        synchronized (LOCK) {
            application = app;
        }
    }

    public static MelnovoEngineState snapshot() {
        synchronized (LOCK) {
            // The state object is immutable, so handing out the reference gives callers a
            // consistent view without copying.
            return state;
        }
    }

    /** True only when a real service metadata/result snapshot has been captured. */
    public static boolean isSessionVerified() {
        synchronized (LOCK) {
            // Requires both state flags and a stored verified snapshot; clearVerifiedSnapshot and
            // onNativeCbService change these together.
            return state.sessionVerified
                    && state.vehicleCommunicationVerified
                    && verifiedSnapshot != null
                    && verifiedSnapshot.verified;
        }
    }

    /**
     * Blocks until a verified snapshot exists; a negative expectedServiceId accepts any service,
     * otherwise the ids must be equal. Returns null on cancellation, on the ERROR phase or at the
     * deadline. A snapshot that is already present is returned even if the menu was canceled
     * afterwards.
     */
    public static VerifiedServiceSnapshot awaitVerifiedSnapshot(int expectedServiceId, long timeoutMs)
            throws InterruptedException {
        // Clamped to at least 1 ms. For example, timeoutMs 0 gives a deadline 1 ms away, so the
        // loop waits at most about 1 ms and then returns null.
        long deadline = System.currentTimeMillis() + Math.max(1L, timeoutMs);
        synchronized (LOCK) {
            while (true) {
                VerifiedServiceSnapshot snapshot = verifiedSnapshot;
                if (snapshot != null && snapshot.verified
                        && (expectedServiceId < 0 || snapshot.serviceId == expectedServiceId)) {
                    return snapshot;
                }
                if (menuCancelled) return null;
                if (state.phase == MelnovoEnginePhase.ERROR) return null;
                long left = deadline - System.currentTimeMillis();
                if (left <= 0L) return null;
                // wait releases LOCK so callbacks can publish a result. setState and
                // clearMenuCancelled call notifyAll to wake it early, and the 250 ms cap makes the
                // deadline and flags get re-checked even without a notify.
                LOCK.wait(Math.min(left, 250L));
            }
        }
    }

    public static boolean wasMenuCancelled() {
        synchronized (LOCK) {
            return menuCancelled;
        }
    }

    public static void clearMenuCancelled() {
        synchronized (LOCK) {
            menuCancelled = false;
            // Wakes any waiter so it re-checks its conditions with the cleared flag.
            LOCK.notifyAll();
        }
    }

    /** Returns the copied metadata captured from the verified native callback, or null. */
    public static VerifiedServiceSnapshot verifiedSnapshot() {
        synchronized (LOCK) {
            return verifiedSnapshot;
        }
    }

    /**
     * Clears the copied snapshot and drops any verified session state.
     * The transport worker is not stopped.
     */
    public static void clearVerifiedSnapshot() {
        synchronized (LOCK) {
            verifiedSnapshot = null;
            // Touches the state only if something was verified; otherwise the current phase and
            // blocker are left as they are.
            if (state.sessionVerified || state.vehicleCommunicationVerified) {
                setState(state.toBuilder()
                        .phase(MelnovoEnginePhase.BLOCKED)
                        .sessionVerified(false)
                        .vehicleCommunicationVerified(false)
                        .handleValid(false)
                        .serviceHandle(0L)
                        .closeCalled(true)
                        .blocker("Verified service snapshot cleared")
                        .detail("clearVerifiedSnapshot")
                        .build());
            }
        }
    }

    @Deprecated
    public static void releaseVerifiedSession() {
        // Alias with exactly the same effect as clearVerifiedSnapshot.
        clearVerifiedSnapshot();
    }

    /**
     * Returns the state reached, never throws: every failure becomes an ERROR or BLOCKED state and
     * is logged. Native initialization and the worker start run outside LOCK, and LOCK is taken
     * only briefly to publish each phase.
     */
    public static MelnovoEngineState start(Context context, TxRxLog log, VciConnectionMode mode) {
        final MelnovoApplication app;
        try {
            // Any failure from obtain, link errors included, is turned into a fresh ERROR state
            // that drops every earlier flag.
            app = MelnovoApplication.obtain(context);
        } catch (UnsatisfiedLinkError e) {
            synchronized (LOCK) {
                setState(MelnovoEngineState.builder()
                        .phase(MelnovoEnginePhase.ERROR)
                        .blocker("Native link error: " + e.getMessage())
                        .detail(e.getClass().getSimpleName())
                        .build());
                logEngine(log, state.shortLine());
                return state;
            }
        } catch (Throwable t) {
            synchronized (LOCK) {
                setState(MelnovoEngineState.builder()
                        .phase(MelnovoEnginePhase.ERROR)
                        .blocker(t.getClass().getSimpleName() + ": " + safe(t.getMessage()))
                        .build());
                logEngine(log, state.shortLine());
                return state;
            }
        }

        synchronized (LOCK) {
            application = app;
            // Re-entry case: with transport registered, a live worker and no ERROR, start only
            // clears the cancel flag and returns. This avoids running jniOnCreate again or
            // creating a second worker.
            if (state.transportRegistered && app.nativeThread != null && app.nativeThread.isWorkerAlive()
                    && state.phase != MelnovoEnginePhase.ERROR) {
                menuCancelled = false;
                logEngine(log, state.shortLine());
                return state;
            }

            menuCancelled = false;
            // A fresh builder, so earlier verification flags, results and handles are discarded
            // before native initialization runs again.
            setState(MelnovoEngineState.builder()
                    .phase(MelnovoEnginePhase.BOOTSTRAP)
                    .librariesLoaded(true)
                    .detail("Libraries loaded via MelnovoApplication.<clinit>")
                    .blocker("jniOnCreate pending")
                    .build());
        }

        try {
            // Runs outside LOCK, so other threads can keep reading state while native
            // initialization is in progress.
            app.invokeJniOnCreate();

            // On failure the phase becomes BLOCKED and the worker is not started, so the next
            // start repeats the full sequence.
            if (!registerTransport(mode)) {
                synchronized (LOCK) {
                    setState(state.toBuilder()
                            .phase(MelnovoEnginePhase.BLOCKED)
                            .blocker("Transport nativeRegister failed or unavailable")
                            .build());
                    logEngine(log, "TRANSPORT_REGISTER_FAILED");
                    return state;
                }
            }

            synchronized (LOCK) {
                setState(state.toBuilder()
                        .phase(MelnovoEnginePhase.TRANSPORT_REGISTERED)
                        .transportRegistered(true)
                        .jniOnCreateDone(true)
                        .blocker("NativeThread not started")
                        .build());
            }

            // startWorker may find a live worker and keep it; it also sets its own phase, which
            // the block below then replaces with MENU_ORCHESTRATION.
            startWorker(app);

            synchronized (LOCK) {
                setState(state.toBuilder()
                        .phase(MelnovoEnginePhase.MENU_ORCHESTRATION)
                        .workerRunning(app.nativeThread != null && app.nativeThread.isWorkerAlive())
                        .blocker(SERVICE_HANDLE_BLOCKER)
                        .detail("Waiting for native menu engine to deliver nativeCb_service")
                        .build());
                logEngine(log, state.shortLine());
                return state;
            }
        } catch (UnsatisfiedLinkError e) {
            synchronized (LOCK) {
                // A fresh ERROR state clears transportRegistered, so the re-entry shortcut above
                // cannot be taken and the next start does a full bootstrap.
                setState(MelnovoEngineState.builder()
                        .phase(MelnovoEnginePhase.ERROR)
                        .blocker("Native link error: " + e.getMessage())
                        .detail(e.getClass().getSimpleName())
                        .build());
                logEngine(log, state.shortLine());
                return state;
            }
        } catch (Throwable t) {
            synchronized (LOCK) {
                setState(MelnovoEngineState.builder()
                        .phase(MelnovoEnginePhase.ERROR)
                        .blocker(t.getClass().getSimpleName() + ": " + safe(t.getMessage()))
                        .build());
                logEngine(log, state.shortLine());
                return state;
            }
        }
    }

    /** Marks bootstrap as complete once jniOnCreate has run. */
    public static void onBootstrapComplete(MelnovoApplication app) {
        synchronized (LOCK) {
            application = app;
            // The phase stays BOOTSTRAP; transport and worker flags are left to start and
            // startWorker.
            setState(state.toBuilder()
                    .phase(MelnovoEnginePhase.BOOTSTRAP)
                    .librariesLoaded(true)
                    .jniOnCreateDone(true)
                    .blocker("NativeThread / transport pending")
                    .detail("jniOnCreate complete")
                    .build());
        }
    }

    /**
     * Ignores exits from an application other than the current one, so a stale worker cannot reset
     * a newer session. In all three branches the worker and handle are cleared, and a verified
     * snapshot is kept for readers.
     */
    public static void onNativeThreadExited(MelnovoApplication app) {
        synchronized (LOCK) {
            if (application != app) return;
            // Taken from the stored snapshot rather than the state flags, so the flags are
            // restored from the data that actually survived.
            boolean sessionVerified = verifiedSnapshot != null && verifiedSnapshot.verified;
            // Cancellation wins over the verified branch, but still keeps the verification of an
            // existing snapshot.
            if (menuCancelled) {
                setState(state.toBuilder()
                        .workerRunning(false)
                        .phase(MelnovoEnginePhase.IDLE)
                        .blocker("")
                        .detail(MENU_SELECTION_CANCELED)
                        .handleValid(false)
                        .serviceHandle(0L)
                        .sessionVerified(sessionVerified)
                        .vehicleCommunicationVerified(sessionVerified)
                        .build());
            } else if (sessionVerified) {
                setState(state.toBuilder()
                        .workerRunning(false)
                        .phase(MelnovoEnginePhase.SESSION_VERIFIED)
                        .blocker("")
                        .detail("NativeThread finished; verified service snapshot retained")
                        .handleValid(false)
                        .serviceHandle(0L)
                        .sessionVerified(true)
                        .vehicleCommunicationVerified(true)
                        .build());
            } else {
                setState(state.toBuilder()
                        .workerRunning(false)
                        .phase(MelnovoEnginePhase.IDLE)
                        .blocker("")
                        .detail("NativeThread stopped; will restart on next service request")
                        .handleValid(false)
                        .serviceHandle(0L)
                        .sessionVerified(false)
                        .vehicleCommunicationVerified(false)
                        .build());
            }
        }
    }

    /** Use real Melnovo menu labels only; do not choose an unverified index. */
    public static void setPreferredMenuHints(String... hints) {
        synchronized (LOCK) {
            menuCancelled = false;
            if (hints == null || hints.length == 0) {
                preferredMenuHints = new String[0];
                LOCK.notifyAll();
                return;
            }
            ArrayList<String> clean = new ArrayList<String>();
            for (String h : hints) {
                String label = safe(h).toLowerCase(Locale.US);
                if (!label.isEmpty()) clean.add(label);
            }
            preferredMenuHints = clean.toArray(new String[0]);
            LOCK.notifyAll();
        }
    }

    /**
     * Only stored here and returned by preferHeadlessMenu(); nothing else in this class reads it.
     */
    public static void setPreferHeadlessMenu(boolean headless) {
        synchronized (LOCK) {
            preferHeadlessMenu = headless;
        }
    }

    public static boolean preferHeadlessMenu() {
        synchronized (LOCK) {
            return preferHeadlessMenu;
        }
    }

    /**
     * Reads the item count, the auto-select flag and each label from native code, copies the hints
     * under LOCK, and delegates to the pure overload. Any native failure yields -1, and a failing
     * auto-select query counts as false.
     */
    public static int resolveMenuSelectionIndex(long menuPtr) {
        if (menuPtr == 0L) return -1;
        try {
            int count = MenuView.jniGetItemCount(menuPtr);
            boolean autoSelect = false;
            try {
                autoSelect = MenuView.jniIsAutoSelectSingleItem(menuPtr);
            } catch (Throwable ignored) {
            }
            // Clamped so that a negative native count cannot make the array allocation throw; the
            // delegate then returns -1 for that count.
            String[] labels = new String[Math.max(0, count)];
            for (int i = 0; i < count; i++) labels[i] = menuItemLabel(menuPtr, i);
            String[] hints;
            synchronized (LOCK) {
                hints = preferredMenuHints;
            }
            return resolveMenuSelectionIndex(count, autoSelect, labels, hints);
        } catch (Throwable ignored) {
            return -1;
        }
    }

    /** Real labels/hints are required; no heuristic item is chosen. */
    public static int resolveHeadlessMenuIndex(long menuPtr) {
        // Same result as resolveAutoSelectIndex.
        return resolveAutoSelectIndex(menuPtr);
    }

    /** @see #resolveHeadlessMenuIndex(long) */
    public static int resolveAutoSelectIndex(long menuPtr) {
        // Only a hint- or count-based index is returned; otherwise -1, and no fallback index is
        // tried.
        int resolved = resolveMenuSelectionIndex(menuPtr);
        if (resolved >= 0) return resolved;
        if (menuPtr == 0L) return -1;
        return -1;
    }

    /**
     * Decision order: count ≤0 gives -1, one item or auto-select gives 0, no hints gives -1. Then
     * one pass for exact label matches over every hint, then one pass for substring matches. For
     * labels "Read Codes", "Clear Codes", "Live Data" and hints "codes", "live": no exact match;
     * "codes" hits two labels and is skipped; "live" returns 2.
     */
    static int resolveMenuSelectionIndex(int count, boolean autoSelectSingle, String[] labels, String[] preferredHints) {
        if (count <= 0) return -1;
        if (count == 1) return 0;
        if (autoSelectSingle) return 0;
        if (preferredHints == null || preferredHints.length == 0) return -1;
        String[] normalizedLabels = new String[count];
        for (int i = 0; i < count; i++) {
            // Missing labels become "", which cannot equal or contain a non-empty hint, so they
            // never match.
            normalizedLabels[i] = normalizeMenuText(labels == null || i >= labels.length ? "" : labels[i]);
        }
        // The exact pass covers all hints before any substring test, so an exact match for a later
        // hint beats a substring match for an earlier one.
        for (String raw : preferredHints) {
            String hint = normalizeMenuText(raw);
            if (hint.isEmpty()) continue;
            int exact = uniqueMenuMatch(normalizedLabels, hint, true);
            if (exact >= 0) return exact;
        }
        for (String raw : preferredHints) {
            String hint = normalizeMenuText(raw);
            if (hint.isEmpty()) continue;
            int contains = uniqueMenuMatch(normalizedLabels, hint, false);
            if (contains >= 0) return contains;
        }
        return -1;
    }

    /**
     * Returns the index of the single matching label. Returns -1 when no label matches or when a
     * second one does, and it stops scanning at the second hit.
     */
    private static int uniqueMenuMatch(String[] labels, String hint, boolean exact) {
        int match = -1;
        for (int i = 0; i < labels.length; i++) {
            boolean hit = exact ? labels[i].equals(hint) : labels[i].contains(hint);
            if (!hit) continue;
            if (match >= 0) return -1;
            match = i;
        }
        return match;
    }

    private static String normalizeMenuText(String text) {
        // Trims, lowercases with Locale.US and collapses whitespace runs. For example, "
        // Read\t\tCodes " becomes "read codes". Hints are normalized again here even though
        // setPreferredMenuHints already lowercased them with Locale.US.
        return safe(text).toLowerCase(Locale.US).replaceAll("\\s+", " ");
    }

    /**
     * Resolves the item's text handle through LcString; a null text or any failure gives "", so
     * one bad item does not abort the whole resolution.
     */
    private static String menuItemLabel(long menuPtr, int index) {
        try {
            long item = MenuView.jniGetItemLcText(menuPtr, index);
            String text = LcString.getLocalized(item);
            return text != null ? text.trim() : "";
        } catch (Throwable ignored) {
            return "";
        }
    }

    /**
     * Records a menu presented by the native engine and tracks its wait token
     * until the menu is selected or canceled.
     */
    public static boolean onMenuPresented(MelnovoApplication app, long menuPtr, boolean quickMode,
            NativeThread.WaitToken token) {
        // Exporter capture runs outside LOCK, and its failures are ignored so that tracking the
        // menu still goes ahead.
        if (app != null) {
            try {
                MelnovoMenuRuntimeExporter.capture(app.getApplicationContext(), menuPtr);
            } catch (Throwable ignored) {
            }
        }
        synchronized (LOCK) {
            application = app;
            pendingMenuPointer = menuPtr;
            menuCancelled = false;
            // Without a token no wait is recorded, so selectMenuItem rejects this pointer unless
            // an earlier wait for the same pointer is still queued.
            if (token != null) MENU_WAITS.addLast(new MenuWait(menuPtr, token));
            setState(state.toBuilder()
                    .phase(MelnovoEnginePhase.MENU_ORCHESTRATION)
                    .menuSeen(true)
                    .lastMenuPointer(menuPtr)
                    .blocker(SERVICE_HANDLE_BLOCKER)
                    .detail("Menu pointer received (engine-owned); awaiting select → nativeCb_service")
                    .build());
            // Returns true in every case; the flag only tells the caller the menu was recorded.
            return true;
        }
    }

    public static boolean onMenuPresented(MelnovoApplication app, long menuPtr, boolean quickMode) {
        // Records the menu without a wait token, which means selectMenuItem will only accept it
        // through an older wait for the same pointer.
        return onMenuPresented(app, menuPtr, quickMode, null);
    }

    public static void onMenuWaitFinished(long menuPtr, NativeThread.WaitToken token) {
        synchronized (LOCK) {
            // Removes only the newest entry whose pointer and token both match (the token by
            // identity); if none matches, nothing changes.
            Iterator<MenuWait> it = MENU_WAITS.descendingIterator();
            while (it.hasNext()) {
                MenuWait wait = it.next();
                if (wait.menuPtr == menuPtr && wait.token == token) {
                    it.remove();
                    break;
                }
            }
        }
    }

    /** Records pointer/index only. */
    public static void onMenuItemQueued(long menuPtr, int itemIndex) {
        // Only records the pointer and index and updates state; nothing is posted to the worker
        // and no wait is completed.
        synchronized (LOCK) {
            pendingMenuPointer = menuPtr;
            pendingMenuIndex = itemIndex;
            setState(state.toBuilder()
                    .phase(MelnovoEnginePhase.MENU_ORCHESTRATION)
                    .menuSeen(true)
                    .lastMenuPointer(menuPtr)
                    .blocker("Awaiting nativeCb_service after jniOnMenuItemSelected")
                    .detail("menuPtr queued index=" + itemIndex)
                    .build());
        }
    }

    public static void onActivityResumed(boolean resumed) {
        synchronized (LOCK) {
            // Only the detail text changes; the phase and all flags are kept.
            setState(state.toBuilder()
                    .detail(resumed ? "UI host resumed (f77 set)" : "UI host paused (f77 cleared)")
                    .build());
        }
    }

    /**
     * Submits menu selection onto the native transport worker and completes the
     * menu wait once {@code jniOnMenuItemSelected} returns.
     */
    public static boolean selectMenuItem(long menuPtr, int itemIndex) {
        // Checks run under LOCK in this order: an application with jniOnCreate invoked, a live
        // worker, an active wait for the pointer, then an index inside the native count. Each
        // failure sets BLOCKED and returns false without posting anything.
        final MelnovoApplication app;
        final NativeThread worker;
        final NativeThread.WaitToken token;
        synchronized (LOCK) {
            app = application;
            if (app == null || !app.isJniOnCreateInvoked()) {
                setState(state.toBuilder()
                        .phase(MelnovoEnginePhase.BLOCKED)
                        .blocker("jniOnCreate not invoked")
                        .build());
                return false;
            }
            worker = app.nativeThread;
            if (worker == null || !worker.isWorkerAlive()) {
                setState(state.toBuilder()
                        .phase(MelnovoEnginePhase.BLOCKED)
                        .blocker("NativeThread not running")
                        .build());
                return false;
            }
            MenuWait wait = findMenuWaitLocked(menuPtr);
            // A wait whose token is already done is treated as gone, the same as a pointer with no
            // wait.
            if (wait == null || wait.token.done) {
                setState(state.toBuilder()
                        .phase(MelnovoEnginePhase.BLOCKED)
                        .blocker("Menu pointer is no longer active")
                        .build());
                return false;
            }
            token = wait.token;
            try {
                int count = MenuView.jniGetItemCount(menuPtr);
                // For example, with count 3, indices 0 to 2 pass, while -1 and 3 are rejected.
                if (itemIndex < 0 || itemIndex >= count) {
                    setState(state.toBuilder()
                            .phase(MelnovoEnginePhase.BLOCKED)
                            .blocker("Menu selection is outside the active item range")
                            .build());
                    return false;
                }
            } catch (Throwable t) {
                setState(state.toBuilder()
                        .phase(MelnovoEnginePhase.BLOCKED)
                        .blocker("Native menu item validation failed")
                        .build());
                return false;
            }
            pendingMenuPointer = menuPtr;
            pendingMenuIndex = itemIndex;
            setState(state.toBuilder()
                    .phase(MelnovoEnginePhase.MENU_ORCHESTRATION)
                    .menuSeen(true)
                    .lastMenuPointer(menuPtr)
                    .blocker("Awaiting nativeCb_service after jniOnMenuItemSelected")
                    .build());
        }
        // Posted outside LOCK; the finally block completes the token even if the native selection
        // throws. A true return means the selection was queued, not that a service followed.
        worker.post(new Runnable() {
            @Override
            public void run() {
                try {
                    app.jniOnMenuItemSelected(menuPtr, itemIndex);
                } finally {
                    token.complete();
                }
            }
        });
        return true;
    }

    /**
     * Sets the cancel flag even when no wait matches, and returns whether one did. Any existing
     * verified snapshot keeps its verification flags. notifyAll makes a waiting
     * awaitVerifiedSnapshot return null unless a snapshot is already there.
     */
    public static boolean cancelMenu(long menuPtr) {
        synchronized (LOCK) {
            MenuWait wait = findMenuWaitLocked(menuPtr);
            boolean found = wait != null;
            if (found) wait.token.cancel();
            menuCancelled = true;
            boolean sessionVerified = verifiedSnapshot != null && verifiedSnapshot.verified;
            setState(state.toBuilder()
                    .phase(MelnovoEnginePhase.IDLE)
                    .detail(MENU_SELECTION_CANCELED)
                    .blocker("")
                    .sessionVerified(sessionVerified)
                    .vehicleCommunicationVerified(sessionVerified)
                    .handleValid(false)
                    .serviceHandle(0L)
                    .build());
            LOCK.notifyAll();
            return found;
        }
    }

    /**
     * Callers must hold LOCK; the scan runs newest first, so a repeated pointer resolves to its
     * latest wait.
     */
    private static MenuWait findMenuWaitLocked(long menuPtr) {
        Iterator<MenuWait> it = MENU_WAITS.descendingIterator();
        while (it.hasNext()) {
            MenuWait wait = it.next();
            if (wait.menuPtr == menuPtr) return wait;
        }
        return null;
    }

    /**
     * Pairs a menu pointer with its token; onMenuWaitFinished compares the token by identity.
     */
    private static final class MenuWait {
        final long menuPtr;
        final NativeThread.WaitToken token;

        MenuWait(long menuPtr, NativeThread.WaitToken token) {
            this.menuPtr = menuPtr;
            this.token = token;
        }
    }

    /**
     * Handles a service pointer delivered by {@code nativeCb_service}.
     * Service fields are copied immediately; the native pointer is closed and not retained.
     *
     * <p><b>Real operational gate</b>:
     * {@code nativeCb_service(ptr!=0) + open==0 + read==0 + real metadata/payload}.
     * A non-zero JNI call return alone does not preserve {@code sessionVerified}.
     */
    public static int onNativeCbService(MelnovoApplication app, long servicePtr) {
        // Works in three steps. First, under LOCK, it drops the old snapshot and records the
        // handle. Then, outside LOCK, it runs open, read, capture and close. Finally it publishes
        // the result. Returns 0 only when verified; a zero pointer returns 1 at once without
        // running afterService.
        synchronized (LOCK) {
            application = app;
            // Cleared first so that awaitVerifiedSnapshot cannot return the previous service's
            // snapshot while this one is being evaluated.
            verifiedSnapshot = null;
            boolean ptrReceived = servicePtr != 0L;
            setState(state.toBuilder()
                    .phase(MelnovoEnginePhase.SERVICE_HANDLE_DELIVERED)
                    .serviceHandle(servicePtr)
                    .handleValid(ptrReceived)
                    .detail("nativeCb_service delivered pointer (callback-scoped)")
                    .blocker(ptrReceived ? "" : "Null service handle from native")
                    .vehicleCommunicationVerified(false)
                    .sessionVerified(false)
                    .build());
            if (!ptrReceived) return 1;
        }

        // Native calls run outside LOCK so that readers of state are not blocked during open and
        // read.
        ServiceInfo si = new ServiceInfo(servicePtr);
        Integer open = null;
        Integer read = null;
        boolean verified = false;
        boolean closed = true;
        String detail;
        VerifiedServiceSnapshot copiedSnapshot = null;
        String realEvidence = "";
        try {
            open = si.open();
            // Publishes intermediate phases so observers see progress; closeCalled stays false
            // until the final update.
            notifyPhase(MelnovoEnginePhase.SERVICE_OPEN, open, null, null, false);

            read = si.read();
            notifyPhase(MelnovoEnginePhase.SERVICE_WRITE_READ, open, null, read, false);

            // Can throw when a record count is out of range or a record read fails; the catch
            // below then discards the whole result as unverified.
            copiedSnapshot = captureVerifiedSnapshot(si, open, read);
            verified = copiedSnapshot != null && copiedSnapshot.verified;
            realEvidence = copiedSnapshot == null ? "snapshot_null" : copiedSnapshot.evidence;
            detail = "open=" + open + " write=skipped(auto) read=" + read
                    + " snapshot=" + (copiedSnapshot == null ? "none" : copiedSnapshot.shortLine())
                    + (verified ? " VERIFIED_SNAPSHOT" : " NOT_VERIFIED")
                    + " (ptr closed; " + SERVICE_SESSION_SCOPE + ")";
        } catch (Throwable t) {
            detail = "session failed: " + t.getClass().getSimpleName() + ": " + safe(t.getMessage());
            verified = false;
            copiedSnapshot = null;
        } finally {
            try {
                // Closed in finally on both success and failure, so the native pointer is not kept
                // past this callback; close errors are swallowed.
                si.close();
                closed = true;
            } catch (Throwable ignored) {
            }
        }

        boolean finalVerified = verified && copiedSnapshot != null && copiedSnapshot.verified;
        synchronized (LOCK) {
            // Only a verified snapshot is published; otherwise null, which keeps isSessionVerified
            // false.
            verifiedSnapshot = finalVerified ? copiedSnapshot : null;
            setState(state.toBuilder()
                    .phase(finalVerified ? MelnovoEnginePhase.SESSION_VERIFIED : MelnovoEnginePhase.BLOCKED)
                    .serviceHandle(0L)
                    .handleValid(false)
                    .openResult(open)
                    .writeResult(null)
                    .readResult(read)
                    .closeCalled(closed)
                    .sessionVerified(finalVerified)
                    .vehicleCommunicationVerified(finalVerified)
                    .detail(detail)
                    .blocker(finalVerified ? ""
                            : "Real service result not verified (need open==0, read==0, and service-ID metadata/records). "
                            + "JNI-without-throw is insufficient. " + realEvidence)
                    .build());
        }
        // The volatile field is read once, so a concurrent change cannot swap the hook between the
        // null check and the call.
        Runnable finished = afterService;
        if (finished != null) finished.run();
        return finalVerified ? 0 : 1;
    }

    /**
     * Builds the snapshot from evaluateRealServiceResult. Without a valid pointer and open and
     * read both 0, it returns an unverified snapshot before touching the controller or any
     * records. Records are copied only for live and DTC services; other types keep only their
     * counts.
     */
    static VerifiedServiceSnapshot captureVerifiedSnapshot(ServiceInfo service, Integer open, Integer read) {
        RealServiceResult proof = evaluateRealServiceResult(service, open, read);
        VerifiedServiceSnapshot.Builder builder = VerifiedServiceSnapshot.builder()
                .verified(proof.verified)
                .serviceId(proof.serviceId)
                .name(proof.name)
                .ecuId(proof.ecuId)
                .liveItemCount(proof.liveItemCount)
                .dtcItemCount(proof.dtcItemCount)
                .dtcTableCount(proof.dtcTableCount)
                .tableRowCount(proof.tableRowCount)
                .actionButtonCount(proof.actionButtonCount)
                .openResult(open)
                .readResult(read)
                .evidence(proof.evidence);
        if (service == null || !service.isValidPointer()
                || open == null || open != 0 || read == null || read != 0) {
            return builder.verified(false).build();
        }

        int controllerId = -1;
        // A factory failure or a null controller leaves controllerId at -1 without affecting the
        // verification result.
        try {
            ServiceControllerFactory.ServiceController controller =
                    ServiceControllerFactory.create(service);
            if (controller != null) controllerId = controller.serviceId();
        } catch (Throwable ignored) {
            // Keep the transient ServiceInfo proof intact.
        }
        builder.controllerServiceId(controllerId);

        switch (proof.serviceId) {
            case ServiceInfo.SERVICE_LIVE:
                copyLiveRecords(service, builder, proof.liveItemCount);
                break;
            case ServiceInfo.SERVICE_DTC:
                copyDtcRecords(service, builder, proof.dtcItemCount, proof.dtcTableCount);
                break;
            default:
                break;
        }
        return builder.build();
    }

    /**
     * Copies each live item by index after bounding the count; a failure at any index aborts the
     * whole capture with that index in the message.
     */
    private static void copyLiveRecords(ServiceInfo service, VerifiedServiceSnapshot.Builder builder,
            int reportedCount) {
        int count = checkedCount("live items", reportedCount, MAX_SERVICE_RECORDS);
        for (int i = 0; i < count; i++) {
            try {
                builder.addLive(new VerifiedServiceSnapshot.LiveRecord(
                        i,
                        service.getLiveItemId(i),
                        service.getLiveItemName(i),
                        service.getLiveItemUnits(i),
                        service.getLiveItemValueString(i),
                        service.getLiveItemValueFloat(i),
                        service.getLiveItemFlags(i)));
            } catch (Throwable t) {
                throw new IllegalStateException("Live item snapshot failed at index " + i, t);
            }
        }
    }

    private static void copyDtcRecords(ServiceInfo service, VerifiedServiceSnapshot.Builder builder,
            int reportedItems, int reportedTables) {
        // Table names are copied before DTC items, each against its own bound, and any failure
        // aborts the capture.
        int tables = checkedCount("DTC tables", reportedTables, MAX_DTC_TABLES);
        for (int i = 0; i < tables; i++) {
            try {
                builder.addDtcTableName(service.getDtcTableName(i));
            } catch (Throwable t) {
                throw new IllegalStateException("DTC table snapshot failed at index " + i, t);
            }
        }
        int count = checkedCount("DTC items", reportedItems, MAX_SERVICE_RECORDS);
        for (int i = 0; i < count; i++) {
            try {
                builder.addDtc(new VerifiedServiceSnapshot.DtcRecord(
                        i,
                        service.getDtcCodeDword(i),
                        service.getDtcCodeString(i),
                        service.getDtcFlags(i)));
            } catch (Throwable t) {
                throw new IllegalStateException("DTC item snapshot failed at index " + i, t);
            }
        }
    }

    /**
     * 0 is allowed and copies nothing. For example, a live count of 100001 exceeds
     * MAX_SERVICE_RECORDS and throws "live items count outside native sanity range: 100001".
     */
    static int checkedCount(String kind, int value, int max) {
        if (value < 0 || value > max) {
            throw new IllegalStateException(safe(kind) + " count outside native sanity range: " + value);
        }
        return value;
    }

    /**
     * Real operational verification contract (see {@link #HOST_COMPLETENESS_SUMMARY}).
     * A result is verified only with {@code open==0}, {@code read==0}, and real payload/metadata.
     */
    static RealServiceResult evaluateRealServiceResult(ServiceInfo si, Integer openResult, Integer readResult) {
        if (si == null || !si.isValidPointer()) {
            return RealServiceResult.fail("no_pointer");
        }
        if (openResult == null || openResult != 0) {
            return RealServiceResult.fail("open_not_success open=" + openResult);
        }
        if (readResult == null || readResult != 0) {
            return RealServiceResult.fail("read_not_success read=" + readResult);
        }
        try {
            int serviceId = si.getServiceId();
            // Trimmed, so a name of only whitespace counts as empty in every payload check below.
            String name = safe(si.getName());
            int ecuId = 0;
            int liveItems = 0;
            int dtcItems = 0;
            int dtcTables = 0;
            int tableRows = 0;
            int actionButtons = 0;
            boolean payloadOk = false;

            switch (serviceId) {
                case ServiceInfo.SERVICE_LIVE:
                    ecuId = si.getEcuId();
                    liveItems = si.getLiveDataItemCount();
                    payloadOk = liveItems > 0 || ecuId != 0 || !name.isEmpty();
                    break;
                case ServiceInfo.SERVICE_DTC:
                    dtcItems = si.getDtcItemCount();
                    dtcTables = si.getDtcTableCount();
                    payloadOk = dtcItems > 0 || dtcTables > 0 || !name.isEmpty();
                    break;
                case ServiceInfo.SERVICE_TABLE:
                    tableRows = si.getTableRowCount();
                    payloadOk = tableRows > 0 || !name.isEmpty();
                    break;
                case ServiceInfo.SERVICE_TEST: // action
                    actionButtons = si.getActionButtonCount();
                    payloadOk = actionButtons > 0 || !name.isEmpty();
                    break;
                default:
                    payloadOk = !name.isEmpty();
                    break;
            }

            // Counts that were not queried for this service type stay 0 in this text; it becomes
            // the snapshot evidence or part of the blocker message.
            String evidence = "serviceId=" + serviceId
                    + " name=" + name
                    + " ecuId=" + ecuId
                    + " liveItems=" + liveItems
                    + " dtcItems=" + dtcItems
                    + " dtcTables=" + dtcTables
                    + " tableRows=" + tableRows
                    + " actions=" + actionButtons;
            if (payloadOk) {
                return RealServiceResult.ok(evidence, serviceId, name, ecuId,
                        liveItems, dtcItems, dtcTables, tableRows, actionButtons);
            }
            return RealServiceResult.fail("no_metadata_or_payload " + evidence);
        } catch (Throwable t) {
            return RealServiceResult.fail("metadata_query_failed " + t.getClass().getSimpleName());
        }
    }

    /**
     * Immutable result of the gate; a null evidence or name becomes "", and fail zeroes every
     * numeric field.
     */
    static final class RealServiceResult {
        final boolean verified;
        final String evidence;
        final int serviceId;
        final String name;
        final int ecuId;
        final int liveItemCount;
        final int dtcItemCount;
        final int dtcTableCount;
        final int tableRowCount;
        final int actionButtonCount;

        private RealServiceResult(boolean verified, String evidence, int serviceId, String name,
                int ecuId, int liveItemCount, int dtcItemCount, int dtcTableCount,
                int tableRowCount, int actionButtonCount) {
            this.verified = verified;
            this.evidence = evidence == null ? "" : evidence;
            this.serviceId = serviceId;
            this.name = name == null ? "" : name;
            this.ecuId = ecuId;
            this.liveItemCount = liveItemCount;
            this.dtcItemCount = dtcItemCount;
            this.dtcTableCount = dtcTableCount;
            this.tableRowCount = tableRowCount;
            this.actionButtonCount = actionButtonCount;
        }

        static RealServiceResult ok(String evidence, int serviceId, String name, int ecuId,
                int liveItemCount, int dtcItemCount, int dtcTableCount,
                int tableRowCount, int actionButtonCount) {
            return new RealServiceResult(true, evidence, serviceId, name, ecuId,
                    liveItemCount, dtcItemCount, dtcTableCount, tableRowCount, actionButtonCount);
        }

        static RealServiceResult fail(String evidence) {
            return new RealServiceResult(false, evidence, 0, "", 0, 0, 0, 0, 0, 0);
        }
    }

    /**
     * Replaces only the phase and the result fields; every other flag carries over from the
     * current state.
     */
    private static void notifyPhase(MelnovoEnginePhase phase, Integer open, Integer write, Integer read,
            boolean closed) {
        synchronized (LOCK) {
            setState(state.toBuilder()
                    .phase(phase)
                    .openResult(open)
                    .writeResult(write)
                    .readResult(read)
                    .closeCalled(closed)
                    .build());
        }
    }

    /**
     * If a live worker exists, only the state is updated. Otherwise a new NativeThread is created,
     * stored on the application under LOCK, and started after the lock is released. The phase is
     * SESSION_VERIFIED when a verified snapshot is retained, and WORKER_RUNNING otherwise.
     */
    private static void startWorker(MelnovoApplication app) {
        NativeThread worker;
        synchronized (LOCK) {
            if (app.nativeThread != null && app.nativeThread.isWorkerAlive()) {
                boolean verified = verifiedSnapshot != null && verifiedSnapshot.verified;
                setState(state.toBuilder()
                        .phase(verified ? MelnovoEnginePhase.SESSION_VERIFIED : MelnovoEnginePhase.WORKER_RUNNING)
                        .workerRunning(true)
                        .sessionVerified(verified)
                        .vehicleCommunicationVerified(verified)
                        .build());
                return;
            }
            // nativeThread is assigned under LOCK before start, so a concurrent caller sees the worker and
            // does not create a second one.
            worker = new NativeThread(app);
            app.nativeThread = worker;
            boolean verified = verifiedSnapshot != null && verifiedSnapshot.verified;
            setState(state.toBuilder()
                    .phase(verified ? MelnovoEnginePhase.SESSION_VERIFIED : MelnovoEnginePhase.WORKER_RUNNING)
                    .workerRunning(true)
                    .jniOnCreateDone(true)
                    .librariesLoaded(true)
                    .sessionVerified(verified)
                    .vehicleCommunicationVerified(verified)
                    .build());
        }
        // Started after leaving LOCK, so the new thread's first calls into this class do not wait
        // on a lock held by this caller.
        worker.start();
    }

    /**
     * Registers the three transports in sequence; any throwable returns false, and registrations
     * that succeeded before it stay in place.
     */
    private static boolean registerTransport(VciConnectionMode mode) {
        try {
            AndroidBth0.registerNative();
            AndroidUsb1.registerNative();
            AndroidWifi0.registerNative();
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A null argument becomes an ERROR state, so state is never null. notifyAll on every change
     * wakes awaitVerifiedSnapshot to re-check.
     */
    private static void setState(MelnovoEngineState next) {
        synchronized (LOCK) {
            state = next != null ? next : MelnovoEngineState.builder()
                    .phase(MelnovoEnginePhase.ERROR)
                    .build();
            LOCK.notifyAll();
        }
    }

    private static void logEngine(TxRxLog log, String line) {
        // A null log is allowed and simply skips logging.
        if (log != null) log.add("MELNOVO_ENGINE", line);
    }

    private static String safe(String value) {
        // Maps null to "" and trims, so callers can call isEmpty or concatenate without null
        // checks.
        return value == null ? "" : value.trim();
    }
}
