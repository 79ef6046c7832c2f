package com.calbevex.compassdot.horizon;

import android.os.Handler;
import android.os.Looper;

/**
 * SplashGate
 * ==========
 * Holds the splash dismissal until it is not held and the background work is
 * done. A pending dismiss request then runs the proceed callback on the main
 * thread. A safety timer forces the dismissal so the splash can never hang.
 *
 * Thread safety: state crosses threads, so methods are synchronized and the
 * fields are volatile. The proceed callback is posted to the MAIN thread via
 * Handler.
 */
public final class SplashGate {
    private static final long SAFETY_MS = 10_000L;

    private static volatile boolean held = false;      // true while we are gating the spinner
    private static volatile boolean bgDone = false;    // background work finished
    private static volatile boolean pending = false;   // a dismiss request is waiting
    private static volatile Runnable proceed = null;

    private SplashGate() {}

    /**
     * Set the callback that actually dismisses the splash and reset the state.
     * Also starts a safety timer that force-proceeds if the release never comes.
     */
    public static synchronized void setProceed(final Runnable r) {
        proceed = r;
        held = false;
        bgDone = false;
        pending = false;
        try {
            // Each call schedules a new timer and never cancels earlier ones, so a stale timer
            // from a previous setProceed can still force the dismissal.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                public void run() { forceProceed(); }
            }, SAFETY_MS);
        } catch (Throwable t) {}
    }

    /**
     * Returns false if nothing is held and the background work is done, so the
     * caller may proceed immediately; otherwise records a pending dismiss
     * request and returns true.
     */
    public static synchronized boolean shouldHold() {
        // Proceed now only when nothing is held and the work is done; every other state leaves a
        // pending request for tryProceed to honour.
        if (!held && bgDone) {
            return false;
        }
        // Recording pending here is what lets a later release() or markBgDone() run the callback.
        pending = true;
        return true;
    }

    /** Blocks a pending dismiss until release(). */
    public static synchronized void arm() {
        // Holding before a request arrives still blocks it: tryProceed sees held and returns.
        held = true;
        tryProceed();
    }

    /**
     * Lifts the hold. The dismiss still waits for the background work to be
     * done.
     */
    public static synchronized void release() {
        held = false;
        tryProceed();
    }

    /** Marks the background work as finished: allow the dismiss. */
    public static synchronized void markBgDone() {
        bgDone = true;
        tryProceed();
    }

    /** Safety net: never hang the splash. */
    public static synchronized void forceProceed() {
        // Overrides every gate, so the callback runs even if release() or markBgDone() never come.
        held = false;
        bgDone = true;
        pending = true;
        tryProceed();
    }

    private static void tryProceed() {
        // Runs only while a request is pending, and clears pending before posting, so one request
        // posts the callback at most once.
        if (!pending) return;
        if (held || !bgDone) return;
        pending = false;
        final Runnable r = proceed;
        // With no callback set, the pending request is dropped rather than kept.
        if (r == null) return;
        try {
            new Handler(Looper.getMainLooper()).post(r);
        } catch (Throwable t) {}
    }
}
