/*
 * Robolectric tests that render the synthetic-vision horizon of MainActivity with native graphics,
 * using a terrain around the Carson Valley. start opens the activity, switches the horizon on with
 * the AHRS button, feeds a pose through fly and polls until terrain tiles load on a worker thread.
 * draw lays the view out at 1080×1400 and renders it to a bitmap. Tap targets come from private
 * fields read by reflection: button rectangles, the drawn airport list and the glider hit list.
 * Those fields are filled during drawing, so each test calls fly, then draw, then taps. The checks
 * cover sky pixels, dialogs, toasts, preferences and the Go-To target.
 */
package com.calbevex.compassdot.horizon;

import static com.calbevex.compassdot.activities.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.calbevex.compassdot.R;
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
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import standin.Device;
import standin.StandIns;

/** The synthetic-vision horizon as MainActivity shows it, over the Carson Valley (stand-in terrain). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TerrainHorizonTest {

    static final double LAT = 39.1293, LON = -119.5939;   // east of Carson City, looking SSE at the Pine Nut hills
    /**
     * Metres MSL. KCXP lies at 4705 ft, about 1434 m, so HIGH is 2655 − 1434 = 1221 m and LOW is
     * 1755 − 1434 = 321 m above it.
     */
    static final float ALT = 1600f, HIGH = 2655f, LOW = 1755f;   // 1221 m / 321 m over Carson City Airport (KCXP)
    static final int W = 1080, H = 1400;

    MainActivity main;
    TerrainHorizonView horizon;

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.ensureStarted();
    }

    @Before
    public void start() throws Exception {
        Device.install(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        horizon = main.findViewById(R.id.terrainHorizon);
        main.findViewById(R.id.ahrsButton).performClick();
        assertEquals(View.VISIBLE, horizon.getVisibility());
        // The first fix triggers the tile loading that is waited for below.
        fly(ALT, 137.5f);
        TerrainTileCache cache = TerrainTileCache.getInstance(main);
        // Waits for both the own position and a point to the south-east to have elevations.
        tiles(() -> !Float.isNaN(cache.getElevationMeters(LAT, LON))
                && !Float.isNaN(cache.getElevationMeters(39.0515, -119.5360)));
        // The pose is fed again once terrain is present.
        fly(ALT, 137.5f);
    }

    /** Waits for the tile worker (without running the looper, which would redraw the horizon each time). */
    static void tiles(java.util.function.BooleanSupplier loaded) throws InterruptedException {
        // Polls for at most 1200 × 100 ms = 120 s, then fails with "terrain tiles".
        for (int i = 0; i < 1200 && !loaded.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue("terrain tiles", loaded.getAsBoolean());
    }

    void fly(double altM, float bearing) {
        // Advances the main looper clock by 1.1 s first, so delayed work pending from the previous
        // pose runs before the new readings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // phone upright on the panel, level, nose on the bearing
        double c = Math.sqrt(0.5) * Math.cos(Math.toRadians(bearing) / 2), s = Math.sqrt(0.5) * Math.sin(Math.toRadians(bearing) / 2);
        Device.sense(main, android.hardware.Sensor.TYPE_ROTATION_VECTOR, (float) c, (float) -s, (float) -s, (float) c);
        Device.fix(main, LAT, LON, altM, 25f, bearing);
        shadowOf(Looper.getMainLooper()).idle();
    }

    Bitmap draw() {
        // The view is measured and laid out explicitly so its size, and every position derived
        // from it, is fixed at W×H.
        horizon.measure(View.MeasureSpec.makeMeasureSpec(W, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.EXACTLY));
        horizon.layout(0, 0, W, H);
        Bitmap b = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        horizon.draw(new Canvas(b));
        return b;
    }

    void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        horizon.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The UP event comes 50 ms after the DOWN at the same spot, then the looper runs whatever
        // the tap posted.
        horizon.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    RectF rect(String field) throws Exception {
        Field f = TerrainHorizonView.class.getDeclaredField(field);
        f.setAccessible(true);
        return (RectF) f.get(horizon);
    }

    /** Pixels in the centre column from the geometric horizon up by 4 degrees that are sky blue, not terrain. */
    static int skyAboveHorizon(Bitmap b) {
        int n = 0;
        // Scans rows from H/2 − 4·H/60 = 607 up to 699, that is 93 rows, in column W/2 + 150 =
        // 690. This takes H/60 pixels per degree. A pixel counts as sky when its blue exceeds its
        // red.
        for (int y = H / 2 - 4 * H / 60; y < H / 2; y++) {
            int c = b.getPixel(W / 2 + 150, y);
            if (Color.blue(c) > Color.red(c)) n++;
        }
        return n;
    }

    @Test
    public void terrainRisesAboveTheHorizonInTerrainModeAndLevelZeroesTheAttitude() throws Exception {
        // In ball mode all 93 rows are sky. After the terrain button switches modes, the hills
        // fill every one of them.
        if (!BallMode.isBallMode()) BallMode.toggle();
        assertEquals(4 * H / 60, skyAboveHorizon(draw()));
        RectF terrainBtn = rect("terrainBtnRect");
        tap(terrainBtn.centerX(), terrainBtn.centerY());
        assertFalse(BallMode.isBallMode());
        assertEquals(0, skyAboveHorizon(draw()));

        // A pitch of 4° and a roll of −3°. The level button must store these as offsets so that
        // pitch then reads 0.
        horizon.setPose(LAT, LON, ALT, 137.5f, 4f, -3f);
        assertEquals(4f, horizon.getPitchDeg(), 0.5f);
        RectF level = rect("levelBtnRect");
        tap(level.centerX(), level.centerY());
        assertEquals(0f, horizon.getPitchDeg(), 1e-6f);
        assertEquals(4f, PreferenceManager.getDefaultSharedPreferences(main).getFloat("ahrs_pitch_offset", 0f), 0.5f);
        assertEquals(-3f, PreferenceManager.getDefaultSharedPreferences(main).getFloat("ahrs_roll_offset", 0f), 0.5f);
    }

    @Test
    public void firstFixPrefetchesTerrainAndTheAglLabelShowsHeightAboveIt() throws Exception {
        TerrainTileCache cache = TerrainTileCache.getInstance(main);
        int miles = SyntheticVisionHelper.readMilesPref(main);
        int r = TerrainTileCache.milesToTileRadius(LAT, miles);
        // The two cos(lat) factors cancel, leaving (r − 0.5) × 19.568 / 111.32 degrees of
        // longitude. For example, r = 3 gives about 0.44°, a point in the outermost ring of
        // prefetched tiles.
        double far = (r - 0.5) * 19.568 * Math.cos(Math.toRadians(LAT)) / 111.32 / Math.cos(Math.toRadians(LAT));
        tiles(() -> !Float.isNaN(cache.getElevationMeters(LAT, LON + far)));
        float ground = cache.getElevationMeters(LAT, LON);
        TextView agl = main.findViewById(main.getResources().getIdentifier("aglLabel", "id", main.getPackageName()));
        // The label rounds (ALT − ground) × 3.28084 to whole feet and wraps it as "( N ft AGL )".
        assertEquals("( " + Math.round((ALT - ground) * 3.28084) + " ft AGL )", agl.getText().toString());
    }

    /**
     * Looks up an airport by id in the private list filled while drawing; returns null when it was
     * not drawn.
     */
    AirportOverlayView.DrawnApt drawn(String id) throws Exception {
        Field f = AirportOverlayView.class.getDeclaredField("drawnList");
        f.setAccessible(true);
        for (Object o : (ArrayList<?>) f.get(AirportOverlayView.getInstance(main))) {
            AirportOverlayView.DrawnApt d = (AirportOverlayView.DrawnApt) o;
            if (d.apt.id.equals(id)) return d;
        }
        return null;
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void tappedAirportShowsItsRunwaysLiveWindAndBestRunwayAndGoHereTargetsIt() throws Exception {
        // Kilometre units make the popup show spare height in metres.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putString("distanceUnit", "km").commit();
        fly(HIGH, 303f);
        draw();
        AirportOverlayView.DrawnApt kcxp = drawn("KCXP");   // Carson City, 14 km ahead
        assertNotNull(kcxp);
        tap(kcxp.x, kcxp.y);
        AlertDialog popup = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("KCXP", shadowOf(popup).getTitle().toString());
        await(() -> message(popup).contains("Best Runway:"));
        String text = message(popup);
        assertTrue(text, text.startsWith("Carson City Airport\nElevation: 4705 ft"));
        assertTrue(text, text.contains("Runways: 9/27"));
        // the popup's own line rules (colour, metres) read the glide line the horizon writes
        assertTrue(text, text.contains("In glide: +" + Math.round(kcxp.spareFt * 0.3048) + " m spare"));
        java.util.regex.Matcher wind = java.util.regex.Pattern.compile("Wind From: (\\d+)\u00b0").matcher(text);
        assertTrue(text, wind.find());
        int from = Integer.parseInt(wind.group(1));
        // Runway 27 is expected when the wind is within 90° of 270, otherwise 9. For example, wind
        // from 300 gives 30 → "27", and wind from 90 gives 180 → "9".
        assertTrue(text, text.contains("Best Runway: " + (Math.abs(from - 270) <= 90 ? "27" : "9")));

        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The popup's positive button makes KCXP the Go-To target; clearing it keeps that target
        // from leaking into other tests.
        assertEquals("KCXP", GoToHelper.get().label);
        GoToHelper.clear();
    }

    @Test
    public void airportDotsAreColouredByGlideReach() throws Exception {
        fly(HIGH, 318f);                          // KCXP 18 deg left, clear of the aircraft symbol
        Bitmap b = draw();
        AirportOverlayView.DrawnApt kcxp = drawn("KCXP");
        assertTrue(kcxp.spareFt > 0);
        // An airport reachable with height to spare is drawn in this exact green at its dot's
        // centre.
        assertEquals(0xFF22EE44, b.getPixel(Math.round(kcxp.x), Math.round(kcxp.y)));

        fly(LOW, 318f);                            // 16 m over the field's 1000 ft margin, 14 km out
        b = draw();
        kcxp = drawn("KCXP");
        // The spare is negative but above −99 000 ft, and the dot turns red.
        assertTrue(kcxp.spareFt < 0 && kcxp.spareFt > -99_000);
        assertEquals(0xFFEE3333, b.getPixel(Math.round(kcxp.x), Math.round(kcxp.y)));
    }

    @Test
    public void goToShowsTheTargetAheadOrAnArrowAndClearRemovesIt() throws Exception {
        GoToHelper.clear();
        fly(HIGH, 303f);
        draw();
        RectF goTo = rect("goToBtnRect");

        pick(goTo, "minden", "Minden");          // the city, 25 km behind the left wing
        pick(goTo, "inden", "Minden");           // a match inside the name stays in the dropdown
        assertFalse(GoToHelper.get().isAirport);
        draw();
        // For a target behind, the id box is empty and an edge arrow with its id is drawn instead.
        assertTrue(rect("goToIdRect").isEmpty());
        assertFalse(rect("goToArrowIdRect").isEmpty());

        pick(goTo, "kcxp", "KCXP  \u2014  Carson City Airport");   // the airport, ahead
        draw();
        assertFalse(rect("goToIdRect").isEmpty());
        assertTrue(rect("goToArrowIdRect").isEmpty());
        // a near target moves with pitch the way the terrain and the ladder do (10 deg: up by 10 * H / 60)
        float level = rect("goToIdRect").bottom;
        horizon.setPose(LAT, LON, HIGH, 303f, 10f, 0f);
        draw();
        // The expected rise is 10 × W / 60 = 180 px, with a 15 px tolerance.
        assertEquals(level - 10 * W / 60f, rect("goToIdRect").bottom, 15f);

        tap(goTo.centerX(), goTo.centerY());
        // The neutral button of the Go-To dialog clears the target; afterwards no id box is drawn.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(GoToHelper.get());
        draw();
        assertTrue(rect("goToIdRect").isEmpty());
    }

    /** Opens the Go To picker, types the query and picks the row with that label. */
    void pick(RectF goTo, String query, String label) {
        tap(goTo.centerX(), goTo.centerY());
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        AutoCompleteTextView box = findBox(picker.getWindow().getDecorView());
        box.setText(query);
        // Picks the first adapter row whose text equals the label exactly. Otherwise it fails,
        // listing every row separated by '|'.
        for (int i = 0; i < box.getAdapter().getCount(); i++) {
            if (box.getAdapter().getItem(i).toString().equals(label)) {
                box.getOnItemClickListener().onItemClick(null, null, i, i);
                assertEquals(label, GoToHelper.get().label);
                return;
            }
        }
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < box.getAdapter().getCount(); i++) rows.append(box.getAdapter().getItem(i)).append('|');
        throw new AssertionError("no " + label + " for " + query + ": " + rows);
    }

    static AutoCompleteTextView findBox(View v) {
        if (v instanceof AutoCompleteTextView) return (AutoCompleteTextView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                AutoCompleteTextView b = findBox(g.getChildAt(i));
                if (b != null) return b;
            }
        }
        return null;
    }

    @Test
    public void gliderAheadIsDrawnAndATapShowsItUnderItsStoredName() throws Exception {
        // Stores a name under the glider id; the rename store's static loaded flag is reset so
        // ensureLoaded rereads the preferences.
        main.getSharedPreferences("ogn_renames", 0).edit().putString("DD8E21", "Bob's LS8").commit();
        Field loaded = OgnRenameStore.class.getDeclaredField("loaded");   // once per process: start afresh
        loaded.setAccessible(true);
        loaded.setBoolean(null, false);
        OgnRenameStore.ensureLoaded(main);
        OgnGlider g = OgnTracker.getInstance(main).getOrCreateGlider("DD8E21");
        // 0.02° north is about 2226 m; 0.0233° west × cos(39.13°) is about 2012 m. Together that
        // is about 3 km at atan2(−2012, 2226) ≈ 318°.
        g.lat = LAT + 0.0200;
        g.lon = LON - 0.0233;                      // 3 km out, 318 deg (15 deg right of the airport)
        // 100 m above own ship gives ΔAlt 100 × 3.28084 ≈ +328 ft. A climb of 400 fpm is about
        // 3.95 kt, shown as +4.0 kt.
        g.altM = HIGH + 100f;
        g.climbFpm = 400f;
        // The glider is stamped with the current time so it counts as freshly updated.
        g.lastUpdateMs = System.currentTimeMillis();
        fly(HIGH, 303f);
        draw();
        Field hits = TerrainHorizonView.class.getDeclaredField("gliderHits");
        hits.setAccessible(true);
        ArrayList<?> list = (ArrayList<?>) hits.get(horizon);
        // Exactly one glider hit must exist, and its recorded centre is where the tap goes.
        assertEquals(1, list.size());
        Object hit = list.get(0);
        Field cx = hit.getClass().getDeclaredField("cx"), cy = hit.getClass().getDeclaredField("cy");
        cx.setAccessible(true);
        cy.setAccessible(true);
        tap(cx.getFloat(hit), cy.getFloat(hit));
        String text = ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
        assertTrue(text, text.startsWith("Bob's LS8  +4.0 kt"));
        assertTrue(text, text.contains("\u0394Alt:    +328 ft"));
    }
}
