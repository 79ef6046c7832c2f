/*
 * Tests OgnTracker against a local beacon feed from OgnTraffic and against single raw lines fed to
 * its private parser. The tracker is a process-wide singleton, and the filter radius,
 * range-limiter stage and device-database schedule are static. Each test or @Before therefore
 * resets that state through reflection, and @After closes the feed and stops the tracker. The
 * checks cover how beacons become OgnGlider entries and how those are labelled from the device
 * databases. They also cover how the server filter follows own position and radar range, and which
 * packets the parser keeps.
 */
package com.calbevex.compassdot.horizon;

import static com.calbevex.compassdot.activities.AppStartTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.OgnTraffic;
import standin.StandIns;

@RunWith(RobolectricTestRunner.class)
public class OgnTrackerTest {

    static final double LAT = 46.5, LON = 7.9;

    private OgnTraffic traffic;

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.ensureStarted();
    }

    /** Stops the tracker a test before left running and drops it, so the next getInstance starts afresh. */
    static void dropTracker() throws Exception {
        Field f = OgnTracker.class.getDeclaredField("instance");
        f.setAccessible(true);
        OgnTracker old = (OgnTracker) f.get(null);
        // Stopped before the field is cleared, since once it is null nothing here can reach the
        // old instance any more.
        if (old != null) old.stop();
        f.set(null, null);
    }

    @Before
    public void freshTracker() throws Exception {
        dropTracker();
        Field km = OgnFilterRadius.class.getDeclaredField("km");
        km.setAccessible(true);
        // Puts the static filter radius back to 800 km, undoing a change such as setMiles(20) made
        // by an earlier test.
        km.setInt(null, 800);
    }

    @After
    public void stop() throws Exception {
        if (traffic != null) traffic.close();
        // getInstance may create a tracker here when the test never used one; stop is called on it
        // either way.
        OgnTracker.getInstance(RuntimeEnvironment.getApplication()).stop();
    }

    static OgnTraffic.Glider glider(String id, int addrType, double lat, double lon) {
        // Each glider flies a closed square 0.01° north by 0.015° east from its given point; 1200
        // and 2.0 are the start altitude in metres and the climb per second, as the altitude check
        // below reads them.
        return new OgnTraffic.Glider(id, 1, addrType, 50, 1200, 2.0,
                new double[][] {{lat, lon}, {lat + 0.01, lon}, {lat + 0.01, lon + 0.015}, {lat, lon + 0.015}});
    }

    static OgnGlider find(OgnTracker t, String id) {
        // Linear search over a snapshot; null when the id has not been seen yet, which the await
        // conditions below rely on.
        for (OgnGlider g : t.snapshot()) if (g.id.equals(id)) return g;
        return null;
    }

    @Test
    public void beaconsNearOwnPositionBecomeGlidersLabelledFromTheDeviceDatabases() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the app's start schedules the device-database refresh; 5 minutes later it has both registries
        Field scheduled = DeviceDbRefresher.class.getDeclaredField("scheduled");
        scheduled.setAccessible(true);
        // Cleared so the onCreate below schedules the refresh again even if an earlier test's
        // start already did.
        scheduled.setBoolean(null, false);
        app.onCreate();
        // Advances the looper clock five minutes so the delayed refresh comes due without waiting
        // in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("DeviceDB refresh"));
        assertEquals("DeviceDB refresh: OGN=27, FLN=7", ShadowToast.getTextOfLatestToast());

        OgnTracker tracker = OgnTracker.getInstance(app);
        tracker.start(LAT, LON);
        traffic = OgnTraffic.start(List.of(glider("DDA5BA", 2, LAT + 0.01, LON),
                glider("3EE1C7", 2, LAT - 0.02, LON + 0.01), glider("07D0D0", 3, LAT, LON - 0.03)), 500);
        // Three history points on DDA5BA mean several beacons were merged, so the climb rate
        // checked below has data.
        await(() -> tracker.snapshot().size() == 3 && find(tracker, "DDA5BA").historySnapshot().length >= 3);

        OgnGlider k2 = find(tracker, "DDA5BA");
        assertEquals(LAT + 0.01, k2.lat, 0.02);
        assertEquals(LON, k2.lon, 0.02);
        // Altitude rises 2 m per second of flight: 10 s between first and last beacon gives 1220
        // m, checked within 30 m.
        assertEquals(1200 + 2.0 * (k2.lastUpdateMs - k2.firstSeenMs) / 1000, k2.altM, 30);
        // 2.0 m/s × 196.85 ft/min per m/s = 393.7, so 394.
        assertEquals(394, k2.climbFpm, 1);
        assertEquals('1', k2.aircraftType);
        assertEquals("K2", k2.cn);                                             // shipped ogn_devices.csv
        assertEquals("K2", MapLabelEnricher.labelFor(k2));
        assertEquals("7X", MapLabelEnricher.labelFor(find(tracker, "3EE1C7")));  // FlarmNet
        assertEquals("HB-3234", DeviceDbOverlay.lookup("3EE1C7").reg);
        assertEquals("07D", MapLabelEnricher.labelFor(find(tracker, "07D0D0")));   // in neither
        // Sent with address type 3, this glider is stored with address type 'O'.
        assertEquals('O', find(tracker, "07D0D0").addrType);
    }

    @Test
    public void theFilterTakesTheRadarRadiusAndFollowsOwnPosition() throws Exception {
        OgnFilterRadius.setMiles(20);   // the radar's range: (20 + 50) mi = 113 km
        OgnTracker tracker = OgnTracker.getInstance(RuntimeEnvironment.getApplication());
        tracker.start(LAT, LON);
        traffic = OgnTraffic.start(List.of(glider("DD1234", 2, LAT + 0.01, LON),
                glider("DD4711", 2, LAT + 1.4, LON)), 300);   // 155 km north
        await(() -> find(tracker, "DD1234") != null && find(tracker, "DD1234").historySnapshot().length >= 2);
        assertNull(find(tracker, "DD4711"));
        // While own position stays put, the glider 155 km north lies outside the 113 km filter and
        // is never tracked.
        assertTrue(tracker.lastFilterCmd.endsWith("/113"));

        // Moving 1.3° north puts own position at 47.8, only 0.1° (about 11 km) from DD4711, and
        // the filter is re-centred there.
        tracker.updateMyPosition(LAT + 1.3, LON);
        await(() -> find(tracker, "DD4711") != null);
        // The centre is written with four decimals; the radius stays 113.
        assertEquals("#filter r/47.8000/7.9000/113", tracker.lastFilterCmd);
    }

    @Test
    public void rangeLimiterCountsTheTrackersGlidersAndShrinksTheFilter() throws Exception {
        OgnTracker tracker = OgnTracker.getInstance(RuntimeEnvironment.getApplication());
        // 71 gliders, DD0000 to DD0046: only DD0000 gets aircraft type '1', the other 70 get '8',
        // so one survives the stage-3 filter.
        for (int i = 0; i < 71; i++) tracker.getOrCreateGlider(String.format("DD%04X", i)).aircraftType = i == 0 ? '1' : '8';
        Field stage = RangeAutoLimiter.class.getDeclaredField("stage");
        stage.setAccessible(true);
        try {
            // observe counts the tracker's 71 gliders, after which the limiter reports stage 1 and
            // the filter suffix shrinks.
            assertEquals(71, RangeAutoLimiter.observe());
            assertEquals(1, RangeAutoLimiter.currentStage());
            assertEquals("/242", OgnFilterSuffix.build(RuntimeEnvironment.getApplication()));
            stage.setInt(null, 3);
            OgnTypeFilter.apply();   // at stage 3 only gliders stay
            assertEquals(1, tracker.snapshot().size());
        } finally {
            // Reset in finally, so a failed assertion does not leave later tests with a raised
            // stage.
            stage.setInt(null, 0);
        }
    }

    @Test
    public void parserReadsOgnBeaconsAndDropsStaticObjectsAndBalloons() throws Exception {
        OgnTracker tracker = OgnTracker.getInstance(RuntimeEnvironment.getApplication());
        // parsePacket is private, so it is reached by reflection and fed one raw server line at a
        // time.
        Method parse = OgnTracker.class.getDeclaredMethod("parsePacket", String.class);
        parse.setAccessible(true);
        // Six lines: an FLR beacon, an ADS-B beacon south and west, an OGN tracker beacon with no
        // id field, two FLR beacons whose id bytes 0x3E and 0x2E carry aircraft types 15 and 11,
        // and a receiver station line.
        for (String line : new String[] {
                "FLRDDA1A8>APRS,qAS,LFMB:/141522h4340.83N/00721.13E'186/128/A=002299 !W30! id06DDA1A8 -1200fpm +0.5rot FL040.00 5.8dB",
                "ICA4B0C41>OGADSB,qAS,Bex:/141523h3412.50S/07030.00W^270/095/A=012001 id254B0C41 +000fpm +0.0rot",
                "OGN0A0B0C>OGNTRK,qAS,Sion:/141524h4613.80N\\00721.20En045/010/A=006562 +120fpm",
                "FLR3EEEEE>OGFLR,qAS,LFMB:/141525h4340.83N/00721.13E'000/000/A=000344 id3E3EEEEE +000fpm",
                "FLR3FFFFF>OGFLR,qAS,LFMB:/141525h4340.83N/00721.13E'000/000/A=000344 id2E3FFFFF +000fpm",
                "LFMB>OGNSDR,TCPIP*,qAC,GLIDERN1:/141530h4340.83NI00721.13E&/A=000344"}) {
            parse.invoke(tracker, line);
        }
        ArrayList<OgnGlider> all = tracker.snapshot();
        // Three entries remain: the two beacons of types 15 and 11 and the station line do not
        // become gliders.
        assertEquals(3, all.size());
        OgnGlider a = find(tracker, "DDA1A8");
        // 4340.83N is 43 + 40.83/60 = 43.68050°; 00721.13E likewise gives 7.35217°.
        assertEquals(43.68050, a.lat, 1e-5);
        assertEquals(7.35217, a.lon, 1e-5);
        assertEquals(186, a.courseDeg, 0);
        assertEquals(128, a.speedKts, 0);
        assertEquals(2299 * 0.3048, a.altM, 0.01);
        assertEquals(-1200, a.climbFpm, 0);
        assertEquals(0.5, a.rotDegSec, 1e-6);
        // Id byte 0x06 holds aircraft type 1 in bits 2 to 5 and address type 2 in the low bits,
        // read as 'F'; 0x25 below gives type 9 and address type 1, read as 'I'.
        assertEquals('F', a.addrType);
        OgnGlider b = find(tracker, "4B0C41");
        // S and W make the values negative: 34° 12.50' is -34.20833 and 070° 30.00' is -70.5.
        assertEquals(-34.20833, b.lat, 1e-5);
        assertEquals(-70.5, b.lon, 1e-9);
        assertEquals('I', b.addrType);
        assertEquals('9', b.aircraftType);
        assertEquals('O', find(tracker, "0A0B0C").addrType);
        // At least one of the six lines is kept in the unparsed list.
        assertFalse(tracker.snapshotUnparsed().isEmpty());
    }
}
