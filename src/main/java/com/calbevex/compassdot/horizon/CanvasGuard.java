package com.calbevex.compassdot.horizon;

import android.graphics.Canvas;

public final class CanvasGuard {
    private CanvasGuard() {}

    /**
     * Runs ThermalMarkerService.drawAll(...) with protection:
     * - Saves canvas state
     * - Calls target draw
     * - Restores canvas state
     * Never throws.
     */
    public static void drawAllSafe(
            GliderRadarView view,
            android.graphics.Canvas canvas,
            long nowUtcMs,
            double ownshipLat, double ownshipLon, double ownshipCourseDeg,
            float screenW, float screenH,
            double nmPerPixelClamp
        ) {
        // quick null safety
        if (canvas == null) {
            // With a null canvas the draw is still attempted so the marker service can run its
            // non-drawing work, with any failure swallowed.
            try {
                // will still try, but canvas not usable
                com.calbevex.compassdot.horizon.ThermalMarkerService.drawAll(
                        view, canvas, nowUtcMs, ownshipLat, ownshipLon, ownshipCourseDeg, screenW, screenH, nmPerPixelClamp);
            } catch (Throwable ignore) {}
            return;
        }

        // -1 means save failed, so the finally block skips restoring.
        int save = -1;
        try { save = canvas.save(); } catch (Throwable ignore) {}

        try {
            com.calbevex.compassdot.horizon.ThermalMarkerService.drawAll(
                    view, canvas, nowUtcMs, ownshipLat, ownshipLon, ownshipCourseDeg, screenW, screenH, nmPerPixelClamp);
        } catch (Throwable ex) {
            // swallow to keep UI alive
        } finally {
            // Restoring to the saved count undoes every save or transform the marker code left
            // behind, even after an exception.
            try { if (save >= 0) canvas.restoreToCount(save); } catch (Throwable ignore) {}
        }
    }
}
