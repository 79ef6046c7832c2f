package com.calbevex.compassdot;

import android.graphics.Canvas;

/**
 * Interface for drawing on the instruments view with a Canvas.
 *
 * {@link #layout(int width, int height)} receives the size of the drawn area.
 */
public interface ViewDrawer<T> {
    /**
     * Called to render one frame onto the given canvas; the drawn area is the one last passed to
     * layout.
     */
    void draw(Canvas canvas);
    void update(T data);
    void layout(int width, int height);
}
