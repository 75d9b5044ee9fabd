/*
 * Process-wide Application that loads the native libraries, starts the native side once, and
 * serves as the Java end of the native callbacks. The instance is cached in a static field for
 * obtain and peek, and is handed to MelnovoEngineBridge, which is also told about activity
 * resumes, menu waits and the native worker exiting. The resumed activity lives under resumedLock
 * and the registered MenuActivity under the instance monitor. Menu callbacks from the native
 * worker use this state to show the menu on the UI thread and then block until the user finishes.
 * jniOnCreateInvoked gates native work, so termination and preference callbacks reach native code
 * only after bootstrap has succeeded.
 */
package com.melnovo;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.milezo.sdxandroid.melnovo.engine.MelnovoEngineBridge;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class MelnovoApplication extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {

    static {
        // Runs once, when the class is initialized and before any native method below can be
        // reached. A library that cannot be found raises UnsatisfiedLinkError here, and the class
        // then fails to initialize.
        System.loadLibrary("com.melnovo.sm2lib");
        System.loadLibrary("com.melnovo.plxlib");
        System.loadLibrary("com.melnovo.hklib");
        System.loadLibrary("com.melnovo.smandroid");
    }

    /**
     * Set by onCreate and by obtain, and read by peek. It stays null until one of the first two
     * has run.
     */
    private static MelnovoApplication hosted;

    /**
     * Uses the process Application when it is this type, and re-attaches it to the bridge on every
     * such call. When the context's application is some other type, the instance cached earlier is
     * returned. A null context throws IllegalArgumentException, and a context with no cached
     * instance throws IllegalStateException.
     */
    public static synchronized MelnovoApplication obtain(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context required");
        }

        Context appCtx = context.getApplicationContext();
        if (appCtx instanceof MelnovoApplication) {
            hosted = (MelnovoApplication) appCtx;
            MelnovoEngineBridge.attachApplication(hosted);
            return hosted;
        }

        if (hosted != null) {
            return hosted;
        }

        throw new IllegalStateException(
            "Process Application must be com.melnovo.MelnovoApplication "
                + "(Manifest android:name). Hosted attachBaseContext path is not used when "
                + "Manifest declares the real Application.");
    }

    public static synchronized MelnovoApplication peek() {
        return hosted;
    }

    /**
     * Written only inside the synchronized invokeJniOnCreate. onTerminate and
     * onSharedPreferenceChanged read it so that they never call native code before bootstrap.
     */
    private boolean jniOnCreateInvoked;

    /**
     * Callbacks that must run on the native worker compare Thread.currentThread() with this field.
     * When it is null, menu callbacks return false and nativeCb_service throws.
     */
    public NativeThread nativeThread;
    /**
     * Holds the menu that the native worker is waiting on, or 0 when there is none. It is volatile
     * because dismissMenuActivityIfShowing reads it from other threads.
     */
    private volatile long currentMenuPtr;
    public Activity resumedActivity;
    /**
     * Guards resumedActivity, and its notifyAll wakes callers that are waiting in
     * runOnUiThreadAndWait.
     */
    public final Object resumedLock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds the activity chosen by the runOnUiThreadAndWait call in progress, and is reset to null
     * once that call has finished waiting.
     */
    public Activity marshalTarget;
    private MenuActivity activeMenuActivity;

    @Override
    public void onCreate() {
        super.onCreate();
        hosted = this;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.registerOnSharedPreferenceChangeListener(this);
        MelnovoEngineBridge.attachApplication(this);
        try {
            // Any failure while setting the locale is swallowed, so it cannot stop the native
            // bootstrap that follows.
            LcString.setDefaultLanguage(Locale.getDefault());
        } catch (Throwable ignored) {
        }
        // Runs last, so the bridge is already attached and the preference listener is registered,
        // although the listener ignores changes until the flag is set.
        invokeJniOnCreate();
    }

    @Override
    public void onTerminate() {
        // Every Throwable is swallowed so that nativeThread is still cleared and super.onTerminate
        // still runs.
        try {
            SharedPreferences prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
            prefs.unregisterOnSharedPreferenceChangeListener(this);
            if (jniOnCreateInvoked) {
                jniOnTerminate();
            }
        } catch (Throwable ignored) {
        }
        nativeThread = null;
        super.onTerminate();
    }

    @Override
    public void onSharedPreferenceChanged(
        SharedPreferences sharedPreferences, String key) {
        // The changed key is not forwarded; the native side is told only that some preference
        // changed.
        if (!jniOnCreateInvoked) {
            return;
        }
        try {
            jniOnPreferenceChange();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The flag is set only after jniOnCreate returns. If jniOnCreate throws, the flag stays false,
     * a later call tries again, and onBootstrapComplete is not reached.
     */
    public synchronized void invokeJniOnCreate() {
        if (jniOnCreateInvoked) {
            return;
        }
        jniOnCreate();
        jniOnCreateInvoked = true;
        MelnovoEngineBridge.onBootstrapComplete(this);
    }

    public boolean isJniOnCreateInvoked() {
        return jniOnCreateInvoked;
    }

    public long currentMenuPtr() {
        return currentMenuPtr;
    }

    public synchronized void registerMenuActivity(MenuActivity activity) {
        activeMenuActivity = activity;
    }

    public synchronized void unregisterMenuActivity(MenuActivity activity) {
        if (activeMenuActivity == activity) {
            activeMenuActivity = null;
        }
    }

    /**
     * Hides any shown menu UI without cancelling the native wait.
     */
    public void finishMenuActivityIfShowing() {
        dismissMenuActivityIfShowing(false);
    }

    /**
     * Also calls MelnovoEngineBridge.cancelMenu for the current menu, provided one is set.
     */
    public void cancelMenuActivityIfShowing() {
        dismissMenuActivityIfShowing(true);
    }

    /**
     * Takes a snapshot of menuPtr, the resumed host and the registered MenuActivity, each under
     * its own lock, and then runs the dismissal on the main thread.
     */
    private void dismissMenuActivityIfShowing(final boolean cancelNativeWait) {
        final long menuPtr = currentMenuPtr;
        if (cancelNativeWait && menuPtr != 0L) {
            MelnovoEngineBridge.cancelMenu(menuPtr);
        }
        final Activity host;
        synchronized (resumedLock) {
            host = resumedActivity;
        }
        final MenuActivity menu;
        synchronized (this) {
            menu = activeMenuActivity;
        }
        // If the resumed activity is not a MelnovoMenuHost and no MenuActivity is registered,
        // there is nothing to dismiss and nothing is posted.
        if (!(host instanceof MelnovoMenuHost) && menu == null) {
            return;
        }
        Runnable dismiss = new Runnable() {
            @Override
            public void run() {
                if (host instanceof MelnovoMenuHost) {
                    ((MelnovoMenuHost) host).dismissMelnovoMenu(menuPtr);
                }
                if (menu != null) {
                    menu.returnToMileZo(false);
                }
            }
        };
        // On the main thread the dismissal runs before this method returns. From any other thread
        // it is posted, and this method returns before the dismissal happens.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dismiss.run();
        } else {
            mainHandler.post(dismiss);
        }
    }

    /**
     * A null activity reports "not resumed" to the bridge. The bridge is called outside the lock,
     * so it cannot hold resumedLock while it runs.
     */
    public void setResumedActivity(Activity activity) {
        boolean resumed;
        synchronized (resumedLock) {
            resumedActivity = activity;
            resumedLock.notifyAll();
            resumed = activity != null;
        }
        MelnovoEngineBridge.onActivityResumed(resumed);
    }

    /**
     * The activity is cleared only if it is still the current one, so a late call for an older
     * activity cannot wipe out a newer one. The bridge is told false in either case.
     */
    public void clearResumedActivity(Activity activity) {
        synchronized (resumedLock) {
            if (resumedActivity == activity) {
                resumedActivity = null;
            }
        }
        MelnovoEngineBridge.onActivityResumed(false);
    }

    /**
     * Blocks the caller until the runnable has run on the UI thread. status holds 0 while pending,
     * 1 on success and 2 if the runnable threw.
     */
    public void runOnUiThreadAndWait(final Runnable runnable) {
        if (runnable == null) {
            return;
        }
        final AtomicInteger status = new AtomicInteger(0);

        status.set(0);
        final Activity exec;
        synchronized (resumedLock) {
            while (resumedActivity == null) {
                try {
                    // wait releases resumedLock so that setResumedActivity can enter. The 500 ms
                    // timeout only re-checks the condition, so the loop waits for as long as no
                    // activity is resumed.
                    resumedLock.wait(500L);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    // After an interrupt the method returns without running the runnable and
                    // restores the thread's interrupt flag.
                    return;
                }
            }
            exec = resumedActivity;
            marshalTarget = exec;
        }

        Runnable task = new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.run();
                    status.set(1);
                } catch (Throwable ex) {
                    status.set(2);
                } finally {
                    // The waiter also polls every 50 ms, so a notify that arrives before it starts
                    // waiting is not lost.
                    synchronized (status) {
                        status.notifyAll();
                    }
                }
            }
        };

        if (exec != null) {
            // Activity.runOnUiThread runs the task at once when called on the UI thread and posts
            // it otherwise.
            exec.runOnUiThread(task);
        } else {
            mainHandler.post(task);
        }

        synchronized (status) {
            while (status.get() == 0) {
                try {
                    status.wait(50L);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    // Returns without throwing even though the posted task may still run later.
                    return;
                }
            }
        }
        marshalTarget = null;

        if (status.get() != 1) {
            marshalTarget = null;
            // The Throwable raised by the runnable is not carried along; callers see only this
            // exception.
            throw new IllegalStateException("Melnovo UI marshal failed");
        }
    }

    public int nativeCb_service(long serviceHandle) {
        if (Thread.currentThread() != nativeThread) {
            throw new IllegalStateException("nativeCb_service must run on NativeThread");
        }
        return MelnovoEngineBridge.onNativeCbService(this, serviceHandle);
    }

    /**
     * Returns false when called off the native worker. If the bridge resolves a headless index,
     * for example 2, the item is reported, jniOnMenuItemSelected(menuPtr, 2) is called and the
     * method returns true without showing any UI. Otherwise the menu is shown, and the method
     * returns true unless the wait token was cancelled.
     */
    public boolean nativeCb_doMenuActivityCheckQuickSettings(
        final long menuPtr, final boolean quickSettings) {
        NativeThread worker = nativeThread;
        if (worker == null || Thread.currentThread() != worker) {
            return false;
        }
        // Saving and then restoring the previous pointer lets a menu opened during another menu's
        // wait hand currentMenuPtr back to the outer menu.
        long previousMenuPtr = currentMenuPtr;
        currentMenuPtr = menuPtr;
        try {
            int autoIndex = MelnovoEngineBridge.resolveHeadlessMenuIndex(menuPtr);
            if (autoIndex >= 0) {
                MelnovoEngineBridge.onMenuPresented(this, menuPtr, quickSettings, null);
                MelnovoEngineBridge.onMenuItemQueued(menuPtr, autoIndex);
                jniOnMenuItemSelected(menuPtr, autoIndex);
                finishMenuActivityIfShowing();
                return true;
            }

            final NativeThread.WaitToken waitToken = new NativeThread.WaitToken();
            MelnovoEngineBridge.onMenuPresented(this, menuPtr, quickSettings, waitToken);
            boolean cancelled;
            try {
                runOnUiThreadAndWait(new Runnable() {
                    @Override
                    public void run() {
                        presentMenuInHost(menuPtr);
                    }
                });
                // Keeps the native worker processing its queue until the token completes, so the
                // callback blocks here while the user chooses.
                worker.drainQueueUntil(waitToken);
                cancelled = waitToken.cancelled;
            } finally {
                MelnovoEngineBridge.onMenuWaitFinished(menuPtr, waitToken);
                finishMenuActivityIfShowing();
            }
            return !cancelled;
        } finally {
            currentMenuPtr = previousMenuPtr;
        }
    }

    /**
     * Called on the UI thread through runOnUiThreadAndWait. An exception thrown here sets status
     * 2, and the worker gets IllegalStateException.
     */
    private void presentMenuInHost(long menuPtr) {
        Activity host = resumedActivity;
        if (!(host instanceof MelnovoMenuHost)) {
            throw new IllegalStateException(
                "K-Diagnostics Melnovo menu host is unavailable");
        }
        if (!((MelnovoMenuHost) host).showMelnovoMenu(menuPtr)) {
            throw new IllegalStateException(
                "Melnovo menu could not be shown in K-Diagnostics");
        }
    }

    /**
     * These callbacks ignore their arguments. Those that return a result give a fixed 0, 0L, false
     * or null.
     */
    public void nativeCb_beginProgressDialog(int a0, long a1, long a2, int a3, int a4, long a5) {
    }

    public void nativeCb_beginWaitCursor() {
    }

    public void nativeCb_endProgressDialog() {
    }

    public void nativeCb_endWaitCursor() {
    }

    public int nativeCb_doQuickSettings(boolean a0) {
        return 0;
    }

    public String nativeCb_getFileName(boolean a0, int a1, String a2, String a3, String a4) {
        return null;
    }

    public boolean nativeCb_getPreferenceBool(int a0) {
        return false;
    }

    public long nativeCb_getPreferenceLongLong(int a0) {
        return 0L;
    }

    public int nativeCb_getPreferenceUlong(int a0) {
        return 0;
    }

    /**
     * Returns the same path on every call: the cache directory followed by "/tmpnapi". It returns
     * null if looking up the cache directory throws.
     */
    public String nativeCb_getTempFileName() {
        try {
            return getCacheDir().getAbsolutePath() + "/tmpnapi";
        } catch (Throwable ignored) {
            return null;
        }
    }

    public int nativeCb_loadUUID64Value_int32(long uuid64, int defaultValue) {
        SharedPreferences prefs =
            PreferenceManager.getDefaultSharedPreferences(this);
        // The key uses the signed decimal form of uuid64: 42 gives "uuid64_int32_dec_42", -1 gives
        // "uuid64_int32_dec_-1". defaultValue is returned when no value is stored.
        return prefs.getInt("uuid64_int32_dec_" + uuid64, defaultValue);
    }

    /**
     * Uses the same key format as the load method. apply updates the in-memory value at once, so
     * an immediate load sees it. Because these are the default preferences, the write also fires
     * onSharedPreferenceChanged.
     */
    public void nativeCb_saveUUID64Value_int32(long uuid64, int value) {
        PreferenceManager.getDefaultSharedPreferences(this)
            .edit()
            .putInt("uuid64_int32_dec_" + uuid64, value)
            .apply();
    }

    public int nativeCb_messageBox(long a0, int a1, int a2) {
        return 0;
    }

    public void nativeCb_messageBoxForStatus(int a0) {
    }

    public int nativeCb_nameValueBox(int a0, long a1, long a2, int a3, double a4, double a5,
        double a6, double a7, int a8, String a9, long a10, long a11, long a12, int a13) {
        return 0;
    }

    public void nativeCb_progressDialog_SetState(int a0, long a1, int a2, int a3, boolean a4) {
    }

    public boolean nativeCb_requestBluetoothRadioOn() {
        return false;
    }

    public int nativeCb_resolverCall(int a0, byte[] a1) {
        return 0;
    }

    public void nativeCb_setAdapterSettingsEnabled(boolean a0) {
    }

    /**
     * Static, unlike the other callbacks, and it returns 0L whatever the input.
     */
    public static long nativeCb_setServiceObject(long a0, int a1, int[] a2, int[] a3) {
        return 0L;
    }

    /**
     * Clearing the worker makes later menu callbacks return false and makes nativeCb_service
     * throw. The bridge is told afterwards, outside the lock.
     */
    void onNativeThreadExited() {
        synchronized (resumedLock) {
            nativeThread = null;
        }
        MelnovoEngineBridge.onNativeThreadExited(this);
    }

    private native void jniOnCreate();

    private native void jniOnTerminate();

    private native void jniOnPreferenceChange();

    /**
     * Called directly in the headless menu path with the index that the bridge resolved.
     */
    public native void jniOnMenuItemSelected(long menuPtr, int itemIndex);

    native void jniNameValueBoxResultCallBack(long boxPtr, long resultPtr,
        double numericValue, String textValue);
}
