/*
 * Keeps the radar view's own position and heading pinned while the user has the map panned, and
 * records the panned map centre for the glider filter. Touch events arrive through onTouch, which
 * records the view's live pose during a gesture and, when the gesture ends with a non-zero pan,
 * copies that pose into a snapshot and stores the view's radar centre as the sticky position. A
 * self-reposting main-looper tick rewrites the snapshot into the view until the pan returns to
 * zero. The same tick clears OgnTracker's overrides, retries the AirportOverlayView warm-up, and
 * prunes stale or distant gliders. All state is in volatile statics shared by the touch path and
 * the tick. Reflected fields are looked up once per group, and a lookup that fails is never
 * retried.
 */
package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Pan freeze + sticky position.
 *
 * The radar view's live {@code myLat}/{@code myLon}/heading are captured while
 * touching; when a gesture ends with the map panned, that position is
 * snapshotted and written back on every tick while the pan lasts, and
 * {@link OgnTracker}'s {@code overrideLat/Lon} are cleared; the map centre the pan shows is
 * held as the sticky override, on which the OGN filter is centred.
 *
 * Also:
 *  - resets ZoomHelper's frozen pinch state on ACTION_DOWN, ACTION_POINTER_UP,
 *    ACTION_UP and ACTION_CANCEL
 *  - re-anchors lastTouchX/Y + downX/Y to the surviving pointer on ACTION_POINTER_UP
 */
public final class PanGuard {
    private PanGuard() {}

    /**
     * TICK reposts itself with this delay. Because prunePeriodic is only checked on a tick, a
     * prune can run up to one tick after its 5 s interval has passed.
     */
    private static final long TICK_MS = 200L;

    /**
     * Read without a lock as the fast path of the double-checked start in ensureStarted; volatile
     * makes the write inside the synchronized block visible to that first check.
     */
    private static volatile boolean started;
    private static volatile Handler ui;
    /**
     * Holds the last touched view weakly, so the static tick loop alone does not keep it
     * reachable; every onTouch with a non-null view replaces it.
     */
    private static volatile WeakReference<View> viewRef = new WeakReference<>(null);

    /** App context, captured from View.getContext() on first touch/start(). */
    private static volatile Context appCtx;

    /* Snapshot while the pan is active. */
    private static volatile double liveMyLat, liveMyLon;
    /**
     * Written only by captureLive, and only when both coordinates are non-NaN. haveLive is never
     * reset once true.
     */
    private static volatile float liveHeading = 0f;
    /**
     * Copied from the live values at the moment a panned gesture ends, then written back into the
     * view on each tick while haveFrozen holds.
     */
    private static volatile double snapMyLat, snapMyLon;
    private static volatile float snapHeading = 0f;
    private static volatile boolean haveLive = false;
    /**
     * Set by engageFreezeIfPanned. Cleared by an ACTION_DOWN on an unpanned map, by a gesture that
     * ends with zero pan, or by the tick once the pan is back to zero.
     */
    private static volatile boolean haveFrozen = false;

    /** Map centre of the last frozen pan, exposed through the stickyOverride getters. */
    private static volatile double stickyLat = Double.NaN;
    private static volatile double stickyLon = Double.NaN;
    /**
     * Wall-clock time of the last freeze; it is not reset when the freeze ends.
     */
    private static volatile long stickyMs = 0L;

    private static volatile boolean aovWarmed = false;

    /* Radar view reflection (myLat, myLon, myHeadingDeg, rangeMi). */
    private static volatile Field fMyLat, fMyLon, fMyHeadingDeg, fRangeMi;
    /**
     * Each reflection group has an inited/failed pair. Once failed is set, the features that
     * depend on the group stay off for the life of the process.
     */
    private static volatile boolean poseReflectInited = false, poseReflectFailed = false;

    /* Radar view touch-state reflection. */
    private static volatile Field fLastTouchX, fLastTouchY;
    private static volatile Field fDownX, fDownY;
    private static volatile Field fDownTime;
    private static volatile Field fMovedTooFar;
    private static volatile boolean touchReflectInited = false, touchReflectFailed = false;

    /* ZoomHelper static state reflection. */
    private static volatile Class<?> zhCls;
    private static volatile Field zhFrozenZoom, zhFrozenPanX, zhFrozenPanY;
    private static volatile Field zhLastDfx, zhLastDfy;
    private static volatile Field zhPrevCommittedPanX, zhPrevCommittedPanY;
    private static volatile Field zhHoverFrames, zhLastStableZoom;
    private static volatile boolean zhInited = false, zhFailed = false;

    /* OgnTracker reflection — only touched in the prunePeriodic slow path. */
    private static volatile Class<?> otCls;
    private static volatile Field otInstanceField, otGlidersField;
    private static volatile boolean otReflectInited = false, otReflectFailed = false;
    private static volatile Field ogLastUpdateMsField;
    private static volatile Field ogLatField, ogLonField;

    private static volatile long lastPruneMs = 0L;
    /**
     * The first call always prunes, because lastPruneMs starts at 0.
     */
    private static final long PRUNE_INTERVAL_MS = 5_000L;

    /**
     * Keeps only the application context, and only the first non-null one, so a later call cannot
     * replace it.
     */
    public static void start(Context ctx) {
        if (ctx != null && appCtx == null) {
            try { appCtx = ctx.getApplicationContext(); } catch (Throwable ignored) {}
        }
        ensureStarted();
        warmAirportOverlay();
    }

    private static void ensureStarted() {
        if (started) return;
        synchronized (PanGuard.class) {
            if (started) return;
            try {
                // started is set only after the first TICK has been posted. If creating the
                // Handler throws, the next call tries again.
                ui = new Handler(Looper.getMainLooper());
                ui.post(TICK);
                started = true;
            } catch (Throwable ignored) {}
        }
    }

    /**
     * Expected to receive every MotionEvent of the radar view. Each call also starts the tick loop
     * and refreshes the weak view reference.
     */
    public static void onTouch(View v, MotionEvent ev) {
        if (ev == null) return;
        ensureStarted();
        if (v != null) {
            viewRef = new WeakReference<>(v);
            if (appCtx == null) {
                try { appCtx = v.getContext().getApplicationContext(); } catch (Throwable ignored) {}
            }
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A gesture that begins while the map is still panned keeps the existing freeze,
                // so the sticky centre survives repeated drags. Only a gesture that begins
                // unpanned drops it.
                if (!(GliderRadarView.panX != 0f || GliderRadarView.panY != 0f)) {
                    haveFrozen = false;
                }
                neuterZoomHelper();
                if (v != null) captureLive(v);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_POINTER_DOWN:
                if (v != null) captureLive(v);
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // Re-anchoring runs first so the view continues from the remaining finger. The
                // ZoomHelper reset and the freeze decision then see the pan as it stands after the
                // lift.
                reanchorToSurvivor(v, ev);
                neuterZoomHelper();
                engageFreezeIfPanned();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                neuterZoomHelper();
                engageFreezeIfPanned();
                break;
            default:
                break;
        }
    }

    /** The panned map centre while the freeze lasts, else NaN (also after a re-centre). */
    public static double stickyOverrideLat() { return haveFrozen ? stickyLat : Double.NaN; }
    public static double stickyOverrideLon() { return haveFrozen ? stickyLon : Double.NaN; }
    /**
     * Returns the time of the last freeze even when no freeze is active, unlike the two coordinate
     * getters.
     */
    public static long   stickyOverrideMs()  { return stickyMs;  }

    /**
     * getDeclaredField does not search superclasses, so these fields must be declared on the exact
     * runtime class of the view passed in. If any one is missing, the whole group fails.
     */
    private static void initTouchReflect(View v) {
        if (touchReflectInited || touchReflectFailed) return;
        try {
            Class<?> c = v.getClass();
            fLastTouchX = c.getDeclaredField("lastTouchX");
            fLastTouchY = c.getDeclaredField("lastTouchY");
            fDownX = c.getDeclaredField("downX");
            fDownY = c.getDeclaredField("downY");
            fDownTime = c.getDeclaredField("downTime");
            fMovedTooFar = c.getDeclaredField("movedTooFar");
            for (Field f : new Field[]{fLastTouchX, fLastTouchY, fDownX, fDownY, fDownTime, fMovedTooFar}) {
                f.setAccessible(true);
            }
            touchReflectInited = true;
        } catch (Throwable t) {
            touchReflectFailed = true;
        }
    }

    /**
     * Picks the lowest pointer index other than the one lifting. For example, with pointers 0 and
     * 1 and index 0 lifting, the survivor is 1. Its coordinates are written into both the
     * last-touch and the down positions, downTime is reset to now, and movedTooFar is set to true.
     */
    private static void reanchorToSurvivor(View v, MotionEvent ev) {
        if (v == null) return;
        try {
            if (!touchReflectInited && !touchReflectFailed) initTouchReflect(v);
            if (!touchReflectInited) return;
            int upIdx = ev.getActionIndex();
            int survivor = -1;
            int n = ev.getPointerCount();
            for (int i = 0; i < n; i++) {
                if (i != upIdx) { survivor = i; break; }
            }
            // Happens only when the event reports a single pointer.
            if (survivor < 0) return;
            float sx = ev.getX(survivor);
            float sy = ev.getY(survivor);
            fLastTouchX.setFloat(v, sx);
            fLastTouchY.setFloat(v, sy);
            fDownX.setFloat(v, sx);
            fDownY.setFloat(v, sy);
            fDownTime.setLong(v, SystemClock.uptimeMillis());
            fMovedTooFar.setBoolean(v, true);
        } catch (Throwable ignored) {}
    }

    /**
     * These are static fields of ZoomHelper, so neuterZoomHelper reads and writes them with a null
     * receiver.
     */
    private static void initZoomHelperReflect() {
        if (zhInited || zhFailed) return;
        try {
            zhCls = Class.forName("com.calbevex.compassdot.horizon.ZoomHelper");
            zhFrozenZoom = zhCls.getDeclaredField("frozenZoom");
            zhFrozenPanX = zhCls.getDeclaredField("frozenPanX");
            zhFrozenPanY = zhCls.getDeclaredField("frozenPanY");
            zhLastDfx = zhCls.getDeclaredField("lastDfx");
            zhLastDfy = zhCls.getDeclaredField("lastDfy");
            zhPrevCommittedPanX = zhCls.getDeclaredField("prevCommittedPanX");
            zhPrevCommittedPanY = zhCls.getDeclaredField("prevCommittedPanY");
            zhHoverFrames = zhCls.getDeclaredField("hoverFrames");
            zhLastStableZoom = zhCls.getDeclaredField("lastStableZoom");
            for (Field f : new Field[]{zhFrozenZoom, zhFrozenPanX, zhFrozenPanY, zhLastDfx, zhLastDfy,
                    zhPrevCommittedPanX, zhPrevCommittedPanY, zhHoverFrames, zhLastStableZoom}) {
                f.setAccessible(true);
            }
            zhInited = true;
        } catch (Throwable t) {
            zhFailed = true;
        }
    }

    /**
     * Zeroes ZoomHelper's frozen zoom and pan, its last deltas and its hover count. It sets the
     * committed pan and stable zoom to the radar view's current panX, panY and zoom, so
     * ZoomHelper's baseline matches what is on screen.
     */
    private static void neuterZoomHelper() {
        if (!zhInited && !zhFailed) initZoomHelperReflect();
        if (!zhInited) return;
        try {
            zhFrozenZoom.setFloat(null, 0f);
            zhFrozenPanX.setFloat(null, 0f);
            zhFrozenPanY.setFloat(null, 0f);
            zhLastDfx.setFloat(null, 0f);
            zhLastDfy.setFloat(null, 0f);
            zhPrevCommittedPanX.setFloat(null, GliderRadarView.panX);
            zhPrevCommittedPanY.setFloat(null, GliderRadarView.panY);
            zhHoverFrames.setInt(null, 0);
            zhLastStableZoom.setFloat(null, GliderRadarView.zoom);
        } catch (Throwable ignored) {}
    }

    /**
     * myLat and myLon are required. myHeadingDeg and rangeMi are optional and stay null when
     * absent, which disables the heading restore and the range-based prune.
     */
    private static void initPoseReflect(View v) {
        if (poseReflectInited || poseReflectFailed) return;
        try {
            Class<?> c = v.getClass();
            fMyLat = c.getDeclaredField("myLat");
            fMyLon = c.getDeclaredField("myLon");
            try { fMyHeadingDeg = c.getDeclaredField("myHeadingDeg"); } catch (NoSuchFieldException e) { fMyHeadingDeg = null; }
            try { fRangeMi = c.getDeclaredField("rangeMi"); fRangeMi.setAccessible(true); } catch (NoSuchFieldException e) { fRangeMi = null; }
            fMyLat.setAccessible(true);
            fMyLon.setAccessible(true);
            if (fMyHeadingDeg != null) fMyHeadingDeg.setAccessible(true);
            poseReflectInited = true;
        } catch (Throwable t) {
            poseReflectFailed = true;
        }
    }

    private static void captureLive(View v) {
        try {
            if (!poseReflectInited && !poseReflectFailed) initPoseReflect(v);
            if (!poseReflectInited) return;
            double lat = fMyLat.getDouble(v);
            double lon = fMyLon.getDouble(v);
            // A NaN fix is skipped, so the live values keep the last valid position instead of
            // being overwritten.
            if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
                liveMyLat = lat;
                liveMyLon = lon;
                liveHeading = (fMyHeadingDeg != null) ? fMyHeadingDeg.getFloat(v) : 0f;
                haveLive = true;
            }
        } catch (Throwable ignored) {}
    }

    private static void engageFreezeIfPanned() {
        // With no live capture yet, a panned gesture end does nothing, and any existing freeze is
        // left as it is.
        if (!haveLive) return;
        if (GliderRadarView.panX == 0f && GliderRadarView.panY == 0f) {
            haveFrozen = false;
            return;
        }
        // The snapshot is the view's own position at the last capture. The sticky values below are
        // the centre the panned view is showing, read from the view.
        snapMyLat = liveMyLat;
        snapMyLon = liveMyLon;
        snapHeading = liveHeading;
        GliderRadarView rv = (GliderRadarView) viewRef.get();   // the map centre the pan shows
        stickyLat = rv.getRadarLat();
        stickyLon = rv.getRadarLon();
        haveFrozen = true;
        stickyMs = System.currentTimeMillis();
    }

    /**
     * Called from start and on every tick until getInstance succeeds. It needs appCtx, so it does
     * nothing until start or a touch has supplied a context.
     */
    private static void warmAirportOverlay() {
        if (aovWarmed) return;
        Context ctx = appCtx;
        if (ctx == null) return;
        try {
            Class<?> c = Class.forName("com.calbevex.compassdot.horizon.AirportOverlayView");
            Method m = c.getMethod("getInstance", Context.class);
            m.invoke(null, ctx);
            aovWarmed = true;
        } catch (Throwable ignored) {}
    }

    /**
     * lat and lon on OgnGlider are optional. Without them, prunePeriodic removes gliders by age
     * only.
     */
    private static void initOgnReflect() {
        if (otReflectInited || otReflectFailed) return;
        try {
            otCls = Class.forName("com.calbevex.compassdot.horizon.OgnTracker");
            otInstanceField = otCls.getDeclaredField("instance");
            otInstanceField.setAccessible(true);
            otGlidersField = otCls.getDeclaredField("gliders");
            otGlidersField.setAccessible(true);
            Class<?> og = Class.forName("com.calbevex.compassdot.horizon.OgnGlider");
            ogLastUpdateMsField = og.getDeclaredField("lastUpdateMs");
            ogLastUpdateMsField.setAccessible(true);
            try { ogLatField = og.getDeclaredField("lat"); ogLatField.setAccessible(true); } catch (NoSuchFieldException e) { ogLatField = null; }
            try { ogLonField = og.getDeclaredField("lon"); ogLonField.setAccessible(true); } catch (NoSuchFieldException e) { ogLonField = null; }
            otReflectInited = true;
        } catch (Throwable t) {
            otReflectFailed = true;
        }
    }

    /**
     * Haversine distance is 2R·asin(√a), so the diameter is used directly as the multiplier.
     */
    private static final double EARTH_DIAMETER_MI = 7917.5226;

    /**
     * Example: two points one degree of latitude apart on the same meridian give dLat ≈ 0.017453
     * and a ≈ 7.615e-5, so √a ≈ 0.0087265. Multiplied by 7917.52, that is about 69.1 miles.
     */
    private static double haversineMi(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Rounding can push √a slightly above 1, where asin would return NaN; the clamp prevents
        // that.
        return EARTH_DIAMETER_MI * Math.asin(Math.min(1.0, Math.sqrt(a)));
    }

    /** Drops gliders not updated for 10 minutes or farther than twice the radar range. */
    private static void prunePeriodic() {
        long now = System.currentTimeMillis();
        if (now - lastPruneMs < PRUNE_INTERVAL_MS) return;
        // The timestamp is stored before any reflection, so a failed or empty prune still waits a
        // full interval before the next attempt.
        lastPruneMs = now;

        if (!otReflectInited && !otReflectFailed) initOgnReflect();
        if (!otReflectInited) return;
        try {
            Object inst = otInstanceField.get(null);
            if (inst == null) return;
            Object gObj = otGlidersField.get(inst);
            // Removing entries through a ConcurrentHashMap iterator is supported and does not
            // throw ConcurrentModificationException while the tracker writes concurrently.
            if (!(gObj instanceof ConcurrentHashMap)) return;
            @SuppressWarnings("unchecked")
            ConcurrentHashMap<Object, Object> gliders = (ConcurrentHashMap<Object, Object>) gObj;

            View v = viewRef.get();
            // A radius of 0 turns off the distance filter, leaving only the age check.
            double myLat = Double.NaN, myLon = Double.NaN, radiusMi = 0;
            if (v != null && poseReflectInited && ogLatField != null && ogLonField != null) {
                try {
                    myLat = fMyLat.getDouble(v);
                    myLon = fMyLon.getDouble(v);
                    // While frozen, the filter centres on the sticky pan centre rather than the
                    // view's own position, which the tick keeps overwriting with the snapshot.
                    if (haveFrozen) { myLat = stickyLat; myLon = stickyLon; }   // the centre shown while panned
                    int rangeMi = (fRangeMi != null) ? fRangeMi.getInt(v) : 0;
                    // Example: rangeMi 25 gives a 50-mile radius. A rangeMi of 0 or below, or a
                    // missing field, turns the distance filter off.
                    radiusMi = rangeMi > 0 ? (double) rangeMi * 2.0 : 0.0;
                } catch (Throwable ignored) {}
            }
            final long TIMEOUT_MS = 600_000L;
            Iterator<Map.Entry<Object, Object>> it = gliders.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<Object, Object> e = it.next();
                Object g = e.getValue();
                if (g == null) { it.remove(); continue; }
                long lastMs = ogLastUpdateMsField.getLong(g);
                // Ages are measured against System.currentTimeMillis. A glider last updated 11
                // minutes ago has an age of 660000 ms, which exceeds the limit, so it is removed.
                if (now - lastMs > TIMEOUT_MS) { it.remove(); continue; }
                if (radiusMi > 0 && !Double.isNaN(myLat) && !Double.isNaN(myLon)) {
                    try {
                        double gLat = ogLatField.getDouble(g);
                        double gLon = ogLonField.getDouble(g);
                        // If a glider's lat or lon cannot be read, the exception is swallowed and
                        // the glider is kept.
                        if (haversineMi(myLat, myLon, gLat, gLon) > radiusMi) it.remove();
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
    }

    /**
     * Runs on the main looper, so the reflective writes into the view happen on the UI thread.
     * Each step is wrapped separately so a failure cannot skip the repost at the end.
     */
    private static final Runnable TICK = new Runnable() {
        @Override public void run() {
            try {
                // Cleared on every tick, so any id set elsewhere stays in place for at most one
                // tick interval.
                if (GliderRadarView.keepOnMapId != null) GliderRadarView.keepOnMapId = null;
            } catch (Throwable ignored) {}

            if (haveFrozen) {
                // Once the pan is back at zero, the freeze ends without restoring anything; the
                // view then keeps whatever position it next computes.
                if (GliderRadarView.panX == 0f && GliderRadarView.panY == 0f) {
                    haveFrozen = false;
                } else {
                    View v = viewRef.get();
                    if (v != null) {
                        try {
                            if (!poseReflectInited && !poseReflectFailed) initPoseReflect(v);
                            if (poseReflectInited) {
                                // Rewritten on every tick, so any position update the view makes
                                // while panned is overwritten within one interval.
                                fMyLat.setDouble(v, snapMyLat);
                                fMyLon.setDouble(v, snapMyLon);
                                if (fMyHeadingDeg != null) fMyHeadingDeg.setFloat(v, snapHeading);

                                // The OgnTracker fields are looked up again on every tick rather
                                // than cached. If a lookup throws, the override clear is skipped,
                                // but the snapshot writes above have already been applied.
                                Class<?> ot = Class.forName("com.calbevex.compassdot.horizon.OgnTracker");
                                Field fi = ot.getDeclaredField("instance");
                                fi.setAccessible(true);
                                Object inst = fi.get(null);
                                if (inst != null) {
                                    Field fOLat = ot.getDeclaredField("overrideLat");
                                    Field fOLon = ot.getDeclaredField("overrideLon");
                                    fOLat.setAccessible(true);
                                    fOLon.setAccessible(true);
                                    fOLat.setDouble(inst, Double.NaN);
                                    fOLon.setDouble(inst, Double.NaN);
                                }
                            }
                        } catch (Throwable ignored) {}
                    }
                }
            }

            // Retry the AirportOverlayView warm-up until it succeeds.
            try { warmAirportOverlay(); } catch (Throwable ignored) {}

            // Periodic OGN glider prune.
            try { prunePeriodic(); } catch (Throwable ignored) {}

            // Reposts itself last. Once started, the loop continues for as long as the main looper
            // runs.
            try { if (ui != null) ui.postDelayed(this, TICK_MS); } catch (Throwable ignored) {}
        }
    };
}
