/*
 * Path subclass that also copies each moveTo and lineTo point into public arrays, so callers can
 * read the vertices back as xs[0..count) and ys[0..count).
 */
package com.calbevex.compassdot.horizon;

import android.graphics.Path;

/** Records the vertices passed to moveTo/lineTo, up to a fixed limit. */
public class CapturingPath extends Path {
    /**
     * After 512 points the path still grows, but further vertices are not recorded. Curves, close
     * and relative moves are never recorded.
     */
    private static final int MAX_PTS = 512;
    public final float[] xs = new float[MAX_PTS];
    public final float[] ys = new float[MAX_PTS];
    public int count = 0;

    /**
     * Only count is cleared. The arrays keep their old values beyond the new count.
     */
    @Override public void reset() { super.reset(); count = 0; }
    @Override public void moveTo(float x, float y) {
        super.moveTo(x, y);
        if (count < MAX_PTS) { xs[count]=x; ys[count]=y; count++; }
    }
    @Override public void lineTo(float x, float y) {
        super.lineTo(x, y);
        if (count < MAX_PTS) { xs[count]=x; ys[count]=y; count++; }
    }
}
