/*
 * Opens the Map View from the main screen with the own ship 0.0492° of longitude (about 4.3 km)
 * west of Minden-Tahoe, flying east. It checks the projection and orientation, following fixes,
 * upright place names, where hillshading falls, pan and Re-Center, pinch zoom, airport taps,
 * drawing far from the own ship, and the G-Rings pill. Before each test the static pan, zoom and
 * north-up values on GliderRadarView are reset, and the test waits until the radar has the fix and
 * a width. Most checks draw first, then read projection fields such as projCx, projCy, projPxPerM,
 * projCosLat and projSinHdg.
 */
package com.calbevex.compassdot.horizon;

import static com.calbevex.compassdot.activities.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbevex.compassdot.activities.MainActivity;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Device;
import standin.StandIns;

/** The Map View as the main screen opens it, fed with GPS fixes. */
@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    // Own ship due west of Minden-Tahoe (KMEV, 39.0003 / -119.7508), flying east.
    private static final double LAT = 39.0003, LON = -119.80;

    private GliderListActivity map;
    private GliderRadarView radar;

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.ensureStarted();
    }

    @Before
    public void openMapView() throws Exception {
        // These are statics, so each test starts unpanned, at zoom 1 and track-up.
        GliderRadarView.panX = 0f;
        GliderRadarView.panY = 0f;
        GliderRadarView.zoom = 1f;
        GliderRadarView.northUp = false;
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        // The last value, 90, is the eastward heading the track-up checks rely on.
        Device.fix(app, LAT, LON, 3000, 30f, 90f);
        map = openFromMainScreen(app);
        radar = map.radar;
        // Exact equality works because the test waits for the very latitude it set.
        await(() -> radar.myLat == LAT && radar.getWidth() > 0);
    }

    private void draw() {
        // The bitmap matches the radar's size, which the setup's wait makes non-zero.
        radar.draw(new Canvas(Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    private void touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
        radar.dispatchTouchEvent(ev);
        // Returned to the pool once dispatched.
        ev.recycle();
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
    }

    /** Opens the Map View as the user does: the main screen's Map View button. */
    static GliderListActivity openFromMainScreen(Application app) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The button's id is looked up by name at run time. Its click starts the next activity,
        // which Robolectric records instead of launching.
        main.findViewById(main.getResources().getIdentifier("arrowGliders", "id", main.getPackageName())).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(GliderListActivity.class.getName(), next.getComponent().getClassName());
        // Builds the map from that exact intent so its extras reach the activity.
        return Robolectric.buildActivity(GliderListActivity.class, next).setup().get();
    }

    @Test
    public void ownPositionIsAtTheCentreAndTheHeadingTurnsTheMap() {
        draw();
        // Unpanned, the radar's centre longitude is the own position's.
        assertEquals(LON, radar.getRadarLon(), 1e-9);
        assertEquals(radar.getWidth() / 2f, radar.projCx, 0.01f);
        assertEquals(radar.getHeight() / 2f, radar.projCy, 0.01f);
        // Track-up: flying east, the map is turned a quarter left.
        assertEquals(-1.0, radar.projSinHdg, 1e-6);
        TextView orient = findText("Track Up");
        // The orientation pill toggles in place, its label naming the new mode; north-up gives a
        // sine of 0.
        orient.performClick();
        assertEquals("North Up", orient.getText().toString());
        draw();
        assertEquals(0.0, radar.projSinHdg, 1e-6);
    }

    @Test
    public void ownPositionFollowsTheFixesPastMapsInitsTenMinutes() throws Exception {
        java.lang.reflect.Field first = MapsInit.class.getDeclaredField("firstTickMs");
        first.setAccessible(true);
        first.setLong(null, System.currentTimeMillis() - 11 * 60_000L);   // the map has been open 11 minutes
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));   // its last poll
        // Moves the fix 0.01° north, about 1.1 km, with heading 0.
        Device.fix(RuntimeEnvironment.getApplication(), LAT + 0.01, LON, 3000, 30f, 0f);
        await(() -> radar.myLat == LAT + 0.01);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void placeNamesStayUprightOnTheTurnedMap() throws Exception {
        // Waits until the cities are loaded so "Minden" is drawn.
        await(CitiesBridge::isReady);
        // A one-slot array lets the anonymous Canvas hand back the matrix.
        float[][] m = {null};
        radar.draw(new Canvas(Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float y, Paint p) {
                if ("Minden".equals(text)) getMatrix().getValues(m[0] = new float[9]);
            }
        });
        assertNotNull(m[0]);
        // A rotated matrix would carry the sine in the skew and the cosine in the scale; 0 and 1
        // mean the label is drawn unturned.
        assertEquals(0f, m[0][Matrix.MSKEW_X], 1e-5f);
        assertEquals(1f, m[0][Matrix.MSCALE_X], 1e-5f);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void terrainShadingLiesUnderTheMapAtItsScaleAndRotation() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(map).edit().putBoolean("show_hillshade", true).commit();
        TerrainTileCache cache = TerrainTileCache.getInstance(map);
        // Track-up, flying east: up the screen through the own ship is east. The terrain ends in sea 25 km from
        // the last spot height (stubs/data/terrain.txt), ahead and behind within the screen.
        float[] elev = new float[radar.getHeight()];
        // Walks each screen row on the centre column; up the screen is east. A row's offset from
        // projCy divided by projPxPerM gives metres east, which become longitude at 111320 m per
        // degree times cos(latitude). For example, a row 200 px up at 0.05 px/m is 4000 m, about
        // 0.046° at cos 39° ≈ 0.777.
        await(() -> {
            draw();
            for (int y = 0; y < elev.length; y++) {
                double eastM = (radar.projCy - y) / radar.projPxPerM;
                elev[y] = cache.getElevationMeters(LAT, LON + eastM / (111320.0 * radar.projCosLat));
                // While any height is NaN the pass returns false, and await draws and tries again.
                if (Float.isNaN(elev[y])) return false;
            }
            return true;
        });
        // Only the first child of mapPane is drawn into the shot.
        Bitmap shot = Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888);
        ((ViewGroup) map.mapPane).getChildAt(0).draw(new Canvas(shot));
        int wrong = 0, sea = 0;
        for (int y = 0; y < elev.length; y++) {
            int p = shot.getPixel((int) radar.projCx, y);
            if (elev[y] <= 0) sea++;
            // A pixel counts as sea when its blue exceeds its red; a row is wrong when that
            // disagrees with its height being 0 or below.
            if ((Color.blue(p) > Color.red(p)) != (elev[y] <= 0)) wrong++;
        }
        // More than a quarter of the column is sea, so both cases are tested, and under 2 % of
        // rows may be wrong.
        assertTrue(sea > elev.length / 4);
        assertTrue(wrong + " of " + elev.length, wrong < elev.length / 50);
    }

    @Test
    public void panMovesTheMapAndReCenterReturnsAfterTheEntryGrace() throws Exception {
        float x = radar.getWidth() / 2f, y = radar.getHeight() / 2f;
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_MOVE, x + 100f, y);
        touch(MotionEvent.ACTION_UP, x + 100f, y);
        // A 100 px drag right shows up as a panX of 100, switches to effective north-up and moves
        // the centre west of the own ship.
        assertEquals(100f, GliderRadarView.panX, 0.01f);
        assertTrue(GliderRadarView.isEffectiveNorthUp());
        assertTrue(radar.getRadarLon() < LON);
        draw();
        // The button's place is known only after a draw.
        float bx = radar.centerBtnRect.centerX(), by = radar.centerBtnRect.centerY();
        // The gate lets Re-Center through once the entry grace (3 s) has passed.
        await(() -> {
            tap(bx, by);
            return GliderRadarView.panX == 0f;
        });
        // Re-Center restores the own longitude exactly.
        assertEquals(LON, radar.getRadarLon(), 1e-9);
    }

    @Test
    public void pinchOutZoomsIn() {
        int before = radar.getRangeMi();
        float cx = radar.getWidth() / 2f, cy = radar.getHeight() / 2f;
        long t0 = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] pp = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        // The first pointer keeps the default id 0; the second gets 1.
        pp[1].id = 1;
        pinch(t0, MotionEvent.ACTION_DOWN, 1, pp, cx, cy, 100f);
        // Pointer index 1 is shifted into the action to mark the second finger going down.
        pinch(t0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, cx, cy, 100f);
        // Fifty moves spread each finger from 100 to 200 px off centre, doubling their gap from
        // 200 to 400 px.
        for (float half = 102f; half <= 200f; half += 2f) pinch(t0, MotionEvent.ACTION_MOVE, 2, pp, cx, cy, half);
        pinch(t0, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, pp, cx, cy, 200f);
        pinch(t0, MotionEvent.ACTION_UP, 1, pp, cx, cy, 200f);
        assertTrue(GliderRadarView.zoom > 1.5f);
        assertTrue(radar.getRangeMi() < before);
    }

    private void pinch(long t0, int action, int n, MotionEvent.PointerProperties[] pp, float cx, float cy, float half) {
        MotionEvent.PointerCoords[] pc = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        pc[0].x = cx - half; pc[0].y = cy;
        pc[1].x = cx + half; pc[1].y = cy;
        // Every event uses t0 as the gesture's down time, with both fingers at pressure and size
        // 1.
        MotionEvent ev = MotionEvent.obtain(t0, SystemClock.uptimeMillis(), action, n, pp, pc, 0, 0, 1f, 1f, 0, 0, 0, 0);
        radar.dispatchTouchEvent(ev);
        ev.recycle();
    }

    @Test
    public void tapOnAnAirportOpensItsPopupInBothOrientations() throws Exception {
        GliderRadarView.zoom = 4f;
        AirportOverlayView aov = AirportOverlayView.getInstance(map);
        // Waits until the overlay lists at least one airport near the own ship.
        await(() -> !aov.getNearbyForRadar(LAT, LON, Double.NaN, 10000).isEmpty());
        draw();
        // KMEV is 0.0492° east, about 4256 m at cos 39°, turned into pixels with the radar's
        // scale.
        double east = (-119.7508 - LON) * 111320.0 * radar.projCosLat * radar.projPxPerM;
        // Track-up, flying east: the airport straight ahead.
        tap(radar.projCx, (float) (radar.projCy - east));
        assertPopup();
        // North-up (heading still east): the airport to the right.
        GliderRadarView.northUp = true;
        draw();
        tap((float) (radar.projCx + east), radar.projCy);
        assertPopup();
    }

    @Test
    public void aMapPannedFarFromTheOwnShipDrawsItsRoadsTownsAndAirports() throws Exception {
        // Zoomed to a mile and panned north-up onto Carson City Airport (KCXP), 21 km north of the own ship.
        GliderRadarView.northUp = true;
        GliderRadarView.zoom = 31f;
        double pxPerM = radar.pxPerM();
        // A positive panY moves the view north; 0.1919° of latitude is about 21.4 km.
        GliderRadarView.panY = (float) ((39.1922 - LAT) * 111320.0 * pxPerM);
        // LON + 119.7344 is -0.0656°, a negative panX that moves the view east onto KCXP, since a
        // drag right (positive panX) moves it west.
        GliderRadarView.panX = (float) ((LON + 119.7344) * 111320.0 * Math.cos(Math.toRadians(LAT)) * pxPerM);
        java.util.Set<String> drawn = new java.util.HashSet<>();
        // Redraws until the airport code, the town and at least one line in the road colour have
        // all been drawn.
        await(() -> {
            radar.draw(new Canvas(Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888)) {
                @Override public void drawText(String text, float x, float y, Paint p) { drawn.add(text); }
                @Override public void drawLine(float x0, float y0, float x1, float y1, Paint p) {
                    if (p.getColor() == 0xFFB08850) drawn.add("road");
                }
            });
            return drawn.containsAll(java.util.List.of("KCXP", "Carson City", "road"));
        });
    }

    private void assertPopup() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        // The airport popup is titled with its code.
        assertEquals("KMEV", shadowOf(d).getTitle().toString());
        // Dismissed and reset so the next tap's dialog is read fresh.
        d.dismiss();
        ShadowAlertDialog.reset();
    }

    @Test
    public void gRingsPillTogglesTheRings() {
        // The check mark in the label marks the rings as shown.
        TextView pill = findText("✓ G-Rings");
        WindBridge.setWindFromUserSave(map, 0, 270);   // calm: the rings sit on the own ship
        java.util.List<float[]> rings = new java.util.ArrayList<>();
        radar.draw(new Canvas(Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888)) {
            @Override public void drawCircle(float x, float y, float r, Paint p) {
                // Circles in this colour are the rings; three are expected, each centred on the
                // own ship in calm wind.
                if (p.getColor() == 0xFFFFCC00) rings.add(new float[] {x, y});
            }
        });
        assertEquals("ok", GRingsHelper.lastErr);
        assertEquals(3, rings.size());
        for (float[] c : rings) {
            assertEquals(radar.projCx, c[0], 0.5f);
            assertEquals(radar.projCy, c[1], 0.5f);
        }
        // Turning them off drops the check mark, and the next draw reports "toggle off".
        pill.performClick();
        assertEquals("G-Rings", pill.getText().toString());
        draw();
        assertEquals("toggle off", GRingsHelper.lastErr);
        assertNull(findTextOrNull("✓ G-Rings"));
        // Turns the rings back on.
        pill.performClick();
    }

    private TextView findText(String text) {
        TextView tv = findTextOrNull(text);
        assertNotNull(text, tv);
        return tv;
    }

    private TextView findTextOrNull(String text) {
        return find(map.getWindow().getDecorView(), text);
    }

    /**
     * Searches the window's views depth-first in child order, returning the first TextView whose
     * text matches, or null.
     */
    private static TextView find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }
}
