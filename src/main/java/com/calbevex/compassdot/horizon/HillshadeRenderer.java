package com.calbevex.compassdot.horizon;

import android.graphics.Bitmap;

/**
 * Renders a {@link #RES}×{@link #RES} hillshade bitmap centered on a
 * given lat/lon. Light comes from the north-west at 45° altitude.
 * Cells with elevation ≤ 0 m render as flat light blue regardless of
 * slope.
 *
 * <p>Bitmap cached by (latKey, lonKey, range) where lat/lon are quantized
 * to 0.01° so the overlay doesn't rebuild every frame as the view pans.
 * A rebuild is required when the quantized centre or the requested range
 * differs from the last render.
 */
public final class HillshadeRenderer {

    public static final int RES = 256;
    private static final double LATLON_QUANTUM = 0.01;

    // Light direction: x east, y north, z up.
    private static final float LX = -0.5f;
    private static final float LY =  0.5f;
    /**
     * About 1/√2, the z of a 45° elevation light; with LX and LY the vector has length about 1.
     */
    private static final float LZ =  0.7071f;

    private int cachedKeyLat = Integer.MIN_VALUE;
    private int cachedKeyLon = Integer.MIN_VALUE;
    /**
     * -1 never matches a requested range, so the first call always renders.
     */
    private int cachedKeyRange = -1;
    private Bitmap cachedBmp = null;

    /**
     * Returns a {@link #RES}×{@link #RES} hillshade bitmap for the
     * requested center + range. Pixel (0, 0) maps to the NW corner of
     * the range; pixel (RES-1, RES-1) to the SE corner.
     *
     * @param centerLat  center latitude
     * @param centerLon  center longitude
     * @param rangeMi    half-extent in miles
     * @param cache      elevation source; a null cache yields a
     *                   transparent bitmap
     * @return ARGB_8888 bitmap; never null.
     */
    public synchronized Bitmap render(double centerLat, double centerLon,
                                      int rangeMi,
                                      TerrainTileCache cache) {
        int keyLat = (int) Math.round(centerLat / LATLON_QUANTUM);
        int keyLon = (int) Math.round(centerLon / LATLON_QUANTUM);
        // The quantized centre makes pans under 0.005° reuse the old bitmap; the picture then lags
        // the true centre slightly.
        if (cachedBmp != null
                && keyLat == cachedKeyLat
                && keyLon == cachedKeyLon
                && rangeMi == cachedKeyRange) {
            return cachedBmp;
        }
        // A new bitmap each rebuild, so a bitmap returned earlier is never repainted.
        Bitmap bmp = Bitmap.createBitmap(RES, RES, Bitmap.Config.ARGB_8888);
        renderInto(bmp, centerLat, centerLon, rangeMi, cache);
        // Drawn before the centre's tile arrived: not kept, so the next call shades the terrain.
        if (cache != null && Float.isNaN(cache.getElevationMeters(centerLat, centerLon))) return bmp;
        cachedBmp = bmp;
        cachedKeyLat = keyLat;
        cachedKeyLon = keyLon;
        cachedKeyRange = rangeMi;
        return bmp;
    }

    /**
     * Paint the hillshade for the given center/range into the caller-
     * supplied bitmap. Pixels with {@code elev ≤ 0 m} paint flat
     * light blue. All paint is opaque.
     */
    private void renderInto(Bitmap out, double centerLat, double centerLon,
                            int rangeMi, TerrainTileCache cache) {
        // Fully transparent, which is not cached as transparent per se: the keys are still stored
        // by render().
        if (cache == null) { out.eraseColor(0); return; }

        // lon degrees shrink with cos(lat); clamp near the poles.
        double cosLat = Math.cos(Math.toRadians(centerLat));
        if (cosLat < 0.01) cosLat = 0.01;
        // About 69 miles per degree of latitude; e.g. 10 mi gives ±0.145°.
        double halfLatDeg = rangeMi / 69.0;
        // At 60° latitude cosLat is 0.5, so 10 mi spans ±0.29° of longitude.
        double halfLonDeg = rangeMi / (69.0 * cosLat);
        double latN = centerLat + halfLatDeg;
        double latS = centerLat - halfLatDeg;
        double lonW = centerLon - halfLonDeg;
        double lonE = centerLon + halfLonDeg;
        double dLatPx = (latN - latS) / RES;
        double dLonPx = (lonE - lonW) / RES;

        // Meters per pixel along each axis; the central differences below
        // span two pixels.
        float mPerLonPx = (float) (cosLat * 111_320 * dLonPx);
        float mPerLatPx = (float) (111_320 * dLatPx);
        // Clamped to 1 m per pixel so tiny ranges cannot blow up the slopes.
        float spanX = (mPerLonPx < 1f ? 1f : mPerLonPx) * 2f;
        float spanY = (mPerLatPx < 1f ? 1f : mPerLatPx) * 2f;

        int[] pxBuf = new int[RES];
        for (int py = 0; py < RES; py++) {
            double lat0 = latN - (py + 0.5) * dLatPx;        // north→south
            double latN1 = lat0 + dLatPx;
            double latS0 = lat0 - dLatPx;
            for (int px = 0; px < RES; px++) {
                double lon0 = (px + 0.5) * dLonPx + lonW;    // west→east
                double lonE1 = lon0 + dLonPx;
                double lonW0 = lon0 - dLonPx;

                float elev = cache.getElevationMeters(lat0, lon0);
                // Zero and below count as water, so low land at or under sea level also draws
                // blue.
                if (elev <= 0f) {
                    // Water / sea-level. Flat light blue; no slope math.
                    pxBuf[px] = 0xFFB4C8DC;
                    continue;
                }

                float n = cache.getElevationMeters(latN1, lon0);
                float s = cache.getElevationMeters(latS0, lon0);
                float dzdx = -((cache.getElevationMeters(lat0, lonE1)
                        - cache.getElevationMeters(lat0, lonW0)) / spanX);
                float dzdy = -((n - s) / spanY);
                float mag = (float) Math.sqrt(dzdx * dzdx + dzdy * dzdy + 1f);
                // mag is at least 1 because of the +1 term; the floor only guards the division.
                if (mag < 1e-6f) mag = 1e-6f;
                // Lambert shading against the light direction.
                float lit = (dzdx * LX + dzdy * LY + LZ) / mag;
                if (lit < 0f) lit = 0f;
                // Maps lit 0..1 to 80..255, so fully shadowed slopes keep a floor of 80.
                int v = (int) (175f * lit) + 80;
                if (v > 255) v = 255;
                if (v < 0) v = 0;
                // Warm-tinted grey: G and B scaled down from R.
                pxBuf[px] = 0xFF000000 | v << 16 | v * 230 / 255 << 8 | v * 200 / 255;
            }
            // Written one row at a time to reuse the single RES-wide buffer.
            setRow(out, py, pxBuf);
        }
    }

    private static void setRow(Bitmap b, int row, int[] pxBuf) {
        b.setPixels(pxBuf, 0, pxBuf.length, 0, row, pxBuf.length, 1);
    }
}
