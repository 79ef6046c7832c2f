/*
 * Tests how wind reaches MainActivity: estimated from circling ground tracks, set by hand in the
 * speed-to-fly dialog, fetched from Open-Meteo after the first position, replaced by the altitude
 * band's wind once a manual value ages, and stored per altitude band in WindByElevation1.
 * WindEstimator is also driven directly. StartupWindFetcher, WindBridge, ManualWindExpiry and
 * WindByElevation1 keep static state across tests in the same process, so tests set their flags
 * directly or by reflection before start() builds the activity. The Open-Meteo test queries the
 * live service itself and compares the screen with its answer.
 */
package com.calbevex.compassdot.activities;

import static com.calbevex.compassdot.activities.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.calbevex.compassdot.R;
import com.calbevex.compassdot.WindEstimator;
import com.calbevex.compassdot.horizon.ManualWindExpiry;
import com.calbevex.compassdot.horizon.StartupWindFetcher;
import com.calbevex.compassdot.horizon.WindBridge;
import com.calbevex.compassdot.horizon.WindByElevation1;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import standin.Device;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MainActivityWindTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.ensureStarted();
    }

    /**
     * done is set to the opposite of startupFetch before the activity is built, so start(false)
     * leaves the startup fetcher marked finished and start(true) clears it.
     */
    private static MainActivity start(boolean startupFetch) {
        StartupWindFetcher.done = !startupFetch;
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void circlingInWindShowsTheEstimatedWind() {
        MainActivity main = start(false);
        Device.sense(main, Sensor.TYPE_ROTATION_VECTOR, 0.67438f, 0.21263f, -0.21263f, 0.67438f);   // 35 deg bank
        // 25 m/s airspeed, a turn every 30 s, in 10 kn of wind from 270 (blowing east)
        double wind = 10 * 0.514444;
        // 76 reports, one a second, with the heading advancing 12 degrees each: 900 degrees, two
        // and a half 30 s turns. At i = 0 the ground vector is east 5.144 and north 25, so speed
        // 25.52 m/s and track 11.6 degrees.
        for (int i = 0; i <= 75; i++) {
            double h = Math.toRadians(i * 12);
            double east = 25 * Math.sin(h) + wind, north = 25 * Math.cos(h);
            Device.fix(main, 46.5, 7.9, 1000, (float) Math.hypot(east, north),
                    (float) ((Math.toDegrees(Math.atan2(east, north)) + 360) % 360));
            // Advancing the looper a second per report keeps the reports' pacing in step with the
            // looper clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        }
        assertEquals("10 kn", text(main, R.id.windSpeedTV));
        assertEquals(270, main.s2fwindFrom, 3);
        assertEquals(270, WindBridge.getWindFromDeg(main), 3);
    }

    @Test
    public void dialogSetsWindMacCreadyAndGliderAndTheSpeedToFlyFollows() throws Exception {
        // Requested before start, so the dialog is already showing when setup returns.
        WindBridge.requestOpenS2FAdjuster();   // Settings -> Glider model
        MainActivity main = start(false);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        set(dialog, 15, 0, 0);
        // The speed-to-fly at MacCready 0 is kept to compare with the value at MacCready 5 in the
        // same wind.
        String calm = text(main, R.id.speedToFlyTV);
        assertEquals("15 kn", text(main, R.id.windSpeedTV));
        assertEquals(15, PreferenceManager.getDefaultSharedPreferences(main).getInt("s2fWindSpeed", -1));

        main.findViewById(R.id.s2fAdjust).performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Wind speed: 15 kn", ((TextView) dialog.findViewById(R.id.windSpeedDialogTV)).getText().toString());
        set(dialog, 15, 0, 5);
        assertTrue(Integer.parseInt(text(main, R.id.speedToFlyTV).replace(" kn", ""))
                > Integer.parseInt(calm.replace(" kn", "")));

        // a save five hours ago is stale
        Field saved = WindBridge.class.getDeclaredField("setTimeMs");
        saved.setAccessible(true);
        // The save time is moved to five hours and one minute before now, just over the five-hour
        // mark.
        saved.setLong(null, System.currentTimeMillis() - Duration.ofMinutes(5 * 60 + 1).toMillis());
        main.refreshWindFromBridge();
        assertEquals("\u25b6 Set Wind", text(main, R.id.windSpeedTV));
        assertEquals(View.GONE, main.findViewById(R.id.wind).getVisibility());
    }

    /**
     * Sets all three sliders, then applies; SeekBar clamps each progress to its own range, and the
     * idle lets the main screen update before the caller reads it.
     */
    private static void set(AlertDialog dialog, int kn, int from, int mc) {
        ((SeekBar) dialog.findViewById(R.id.windSpeedSlider)).setProgress(kn);
        ((SeekBar) dialog.findViewById(R.id.windFromSlider)).setProgress(from);
        ((SeekBar) dialog.findViewById(R.id.macreadySlider)).setProgress(mc);
        dialog.findViewById(R.id.applyButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstFixFetchesTheCurrentWindFromOpenMeteo() throws Exception {
        StartupWindFetcher.done = true;   // pollers of earlier tests stop
        // The 2.5 s real-time pause comes before start(true) clears done again.
        Thread.sleep(2500);
        MainActivity main = start(true);
        Device.fix(main, 46.5, 7.9, 1500, 0f, 0f);
        String url = "https://api.open-meteo.com/v1/forecast?latitude=46.5&longitude=7.9"
                + "&current=wind_speed_10m,wind_direction_10m&wind_speed_unit=kn";
        JSONObject current;
        try (InputStream in = new URL(url).openStream()) {
            current = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONObject("current");
        }
        // Math.round turns for example 7.4 kn into "7 kn", the form the screen is expected to
        // show.
        String expected = Math.round(current.getDouble("wind_speed_10m")) + " kn";
        await(() -> text(main, R.id.windSpeedTV).equals(expected));
        assertEquals(Math.round(current.getDouble("wind_direction_10m")), WindBridge.getWindFromDeg(main));
    }

    @Test
    public void manualWindGivesWayToTheWindAtTheCurrentAltitudeAfterThirtyMinutes() throws Exception {
        // The three private static flags go back to false so that state from earlier tests in the
        // process does not carry into this activity's start.
        for (String f : new String[]{"installed", "prefsListenerInstalled", "tickerRunning"}) {
            Field field = ManualWindExpiry.class.getDeclaredField(f);
            field.setAccessible(true);
            field.setBoolean(null, false);
        }
        MainActivity main = start(false);
        Field start = ManualWindExpiry.class.getDeclaredField("PROCESS_START_ELAPSED_MS");
        start.setAccessible(true);
        long graceEnd = start.getLong(null) + 46_000;
        // Idles to 46 s after the recorded process start; if that moment has passed, max turns the
        // negative wait into 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, graceEnd - SystemClock.elapsedRealtime())));

        WindByElevation1.publishAltFt(6000);
        WindByElevation1.writeAroundCurrentAlt(main, 20, 300);
        WindByElevation1.publishAltFt(1000);
        // The manual save happens at 1000 ft, away from the 6000 ft band written just before.
        WindBridge.setWindFromUserSave(main, 8, 90);   // manual, low down
        WindByElevation1.publishAltFt(6000);
        SharedPreferences wb = main.getSharedPreferences("wind_bridge", Context.MODE_PRIVATE);
        // At 29 minutes the manual 8 kn still stands; two minutes later the stored wind is the
        // 6000 ft band's 20 kn from 300.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(29));
        assertEquals(8, wb.getInt("speed_kn", -1));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
        assertEquals(20, wb.getInt("speed_kn", -1));
        assertEquals(300, wb.getInt("from_deg", -1));
    }

    @Test
    public void windIsKeptPerAltitudeBandAndReadFromTheNearestBand() {
        Context ctx = RuntimeEnvironment.getApplication();
        WindByElevation1.publishAltFt(2000);
        // The test expects -1 from both getters when no band near 2000 ft holds a value.
        assertEquals(-1, WindByElevation1.getWindSpeedKnAtCurrentAlt(ctx));
        assertEquals(-1, WindByElevation1.getWindFromDegAtCurrentAlt(ctx));
        WindByElevation1.writeAroundCurrentAlt(ctx, 8, 90);      // 1000-3000 ft
        // 8000 / 3.28084 = 2438.4 m, the metre form of 8000 ft, written through publishAltM.
        WindByElevation1.publishAltM(8000 / 3.28084);
        WindByElevation1.writeAroundCurrentAlt(ctx, 25, 280);    // 7000-9000 ft
        WindByElevation1.publishAltFt(2400);
        assertEquals(8, WindByElevation1.getWindSpeedKnAtCurrentAlt(ctx));
        WindByElevation1.publishAltFt(5000);                     // as near 3000 as 7000: the lower
        assertEquals(90, WindByElevation1.getWindFromDegAtCurrentAlt(ctx));
        WindByElevation1.publishAltFt(6000);
        // At 6000 ft the 7000 ft band is 1000 ft away and the 3000 ft band 3000 ft, so the upper
        // band is read.
        assertEquals(25, WindByElevation1.getWindSpeedKnAtCurrentAlt(ctx));
        assertEquals(280, WindByElevation1.getWindFromDegAtCurrentAlt(ctx));
        WindByElevation1.publishAltFt(12000);
        // 12000 ft lies above every written band and still reads the nearest, 7000-9000 ft.
        assertEquals(25, WindByElevation1.getWindSpeedKnAtCurrentAlt(ctx));
    }

    @Test
    public void estimateNeedsTwoFullCirclesAndLowBankDropsTheCircle() {
        WindEstimator est = new WindEstimator();
        // 31 reports cover headings 0..360, one full circle in 30 s; haveWind is set but
        // consumeUpdate stays false.
        circle(est, 0, 31, 30f);
        assertTrue(est.haveWind);
        assertFalse(est.consumeUpdate());          // the first circle after a reset
        // Starting at i = 31 continues heading (372, that is 12 degrees) and time (1,031,000 ms),
        // making a second circle in one track.
        circle(est, 31, 31, 30f);
        assertTrue(est.consumeUpdate());
        assertEquals(10, est.windSpeedKn, 1);
        assertEquals(270, est.windFromDeg, 5);

        WindEstimator low = new WindEstimator();
        // 62 reports, two circles, at 10 degrees of bank, and no wind is expected.
        circle(low, 0, 62, 10f);                   // over 4 s under 20 degrees of bank
        assertFalse(low.haveWind);
    }

    /** n fixes a second of a 25 m/s glider turning 12 degrees a second in 10 kn of wind from 270. */
    private static void circle(WindEstimator est, int from, int n, float bank) {
        // Headings and timestamps come from i, so a call that starts where the last ended extends
        // the same track; time starts at 1,000,000 ms and adds 1000 ms each.
        for (int i = from; i < from + n; i++) {
            double h = Math.toRadians(i * 12);
            double east = 25 * Math.sin(h) + 10 * 0.514444, north = 25 * Math.cos(h);
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setSpeed((float) Math.hypot(east, north));
            l.setBearing((float) ((Math.toDegrees(Math.atan2(east, north)) + 360) % 360));
            l.setTime(1_000_000L + 1000L * i);
            // The bank is set before each location so onLocation sees the bank for that report.
            est.setPhoneBank(bank);
            est.onLocation(l);
        }
    }
}
