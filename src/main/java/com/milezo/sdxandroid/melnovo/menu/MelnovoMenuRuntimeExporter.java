/*
 * Appends one JSON object per line to a file in app-private storage, describing native menus as
 * they are shown and services confirmed after a chain of selections. All mutable state is static
 * and guarded by LOCK: an enabled flag, the active session id, a runtime context and the chain of
 * selected indexes. The expected call order is beginCaptureSession, then recordSelectedIndex for
 * each pick and capture for each menu shown, then recordVerifiedService once a result is verified,
 * then endCaptureSession. capture and recordVerifiedService copy the state once through
 * sessionSnapshot, build the JSON without holding the lock, then write through appendRecord under
 * the same lock.
 */
package com.milezo.sdxandroid.melnovo.menu;

import android.content.Context;

import com.melnovo.LcString;
import com.melnovo.MenuView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Private JSONL capture for menus introspected at runtime. */
public final class MelnovoMenuRuntimeExporter {
    /**
     * Same relative location that captureFile builds under the app files directory; captureFile
     * builds its path from literals instead of this constant.
     */
    public static final String RELATIVE_PATH = "melnovo/menu_runtime_capture.jsonl";
    /**
     * Guards every mutable static field and also serialises file appends, so two records never
     * interleave within one line.
     */
    private static final Object LOCK = new Object();
    /**
     * Starts true; both record methods read it through the snapshot and return null while it is
     * false.
     */
    private static boolean enabled = true;
    /**
     * An empty string means no session is active; recordSelectedIndex and recordVerifiedService
     * both test isEmpty on it.
     */
    private static String activeCaptureSessionId = "";
    private static String activeRuntimeContext = "";
    /**
     * Index chosen at each menu depth in order, e.g. [2, 0] after picking item 2 and then item 0;
     * cleared on both begin and end.
     */
    private static final ArrayList<Integer> selectedIndexChain = new ArrayList<>();

    private MelnovoMenuRuntimeExporter() {}

    public static void setEnabled(boolean value) { synchronized (LOCK) { enabled = value; } }

    /** Starts a capture session, clearing the selected index chain. Returns the new session id. */
    public static String beginCaptureSession(String runtimeContext) {
        synchronized (LOCK) {
            // The random UUID gives each session its own id, which is copied into every record
            // made while the session is active.
            activeCaptureSessionId = "smcap-" + UUID.randomUUID();
            activeRuntimeContext = runtimeContext == null ? "" : runtimeContext.trim();
            // Clearing here keeps a new session from inheriting a path left over from a session
            // that was never ended.
            selectedIndexChain.clear();
            return activeCaptureSessionId;
        }
    }

    /** Appends a selected menu index to the active capture session, if any. */
    public static void recordSelectedIndex(int itemIndex) {
        // Negative indexes are dropped before taking the lock, so the chain only ever holds values
        // of 0 or more.
        if (itemIndex < 0) return;
        synchronized (LOCK) {
            // Selections made outside a session are discarded rather than queued for the next
            // session.
            if (activeCaptureSessionId.isEmpty()) return;
            selectedIndexChain.add(itemIndex);
        }
    }

    /**
     * Resets session state to its defaults but leaves the enabled flag as it was.
     */
    public static void endCaptureSession() {
        synchronized (LOCK) {
            activeCaptureSessionId = "";
            activeRuntimeContext = "";
            selectedIndexChain.clear();
        }
    }
    /**
     * Creates the melnovo directory on demand; this runs on every append.
     */
    public static File captureFile(Context context) {
        File directory = new File(context.getFilesDir(), "melnovo");
        // The result of mkdirs is not checked; if the directory cannot be created, the
        // FileOutputStream in appendRecord throws and the caller returns null.
        if (!directory.exists()) directory.mkdirs();
        return new File(directory, "menu_runtime_capture.jsonl");
    }

    /** Appends a MENU_PRESENTED record for the native menu; returns the capture file path or null. */
    public static String capture(Context context, long menuPtr) {
        // A zero pointer is treated as no menu, so nothing is written.
        if (context == null || menuPtr == 0) return null;
        // A single copy keeps the record consistent even if another thread changes the session
        // during the slower JNI calls below.
        final SessionSnapshot session = sessionSnapshot();
        if (!session.enabled) return null;
        try {
            String title = localizedTitle(menuPtr);
            // Not wrapped like the calls below: if the item count cannot be read, the outer catch
            // returns null and no record is written.
            int count = MenuView.jniGetItemCount(menuPtr);
            boolean autoSingle = false;
            // Falls back to false when the native query fails, so the record is still written.
            try { autoSingle = MenuView.jniIsAutoSelectSingleItem(menuPtr); } catch (Throwable ignored) {}
            JSONArray items = new JSONArray();
            for (int index = 0; index < count; index++) {
                String itemTitle = localizedItem(menuPtr, index);
                int iconId = -1;
                // An iconId of -1 marks an icon lookup that threw.
                try { iconId = MenuView.jniGetItemIconId(menuPtr, index); } catch (Throwable ignored) {}
                JSONObject item = new JSONObject();
                item.put("index", index);
                item.put("menuIndex", index);
                item.put("title", itemTitle);
                item.put("iconId", iconId);
                // The path that selecting this row would produce: with a chain of [2] and row 3,
                // the value is [2, 3].
                item.put("nativeIndexPath", indexPath(session.selectedPath, index));
                // Session fields are added only while a session is active; capture still records
                // menus shown outside a session, just without them.
                if (!session.captureSessionId.isEmpty()) {
                    item.put("captureSessionId", session.captureSessionId);
                    item.put("runtimeContext", session.runtimeContext);
                }
                item.put("mappingStatus", "RUNTIME_CAPTURED");
                item.put("serviceVerified", false); item.put("verifiedServiceResult", false);
                // Every row in a presented menu is marked unverified and not executable; only
                // recordVerifiedService writes executable true.
                item.put("executable", false);      // presented is not executable
                item.put("note", "Presented candidate only; no verified native service result");
                items.put(item);
            }
            JSONObject record = new JSONObject();
            record.put("eventType", "MENU_PRESENTED");
            record.put("capturedUtc", System.currentTimeMillis());
            // Each record gets its own id, separate from the session id shared by all records in
            // the session.
            record.put("evidenceCaptureId", "smev-" + UUID.randomUUID());
            if (!session.captureSessionId.isEmpty()) {
                record.put("captureSessionId", session.captureSessionId);
                record.put("runtimeContext", session.runtimeContext);
                // Passing null adds no candidate, so this is the chain alone, e.g. [2].
                record.put("selectedIndexPath", indexPath(session.selectedPath, null));
            }
            // Written as lowercase hex with no prefix; a negative pointer value renders as its
            // 16-digit two's-complement form.
            record.put("menuPtrEvidence", Long.toHexString(menuPtr));
            record.put("menuPtrAuthorizesAction", false);
            record.put("menuPtrExpiresWithCallback", true);
            record.put("title", title);
            record.put("itemCount", count);
            record.put("autoSelectSingleItem", autoSingle);
            record.put("items", items);
            record.put("status", "PRESENT");
            record.put("mappingStatus", "RUNTIME_CAPTURED");
            record.put("serviceVerified", false); record.put("verifiedServiceResult", false);
            record.put("executable", false);
            record.put("source", "MenuView JNI runtime introspection");
            record.put("note", "menuPtr is transient evidence; rows require a verified service event");
            return appendRecord(context, record);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Appends a SERVICE_VERIFIED record for the active capture session. Requires a verified
     * service result and at least two selected indexes; returns the capture file path or null.
     */
    public static String recordVerifiedService(Context context, int serviceId, String serviceType,
            String title, boolean serviceVerified) {
        // These checks run before any state is read: a null context, an unverified result or a
        // negative id returns null at once.
        if (context == null || !serviceVerified || serviceId < 0) return null;
        final SessionSnapshot session = sessionSnapshot();
        // A session must be active and at least two selections must be recorded: a chain of [1]
        // returns null, while [1, 4] proceeds.
        if (!session.enabled || session.captureSessionId.isEmpty() || session.selectedPath.size() < 2) return null;
        try {
            JSONObject record = new JSONObject();
            record.put("eventType", "SERVICE_VERIFIED");
            record.put("capturedUtc", System.currentTimeMillis());
            record.put("captureSessionId", session.captureSessionId);
            record.put("runtimeContext", session.runtimeContext);
            record.put("nativeIndexPath", indexPath(session.selectedPath, null));
            // The last selection is the service row, e.g. a chain of [1, 4] gives menuIndex 4 and
            // nativeIndexPath [1, 4].
            record.put("menuIndex", session.selectedPath.get(session.selectedPath.size() - 1));
            record.put("title", title == null ? "" : title.trim());
            record.put("kind", "service");
            record.put("serviceId", serviceId);
            // A null type is written as UNKNOWN; other values are trimmed.
            record.put("serviceType", serviceType == null ? "UNKNOWN" : serviceType.trim());
            record.put("status", "VERIFIED");
            record.put("mappingStatus", "RUNTIME_CAPTURED");
            record.put("serviceVerified", true); record.put("verifiedServiceResult", true);
            record.put("menuPtrAuthorizesAction", false);
            record.put("executable", true);
            record.put("source", "Verified Melnovo native service result");
            return appendRecord(context, record);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The chain is copied while the lock is held, so later selections do not change a snapshot
     * already in use.
     */
    private static SessionSnapshot sessionSnapshot() {
        synchronized (LOCK) {
            return new SessionSnapshot(enabled, activeCaptureSessionId, activeRuntimeContext,
                    new ArrayList<>(selectedIndexChain));
        }
    }

    /**
     * Skips null and negative entries, then appends the candidate if it is 0 or more; ([1, -1, 3],
     * 0) gives [1, 3, 0].
     */
    private static JSONArray indexPath(List<Integer> selected, Integer candidate) {
        JSONArray values = new JSONArray();
        if (selected != null) for (Integer index : selected) if (index != null && index >= 0) values.put(index);
        if (candidate != null && candidate >= 0) values.put(candidate);
        return values;
    }

    /**
     * Read-only holder: null strings become empty, and the list is stored as given, which is the
     * copy made in sessionSnapshot.
     */
    private static final class SessionSnapshot {
        final boolean enabled; final String captureSessionId; final String runtimeContext;
        final List<Integer> selectedPath;
        SessionSnapshot(boolean enabled, String captureSessionId, String runtimeContext,
                List<Integer> selectedPath) {
            this.enabled = enabled;
            this.captureSessionId = captureSessionId == null ? "" : captureSessionId;
            this.runtimeContext = runtimeContext == null ? "" : runtimeContext;
            this.selectedPath = selectedPath;
        }
    }

    private static String localizedTitle(long menuPtr) {
        // Resolves the native title through LcString; a null result or any throwable yields an
        // empty string, so the record is still written.
        try { String value = LcString.getLocalized(MenuView.jniGetLcTitle(menuPtr)); return value == null ? "" : value.trim(); }
        catch (Throwable ignored) { return ""; }
    }
    private static String localizedItem(long menuPtr, int index) {
        // Works like localizedTitle but for one row; a failure only blanks that row's title.
        try { String value = LcString.getLocalized(MenuView.jniGetItemLcText(menuPtr, index)); return value == null ? "" : value.trim(); }
        catch (Throwable ignored) { return ""; }
    }

    /**
     * captureFile runs outside the lock; the stream is then opened in append mode and closed in
     * finally. Exceptions propagate to the callers, which turn them into null.
     */
    private static String appendRecord(Context context, JSONObject record) throws Exception {
        File file = captureFile(context);
        synchronized (LOCK) {
            FileOutputStream out = new FileOutputStream(file, true);
            try {
                out.write(record.toString().getBytes(StandardCharsets.UTF_8));
                // The newline ends each record, so every line of the file is one complete JSON
                // object.
                out.write('\n');
            } finally { out.close(); }
        }
        return file.getAbsolutePath();
    }
}
