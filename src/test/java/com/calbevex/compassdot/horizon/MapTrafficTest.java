/*
 * Drives the Map View, opened from the main screen, with three gliders fed by OgnTraffic. It
 * checks what the radar draws and how a glider's options, the tracked list, renames, the 3D view
 * and the pan-dependent filter behave. Before each test it resets the tracker singletons, the map
 * ticks' started flags, saved renames and the radar's static pan and zoom, sets a fix at LAT/LON,
 * and waits until the tracker holds three gliders with trail history. After each test the feed and
 * the tracker stop. Draw passes are captured with Recorder, which logs calls instead of painting.
 */
package com.calbevex.compassdot.horizon;

import static com.calbevex.compassdot.activities.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;


import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import standin.Device;
import standin.OgnTraffic;
import standin.StandIns;

/** OGN traffic on the Map View as the main screen opens it, from the APRS-IS stand-in and a traffic source. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class MapTrafficTest {

    /**
     * Own position; the gliders' squares are laid out around it.
     */
    static final double LAT = 46.5, LON = 7.9;

    private GliderListActivity map;
    private OgnTraffic traffic;

    /** What a draw pass paints: texts, and dots / lines with their colours. */
    static final class Recorder extends Canvas {
        final List<String> texts = new ArrayList<>();
        final List<Integer> dots = new ArrayList<>();
        int lines;

        Recorder(View v) {
            // Bitmap.createBitmap rejects a zero width or height, so a view not yet laid out still
            // gets a 1 × 1 bitmap.
            super(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888));
        }

        @Override public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }

        @Override public void drawCircle(float cx, float cy, float radius, Paint paint) {
            // Only circles of radius 10 are logged, as the glider dots; other circles are ignored.
            if (radius == 10f) dots.add(paint.getColor());
        }

        @Override public void drawLine(float x0, float y0, float x1, float y1, Paint paint) {
            // Counts every line, whether trail or anything else drawn with drawLine.
            lines++;
        }
    }

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.ensureStarted();
    }

    @Before
    public void openMapViewWithTraffic() throws Exception {
        // Drops both tracker singletons, whose fields are named differently. A running OgnTracker
        // is stopped before its reference is cleared, so it does not keep running unreferenced.
        for (Class<?> c : new Class<?>[] {OgnTracker.class, TrackedGliders.class}) {
            Field f = c.getDeclaredField(c == OgnTracker.class ? "instance" : "INSTANCE");
            f.setAccessible(true);
            if (f.get(null) instanceof OgnTracker) ((OgnTracker) f.get(null)).stop();
            f.set(null, null);
        }
        // The map's periodic ticks, started once per process, end with each test: start them again.
        for (Class<?> c : new Class<?>[] {MapMaintenanceTick.class, PanGuard.class}) {
            Field f = c.getDeclaredField("started");
            f.setAccessible(true);
            f.setBoolean(null, false);
        }
        Field names = OgnRenameStore.class.getDeclaredField("names");   // no renames yet
        // The static rename map is then cleared in place; the field itself is not replaced.
        names.setAccessible(true);
        ((java.util.Map<?, ?>) names.get(null)).clear();
        // Pan and zoom are statics on GliderRadarView, so they are reset to unpanned and zoom 1
        // before the map opens.
        GliderRadarView.panX = 0f;
        GliderRadarView.panY = 0f;
        GliderRadarView.zoom = 1f;
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        Device.fix(app, LAT, LON, 1500, 25f, 0f);
        map = MapViewTest.openFromMainScreen(app);
        // Three gliders circle small squares: 0.15° north, 0.15° south and east, and 0.2° west of
        // the own position. Their climb values 2.5, -1.2 and 0.3 give the climb, sink and weak
        // colours checked below.
        traffic = OgnTraffic.start(List.of(
                new OgnTraffic.Glider("DDA5BA", 1, 2, 50, 1600, 2.5, square(LAT + 0.15, LON)),
                new OgnTraffic.Glider("DD4711", 1, 2, 55, 1800, -1.2, square(LAT - 0.15, LON + 0.15)),
                new OgnTraffic.Glider("07D0D0", 1, 3, 45, 1400, 0.3, square(LAT, LON - 0.2))), 300);
        // Waits until the radar is laid out, all three gliders are tracked and the first has at
        // least four history points, so trails have segments to draw.
        await(() -> map.radar.getWidth() > 0 && OgnTracker.getInstance(app).snapshot().size() == 3
                && OgnTracker.getInstance(app).snapshot().get(0).longHistorySnapshot().length >= 4);
    }

    @After
    public void stopTraffic() throws Exception {
        traffic.close();
        OgnTracker.getInstance(RuntimeEnvironment.getApplication()).stop();
    }

    static double[][] square(double lat, double lon) {
        // Corners run north, east, then back south. 0.005° of latitude is about 557 m and 0.007°
        // of longitude at 46.5° is about 536 m, so the shape is roughly square.
        return new double[][] {{lat, lon}, {lat + 0.005, lon}, {lat + 0.005, lon + 0.007}, {lat, lon + 0.007}};
    }

    private Recorder draw() {
        Recorder r = new Recorder(map.radar);
        map.radar.draw(r);
        return r;
    }

    /** Taps the glider on the radar and picks an item of its options. */
    private void option(String id, String item) {
        // Draws first so hitRects holds the gliders' current places before they are searched.
        draw();
        // Cleared so the dialog read below is the one this tap opens.
        ShadowAlertDialog.reset();
        // Taps each hit rect tagged as this glider, with a down and an up at its centre.
        for (GliderRadarView.HitRect h : map.radar.hitRects) {
            if (h.tag != GliderRadarView.GLIDER_TAG || !h.groupId.equals(id)) continue;
            long t = SystemClock.uptimeMillis();
            for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                map.radar.dispatchTouchEvent(MotionEvent.obtain(t, t, a, h.r.centerX(), h.r.centerY(), 0));
            }
        }
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Finds the option by its label text and clicks it; an unknown label fails the test.
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) {
            if (String.valueOf(d.getListView().getAdapter().getItem(i)).equals(item)) {
                shadowOf(d).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError(item + " not offered");
    }

    /** The tracked panel's rows (after its header): each the glider's name, up, down. */
    private LinearLayout row(int i) {
        try {
            Field f = GliderListActivity.class.getDeclaredField("trackedPanel");
            f.setAccessible(true);
            // Child 0 is the header, so row i is child i + 1. Past the last row getChildAt gives
            // null, which ends trackedRows.
            return (LinearLayout) ((ViewGroup) f.get(map)).getChildAt(i + 1);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private List<String> trackedRows() {
        List<String> out = new ArrayList<>();
        // Each row's first child holds the glider's shown name.
        for (int i = 0; row(i) != null; i++) out.add(((TextView) row(i).getChildAt(0)).getText().toString());
        return out;
    }

    @Test
    public void theRadarShowsEachGliderInItsClimbColourWithItsLabelAndTrail() {
        Recorder r = draw();
        assertTrue(r.texts.containsAll(List.of("K2", "11", "07D")));   // ogn_devices.csv, else the id
        assertTrue(r.dots.containsAll(List.of(0xFF00FF00, 0xFF0044FF, 0xFFDDDDDD)));   // climb, sink, weak
        // There are three gliders, so at least three lines are expected for their trails.
        assertTrue(r.lines >= 3);
    }

    @Test
    public void trackedGlidersAreListedAndMoveUpAndDown() {
        option("DDA5BA", "Track");
        option("07D0D0", "Track");
        // Rows follow the order in which the gliders were tracked.
        assertEquals(List.of("K2", "07D"), trackedRows());
        // Up on the second row swaps the two, both in the stored order, which holds ids, and in
        // the shown rows, which hold names.
        row(1).getChildAt(1).performClick();   // up
        assertEquals(List.of("07D0D0", "DDA5BA"), TrackedGliders.getInstance(map).getOrdered());
        assertEquals(List.of("07D", "K2"), trackedRows());
        row(0).getChildAt(2).performClick();   // down
        assertEquals(List.of("K2", "07D"), trackedRows());
    }

    @Test
    public void aRenameShowsOnTheRadarAndIsKept() {
        option("07D0D0", "Rename");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText("Anna");
        // The confirm button applies the name typed into the dialog's EditText.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the click posted to the main thread before the radar is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(draw().texts.contains("Anna"));
        // The rename is saved in the "ogn_renames" preferences under the glider's id.
        assertEquals("Anna", map.getSharedPreferences("ogn_renames", 0).getString("07D0D0", null));
    }

    @Test
    public void the3dViewDrawsTheTargetsClusterWithClimbRates() {
        option("DDA5BA", "3D View");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // The 3D view is the first child of the dialog's view. It is laid out by hand to 1000 ×
        // 1000 so both it and the Recorder's bitmap have a size.
        View v = ((ViewGroup) shadowOf(d).getView()).getChildAt(0);
        v.layout(0, 0, 1000, 1000);
        Recorder r = new Recorder(v);
        v.draw(r);
        // DDA5BA was given a climb of 2.5, which is shown signed and with its unit.
        assertTrue(String.valueOf(r.texts), r.texts.containsAll(List.of("K2", "+2.5 m/s")));
    }

    @Test
    public void aPanMovesTheFilterToTheMapCentreAndReCenterBringsItBack() throws Exception {
        OgnTracker tracker = OgnTracker.getInstance(map);
        // 167 km north: outside the filter around own position (31 mi range: 131 km)
        try (OgnTraffic far = OgnTraffic.start(List.of(
                new OgnTraffic.Glider("DDF00D", 1, 2, 50, 2000, 0.5, square(LAT + 1.5, LON))), 300)) {
            // Waits for the first filter: a single circle of 131 around the own position.
            await(() -> tracker.lastFilterCmd.endsWith("/131"));
            // The drag starts 300 px from the top and moves down in 20 steps of 100 px; dragging
            // down pans the map north.
            float x = map.radar.getWidth() / 2f, y = 300f;
            long t = SystemClock.uptimeMillis();
            map.radar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 20; i++) {
                map.radar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x,
                        y + 100 * i, 0));
            }
            map.radar.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, x, y + 2000, 0));
            assertEquals(LAT + 1.47, map.radar.getRadarLat(), 0.01);   // the map is panned 164 km north
            // Locale.US keeps a decimal point. The expected filter has two circles, the panned
            // centre first, then the own position.
            String panned = String.format(Locale.US, "#filter r/%.4f/%.4f/131 r/46.5000/7.9000/131",
                    map.radar.getRadarLat(), map.radar.getRadarLon());   // and still around own position
            // Waits until the far glider, outside the own-position circle, has arrived and the
            // two-circle filter has been sent.
            await(() -> OgnTrackerTest.find(tracker, "DDF00D") != null && tracker.lastFilterCmd.equals(panned));
            Field prune = PanGuard.class.getDeclaredField("lastPruneMs");   // the map's next prune
            prune.setAccessible(true);
            // Zeroing the last prune time makes the prune due, and the 400 ms idle runs the main
            // looper past it.
            prune.setLong(null, 0L);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
            assertTrue(OgnTrackerTest.find(tracker, "DDF00D") != null);   // keeps what the panned map shows

            // Draws so centreBtnRect holds the Re-Center button's place.
            draw();
            await(() -> {   // Re-Center, once the entry grace has passed
                long u = SystemClock.uptimeMillis();
                for (int a : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
                    map.radar.dispatchTouchEvent(MotionEvent.obtain(u, u, a, map.radar.centerBtnRect.centerX(),
                            map.radar.centerBtnRect.centerY(), 0));
                }
                // Retried until both pan offsets are back to 0.
                return GliderRadarView.panX == 0f && GliderRadarView.panY == 0f;
            });
            // With the pan gone, the filter is back to the single circle around the own position.
            await(() -> tracker.lastFilterCmd.equals("#filter r/46.5000/7.9000/131"));
        }
    }
}
