/*
 * Draws a wind panel in the top-right corner of a radar canvas. It has a green "N kt" speed label,
 * an arrow turned by MapWindArrow.forCanvas to its left, two tappable labels and a grey subtitle.
 * Each tappable label also adds a GliderRadarView$HitRect to the caller's list, tagged 2 for Set
 * Wind and 1 for the adjust toggle. The arrow bitmap and the HitRect constructor are cached in
 * static fields after the first successful lookup. Each section has its own try, so one failure
 * does not stop the rest from drawing.
 */
package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import com.calbevex.compassdot.R;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public final class MapsWindOverlay {

    /**
     * Half the drawn arrow height: the bitmap is scaled to 84 px tall, and the vector arrow is 42
     * px long.
     */
    private static final float ARROW_RADIUS  = 42f;
    private static final float ARROW_CY      = 44f;
    private static final float RIGHT_MARGIN  = 16f;

    private static final float ARROW_LABEL_Y = 28f;

    private static final float SET_WIND_Y    = 110f;

    private static final float STOP_Y        = 132f;

    private static final float SUB_Y         = 150f;

    /**
     * Stays null until a decode succeeds, so a failed decode is tried again on the next draw.
     */
    private static volatile Bitmap arrowBmp;
    private static volatile Constructor<?> hitRectCtor;

    private static final int GREEN = 0xFF00FF00;

    private static Bitmap getArrowBitmap(Context ctx) {
        Bitmap b = arrowBmp;
        if (b != null) return b;
        if (ctx == null) return null;
        try {
            b = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.ic_ogn_wind_arrow);
            if (b != null) arrowBmp = b;
        } catch (Throwable ignored) {}
        return b;
    }

    public static void draw(GliderRadarView v, Canvas c, float[] unused,
                            Paint labelP, Paint btnP, Paint btnAdjP, Path unused2,
                            ArrayList hitRects, boolean adjusting) {
        // The view may be null; then the speed shows 0 kt and the vector arrow is drawn.
        if (c == null || btnP == null || btnAdjP == null || hitRects == null) return;
        // A zero width falls back to 720, which puts the right edge cx at 704.
        final int w = c.getWidth() > 0 ? c.getWidth() : 720;
        final float cx = w - RIGHT_MARGIN;

        int knots = 0;
        try { if (v != null) knots = WindBridge.getWindSpeedKn(v.getContext()); }
        catch (Throwable ignored) {}

        try {
            String txt = knots + " kt";
            Paint tp = new Paint(Paint.ANTI_ALIAS_FLAG);
            tp.setColor(GREEN);
            tp.setTextSize(btnP.getTextSize());
            float tw = tp.measureText(txt);
            // The label is right-aligned to cx. Example: w = 720 and a 60 px label give tx = 644,
            // and the arrow centre becomes 644 - 10 - 42 = 592.
            float tx = cx - tw;
            c.drawText(txt, tx, ARROW_LABEL_Y, tp);

            float acx = tx - 10f - ARROW_RADIUS;
            float deg = MapWindArrow.forCanvas(v);
            Bitmap bmp = (v != null) ? getArrowBitmap(v.getContext()) : null;
            if (bmp != null) {
                float srcW = bmp.getWidth();
                float srcH = bmp.getHeight();
                float targetImgH = 2f * ARROW_RADIUS;
                // The scale is set by height only, keeping the aspect ratio; a 168 px tall bitmap
                // gives s = 0.5.
                float s = targetImgH / srcH;
                c.save();
                c.translate(acx, ARROW_CY);
                c.rotate(deg);
                // Translating by minus half the scaled size after the rotate turns the bitmap
                // about its own centre, not its top-left corner.
                c.translate(-srcW * s * 0.5f, -srcH * s * 0.5f);
                c.scale(s, s);
                c.drawBitmap(bmp, 0f, 0f, null);
                c.restore();
            } else {
                // Vector fallback when the bitmap is unavailable - V-arrow with shaft.
                Paint ap = new Paint(Paint.ANTI_ALIAS_FLAG);
                ap.setColor(GREEN);
                ap.setStyle(Paint.Style.STROKE);
                ap.setStrokeWidth(9f);
                ap.setStrokeCap(Paint.Cap.ROUND);
                float s = ARROW_RADIUS;
                Path p = new Path();
                // The shaft runs from the centre point up to the tip at -s, and the head lines
                // meet at the tip, so deg 0 points up the screen.
                p.moveTo(0f, 0f);   p.lineTo(0f, -s);
                p.moveTo(-0.55f * s, -0.45f * s); p.lineTo(0f, -s);
                p.lineTo(0.55f * s,  -0.45f * s);
                c.save();
                c.translate(acx, ARROW_CY);
                c.rotate(deg);
                c.drawPath(p, ap);
                c.restore();
            }
        } catch (Throwable ignored) {}

        try {
            String groupLabel = "▶ Set Wind";
            float gw = btnP.measureText(groupLabel);
            float gx = cx - gw;
            c.drawText(groupLabel, gx, SET_WIND_Y, btnP);
            // The tap area reaches 8 px past the text on each side, and from 18 px above to 12 px
            // below the baseline.
            addHitRect(hitRects, gx - 8f, SET_WIND_Y - 18f, cx + 8f, SET_WIND_Y + 12f, null, 2);
        } catch (Throwable ignored) {}

        try {
            String stop = adjusting ? "▶ Stop Wind Adjust" : "▶ Start Wind Adjust";
            float sw2 = btnAdjP.measureText(stop);
            float sx = cx - sw2;
            c.drawText(stop, sx, STOP_Y, btnAdjP);
            // The same hit rect is used for both the Start and Stop labels, with tag 1.
            addHitRect(hitRects, sx - 8f, STOP_Y - 18f, cx + 8f, STOP_Y + 12f, null, 1);
        } catch (Throwable ignored) {}

        try {
            String sub = "(for Ridge or Wave)";
            Paint sp = new Paint(Paint.ANTI_ALIAS_FLAG);
            sp.setColor(0xFFAAAAAA);
            // The subtitle is 70% of the button text size and has no tap area.
            sp.setTextSize(btnAdjP.getTextSize() * 0.7f);
            float sw3 = sp.measureText(sub);
            c.drawText(sub, cx - sw3, SUB_Y, sp);
        } catch (Throwable ignored) {}
    }

    /**
     * If the HitRect class or its constructor can't be found, the error is swallowed and the tap
     * area is not added, while the label is still drawn.
     */
    private static void addHitRect(ArrayList list, float l, float t, float r, float b, String groupId, int tag) {
        try {
            Constructor<?> ctor = hitRectCtor;
            if (ctor == null) {
                Class<?> hrCls = Class.forName(
                    "com.calbevex.compassdot.horizon.GliderRadarView$HitRect");
                ctor = hrCls.getDeclaredConstructor(
                    float.class, float.class, float.class, float.class,
                    String.class, int.class);
                ctor.setAccessible(true);
                hitRectCtor = ctor;
            }
            Object hr = ctor.newInstance(
                Float.valueOf(l), Float.valueOf(t), Float.valueOf(r), Float.valueOf(b),
                groupId, Integer.valueOf(tag));
            list.add(hr);
        } catch (Throwable ignored) {}
    }
}
