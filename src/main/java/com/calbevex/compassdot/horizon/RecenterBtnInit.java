/*
 * Keeps a recenter button hidden for at least 3 s after each arming. hide() records the button,
 * attaches a window-focus listener once per distinct button, and calls rearm(). rearm() stamps
 * loadAtMs, sets the button GONE and starts a main-thread poller that forces it back to GONE every
 * 150 ms until isAllowed() reports that the grace period is over. adjust() returns true only when
 * the caller wants the button shown and the grace period has passed, while armOnEntry() zeroes
 * loadAtMs so that isAllowed() stays false until the next rearm().
 */
package com.calbevex.compassdot.horizon;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

public final class RecenterBtnInit {

    private static final long MIN_GRACE_MS = 3000L;
    private static final long ENFORCER_PERIOD_MS = 150L;
    private static final long FOCUS_REARM_COOLDOWN_MS = 5000L;

    private static volatile View btnRef = null;
    private static volatile long loadAtMs = 0L;
    private static volatile boolean sawDown = false;
    private static volatile boolean userPanned = false;
    private static volatile boolean seenFalse = false;
    private static volatile long lastFalseMs = 0L;
    private static volatile Handler ui = null;
    private static volatile Runnable enforcer = null;
    private static volatile View focusListenerBtn = null;

    private RecenterBtnInit() {}

    public static void armOnEntry() {
        btnRef = null;
        loadAtMs = 0L;
        sawDown = false;
        userPanned = false;
        seenFalse = false;
        lastFalseMs = 0L;
        // keep ui, enforcer, focusListenerBtn — hide() re-arms
    }

    public static void hide(Object btnObj) {
        if (!(btnObj instanceof View)) return;
        View btn = (View) btnObj;
        btnRef = btn;
        if (ui == null) ui = new Handler(Looper.getMainLooper());

        // The listener is added only when a different button instance arrives, so repeated hide()
        // calls on the same view do not stack listeners.
        if (focusListenerBtn != btn) {
            focusListenerBtn = btn;
            try {
                ViewTreeObserver vto = btn.getViewTreeObserver();
                if (vto != null && vto.isAlive()) {
                    vto.addOnWindowFocusChangeListener(
                        new ViewTreeObserver.OnWindowFocusChangeListener() {
                            @Override
                            public void onWindowFocusChanged(boolean hasFocus) {
                                if (!hasFocus) return;
                                // Regaining focus re-arms only if 5 s or more have passed since
                                // the last arming, so a focus bounce right after loading does not
                                // restart the grace period.
                                if ((System.currentTimeMillis() - loadAtMs)
                                        < FOCUS_REARM_COOLDOWN_MS) return;
                                rearm();
                            }
                        });
                }
            } catch (Throwable ignored) {}
        }

        rearm();
    }

    public static void rearm() {
        loadAtMs = System.currentTimeMillis();
        sawDown = false;
        userPanned = false;
        seenFalse = false;
        lastFalseMs = 0L;
        View btn = btnRef;
        if (btn == null) return;
        try { btn.setVisibility(View.GONE);} catch (Throwable ignored) {}

        if (ui == null) ui = new Handler(Looper.getMainLooper());
        // The previous poller is cancelled before a new one is created, so only the newest
        // enforcer keeps running.
        if (enforcer != null) {
            try { ui.removeCallbacks(enforcer); } catch (Throwable ignored) {}
        }
        enforcer = new Runnable() {
            @Override public void run() {
                View b = btnRef;
                if (b == null) return;
                if (!isAllowed()) {
                    if (b.getVisibility() != View.GONE) {
                        try { b.setVisibility(View.GONE);} catch (Throwable ignored) {}
                    }
                    // The poller reschedules itself only while showing is disallowed. Once
                    // isAllowed() is true it returns without posting, and visibility is left to
                    // other code.
                    ui.postDelayed(this, ENFORCER_PERIOD_MS);
                }
                // allowed: stop polling
            }
        };
        ui.postDelayed(enforcer, ENFORCER_PERIOD_MS);
    }

    public static boolean adjust(boolean want) {
        if (!want) return false;
        return isAllowed();
    }

    public static boolean isAllowed() {
        // Zero means not armed since armOnEntry(). If armed at 10000 ms, a call at 12999 ms
        // returns false and a call at 13000 ms returns true.
        if (loadAtMs == 0L) return false;
        long now = System.currentTimeMillis();
        return (now - loadAtMs) >= MIN_GRACE_MS;
    }
}
