package com.calbevex.compassdot.horizon;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.lang.reflect.Field;

/**
 * Draws optional distance rings 500/1000/1500 m (or 1000/2000/3000 ft)
 * around the pilot, biased downwind by (wind * flightTimeSec).
 *
 * Diagnostics are published in the static fields below.
 *
 * - Keeps logic minimal and defensive (reflection + try/catch).
 * - Only draws when:
 *     MapToggles.isGRingsOn() && !panned
 */
public final class GRingsHelper {
    private GRingsHelper(){}

    // ---- diagnostics ----
    /** whether the G-Rings toggle was on in the last call */
    public static volatile boolean lastToggleOn = false;
    /** short reason for last run: "ok", "toggle off", "null view/canvas", "panned", "zero size", "rangeM<=0", or "Exception:message" */
    public static volatile String lastErr = "-";
    /** number of rings actually drawn last frame (0..3) */
    public static volatile int lastDrawn = 0;
    /** zoom read from the view class */
    public static volatile float lastZoom = Float.NaN;
    /** last computed pixels-per-meter using rangeMi and zoom */
    public static volatile double lastPxPerMUsed;
    /** projPxPerM actually read this frame (if present) */
    public static volatile double lastPxPerMRaw;
    /** whether we had to fall back to derived scale */
    public static volatile boolean lastFallbackUsed = false;
    /** rangeMi read from view, view size (px) */
    public static volatile int lastRangeMi = -1, lastViewW = -1, lastViewH = -1;
    /** Whether projection valid flag was true this frame (sanity) */
    public static volatile boolean lastProjValid = false;
    /** polar L/D used last frame */
    public static volatile double lastLd = Double.NaN;
    /** polar sink (kn) used last frame */
    public static volatile double lastSinkKn = Double.NaN;
    /** wind speed (kn) and direction it blows from (deg) used last frame */
    public static volatile double lastWindKn = Double.NaN, lastWindFromDeg = Double.NaN;
    /** radius in pixels of the 1000 m ring, NaN if not drawn in meters */
    public static volatile float lastRPx1k = Float.NaN;

    /** Draw if enabled, else no-op. Never throws. */
    public static void drawIfOn(View v, Canvas c){
        // Stamped before any early return, so diagnostics show a call happened even when nothing
        // was drawn.
        lastCallMs = System.currentTimeMillis();
        try {
            lastToggleOn = MapToggles.isGRingsOn();
        } catch (Throwable ignore) {
            lastToggleOn = false;
        }
        try {
            if (!lastToggleOn) { lastErr = "toggle off"; return; }

            if (v==null || c==null) { lastErr = "null view/canvas"; return; }

            // panned check
            boolean panned = false;
            // panX or panY is read from the view class as a static field. Any nonzero value means
            // the map is offset from the pilot, so rings centred on the view would be misplaced.
            try {
                Class<?> c0 = v.getClass();
                float px = readStaticFloat(c0, "panX", 0f);
                float py = readStaticFloat(c0, "panY", 0f);
                if (px != 0f || py != 0f) panned = true;
            } catch (Throwable ignore){}
            if (panned) { lastErr = "panned"; return; }

            // ---- scale: pixels per meter derived from rangeMi and zoom ----
            MetersRingsHelper.setContext(v.getContext());

            int W = v.getWidth(); int H = v.getHeight();
            lastViewW = W; lastViewH = H;
            if (W<=0 || H<=0) { lastErr = "zero size"; return; }

            // If the field cannot be read, 31 miles is used instead.
            int rangeMi = readInt(v, "rangeMi", 31);
            float zoom  = readStaticFloat(v.getClass(), "zoom", 1f);
            lastRangeMi = rangeMi; lastZoom = zoom;

            double rangeM = rangeMi * MI_TO_M;
            if (rangeM <= 0) { lastErr = "rangeM<=0"; return; }
            // Half the width, less an 8 px margin, covers rangeMi. Example: W=1080 and rangeMi=31
            // give about 532/49890 ≈ 0.01066 px/m at zoom 1.
            final double pxPerM = (W * 0.5 - 8.0) / rangeM * zoom;

            // (Optional diagnostics)
            lastPxPerMRaw   = readDouble(v, "projPxPerM");
            lastProjValid   = readBoolean(v, "projValid");
            lastPxPerMUsed  = pxPerM;
            lastFallbackUsed = false;

            // ---- polar + wind ----
            double ld = WeatherCoachOverlay.polarLD();
            // An L/D that is NaN or outside 5..200 falls back to 30, and a sink below 0.1 kn falls
            // back to 1.6 kn. This keeps the radius finite and avoids dividing by zero sink.
            if (Double.isNaN(ld) || ld < 5 || ld > 200) ld = 30.0;
            lastLd = ld;

            double sinkKts = WeatherCoachOverlay.polarSinkKn();
            if (Double.isNaN(sinkKts) || sinkKts < 0.1) sinkKts = 1.6;
            lastSinkKn = sinkKts;
            double sinkMps = sinkKts * KT_TO_MPS;

            double wKts = WeatherCoachOverlay.windKn();
            double fromDir = WeatherCoachOverlay.windFromDeg();
            lastWindKn = wKts; lastWindFromDeg = fromDir;

            double wMps  = wKts * KT_TO_MPS;
            // Adding 180 turns the direction the wind blows from into the direction it blows to.
            // In track-up mode the heading is subtracted so the drift is screen-relative; if the
            // heading is NaN, no correction is made.
            double vwDeg = (fromDir + 180.0); // FROM->TO
            if (!isEffectiveNorthUp()) {
                float heading = readMyHeadingDeg(v);
                if (!Float.isNaN(heading)) vwDeg -= heading;
            }
            double ang = Math.toRadians(vwDeg);

            double dx = Math.sin(ang); // east
            double dy = -Math.cos(ang); // north component; screen +y is down
            // Wind under 0.5 kn is treated as calm, so the ring centre stays on the pilot.
            if (wKts < 0.5) { dx = 0; dy = 0; }

            // ---- rings data (meters in air mass frame), center displaced by wind drift ----
            double[]  rd;
            String[]  lbl;
            int       drawn = 0;
            if (MetersRingsHelper.isMeters())
            {
                // Ring values are heights in metres; the feet set is 1000/2000/3000 ft converted
                // to metres.
                rd = new double[] {500.0, 1000, 1500 };
                lbl = new String[] { "500m", "1000m", "1500m" };
            }
            else {
                rd = new double[] {1000 * FT_TO_M, 2000 * FT_TO_M, 3000 * FT_TO_M };
                lbl = new String[] { "1000ft", "2000ft", "3000ft" };
            }

            // ---- view center and style ----
            float cx = W * 0.5f;
            // The view middle, where the radar draws the pilot (the rings skip a panned map).
            float cy = H * 0.5f;
            float maxDim = Math.max(W, H);

            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(Math.max(2f, W/320f));
            ring.setColor(0xFFFFCC00); // yellow

            Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
            outline.setColor(0xFF000000);
            outline.setStyle(Paint.Style.STROKE);
            outline.setStrokeWidth(3f);
            outline.setFakeBoldText(true);
            outline.setTextSize(Math.max(16f, W/36f));

            Paint txt = new Paint(outline);
            txt.setColor(0xFFFFCC00);
            txt.setStyle(Paint.Style.FILL);

            // ---- draw rings ----
            float ring_r1km = Float.NaN;
            for (int i=0;i<rd.length;i++){
                double r = rd[i];
                // Each ring is centred on the point the air drifts to while the height is lost.
                // Example: 1000 m at 1.6 kn (0.823 m/s) takes about 1215 s; a 10 kn wind (5.14
                // m/s) then moves it about 6.25 km.
                double t = r / sinkMps;          // seconds to sink r meters
                double d = t * wMps;             // wind drift in meters
                // Glide radius is height times L/D. Example: 1000 m × 30 × 0.01066 ≈ 320 px.
                float rPx    = (float)(r * ld * pxPerM);   // glide range radius in pixels
                // In feet mode no height equals exactly 1000, so this stays NaN.
                if (r == 1000.0d) ring_r1km = rPx;

                // Rings smaller than 8 px or larger than four times the longest side are skipped
                // and not counted in drawn.
                if (rPx < 8 || rPx > 4*maxDim) continue; // skip silly sizes

                double dxPx = d * pxPerM * dx;
                double dyPx = d * pxPerM * dy;
                float cxR = cx + (float)dxPx;
                float cyR = cy + (float)dyPx;

                c.drawCircle(cxR, cyR, rPx, ring);
                // label near top
                String s = lbl[i];
                float w = txt.measureText(s);
                float yy = cyR - rPx + txt.getTextSize()*0.4f;
                // The black stroke goes first and the yellow fill on top, giving outlined text.
                c.drawText(s, cxR - 0.5f*w, yy, outline);
                c.drawText(s, cxR - 0.5f*w, yy, txt);
                drawn++;
            }
            lastRPx1k = ring_r1km;
            // publish final
            lastDrawn = drawn;
            lastErr = "ok";
        } catch (Throwable ex){
            // Catching everything keeps the draw pass from throwing; the failure is only recorded
            // in lastErr.
            lastErr = ex.getClass().getSimpleName() + ":" + String.valueOf(ex.getMessage());
        }
    }


    private static boolean isEffectiveNorthUp() {
        try {
            Class<?> radar = Class.forName("com.calbevex.compassdot.horizon.GliderRadarView");
            java.lang.reflect.Method m = radar.getMethod("isEffectiveNorthUp");
            Object value = m.invoke(null);
            return Boolean.TRUE.equals(value);
        } catch (Throwable ignore) {
            // If the radar class or method cannot be reached, track-up is assumed.
            return false;
        }
    }

    private static java.lang.reflect.Field myHeadingField;

    private static float readMyHeadingDeg(View v) {
        if (v == null) return Float.NaN;
        try {
            // The heading field is looked up once and cached, but it is read from whichever view
            // is passed in.
            if (myHeadingField == null) {
                Class<?> radar = Class.forName("com.calbevex.compassdot.horizon.GliderRadarView");
                myHeadingField = radar.getDeclaredField("myHeadingDeg");
                myHeadingField.setAccessible(true);
            }
            return myHeadingField.getFloat(v);
        } catch (Throwable ignore) {
            return Float.NaN;
        }
    }

    private static float readGpsBearingDeg() {
        try {
            Class<?> app = Class.forName("com.calbevex.compassdot.GPSApplication");
            Object instance = app.getMethod("getInstance").invoke(null);
            if (instance == null) return Float.NaN;
            boolean hasBearing = app.getField("hasBearingCached").getBoolean(instance);
            if (!hasBearing) return Float.NaN;
            return app.getField("bearingCached").getFloat(instance);
        } catch (Throwable ignore) {
            return Float.NaN;
        }
    }

    private static float readAzimuthDeg() {
        try {
            Class<?> wa = Class.forName("com.calbevex.compassdot.horizon.WindArrow");
            java.lang.reflect.Field hf = wa.getDeclaredField("headingDeg");
            hf.setAccessible(true);
            return hf.getFloat(null);
        } catch (Throwable ignore) {
            return Float.NaN;
        }
    }

    // ---- reflection helpers ----
    private static double readDouble(Object o, String name){
        try { Field f=o.getClass().getDeclaredField(name); f.setAccessible(true); return f.getDouble(o); } catch (Throwable ignore){}
        return Double.NaN;
    }
    private static boolean readBoolean(Object o, String name){
        try { Field f=o.getClass().getDeclaredField(name); f.setAccessible(true); return f.getBoolean(o); } catch (Throwable ignore){}
        return false;
    }
    private static int readInt(Object o, String name, int def){
        try { Field f=o.getClass().getDeclaredField(name); f.setAccessible(true); return f.getInt(o); } catch (Throwable ignore){}
        return def;
    }
    private static float readStaticFloat(Class<?> cls, String name, float def){
        try { Field f=cls.getDeclaredField(name); f.setAccessible(true); return f.getFloat(null); } catch (Throwable ignore){}
        return def;
    }

    // ---- constants ----
    private static final double MI_TO_M = 1609.344;
    private static final double FT_TO_M = 0.3048;
    private static final double KT_TO_MPS = 0.514444;

    /** time of the last drawIfOn() call (ms) */
    public static volatile long lastCallMs = 0L;
}
