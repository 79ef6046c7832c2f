package com.calbevex.compassdot.horizon;

import android.view.MotionEvent;
import android.view.View;

/**
 * MapZoomLock — no-op hooks. All public methods are empty bodies and
 * the lock is never active.
 */
public final class MapZoomLock {

    private MapZoomLock() {}

    /**
     * Intentionally empty, like every hook here; calls are safe to leave in place.
     */
    public static void captureBaseline(View overlayView) {}

    public static void observeTouch(View overlayView, MotionEvent ev) {}

    /**
     * Always false, so callers gating on the lock never take the locked path.
     */
    public static boolean isLockActive() { return false; }

    public static void snapshotAndScheduleRestore(View overlayView) {}
}
