package com.calbevex.compassdot.horizon;

import java.util.ArrayDeque;

public class OgnGlider {
    public char source = 'O';     // source of the fix; 'O' = OGN
    public long lastFlarmMs = 0;  // wall-clock ms of last received FLARM packet; 0 = never
    public String id;
    public String cn;
    public String reg;
    public String model;
    public String customName;
    public double lat;
    public double lon;
    public float altM;
    public float courseDeg;
    public float speedKts;
    public float climbFpm;
    public char aircraftType;        // APRS aircraft-type field
    public char addrType;
    public float rotDegSec;          // OGN turn-rate field (deg/sec); signed
    public long firstSeenMs;         // wall-clock ms when first indexed this session
    public long lastUpdateMs;

    /**
     * altM is left mutable and starts as NaN when no altitude is given.
     */
    public static final class TrackPoint {
        public final long ts;
        public final double lat;
        public final double lon;
        public final float climbFpm;
        public float altM;
        public TrackPoint(long ts, double lat, double lon, float climbFpm) {
            this.ts = ts; this.lat = lat; this.lon = lon; this.climbFpm = climbFpm;
            this.altM = Float.NaN;
        }
        public TrackPoint(long ts, double lat, double lon, float climbFpm, float altM) {
            this.ts = ts; this.lat = lat; this.lon = lon; this.climbFpm = climbFpm;
            this.altM = altM;
        }
    }
    private final ArrayDeque<TrackPoint> history = new ArrayDeque<>();

    // Long-history ring for the OGN trail, kept separate from `history`.
    // Bounded to the last 10 hours and at most 3600 points.
    private final ArrayDeque<TrackPoint> longHistory = new ArrayDeque<>();
    public static final int  TRAIL_MAX_POINTS   = 120;
    public static final long TRAIL_WINDOW_MS    = 300_000L;
    public static final long STALE_DROP_MS      = 60L * 60L * 1000L; // 60 min
    public static final long MAX_EXTRAPOLATE_MS = 120_000L;  // dead-reckon up to 2 minutes

    /**
     * Dead-reckons from the last fix along courseDeg at speedKts. Returns {lat, lon, alt}, or null
     * once the fix is older than MAX_EXTRAPOLATE_MS. A future or equal timestamp returns the fix
     * unchanged.
     */
    public double[] extrapolatedPos(long nowMs) {
        synchronized(this) {
            double lat = this.lat;
            double lon = this.lon;
            float altM = this.altM;
            float courseDeg = this.courseDeg;
            float speedKts = this.speedKts;
            float climbFpm = this.climbFpm;
            long lastUpdateMs = this.lastUpdateMs;
            long ageMs = nowMs - lastUpdateMs;
            if(ageMs <= 0) return new double[]{ lat, lon, altM };
            if(ageMs > MAX_EXTRAPOLATE_MS) return null;

            double dtSec = ageMs / 1000.0;
            // 0.5144 converts knots to m/s. Example: 60 kt for 10 s is about 308.6 m.
            double distM = speedKts * 0.5144 * dtSec;
            double brgRad = Math.toRadians(courseDeg);
            double dNorthM = distM * Math.cos(brgRad);
            double dEastM  = distM * Math.sin(brgRad);
            double latRad = Math.toRadians(lat);
            double cosLat = Math.cos(latRad);
            // Clamping cosLat keeps the longitude step finite near the poles.
            if(cosLat < 0.01) cosLat = 0.01;

            double exLat = lat + dNorthM / 111_320.0;
            double exLon = lon + dEastM  / (111_320.0 * cosLat);
            // climbFpm converted to m/s drives the altitude change.
            double exAltM   = altM + climbFpm * 0.00508 * dtSec;
            return new double[]{ exLat, exLon, exAltM };
        }
    }


    /**
     * Each point stores the glider's current altM, so altM should be set before this call.
     */
    public synchronized void pushHistory(long ts, double lat, double lon, float cf) {
        history.addLast(new TrackPoint(ts, lat, lon, cf, altM));
        // working window = liveTrailMin * 60 fixes
        long cutoff = ts - TrackedGliders.cachedTrailMinutes * 60 * 1000;
        while(true){
            TrackPoint head = history.peekFirst();
            if(head == null) break;
            // Entries are trimmed from the head only, so ts is assumed to be non-decreasing.
            // Out-of-order points stay put until they reach the head.
            if(head.ts < cutoff || history.size() > TrackedGliders.cachedTrailMinutes * 60) history.removeFirst();
            else break;
        }
        // Mirror into the long buffer: last 10 hours, at most 3600 points.
        longHistory.addLast(new TrackPoint(ts, lat, lon, cf, altM));
        // 36_000_000 ms = 10 h. The time trim runs first, then the 3600-point cap.
        long longCutoff = ts - 36_000_000L;
        while(true){
            TrackPoint hh = longHistory.peekFirst();
            if(hh == null || hh.ts >= longCutoff) break;
            longHistory.removeFirst();
        }
        while(longHistory.size() > 3600) longHistory.removeFirst();
    }

    public synchronized TrackPoint[] historySnapshot() {
        return history.toArray(new TrackPoint[0]);
    }

    /** Returns a snapshot of the long trail, oldest first. */
    public synchronized TrackPoint[] longHistorySnapshot() {
        TrackPoint[] out = new TrackPoint[longHistory.size()];
        out = longHistory.toArray(out);
        return out;
    }


    public synchronized float recentAvgClimbFpm(long windowMs) {
        long cutoff = System.currentTimeMillis() - windowMs;
        float sum = 0f;
        int count = 0;
        for ( TrackPoint trackPoint : history) {
            if (trackPoint.ts >= cutoff) { sum += trackPoint.climbFpm; count++; }
        }
        // With no samples in the window, the current instantaneous climb rate is returned instead.
        return (count > 0) ? (sum / count) : climbFpm;
    }

    /**
     * Display label, in this order:
     *   1) runtime customName
     *   2) persisted rename from OgnRenameStore (keyed by id)
     *   3) cn
     *   4) reg
     *   5) first 3 chars of id, or the full id when shorter, or "???"
     */
    public String label() {
        if (customName != null && customName.length() > 0) return customName;
        // Persisted rename
        String persisted = id != null ? OgnRenameStore.get(id) : null;
        if (persisted != null && persisted.length() > 0) return persisted;
        if (cn != null && cn.length() >0) return cn;
        if(reg != null && reg.length()>0) return reg;
        // Falls back to a 3-char id prefix when no name, cn or reg is set. A shorter id is
        // returned whole.
        if(id != null && id.length() >= 3) return id.substring(0,3);
        return (id != null ? id : "???");        
    }
}
