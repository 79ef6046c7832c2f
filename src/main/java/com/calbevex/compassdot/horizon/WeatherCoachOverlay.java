package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.calbevex.compassdot.GPSApplication;

import java.lang.ref.WeakReference;

/**
 * The map's coaching figures: the glider's polar, the app's wind and the radar's scale, read by
 * the rings and the wind arrow; pollOnce refreshes what lies under the radar after a pan.
 */
public final class WeatherCoachOverlay {
    private WeatherCoachOverlay() {}

    /** The radar on screen, set when it attaches. */
    static volatile WeakReference<GliderRadarView> radar = new WeakReference<GliderRadarView>(null);

    /** Best glide ratio of the glider's polar; NaN when unknown. */
    static double polarLD() {
        double ld = PolarBridge.bestGlideRatio();
        // Zero or negative ratios mean no polar and become NaN.
        return ld > 0 ? ld : Double.NaN;
    }

    /** Sink rate in knots at the best-glide speed; NaN when unknown. */
    static double polarSinkKn() {
        double ld = PolarBridge.bestGlideRatio(), kn = PolarBridge.bestGlideSpeedKn();
        // Sink at best glide is speed over L/D: 50 kn at 40:1 gives 1.25 kn.
        return ld > 0 && kn > 0 ? kn / ld : Double.NaN;
    }

    static double windKn() {
        Context ctx = getCtx();
        // Negative wind reads as 0, and with no context the wind is 0 rather than NaN.
        return ctx == null ? 0 : Math.max(0, WindBridge.getWindSpeedKn(ctx));
    }

    static float windFromDeg() {
        return MapsWindSource.fromDeg(radar.get());
    }

    /** Screen pixels per statute mile of the radar, times altUnitMul. */
    static double pxPerMileAtLat(double lat, double altUnitMul) {
        GliderRadarView v = radar.get();
        // NaN when no radar is attached.
        return v == null ? Double.NaN : v.projPxPerM * GliderRadarView.M_PER_MI * altUnitMul;
    }

    /** Re-reads pan and zoom: fetches the terrain under the map, redraws the layers under the radar (its shading). */
    static void pollOnce() {
        GliderRadarView v = radar.get();
        // The radar must sit in a ViewGroup, whose other children are the layers redrawn below.
        if (v == null || !(v.getParent() instanceof ViewGroup)) return;
        if (v.projValid) {   // the tiles around the map's (panned) centre, out to its corners
            TerrainTileCache.getInstance(v.getContext()).prefetch(v.getRadarLat(), v.getRadarLon(), v.reachMi());
        }
        ViewGroup pane = (ViewGroup) v.getParent();
        for (int i = 0; i < pane.getChildCount(); i++) {
            View child = pane.getChildAt(i);
            // postInvalidate works off the UI thread; the radar itself is not redrawn here.
            if (child != v) child.postInvalidate();
        }
    }

    static Context getCtx() {
        GliderRadarView v = radar.get();
        return v != null ? v.getContext().getApplicationContext() : GPSApplication.getInstance();
    }
}
