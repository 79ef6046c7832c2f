package com.calbevex.compassdot.horizon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;

import standin.StandIns;

/** The horizon's data: terrain tiles, the shipped airports and cities, the wind aloft. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HorizonDataTest {

    @BeforeClass
    public static void standIns() throws Exception {
        StandIns.ensureStarted();
    }

    @Test
    public void terrariumTilesDecodeToTheSpotHeights() throws Exception {
        TerrainTileCache cache = TerrainTileCache.getInstance(RuntimeEnvironment.getApplication());
        cache.requestRadius(46.5367, 7.9625, 0);
        cache.requestRadius(46.6863, 7.8632, 0);
        for (int i = 0; i < 300 && Float.isNaN(cache.getElevationMeters(46.6863, 7.8632)); i++) Thread.sleep(100);
        assertEquals(4158, cache.getElevationMeters(46.5367, 7.9625), 60);   // Jungfrau
        assertEquals(566, cache.getElevationMeters(46.6863, 7.8632), 60);    // Interlaken
    }

    @Test
    public void goToSearchFindsShippedAirportsThenCities() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        AirportOverlayView.getInstance(app);
        ArrayList<GoToHelper.Item> hits = new ArrayList<>();
        for (int i = 0; i < 100 && hits.size() < 2; i++) {
            Thread.sleep(50);
            hits = GoToHelper.search(app, "Minden", 30);
        }
        assertEquals("KMEV  \u2014  Minden-Tahoe Airport", hits.get(0).label);
        assertTrue(hits.get(0).isAirport);
        assertEquals(4722, hits.get(0).elevFt, 0.5);
        assertEquals("Minden", hits.get(1).label);
        assertEquals(38.9541, hits.get(1).lat, 1e-6);
    }

    @Test
    public void windAloftStandsInWithoutThrowing() {
        String aloft = WindFallback.tryAloft(46.5, 7.9);
        assertTrue(aloft, aloft.matches("\nWind aloft \\(850 hPa\\): \\d+\u00b0 at \\d+ kn"));
        assertEquals("\nLanding conditions unavailable", WindFallback.tryAloft(Double.NaN, 7.9));
    }
}
