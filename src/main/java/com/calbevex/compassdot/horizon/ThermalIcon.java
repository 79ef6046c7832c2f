package com.calbevex.compassdot.horizon;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Programmatic "stacked ellipses" thermal icon — five elongated rings stacked vertically,
 * tapering in width.
 *
 * <p>No internal Path/Drawable per frame: this draws directly to the supplied {@link Canvas}
 * using a cached {@link Paint}.
 */
public final class ThermalIcon {

    /** 0xFFFF8A00 — orange accent. */
    public static final int ORANGE = 0xFFFF8A00;

    /** Reused geometry scratch — never escapes the draw call. */
    private static final RectF SCRATCH = new RectF();

    /** Shared stroke paint. Callers pass the size + tint at draw-time. */
    private static final Paint PAINT;
    static {
        PAINT = new Paint(Paint.ANTI_ALIAS_FLAG);
        PAINT.setStyle(Paint.Style.STROKE);
        PAINT.setStrokeCap(Paint.Cap.ROUND);
    }

    /**
     * Convenience overload — five stacked ellipses tinted {@link #ORANGE}. Centered at
     * {@code (cx, cy)}, total vertical extent ≈ {@code size}.
     */
    public static void draw(Canvas canvas, float cx, float cy, float size) {
        draw(canvas, cx, cy, size, ORANGE);
    }

    /**
     * Draw the stacked ellipses. Five rings whose widths taper from top→bottom.
     *
     * @param canvas the composite canvas (pixels).
     * @param cx     center x, px.
     * @param cy     center y, px.
     * @param size   nominal icon size, px — the total vertical extent is roughly {@code size}.
     * @param color  tint — accepts any ARGB {@code int}.
     */
    public static void draw(Canvas canvas, float cx, float cy, float size, int color) {
        if (canvas == null || size <= 0f) return;
        // Five rings with decreasing width (long→short).
        final float[] widthFactor = { 1.00f, 0.85f, 0.68f, 0.48f, 0.26f };
        // Stroke and ring height have pixel floors so small icons stay visible.
        final float strokePx = Math.max(1.5f, size * 0.085f);
        final float ringH    = Math.max(2.0f, size * 0.16f);
        final float gap      = size * 0.20f;
        // Ring tops are gap apart, so the extent is ringH + 4*gap = 0.96*size before stroke width.
        final float totalH   = ringH + 4 * gap;
        final float topY     = cy - totalH * 0.5f;
        // PAINT and SCRATCH are shared statics; the lock stops concurrent draws from mixing colors
        // or geometry.
        synchronized (PAINT) {
            PAINT.setColor(color);
            PAINT.setStrokeWidth(strokePx);
            for (int i = 0; i < 5; i++) {
                float w = size * widthFactor[i];
                // Each ring is its own shallow ellipse, stacked.
                float cyi = topY + i * gap + ringH * 0.5f;
                SCRATCH.set(cx - w * 0.5f, cyi - ringH * 0.5f, cx + w * 0.5f, cyi + ringH * 0.5f);
                canvas.drawOval(SCRATCH, PAINT);
            }
        }
    }

    private ThermalIcon() { }
}
