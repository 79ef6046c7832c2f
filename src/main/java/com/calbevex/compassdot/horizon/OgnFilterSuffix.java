package com.calbevex.compassdot.horizon;

import android.content.Context;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * Builds the radius suffix for OGN #filter lines.
 *
 * The base radius "/<km>" of OgnFilterRadius is always emitted; when the device position is
 * more than 25 miles from the pan centre (PanGuard, else OgnTracker.overrideLat/Lon), an extra
 * " r/<devLat>/<devLon>/<km>" range around the device is appended.
 */
public final class OgnFilterSuffix {

    /** Earth radius in km. */
    private static final double R_KM  = 6371.0;
    /** 25 mi threshold expressed in km. */
    private static final double KM_25_MI = 40.2336;

    // Cached reflected handles into OgnTracker. Resolved on first call.
    private static volatile Field F_INST;
    /**
     * Set one by one after F_INST. A concurrent caller that sees F_INST non-null may still read
     * null here; the resulting exception is swallowed in build.
     */
    private static volatile Field F_MYLAT;
    private static volatile Field F_MYLON;
    private static volatile Field F_OVLAT;
    private static volatile Field F_OVLON;

    private OgnFilterSuffix() {}

    /**
     * @param ctx      any Context; when null only the base suffix is returned
     * @return         suffix starting with "/<km>"
     */
    public static String build(Context ctx) {
        // "/<km>" is always the first part, even when reflection or the distance check fails.
        StringBuilder sb = new StringBuilder();
        sb.append(OgnFilterRadius.getSlashKm());
        if (ctx == null) return sb.toString();
        try {
            appendDeviceDiscIfFar(sb);
        } catch (Throwable ignored) {}
        return sb.toString();
    }

    private static void appendDeviceDiscIfFar(StringBuilder sb) throws Exception {
        // Resolved once and then reused. If lookup throws partway, F_INST stays null and the
        // lookup is retried on the next call.
        if (F_INST == null) {
            Class<?> cls = Class.forName("com.calbevex.compassdot.horizon.OgnTracker");
            Field fInstance = cls.getDeclaredField("instance");
            fInstance.setAccessible(true);
            F_INST = fInstance;
            Field mLat = cls.getDeclaredField("myLat");
            mLat.setAccessible(true);
            F_MYLAT = mLat;
            Field mLon = cls.getDeclaredField("myLon");
            mLon.setAccessible(true);
            F_MYLON = mLon;
            Field oLat = cls.getDeclaredField("overrideLat");
            oLat.setAccessible(true);
            F_OVLAT = oLat;
            Field oLon = cls.getDeclaredField("overrideLon");
            oLon.setAccessible(true);
            F_OVLON = oLon;
        }
        Object inst = F_INST.get(null);
        // No tracker instance yet gives just the base suffix.
        if (inst == null) return;
        double dLat = F_MYLAT.getDouble(inst);
        double dLon = F_MYLON.getDouble(inst);
        // The pan centre PanGuard holds while the map is panned, else the tracker's override.
        double pLat = PanGuard.stickyOverrideLat(), pLon = PanGuard.stickyOverrideLon();
        double oLat = Double.isNaN(pLat) ? F_OVLAT.getDouble(inst) : pLat;
        double oLon = Double.isNaN(pLon) ? F_OVLON.getDouble(inst) : pLon;
        // (0,0) on either point is treated as unset, so no device disc is added.
        if ((dLat == 0.0 && dLon == 0.0) || (oLat == 0.0 && oLon == 0.0)) return;
        double distKm = haversineKm(dLat, dLon, oLat, oLon);
        if (distKm > KM_25_MI) {
            // Locale.US keeps '.' in the coordinates; a ',' would corrupt the filter syntax.
            sb.append(String.format(Locale.US,
                    " r/%.4f/%.4f%s", dLat, dLon, OgnFilterRadius.getSlashKm()));
        }
    }

    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                 + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
                 * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Great-circle distance on a sphere of radius R_KM. The atan2 form stays stable for
        // near-zero and antipodal separations.
        return R_KM * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
