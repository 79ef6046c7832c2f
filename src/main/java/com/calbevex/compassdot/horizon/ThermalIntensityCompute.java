package com.calbevex.compassdot.horizon;

/**
 * Pure-function thermal-intensity compute (no Horizon dependency, no rotation, no UI).
 * Produces, from a {@link ThermalIntensityFetch.Result}, the 11×33 grids:
 *
 *   ti[11][33]   — environment T minus surface-based lapse T (°F) at hour×alt
 *   uKn[11][33]  — wind east component (knots)
 *   vKn[11][33]  — wind north component (knots)
 *   lclFt[11]    — surface LCL (surface_T - surface_Td) × 228 ft (°F)
 *   topFt[11]    — thermal-top altitude from the ti profile, capped by LCL
 *
 * Hours are sliced to 10:00–20:00 LOCAL of the target forecast date, the date being
 * "today" if the forecast-local hour ≤ 20, otherwise "tomorrow" (or dayOffset days ahead).
 * Altitudes are 0, 250, 500, …, 8000 ft = 33 slices.
 */
public final class ThermalIntensityCompute {

    /** Hours rendered, local time of target day. */
    public static final int HOUR_START_LOCAL = 10;
    public static final int HOUR_END_LOCAL   = 20;
    /** Vertical slices: 0, 250, … 8000 ft. */
    public static final int ALT_STEP_FT      = 250;
    public static final int ALT_MAX_FT       = 8000;

    private ThermalIntensityCompute() {}

    /** Output grid. Indexing: [hourIdx][altIdx] for ti/uKn/vKn; [hourIdx] for the 1-D
     *  arrays. Hour axis = local hours from {@link #HOUR_START_LOCAL}..{@link #HOUR_END_LOCAL}.
     *  Alt axis = (0, 250, ..., 8000 ft). */
    public static final class Grid {
        public int[] hoursLocal;     // length 11
        public int[] altsFt;         // length 33
        public double[][] ti;        // °F; environment minus lapse
        public double[][] uKn;       // east wind knots
        public double[][] vKn;       // north wind knots
        public double[] lclFt;       // per-hour LCL feet
        public double[] topFt;       // per-hour thermal top feet
        public double[] tSfcF;       // surface T °F
        public double[] tdSfcF;      // surface Td °F
        public String dateLabel;     // "YYYY-MM-DD" target local date
        public String nextDateLabel; // "YYYY-MM-DD" target local date + 1
        public int dayOffset;        // target forecast day offset (0=today)
        public double elevationFt;   // ground elevation MSL
        public String tz;            // IANA timezone the hours are LOCAL to
    }

    public static Grid compute(ThermalIntensityFetch.Result fc) {
        return compute(fc, 0);
    }

    public static Grid compute(ThermalIntensityFetch.Result fc, int targetDayOffset) {
        if (fc == null || fc.times == null || fc.times.length == 0)
            throw new RuntimeException("empty forecast");
        // A negative offset is clamped to 0, meaning "today".
        int dayOffset = targetDayOffset < 0 ? 0 : targetDayOffset;

        // 1) Determine target forecast date in fc.timezone.
        java.util.Calendar now = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone(fc.timezone));
        int nowHour = now.get(java.util.Calendar.HOUR_OF_DAY);
        // Only the automatic "today" case rolls forward, and only from 21:00 on; at 20:59 the
        // target is still today. An explicit positive offset is added as given, with no hour
        // check.
        if (dayOffset == 0 && nowHour > HOUR_END_LOCAL) {
            // After 20:00 local today → switch to tomorrow's date.
            now.add(java.util.Calendar.DAY_OF_MONTH, 1);
        } else if (dayOffset > 0) {
            now.add(java.util.Calendar.DAY_OF_MONTH, dayOffset);
        }
        String targetDate = String.format(java.util.Locale.US, "%04d-%02d-%02d",
                now.get(java.util.Calendar.YEAR),
                now.get(java.util.Calendar.MONTH) + 1,
                now.get(java.util.Calendar.DAY_OF_MONTH));
        // Clone so that advancing to the next day leaves the target date in `now` unchanged.
        java.util.Calendar tomorrow = (java.util.Calendar) now.clone();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        String nextDate = String.format(java.util.Locale.US, "%04d-%02d-%02d",
                tomorrow.get(java.util.Calendar.YEAR),
                tomorrow.get(java.util.Calendar.MONTH) + 1,
                tomorrow.get(java.util.Calendar.DAY_OF_MONTH));

        // 2) Find indices for the 11 target hours.
        //    Open-Meteo's hourly 'time' strings are in fc.timezone local already.
        int H = 11;
        int[] hourIdx = new int[H];
        for (int i = 0; i < H; i++) hourIdx[i] = -1;
        for (int i = 0; i < fc.times.length; i++) {
            String ts = fc.times[i];
            // Needs "YYYY-MM-DDTHH" at least: the first 10 characters must equal targetDate and
            // characters 11–12 hold the hour. Shorter or non-matching strings are skipped.
            if (ts.length() < 13 || !ts.regionMatches(0, targetDate, 0, 10)) continue;
            int hh;
            try { hh = Integer.parseInt(ts.substring(11, 13)); } catch (Throwable t) { continue; }
            if (hh >= HOUR_START_LOCAL && hh <= HOUR_END_LOCAL) {
                // If the same hour appears twice for the target date, the later sample wins.
                hourIdx[hh - HOUR_START_LOCAL] = i;
            }
        }
        // 3) Fallback: if the target date has no 10:00 sample, take the first sample of
        //    each hour 10..20 from any date.
        if (hourIdx[0] < 0) {
            for (int i = 0; i < fc.times.length; i++) {
                String ts = fc.times[i];
                if (ts.length() < 13) continue;
                int hh;
                try { hh = Integer.parseInt(ts.substring(11, 13)); } catch (Throwable t) { continue; }
                if (hh >= HOUR_START_LOCAL && hh <= HOUR_END_LOCAL) {
                    int idx = hh - HOUR_START_LOCAL;
                    if (hourIdx[idx] < 0) hourIdx[idx] = i;
                }
                if (hourIdx[H-1] >= 0) break;
            }
        }

        Grid g = new Grid();
        g.hoursLocal = new int[H];
        // 8000 / 250 + 1 = 33. The grid includes both ends, 0 ft and 8000 ft.
        g.altsFt = new int[ALT_MAX_FT / ALT_STEP_FT + 1]; // 0..8000 inclusive at 250 step → 33
        g.ti = new double[H][g.altsFt.length];
        g.uKn = new double[H][g.altsFt.length];
        g.vKn = new double[H][g.altsFt.length];
        g.lclFt = new double[H];
        g.topFt = new double[H];
        g.tSfcF = new double[H];
        g.tdSfcF = new double[H];
        g.dateLabel = targetDate;
        g.nextDateLabel = nextDate;
        g.dayOffset = dayOffset;
        // Ground elevation in feet MSL, e.g. 1000 m / 0.3048 ≈ 3281 ft. The level heights stay in
        // metres MSL; the altitude axis is feet above this ground.
        g.elevationFt = fc.elevationM / 0.3048;
        g.tz = fc.timezone;

        for (int i = 0; i < H; i++) g.hoursLocal[i] = HOUR_START_LOCAL + i;
        for (int i = 0; i < g.altsFt.length; i++) g.altsFt[i] = i * ALT_STEP_FT;

        // Reusable per-hour profile arrays sized for ThermalIntensityFetch LEVELS.
        final int nLev = ThermalIntensityFetch.LEVELS.length;
        double[] gphAsc = new double[nLev];
        double[] tLevAsc = new double[nLev];
        double[] uLevAsc = new double[nLev];
        double[] vLevAsc = new double[nLev];

        for (int ih = 0; ih < H; ih++) {
            int idx = hourIdx[ih];
            if (idx < 0) idx = Math.max(0, ih); // safety
            double tSurfF = valueAt(fc.t2mF, idx);
            double tdSurfF = valueAt(fc.td2mF, idx);
            g.tSfcF[ih] = tSurfF;
            g.tdSfcF[ih] = tdSurfF;
            // LCL gate ft AGL: 228 × (T−Td) °F (125 m per °C, as on the Skew-T page)
            double lclAGL = Double.NaN;
            double dw = tSurfF - tdSurfF;
            // 228 ft per °F of dew-point spread, e.g. 80 °F / 60 °F gives 20 × 228 = 4557 ft. A
            // NaN or negative spread gives 0, which turns off the LCL cap below.
            if (Double.isFinite(dw) && dw >= 0) lclAGL = 125.0 * 3.28084 / 1.8 * dw;
            else lclAGL = 0; // saturated surface → LCL ~ ground
            g.lclFt[ih] = lclAGL;

            // Pull the level profile for this hour, sort ascending by geopotential height.
            int n = 0;
            for (int L = 0; L < nLev; L++) {
                double gph = valueAt(fc.gphLevM[L], idx);
                double t = valueAt(fc.tLevF[L], idx);
                double ws = valueAt(fc.wsLevKn[L], idx);
                double wd = valueAt(fc.wdLevDeg[L], idx);
                // A level missing height or temperature is dropped, so n can be less than nLev. A
                // level with missing wind is kept with u = v = 0.
                if (!Double.isFinite(gph) || !Double.isFinite(t)) continue;
                double u = 0, vv = 0;
                if (Double.isFinite(ws) && Double.isFinite(wd)) {
                    double rad = wd * Math.PI / 180.0;
                    // Wind direction is the direction the wind blows from, so the vector is
                    // negated. For example, 270° (from the west) at 10 kn gives u = +10 (toward
                    // east), v ≈ 0.
                    u = -ws * Math.sin(rad);
                    vv = -ws * Math.cos(rad);
                }
                // Insert sorted by gph ascending.
                int j = n;
                // Insertion sort keeps gphAsc ascending even if levels arrive out of height order.
                // An equal height goes after the existing entry.
                while (j > 0 && gphAsc[j-1] > gph) {
                    gphAsc[j] = gphAsc[j-1];
                    tLevAsc[j] = tLevAsc[j-1];
                    uLevAsc[j] = uLevAsc[j-1];
                    vLevAsc[j] = vLevAsc[j-1];
                    j--;
                }
                gphAsc[j] = gph;
                tLevAsc[j] = t;
                // The u (East kn) and v (North kn) components.
                uLevAsc[j] = u;
                vLevAsc[j] = vv;
                n++;
            }
            // Per alt step, linear-interp temperature + u/v in geopotential height.
            boolean thermalTopSet = false;
            double thermalTopFt = Double.NaN;
            for (int ai = 0; ai < g.altsFt.length; ai++) {
                double altFtThis = g.altsFt[ai];
                // The grid altitude is above ground, but level heights are MSL. Adding the
                // elevation in metres puts both on one scale.
                double altMThis = fc.elevationM + altFtThis * 0.3048;
                // The reference parcel cools 5.4 °F per 1000 ft, e.g. 2000 ft AGL is 10.8 °F below
                // the surface temperature. Negative ti means the environment is colder than the
                // parcel.
                double tLapseF = tSurfF - (altFtThis / 1000.0) * 5.4;
                double tAtAlt, uAtAlt, vAtAlt;
                double[] interp = interp(gphAsc, tLevAsc, uLevAsc, vLevAsc, n, altMThis);
                tAtAlt = interp[0]; uAtAlt = interp[1]; vAtAlt = interp[2];
                double tiVal;
                if (Double.isFinite(tAtAlt) && Double.isFinite(tLapseF)) {
                    tiVal = tAtAlt - tLapseF; // °F
                } else tiVal = Double.NaN;
                g.ti[ih][ai] = tiVal;
                g.uKn[ih][ai] = uAtAlt;
                g.vKn[ih][ai] = vAtAlt;

                // Only the first non-negative ti above the surface counts. If the surface level is
                // already non-negative, it never sets the top here.
                if (!thermalTopSet && Double.isFinite(tiVal) && tiVal >= 0 && ai > 0) {
                    double prev = g.ti[ih][ai-1];
                    if (Double.isFinite(prev) && prev < 0) {
                        // Linear interp between ai-1 (<0) and ai (≥0) for zero-crossing altitude.
                        double a = g.altsFt[ai-1];
                        double b = g.altsFt[ai];
                        // Zero crossing, e.g. prev = -2, ti = 1: frac = 2/3, so the top is a + 167
                        // ft.
                        double frac = (-prev) / (tiVal - prev);
                        thermalTopFt = a + frac * (b - a);
                    } else {
                        thermalTopFt = g.altsFt[ai];
                    }
                    thermalTopSet = true;
                }
            }
            // With no crossing, the top defaults to the 8000 ft ceiling.
            if (!thermalTopSet) thermalTopFt = ALT_MAX_FT;
            // Cap by LCL.
            if (g.lclFt[ih] > 0 && g.lclFt[ih] < thermalTopFt) thermalTopFt = g.lclFt[ih];
            g.topFt[ih] = thermalTopFt;
        }
        // Weight ti by surface heating, sun elevation and recent rain; recomputes topFt.
        applyDiurnalWeighting(g, fc.latDeg, fc.lonDeg, fc.utcOffsetSec, hourIdx, fc.precipMm);
        return g;
    }

    /**
     * Relative solar heating per rendered hour: squared sine of the sun's elevation,
     * normalized so the day's peak is 1. The day of year comes from {@code g.dateLabel}
     * (day 172 if it cannot be parsed); solar time uses longitude, UTC offset and an
     * equation-of-time approximation.
     */
    private static double[] solarEnvelope(Grid g, double latDeg, double lonDeg, int utcOffsetSec) {
        final int H = g.hoursLocal.length;
        double[] envelope = new double[H];
        int dayOfYear = 172;
        try {
            int year = Integer.parseInt(g.dateLabel.substring(0, 4));
            int month = Integer.parseInt(g.dateLabel.substring(5, 7));
            int day = Integer.parseInt(g.dateLabel.substring(8, 10));
            java.util.Calendar cal = java.util.Calendar.getInstance();
            cal.clear();
            cal.set(year, month - 1, day);
            dayOfYear = cal.get(java.util.Calendar.DAY_OF_YEAR);
        } catch (Throwable ignored) {}
        final double LAT_RAD = Math.toRadians(latDeg);
        // Day 81 is used as the equinox reference, so declination is zero there and peaks near day
        // 172.
        dayOfYear -= 81;
        double yearAngle = dayOfYear * 2 * Math.PI / 365.0;
        double declRad = Math.toRadians(23.44) * Math.sin(yearAngle);
        // Minutes between clock time and solar time: longitude vs. zone meridian + equation of time.
        double offsetMin = (lonDeg - utcOffsetSec / 3600.0 * 15.0) * 4.0
                + (Math.sin(2.0 * yearAngle) * 9.87 - Math.cos(yearAngle) * 7.53 - Math.sin(yearAngle) * 1.5);
        double peak = 0.0;
        for (int i = 0; i < H; i++) {
            // Hour angle is 15° per hour from solar noon. Elevation below the horizon is clamped
            // to 0, so night hours weigh 0.
            double lhaRad = Math.toRadians((g.hoursLocal[i] + offsetMin / 60.0 - 12.0) * 15.0);
            double sinElev = Math.max(0.0,
                    Math.sin(LAT_RAD) * Math.sin(declRad) + Math.cos(LAT_RAD) * Math.cos(declRad) * Math.cos(lhaRad));
            double w = sinElev * sinElev;
            envelope[i] = w;
            if (w > peak) peak = w;
        }
        // If every hour is dark, the envelope stays all zeros and no division by 0 occurs.
        if (peak > 0.0) {
            for (int i = 0; i < H; i++) envelope[i] /= peak;
        }
        return envelope;
    }

    /**
     * Apply diurnal weighting to {@code g.ti}: negative ti values are multiplied by a
     * per-hour weight built from surface temperature, the solar envelope and recent
     * precipitation. topFt is then recomputed from the weighted profile (LCL unchanged).
     */
    private static void applyDiurnalWeighting(Grid g, double latDeg, double lonDeg,
                                               int utcOffsetSec, int[] hourIdx,
                                               double[] precipMm) {
        final int H = g.hoursLocal.length;
        if (H == 0) return;

        // Step 1 — Tm is the warmest surface T among the rendered hours.
        int tmIdx = 0; double tm = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < H; i++) {
            double t = g.tSfcF[i];
            if (Double.isFinite(t) && t > tm) { tm = t; tmIdx = i; }
        }
        if (!Double.isFinite(tm)) return; // no usable sample — leave g raw
        // Tdm: prefer Td at the Tm-hour.
        double tdm = g.tdSfcF[tmIdx];
        if (!Double.isFinite(tdm)) {
            // Fall back to min Td across hours.
            tdm = Double.POSITIVE_INFINITY;
            for (int i = 0; i < H; i++) {
                if (Double.isFinite(g.tdSfcF[i]) && g.tdSfcF[i] < tdm) tdm = g.tdSfcF[i];
            }
            // If Td is unusable everywhere, 30 °F is used as the dew point.
            if (!Double.isFinite(tdm)) tdm = 30;
        }
        // damp_floor is a fixed fraction of the way from Tdm to Tm.
        double DAMP_FRAC = 0.5;
        // Example: Tm = 90, Tdm = 50 gives damp_floor = 70 and range = 20. A surface T of 80 then
        // gives a heat weight of 0.5.
        double damp_floor = tdm + DAMP_FRAC * (tm - tdm);
        double range = tm - damp_floor;
        // Keeps the weight division finite when Tm and Tdm are almost equal.
        if (range < 1.0) range = 1.0; // safety

        // Step 2 — heat weight in [0, 1] from surface T above damp_floor.
        double[] weight = new double[H];
        double prevWeight = 0.0;
        for (int i = 0; i < H; i++) {
            double t = g.tSfcF[i];
            double w;
            if (!Double.isFinite(t)) {
                w = 0.0;
            } else {
                w = (t - damp_floor) / range;
                if (w < 0.0) w = 0.0;
                if (w > 1.0) w = 1.0;
            }
            // After the Tm hour the weight decays by at most 15% per hour.
            if (i > tmIdx) w = Math.max(w, prevWeight * 0.85);
            prevWeight = w;
            weight[i] = w;
        }
        double[] solar = solarEnvelope(g, latDeg, lonDeg, utcOffsetSec);
        for (int i = 0; i < H; i++) weight[i] *= solar[i];
        double[] precipMask = precipShrinkMask(hourIdx, precipMm, H, solar);
        for (int i = 0; i < H; i++) weight[i] *= precipMask[i];

        // Step 3 — scale negative ti by the weight and recompute topFt.
        for (int i = 0; i < H; i++) {
            double w = weight[i];
            for (int ai = 0; ai < g.altsFt.length; ai++) {
                double t = g.ti[i][ai];
                if (Double.isFinite(t) && t < 0) {
                    // Only negative ti is scaled. A weight of 0 turns it into 0, so that hour
                    // reads as a surface-based top (0 ft, see below).
                    g.ti[i][ai] = t * w;
                }
            }
            // Scan ascending for the first crossing from ti < 0 to ti ≥ 0.
            double topVal = ALT_MAX_FT;
            boolean found = false;
            for (int ai = 1; ai < g.altsFt.length; ai++) {
                double a = g.ti[i][ai];
                double b = g.ti[i][ai - 1];
                // Index ai-1 is below ai here, so b is the lower value. The crossing is
                // interpolated between the two at a fixed 250 ft step.
                if (Double.isFinite(a) && Double.isFinite(b) && b < 0 && a >= 0) {
                    double frac = (-b) / (a - b);
                    topVal = g.altsFt[ai - 1] + frac * ALT_STEP_FT;
                    found = true;
                    break;
                }
            }
            // A profile already non-negative at the surface with no crossing gets a top of 0. A
            // NaN surface value keeps the 8000 ft default.
            if (!found && g.ti[i][0] >= 0) topVal = 0;
            if (g.lclFt[i] > 0 && g.lclFt[i] < topVal) topVal = g.lclFt[i];
            g.topFt[i] = topVal;
        }
    }

    /**
     * Per-hour multiplier in [0, 1] that ramps in after the first sunlit hour and out
     * before the last one. Ramp lengths (minutes) depend on how many hours back the last
     * precipitation above 0.2 mm was; the more recent the rain, the longer the ramps.
     */
    private static double[] precipShrinkMask(int[] hourIdx, double[] precipMm, int H, double[] solar) {
        double[] mask = new double[H];
        for (int i = 0; i < H; i++) mask[i] = 1.0;
        // No precipitation or index data means no ramping: every hour keeps 1.0.
        if (precipMm == null || hourIdx == null) return mask;

        int firstSun = -1;
        for (int i = 0; i < H; i++) {
            if (solar[i] > 0.0) { firstSun = i; break; }
        }
        int lastSun = -1;
        for (int i = H - 1; i >= 0; i--) {
            if (solar[i] > 0.0) { lastSun = i; break; }
        }
        // Ramps need at least two distinct sunlit hours. Otherwise the mask stays all 1.0.
        if (firstSun < 0 || lastSun < 0 || lastSun <= firstSun) return mask;

        for (int ih = 0; ih < H; ih++) {
            int midx = hourIdx[ih];
            if (midx < 0) continue;
            // Hours back to the last sample with precipitation > 0.2 mm.
            double backH = Double.POSITIVE_INFINITY;
            // The search includes the current sample, so rain in this hour gives backH = 0. Only
            // samples at or before this hour count; past_days in the request supplies the earlier
            // ones.
            for (int p = Math.min(midx, precipMm.length - 1); p >= 0; p--) {
                if (Double.isFinite(precipMm[p]) && precipMm[p] > 0.2) {
                    backH = midx - p;
                    break;
                }
            }
            double ramp_first = 15, ramp_last = 12;
            if      (backH <  2)  { ramp_first = 60; ramp_last = 40; }
            else if (backH <  4)  { ramp_first = 50; ramp_last = 30; }
            else if (backH <  6)  { ramp_first = 40; ramp_last = 20; }
            else if (backH <  8)  { ramp_first = 30; ramp_last = 15; }
            else if (backH < 12)  { ramp_first = 20; }
            else if (backH < 16)  { ramp_last  = 10; }
            else                  { ramp_first = 0;  ramp_last = 0; }
            double m = 1.0;
            if (ramp_first > 0) {
                // Ramps are at most 60 min and hours are 60 min apart. So the first sunlit hour
                // gets 0, and the next gets 60/ramp ≥ 1, which means no reduction. Hours before
                // firstSun give a negative rise, clamped to 0.
                double rise = (ih - firstSun) * 60.0 / ramp_first;
                if (rise < 1.0) m = Math.max(0.0, rise);
            }
            if (ramp_last > 0) {
                // Same rule at the end of the day: lastSun and later hours go to 0. The stricter
                // of the rise and fall limits wins.
                double fall = (lastSun - ih) * 60.0 / ramp_last;
                if (fall < 1.0) {
                    double fallClamped = Math.max(0.0, fall);
                    if (fallClamped < m) m = fallClamped;
                }
            }
            mask[ih] = m;
        }
        return mask;
    }

    /**
     * Linear interpolation of temperature and u/v in geopotential height.
     * Below the lowest level the temperature is extrapolated with the lowest slope;
     * above the highest level the top values are returned.
     * @return {T, u, v} at {@code altM}
     */
    private static double[] interp(double[] gphAsc, double[] TAsc, double[] uAsc, double[] vAsc, int n, double altM) {
        // With no levels, temperature is NaN, which makes ti NaN at every altitude. Wind is 0.
        if (n == 0) return new double[] { Double.NaN, 0, 0 };
        if (n == 1) return new double[] { TAsc[0], uAsc[0], vAsc[0] };
        // Below the lowest level, temperature follows the slope of the lowest two levels. Wind is
        // held at the lowest level's value.
        if (altM <= gphAsc[0]) {
            double slope = (TAsc[1] - TAsc[0]) / (gphAsc[1] - gphAsc[0]);
            double tAt = TAsc[0] + slope * (altM - gphAsc[0]);
            return new double[] { tAt, uAsc[0], vAsc[0] };
        }
        if (altM >= gphAsc[n-1]) {
            return new double[] { TAsc[n-1], uAsc[n-1], vAsc[n-1] };
        }
        for (int i = 1; i < n; i++) {
            if (altM <= gphAsc[i]) {
                double frac = (altM - gphAsc[i-1]) / (gphAsc[i] - gphAsc[i-1]);
                double tAt = TAsc[i-1] + frac * (TAsc[i] - TAsc[i-1]);
                double uAt = uAsc[i-1] + frac * (uAsc[i] - uAsc[i-1]);
                double vAt = vAsc[i-1] + frac * (vAsc[i] - vAsc[i-1]);
                return new double[] { tAt, uAt, vAt };
            }
        }
        return new double[] { TAsc[n-1], uAsc[n-1], vAsc[n-1] };
    }

    private static double valueAt(double[] arr, int idx) {
        // Out-of-range indices and missing arrays read as NaN, so callers treat them like missing
        // data.
        if (arr == null || idx < 0 || idx >= arr.length) return Double.NaN;
        return arr[idx];
    }
}
