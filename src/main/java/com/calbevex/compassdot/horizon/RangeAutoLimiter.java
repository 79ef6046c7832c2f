/*
 * Steps the OGN filter radius down while the tracked glider count stays high. Each observe() call
 * reads the size of OgnTracker's static instance's gliders map by reflection. While the count
 * exceeds 70, stage 0 calls OgnFilterRadius.setMiles(100), stage 1 calls setMiles(70) once more
 * than 30 s have passed, and stage 2 moves to stage 3 after a further 30 s, after which nothing
 * changes. This class never resets the stage.
 */
package com.calbevex.compassdot.horizon;

import java.lang.reflect.Field;
import java.util.Map;

public final class RangeAutoLimiter {

    private static final int THRESHOLD = 70;
    private static final int STAGE1_MI = 100;
    private static final int STAGE2_MI = 70;

    private static final long DWELL_MS = 30_000L;

    private static int stage = 0;
    private static long stage1AppliedAt = 0;
    private static long stage2AppliedAt = 0;

    private static Field fGliders;

    private RangeAutoLimiter() {}

    public static int observe() {
        try {
            int count = gliderCount();
            int s = stage;
            if (s == 3) return count;
            // A count at or below 70 leaves the stage and timestamps alone, so the 30 s dwell
            // keeps counting from when the stage was applied. For example, 80 gliders at t=0 gives
            // stage 1, and 75 at t=31 s gives stage 2.
            if (count <= THRESHOLD) return count;

            long now = System.currentTimeMillis();
            if (s == 0) {
                OgnFilterRadius.setMiles(STAGE1_MI);
                stage = 1;
                stage1AppliedAt = now;
            } else if (s == 1 && (now - stage1AppliedAt) > DWELL_MS) {
                OgnFilterRadius.setMiles(STAGE2_MI);
                stage = 2;
                stage2AppliedAt = now;
            } else if (s == 2 && (now - stage2AppliedAt) > DWELL_MS) {
                stage = 3;
            }
            return count;
        } catch (Throwable ignored) {
            // -1 means the count could not be read, which is distinct from 0 when the field does
            // not hold a Map.
            return -1;
        }
    }

    public static int currentStage() {
        return stage;
    }

    private static int gliderCount() throws Exception {
        Class<?> c = Class.forName("com.calbevex.compassdot.horizon.OgnTracker");
        // The gliders Field is looked up once and cached, while the instance Field is looked up
        // again on every call.
        if (fGliders == null) {
            fGliders = c.getDeclaredField("gliders");
            fGliders.setAccessible(true);
        }
        Field fInstance = c.getDeclaredField("instance");
        fInstance.setAccessible(true);
        Object m = fGliders.get(fInstance.get(null));
        if (!(m instanceof Map)) return 0;
        return ((Map<?, ?>) m).size();
    }
}
