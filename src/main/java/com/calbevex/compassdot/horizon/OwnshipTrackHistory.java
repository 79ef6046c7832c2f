package com.calbevex.compassdot.horizon;

import java.util.ArrayDeque;

/**
 * The own glider's recent track: one point per pose update (time, position, raw roll), the last
 * {@link #MAX_POINTS} kept.
 */
public final class OwnshipTrackHistory {

    static final int MAX_POINTS = 3600;

    private static final OwnshipTrackHistory INSTANCE = new OwnshipTrackHistory();

    /** {tMs, lat, lon, rollDeg} per point, oldest first. */
    private final ArrayDeque<double[]> points = new ArrayDeque<>();

    private OwnshipTrackHistory() {}

    public static OwnshipTrackHistory getInstance() {
        return INSTANCE;
    }

    /**
     * synchronized guards the deque, which is not thread-safe on its own.
     */
    public synchronized void record(long tMs, double lat, double lon, float rollDeg) {
        // A point without a position is skipped rather than stored.
        if (Double.isNaN(lat) || Double.isNaN(lon)) return;
        // Time is kept as a double next to the coordinates; millisecond epoch times fit exactly in
        // a double.
        points.addLast(new double[]{tMs, lat, lon, rollDeg});
        while (points.size() > MAX_POINTS) points.removeFirst();
    }
}
