package com.calbevex.compassdot.horizon;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;

import java.lang.reflect.Method;

/**
 * Pseudo-3D terrain hillshade for the horizon view.
 *
 * <h3>Approach</h3>
 * <p>We sample a 241×49 polar grid (241 azimuths × 49 range values) directly
 * from {@link TerrainTileCache}. The azimuths span ±30° around the heading
 * and the range values are log-spaced between 60 m and 16 km.</p>
 *
 * <p>Each grid vertex is projected linearly in azimuth horizontally and by
 * terrain angle vertically: the projected y for a vertex is driven by the
 * angle between the view axis and the (exaggerated) terrain point as seen
 * from the viewer. Each quad becomes 2 triangles; the elevation gradient
 * produces a per-vertex shade colour.</p>
 *
 * <p>The mesh is drawn with {@code Canvas.drawVertices}, looked up via
 * reflection. If that lookup or call fails, each triangle is drawn with
 * {@code drawPath} instead.</p>
 */
public final class HorizonHillshade {

    // ---- grid ----
    private static final int N_AZ = 240;   // azimuth divisions
    private static final int N_R  = 48;    // range divisions (log-spaced)
    private static final int NX = N_AZ + 1;     // 241 columns
    private static final int NY = N_R + 1;      // 49 rows
    /**
     * Index values are stored as short, so VCOUNT must stay at or below 65,535 for unsigned
     * indices; 11,809 fits.
     */
    private static final int VCOUNT = NX * NY;  // 11,809 vertices

    // Reusable triangle-mesh buffers (static to avoid per-frame allocation).
    private static final float[] VERTS  = new float[VCOUNT * 2];
    private static final int[]   COLORS = new int[VCOUNT];
    private static final float[] EL     = new float[VCOUNT]; // metres above mean sea level
    private static final short[] INDICES;

    static {
        // (N_R rows × N_AZ cols) quads → 2 triangles each → 3 indices per
        // triangle → N_R * N_AZ * 6.
        INDICES = new short[N_R * N_AZ * 6];
        int ii = 0;
        for (int r = 0; r < N_R; r++) {
            for (int a = 0; a < N_AZ; a++) {
                short v00 = (short) (r * NX + a);
                short v01 = (short) (r * NX + (a + 1));
                short v10 = (short) ((r + 1) * NX + a);
                short v11 = (short) ((r + 1) * NX + (a + 1));
                // Both triangles share the v00–v11 diagonal and keep the same winding order.
                INDICES[ii++] = v00; INDICES[ii++] = v01; INDICES[ii++] = v11;
                INDICES[ii++] = v00; INDICES[ii++] = v11; INDICES[ii++] = v10;
            }
        }
    }

    // ---- field of view ----
    // The horizontal half-FOV sets the screen scale for azimuth; the mesh
    // itself spans twice that, so it extends past the view edges.
    private static final double HALF_FOVH_DEG = 15.0;
    /**
     * The mesh spans ±30° while the screen shows ±15°, so columns beyond ±15° land off-canvas and
     * hide the mesh edges during turns.
     */
    private static final double HALF_AZ_MESH  = HALF_FOVH_DEG * 2.0; // 30°
    private static final double HALF_FOVV_DEG = 30.0;

    /**
     * Vertical exaggeration applied to the difference between ground
     * elevation and glider altitude before projecting.
     */
    private static final double HEIGHT_EXAG = 2.0;

    // ---- elevation colours ----
    private static final int C_BLK  = 0xFF14100A; // near-black brown
    private static final int C_DARK = 0xFF3D2814; // dark brown
    private static final int C_MID  = 0xFF8B6F47; // mid brown
    private static final int C_TAN  = 0xFFD2B48C; // tan

    // Sky gradient (top → horizon) and below-horizon gradient (top → bottom).
    private static final int SKY_HIGH = 0xFF4A78A8;
    private static final int SKY_LOW  = 0xFFB6DCEB;
    private static final int BOT_TOP  = 0xFF8B6F47;
    private static final int BOT_BOT  = 0xFF20160A;

    // ---- terrain-angle mapping ----
    private static final double R_MIN_M = 60.0;
    private static final double R_MAX_M = 16000.0;
    private static final double DEG2RAD = Math.PI / 180.0;
    // Sun direction (east, north, up) used for the slope shading.
    private static final double SUN_E =  0.5;
    private static final double SUN_N = -0.5;
    private static final double SUN_U =  0.7071;

    // Grid-layout caches — populated once on first render, reused thereafter.
    private static boolean rgInit = false;
    private static final double[] AZ = new double[NX];  // azimuth offset per column (rad,  -HALF_AZ..+HALF_AZ)
    private static final double[] RG = new double[NY];  // range (m)                per row

    // Pre-allocated Paints — reused each frame to avoid GC churn.
    private static final Paint MESH_P = new Paint();
    private static final Paint SKY_P  = new Paint();
    private static final Paint BOT_P  = new Paint();

    // Reflective drawVertices handles.
    private static Method  DRAW_VERTS;
    private static Object  VM_TRIANGLES;
    private static boolean DV_INITED = false;
    private static boolean DV_OK     = false;

    /**
     * Runs the reflective lookup once; DV_INITED is set first so a failure is never retried, and
     * DV_OK stays false.
     */
    private static void initDrawVertices() {
        if (DV_INITED) return;
        DV_INITED = true;
        try {
            Class<?> vmClass = Class.forName("android.graphics.Canvas$VertexMode");
            for (Object o : vmClass.getEnumConstants()) {
                if ("TRIANGLES".equals(o.toString())) { VM_TRIANGLES = o; break; }
            }
            DRAW_VERTS = Canvas.class.getMethod(
                "drawVertices",
                vmClass,
                int.class,       // vertexCount
                float[].class,   // verts (vertexCount floats: x, y, x, y, etc.)
                int.class,       // vertOffset
                float[].class,   // texs  (null accepted)
                int.class,       // texOffset
                int[].class,     // colors (null accepted)
                int.class,       // colorOffset
                short[].class,   // indices
                int.class,       // indexOffset
                int.class,       // indexCount
                Paint.class
            );
            DV_OK = (VM_TRIANGLES != null && DRAW_VERTS != null);
        } catch (Throwable t) {
            DV_OK = false;
        }
    }

    private HorizonHillshade() {}

    /**
     * Draws the sky/ground panels and the hillshade mesh.
     *
     * @param canvas       view canvas
     * @param fovClipPath  unused
     * @param radarLat     centre lat (deg)
     * @param radarLon     centre lon (deg)
     * @param gliderAltM   glider altitude (metres MSL)
     * @param headingDeg   heading (deg)
     * @param rangeMi      radar range (only checked for NaN)
     * @param tiles        terrain tile cache
     * @param viewW        canvas width  (px)
     * @param viewH        canvas height (px)
     */
    public static void render(
        Canvas canvas, Path fovClipPath,
        double radarLat, double radarLon,
        float gliderAltM, float headingDeg, float rangeMi,
        TerrainTileCache tiles,
        int viewW, int viewH
    ) {
        if (tiles == null) return;
        if (Double.isNaN(radarLat) || Double.isNaN(radarLon)) return;
        // Exactly 0,0 is treated as no position fix and skips all drawing, including the sky.
        if (radarLat == 0.0 && radarLon == 0.0) return;
        if (Float.isNaN(gliderAltM) || Float.isNaN(headingDeg) || Float.isNaN(rangeMi)) return;
        if (viewW <= 0 || viewH <= 0) return;

        // Lazy-init grid caches. Range is log-spaced so close-in terrain
        // gets finer rows than the far field.
        if (!rgInit) {
            double logRmin = Math.log(R_MIN_M);
            double logRmax = Math.log(R_MAX_M);
            for (int r = 0; r <= N_R; r++) {
                double t = r / (double) N_R;
                // Example: row 0 is 60 m, row 48 is 16,000 m, and row 24 is their geometric mean,
                // about 980 m.
                RG[r] = Math.exp(logRmin + t * (logRmax - logRmin));
            }
            double azHalf = HALF_AZ_MESH * DEG2RAD;
            for (int a = 0; a <= N_AZ; a++) {
                double t = a / (double) N_AZ;  // 0..1
                AZ[a] = (-azHalf + 2.0 * azHalf * t);
            }
            rgInit = true;
        }

        float vw = (float) viewW;
        float vh = (float) viewH;
        float cx = vw * 0.5f;
        float cy = vh * 0.5f;

        // ── Sky panel ──
        // Fills everything above the vertical centre, well past the canvas
        // edges, with the SKY_HIGH → SKY_LOW gradient.
        try {
            SKY_P.setShader(new LinearGradient(0, 0, 0, vh,
                SKY_HIGH, SKY_LOW, Shader.TileMode.CLAMP));
            SKY_P.setStyle(Paint.Style.FILL);
            // The sky is drawn at two to three times the canvas size so it still fills the view if
            // the canvas is rotated or translated.
            canvas.drawRect(-vw * 2f, -vh * 2f, vw * 3f, cy, SKY_P);
            SKY_P.setShader(null);
        } catch (Throwable ignored) {}

        // ── Build vertex positions ──
        double hdg = headingDeg * DEG2RAD;
        double M_PER_DEG_LAT = 110540.0;
        // Longitude metres shrink with cos(latitude); the 1.0 floor stops division by zero near
        // the poles.
        double M_PER_DEG_LON = 111320.0 * Math.cos(radarLat * DEG2RAD);
        if (M_PER_DEG_LON < 1.0) M_PER_DEG_LON = 1.0;

        double halfAz = HALF_FOVH_DEG * DEG2RAD;
        double pxPerRadX = (vw * 0.5) / halfAz;          // screen px per radian azimuth
        double halfFov = HALF_FOVV_DEG * DEG2RAD;
        double pxPerRadY = (vh * 0.5) / halfFov;

        for (int r = 0; r <= N_R; r++) {
            double R = RG[r];
            for (int a = 0; a <= N_AZ; a++) {
                int gi = r * NX + a;
                // Bearing is measured clockwise from north, so cos gives the north offset and sin
                // the east offset.
                double theta = AZ[a] + hdg;        // absolute heading in world bearing
                double s = Math.sin(theta);
                double c = Math.cos(theta);
                double dLat = (R * c) / M_PER_DEG_LAT;
                double dLon = (R * s) / M_PER_DEG_LON;
                float el = Float.NaN;
                try { el = tiles.getElevationMeters(radarLat + dLat, radarLon + dLon); }
                catch (Throwable ignored) {}
                EL[gi] = el;

                // Vertical projection by terrain angle: only the difference
                // between ground elevation and glider altitude is
                // exaggerated, then the viewing angle to that point picks y:
                //
                //   exaggElev  = glAlt + (groundElev - glAlt) * HEIGHT_EXAG
                //   tAngleRad  = atan2(glAlt - exaggElev, R)
                //   y          = cy + tAngleRad * pxPerRadY
                //
                // Missing elevations are treated as level with the glider.
                double exaggElev;
                // Elevations at or below -1000 m are treated as missing, the same rule safeElev
                // and the colour pass use.
                if (!Float.isNaN(el) && el > -1000f) {
                    exaggElev = gliderAltM + (el - gliderAltM) * HEIGHT_EXAG;
                } else {
                    exaggElev = gliderAltM;
                }
                // Higher ground gives a negative angle and so a smaller y, drawing it above
                // centre. Example: ground 500 m above the glider at 1 km is exaggerated to 1000 m,
                // giving atan2(-1000, 1000) = -45°, which places it above the top edge with the
                // ±30° vertical FOV.
                double tY = Math.atan2(gliderAltM - exaggElev, R);

                float sxIdeal = (float) (cx + AZ[a] * pxPerRadX);
                float syIdeal = (float) (cy + tY   * pxPerRadY);
                VERTS[gi * 2]     = sxIdeal;
                VERTS[gi * 2 + 1] = syIdeal;
            }
        }

        // ── Per-vertex colours ──
        // Base brown, darkened slightly for ground no higher than 100 m above
        // the glider, then shaded by the slope's orientation to the sun.
        for (int r = 0; r <= N_R; r++) {
            for (int a = 0; a <= N_AZ; a++) {
                int gi = r * NX + a;

                float el = EL[gi];
                boolean valid = !Float.isNaN(el) && el > -1000f;
                int base = C_MID;
                if (valid && (el - gliderAltM) <= 100f) {
                    base = lerpRGB(C_MID, C_DARK, 0.15f);
                }

                // Neighbour elevations (clamped at the grid edges) for the
                // central-difference gradient.
                int pxL = (a == 0) ? a : a - 1;
                int pxR = (a == N_AZ) ? a : a + 1;
                int pyT = (r == 0) ? r : r - 1;
                int pyB = (r == N_R) ? r : r + 1;
                float eL = safeElev(EL[r * NX + pxL]);
                float eR = safeElev(EL[r * NX + pxR]);
                float eT = safeElev(EL[pyT * NX + a]);
                float eB = safeElev(EL[pyB * NX + a]);

                double dRangeR = RG[pyB] - RG[pyT];
                double dAzSpan = RG[r] * (AZ[pxR] - AZ[pxL]);
                // The guards avoid division by zero where clamped neighbours coincide, which
                // cannot happen on rows but keeps the gradient finite.
                double dhdR = (dRangeR > 1e-3) ? (eB - eT) / dRangeR : 0.0;
                double dhdA = (dAzSpan > 1e-3) ? (eR - eL) / dAzSpan : 0.0;

                double thetaShade = hdg + AZ[a];
                double sE = Math.sin(thetaShade);
                double sN = Math.cos(thetaShade);
                // Rotates the range/azimuth slope into east/north components using the vertex's
                // world bearing.
                double gEst = dhdR * sE + dhdA * sN;
                double gNst = dhdR * sN - dhdA * sE;

                // The factor 2 steepens the normal so slopes shade more strongly.
                double NE = -gEst * 2.0;
                double NN = -gNst * 2.0;
                double NU = 1.0;
                double nLen = Math.sqrt(NE * NE + NN * NN + NU * NU);
                if (nLen < 1e-6) nLen = 1.0;
                double dot = (NE * SUN_E + NN * SUN_N + NU * SUN_U) / nLen;
                if (dot < -1.0) dot = -1.0;
                if (dot >  1.0) dot =  1.0;
                // The dot product lies in -1..1, so the factor ranges from 0.45 to 1.15; the 0.35
                // floor never triggers with these constants. Values above 255 after scaling are
                // clamped.
                double shadeFactor = 0.80 + 0.35 * dot;
                if (shadeFactor < 0.35) shadeFactor = 0.35;

                // Nearly flat cells are dimmed a little.
                double slopeMag = Math.sqrt(NE * NE + NN * NN);
                double slopeBrighten = (slopeMag < 0.04) ? 0.85 : 1.0;

                int cr = (base >> 16) & 0xff;
                int cg = (base >> 8) & 0xff;
                int cb = base & 0xff;
                cr = clamp255((int) (cr * shadeFactor * slopeBrighten));
                cg = clamp255((int) (cg * shadeFactor * slopeBrighten));
                cb = clamp255((int) (cb * shadeFactor * slopeBrighten));

                COLORS[gi] = 0xff000000 | (cr << 16) | (cg << 8) | cb;
            }
        }

        // ── Below-horizon panel ──
        // Starts a little above the lowest-drawn vertex of the farthest row,
        // never above the vertical centre, and fills down past the bottom.
        float farY = Float.NEGATIVE_INFINITY;
        for (int a = 0; a <= N_AZ; a++) {
            float y = VERTS[(N_R * NX + a) * 2 + 1];
            if (y > farY) farY = y;
        }
        // The panel starts 4 px above the farthest row's lowest vertex, clamped between cy and
        // vh-2.
        float farTop = farY - 4f;
        float bottomLimit = vh - 2f;
        try {
            float top = Math.min(farTop, bottomLimit);
            if (top < cy) top = cy;
            BOT_P.setShader(new LinearGradient(0f, top, 0f, vh,
                BOT_TOP, BOT_BOT, Shader.TileMode.CLAMP));
            BOT_P.setStyle(Paint.Style.FILL);
            canvas.drawRect(-vw * 2f, top, vw * 3f, vh * 3f, BOT_P);
            BOT_P.setShader(null);
        } catch (Throwable ignored) {}

        // ── Render mesh ──
        initDrawVertices();
        boolean drawn = false;
        if (DV_OK) {
            try {
                MESH_P.setAntiAlias(false);
                MESH_P.setStyle(Paint.Style.FILL);
                MESH_P.setShader(null);
                // The vertex count passed is VERTS.length, the number of floats (two per vertex),
                // as drawVertices expects.
                DRAW_VERTS.invoke(canvas, VM_TRIANGLES, VERTS.length, VERTS,
                    0, null, 0, COLORS, 0, INDICES, 0, INDICES.length, MESH_P);
                drawn = true;
            } catch (Throwable t) {
                drawn = false;
            }
        }
        if (!drawn) {
            // Fallback: one drawPath call per triangle.
            android.graphics.Path p = new android.graphics.Path();
            for (int i = 0; i < INDICES.length; i += 3) {
                // The mask reads the short indices as unsigned.
                int i0 = INDICES[i]     & 0xFFFF;
                int i1 = INDICES[i + 1] & 0xFFFF;
                int i2 = INDICES[i + 2] & 0xFFFF;
                p.reset();
                p.moveTo(VERTS[i0 * 2], VERTS[i0 * 2 + 1]);
                p.lineTo(VERTS[i1 * 2], VERTS[i1 * 2 + 1]);
                p.lineTo(VERTS[i2 * 2], VERTS[i2 * 2 + 1]);
                p.close();
                // blended triangle colour (first vertex counted twice)
                int c = ((COLORS[i0] & 0xfefefe) >>> 2) + ((COLORS[i1] & 0xfefefe) >>> 2)
                      + ((COLORS[i2] & 0xfefefe) >>> 2)
                      + ((COLORS[i0] & 0xfefefe) >>> 2);
                MESH_P.setColor(0xff000000 | c);
                canvas.drawPath(p, MESH_P);
            }
        }
    }

    /**
     * Missing elevations count as sea level for gradients, so a gap beside high ground shows as a
     * steep slope.
     */
    private static float safeElev(float v) {
        if (Float.isNaN(v)) return 0f;
        if (v <= -1000f) return 0f;
        return v;
    }

    /**
     * Maps a relative elevation (metres) to a brown tone:
     *   relElev <= 0       → C_MID
     *   relElev >= 4000 m  → C_BLK
     *   below 1500 m       → lerp C_MID → C_DARK
     *   above 1500 m       → lerp C_DARK → C_BLK
     */
    @SuppressWarnings("unused")
    private static int brownForRelElev(float relElev) {
        if (relElev <= 0f)   return C_MID;
        if (relElev >= 4000f) return C_BLK;
        if (relElev < 1500f) {
            float t = relElev / 1500f;
            return lerpRGB(C_MID, C_DARK, t);
        } else {
            float t = (relElev - 1500f) / 2500f;
            if (t > 1f) t = 1f;
            return lerpRGB(C_DARK, C_BLK, t);
        }
    }

    private static int lerpRGB(int a, int b, float t) {
        int r = (a >> 16) & 0xff, g = (a >> 8) & 0xff, bl = a & 0xff;
        int r2 = (b >> 16) & 0xff, g2 = (b >> 8) & 0xff, bl2 = b & 0xff;
        int nr = clamp255((int) (r + (r2 - r) * t));
        int ng = clamp255((int) (g + (g2 - g) * t));
        int nb = clamp255((int) (bl + (bl2 - bl) * t));
        return 0xff000000 | (nr << 16) | (ng << 8) | nb;
    }

    private static int clamp255(int v) {
        if (v < 0) return 0;
        if (v > 255) return 255;
        return v;
    }
}
