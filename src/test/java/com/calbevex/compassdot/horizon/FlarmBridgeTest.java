/*
 * Tests that traffic which FlarmBridge reads from the paired Bluetooth device selected in settings
 * reaches OgnTracker as gliders while the main screen runs, and that the main screen requests its
 * permissions. freshSingletons runs before and after each test. It closes the paired device, stops
 * the bridge, and sets the static "instance" fields of both FlarmBridge and OgnTracker to null, so
 * every test gets new singletons.
 */
package com.calbevex.compassdot.horizon;

import static com.calbevex.compassdot.activities.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.calbevex.compassdot.activities.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;

import standin.Device;
import standin.FlarmDevice;
import standin.StandIns;

/** FLARM traffic from the Bluetooth device chosen in Settings, while the main screen runs. */
@RunWith(RobolectricTestRunner.class)
public class FlarmBridgeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until a test pairs a device, and it stays null in tests that don't.
     */
    private FlarmDevice flarm;

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.ensureStarted();
    }

    @Before
    @After
    public void freshSingletons() throws Exception {
        if (flarm != null) flarm.close();
        // The bridge is stopped before its field is cleared. Once the field is null, getInstance
        // could no longer reach a running bridge to stop it.
        FlarmBridge.getInstance(app).stop();
        for (Class<?> c : new Class<?>[] {FlarmBridge.class, OgnTracker.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @Test
    public void intrudersOfTheChosenDeviceBecomeGliders() throws Exception {
        // The paired device replays the lines of the data file flarm.txt.
        flarm = FlarmDevice.pair(app, "FLARM-S10", "00:11:22:33:44:55", StandIns.data().resolve("flarm.txt"));
        FlarmBridge.getInstance(app).setSelectedDevice("00:11:22:33:44:55", "FLARM-S10");   // as Settings stores it
        Device.install(app);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();

        OgnTracker tracker = OgnTracker.getInstance(app);
        // Gliders arrive asynchronously, so the test polls until the tracker holds exactly two.
        await(() -> tracker.snapshot().size() == 2);
        OgnGlider above = find(tracker, "DD1234"), below = find(tracker, "3EE1C7");
        assertEquals(46.5100, above.lat, 1e-4);   // 1113 m north, 766 m west of 46.5 N 7.9 E
        assertEquals(7.8900, above.lon, 1e-4);
        assertEquals(1350, above.altM, 0.1);
        assertEquals(46.4800, below.lat, 1e-4);   // 2226 m south, 1532 m east
        assertEquals(7.9200, below.lon, 1e-4);
        assertEquals(1120, below.altM, 0.1);
        assertEquals('F', above.source);
        // 25 m/s ÷ 0.5144 ≈ 48.6 kts. On the next line, −2 m/s ÷ 0.00508 ≈ −393.7 fpm.
        assertEquals(25 / 0.5144, above.speedKts, 0.1);
        assertEquals(-2.0 / 0.00508, below.climbFpm, 0.5);
        // Counts the targets the bridge currently holds, which matches the two in the tracker.
        assertEquals(2, FlarmBridge.getInstance(app).activeTargets);
        // the Map View's BT label shows the link
        GliderListActivity map = MapViewTest.openFromMainScreen(app);
        ArrayList<View> bt = new ArrayList<>();
        // Matching is by contained text, and the first view found is taken as the label.
        map.getWindow().getDecorView().findViewsWithText(bt, "BT ", View.FIND_VIEWS_WITH_TEXT);
        assertEquals("BT FLARM-S10: 2 targets", ((TextView) bt.get(0)).getText().toString());

        main.pause().stop().destroy();
        // Destroying the main screen stops the bridge.
        assertFalse(FlarmBridge.getInstance(app).isRunning());
    }

    @Test
    public void theMainScreenAsksForThePermissionThePickerOfPairedDevicesNeeds() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();   // none granted yet
        // List equality also checks the order of the permissions in the request.
        assertEquals(java.util.List.of(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH_CONNECT),
                java.util.List.of(shadowOf(main.get()).getLastRequestedPermission().requestedPermissions));
        main.pause().stop().destroy();
    }

    /**
     * Linear search that returns null if the id is missing, which would make the assertions above
     * throw.
     */
    private static OgnGlider find(OgnTracker t, String id) {
        for (OgnGlider g : t.snapshot()) if (g.id.equals(id)) return g;
        return null;
    }
}
