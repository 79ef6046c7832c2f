package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Thin rounded-rect stroke + "Level" label.  No built-in click behavior: the
 * caller is expected to forward taps to {@link #forwardClick(Context)},
 * which performs a click on the activity's {@code zeroButton}.
 */
public final class PerformanceLevelButton {

    private PerformanceLevelButton() {}

    // ── Stroke and text colour (cyan).
    private static final int CYAN = 0xFF00FFFF;

    // ── Rect geometry as fractions of fontSize.
    private static final float WIDTH_FRAC  = 0.2f;
    private static final float HEIGHT_FRAC = 0.055f;
    private static final float CORNER_FRAC = 0.3f;
    private static final float GAP_FRAC    = 0.018f;

    private static final float TEXT_FRAC = 0.04f;
    private static final float STROKE_PX = 3f;

    private static volatile Paint strokePaint, textPaint;

    /**
     * Lazy creation is unsynchronized. Two threads may each build a Paint, which is harmless since
     * both are the same.
     */
    private static Paint stroke() {
        Paint p = strokePaint;
        if (p == null) {
            p = new Paint(); p.setAntiAlias(true);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(STROKE_PX);
            p.setColor(CYAN);
            strokePaint = p;
        }
        return p;
    }
    private static Paint text(float size) {
        Paint p = textPaint;
        if (p == null) {
            p = new Paint(); p.setAntiAlias(true); p.setColor(CYAN);
            textPaint = p;
        }
        // The shared text Paint has its size changed on every draw, so it is not meant for use
        // from several threads at once.
        p.setTextSize(size);
        return p;
    }

    /**
     * Draw the button stroke + label, horizontally centered at cx, below topY.
     * {@code rectOut} is updated to the bounding rect for hit-testing.
     *
     * @param cx       horizontal center of the button
     * @param topY     top of the reserved area
     */
    public static void draw(Canvas c, RectF rectOut, float cx, float topY, float fontSize) {
        if (c == null || rectOut == null || fontSize <= 0f) return;
        // Widths scale with fontSize. For example fontSize 1000 gives a 200×55 px rect with an 11
        // px corner radius and an 18 px gap.
        float w = fontSize * WIDTH_FRAC;
        float h = fontSize * HEIGHT_FRAC;
        float gap = fontSize * GAP_FRAC;
        float r = h * CORNER_FRAC;
        // Six millimetres further down, from the display's vertical dpi.
        float cmDown;
        try {
            float ydpi = Resources.getSystem().getDisplayMetrics().ydpi;
            // 6 mm in pixels is ydpi / 25.4 × 6. For example 420 dpi gives about 99 px. If metrics
            // are unavailable, 60 % of the height is used instead.
            cmDown = ydpi / 25.4f * 6f;
        } catch (Throwable t) { cmDown = h * 0.6f; }
        float left = cx - w * 0.5f;
        float pcTop = topY + gap + cmDown;
        rectOut.set(left, pcTop, left + w, pcTop + h);

        c.drawRoundRect(rectOut, r, r, stroke());

        Paint tp = text(fontSize * TEXT_FRAC);
        float textW = tp.measureText("Level");
        Paint.FontMetrics fm = tp.getFontMetrics();
        // Vertically centres the text in the rect, since ascent is negative and descent is
        // positive.
        float baseline = rectOut.centerY() - (fm.ascent + fm.descent) * 0.5f;
        c.drawText("Level", rectOut.centerX() - textW * 0.5f, baseline, tp);
    }

    /** Point-in-rect. */
    public static boolean hit(RectF rect, float x, float y) {
        return rect != null && rect.contains(x, y);
    }

    /**
     * Fire the "zeroButton" performClick on the Activity behind the given
     * Context, unwrapping ContextWrappers to reach it.  No-op if no Activity
     * is found or it has no such button.
     */
    public static void forwardClick(Context ctx) {
        if (ctx == null) return;
        // Unwrap to the Activity — other contexts can't findViewById.
        while (ctx instanceof ContextWrapper
                && !(ctx instanceof Activity)) {
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        if (!(ctx instanceof Activity)) return;
        Activity a = (Activity) ctx;
        int id;
        try {
            id = a.getResources().getIdentifier("zeroButton", "id", a.getPackageName());
        } catch (Throwable t) { return; }
        if (id == 0) return;
        View v = a.findViewById(id);
        if (v != null) v.performClick();
    }
}
