/*
 * Draws a green arrow from a start point toward an end point that is rotated about the start by
 * the current degree. The arrow stays hidden until setEndPoint is called, and reset hides it
 * again. updateDegree turns the arrow on each redraw without changing the stored points.
 */
package com.calbevex.compassdot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class ArrowView extends View {
    private float startX, startY;
    private float endX, endY;
    private float currentDegree = 0;
    private Paint arrowPaint;
    /**
     * This flag stays false until setEndPoint is called, so onDraw draws nothing before then.
     */
    private boolean isVisible = false;

    public ArrowView(Context context) {
        super(context);
        init();
    }

    public ArrowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArrowView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        arrowPaint = new Paint();
        arrowPaint.setColor(getContext().getResources().getColor(android.R.color.holo_green_dark));
        arrowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        arrowPaint.setStrokeWidth(10f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isVisible) {
            // Rotate the coordinates based on the current degree
            float[] rotatedEnd = rotateCoordinates(startX, startY, endX, endY, currentDegree);

            // Draw the arrow
            drawArrow(canvas, startX, startY, rotatedEnd[0], rotatedEnd[1]);
        }
    }

    private void drawArrow(Canvas canvas, float fromX, float fromY, float toX, float toY) {
        float arrowSize = 40f;
        float arrowAngle = (float) Math.toRadians(40);
        float angle = (float) Math.atan2(toY - fromY, toX - fromX);

        // Shorten the line so it ends before the arrowhead tip
        float lineShorteningFactor = 5f;
        // The shaft stops 5 plus half the 10-pixel stroke, that is 10 pixels, short of the tip.
        // This keeps the thick line from showing past the arrowhead point.
        float lineEndX = toX - (lineShorteningFactor + arrowPaint.getStrokeWidth() / 2) * (float) Math.cos(angle);
        float lineEndY = toY - (lineShorteningFactor + arrowPaint.getStrokeWidth() / 2) * (float) Math.sin(angle);

        // Draw the shortened line
        canvas.drawLine(fromX, fromY, lineEndX, lineEndY, arrowPaint);

        // Create a path for the arrowhead
        Path arrowPath = new Path();
        arrowPath.moveTo(toX, toY);
        // The two back corners of the head lie 40 pixels behind the tip at ±40° from the shaft
        // direction, and closing the path gives a filled triangle.
        arrowPath.lineTo(toX - (float) Math.cos(angle - arrowAngle) * arrowSize,
                toY - (float) Math.sin(angle - arrowAngle) * arrowSize);
        arrowPath.lineTo(toX - (float) Math.cos(angle + arrowAngle) * arrowSize,
                toY - (float) Math.sin(angle + arrowAngle) * arrowSize);
        arrowPath.close();

        // Draw the arrowhead
        canvas.drawPath(arrowPath, arrowPaint);
    }

    private float[] rotateCoordinates(float centerX, float centerY, float x, float y, float degree) {
        float[] rotatedPoint = new float[2];
        // Because screen y grows downward, a positive degree turns the point clockwise on screen.
        // For example, start (0,0), end (100,0) and 90° give (0,100), straight below the start.
        float theta = (float) Math.toRadians(degree);

        // Translate to origin
        float translatedX = x - centerX;
        float translatedY = y - centerY;

        // Apply rotation
        float rotatedX = (float) (translatedX * Math.cos(theta) - translatedY * Math.sin(theta));
        float rotatedY = (float) (translatedX * Math.sin(theta) + translatedY * Math.cos(theta));

        // Translate back
        rotatedPoint[0] = rotatedX + centerX;
        rotatedPoint[1] = rotatedY + centerY;

        return rotatedPoint;
    }

    public void updateDegree(float degree) {
        this.currentDegree = degree;
        invalidate();
    }

    /**
     * This does not invalidate, so a new start point appears only on the next redraw.
     */
    public void setStartPoint(float x, float y) {
        this.startX = x;
        this.startY = y;
    }

    public void setEndPoint(float x, float y) {
        this.endX = x;
        this.endY = y;
        isVisible = true;
        invalidate();
    }

    /**
     * Only the arrow is hidden; the stored points and degree are kept for the next setEndPoint.
     */
    public void reset() {
        isVisible = false;
        invalidate();
    }

}
