package com.calbevex.compassdot.horizon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** The Thermals Timing cloud base and the Skew-T page's wind barbs. */
public class WeatherRulesTest {

    @Test
    public void cloudBaseIs125MetresPerDegreeCelsiusOfSpreadAndCapsTheThermalTop() {
        ThermalIntensityFetch.Result r = new ThermalIntensityFetch.Result();
        r.latDeg = 46.5;
        r.lonDeg = 7.9;
        r.elevationM = 100;
        r.timezone = "UTC";
        // hourly from yesterday to three days ahead, every value the same each hour
        List<String> times = new ArrayList<>();
        Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Starting yesterday makes today and tomorrow whole days at any hour the test runs.
        c.add(Calendar.DAY_OF_MONTH, -1);
        for (int d = 0; d < 5; d++, c.add(Calendar.DAY_OF_MONTH, 1)) {
            for (int h = 0; h < 24; h++) {
                // %tF is yyyy-MM-dd, so each entry reads like "2000-01-01T05:00".
                times.add(String.format(Locale.US, "%tFT%02d:00", c, h));
            }
        }
        int n = times.size();
        r.times = times.toArray(new String[0]);
        r.t2mF = filled(n, 80);
        r.td2mF = filled(n, 60);
        r.precipMm = filled(n, 0);
        int[] lev = ThermalIntensityFetch.LEVELS;
        // One height per LEVELS entry, ascending; LEVELS may not be longer than this array.
        double[] gph = {100, 300, 520, 760, 1000, 1460, 1950, 3010};
        r.tLevF = new double[lev.length][];
        r.wsLevKn = new double[lev.length][];
        r.wdLevDeg = new double[lev.length][];
        r.gphLevM = new double[lev.length][];
        for (int l = 0; l < lev.length; l++) {
            r.gphLevM[l] = filled(n, gph[l]);
            // the air cools 10 °F per 1000 ft: lift all the way up, so only the cloud base stops it
            r.tLevF[l] = filled(n, 80 - gph[l] * 3.28084 / 1000 * 10);
            r.wsLevKn[l] = filled(n, 10);
            r.wdLevDeg[l] = filled(n, 270);
        }
        ThermalIntensityCompute.Grid g = ThermalIntensityCompute.compute(r, 1);
        // 20 °F of spread = 11.1 °C = 1389 m = 4557 ft
        assertEquals(4557, g.lclFt[3], 1);
        assertEquals(4557, g.topFt[3], 1);
    }

    @Test
    public void barbPointsIntoTheWindAndEveryFeatherHasItsOwnPlaceOnTheStaff() {
        String html = SkewTHtml.build(46.5, 7.9, "GFS", "gfs_seamless");
        String fn = html.substring(html.indexOf("function drawBarb("), html.indexOf("function draw("));
        // 25 kt from the west: staff to the left, two full barbs and a half barb
        double[][] lines = draw(fn, 25, 270);
        double[] staff = lines[0];
        // The staff runs from (100,100) to (78,100): 22 px pointing west, where a 270° wind comes
        // from.
        assertEquals(100, staff[0], 1e-9);
        assertEquals(78, staff[2], 1e-9);
        assertEquals(100, staff[3], 1e-9);
        double[] starts = new double[lines.length - 1];
        for (int i = 1; i < lines.length; i++) {
            starts[i - 1] = lines[i][0];
            assertTrue("on the staff: " + lines[i][0], lines[i][0] >= 78 && lines[i][0] < 100);
        }
        // Three distinct starting x values mean no two feathers are stacked.
        assertEquals(3, Arrays.stream(starts).distinct().count());

        // a lone half barb sits in from the tip, on the staff
        double[][] five = draw(fn, 5, 270);
        // The staff plus one half barb.
        assertEquals(2, five.length);
        assertTrue(five[1][0] > 78 && five[1][0] < 100);
    }

    /** The lines drawBarb strokes at (100,100): {x0, y0, x1, y1} each, the staff first. */
    private static double[][] draw(String fn, int kt, int fromDeg) {
        Context cx = Context.enter();
        try {
            // Level -1 runs the script interpreted, without generating classes.
            cx.setOptimizationLevel(-1);
            Scriptable scope = cx.initStandardObjects();
            // the first line after each moveTo: the staff, then one per pennant or barb
            String g = "var L=[],P=null;var g={beginPath:function(){},closePath:function(){},fill:function(){},"
                    + "stroke:function(){},moveTo:function(x,y){P=[x,y];},"
                    + "lineTo:function(x,y){if(P)L.push([P[0],P[1],x,y]);P=null;}};";
            Object out = cx.evaluateString(scope, fn + g + "drawBarb(g,100,100," + kt + "," + fromDeg + ");"
                    + "L.map(function(l){return l.join(',');}).join(';')", "barb", 1, null);
            String[] parts = Context.toString(out).split(";");
            double[][] lines = new double[parts.length][];
            for (int i = 0; i < parts.length; i++) {
                lines[i] = Arrays.stream(parts[i].split(",")).mapToDouble(Double::parseDouble).toArray();
                // Rounding to 1e-6 lets the exact checks against 100 and 78 hold despite
                // trigonometric error.
                for (int k = 0; k < 4; k++) lines[i][k] = Math.round(lines[i][k] * 1e6) / 1e6;
            }
            return lines;
        } finally {
            // Pairs with Context.enter on this thread.
            Context.exit();
        }
    }

    private static double[] filled(int n, double v) {
        double[] a = new double[n];
        Arrays.fill(a, v);
        return a;
    }
}
