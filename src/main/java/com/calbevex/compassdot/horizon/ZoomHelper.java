package com.calbevex.compassdot.horizon;

import android.view.ScaleGestureDetector;
import android.view.View;

import java.lang.reflect.Field;

/** ZoomHelper — reflection-based helpers (cached). Safe to call. */
public final class ZoomHelper {

    /**
     * The zoom field is looked up once and cached. It is read and written as a static field, with
     * a null target.
     */
    private static volatile Field ZOOM_FIELD = null;
    private static Field zoomField() {
        if (ZOOM_FIELD != null) return ZOOM_FIELD;
        try {
            Field f = GliderRadarView.class.getDeclaredField("zoom");
            f.setAccessible(true);
            ZOOM_FIELD = f;
            return ZOOM_FIELD;
        } catch (Throwable ignored) {}
        return null;
    }
    /**
     * Does nothing if the field cannot be resolved.
     */
    private static void setZoom(float z) { try { Field f = zoomField(); if (f != null) f.setFloat(null, z); } catch (Throwable ignored) {} }

    private static void invalidate(Object v) {
        if (v == null) return;
        try { v.getClass().getMethod("invalidate").invoke(v); } catch (Throwable ignored) {}
    }

    /* ===== Anti-flicker & stability constants ===== */
    private static final float HOVER_FOCUS_PX = 3.0f;        // hover focus (<3px)
    private static final float HOVER_RATIO_LO = 0.99f;        // ratio band (dead zone)
    private static final float HOVER_RATIO_HI = 1.01f;
    private static final int   HOVER_FRAMES_THRESHOLD = 2;    // hover frames before freeze
    private static final float ARTIFACT_PX = 50.0f;           // big pan => cancel pan

    /* ===== State for safe pinch ===== */
    public static volatile View lastView = null;

    /**
     * The zoom value restored when a frame's ratio is rejected as an outlier. 0 means none yet,
     * and the applied zoom is used instead.
     */
    public static volatile float lastStableZoom = 0f;

    public static volatile float baseZoom = 0f;  // zoom at gesture start
    public static volatile float baseSpan = 0f;  // not used by commit path
    public static volatile float basePanX = 0f;
    public static volatile float basePanY = 0f;

    public static volatile float prevFocusX = 0f;
    public static volatile float prevFocusY = 0f;

    public static volatile float stashedFocusX = 0f;
    public static volatile float stashedFocusY = 0f;

    public static volatile boolean pinchActive = false;

    // Freeze state after stable hover
    public static volatile float frozenZoom = 0f;
    public static volatile float frozenPanX = 0f;
    public static volatile float frozenPanY = 0f;

    // Artifact guard
    public static volatile int   hoverFrames = 0;
    public static volatile float prevCommittedPanX = 0f;
    public static volatile float prevCommittedPanY = 0f;

    public static volatile float lastDfx = 0f;
    public static volatile float lastDfy = 0f;

    /** Begin pinch: capture base state. */
    public static void beginPinch(View v, ScaleGestureDetector sgd) {
        if (sgd == null) return;

        // If the field is unreadable, baseZoom becomes 0. The first outlier frame then falls back
        // to applied.
        try { Field zf = zoomField(); baseZoom = (zf != null) ? zf.getFloat(null) : 0f; } catch(Throwable t){ baseZoom = 0f; }

        baseSpan = sgd.getCurrentSpan();
        basePanX = GliderRadarView.panX;
        basePanY = GliderRadarView.panY;

        float fx = sgd.getFocusX(), fy = sgd.getFocusY();
        prevFocusX = fx; prevFocusY = fy;
        stashedFocusX = fx; stashedFocusY = fy;
        lastStableZoom = baseZoom;

        // reset freeze/guard
        frozenZoom = 0f; frozenPanX = 0f; frozenPanY = 0f;
        hoverFrames = 0;
        // The rollback target starts at the pre-gesture pan. This lets endPinch undo a jump even
        // when the pinch has committed no frame.
        prevCommittedPanX = basePanX;
        prevCommittedPanY = basePanY;
        lastDfx = 0f; lastDfy = 0f;

        if (v != null) lastView = v;
        pinchActive = true;

        try { WindyOverlay.onPinchBegin(); } catch (Throwable ignored) {}
    }

    /**
     * Commit workflow:
     *  - ratio = newZoom / applied
     *  - pan anchored about screen center; pan corrected by focus delta
     *  - exclude outliers: ratio outside [0.95, 1.05]
     *  - hover stabilization: after HOVER_FRAMES_THRESHOLD hover frames, record freeze state
     */
    public static void applyAnchoredPan(View v, float applied, float newZoom) {
        // Non-positive zooms would make ratio meaningless or divide by zero.
        if (v == null || applied <= 0f || newZoom <= 0f) return;
        lastView = v;

        // current focus from the stash
        float fx = stashedFocusX;
        float fy = stashedFocusY;

        float ratio = newZoom / applied;

        // Ignore outliers
        if (ratio < 0.95f || ratio > 1.05f) {
            // keep last stable zoom; update prevFocus to steady delta
            setZoom(lastStableZoom > 0f ? lastStableZoom : applied);
            prevFocusX = fx; prevFocusY = fy;
            return;
        }

        // Update stable zoom
        lastStableZoom = newZoom;

        // hover detection
        float dfx = fx - prevFocusX;
        float dfy = fy - prevFocusY;

        boolean focusStable = (Math.abs(dfx) < HOVER_FOCUS_PX) && (Math.abs(dfy) < HOVER_FOCUS_PX);
        boolean ratioStable = (ratio > HOVER_RATIO_LO) && (ratio < HOVER_RATIO_HI);
        boolean hoveringNow = focusStable && ratioStable;

        float w = v.getWidth();
        float h = v.getHeight();
        float ccx = w * 0.5f;
        float ccy = h * 0.5f;

        // Anchor about the previous focus while pinching, else the current focus
        float ax = pinchActive ? prevFocusX : fx;
        float ay = pinchActive ? prevFocusY : fy;

        // pan expectation ≈ (ax - cx) * (1-ratio) + oldPan*ratio
        float expectedX = ratio * GliderRadarView.panX + (1f - ratio) * (ax - ccx);
        float expectedY = ratio * GliderRadarView.panY + (1f - ratio) * (ay - ccy);

        // drift correction relative to actual focus movement
        if (pinchActive) {
            // Adds the focus movement so that two-finger panning during a pinch also moves the
            // map.
            expectedX += (fx - prevFocusX);
            expectedY += (fy - prevFocusY);
        }

        // Apply & record for endPinch rollback checks
        prevFocusX = fx; prevFocusY = fy;
        // Saved before being overwritten, so endPinch can restore the pan from before this frame.
        prevCommittedPanX = GliderRadarView.panX;
        prevCommittedPanY = GliderRadarView.panY;
        lastDfx = dfx; lastDfy = dfy;

        GliderRadarView.panX = expectedX;
        GliderRadarView.panY = expectedY;

        // Hover → record freeze state
        if (hoveringNow) {
            // Freeze values are recorded only after HOVER_FRAMES_THRESHOLD consecutive hover
            // frames. Any non-hover frame clears them.
            hoverFrames++;
            if (hoverFrames >= HOVER_FRAMES_THRESHOLD) {
                frozenZoom = newZoom;
                frozenPanX = expectedX;
                frozenPanY = expectedY;
            }
        } else {
            hoverFrames = 0;
            frozenZoom = 0f; // moving again → thaw freeze
        }
    }

    public static void endPinch(View v, ScaleGestureDetector sgd) {
        // hover artifact guard: big sudden pan jump at end → cancel pan, keep freeze zoom
        boolean guarded = false;
        try {
            // Uses the last frame's focus jump. A move of more than 50 px on either axis is
            // treated as an artifact from fingers lifting.
            if (Math.abs(lastDfx) > ARTIFACT_PX || Math.abs(lastDfy) > ARTIFACT_PX) {
                // roll back pan to last committed
                GliderRadarView.panX = prevCommittedPanX;
                GliderRadarView.panY = prevCommittedPanY;
                guarded = true;
            }
            // A non-zero frozenZoom means the gesture ended while hovering, so that settled zoom
            // is reapplied.
            if (frozenZoom > 0f) {
                setZoom(frozenZoom);
                lastStableZoom = frozenZoom;
                guarded = true;
            }
            // Redraws only when state was actually changed here.
            if (guarded) invalidate(v != null ? v : lastView);
        } catch (Throwable ignored) {}

        pinchActive = false;
        try { WindyOverlay.onPinchEnd(); } catch (Throwable ignored) {}
    }

    public static void commitFinalZoom(View v) {
        // perform safe end
        endPinch(v, null);
    }
}
