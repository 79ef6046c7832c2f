/*
 * Teleports the map's own position to the city nearest a tap on the radar. onTap resolves the city
 * through MapsCityHelper on the calling thread and hands the writes to applyOnUiThread through
 * runOnUiThread; a tap with no nearby city arms SimCityArm instead. applyOnUiThread finds
 * GliderListActivity in the activity's class chain and saves the real position only if sim mode
 * was off. It then writes the city position at a fixed 1524 m, updates the radar pose, recentres
 * the pan and rebuilds.
 */
package com.calbevex.compassdot.horizon;

//
// SimCityApply
//
// Helper invoked from a tap on the radar. Given a screen tap location, finds
// the nearest city, then activates player-at-city sim mode.
//
public final class SimCityApply {

    /**
     * 5000 ft × 0.3048 = 1524 m. It is used for both myAltM and the radar pose altitude, whatever
     * the city's own elevation.
     */
    private static final double ALT_M_5000FT = 1524.0;

    private SimCityApply() { }

    // Try to apply a sim teleport for the tap at (x, y). If no city is hit,
    // arms SimCityArm instead. The activity work runs on the UI thread.
    public static void onTap(GliderRadarView radar, float x, float y) {
        if (radar == null) return;
        android.content.Context ctx = radar.getContext();
        // Only a context that is itself an Activity is accepted; a wrapped context ends the tap
        // silently.
        if (!(ctx instanceof android.app.Activity)) return;
        android.app.Activity act = (android.app.Activity) ctx;

        // A negative index means no city lay near enough to the tap.
        int idx = MapsCityHelper.findNearest(radar, x, y);
        if (idx < 0) {
            // No city near the tap: arm and tell the user.
            SimCityArm.arm();
            act.runOnUiThread(new Runnable() {
                public void run() {
                    android.widget.Toast.makeText(act,
                        "No city hit", android.widget.Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        final double cityLat = MapsCityHelper.latOf(idx);
        final double cityLon = MapsCityHelper.lonOf(idx);
        final String name    = MapsCityHelper.nameOf(idx);
        // Keeps the text before the first comma, so "Town, Region" becomes "Town". A name with no
        // comma or starting with one is kept whole, and null stays null.
        final String shName  = (name != null && name.indexOf(',') > 0)
            ? name.substring(0, name.indexOf(',')) : name;
        // NaN coordinates mark a city with no usable position; nothing is written and the sim
        // state stays as it was.
        if (Double.isNaN(cityLat) || Double.isNaN(cityLon)) {
            act.runOnUiThread(new Runnable() {
                public void run() {
                    android.widget.Toast.makeText(act,
                        "City: no coords", android.widget.Toast.LENGTH_SHORT).show();
                }
            });
            return;
        }

        act.runOnUiThread(new Runnable() {
            public void run() {
                applyOnUiThread(act, radar, cityLat, cityLon, shName);
            }
        });
    }

    // Writes the sim position into GliderListActivity's fields via reflection.
    private static void applyOnUiThread(android.app.Activity act,
                                        GliderRadarView radar,
                                        final double cityLat, final double cityLon,
                                        final String shName) {
        try {
            Class<?> gl = act.getClass();
            // Matches the simple class name only and walks the superclasses, because
            // getDeclaredField sees just the declared class's own fields.
            while (gl != null
                    && !"GliderListActivity".equals(gl.getSimpleName())) {
                gl = gl.getSuperclass();
            }
            if (gl == null) {
                android.widget.Toast.makeText(act,
                    "Sim apply: GliderListActivity not found",
                    android.widget.Toast.LENGTH_LONG).show();
                return;
            }
            // All nine fields are resolved before any write, so a missing one throws into the
            // outer catch with the activity still unchanged.
            java.lang.reflect.Field fSimActive  = gl.getDeclaredField("simActive");
            fSimActive.setAccessible(true);
            java.lang.reflect.Field fMyLat      = gl.getDeclaredField("myLat");
            fMyLat.setAccessible(true);
            java.lang.reflect.Field fMyLon      = gl.getDeclaredField("myLon");
            fMyLon.setAccessible(true);
            java.lang.reflect.Field fMyAlt      = gl.getDeclaredField("myAltM");
            fMyAlt.setAccessible(true);
            java.lang.reflect.Field fRealLat    = gl.getDeclaredField("realLat");
            fRealLat.setAccessible(true);
            java.lang.reflect.Field fRealLon    = gl.getDeclaredField("realLon");
            fRealLon.setAccessible(true);
            java.lang.reflect.Field fSimCityShort = gl.getDeclaredField("simCityShort");
            fSimCityShort.setAccessible(true);
            java.lang.reflect.Field fMyHdg      = gl.getDeclaredField("myHeadingDeg");
            fMyHdg.setAccessible(true);
            java.lang.reflect.Field fRadar      = gl.getDeclaredField("radar");
            fRadar.setAccessible(true);

            // The real position is captured only on first entry; a second city teleport keeps the
            // original GPS fix rather than the previous city.
            if (!fSimActive.getBoolean(act)) {
                fRealLat.setDouble(act, fMyLat.getDouble(act));
                fRealLon.setDouble(act, fMyLon.getDouble(act));
            }
            fSimActive.setBoolean(act, true);
            fMyLat.setDouble(act, cityLat);
            fMyLon.setDouble(act, cityLon);
            fMyAlt.setDouble(act, ALT_M_5000FT);
            fSimCityShort.set(act, shName);

            SimRadarOverride.set(cityLat, cityLon);
            // The pose goes to the activity's own radar field, not to the tapped view, and only
            // when that field holds a GliderRadarView; the activity's current heading is kept.
            Object r = fRadar.get(act);
            if (r instanceof GliderRadarView) {
                GliderRadarView rv = (GliderRadarView) r;
                rv.setMyPose(cityLat, cityLon, fMyHdg.getFloat(act), ALT_M_5000FT);
                // Recentre pan when teleporting.
                try {
                    java.lang.reflect.Field fpx = GliderRadarView.class
                        .getDeclaredField("panX");
                    fpx.setAccessible(true);
                    java.lang.reflect.Field fpy = GliderRadarView.class
                        .getDeclaredField("panY");
                    fpy.setAccessible(true);
                    // The null receiver treats panX/panY as static fields; a failure leaves the
                    // pan as it was.
                    fpx.setFloat(null, 0f);
                    fpy.setFloat(null, 0f);
                } catch (Throwable ignore) { }
            }
            try {
                // rebuild runs last so it sees the updated fields; if it is missing or fails, the
                // confirmation toast still shows.
                java.lang.reflect.Method mRebuild = gl.getDeclaredMethod("rebuild");
                mRebuild.setAccessible(true);
                mRebuild.invoke(act);
            } catch (Throwable ignore) { }

            android.widget.Toast.makeText(act,
                "SIM: " + shName + " @ ~5000 ft MSL",
                android.widget.Toast.LENGTH_SHORT).show();
        } catch (Throwable tt) {
            // String.valueOf of the throwable gives its class name together with its message.
            android.widget.Toast.makeText(act,
                "City sim crash: " + String.valueOf(tt),
                android.widget.Toast.LENGTH_LONG).show();
        }
    }
}
