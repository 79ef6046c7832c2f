/*
 * Draws a filled yellow ball whose position is the centre of the drawing area shifted by the last
 * point passed to update. layout must run before draw, because it sets the centre and the ball
 * radius from the given width and height.
 */
package com.calbevex.compassdot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;

public class AccelerometerDrawer implements ViewDrawer<PointF> {

    private float xPos = 0f;
    private float yPos = 0f;

    private int radius = 0;
    private int innerCircleRadius = 0;
    private int outerCircleRadius = 0;
    private final Paint ballPaint;
    private final Point center;
    private Path path;

    public AccelerometerDrawer(Context context) {
        ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        ballPaint.setStyle(Paint.Style.FILL);
        ballPaint.setColor(Color.YELLOW);

        center = new Point(0, 0);
    }

    @Override
    public void layout(int width, int height) {
        // The ball radius scales with width; for example, a width of 700 gives a radius of 50
        // pixels.
        radius = width / 14;
        center.set(width / 2, height / 2);
        outerCircleRadius = (int) ((width / 3f) - width * .02f);
        innerCircleRadius = (outerCircleRadius / 5);
    }

    @Override
    public void draw(Canvas canvas) {
        // The x offset is subtracted and the y offset is added, so a positive x moves the ball
        // left and a positive y moves it down.
        canvas.drawCircle(center.x - xPos, center.y + yPos, radius, ballPaint);
    }

    @Override
    public void update(PointF value) {
        xPos = value.x;
        yPos = value.y;
    }
}
