/*
 * Robolectric tests of thermal tracking, with real drawing enabled and the app's clock tied to the
 * looper. Tapping the right part of the Track Thermal button marks a thermal, and tapping the left
 * part opens TrackThermalActivity. The Device helper feeds location fixes and sensor readings. The
 * main test marks a thermal, moves time and position, and rebuilds the expected wind-drifted
 * thermal position from the same preferences. It compares that position with the distance text,
 * the direction of the rendered icon and the wind arrow. The other tests check that leaving early
 * keeps GPS off and that old marks expire.
 */
package com.calbevex.compassdot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.calbevex.compassdot.GPSApplication;
import com.calbevex.compassdot.R;
import com.calbevex.compassdot.views.ThermalPlaneView;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.Device;

/** The app's own clock is the looper's here (its package is instrumented), so time passes with idleFor; views draw for real. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.calbevex.compassdot")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TrackThermalTest {

    /**
     * LAT is 0.027° south of MARK_LAT at the same longitude, which is about 0.027 × 111 km ≈ 3 km.
     */
    private static final double MARK_LAT = 46.5, MARK_LON = 7.9, LAT = 46.473, LON = 7.9;

    private final Application app = RuntimeEnvironment.getApplication();

    /** A finger on the button at this fraction of its width. */
    private static void tap(View v, float atFraction) {
        // The tap lands at the given fraction of the width, on the vertical centre. For example,
        // 0.75 on a 400 px button gives x = 300.
        float x = v.getWidth() * atFraction, y = v.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Both events share downTime t, and the up event is stamped 80 ms later, so the view sees
        // a short tap rather than a long press.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 80, MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click handlers the touch events posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Where the view draws the thermal icon (its orange), from the view's centre in pixels (x right, y down). */
    private static double[] thermalIconFromCentre(ThermalPlaneView view) {
        // Renders the view into an ARGB bitmap. The pixels are meaningful only because the class
        // uses native graphics mode.
        Bitmap drawn = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(drawn));
        double x = 0, y = 0;
        int n = 0;
        for (int py = 0; py < drawn.getHeight(); py++) {
            for (int px = 0; px < drawn.getWidth(); px++) {
                // Only exact matches count, so blended edge pixels of other shades are left out of
                // the centroid.
                if (drawn.getPixel(px, py) == Color.rgb(255, 140, 0)) {
                    x += px;
                    y += py;
                    n++;
                }
            }
        }
        // There must be at least one orange pixel before dividing by n.
        assertTrue(n > 0);
        // Returns the centroid minus the bitmap centre. In a 200×200 view, a centroid at (150,
        // 100) gives (50, 0), which is straight right.
        return new double[]{x / n - drawn.getWidth() / 2.0, y / n - drawn.getHeight() / 2.0};
    }

    /** The main screen with the thermal marked at the first fix. */
    private Button markThermal(MainActivity main) {
        Device.fix(main, MARK_LAT, MARK_LON, 1500, 25f, 90f);
        shadowOf(Looper.getMainLooper()).idle();
        Button track = main.findViewById(R.id.trackThermal);
        // The right quarter of the button marks the thermal at the fix just given.
        tap(track, 0.75f);
        assertEquals("Tracked Thermal Saved", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(track.getText().toString().startsWith("Return to Thermal | New"));
        return track;
    }

    @Test
    public void markFlyAwayAndReturnToTheThermalDriftedWithTheWind() throws Exception {
        Device.install(app);
        // The preferences hold a wind of 20 from 270. The drift below treats this as 20 knots from
        // the west, so the mark moves on bearing 90.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("s2fWindSpeed", 20).putInt("s2fwindFrom", 270).putString("distanceUnit", "km").commit();
        ActivityController<MainActivity> mainScreen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = mainScreen.get();
        Button track = markThermal(main);

        // ten minutes later, 3 km south: the left half of the button returns to the thermal
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        Device.fix(main, LAT, LON, 1400, 25f, 180f);
        // Robolectric only records the started intent, so the test builds the new screen itself
        // from that intent.
        tap(track, 0.25f);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(TrackThermalActivity.class.getName(), open.getComponent().getClassName());
        ActivityController<TrackThermalActivity> screen = Robolectric.buildActivity(TrackThermalActivity.class, open);
        // The main screen is paused before the tracking screen is set up, as happens when one
        // activity covers another.
        mainScreen.pause();
        TrackThermalActivity tt = screen.setup().get();
        // Three seconds goes past the two-second wait that the second test relies on, so the
        // screen listens for GPS before the fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Device.fix(tt, LAT, LON, 1400, 25f, 180f);
        shadowOf(Looper.getMainLooper()).idle();

        // the mark drifted east with the wind from the west, 20 kn since it was marked
        double driftM = 20 * 1852 / 3600.0 * (ShadowSystem.currentTimeMillis() - open.getLongExtra("trackedTime", 0)) / 1000.0;
        LatLng thermal = SphericalUtil.computeOffset(new LatLng(MARK_LAT, MARK_LON), driftM, 90);
        float[] distance = new float[1];
        Location.distanceBetween(LAT, LON, thermal.latitude, thermal.longitude, distance);
        TextView shown = tt.findViewById(R.id.distanceIndicator);
        // For example, 6,700 m renders as "6.7\nkm".
        assertEquals(String.format("%.1f\nkm", distance[0] / 1000.0), shown.getText().toString());
        assertEquals(View.GONE, tt.findViewById(R.id.findingLocation).getVisibility());

        // the phone heading east: the edge icon points where the thermal bears, the wind arrow ahead
        Device.sense(tt, Sensor.TYPE_ROTATION_VECTOR, 0f, 0f, (float) -Math.sqrt(0.5), (float) Math.sqrt(0.5));
        // The bearing to the thermal loses 90° for the eastward heading and another 90° because
        // screen angle 0 points right while bearing 0 points up. A thermal due east (bearing 90)
        // gives −90°, which is straight up on screen.
        double onScreen = Math.toRadians(SphericalUtil.computeHeading(new LatLng(LAT, LON), thermal) - 90 - 90);
        double[] icon = thermalIconFromCentre(tt.findViewById(R.id.thermalPlaneView));
        double towards = Math.atan2(icon[1], icon[0]);
        // Comparing cosines and sines avoids a false failure when the two angles sit on opposite
        // sides of ±π.
        assertEquals(Math.cos(onScreen), Math.cos(towards), 0.05);
        assertEquals(Math.sin(onScreen), Math.sin(towards), 0.05);
        // With the wind from the west and the phone facing east, the arrow is turned 180°.
        assertEquals(180f, tt.findViewById(R.id.windDirection).getRotation(), 0.5f);

        // closing it, the main screen takes fixes again
        screen.pause().stop().destroy();
        mainScreen.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // A new position, so the assertion below can only pass if the resumed main screen handled
        // this fix.
        Device.fix(main, 46.4, 7.8, 1300, 25f, 180f);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(46.4, GPSApplication.getInstance().getCurrentLocationExtended().getLatitude(), 1e-9);
    }

    @Test
    public void leftWithinTwoSecondsTheScreenLeavesTheGpsOff() throws Exception {
        Device.install(app);
        ActivityController<TrackThermalActivity> screen =
                Robolectric.buildActivity(TrackThermalActivity.class, new Intent(app, TrackThermalActivity.class)).setup();
        screen.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LocationManager lm = (LocationManager) app.getSystemService(LocationManager.class);
        // Pausing before two seconds have passed means no GPS listener is registered, even after
        // three seconds of idling.
        assertTrue(shadowOf(lm).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void aMarkOlderThanTwentyMinutesHasExpired() throws Exception {
        Device.install(app);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Button track = markThermal(main);
        // Twenty-one minutes is past the twenty-minute limit, so the left tap shows the toast
        // instead of starting the screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(21));
        tap(track, 0.25f);
        assertTrue(ShadowToast.showedToast("Tracked thermal expired"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
