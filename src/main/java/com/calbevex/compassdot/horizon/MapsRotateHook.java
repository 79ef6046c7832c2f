/*
 * Rotates a canvas by the given number of degrees about its centre, and does nothing when the
 * canvas is null.
 */
package com.calbevex.compassdot.horizon;

import android.graphics.Canvas;

public final class MapsRotateHook {
    private MapsRotateHook() {}
    public static void rotate(Canvas canvas, float angle) {
        if (canvas == null) return;
        float cx = 0.5f * canvas.getWidth();
        float cy = 0.5f * canvas.getHeight();
        canvas.rotate(angle, cx, cy);
    }
}
