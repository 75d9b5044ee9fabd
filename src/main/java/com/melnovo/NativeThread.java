/*
 * A daemon thread that runs the native procedure and takes work posted from other threads. post
 * only enqueues; the queued work runs when drainQueueUntil is running on this thread, until its
 * WaitToken is completed or cancelled. When the native procedure returns, running drops and the
 * application is told through onNativeThreadExited.
 */
package com.melnovo;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Worker that owns the native engine context. run() enters the native thread procedure; work
 * posted from other threads runs here while a menu wait drains the queue.
 */
public class NativeThread extends Thread {

    /** Signalled once by a menu selection (complete) or by cancellation (cancel). */
    public static class WaitToken {
        public volatile boolean cancelled;
        public volatile boolean done;

        public void complete() {
            done = true;
        }

        public void cancel() {
            cancelled = true;
        }
    }

    private final MelnovoApplication app;
    private final LinkedBlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
    private volatile boolean running = true;

    public NativeThread(MelnovoApplication app) {
        super("NativeThread");
        this.app = app;
        setDaemon(true);
    }

    public boolean isWorkerAlive() {
        return running && isAlive();
    }

    public void post(Runnable runnable) {
        // Null is dropped here, because LinkedBlockingQueue rejects null elements.
        if (runnable != null) {
            queue.add(runnable);
        }
    }

    /** Runs posted work on this thread until the token is completed or cancelled. */
    public void drainQueueUntil(WaitToken token) {
        while (!token.done && !token.cancelled) {
            Runnable next;
            try {
                // The 50 ms timeout bounds how late a complete or cancel is noticed when no work
                // arrives.
                next = queue.poll(50L, TimeUnit.MILLISECONDS);
            } catch (InterruptedException ex) {
                // The interrupt flag is restored and the token cancelled, so an interrupt ends the
                // wait as a cancellation.
                Thread.currentThread().interrupt();
                token.cancel();
                return;
            }
            if (next != null) {
                next.run();
            }
        }
    }

    @Override
    public void run() {
        try {
            nativeThreadProc();
        } finally {
            // In finally, so an exception thrown out of the native procedure still clears running
            // and notifies the application.
            running = false;
            app.onNativeThreadExited();
        }
    }

    private native void nativeThreadProc();
}
