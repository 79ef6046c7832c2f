/*
 * Checks the APRS passcode helper, then runs an end-to-end test against aprs.glidernet.org. After
 * the app has started, the test turns on the Settings switch and expects the device's own fix to
 * reach a second client that logged in with an area filter. The @After step switches the
 * preference off again and notifies the broadcaster, so it does not keep sending into later tests.
 */
package com.calbevex.compassdot.horizon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.preference.PreferenceFragmentCompat;

import com.calbevex.compassdot.R;
import com.calbevex.compassdot.activities.SettingsActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import standin.Device;
import standin.StandIns;

/** The own position sent to OGN, as the Settings switch turns it on after the app's start. */
@RunWith(RobolectricTestRunner.class)
public class OgnBroadcasterTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.ensureStarted();
    }

    @After
    public void switchOff() {
        // commit() writes synchronously, so the value is already stored when onPrefChanged is
        // called on the next line.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("ogn_broadcast_enabled", false).commit();
        OgnBroadcaster.onPrefChanged();
    }

    @Test
    public void passcodeIsTheStandardOne() {
        assertEquals(13023, AprsPasscode.forCallsign("N0CALL"));
        // Lower case and the "-9" suffix give the same value, so the passcode depends only on the
        // callsign before the dash, ignoring case.
        assertEquals(13023, AprsPasscode.forCallsign("n0call-9"));
    }

    @Test
    public void switchedOnTheOwnPositionReachesAClientWatchingTheArea() throws Exception {
        // Clears the static application context an earlier test may have left, so the onCreate
        // below sets the broadcaster up again with this test's application.
        Field ctx = OgnBroadcaster.class.getDeclaredField("sAppCtx");
        ctx.setAccessible(true);
        ctx.set(null, null);
        Device.install(app);
        app.onCreate();   // the app's start boots the broadcaster, switched off
        Device.fix(app, 46.51234, 7.95678, 1500, 30f, 90f);
        // Runs the main-looper tasks so the fix posted above is delivered before the switch is
        // turned on.
        shadowOf(Looper.getMainLooper()).idle();

        try (Socket watcher = new Socket()) {
            // Connect timeout 5 s and read timeout 15 s: if no packet arrives, readLine throws
            // instead of hanging the test.
            watcher.connect(new InetSocketAddress("aprs.glidernet.org", 14580), 5_000);
            watcher.setSoTimeout(15_000);
            BufferedReader in = new BufferedReader(new InputStreamReader(watcher.getInputStream(), StandardCharsets.US_ASCII));
            OutputStream out = watcher.getOutputStream();
            in.readLine();
            // Passcode -1 logs in receive-only; r/46.5/7.9/20 asks for traffic within 20 km of
            // that point, which includes the fix at 46.51234, 7.95678.
            out.write("user WATCHER pass -1 vers test 1.0 filter r/46.5/7.9/20\r\n".getBytes(StandardCharsets.US_ASCII));
            out.flush();
            in.readLine();   // # logresp

            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("ogn_battery_saver", "always").commit();
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings))
                    .findPreference("ogn_broadcast_enabled").performClick();   // the user switches it on
            shadowOf(Looper.getMainLooper()).idle();
            String packet;
            do packet = in.readLine(); while (packet.startsWith("#"));   // relayed only from a verified login

            String id = OgnBroadcaster.currentDeviceIdForUi(app);
            assertEquals(6, id.length());
            // Worked from the fix: 46.51234° is 46° 30.7404', giving 4630.74N, and 7.95678° is 7°
            // 57.4068', giving 00757.40E. The !W06! carries the next minute digits, 0 and 6. The
            // fix's 30 read as m/s is 58 kn, 1500 m is 4921 ft, and the 90° track gives 090.
            assertTrue(packet, packet.matches("OGN" + id + ">APRS,TCPIP\\*:/\\d{6}h"
                    + "4630\\.74N/00757\\.40E'090/058/A=004921 !W06! id07" + id + " \\+000fpm \\+0\\.0rot"));
        }
    }
}
