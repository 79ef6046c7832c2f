package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

/**
 * Simple hillshade overlay view for the radar. Renders a shaded DEM tile
 * using a rotated bitmap so it stays aligned with the map's scale and rotation.
 */
public final class HillshadeView extends View {
    private final Paint paint;
    private final TerrainTileCache cache;
    private final GliderRadarView radar;
    private final SharedPreferences prefs;
    private final HillshadeRenderer renderer = new HillshadeRenderer();
    /**
     * The source rectangle assumes the renderer returns a RES×RES bitmap; any other size would be
     * cropped or stretched.
     */
    private final android.graphics.Rect srcRect = new android.graphics.Rect(0, 0, HillshadeRenderer.RES, HillshadeRenderer.RES);
    private final RectF dstRect = new RectF();

    public HillshadeView(Context c, GliderRadarView radar, SharedPreferences prefs) {
        super(c);
        this.radar = radar;
        this.prefs = prefs;
        this.cache = TerrainTileCache.getInstance(c);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (prefs == null) return;
            boolean show = prefs.getBoolean("show_hillshade", false);
            if (!show) return;
            if (radar == null) return;
            if (cache == null) return;

            double lat = radar.getRadarLat();
            double lon = radar.getRadarLon();
            int rangeMi = radar.getRangeMi();
            if (rangeMi <= 0) return;
            // Exactly 0,0 is treated as no position fix yet, so nothing is drawn until a real fix
            // arrives.
            if (lat == 0.0 && lon == 0.0) return;

            int w = getWidth();
            int h = getHeight();
            if (w <= 0 || h <= 0) return;

            // The range out to the view's corners, drawn at the radar's scale, so the rotated
            // bitmap always covers the view. Example: a 1080×1920 view at 31 mi gives 65 mi.
            rangeMi = radar.reachMi();
            Bitmap bmp = renderer.render(lat, lon, rangeMi, cache);
            if (bmp == null) return;
            float half = (float) (rangeMi * GliderRadarView.M_PER_MI * radar.pxPerM());
            float cx = w * 0.5f;
            float cy = h * 0.5f;
            dstRect.set(cx - half, cy - half, cx + half, cy + half);

            // The map's own rotation: none north-up, else the track-up turn of GliderRadarView.
            float rot = 0f;
            if (!GliderRadarView.isEffectiveNorthUp()) rot = radar.myHeadingDeg;

            int save = canvas.save();
            // Rotation is applied about the view centre and undone by restoreToCount, so later
            // drawing on this canvas is not rotated.
            canvas.rotate(-rot, cx, cy);
            canvas.drawBitmap(bmp, srcRect, dstRect, paint);
            canvas.restoreToCount(save);
        } catch (Throwable t) {
            // Drawing errors are ignored; the overlay is simply skipped.
        }
    }
}
