/*
 * Starts one background-priority looper thread and posts a repeating runnable to it. The runnable
 * calls a fixed chain of cull and observe steps, each wrapped in its own catch, then posts itself
 * again. Thread setup and PanGuard startup run in separate try blocks, so PanGuard is started even
 * when the thread could not be created.
 */
package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

/**
 * Runs periodic map maintenance (thermal/stranger culls, OGN, pan and range
 * observers) every PERIOD_MS on a background HandlerThread, so it doesn't
 * compete with onDraw().
 *
 * Lifecycle: start once via {@link #scheduleOnce(Context)}, which also starts
 * PanGuard.
 */
public final class MapMaintenanceTick {

    private static final long PERIOD_MS = 5000L;

    private static HandlerThread thread;
    private static Handler handler;
    private static volatile boolean started = false;

    private MapMaintenanceTick() {}

    public static void scheduleOnce(Context ctx) {
        if (started) return;
        if (ctx == null) return;
        // The flag is set before the thread is built and reset to false in the catch, so a failed
        // setup lets a later call try again.
        started = true;
        try {
            thread = new HandlerThread("MapMaintTick", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            handler = new Handler(thread.getLooper());
            // The first tick runs one full period after scheduling, not at once.
            handler.postDelayed(TICK, PERIOD_MS);
        } catch (Throwable ignored) { started = false; }
        try { PanGuard.start(ctx); } catch (Throwable ignored) {}
    }

    private static final Runnable TICK = new Runnable() {
        @Override public void run() {
            try { ThermalDedup.cull(); } catch (Throwable ignored) {}
            try { StrangerCull.cull(); } catch (Throwable ignored) {}
            try { OgnRefilterForce.observe(); } catch (Throwable ignored) {}
            try { PanFeed.observe(); } catch (Throwable ignored) {}
            try { RangeAutoLimiter.observe(); } catch (Throwable ignored) {}
            try {
                // This runs after RangeAutoLimiter.observe(), so the stage check sees the value
                // updated on this tick.
                if (RangeAutoLimiter.currentStage() >= 3) OgnTypeFilter.apply();
            } catch (Throwable ignored) {}
            // Reposting only after every step has run makes the real interval PERIOD_MS plus the
            // tick's run time. Because each step has its own catch, one failing step never stops
            // the rescheduling.
            try { if (handler != null) handler.postDelayed(this, PERIOD_MS); }
            catch (Throwable ignored) {}
        }
    };
}
