/*
 * Holds one global map target, a position plus an optional label, that any code can set or clear,
 * and draws it for a radar view as a yellow line from the map's pan origin to the target with a
 * dot and a black-outlined label. set writes the coordinates and label before raising active, so a
 * draw that sees active true also sees the new volatile values. The paints and the reflective
 * handles for the view's private static pan fields are created on the first draw.
 */
package com.calbevex.compassdot.horizon;

import android.graphics.Canvas;
import android.graphics.Paint;

import java.lang.reflect.Field;

public final class MapLineTarget {
    private MapLineTarget() {}

    public static volatile boolean active = false;
    public static volatile double targetLat = 0.0;
    public static volatile double targetLon = 0.0;
    public static volatile String label = null;

    public static void set(double lat, double lon, String txt) {
        targetLat = lat;
        targetLon = lon;
        label = txt;
        // Written last so the volatile write publishes the coordinates and label with it.
        active = true;
    }

    public static void clear() {
        active = false;
        // Coordinates are kept; only active decides whether anything is drawn.
        label = null;
    }

    private static Paint linePaint;
    private static Paint dotPaint;
    private static Paint labelPaint;
    private static Paint labelHalo;

    private static void ensurePaints() {
        // All four paints are created together, so checking one stands for all.
        if (linePaint != null) return;

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(0xFFFFFF00);        // yellow
        linePaint.setStrokeWidth(4f);
        linePaint.setStyle(Paint.Style.STROKE);

        dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotPaint.setColor(0xFFFFFF00);
        dotPaint.setStyle(Paint.Style.FILL);

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setColor(0xFFFFFF00);
        labelPaint.setTextSize(28f);
        labelPaint.setFakeBoldText(true);

        // A thicker black stroke drawn under the yellow text gives it an outline.
        labelHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelHalo.setColor(0xFF000000);
        labelHalo.setStyle(Paint.Style.STROKE);
        labelHalo.setStrokeWidth(5f);
        labelHalo.setTextSize(28f);
        labelHalo.setFakeBoldText(true);
    }

    // Reflection for GliderRadarView pan (private statics)
    private static Field fPanX;
    private static Field fPanY;

    /**
     * Draw the "line to target" overlay.
     */
    public static void drawIfSet(GliderRadarView rv,
                                 Canvas canvas,
                                 long baseMs, // unused
                                 double centerLat,
                                 double centerLon,
                                 double bearingDeg,
                                 float myX,
                                 float myY,
                                 double pxPerM) {
        // Every error, including a missing pan field, is swallowed so the draw is simply skipped.
        try {
            if (!active) return;
            if (rv == null || canvas == null) return;
            // A non-positive or NaN scale would place the target nowhere meaningful, so nothing is
            // drawn.
            if (pxPerM <= 0.0 || Double.isNaN(pxPerM)) return;

            ensurePaints();

            // lazy reflection init
            if (fPanX == null) {
                // Looked up once and cached; a lookup failure throws to the catch, and later draws
                // retry it.
                fPanX = GliderRadarView.class.getDeclaredField("panX");
                fPanY = GliderRadarView.class.getDeclaredField("panY");
                fPanX.setAccessible(true);
                fPanY.setAccessible(true);
            }

            // The null receiver reads the static pan values.
            float panX = fPanX.getFloat(null);
            float panY = fPanY.getFloat(null);

            // The line starts at the screen centre moved by the pan, the same origin the tap code
            // uses.
            float cx = rv.getWidth() * 0.5f;
            float cy = rv.getHeight() * 0.5f;

            // Current "center" (same coordinate origin as map pan)
            float px = cx + panX;
            float py = cy + panY;

            // Compute target position in meters (north-up frame), turned by the map's rotation
            double myLat = centerLat;
            double myLon = centerLon;
            // Flat approximation at the centre latitude; for example, 0.01 degree north is 1113.2
            // m.
            double xNorth = (targetLat - myLat) * 111320.0;
            double xEast  = (targetLon - myLon) * (111320.0 * Math.cos(Math.toRadians(myLat)));
            double cosR = Math.cos(Math.toRadians(bearingDeg)), sinR = Math.sin(Math.toRadians(bearingDeg));

            // Rotates by the bearing, then scales; at bearing 90, a target 1000 m due north lands
            // 1000 × pxPerM px left of the origin at the same height.
            float tx = (float) (px + (xEast * cosR - xNorth * sinR) * pxPerM);
            float ty = (float) (py - (xEast * sinR + xNorth * cosR) * pxPerM); // minus: up = north

            // Draw line + dot + label
            canvas.drawLine(px, py, tx, ty, linePaint);
            canvas.drawCircle(tx, ty, 8f, dotPaint);

            String txt = label;
            if (txt != null && txt.length() > 0) {
                // The outline is drawn first and the fill on top, both 12 px right of and above
                // the dot.
                canvas.drawText(txt, tx + 12f, ty - 12f, labelHalo);
                canvas.drawText(txt, tx + 12f, ty - 12f, labelPaint);
            }
        } catch (Throwable ignored) {}
    }
}
