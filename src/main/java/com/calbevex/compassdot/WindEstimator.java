package com.calbevex.compassdot;

import android.location.Location;

/**
 * Estimates wind direction and speed from GPS ground track alone, using the
 * "360° no-wind maneuver" algorithm.
 *
 * <p>A full circle of heading changes has zero net airspeed change in still air,
 * so the GPS ground-speed drift after completing a circle equals the wind vector
 * (airspeed assumed constant — small errors cancel over 360° of heading).
 *
 * <h3>Algorithm</h3>
 * <ol>
 *   <li>Accumulate each GPS sample's speed+bearing as vector components (VE, VN).</li>
 *   <li>Accumulate heading deltas (handling 0°/360° wraparound).</li>
 *   <li>When accumulated |ΔheadingAcc| ≥ 360° and at least 8 samples are collected:
 *     <ul>
 *       <li>Compute wind = −(sum of ground vectors) / sample count.</li>
 *       <li>Reset accumulators for the next circle.</li>
 *     </ul>
 *   </li>
 * </ol>
 *
 */
public class WindEstimator {

    // ─── Accumulators for the current circle ─────────────────────────────────
    public float sumVE_f;       // Σ speed * sin(bearing in f32 - fast)
    public float sumVN_f;       // Σ speed * cos(bearing in f32 - fast)
    public int   sumCount;      // samples since last threshold crossing
    private static final int CIRC_MAX_SAMPLES = 240;

    public float circAcc;            // signed; sign = turn direction, |circAcc| vs threshold
    public float circAccAtLastWind;  // circAcc snapshot at the last wind computation or accumulator reset

    // ─── Previous sample (for heading delta) ─────────────────────────────────
    public float lastTrack;     // GPS bearing (degrees) from previous sample
    public boolean hasLastTrack;
    public long lastWindCalcTime;

    // ─── Phone-tilt artefact detection ───────────────────────────────────────
    // circleTime0/circleTime1 = GPS times of the last two circle completions.
    // checkBankDiscard uses GPS timestamps for dt.
    // On discard, the current wind estimate is preserved; only wind accumulation
    // and the rolling circle-time slots are cleared so the next turn is integrated
    // from a clean slate.
    // Bank-angle. lastBearingTimeMs is updated unconditionally on every bearing
    // sample for dt. lowBankStartMs records when phoneBankDeg first dropped below
    // 20°; if it stays below for > 4 s, the accumulation is reset.
    public float    phoneBankDeg;
    public long     lastBearingTimeMs;
    public long     lowBankStartMs;
    public long     circleTime0;   // GPS time of second-to-last circle completion (ms); 0 = none
    public long     circleTime1;   // GPS time of last circle completion (ms); 0 = none

    // ─── Compass (rotation vector) heading ───────────────────────────────────
    public float compassHeading;
    public boolean hasCompassHeading;
    // ─── GPS health counters (for diagnostics) ───────────────────────────────
    public int   gpsFixCount;
    public long  lastFixTime;

    // ─── Current best estimates ───────────────────────────────────────────────
    public boolean haveWind;
    private boolean haveWindStart;   // set once a wind estimate has been produced
    private int   circlesSinceWindStart;
    private long  lastRefinementTime;    // GPS timestamp of last wind computation
    public float windFromDeg;    // direction wind blows FROM (degrees)
    public float windSpeedKn;

    public boolean justUpdated;
    public WindEstimator(){
        reset();
    }
    //
    // Tracks how long the phone bank angle stays below 20° between bearing samples
    // at most 5 s apart; after more than 4 s of low bank the circle accumulation is
    // discarded.
    //
    private boolean checkBankDiscard(float dTrackDeg, float vGsMps, long currTimeMs) {
        long prevMs = lastBearingTimeMs;
        lastBearingTimeMs = currTimeMs;
        // A first sample, a gap over 5 s or a non-increasing timestamp only records the time and
        // never starts or extends a low-bank period.
        if (prevMs == 0 || currTimeMs - prevMs > 5000 || currTimeMs - prevMs <= 0) return false;

        if (phoneBankDeg < 20.0f) {
            // Zero marks no low-bank period in progress, so the first low sample starts the timer
            // and the next ones compare against it.
            if (lowBankStartMs == 0) lowBankStartMs = currTimeMs;
            else if (currTimeMs - lowBankStartMs > 4000) {
                // Sustained low bank: reset the circle accumulation so no stale
                // samples carry into the next turn.
                sumVE_f = sumVN_f = 0; sumCount = 0;
                // Clearing hasLastTrack makes the next fix re-seed the track instead of adding a
                // heading delta across the discarded span.
                circAcc = circAccAtLastWind = 0; hasLastTrack = false;
                circleTime0 = circleTime1 = 0; lowBankStartMs = 0;
                return true;
            }
        } else {
            // Any sample at 20° bank or more ends the low-bank period, so only an unbroken run
            // over 4 s discards.
            lowBankStartMs = 0;
        }

        return false;
    }

    public String getDebugString() {
        return "ws=" + haveWindStart + " w=" + haveWind + " c=" + ((int)(Math.abs(headingAccumulator)/360f))
                + " h=" + Math.round(compassHeading)
                + " n=" + bufFill + " nb=" + bearingMissCount + " fix=" + gpsFixCount
                + " ok=" + bearingOkCount + " sm=" + sumCount;
    }
    private static final long WIND_TIMEOUT_MS = 120_000L; // GPS-time

    /**
     * Returns the update flag once and clears it, so each new estimate is reported to a single
     * caller.
     */
    public boolean consumeUpdate() {
        boolean was = justUpdated;
        justUpdated = false;
        return was;
    }


    public int bearingMissCount, bearingOkCount;

    public void onLocation(Location loc) {
        if (loc == null) return;
        gpsFixCount++;
        long fixTimeMs = loc.getTime();
        long prevFixTime = lastFixTime;
        lastFixTime = fixTimeMs;
        // A fix more than 5 s after the previous one re-seeds the track, so a turn across the gap
        // is not summed as one heading delta.
        if (prevFixTime != 0 && fixTimeMs - prevFixTime > 5000L){
            hasLastTrack = false;
        }
        if (!loc.hasSpeed()) { bearingMissCount++; return; }
        if (!loc.hasBearing()) { bearingMissCount++; return; }
        float speedMps = loc.getSpeed();
        // Below 0.3 m/s the GPS bearing is not used; the sample is skipped without touching
        // lastTrack or the sums.
        if (speedMps < 0.3f) return;
        float track = loc.getBearing();
        bearingOkCount++;

        if (!hasLastTrack) {
            lastTrack = track;
            hasLastTrack = true;
            // The seeding sample contributes no vector and starts a fresh circle with empty sums.
            sumCount = 0; sumVE_f = 0; sumVN_f = 0;
            circAcc = 0; circAccAtLastWind = 0;
            return;
        }

        // Wraps the change into [-180, 180], e.g. 350° to 10° gives +20 rather than -340, so the
        // sign follows the turn direction.
        float delta = track - lastTrack;
        while (delta >  180f) delta -= 360f;
        while (delta < -180f) delta += 360f;
        circAcc += delta;
        lastTrack = track;

        // ── Phone-tilt artefact: detect phone orientation discontinuity ────────
        if (checkBankDiscard(delta, speedMps, fixTimeMs)) return;

        // Bearing is clockwise from north, so sin gives the east component and cos the north, in
        // m/s.
        double rad = (double) track * (Math.PI / 180.0);
        float sE = (float) (Math.sin(rad) * speedMps);
        float sN = (float) (Math.cos(rad) * speedMps);
        sumVE_f += sE;
        sumVN_f += sN;
        sumCount++;

        // Caps the accumulator at CIRC_MAX_SAMPLES samples to prevent drift
        // over very long legs.
        if (sumCount > CIRC_MAX_SAMPLES) {
            // Moving the snapshot to the current circAcc means the next 360° is counted from here,
            // not from the dropped samples.
            sumVE_f = sumVN_f = 0; sumCount = 0; circAccAtLastWind = circAcc;
            return;
        }
        // Measured from the last snapshot so each circle needs a fresh 360° of either sign,
        // however far circAcc has already run.
        if (Math.abs(circAcc - circAccAtLastWind) < 360) return;

        if (sumCount < 8) return;

        // Mean ground velocity over the circle; speed values in m/s.
        float mE = sumVE_f / sumCount;
        float mN = sumVN_f / sumCount;

        // 1.94384 converts m/s to knots, e.g. a 5 m/s mean is 9.7 kn.
        windSpeedKn = (float) (Math.sqrt(mE*mE + mN*mN) * 1.94384);
        double fromDeg = Math.toDegrees(Math.atan2(mE, mN));
        // atan2(E, N) gives the direction the drift goes toward; adding 180 turns it into the
        // direction the wind comes from, and the loop lifts a negative remainder into [0, 360).
        fromDeg = (fromDeg + 180) % 360;
        while (fromDeg < 0) fromDeg += 360;
        windFromDeg = (float) fromDeg;
        long gpsTime = loc.getTime();
        long prevCircleTime = circleTime1;
        circleTime0 = prevCircleTime;
        circleTime1 = gpsTime;
        // Only a circle finished within 120 s of the previous one flags an update; the first
        // circle after a reset sets haveWind but not justUpdated.
        justUpdated = prevCircleTime != 0 && (gpsTime - prevCircleTime) <= WIND_TIMEOUT_MS;
        haveWind = true;
        haveWindStart = true;
        lastWindCalcTime = gpsTime;
        lastRefinementTime = gpsTime; // time of last circle
        // Reset for next revolution
        circAccAtLastWind = circAcc;
        sumVE_f = sumVN_f = 0; sumCount = 0;
    }


    public void reset() {
        // GPS circle accumulators
        sumVE_f = sumVN_f = 0; sumCount = 0;
        circAcc = circAccAtLastWind = lastTrack = 0;
        hasLastTrack = false; lastWindCalcTime = 0;
        circleTime0 = circleTime1 = 0;
        lastBearingTimeMs = lowBankStartMs = 0;

        // Compass / heading tracking
        lastSampleHeading = 0; lastSampleTime = 0;
        headingAccumulator = 0; lastCircleTime = 0;
        // Blind-start
        haveWindStart = false; windStartTime = 0; circlesSinceWindStart = 0; lastRefinementTime = 0;
        // Wind estimate
        haveWind = false; justUpdated = false; windFromDeg = 0; windSpeedKn = 0;
        bearingMissCount = bearingOkCount = 0;
        // GPS health
        gpsFixCount = 0; lastFixTime = 0;

        // One-element buffers; bufIdx and bufFill restart at zero with them.
        bufLat     = new double[1];
        bufLon     = new double[1];
        bufTime    = new long[1];
        bufCompass = new float[1];
        bufAcc     = new float[1];
        bufIdx = 0;
        bufFill = 0;
    }
    public void setCompassHeading(float deg) {
        compassHeading = deg;
        hasCompassHeading = true;
    }
    public void setPhoneBank(float deg) { phoneBankDeg = deg; }

    // ── Blind-start: haversine + GPS-drift wind estimate ────────────────────
    private long   windStartTime;
    private float headingAccumulator;
    private long  lastCircleTime;

    // ── Compass heading sampling ──────────────────────────────────────────────
    private float lastSampleHeading;
    private long  lastSampleTime;

    // ── Sample buffers (bufFill is shown in the debug string) ─────────────────
    public double[] bufLat;
    public double[] bufLon;
    public long[]   bufTime;
    public float[]  bufCompass;
    public float[]  bufAcc;
    public int      bufIdx;
    public int      bufFill;
    private double windStartLat, windStartLon;

    private float windStartHeading;

    private void computeWind(double endLat, double endLon, long nowMs) {
        // Haversine distance and bearing of the ground track during the circle
        double lat1 = Math.toRadians(windStartLat), lat2 = Math.toRadians(endLat);
        double dLon = Math.toRadians(endLon - windStartLon);
        double dLat = lat2 - lat1;
        double a = Math.sin(dLat/2)*Math.sin(dLat/2) + Math.cos(lat1)*Math.cos(lat2)*Math.sin(dLon/2)*Math.sin(dLon/2);
        // Haversine with a 6371 km earth radius, giving metres between the start and end fixes.
        double distM = 2 * 6371000.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
        // Initial bearing from start to end, normalised to [0, 360).
        double trackBr = (Math.toDegrees(Math.atan2(
                Math.sin(dLon)*Math.cos(lat2),
                Math.cos(lat1)*Math.sin(lat2) - Math.sin(lat1)*Math.cos(lat2)*Math.cos(dLon)
        )) + 360) % 360;

        long elapsedMs = nowMs - windStartTime;
        // Spans of 500 ms or less leave the estimate unchanged, which also stops division by a
        // zero or negative time.
        if (elapsedMs <= 500) return;
        double elapsedSec = elapsedMs / 1000.0;
        if (elapsedSec <= 0) return;
        double wKn = (distM / elapsedSec) * 1.94384;
        // The drift travels downwind, so the wind comes from the opposite bearing, e.g. drift
        // toward 90° gives wind from 270°.
        double windFrom = (trackBr + 180) % 360;
        windFromDeg  = (float) windFrom;
        windSpeedKn  = (float) wKn;
        haveWind     = true;
        justUpdated  = true;
        lastRefinementTime = nowMs;
    }
}
