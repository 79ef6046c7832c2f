/*
 * Draws airspace zones onto the radar canvas and records where each zone's info icon landed so
 * taps can be matched to zones later. draw() reads range, position, pan and heading from the radar
 * view through reflection, gets a reference position from AirspaceLoc, and asks AirspaceFetch to
 * load zones around the panned map centre. It then projects each polygon in AirspaceData.zones to
 * screen space, hatches restricted categories, outlines each on-screen zone in its category colour
 * and places an icon at its bounding-box centre. The icon positions go to AirspaceTap.publish, and
 * each icon's zoneIdx must equal that zone's index in AirspaceData.zones. The paints are shared
 * static state built on the first draw that has zones.
 */
package com.calbevex.compassdot.horizon;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Airspace: per-zone category colour outline with subtle hatch, plus a small
 * "ℹ" icon dot per zone at the screen-space centroid. Tapping the ℹ opens a
 * colour popup handled by {@link AirspaceTap}. 40 MI max range.
 *
 * Paint and Matrix objects are allocated once; the Path and RectF are
 * allocated once per draw call and reused for every zone.
 */
public final class AirspaceOverlay {

    private static final int RED    = 0xFFFF1744;
    private static final int YELLOW = 0xFFFFEB3B;
    private static final int ORANGE = 0xFFFF9800;
    private static final int PURPLE = 0xFFAB47BC;
    private static final int ADVISORY_BLUE = 0xFF4FC3F7;

    private static final int AIRSPACE_MAX_RANGE_MI = 40;
    private static final Typeface LIGHT = Typeface.create("sans-serif-light", Typeface.NORMAL);

    /**
     * One instance of each paint serves every zone, so stroke, dot and dotI have their colour set
     * just before each zone is drawn.
     */
    private static Paint stroke, hatch, txt, txtHalo, divider;
    private static Paint dot, dotHalo, dotI;
    private static boolean paintsReady = false;
    /**
     * Used to reset the canvas transform so icons are drawn in the point space they were mapped
     * into.
     */
    private static final Matrix IDENTITY = new Matrix();

    /**
     * Reflective handles, looked up on first use and kept for later frames.
     */
    private static Method northUpMethod;
    private static Field myHeadingField;

    private AirspaceOverlay() {}

    /**
     * Builds every paint on the first call, then returns at once because paintsReady stays true.
     */
    private static void initPaints() {
        if (paintsReady) return;
        stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(0.735f);
        hatch = new Paint(Paint.ANTI_ALIAS_FLAG);
        hatch.setStyle(Paint.Style.STROKE);
        hatch.setStrokeWidth(1.6f);
        hatch.setColor(RED);
        hatch.setAlpha(120);
        txt = new Paint(Paint.ANTI_ALIAS_FLAG);
        txt.setTextAlign(Paint.Align.CENTER);
        txt.setTextSize(22f);
        txt.setTypeface(LIGHT);
        txtHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
        txtHalo.setTextAlign(Paint.Align.CENTER);
        txtHalo.setTextSize(22f);
        txtHalo.setTypeface(LIGHT);
        txtHalo.setStyle(Paint.Style.STROKE);
        txtHalo.setStrokeWidth(3f);
        txtHalo.setColor(0xFF000000);
        divider = new Paint(Paint.ANTI_ALIAS_FLAG);
        divider.setStyle(Paint.Style.STROKE);
        divider.setStrokeWidth(2f);
        dot = new Paint(Paint.ANTI_ALIAS_FLAG);
        dot.setStyle(Paint.Style.STROKE);
        dot.setStrokeWidth(1.2f);
        dotHalo = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotHalo.setStyle(Paint.Style.STROKE);
        dotHalo.setStrokeWidth(2.3f);
        dotHalo.setColor(0xFF000000);
        dotI = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotI.setTextAlign(Paint.Align.CENTER);
        dotI.setTextSize(15f);
        dotI.setTypeface(LIGHT);
        paintsReady = true;
    }

    /**
     * Category to colour mapping, also used by AirspaceTap for the popup background so the box
     * matches the outline. Null and unrecognised categories fall through to yellow.
     */
    public static int colorFor(String cat) {
        if (cat == null) return YELLOW;
        if (cat.equals("P") || cat.equals("R") || cat.equals("MIL")) return RED;
        if (cat.equals("GLD")) return PURPLE;
        if (cat.equals("RMZ")) return ADVISORY_BLUE;
        if (cat.equals("A") || cat.equals("B"))              return ORANGE;
        if (cat.equals("C") || cat.equals("D") || cat.equals("E")) return YELLOW;
        return YELLOW;
    }

    /**
     * Restricted categories (the same three that map to red) get the diagonal hatch fill.
     */
    private static boolean hatched(String cat) {
        return cat != null && (cat.equals("R") || cat.equals("P") || cat.equals("MIL"));
    }


    public static void draw(GliderRadarView view, Canvas canvas,
                            long nowMs, double latestGX, double latestGY,
                            double latestAX, float shiftX, float shiftY,
                            double radarPxPerWorld) {
        // Any Throwable in the body is swallowed; the publish at the end is then skipped, so the
        // previous frame's icons stay tappable.
        if (view == null || canvas == null) return;
        try {
            // Off: no zones drawn, and none of the last frame's icons stays tappable.
            if (!MapToggles.isAirspaceOn()) { AirspaceTap.publish(null); return; }
            // readInt returns 0 when the field cannot be read, which passes this range check.
            if (readInt(view, "rangeMi") > AIRSPACE_MAX_RANGE_MI) { AirspaceTap.publish(null); return; }
            double[] c = AirspaceLoc.best(
                readDouble(view, "myLat"), readDouble(view, "myLon"));
            // No reference position: return without publishing, so the last icon list is kept.
            if (c == null) return;
            double lat = c[0];
            double lon = c[1];
            if (radarPxPerWorld <= 0 || Double.isNaN(radarPxPerWorld)
                    || Double.isNaN(lat) || Double.isNaN(lon)) return;

            float panX = staticFloat(view, "panX");
            float panY = staticFloat(view, "panY");
            // Screen point of the reference position, shifted by the map pan.
            float cx = view.getWidth() * 0.5f + panX;
            float cy = view.getHeight() * 0.5f + panY;
            // Metres per degree of longitude shrink with cos(latitude); the 1.0 floor keeps the
            // pan-to-degree division in the fetch call finite near the poles.
            double mPerDegLng = 111320.0 * Math.cos(Math.toRadians(lat));
            if (mPerDegLng < 1.0) mPerDegLng = 1.0;
            // Heading-up mode rotates the map by minus the aircraft heading; north-up uses 0.
            double heading = readIsEffectiveNorthUp() ? 0.0 : -readMyHeading(view);
            double rad = Math.toRadians(heading);
            double cosH = Math.cos(rad), sinH = Math.sin(rad);

            // Request zones around the panned map centre.
            AirspaceFetch.ensure(view.getContext(),
                    panY / radarPxPerWorld / 111320.0 + lat,
                    lon + -panX / radarPxPerWorld / mPerDegLng, view);
            // Snapshot of the shared zone array, read after the fetch request. The fetch centre
            // above converts pan pixels back to degrees, e.g. panY 200 px at 0.01 px per metre is
            // 20 km, about 0.18° of latitude north.
            AirspaceData.Zone[] zones = AirspaceData.zones;
            if (zones == null || zones.length == 0) return;
            initPaints();

            // getMatrix may throw on some canvases; a null or identity matrix means icon positions
            // are used as computed.
            Matrix canvasM = null;
            try { canvasM = canvas.getMatrix(); }
            catch (Throwable ignore) {}
            boolean legacyCanvas = canvasM == null || canvasM.isIdentity();

            float[] px = new float[2];
            int w = view.getWidth();
            int h = view.getHeight();
            ArrayList<AirspaceTap.Icon> iconList = new ArrayList<>();
            Path p = new Path();
            RectF rb = new RectF();

            for (int zi = 0; zi < zones.length; zi++) {
                AirspaceData.Zone z = zones[zi];
                // Degenerate zones are skipped, but zi still advances, so icon indices stay
                // aligned with the zone array.
                if (z == null || z.poly == null || z.poly.length < 3) continue;
                p.reset();
                float bx0 = Float.MAX_VALUE, bx1 = -Float.MAX_VALUE;
                float by0 = Float.MAX_VALUE, by1 = -Float.MAX_VALUE;
                // Project lat/lon vertices to screen, rotated by heading.
                for (int i = 0; i < z.poly.length; i++) {
                    // Flat-earth offset in metres, rotated by heading. With heading 90° (east up),
                    // cos=0 and sin=-1, so a vertex 1000 m north lands at scrX = cx - 1000·k, scrY
                    // = cy: left of centre, as expected when facing east.
                    double dx = (z.poly[i][1] - lon) * mPerDegLng;
                    double dy = (z.poly[i][0] - lat) * 111320.0;
                    float scrX = (float) (cx + (dx * cosH + dy * sinH) * radarPxPerWorld);
                    float scrY = (float) (cy - (dy * cosH - dx * sinH) * radarPxPerWorld);
                    if (i == 0) p.moveTo(scrX, scrY); else p.lineTo(scrX, scrY);
                    if (scrX < bx0) bx0 = scrX; if (scrX > bx1) bx1 = scrX;
                    if (scrY < by0) by0 = scrY; if (scrY > by1) by1 = scrY;
                }
                p.close();
                // Zones whose screen bounds lie wholly more than 120 px outside the view are
                // neither drawn nor given an icon.
                if (bx1 < -120 || bx0 > w + 120 || by1 < -120 || by0 > h + 120) continue;

                int cc = colorFor(z.cat);

                if (hatched(z.cat)) {
                    // The save/restore pair always runs, so a failed clip leaves the canvas state
                    // balanced and only the hatch is skipped.
                    canvas.save();
                    boolean clipped = false;
                    try { canvas.clipPath(p); clipped = true; } catch (Throwable ignore) {}
                    if (clipped) {
                        try {
                            p.computeBounds(rb, true);
                            float spacing = 16f;
                            // Using the bounds height as the horizontal run makes 45° lines. For
                            // bounds 200 wide and 100 high, x starts at -100 and steps by 16 while
                            // x < 200, giving 19 lines that the clip trims to the polygon.
                            float offset = rb.height();
                            for (float x = rb.left - offset; x < rb.right; x += spacing) {
                                canvas.drawLine(x, rb.top, x + offset, rb.bottom, hatch);
                            }
                        } catch (Throwable ignore) {}
                    }
                    canvas.restore();
                }
                // The outline is drawn after the hatch so it sits on top.
                stroke.setColor(cc);
                canvas.drawPath(p, stroke);
                float bboxW = bx1 - bx0, bboxH = by1 - by0;
                // Zones smaller than 8 px in both directions keep their outline but get no icon
                // and cannot be tapped.
                if (bboxW < 8 && bboxH < 8) continue;
                // Bounding-box centre, not the polygon's area centroid; for concave shapes it can
                // fall outside the zone.
                float iconX = (bx0 + bx1) * 0.5f;
                float iconY = (by0 + by1) * 0.5f;
                // Under a transformed canvas, map the point through that transform so the drawn
                // icon and the published tap point share untransformed coordinates.
                if (!legacyCanvas) {
                    px[0] = iconX; px[1] = iconY;
                    canvasM.mapPoints(px);
                    iconX = px[0]; iconY = px[1];
                }
                // Icons are clamped 40 px inside the view edges so they stay reachable, e.g. x =
                // 10 becomes 40 and, for w = 1080, x = 1070 becomes 1040.
                final float IPAD = 40f;
                if (iconX < IPAD) iconX = IPAD;
                else if (iconX > w - IPAD) iconX = w - IPAD;
                if (iconY < IPAD) iconY = IPAD;
                else if (iconY > h - IPAD) iconY = h - IPAD;
                final float DOT_R = 18f;

                dot.setColor(cc);
                dotI.setColor(cc);
                canvas.save();
                try {
                    canvas.setMatrix(IDENTITY);
                    canvas.drawCircle(iconX, iconY, DOT_R, dotHalo);
                    canvas.drawCircle(iconX, iconY, DOT_R, dot);
                    dotI.setTextSize(26f);
                    // The +9 baseline shift roughly centres the 26 px glyph vertically on the dot.
                    canvas.drawText("i", iconX, iconY + 9, dotI);
                } catch (Throwable ignore) {}
                canvas.restore();

                AirspaceTap.Icon io = new AirspaceTap.Icon();
                io.sx = iconX;
                io.sy = iconY;
                io.zoneIdx = zi;
                iconList.add(io);
            }
            // Replaces the whole published list; the list is not modified after this call.
            AirspaceTap.publish(iconList);
        } catch (Throwable ignore) {}
    }

    /**
     * Invoked with a null receiver, so it targets a static method. Any failure returns false,
     * which keeps heading-up rotation.
     */
    private static boolean readIsEffectiveNorthUp() {
        try {
            if (northUpMethod == null) {
                northUpMethod = GliderRadarView.class.getDeclaredMethod("isEffectiveNorthUp");
                northUpMethod.setAccessible(true);
            }
            Object r = northUpMethod.invoke(null);
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable ignore) {}
        return false;
    }
    /**
     * Falls back to heading 0 when the field cannot be read.
     */
    private static float readMyHeading(GliderRadarView v) {
        if (v == null) return 0f;
        try {
            if (myHeadingField == null) {
                myHeadingField = GliderRadarView.class.getDeclaredField("myHeadingDeg");
                myHeadingField.setAccessible(true);
            }
            return myHeadingField.getFloat(v);
        } catch (Throwable ignore) { return 0f; }
    }
    /**
     * Reads a static field, so the view argument is ignored; 0 on failure means no pan.
     */
    private static float staticFloat(GliderRadarView v, String name) {
        try {
            Field f = GliderRadarView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getFloat(null);
        } catch (Throwable ignore) { return 0f; }
    }
    /**
     * NaN on failure, so an unreadable position is not mistaken for 0,0.
     */
    private static double readDouble(GliderRadarView v, String name) {
        try {
            Field f = GliderRadarView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getDouble(v);
        } catch (Throwable ignore) { return Double.NaN; }
    }
    private static int readInt(GliderRadarView v, String name) {
        try {
            Field f = GliderRadarView.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.getInt(v);
        } catch (Throwable ignore) { return 0; }
    }
}
