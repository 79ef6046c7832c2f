/*
 * Draws a small orange spiral marker at a point given to setCenter, rotated about the view's
 * centre by the angle last given to updateDegree. The stored point stays unrotated, and each
 * onDraw rotates it afresh. Changing the degree therefore swings the marker around the view centre
 * without altering the stored point. reset hides the marker until setCenter is called again.
 */
package com.calbevex.compassdot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class SpiralView extends View {
    private Paint spiralPaint;
    private float centerX;
    private float centerY;
    private float currentDegree = 0f;
    /**
     * Stays false until setCenter runs, so nothing is drawn before a point has been given.
     */
    private boolean isVisible = false;

    public SpiralView(Context context) {
        super(context);
        init();
    }

    public SpiralView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpiralView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        spiralPaint = new Paint();
        spiralPaint.setColor(getContext().getResources().getColor(android.R.color.holo_orange_light));
        spiralPaint.setStyle(Paint.Style.STROKE);
        spiralPaint.setStrokeWidth(2.0f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (isVisible) {
            float[] correctCoordinates = rotateCoordinates(centerX, centerY, currentDegree);
            drawSpiral(canvas, correctCoordinates[0], correctCoordinates[1]);
        }
    }

    private void drawSpiral(Canvas canvas, float centerX, float centerY) {
        Path path = new Path();
        path.moveTo(centerX, centerY);
        float step = 1.0f;
        float radius = 0;
        // Steps of 40 degrees from 0 to 1000 give 26 points. The radius grows 1 px per point and
        // ends at 26 px after about 2.8 turns.
        for (int angle = 0; angle <= 1000; angle += 40) {
            float angleRadians = (float) Math.toRadians(angle);
            radius += step;
            float x = (float) (centerX + radius * Math.cos(angleRadians));
            float y = (float) (centerY + radius * Math.sin(angleRadians));
            path.lineTo(x, y);
        }
        canvas.drawPath(path, spiralPaint);
    }

    private float[] rotateCoordinates(float x, float y, float degrees) {
        float[] rotatedCoordinates = new float[2];

        // Integer division happens before the float conversion, so an odd width of 201 gives a
        // centre of 100.
        float centerX = this.getWidth() / 2;
        float centerY = this.getHeight() / 2;

        float radians = (float) Math.toRadians(degrees);

        x -= centerX;
        y -= centerY;

        // This is a standard 2D rotation about the view centre. Because the screen y axis points
        // down, positive degrees turn clockwise on screen. In a 200x200 view, point (150,100) at
        // 90 degrees becomes (100,150).
        float rotatedX = (float) (x * Math.cos(radians) - y * Math.sin(radians));
        float rotatedY = (float) (x * Math.sin(radians) + y * Math.cos(radians));

        x = rotatedX + centerX;
        y = rotatedY + centerY;

        rotatedCoordinates[0] = x;
        rotatedCoordinates[1] = y;

        return rotatedCoordinates;
    }

    public void updateDegree(float degree) {
        currentDegree = degree;
        invalidate();
    }

    public void setCenter(float x, float y) {
        this.centerX = x;
        this.centerY = y;
        this.isVisible = true;
        invalidate();
    }

    public void reset() {
        this.isVisible = false;
        invalidate();
    }


}
