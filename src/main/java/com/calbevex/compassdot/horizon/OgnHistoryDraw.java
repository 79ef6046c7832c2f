package com.calbevex.compassdot.horizon;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws OGN glider long trails into a Canvas using the projection snapshot
 * published by GliderRadarView.
 *
 * Width is a fixed STROKE_PX stroke; each segment is coloured by the
 * climb rate of its end point.
 */
public final class OgnHistoryDraw {

    private static final float BASE_STROKE_PX = 1.5f;
    private static final float STROKE_PX = BASE_STROKE_PX * 1.5f;

    // Trail window: SHORT_MS when projWindOn is set, LONG_MS otherwise.
    private static final long SHORT_MS = 5L * 60L * 1000L;
    private static final long LONG_MS  = 480L * 60L * 1000L;

    private static final Paint PAINT = makePaint();

    private static Paint makePaint() {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(STROKE_PX);
        return p;
    }

    private OgnHistoryDraw() {}

    public static void drawLongTrail(Canvas c, GliderRadarView v, OgnGlider g) {

        if (null == c) return;
        if (null == v) return;
        if (null == g) return;
        // projValid guards the projection fields read below. Before the first projection they hold
        // no usable values.
        if (false == v.projValid) return;

        // Skip while the OGN lock is held.
        if (CdLock.isOgnLockedFast()) return;
        // Suppress trail of the glider the user is currently tracking so
        // the keepOnMap override marker isnt doubled by a polyline tail.
        try {
            if (null != GliderRadarView.keepOnMapId
           && null != g.id
           && GliderRadarView.keepOnMapId.equals(g.id)) return;
        } catch (Throwable ignored) {}

        // snapshot longHistory once via the synchronized API.
        OgnGlider.TrackPoint[] pts;
        try {
            pts = g.longHistorySnapshot();
        } catch (Throwable t) { return; }
        // At least two points are needed to draw one segment.
        if (null == pts || pts.length < 2) return;

        // Cutoff against the projection timestamp.
        long cutoff = v.projNowMs
        - (v.projWindOn ? SHORT_MS : LONG_MS);

        // projection values hoisted once outside the loop.
        final double CL   = v.projCosLat;
        final double SIN  = v.projSinHdg;
        final double COS  = v.projCosHdg;
        final double PPPM = v.projPxPerM;
        final double MYLAT = v.projMyLat;
        final double MYLON = v.projMyLon;
        final float  CX   = v.projCx;
        final float  CY   = v.projCy;
        final int    M111 = 111_320;

        final Paint p = PAINT;
        // PAINT is a shared static. Width and colour are reset on each use, so drawing must stay
        // on one thread.
        p.setStrokeWidth(STROKE_PX);

        float prevX = 0f, prevY = 0f;
        boolean hasPrev = false;
        for (OgnGlider.TrackPoint pt : pts) {
            if(null == pt) continue;
            if(pt.ts < cutoff) {
                // A too-old point breaks the chain, so no segment joins across the skipped gap.
                hasPrev = false;
                continue;
            }
            // Equirectangular offset in metres from the view centre, about 111,320 m per degree,
            // with longitude scaled by cos(lat).
            double dNorth = (pt.lat - MYLAT) * M111;
            double dEast  = (pt.lon - MYLON)
                       * M111 * CL;
            // Rotates east/north by the heading, scales to pixels and flips y because screen y
            // grows downward.
            float x = (float)(CX + (dEast*COS + dNorth*SIN) * PPPM);
            float y = (float)(CY - (dNorth*COS - dEast*SIN) * PPPM);

            if(hasPrev) {
                p.setColor(varioColor(pt.climbFpm));
                c.drawLine(prevX, prevY, x, y, p);
            }
            prevX = x;
            prevY = y;
            hasPrev = true;
        }
    }

    /**
     * Thresholds in fpm: -200 or less is blue, up to 0 is white, 400 or more is green, 100 to 400
     * is light green, and 0 to 100 is light grey.
     */
    static int varioColor(float climbFpm) {
        if(climbFpm <= -200f) return 0xFF0044FF;      // blue (0xAARRGGBB, A=ff)
        if(climbFpm <=0f)     return 0xFFFFFFFF; // white
        if(climbFpm >=400f) return 0xFF00FF00;  // green
        if(climbFpm >=100f) return 0xFFAAFFAA;  // light green
        return 0xFFDDDDDD;                // light grey
    }
}
