package com.calbevex.compassdot.horizon;

import android.view.MotionEvent;
import android.view.View;

/**
 * Touch entry point for the map:
 *
 *   MapGestureGuard.observe(this, ev);
 *
 * Each call tracks pinch gestures and fans out to MapZoomLock and PanGuard.
 *
 * The static tracking of the last pinch gesture is exposed so other code
 * (MapAirportTapAnywhere) can ignore the tap that may follow a pinch.
 */
public final class MapGestureGuard {
    private MapGestureGuard() {}

    private static volatile boolean pinchSeen = false;
    private static volatile long   lastPinchUpMs = 0L;

    public static void observe(View view, MotionEvent ev) {
        if (ev == null) return;
        try {
            int a = ev.getActionMasked();
            int pc = ev.getPointerCount();
            // Pinch detection: a 2nd pointer.
            if (a == MotionEvent.ACTION_DOWN) {
                // A new first finger starts a fresh gesture, so the pinch state of the last one is
                // dropped.
                pinchSeen = false;
            } else if (a == MotionEvent.ACTION_POINTER_DOWN || pc >= 2) {
                pinchSeen = true;
            } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                // Only a gesture that had a pinch records a time, which recentlyPinched compares
                // against.
                if (pinchSeen) lastPinchUpMs = System.currentTimeMillis();
            }
            // Fan out to specialised guards.
            MapZoomLock.observeTouch(view, ev);
            PanGuard.onTouch(view, ev);
        } catch (Throwable ignored) {}
    }

    public static void observe(MotionEvent ev) { observe(null, ev); }

    /** Was the most recent touch sequence an active pinch (2+ fingers)? */
    public static boolean wasPinch() { return pinchSeen; }

    /** Has a pinch ended within the last {@code windowMs} milliseconds? */
    public static boolean recentlyPinched(long windowMs) {
        long t = lastPinchUpMs;
        if (t == 0L) return false;
        return (System.currentTimeMillis() - t) < windowMs;
    }
}
