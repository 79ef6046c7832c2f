/*
 * Draws a slip-skid style bar: a rounded horizontal band whose fill colour grades with deflection,
 * two fixed centre marks, and a ball moved sideways in proportion to the roll value. setValues is
 * the only input. It clamps and filters the value, picks the ball colour and requests a redraw.
 * onDraw then reads the stored roll and the size saved by onSizeChanged. When CdLock reports the
 * turn lock, the value is forced to zero, the centre marks are hidden and a text label is drawn
 * over the band.
 */
package com.calbevex.compassdot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.calbevex.compassdot.horizon.CdLock;

public class SlipSkidIndicatorView extends View {

    /**
     * Cached from onSizeChanged, and every drawing position is measured from the centre these
     * give.
     */
    private int width = 0;
    private int height = 0;
    Paint paintLine = new Paint(); // for lines
    private int ballColor = Color.LTGRAY;
    Paint bubblePaint = new Paint();
    Paint paint = new Paint();
    private float roll = 0.0f;
    Bitmap leftFoot;
    Bitmap rightFoot;
    private int greenColor;

    public SlipSkidIndicatorView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        bubblePaint.setColor(ballColor);
        paintLine.setStyle(Paint.Style.STROKE);
        paintLine.setColor(Color.LTGRAY);
        paintLine.setStrokeWidth(8);
        leftFoot = BitmapFactory.decodeResource(getResources(), R.drawable.left_foot);
        rightFoot = BitmapFactory.decodeResource(getResources(), R.drawable.right_foot);

        greenColor = context.getColor(R.color.activeButtonColor);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        height = h;
    }

    /**
     * Callback to draw views: this is a hot-path where you MUST AVOID allocations.
     */
    @Override
    protected void onDraw(final Canvas canvas) {
        // Zero alpha hides the centre marks for this frame. Alpha is set back to 255 after
        // drawing, so the shared line paint is left opaque for the next frame.
        if (CdLock.isTurnLockedFast()) {
            paintLine.setAlpha(0);
        }
        super.onDraw(canvas);
        drawRect(canvas);
        drawBubble(canvas);

        if (CdLock.isTurnLockedFast()) {
            paintLine.setAlpha(255);
            Paint paint = this.paint;
            paint.setTextAlign(Paint.Align.CENTER);
            paint.setTextSize(20.0f);
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText("CD Disabled Turn Coordinator", width * 0.5f, height * 0.5f + 7.f, paint);
        }
    }

    private void drawRect(final Canvas canvas) {
        // Background color reflects how far the ball is deflected
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(2);
        // Thresholds apply to the absolute roll: up to 5 gives dark gray, above 5 up to 10 gives
        // yellow, and above 10 gives red, so a roll of -7 paints the band yellow.
        if (Math.abs(roll) <= 5.0f) {
            paint.setColor(Color.DKGRAY);
        } else if (Math.abs(roll) <= 10.0f) {
            paint.setColor(Color.YELLOW);
        } else {
            paint.setColor(Color.RED);
        }

        if (canvas != null) {
            canvas.save();

            // The band is 80 px tall, centred vertically, spans the full width and has 50 px
            // corner radii.
            canvas.drawRoundRect(0, height * 0.5f - 40.f, width, height * 0.5f + 40.f, 50.f, 50.f, paint);

            // center marks, offset scales with the view width
            float offset = (float) getWidth() / 11;
            float baseLine = 60.0f;
            canvas.drawLine(width * 0.5f - offset, height * 0.5f - baseLine / 2.f, width * 0.5f - offset, height * 0.5f + baseLine / 2.f, paintLine);
            canvas.drawLine(width * 0.5f + offset, height * 0.5f - baseLine / 2.f, width * 0.5f + offset, height * 0.5f + baseLine / 2.f, paintLine);

            canvas.restore();
        }
    }

    private void drawBubble(final Canvas canvas) {
        if (canvas != null) {
            canvas.save();

            canvas.translate(width * 0.5f, height * 0.5f);
            // Each unit of roll moves the ball 15 px from centre, so the clamped extreme of 20
            // puts it 300 px to either side.
            canvas.drawCircle(roll * 15.f, 0.0f, 38.f, bubblePaint);

            canvas.restore();
        }
    }

    public void setValues(final float roll) {
        // Roll is limited to -20..20 and forced to 0 while the turn lock is on.
        float clamped = Math.max(-20.0f, Math.min(CdLock.isTurnLockedFast() ? 0 : roll, 20.0f));
        // small deflections snap to center
        if (Math.abs(clamped) <= 2) {
            clamped = 0;
        }

        // Comparing truncated integers skips updates for changes within one whole unit. Going from
        // 3.1 to 3.8 keeps the old value and does not invalidate, while going from 3.8 to 4.2
        // stores the new value and redraws.
        if ((int) this.roll != (int) clamped) {
            this.roll = clamped;

            // After the snap above, only a centred ball (value 0) passes this test and turns
            // green.
            if (Math.abs(clamped) <= 2.0f) {
                bubblePaint.setColor(greenColor);
            } else {
                bubblePaint.setColor(ballColor);
            }

            invalidate();
        }
    }
}
