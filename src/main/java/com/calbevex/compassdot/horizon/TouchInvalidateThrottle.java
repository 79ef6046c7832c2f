package com.calbevex.compassdot.horizon;

import android.view.View;

/**
 * Global touch-drag invalidate coalescer. Caps drag-driven invalidates to
 * ~30 fps (33 ms minimum gap).
 */
public final class TouchInvalidateThrottle {
    /** Minimum ms between successive invalidates from the drag path. */
    private static final long MIN_GAP_MS = 33L;

    /**
     * The timestamp is shared by every view, so a drag on one view can suppress an invalidate on
     * another within the same 33 ms window.
     */
    private static volatile long lastInvalidateMs = 0L;

    private TouchInvalidateThrottle() {}

    /**
     * Call from ACTION_MOVE handlers in place of v.invalidate(). Throttled
     * to 1 invalidate per 33 ms — extra calls within that window are
     * silently dropped.
     */
    public static void coalesce(View v) {
        if (v == null) return;
        long now = System.currentTimeMillis();
        // The check and the update are not atomic. Concurrent callers may each pass the check,
        // which at worst costs one extra invalidate.
        if (now - lastInvalidateMs < MIN_GAP_MS) return;
        lastInvalidateMs = now;
        // postInvalidateOnAnimation defers the redraw to the next frame. If it throws, a plain
        // invalidate is used instead.
        try { v.postInvalidateOnAnimation(); } catch (Throwable t) {
            // Fall back to a plain invalidate.
            try { v.invalidate(); } catch (Throwable ignored) {}
        }
    }
}
