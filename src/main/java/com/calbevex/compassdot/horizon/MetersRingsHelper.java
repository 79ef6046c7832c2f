package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.preference.PreferenceManager;

public final class MetersRingsHelper {
    private MetersRingsHelper() {}

    /**
     * Holds the application context only, so no activity outlives its lifecycle through this
     * field.
     */
    private static volatile Context APP_CTX;

    public static void setContext(Context ctx) {
        if (ctx != null) APP_CTX = ctx.getApplicationContext();
    }

    /**
     * False until setContext has been called, and for any stored value other than exactly
     * "meters".
     */
    public static boolean isMeters() {
        Context c = APP_CTX;
        if (c == null) return false;
        try {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
            String u = sp.getString("altimeterUnit", "feet");
            return "meters".equals(u);
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Draws 500/1000/1500 m rings around the center.
     * Each ring = best-glide distance for a 500 m altitude loss.
     *
     * @param c         canvas
     * @param w, h      view/screen size
     * @param userLat   ownship latitude
     * @param userLon   ownship longitude (unused)
     * @param altUnitMul second argument for WeatherCoachOverlay.pxPerMileAtLat
     * @param pxPerMile1000ft unused (kept for call compatibility)
     * @param zoomScale scale applied to each ring radius
     * Returns false if meters mode is off or any error occurs (caller can fall back).
     */
    public static boolean maybeDraw(Canvas c,
                             int w, int h,
                             double userLat,
                             double userLon,
                             double altUnitMul,
                             double pxPerMile1000ft,
                             double zoomScale) {

        // A false return tells the caller to draw its own rings instead.
        if (!isMeters()) return false;
        try {
            // Returns px per mile at this latitude
            final double pxPerMileMeters =
                    WeatherCoachOverlay.pxPerMileAtLat(userLat, altUnitMul);

            final double[] rings = new double[]{500.0, 1000.0, 1500.0}; // meters
            final String[] labels = new String[]{"500m", "1000m", "1500m"};

            Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
            stroke.setStyle(Paint.Style.STROKE);
            stroke.setStrokeWidth(Math.max(2f, w / 300f));
            stroke.setColor(0xFFFFCC00);

            Paint label = new Paint(Paint.ANTI_ALIAS_FLAG);
            label.setColor(0xFFFFCC00);
            label.setTextSize(Math.max(18f, w / 28f));
            label.setFakeBoldText(true);

            Paint stroke2 = new Paint(label); // simple outline
            stroke2.setColor(0xFF000000);
            stroke2.setStyle(Paint.Style.STROKE);
            stroke2.setStrokeWidth(3f);

            final float cx = w * 0.5f;
            final float cy = h * 0.5f;

            for (int i = 0; i < rings.length; i++) {
                // Meters are converted to miles by 1609.344 per mile, then to pixels; e.g. 1000 m
                // at zoom 1 and 200 px per mile gives about 124 px.
                float radiusPx = (float) (rings[i] * zoomScale / 1609.344 * pxPerMileMeters);
                // Skips rings too small to read or larger than the view's longest side.
                if (radiusPx < 8f || radiusPx > Math.max(w, h)) continue;

                c.drawCircle(cx, cy, radiusPx, stroke);

                // little label near top of the ring
                float lx = cx - label.measureText(labels[i]) * 0.5f;
                // Places the baseline slightly inside the top of the ring so the label overlaps
                // the circle.
                float ly = cy - radiusPx + label.getTextSize() * 0.4f;
                // Black stroke pass first, then the fill pass on top, giving an outline around the
                // text.
                c.drawText(labels[i], lx, ly, stroke2);
                c.drawText(labels[i], lx, ly, label);
            }

            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /* Draws the legend centered near the bottom edge, using w & h + small pads. */
    public static boolean maybeDrawLegend(Canvas c, int w, int h) {
        if (!isMeters()) return false;
        try {
            Paint txt = new Paint(Paint.ANTI_ALIAS_FLAG);
            txt.setColor(0xFFFFCC00);
            txt.setTextSize(Math.max(16f, w / 32f));

            String s = "Best Glide circles, 500 m loss each.";
            float textW = txt.measureText(s);
            Paint bg = new Paint();
            bg.setColor(0x99000000);
            float pad = 14f;
            // Left edge of the backdrop: text centered, then shifted left by the pad so the box
            // has equal margins.
            float label_x = (w - textW) * 0.5f - pad;
            float label_y = h - 28f;

            // Backdrop spans 26 px above the baseline and 8 px below to cover ascenders and
            // descenders.
            c.drawRect(label_x, label_y - 26f, label_x + textW + pad * 2, label_y + 8f, bg);
            c.drawText(s, label_x + pad, label_y, txt);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
