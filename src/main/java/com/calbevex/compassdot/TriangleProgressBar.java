/*
 * Shows a satellite count as a filled trapezoid that widens toward the bottom, divided by seven
 * horizontal rules. setProgress turns the count into sevenths. onDraw clips the shape to that
 * fraction of the height, measured from the top, so each extra satellite reveals one more band
 * downward. setReversed only swaps the fill between green and red.
 */
package com.calbevex.compassdot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

public class TriangleProgressBar extends View {
    private Paint paint;
    private Paint linePaint;
    private Path trianglePath;
    private float progress = 0f;

    public TriangleProgressBar(Context context) {
        super(context);
        init();
    }

    public TriangleProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TriangleProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GREEN);
        paint.setStyle(Paint.Style.FILL);

        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setColor(Color.DKGRAY);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setStrokeWidth(3);

        trianglePath = new Path();
    }

    public void setReversed(boolean isReversed) {
        if (isReversed) {
            paint.setColor(Color.RED);
        } else {
            paint.setColor(Color.GREEN);
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Zero progress draws nothing at all, not even the rules.
        if (progress == 0) {
            return;
        }

        int width = getWidth();
        int height = getHeight();

        trianglePath.reset();
        // The top edge sits at 10% of the height and spans 20% to 80% of the width, while the
        // bottom edge spans the full width.
        float topY = height * 0.1f;
        float topLeftX = width * 0.2f;
        float topRightX = width * 0.8f;
        trianglePath.moveTo(topLeftX, topY);
        trianglePath.lineTo(0, height);
        trianglePath.lineTo(width, height);
        trianglePath.lineTo(topRightX, topY);
        trianglePath.close();

        canvas.save();

        float clipHeight = height * progress;
        // The clip also hides rules below the filled part, so only the rules inside the fill are
        // visible.
        canvas.clipRect(0, 0, width, clipHeight);

        canvas.drawPath(trianglePath, paint);

        // Draw 7 equidistant lines
        for (int i = 1; i <= 7; i++) {
            float lineY = height * i / 7f;

            float leftX, rightX;
            if (lineY <= topY) {
                leftX = topLeftX;
                rightX = topRightX;
            } else {
                // t is how far down the slanted sides the rule lies, and each end is interpolated
                // between the top and bottom corners. For a 700x700 view, rule 4 at y=400 gives t
                // of about 0.524, a left x of about 66.7 and a right x of about 633.3.
                float t = (lineY - topY) / (height - topY);
                leftX = topLeftX - t * topLeftX;
                rightX = topRightX + t * (width - topRightX);
            }
            canvas.drawLine(leftX, lineY, rightX, lineY, linePaint);
        }

        canvas.restore();
    }

    public void setProgress(double numSats) {
        // Each threshold sits just below a whole number, so 5.995 already counts as six, while 4.5
        // gives 4/7.
        if (numSats > 6.99) {
            progress = 1f;
        } else if (numSats > 5.99) {
            progress = 6f / 7f;
        } else if (numSats > 4.99) {
            progress = 5f / 7f;
        } else if (numSats > 3.99) {
            progress = 4f / 7f;
        } else if (numSats > 2.99) {
            progress = 3f / 7f;
        } else if (numSats > 1.99) {
            progress = 2f / 7f;
        } else if (numSats >= 0.3) {
            progress = 1f / 7f;
        } else {
            progress = 0f;
        }
        invalidate();
    }
}
