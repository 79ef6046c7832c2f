package com.calbevex.compassdot.horizon;

import android.location.Location;

import com.calbevex.compassdot.EventBusMSG;
import com.calbevex.compassdot.GPSApplication;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

/**
 * Own-ship thermals. The app's GPS fixes are kept as a track, like an OGN glider's history, each
 * point with its climb since the previous fix. After each scan of {@link ThermalMarkerService} the
 * track's climbs are found by the same rule as the other gliders' (runs of points climbing faster
 * than 1.5 kn, at least 4 s and 80 m long, QTP at the run's midpoint, drifted with the wind) and
 * merged into the published markers: within 1000 yd of a marker the newer one wins when they are
 * more than 2 min apart, otherwise the stronger climb.
 */
final class OwnThermalScan {

    /**
     * 1.5 kn in ft/min: 1 kn is about 101.27 ft/min, so runs must climb faster than about 151.9
     * ft/min.
     */
    private static final double LIFT_MIN_FPM = 1.5 * 101.2685914;
    /**
     * 1000 yd in metres.
     */
    private static final double DEDUPE_M = 914.4;
    private static final long DEDUPE_NEWER_WINS_MS = 120_000L;
    /** Metres per second to feet per minute. */
    private static final double FPM_PER_MPS = 196.850394;

    /** The own track, as a glider's history. */
    private static final OgnGlider OWN = new OgnGlider();
    private static volatile boolean listening = false;
    private static long lastTs = 0L;
    private static double lastAltM = Double.NaN;

    private OwnThermalScan() {}

    /** Takes the app's GPS fixes off the EventBus into the own track. */
    public static final class FixRecorder {
        @Subscribe
        public void onEvent(EventBusMSG.MessageEvent event) {
            if (event.currentEvent != EventBusMSG.UPDATE_FIX) return;
            Location loc = GPSApplication.getInstance().getCurrentLocationExtended().getLocation();
            if (loc == null || !loc.hasAltitude()) return;
            long now = System.currentTimeMillis();
            double alt = loc.getAltitude();
            // Drops a fix in the same or an earlier millisecond as the last one, which would also
            // divide by zero below. lastTs starts at 0, so the first fix passes.
            if (now <= lastTs) return;
            // The first fix has no previous altitude, so its climb is 0. Example: 10 m up in 2 s
            // is 5 m/s, about 984 ft/min.
            float climb = Double.isNaN(lastAltM) ? 0f
                    : (float) ((alt - lastAltM) / ((now - lastTs) / 1000.0) * FPM_PER_MPS);
            lastTs = now;
            lastAltM = alt;
            OWN.altM = (float) alt;
            OWN.pushHistory(now, loc.getLatitude(), loc.getLongitude(), climb);
        }
    }

    static void scanAndMerge() {
        if (!listening) {
            // The recorder is registered on the first scan, so the own track only starts then and
            // that first scan finds nothing.
            listening = true;
            EventBus.getDefault().register(new FixRecorder());
        }
        OgnGlider.TrackPoint[] hist = OWN.historySnapshot();
        ArrayList<ThermalMarkerService.BingoMarker> own = new ArrayList<ThermalMarkerService.BingoMarker>();
        int segStart = -1, segEnd = -1;
        // k runs one past the end so that a run reaching the last point is still closed and
        // scored.
        for (int k = 0; k <= hist.length; k++) {
            if (k < hist.length && hist[k].climbFpm > LIFT_MIN_FPM) {
                if (segStart == -1) segStart = k;
                segEnd = k;
                continue;
            }
            // A run needs at least two points. finishSegment may still reject it by returning
            // null.
            if (segStart != -1 && segEnd > segStart) {
                ThermalMarkerService.BingoMarker m = ThermalMarkerService.finishSegment(OWN, hist, segStart, segEnd);
                if (m != null) own.add(m);
            }
            segStart = -1; segEnd = -1;
        }
        // With no own climbs the published markers are left as they are.
        if (own.isEmpty()) return;

        ArrayList<ThermalMarkerService.BingoMarker> merged = new ArrayList<ThermalMarkerService.BingoMarker>();
        for (ThermalMarkerService.BingoMarker b : ThermalMarkerService.currentMarkers) merged.add(b);
        for (ThermalMarkerService.BingoMarker a : own) {
            boolean dropped = false;
            for (int j = 0; j < merged.size(); j++) {
                ThermalMarkerService.BingoMarker b = merged.get(j);
                if (ThermalMarkerService.haversineM(a.qtpLat, a.qtpLon, b.qtpLat, b.qtpLon) >= DEDUPE_M) continue;
                // More than 2 min apart, the newer marker wins; otherwise the stronger climb.
                // Either way the own marker is not also appended.
                if (Math.abs(a.ts - b.ts) > DEDUPE_NEWER_WINS_MS ? a.ts > b.ts : a.liftFpm > b.liftFpm) {
                    merged.set(j, a);
                }
                dropped = true;
                // Only the first existing marker within 1000 yd is compared; others nearby stay.
                break;
            }
            if (!dropped) merged.add(a);
        }
        // A new array is published, so readers holding the old one keep a consistent set.
        ThermalMarkerService.currentMarkers = merged.toArray(new ThermalMarkerService.BingoMarker[0]);
    }
}
