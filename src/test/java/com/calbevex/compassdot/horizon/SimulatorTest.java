/*
 * Robolectric tests that drive the map screen's simulator through its own controls. Tapping the
 * "sim" label opens a list of presets followed by a pick-on-map item and an off item;
 * long-pressing it opens a Go-To site search; after the pick-on-map item, a tap on the radar moves
 * own ship there. openMapView starts every test from a fixed GPS fix with the static radar state
 * reset. The assertions check that the activity, the radar view and the OGN tracker agree on the
 * simulated position, and that switching off returns all three to the latest real fix. tapAt
 * converts lat/lon to pixels using projection values the radar stores while drawing, so draw must
 * run before it.
 */
package com.calbevex.compassdot.horizon;

import static com.calbevex.compassdot.activities.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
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
import org.robolectric.shadows.ShadowToast;


import standin.Device;
import standin.StandIns;

/** The simulator on the Map View as the main screen opens it: presets, airport and city taps, Go-To, clear. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-port-xxhdpi")
public class SimulatorTest {

    // Real GPS: 4 km west of Minden-Tahoe (KMEV 39.0003 / -119.7508, 4722 ft), flying north.
    private static final double LAT = 39.0003, LON = -119.80;
    /**
     * Index of the Lasham preset in the sim dialog; picking it is expected to put own ship at
     * 51.1872 / -1.0335 with the label "sim Lasham UK".
     */
    private static final int LASHAM = 2;

    private GliderListActivity map;
    private GliderRadarView radar;

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.ensureStarted();
    }

    @Before
    public void openMapView() throws Exception {
        // Pan, zoom and north-up are static fields, so they outlive each test; they are reset here
        // because tapAt's projection assumes a north-up view with no pan.
        OgnTrackerTest.dropTracker();
        SimCityArm.disarm();
        GliderRadarView.panX = 0f;
        GliderRadarView.panY = 0f;
        GliderRadarView.zoom = 4f;
        GliderRadarView.northUp = true;
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        // Altitude 2000, speed 30 and bearing 0, matching the class comment's "flying north".
        Device.fix(app, LAT, LON, 2000, 30f, 0f);
        map = MapViewTest.openFromMainScreen(app);
        radar = map.radar;
        AirportOverlayView aov = AirportOverlayView.getInstance(map);
        // Waits until the radar holds the fix, has been laid out and the airport overlay reports
        // airports near the fix. Before that, a tap would hit a zero-sized view or find no airport
        // under it.
        await(() -> radar.myLat == LAT && radar.getWidth() > 0 && !aov.getNearbyForRadar(LAT, LON, Double.NaN, 10000).isEmpty());
    }

    @After
    public void stopOgn() {
        // Zoom and north-up go back to 1 and false so later test classes do not inherit this
        // class's radar settings.
        OgnTracker.getInstance(RuntimeEnvironment.getApplication()).stop();
        GliderRadarView.zoom = 1f;
        GliderRadarView.northUp = false;
    }

    @Test
    public void presetMovesOwnShipRadarAndOgnFilterAndClearReturnsToGps() {
        simDialogItem(LASHAM);
        assertOwnAt(51.1872, -1.0335);
        assertEquals("sim Lasham UK", simLabel().getText().toString());
        // The item right after the presets and the pick-on-map item switches the simulator off;
        // the label then reads "sim off".
        simDialogItem(GliderListActivity.SIM_NAMES.length + 1);
        assertOwnAtGps();
        assertEquals("sim off", simLabel().getText().toString());
    }

    @Test
    public void tappedAirportPutsOwnShip5000ftAboveItsField() {
        // Index SIM_NAMES.length is the pick-on-map item; its toast promises a placement about
        // 5000 ft above the ground.
        simDialogItem(GliderListActivity.SIM_NAMES.length);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith("~5000 ft AGL"));
        draw();
        tapAt(39.0003, -119.7508);
        assertOwnAt(39.0003, -119.7508);
        assertEquals("KMEV", map.simCityShort);
        // 4722 ft × 0.3048 = 1439.3 m of field elevation, plus 1524 m (5000 ft), gives about
        // 2963.3 m. The radar and the altitude stash must hold the same value exactly.
        assertEquals(4722 * 0.3048 + 1524.0, map.myAltM, 0.5);
        assertEquals(map.myAltM, radar.myAltM, 0.0);
        assertEquals(map.myAltM, OwnAltStash.getM(), 0.0);
    }

    @Test
    public void simControlsAirportTeleportTakesAnUpperCaseIdAndFeet() {
        // Calls the teleport directly, with no dialog. realLat staying at LAT shows the real fix
        // is kept apart from the simulated one.
        SimControl.applyAirport(radar, "KMEV");
        assertOwnAt(39.0003, -119.7508);
        assertEquals(4722 * 0.3048 + 1524.0, map.myAltM, 0.5);
        assertEquals(LAT, map.realLat, 0.0);
    }

    @Test
    public void tappedCityPutsOwnShipThere() {
        CitiesBridge.ensureLoaded(map);
        // The city index comes from a linear scan, and the last "Minden" in the list wins. If
        // there is none, the index stays -1 and the array reads below throw.
        int minden = -1;
        for (int i = 0; i < CitiesBridge.getNumCities(); i++) {
            if ("Minden".equals(CitiesBridge.getNames()[i])) minden = i;
        }
        // City coordinates are stored as integer micro-degrees, so dividing by 1e6 gives degrees.
        double lat = CitiesBridge.getLatUd()[minden] / 1e6, lon = CitiesBridge.getLonUd()[minden] / 1e6;
        simDialogItem(GliderListActivity.SIM_NAMES.length);
        draw();
        tapAt(lat, lon);
        assertOwnAt(lat, lon);
        assertEquals("Minden", map.simCityShort);
    }

    @Test
    public void goToSitePutsOwnShipThere() throws Exception {
        goTo("eghl", 0);
        assertOwnAt(51.1872, -1.0335);
        // Hit 0 is the first dropdown row. 618 ft × 0.3048 = 188.4 m, plus 1524 m, is about 1712.4
        // m.
        assertEquals((618 * 0.3048) + 1524.0, map.myAltM, 0.5);
        goTo("minden", 1);                   // the town: its ground height is fetched
        assertOwnAt(38.9541, -119.7674);
        await(() -> Math.abs(map.myAltM - (1439 + 1524.0)) < 50);   // Minden's spot height + 5000 ft
        goTo("eghl", 0);
        goTo("inden", 1);                    // the town again, matched inside its name
        assertOwnAt(38.9541, -119.7674);
    }

    @Test
    public void clearAfterTwoTeleportsReturnsToTheRealPosition() {
        simDialogItem(0);                    // Minden preset: KMEV at the centre
        simDialogItem(GliderListActivity.SIM_NAMES.length);
        draw();
        tapAt(39.0003, -119.7508);
        assertEquals("KMEV", map.simCityShort);
        assertEquals(LAT, map.realLat, 0.0);
        goTo("eghl", 0);
        assertOwnAt(51.1872, -1.0335);
        assertEquals(LAT, map.realLat, 0.0);
        assertEquals(LON, OwnRealPos.getLon(), 0.0);
        // The real fix moves 0.01° north during the simulation. Clearing must adopt this newer
        // fix, not the one seen before the first teleport.
        Device.fix(map, LAT + 0.01, LON, 2000, 30f, 0f);   // GPS moved meanwhile
        simDialogItem(GliderListActivity.SIM_NAMES.length + 1);
        assertEquals(LAT + 0.01, map.myLat, 1e-9);
        assertFalse(OgnTracker.getInstance(map).isSimulated());
    }

    /**
     * The activity's position only needs to be within 0.005° (about 550 m of latitude) of the
     * target. The radar and the tracker must equal the activity's values exactly.
     */
    private void assertOwnAt(double lat, double lon) {
        assertTrue(map.simActive);
        assertEquals(lat, map.myLat, 0.005);
        assertEquals(lon, map.myLon, 0.005);
        assertEquals(map.myLat, radar.myLat, 0.0);
        assertEquals(map.myLon, radar.myLon, 0.0);
        OgnTracker tk = OgnTracker.getInstance(map);
        assertTrue(tk.isSimulated());
        assertEquals(map.myLat, tk.getSimLat(), 0.0);
        assertEquals(map.myLat, tk.getMyLat(), 0.0);
    }

    private void assertOwnAtGps() {
        assertFalse(map.simActive);
        assertEquals(LAT, map.myLat, 1e-9);
        assertEquals(LON, radar.myLon, 1e-9);
        assertFalse(OgnTracker.getInstance(map).isSimulated());
        assertEquals(LAT, OgnTracker.getInstance(map).getMyLat(), 1e-9);
    }

    /** Taps the "sim" label and picks an item of its dialog. */
    private void simDialogItem(int which) {
        simLabel().performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(which);
        // Forgets the shown dialog so the next getLatestAlertDialog cannot return this stale one.
        ShadowAlertDialog.reset();
    }

    /** Long press on the "sim" label, "Choose custom site", the given Go-To hit for the query. */
    private void goTo(String query, int hit) {
        simLabel().performLongClick();
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The "Choose custom site" row sits at index 1 while a simulation is active and at 0
        // otherwise.
        shadowOf(picker).clickOnItem(map.simActive ? 1 : 0);
        AlertDialog site = ShadowAlertDialog.getLatestAlertDialog();
        AutoCompleteTextView search = find(site.getWindow().getDecorView(), AutoCompleteTextView.class, null);
        search.setText(query);
        // Invokes the item listener directly with only the row position, without opening the
        // dropdown popup.
        search.getOnItemClickListener().onItemClick(null, null, hit, 0);
        ShadowAlertDialog.reset();
    }

    private TextView simLabel() {
        // Tries the prefix "sim " first, as in "sim off" or "sim Lasham UK", and only then any
        // text starting with "sim".
        TextView tv = find(map.getWindow().getDecorView(), TextView.class, "sim ");
        if (tv == null) tv = find(map.getWindow().getDecorView(), TextView.class, "sim");
        return tv;
    }

    private void draw() {
        // Drawing into an offscreen bitmap fills projCx, projCy, projMyLat/Lon, projCosLat and
        // projPxPerM, which tapAt reads.
        radar.draw(new Canvas(Bitmap.createBitmap(radar.getWidth(), radar.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** Taps where the north-up radar draws lat / lon. */
    private void tapAt(double lat, double lon) {
        // Flat-earth projection at 111320 m per degree, with longitude shrunk by cos(lat).
        // Example: KMEV is 0.0492° east of the start, so 0.0492 × 111320 × 0.777 ≈ 4257 m, times
        // px per metre. Screen y grows downward, so latitude is subtracted.
        float x = (float) (radar.projCx + (lon - radar.projMyLon) * 111320.0 * radar.projCosLat * radar.projPxPerM);
        float y = (float) (radar.projCy - (lat - radar.projMyLat) * 111320.0 * radar.projPxPerM);
        // A DOWN and an UP at the same point make a single tap.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long t = SystemClock.uptimeMillis();
            MotionEvent ev = MotionEvent.obtain(t, t, action, x, y, 0);
            radar.dispatchTouchEvent(ev);
            ev.recycle();
        }
    }

    /**
     * Depth-first search that returns the first match. A non-null textStart casts the match to
     * TextView, so it only suits TextView types.
     */
    private static <T extends View> T find(View v, Class<T> type, String textStart) {
        if (type.isInstance(v) && (textStart == null || ((TextView) v).getText().toString().startsWith(textStart))) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type, textStart);
                if (t != null) return t;
            }
        }
        return null;
    }
}
