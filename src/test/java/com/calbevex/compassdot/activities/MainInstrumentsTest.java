/*
 * Drives MainActivity's instruments with sensor and location input and checks private view state:
 * the compass dial's heading, dead zone, bank colour and drawing, the thermal dots, the slip ball
 * and the offsets Level captures, the horizon toggle and queued PendingAction entries, the
 * satellite gauge and AngleColorUtil's colour rule. A fresh MainActivity is built before each
 * test. attitude composes unit quaternions into a rotation vector, and field reads private fields
 * by name up the class chain, so renaming those fields in the views breaks these tests.
 */
package com.calbevex.compassdot.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.calbevex.compassdot.AngleColorUtil;
import com.calbevex.compassdot.R;
import com.calbevex.compassdot.horizon.HeadingBridge;
import com.calbevex.compassdot.horizon.PendingAction;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.time.Duration;

import standin.Device;

@RunWith(RobolectricTestRunner.class)
public class MainInstrumentsTest {

    /**
     * Kept so tests can send newIntent and pause and resume to the same activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Device.install(app);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compassTurnsToTheHeadingAndColoursTheBankAgainstThermBank() throws Exception {
        View compass = main.findViewById(R.id.mainCompassImageView);
        // Heading 90 and bank 30 are expected to turn the dial to 90, tilt it 30 and paint the
        // text red.
        attitude(90, 30);
        assertEquals(90f, (float) field(compass, "currentDegree"), 0.01f);
        assertEquals(30f, (float) field(compass, "tiltAngle"), 0.01f);
        assertEquals(Color.RED, ((Paint) field(compass, "textPaint")).getColor());
        assertEquals(90f, HeadingBridge.getFreshDeg(), 0.01f);
        // the dead zone holds the dial for a 1 degree change
        attitude(91, 45);
        // At 91 the dial is expected to stay at 90.
        assertEquals(90f, (float) field(compass, "currentDegree"), 0.01f);
        assertEquals(Color.GREEN, ((Paint) field(compass, "textPaint")).getColor());

        // the dial is painted once, turned: at heading 90 its north arrow points left, nothing points up
        compass.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        // Laying the view out at 400 by 400 gives draw a size; (150, 200) lies left of centre and
        // (200, 150) above it, and the pixel above is expected to be fully transparent.
        compass.layout(0, 0, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        compass.draw(new Canvas(bitmap));
        assertEquals(0xFF2F5FA8, bitmap.getPixel(150, 200));
        assertEquals(0, bitmap.getPixel(200, 150));

        // thermal / heading mode: a tap marks a spiral, then an arrow
        main.findViewById(R.id.thermalButton).performClick();
        // (300, 200) lies right of centre; in thermal mode the tap sets spiral, in heading mode
        // arrow.
        tap(compass, 300, 200);
        assertNotNull(field(compass, "spiral"));
        main.findViewById(R.id.headingButton).performClick();
        tap(compass, 300, 200);
        assertNotNull(field(compass, "arrow"));
    }

    @Test
    public void circlingWhileClimbingFillsTheThermalDots() throws Exception {
        View compass = main.findViewById(R.id.mainCompassImageView);
        Device.fix(main, 46.5, 7.9, 1000, 25f, 0f);
        idle(1000);
        // Two reports a second apart, two metres higher and with the track turned by 30 degrees,
        // give a climb before the turn.
        Device.fix(main, 46.5, 7.9, 1002, 25f, 30f);
        idle(0);
        // Headings 0, 30, 60 and 90 at 35 degrees of bank; the expected bin index and count follow
        // from the view's own binning.
        for (int heading = 0; heading < 120; heading += 30) attitude(heading, 35);
        assertTrue((boolean) field(compass, "thermalActive"));
        assertEquals(2f, ((float[]) field(compass, "thermalBins"))[6], 0.01f);
        assertEquals(4, (int) field(compass, "thermalBinCount"));
    }

    @Test
    public void slipBallFollowsTheLateralForceAndLevelRecapturesTheOffsets() throws Exception {
        View ball = main.findViewById(R.id.slipSkidIndicator);
        View compass = main.findViewById(R.id.mainCompassImageView);
        View bubble = main.findViewById(R.id.bubbleView);
        // y = sqrt(9.81^2 - 1.7^2) = 9.662 keeps the magnitude at 9.81, so the force leans
        // atan(1.7 / 9.662), about 10 degrees, from vertical; the ball is expected within 1.01 of
        // 9.
        for (int i = 0; i < 20; i++) accel(-1.7f);
        assertEquals(9f, (float) field(ball, "roll"), 1.01f);

        // phone mounted rolled 5 degrees right and slipping: "Level" on the dial clicks zeroButton
        attitude(0, 5);
        // The dial is drawn once at its own size before levelBtnRect is read and its centre
        // tapped.
        compass.draw(new Canvas(Bitmap.createBitmap(compass.getWidth(), compass.getHeight(), Bitmap.Config.ARGB_8888)));
        RectF level = ((com.calbevex.compassdot.CompassImageView) compass).levelBtnRect;
        tap(compass, level.centerX(), level.centerY());
        // One tap on Level is expected to raise all three capture flags, centre the ball and tint
        // zeroButton.
        assertTrue(main.captureSlipOffset && main.captureGravityRollOffset && main.updateOffsets);
        assertEquals(0f, (float) field(ball, "roll"), 0f);
        Button zero = main.findViewById(R.id.zeroButton);
        assertEquals(0xFF00AC00, zero.getBackgroundTintList().getDefaultColor());

        for (int i = 0; i < 20; i++) accel(-1.7f);
        attitude(0, 5);
        assertEquals(0f, (float) field(ball, "roll"), 0f);
        // The same -1.7 input and 5 degree roll now read 0, as they were captured as offsets of 10
        // and 5.
        assertEquals(10f, main.slipSkidOffset, 0.1f);
        assertEquals(5f, main.gravityRollOffset, 0.01f);
        assertEquals(0f, (float) field(compass, "tiltAngle"), 0.01f);
        idle(500);
        // After 500 ms the tint is back to the inactive colour.
        assertEquals(main.getColor(R.color.inactiveButton), zero.getBackgroundTintList().getDefaultColor());

        // level ball: shown by its button, measured against the lock point Level took
        main.findViewById(R.id.showBubble).performClick();
        assertEquals(View.VISIBLE, bubble.getVisibility());
        attitude(0, -5);
        // Measured against the +5 degrees Level took, a roll of -5 reads -5 - 5 = -10.
        assertEquals(-10f, (float) field(bubble, "roll"), 0.01f);
    }

    @Test
    public void horizonToggleTurnsItsButtonGreenAndHonoursQueuedActions() throws Exception {
        Button ahrs = main.findViewById(R.id.ahrsButton);
        View horizon = main.findViewById(R.id.ahrsView);
        ahrs.performClick();
        assertEquals(View.VISIBLE, horizon.getVisibility());
        assertTrue(PendingAction.isAhrsActive(main));
        attitude(0, 20);
        assertEquals(20f, (float) field(horizon, "roll"), 0.01f);

        // A queued action is only honoured when the activity gets a new intent or resumes, hence
        // newIntent and the 200 ms idle.
        PendingAction.queue("__ensureAhrsOn", false);
        controller.newIntent(new Intent(main, MainActivity.class));
        idle(200);
        assertTrue(PendingAction.isAhrsActive(main));
        // a queued button that needs the horizon off: it goes off first
        PendingAction.queue("showBubble", true);
        // showBubble is queued with true, and the horizon is expected to go off before the bubble
        // shows.
        controller.pause().resume();
        idle(200);
        assertFalse(PendingAction.isAhrsActive(main));
        assertEquals(View.GONE, horizon.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bubbleView).getVisibility());
        PendingAction.queue("__ensureAhrsOff", false);
        controller.newIntent(new Intent(main, MainActivity.class));
        idle(200);
        assertEquals(View.GONE, horizon.getVisibility());

        // touch feedback of a mark button: green for half a second
        Button thermal = main.findViewById(R.id.thermalButton);
        // An UP event alone is enough to turn the mark button's text green for half a second.
        thermal.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(Color.GREEN, thermal.getCurrentTextColor());
        idle(500);
        assertEquals(Color.WHITE, thermal.getCurrentTextColor());
    }

    @Test
    public void gpsGaugeShowsTheSatellitesUsedInTheFix() throws Exception {
        Device.satellites(main, 5, 8);
        idle(0);
        // With 5 satellites used of 8 seen, the gauge is expected at 5/7, about 0.714.
        assertEquals(5f / 7f, (float) field(main.findViewById(R.id.triangleProgressBar), "progress"), 1e-6f);
    }

    @Test
    public void bankColourRule() {
        int amber = Color.parseColor("#FDBF2D");
        // Each case checks one bank against a Therm Bank value of 45: 2 and -47 green, -20 amber,
        // 21 and 48 red.
        assertEquals(Color.GREEN, AngleColorUtil.getAngleColor(2f, 45f));
        assertEquals(amber, AngleColorUtil.getAngleColor(-20f, 45f));
        assertEquals(Color.GREEN, AngleColorUtil.getAngleColor(-47f, 45f));
        assertEquals(Color.RED, AngleColorUtil.getAngleColor(21f, 45f));
        assertEquals(Color.RED, AngleColorUtil.getAngleColor(48f, 45f));
    }

    /** The rotation vector of a phone upright on the panel, screen to the pilot, at a heading and bank. */
    private void attitude(float headingDeg, float bankDeg) {
        // mul(a, b) applies b first, so the phone is first stood upright (90 about x), then banked
        // about y, then turned by minus the heading about z; swapping the factors gives another
        // attitude.
        double[] q = mul(axis(2, -headingDeg), mul(axis(1, bankDeg), axis(0, 90)));
        // x, y, z go first and the cosine term w last, the order of Android's rotation vector
        // values.
        Device.sense(main, Sensor.TYPE_ROTATION_VECTOR, (float) q[0], (float) q[1], (float) q[2], (float) q[3]);
    }

    private void accel(float lateral) {
        // y is chosen so the total stays 9.81 m/s² for any lateral value.
        Device.sense(main, Sensor.TYPE_ACCELEROMETER, lateral, (float) Math.sqrt(9.81 * 9.81 - lateral * lateral), 0f);
    }

    private static double[] axis(int i, double deg) {
        double[] q = new double[4];
        // A unit quaternion for deg about axis i: sin of half the angle at index i, cos at index
        // 3; axis(0, 90) gives (0.7071, 0, 0, 0.7071).
        q[i] = Math.sin(Math.toRadians(deg) / 2);
        q[3] = Math.cos(Math.toRadians(deg) / 2);
        return q;
    }

    private static double[] mul(double[] a, double[] b) {
        // Hamilton product with w stored at index 3.
        return new double[]{a[3] * b[0] + a[0] * b[3] + a[1] * b[2] - a[2] * b[1],
                a[3] * b[1] - a[0] * b[2] + a[1] * b[3] + a[2] * b[0],
                a[3] * b[2] + a[0] * b[1] - a[1] * b[0] + a[2] * b[3],
                a[3] * b[3] - a[0] * b[0] - a[1] * b[1] - a[2] * b[2]};
    }

    private static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // DOWN and UP share the down time t and the same point, 50 ms apart, as one tap.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void idle(long ms) {
        // idle(0) runs only what is already due; larger values advance the looper clock and run
        // what falls due on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField sees only a class's own fields, so each superclass is tried in turn.
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached when no class up to Object declares the name.
        throw new NoSuchFieldException(name);
    }
}
