package com.calbevex.compassdot.horizon;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

/**
 * Paints the below-horizon ground: a solid base colour, then the hillshade
 * rendered by HorizonHillshade on top when a position and a tile cache are
 * available.
 */
public final class TerrainShader {

    /** Base fill colour for the ground. */
    private static final int BASE_TAN = 0xFFB8946A;
    private static final Paint BASE_P = new Paint(Paint.ANTI_ALIAS_FLAG);

    private TerrainShader() {}

    /** Paint the ground into {@code ground} (the below-horizon region). Always fills
     *  the flat base; then, if we have a fix + a cache, renders the hillshade over it.
     *  A null cache or a missing fix leaves the flat base. */
    public static void drawShaded(TerrainHorizonView v, Canvas c, Path ground, Paint p) {
        // Clears any shader on the caller's paint so later drawing with it is not tinted by a
        // leftover shader.
        p.setShader(null);

        // BASE_P is a shared static Paint, so this method should only run on the drawing thread.
        Paint b = BASE_P;
        b.setStyle(Paint.Style.FILL);
        b.setShader(null);
        b.setColor(BASE_TAN);
        // The flat base is always drawn first, so any early return below still leaves ground
        // filled.
        c.drawPath(ground, b);

        final double lat = v.getLat(), lon = v.getLon();
        final float  alt = v.getAltM();
        final float  hdg = v.getHeadingDeg(), pit = v.getPitchDeg();
        final TerrainTileCache cache = v.getCache();
        if (cache == null) return;                       // no cache: flat base stands
        if (Double.isNaN(lat) || Double.isNaN(lon)) return; // no fix yet
        // Exactly 0,0 is treated as no position and keeps the flat base.
        if (lat == 0.0 && lon == 0.0) return;            // unset position
        final int w = c.getWidth(), h = c.getHeight();
        if (w <= 0 || h <= 0) return;
        HorizonHillshade.render(c, ground, lat, lon, alt, hdg, pit, cache, w, h);
    }
}
