package com.calbevex.compassdot.horizon;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Map;

/**
 * Last load limit of the OGN feed, run by MapMaintenanceTick once RangeAutoLimiter has reached
 * stage 3 (still more than its threshold of gliders at the smallest filter radius): drops every
 * OGN target that is not a glider (aircraft type '1'). FLARM targets stay.
 */
public final class OgnTypeFilter {

    private static Field fInstance, fGliders;

    private OgnTypeFilter() {}

    public static void apply() {
        try {
            // fInstance is set before fGliders, so a non-null fGliders means both fields are
            // cached and the reflection lookup runs only once.
            if (fGliders == null) {
                Class<?> c = Class.forName("com.calbevex.compassdot.horizon.OgnTracker");
                Field f = c.getDeclaredField("instance"); f.setAccessible(true); fInstance = f;
                f = c.getDeclaredField("gliders"); f.setAccessible(true); fGliders = f;
            }
            // instance is a static field, hence the null receiver. With no tracker yet there is
            // nothing to filter.
            Object inst = fInstance.get(null);
            if (inst == null) return;
            // Removing through the values iterator drops the whole map entry.
            Iterator<?> it = ((Map<?, ?>) fGliders.get(inst)).values().iterator();
            while (it.hasNext()) {
                OgnGlider g = (OgnGlider) it.next();
                // Only OGN-sourced targets ('O') are filtered; targets from any other source stay
                // whatever their type.
                if (g.source == 'O' && g.aircraftType != '1') it.remove();
            }
        } catch (Throwable ignored) {}
    }
}
