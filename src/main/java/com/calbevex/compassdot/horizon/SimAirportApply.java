/*
 * Teleports the map's own position to an airport chosen by id for simulation. onTap gets the
 * hosting activity from the radar view and picks an airport from AirportOverlayView's search
 * results. It then walks the activity's class chain to GliderListActivity and writes sim state
 * into that class's fields through reflection. The real GPS position is saved only when sim mode
 * was off beforehand; the target latitude, longitude and altitude then replace it, the radar pose
 * and pan are reset, the activity rebuilds, and SimCityArm is disarmed. Each step after the lookup
 * swallows its own failure, and the user sees the outcome as a toast.
 */
package com.calbevex.compassdot.horizon;

//
// SimAirportApply
//
// Applies a "fly to airport" sim teleport: looks the airport up by id and
// writes the new position into the map activity via reflection.
//
public final class SimAirportApply {

    private SimAirportApply() {}

    /**
     * Every early exit reports its reason in a toast, and the outer catch turns any other
     * throwable into a toast too, so the tap handler never lets an exception escape.
     */
    public static void onTap(Object radarAsObject, String aptId) {
        try {
            if (radarAsObject == null || aptId == null || aptId.isEmpty()) {
                showToast(radarAsObject, "Airport id missing");
                return;
            }
            android.view.View radar = (android.view.View) radarAsObject;
            android.content.Context ctx = radar.getContext();
            // The view's context may be a wrapper, so findActivity unwraps it instead of casting
            // it directly.
            android.app.Activity act = findActivity(ctx);
            if (act == null) { showToast(radarAsObject, "No activity"); return; }

            AirportOverlayView loader =
                AirportOverlayView.getInstance(ctx.getApplicationContext());
            if (loader == null) {
                showToast(radarAsObject, "Airport DB not loaded");
                return;
            }
            // An exact case-insensitive id match among the search results wins; failing that, the
            // first result is used, so an inexact id can still land on some airport.
            java.util.ArrayList<AirportOverlayView.Apt> hits =
                loader.searchByPrefix(aptId.toLowerCase(java.util.Locale.US), 12);
            AirportOverlayView.Apt picked = null;
            if (hits != null) {
                for (AirportOverlayView.Apt a : hits) {
                    if (a != null && a.id != null
                            && a.id.equalsIgnoreCase(aptId)) {
                        picked = a; break;
                    }
                }
                if (picked == null && !hits.isEmpty()) picked = hits.get(0);
            }
            if (picked == null) {
                showToast(radarAsObject, "Airport not found: " + aptId);
                return;
            }

            final double tLat = picked.lat;
            final double tLon = picked.lon;
            // Elevation (ft) in metres plus 1524 m, which is 5000 ft, gives a height above the
            // field. An airport at 1000 ft ends up at 1828.8 m.
            final double tAlt = picked.elev * 0.3048 + 1524.0;

            // Find the GliderListActivity class (the activity might be a subclass).
            Class<?> glCls = act.getClass();
            // Matching the suffix of the full name accepts the class in any package. The helpers
            // use getDeclaredField, which sees only that one class's own fields, so they must be
            // given glCls rather than act.getClass().
            while (glCls != null && !glCls.getName()
                    .endsWith(".GliderListActivity")) {
                glCls = glCls.getSuperclass();
            }
            if (glCls == null) {
                showToast(radarAsObject, "Not on map activity");
                return;
            }

            // Save the real GPS position, unless a sim already moved myLat/myLon.
            final boolean wasSim = getBoolField(glCls, act, "simActive");
            // getBoolField yields false when the field cannot be read, so that case is treated as
            // a first entry and the real position is saved.
            if (!wasSim) try {
                double realLat = getDblField(glCls, act, "myLat");
                double realLon = getDblField(glCls, act, "myLon");
                OwnRealPos.set(realLat, realLon);
            } catch (Throwable ignored) {}

            trySet(glCls, act, "simActive",     true,    boolean.class);
            trySetStr(glCls, act, "simCityShort",
                      (picked.id != null) ? picked.id : aptId);
            // realLat/realLon are copied from myLat/myLon before those are overwritten below; on a
            // repeat teleport they keep the first saved GPS fix instead of taking a sim position.
            if (!wasSim) {
                trySetDbl(glCls, act, "realLat",   safeDbl(glCls, act, "myLat"));
                trySetDbl(glCls, act, "realLon",   safeDbl(glCls, act, "myLon"));
            }
            trySetDbl(glCls, act, "myLat",     tLat);
            trySetDbl(glCls, act, "myLon",     tLon);
            trySetDbl(glCls, act, "myAltM",    tAlt);
            OwnAltStash.set(tAlt);

            try {
                // Looked up by name and invoked reflectively; if the class or its set method is
                // absent, the override is skipped and the teleport continues.
                Class<?> sro = Class.forName(
                    "com.calbevex.compassdot.horizon.SimRadarOverride");
                sro.getMethod("set", double.class, double.class)
                   .invoke(null, tLat, tLon);
            } catch (Throwable ignored) {}

            // Heading stays 0 when the activity field cannot be read, so the pose update still
            // goes ahead.
            float heading = 0f;
            try {
                heading = getFltField(glCls, act, "myHeadingDeg");
            } catch (Throwable ignored) {}
            try {
                java.lang.reflect.Method m = radar.getClass()
                    .getMethod("setMyPose", double.class, double.class,
                               float.class, double.class);
                m.invoke(radar, tLat, tLon, heading, tAlt);
            } catch (Throwable ignored) {}

            try {
                // getField finds public fields only, and the null receiver treats panX/panY as
                // static; zeroing them recentres the view on the new position.
                java.lang.reflect.Field pxF = radar.getClass()
                    .getField("panX");
                java.lang.reflect.Field pyF = radar.getClass()
                    .getField("panY");
                pxF.setFloat(null, 0f);
                pyF.setFloat(null, 0f);
            } catch (Throwable ignored) {}

            try {
                // Runs after all fields are written so the rebuild sees the new sim state;
                // setAccessible allows a non-public method.
                java.lang.reflect.Method rb =
                    glCls.getDeclaredMethod("rebuild");
                rb.setAccessible(true);
                rb.invoke(act);
            } catch (Throwable ignored) {}

            try {
                // Clears any city-sim request that SimCityApply armed after a tap that hit no
                // city, since a teleport has now happened.
                Class<?> sca = Class.forName(
                    "com.calbevex.compassdot.horizon.SimCityArm");
                sca.getMethod("disarm").invoke(null);
            } catch (Throwable ignored) {}

            showToast(radarAsObject,
                "SIM: at "
                + ((picked.name != null && !picked.name.isEmpty())
                    ? picked.name : picked.id)
                + " @ ~5000 ft AGL");
        } catch (Throwable t) {
            // String.valueOf turns a null message into the text null instead of failing.
            showToast(radarAsObject,
                "SimAirportApply: "
                + t.getClass().getSimpleName()
                + " " + String.valueOf(t.getMessage()));
        }
    }

    // ── reflection helpers ────────────────────────────────────────────
    private static double safeDbl(Class<?> cls, Object inst, String name) {
        // Falls back to 0.0 when the field is missing or unreadable, so a missing myLat would
        // store 0.0 as the real latitude.
        try { return getDblField(cls, inst, name); }
        catch (Throwable t) { return 0.0; }
    }
    private static void trySet(Class<?> cls, Object inst, String name,
                               Object val, Class<?> type) {
        // Booleans go through setBoolean with the unboxed value, and any other type uses set;
        // every failure is ignored and leaves the field unchanged.
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            if (type == boolean.class) f.setBoolean(inst, (Boolean) val);
            else f.set(inst, val);
        } catch (Throwable ignored) {}
    }
    private static void trySetStr(Class<?> cls, Object inst, String name,
                                  String val) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.set(inst, val);
        } catch (Throwable ignored) {}
    }
    private static void trySetDbl(Class<?> cls, Object inst, String name,
                                  double val) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            f.setDouble(inst, val);
        } catch (Throwable ignored) {}
    }
    private static double getDblField(Class<?> cls, Object inst, String name)
            throws Exception {
        // Unlike the try helpers, this throws, so each caller chooses its own fallback.
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.getDouble(inst);
    }
    private static boolean getBoolField(Class<?> cls, Object inst, String name) {
        try {
            java.lang.reflect.Field f = cls.getDeclaredField(name);
            f.setAccessible(true);
            return f.getBoolean(inst);
        } catch (Throwable t) { return false; }
    }
    private static float getFltField(Class<?> cls, Object inst, String name)
            throws Exception {
        java.lang.reflect.Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(inst);
    }
    private static android.app.Activity findActivity(android.content.Context ctx) {
        // Walks the ContextWrapper base-context chain until an Activity appears. It returns null
        // at a non-wrapper context, or at a wrapper whose base is itself, which would otherwise
        // loop forever.
        android.content.Context c = ctx;
        while (c != null) {
            if (c instanceof android.app.Activity) return (android.app.Activity) c;
            if (!(c instanceof android.content.ContextWrapper)) return null;
            android.content.Context next =
                ((android.content.ContextWrapper) c).getBaseContext();
            if (next == c) return null;
            c = next;
        }
        return null;
    }
    private static void showToast(Object radar, String msg) {
        // Shows nothing unless radar is a View, which covers the early exit for a null radar.
        try {
            if (radar instanceof android.view.View) {
                android.view.View v = (android.view.View) radar;
                android.widget.Toast.makeText(v.getContext(), msg,
                    android.widget.Toast.LENGTH_LONG).show();
            }
        } catch (Throwable ignored) {}
    }
}
