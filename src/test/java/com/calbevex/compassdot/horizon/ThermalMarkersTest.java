/*
 * Checks thermal markers and airspace on the Map View, opened at a fixed fix with a wind from
 * 270°. Markers come either from OgnTraffic gliders circling in lift or from the device's own
 * climbing fixes, and are read from ThermalMarkerService.currentMarkers. Drawing is checked by
 * running the radar view's draw into Recorder, a Canvas that logs texts, coloured lines and
 * bitmaps. Taps are sent as touch events, and the dialogs they open are read through
 * ShadowAlertDialog. Pan, zoom, orientation, line target, tracker and marker list are static and
 * outlive a test, so @Before resets them. The last tests call the airspace parsing helpers and the
 * marker dedupe directly.
 */
package com.calbevex.compassdot.horizon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calbevex.compassdot.horizon.ThermalMarkerService.BingoMarker;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Device;
import standin.OgnTraffic;
import standin.StandIns;

/** Thermal markers and airspace on the Map View as the main screen opens it, near Minden. */
@RunWith(RobolectricTestRunner.class)
public class ThermalMarkersTest {

    private static final double LAT = 39.0003, LON = -119.80;

    private GliderListActivity map;
    private OgnTraffic traffic;

    /** What a draw pass paints: texts, lines with their colours, bitmaps. */
    static final class Recorder extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<float[]> yellowLines = new ArrayList<>();
        /**
         * Counts of green lines and bitmaps in one pass; yellowLines keeps each yellow line's end
         * points and lastBitmap the target rectangle of the latest bitmap.
         */
        int greenLines, bitmaps;
        RectF lastBitmap;

        Recorder(View v) {
            // The backing bitmap has the view's size, so the view must already be laid out:
            // createBitmap rejects a width or height of 0.
            super(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888));
        }

        /**
         * Only this drawText overload is recorded; draw calls not overridden here go to the
         * backing bitmap and leave no record.
         */
        @Override public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            // Colours are matched exactly, alpha included, so the same colour at another alpha is
            // not counted.
            if (paint.getColor() == 0xFF22DD22) greenLines++;
            if (paint.getColor() == 0xFFFFFF00) yellowLines.add(new float[] {x0, y0, x1, y1});
        }

        @Override public void drawBitmap(Bitmap b, Rect src, RectF dst, Paint paint) {
            bitmaps++;
            lastBitmap = new RectF(dst);
        }
    }

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.ensureStarted();
    }

    @Before
    public void openMapView() throws Exception {
        OgnTrackerTest.dropTracker();
        // A pan, zoom or Track Up left by an earlier test would shift every screen position
        // computed below.
        GliderRadarView.panX = 0f;
        GliderRadarView.panY = 0f;
        GliderRadarView.zoom = 1f;
        GliderRadarView.northUp = true;
        MapLineTarget.clear();
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        Device.fix(app, LAT, LON, 2500, 0f, 0f);
        // A wind of 10 from exactly 270° drifts markers only east-west, which the drift checks
        // rely on.
        WindBridge.setWindFromUserSave(app, 10, 270);
        map = MapViewTest.openFromMainScreen(app);
        // the scanner thread lives as long as the process; each test has a new application
        Field ctx = ThermalMarkerService.class.getDeclaredField("appCtx");
        ctx.setAccessible(true);
        ctx.set(null, app);
        // Cleared so near() finds only markers made during this test.
        ThermalMarkerService.currentMarkers = new BingoMarker[0];
        // Waits until the radar has a size, which Recorder needs, and has taken the fix set above.
        await(() -> map.radar.getWidth() > 0 && map.radar.myLat == LAT);
    }

    @After
    public void stopTraffic() throws Exception {
        if (traffic != null) traffic.close();
        OgnTracker.getInstance(RuntimeEnvironment.getApplication()).stop();
    }

    /** Lets the app run (the scanner sleeps 10 s between scans) until the condition holds. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 600 rounds of 100 ms looper time plus 40 ms real sleep: 60 s of looper time and
        // at least 24 s of wall time before failing.
        for (int i = 0; i < 600; i++) {
            if (condition.getAsBoolean()) return;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives background threads time to run, which idling the looper alone
            // does not.
            Thread.sleep(40);
        }
        fail("timed out");
    }

    private Recorder draw() {
        Recorder r = new Recorder(map.radar);
        map.radar.draw(r);
        return r;
    }

    private void tap(float x, float y) {
        // Down and up share one time and point, so the view sees a tap rather than a drag; idle
        // then runs what the tap posted.
        long t = SystemClock.uptimeMillis();
        for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            map.radar.dispatchTouchEvent(MotionEvent.obtain(t, t, a, x, y, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A circle of about 110 m radius, as a glider flies it. */
    static double[][] circle(double lat, double lon) {
        // Twelve points 30° apart; 0.001° of latitude is about 111 m, and the longitude offset is
        // divided by cos(lat) so the east offset is the same in metres.
        double[][] pts = new double[12][];
        for (int i = 0; i < 12; i++) {
            double a = Math.toRadians(i * 30);
            pts[i] = new double[] {lat + 0.001 * Math.cos(a), lon + 0.001 * Math.sin(a) / Math.cos(Math.toRadians(lat))};
        }
        return pts;
    }

    static BingoMarker near(double lat, double lon) {
        for (BingoMarker m : ThermalMarkerService.currentMarkers) {
            // Matched on qtpLat and qtpLon within 300 m, not on the drifted lat and lon.
            if (ThermalMarkerService.haversineM(m.qtpLat, m.qtpLon, lat, lon) < 300) return m;
        }
        return null;
    }

    /** Screen position of a marker, north-up. */
    private float[] screen(BingoMarker m) {
        GliderRadarView r = map.radar;
        // Flat projection at 111320 m per degree, longitude scaled by cos(LAT), screen y growing
        // south; it holds only with pan 0, zoom 1 and North Up as set in @Before.
        return new float[] {
            (float) (r.getWidth() / 2f + (m.lon - LON) * 111320.0 * Math.cos(Math.toRadians(LAT)) * r.projPxPerM),
            (float) (r.getHeight() / 2f - (m.lat - LAT) * 111320.0 * r.projPxPerM)};
    }

    private BingoMarker gliderCirclingInLift() throws Exception {
        // 0.02° north of own ship is about 2226 m, or 1.4 mi, the distance the popup and the line
        // label show.
        double cLat = LAT + 0.02, cLon = LON;
        // Start altitude 2000 and a climb of 2.5 per second while circling the point above.
        traffic = OgnTraffic.start(List.of(
                new OgnTraffic.Glider("DDA5BA", 1, 2, 45, 2000, 2.5, circle(cLat, cLon))), 300);
        BingoMarker[] m = new BingoMarker[1];
        await(() -> (m[0] = near(cLat, cLon)) != null);
        return m[0];
    }

    @Test
    public void aGliderClimbingInCirclesBecomesAMarkerDriftedWithTheWind() throws Exception {
        BingoMarker m = gliderCirclingInLift();
        // 2.5 m/s × 196.85 = 492 ft/min.
        assertEquals(492, m.liftFpm, 5);
        // the glider is above the climb's midpoint: the marker lies upwind (wind from 270)
        double east = (m.lon - m.qtpLon) * 111320.0 * Math.cos(Math.toRadians(LAT));
        assertTrue("drift " + east, east < -10);
        // A wind from exactly 270° shifts only longitude, so the marker keeps the climb's
        // latitude.
        assertEquals(m.qtpLat, m.lat, 1e-6);

        Recorder r = draw();
        // 2.5 m/s × 1.944 = 4.86, shown as 4.9 kn.
        assertTrue(r.texts.toString(), r.texts.contains("4.9 kn / 0 min"));
        assertTrue(r.bitmaps >= 1);
        assertTrue(r.greenLines >= 2);   // the glider's lift trail
    }

    @Test
    public void tapOnAMarkerOpensItsPopupAndDrawsTheLineToIt() throws Exception {
        BingoMarker m = gliderCirclingInLift();
        // A draw pass runs before screen() reads projPxPerM and before the tap.
        draw();
        float[] xy = screen(m);
        // Reset so getLatestAlertDialog returns only a dialog opened by this tap.
        ShadowAlertDialog.reset();
        tap(xy[0], xy[1]);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(d);
        String msg = String.valueOf(shadowOf(d).getMessage());
        assertTrue(msg, msg.startsWith("Thermal Identified") && msg.contains("Course: ") && msg.contains("Distance: 1.4 miles"));
        // The positive button makes this marker the map line target.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(MapLineTarget.active);

        Recorder r = draw();
        assertTrue(r.texts.toString(), r.texts.contains(MapLineTarget.label));
        assertTrue(MapLineTarget.label.endsWith("\u00b0 / 1.4 mi"));
        float[] line = r.yellowLines.get(0);
        // The line starts on the view's horizontal centre, the own ship with no pan.
        assertEquals(map.radar.getWidth() / 2f, line[0], 0.5f);
        assertEquals(xy[0], line[2], 2f);
        assertEquals(xy[1], line[3], 2f);

        // Track Up, heading 60: the marker turns with the map, and the line still ends on it
        ArrayList<View> orient = new ArrayList<>();
        map.getWindow().getDecorView().findViewsWithText(orient, "North Up", View.FIND_VIEWS_WITH_TEXT);
        // The first view showing "North Up" is the orientation toggle; one click leaves North Up.
        orient.get(0).performClick();
        Device.fix(map, LAT, LON, 2500, 20f, 60f);
        await(() -> map.radar.myHeadingDeg == 60f);
        // Set directly, since draw is called by hand below.
        GliderRadarView.zoom = 10f;   // pinched in: the marker some 70 px from the own ship
        r = draw();
        line = r.yellowLines.get(0);
        float mx = r.lastBitmap.centerX(), my = r.lastBitmap.centerY();
        // Track Up at heading 60 turns north 60° left: a marker 70 px north lands about 61 px left
        // and 35 px up of the own ship, past the 40 and 20 px margins.
        assertTrue(mx + "," + my, mx < line[0] - 40 && my < line[1] - 20);   // north is up-left
        assertEquals(mx, line[2], 2f);
        assertEquals(my, line[3], 2f);
    }

    @Test
    public void ownClimbInCirclesBecomesAMarker() throws Exception {
        Field listening = OwnThermalScan.class.getDeclaredField("listening");
        listening.setAccessible(true);
        // Waits until OwnThermalScan listens, so none of the fixes below are missed.
        await(() -> {
            try { return listening.getBoolean(null); } catch (IllegalAccessException e) { throw new AssertionError(e); }
        });
        // A circle 0.03° east of the map centre, about 2.6 km away at this latitude.
        double[][] c = circle(LAT, LON + 0.03);
        for (int i = 0; i < 8; i++) {   // one fix a second, as the receiver gives them
            // Altitude rises 2 m per fix and the heading is the circle's tangent at each point, i
            // × 30 + 90.
            Device.fix(map, c[i][0], c[i][1], 2500 + 2.0 * i, 23f, i * 30 + 90);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Both clocks move one second per fix: the looper for posted work, the real sleep for
            // code timed by the wall clock.
            Thread.sleep(1000);
        }
        BingoMarker[] m = new BingoMarker[1];
        await(() -> (m[0] = near(LAT, LON + 0.03)) != null);
        assertEquals(394, m[0].liftFpm, 60);   // 2 m/s, timed by the wall clock
    }

    @Test
    public void airspaceFromOpenAipIsDrawnAndATapOnItsDotShowsTheZone() throws Exception {
        // Draws on every poll, so the map keeps getting draw passes while the airspace data
        // arrives.
        await(() -> {
            draw();
            return AirspaceData.haveData;
        });
        Recorder r = draw();
        // An "i" text marks a zone's info dot.
        assertTrue(r.texts.contains("i"));
        Field f = AirspaceTap.class.getDeclaredField("icons");
        f.setAccessible(true);
        AirspaceTap.Icon tahoe = null;
        // The static icon list; each entry holds an index into AirspaceData.zones and its screen
        // position sx, sy.
        for (AirspaceTap.Icon ic : (List<AirspaceTap.Icon>) f.get(null)) {
            if (AirspaceData.zones[ic.zoneIdx].name.equals("LAKE TAHOE CLASS D")) tahoe = ic;
        }
        assertNotNull(tahoe);
        ShadowAlertDialog.reset();
        tap(tahoe.sx, tahoe.sy);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<String> texts = new ArrayList<>();
        collect(d.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.containsAll(List.of("LAKE TAHOE CLASS D",
                "Type: D\nFloor: SFC    Ceiling: 8800\nFrequency: 118.400 MHz")));

        List<View> views = new ArrayList<>();
        map.getWindow().getDecorView().findViewsWithText((ArrayList<View>) views, "Airspace", View.FIND_VIEWS_WITH_TEXT);
        // The first view showing "Airspace" is the map's airspace toggle; one click turns it off.
        views.get(0).performClick();
        assertFalse(MapToggles.isAirspaceOn());
        assertFalse(draw().texts.contains("i"));
        // hidden zones take no taps: the dot's place answers as the map under it
        d.dismiss();
        ShadowAlertDialog.reset();
        tap(tahoe.sx, tahoe.sy);
        AlertDialog after = ShadowAlertDialog.getLatestAlertDialog();
        texts.clear();
        // The tap may open no dialog at all; an empty text list then passes.
        if (after != null) collect(after.getWindow().getDecorView(), texts);
        assertFalse(texts.toString(), texts.contains("LAKE TAHOE CLASS D"));
    }

    private static void collect(View v, List<String> out) {
        // Depth-first: a view's own text first, then each child of a ViewGroup in order.
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    @Test
    public void openAipCategoriesAndRingSimplification() throws Exception {
        // catFor is private and static, so it is invoked by reflection with a null receiver.
        Method cat = AirspaceFetch.class.getDeclaredMethod("catFor", int.class, int.class, int.class);
        cat.setAccessible(true);
        int[][] in = {{2, 8, 0}, {10, 8, 0}, {4, 3, 1}, {21, 6, 0}, {3, 8, 0}, {1, 8, 0}, {14, 8, 0}, {4, 2, 0},
            {7, 0, 0}, {13, 6, 0}, {6, 6, 0}, {0, 6, 0}};
        String[] want = {null, null, "GLD", "GLD", "P", "R", "MIL", "C", "A", "D", "RMZ", null};
        // in[i] and want[i] are pairs: for example {2, 8, 0} gives null, {4, 3, 1} gives "GLD" and
        // {4, 2, 0} gives "C".
        for (int i = 0; i < in.length; i++) assertEquals(want[i], cat.invoke(null, in[i][0], in[i][1], in[i][2]));

        Method simplify = AirspaceFetch.class.getDeclaredMethod("simplify", JSONObject.class);
        simplify.setAccessible(true);
        JSONArray ring = new JSONArray();
        for (int i = 0; i <= 1000; i++) {   // a jagged circle: 1001 points
            // Steps of 0.36° take 1001 points round once, and the radius alternates 0.20° and
            // 0.21° so the ring is jagged.
            double a = Math.toRadians(i * 0.36), r = 0.2 + (i % 2) * 0.01;
            ring.put(new JSONArray().put(-119.8 + r * Math.sin(a)).put(39.0 + r * Math.cos(a)));
        }
        double[][] out = (double[][]) simplify.invoke(null, new JSONObject().put("type", "Polygon")
                .put("coordinates", new JSONArray().put(ring)));
        assertTrue(out.length + " points", out.length <= 160 && out.length >= 8);
        // Point 0 sits at angle 0 and radius 0.2, so lon -119.8 and lat 39.2; the output swaps
        // GeoJSON's [lon, lat] into [lat, lon].
        assertArrayEquals(new double[] {39.2, -119.8}, out[0], 1e-5);   // [lat, lon]

        JSONArray square = new JSONArray();   // corners and points on its edges
        double[][] sq = {{0, 0}, {0.5, 0}, {1, 0}, {1, 0.5}, {1, 1}, {0.5, 1}, {0, 1}, {0, 0.5}, {0, 0}};
        for (double[] p : sq) square.put(new JSONArray().put(10 + p[0]).put(40 + p[1]));
        out = (double[][]) simplify.invoke(null, new JSONObject().put("type", "Polygon")
                .put("coordinates", new JSONArray().put(square)));
        // The four edge midpoints lie on straight edges and are dropped: four corners plus the
        // repeated first point give 5.
        assertEquals(5, out.length);
    }

    @Test
    public void markersWithinAMileKeepTheStrongest() {
        BingoMarker weak = new BingoMarker(39.0, -119.8, 39.0, -119.8, 2000, 300, 0);
        // 0.007° of latitude is about 779 m, under half a mile; far's 0.03° is about 3340 m, over
        // two miles.
        BingoMarker strong = new BingoMarker(39.007, -119.8, 39.007, -119.8, 2000, 500, 0);   // 0.5 mi north
        BingoMarker far = new BingoMarker(39.03, -119.8, 39.03, -119.8, 2000, 200, 0);        // 2 mi north
        // weak lies within a mile of strong with the lower value and is dropped; far is kept and
        // input order holds.
        assertArrayEquals(new BingoMarker[] {strong, far}, ThermalDedup.dedupe(new BingoMarker[] {weak, strong, far}));
    }
}
