/*
 * Checks the speed-to-fly calculator on the ASW 27 polar (how it trends with MacCready setting,
 * wind, altitude and ballast) and the argument order of Utility.forecast.
 */
package com.calbevex.compassdot.speedtofly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpeedToFlyTest {

    /**
     * Keeps the second and fifth arguments at zero and the glider at ASW27, so that only MacCready
     * and wind vary.
     */
    private static double s2f(int mc, int windFrom, int windKn) {
        return Calculator.getPolarMatrixSpeedWithMacCready(mc, 0, windFrom, windKn, 0, GliderTypeEnum.ASW27);
    }

    @Test
    public void speedToFlyRisesWithMacCreadyAndHeadwindAndFallsWithTailwind() {
        assertTrue(s2f(2, 0, 0) > s2f(0, 0, 0));
        assertTrue(s2f(5, 0, 0) > s2f(2, 0, 0));
        assertTrue(s2f(2, 0, 20) > s2f(2, 0, 0));     // from ahead
        assertTrue(s2f(2, 180, 20) < s2f(2, 0, 0));   // from behind
        assertEquals(s2f(2, 90, 20), s2f(2, 0, 0), 1.0);   // across
    }

    @Test
    public void speedToFlyAtMacCreadyZeroIsTheBestGlideSpeedAndGrowsWithAltitudeAndBallast() {
        // ASW 27 best L/D 48 near 100 km/h (54 kn)
        assertEquals(54, s2f(0, 0, 0), 4);
        assertTrue(Calculator.getPolarMatrixSpeedWithMacCready(0, 0, 0, 0, 10000, GliderTypeEnum.ASW27) > s2f(0, 0, 0));
        assertTrue(Calculator.getPolarMatrixSpeedWithMacCready(0, 0, 0, 0, 0, GliderTypeEnum.ASW27_Full) > s2f(0, 0, 0));
    }

    @Test
    public void forecastTakesKnownXsBeforeKnownYs() {
        // The line through (100, -0.6) and (105, -0.85) falls 0.05 per unit, so at 102 it gives
        // -0.6 - 0.1 = -0.7.
        assertEquals(-0.7, Utility.forecast(102, new double[]{100, 105}, new double[]{-0.6, -0.85}), 1e-9);
    }
}
