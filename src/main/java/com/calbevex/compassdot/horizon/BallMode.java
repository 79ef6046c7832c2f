/*
 * Keeps a process-wide ball-mode flag and draws a rounded toggle button whose label names the mode
 * that the next toggle switches to. Because drawToggleButton reads the flag through btnLabel, a
 * toggle shows on the next draw.
 */
package com.calbevex.compassdot.horizon;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class BallMode {
    private BallMode() {}
    /**
     * Starts with ball mode on. It is volatile, so a toggle made on one thread is visible to the
     * drawing thread.
     */
    private static volatile boolean BALL_ON = true;
    public static boolean isBallMode() { return BALL_ON; }
    public static void toggle() { BALL_ON = !BALL_ON; }
    public static String btnLabel() { return BALL_ON ? "Terrain" : "Ball"; }

    /** Draws the toggle pill just above the compact button. */
    public static void drawToggleButton(Canvas canvas,
                                        RectF compactRect, RectF outRect,
                                        Paint fill, Paint stroke, Paint textPaint) {
        if (compactRect == null || outRect == null || canvas == null) return;
        final float h = compactRect.height(); if (h <= 0f) return;
        // The pill has the compact rectangle's width and height and sits 8 px above it. outRect is
        // filled with these bounds for the caller.
        final float yBottom = compactRect.top - 8f, yTop = yBottom - h;
        outRect.set(compactRect.left, yTop, compactRect.right, yBottom);
        final float r = 14f;
        canvas.drawRoundRect(outRect, r, r, fill);
        canvas.drawRoundRect(outRect, r, r, stroke);
        final String label = btnLabel();
        textPaint.setTextAlign(Paint.Align.LEFT);
        final float tw = textPaint.measureText(label);
        final Paint.FontMetrics fm = textPaint.getFontMetrics();
        final float tx = (outRect.left + outRect.right) * 0.5f - tw * 0.5f;
        // The baseline is the centre minus half of (ascent + descent). With ascent -20 and descent
        // 5, it lands 7.5 px below the centre, so the glyphs are centred vertically.
        final float ty = (outRect.top + outRect.bottom) * 0.5f - (fm.ascent + fm.descent) * 0.5f;
        canvas.drawText(label, tx, ty, textPaint);
    }
}
