/*
 * Draws an attitude indicator. A horizon line and a pitch ladder are rotated by roll and shifted
 * by pitch about the view centre, and a fixed aircraft symbol is drawn over them.
 * updateOrientation stores new angles in degrees and asks for a redraw. onDraw builds every frame
 * from the view size and the stored angles alone.
 */
package com.calbevex.compassdot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class AhrsView extends View {

    private Paint skyPaint;
    private Paint groundPaint;
    private Paint linePaint;
    private Paint birdPaint;

    private float roll = 0;
    private float pitch = 0;

    public AhrsView(Context context) {
        super(context);
        initPaints();
    }

    public AhrsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    public AhrsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initPaints();
    }

    private void initPaints() {
        skyPaint = new Paint();
        // The sky and ground fills are transparent, so only the white lines and the yellow symbol
        // show over whatever is behind the view.
        skyPaint.setColor(Color.TRANSPARENT);
        skyPaint.setAntiAlias(true);

        groundPaint = new Paint();
        groundPaint.setColor(Color.TRANSPARENT);
        groundPaint.setAntiAlias(true);

        linePaint = new Paint();
        linePaint.setColor(Color.WHITE);
        linePaint.setAntiAlias(true);
        linePaint.setStrokeWidth(3f);

        birdPaint = new Paint();
        birdPaint.setColor(Color.YELLOW);
        birdPaint.setAntiAlias(true);
        birdPaint.setStrokeWidth(6f);
        birdPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    private void line(Canvas canvas, float x1, float y1, float x2, float y2, Paint paint) {
        canvas.drawLine(x1, y1, x2, y2, paint);
    }

    private void rect(Canvas canvas, float left, float top, float right, float bottom, Paint paint) {
        canvas.drawRect(left, top, right, bottom, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int w = getWidth();
        int h = getHeight();

        if (w <= 0 || h <= 0) return;

        float fw = (float) w;
        float fh = (float) h;

        float cx = fw * 0.5f;
        float cy = fh * 0.5f;

        // The view height covers 60 degrees of pitch; for example, a height of 600 gives 10 pixels
        // per degree.
        float pixelsPerDegree = fh / (float) 60;

        // rotate horizon by roll
        canvas.save();
        // The rotation is applied before the translation, so the pitch shift moves along the
        // rotated vertical axis and the horizon slides at right angles to itself.
        canvas.rotate(-roll, cx, cy);

        // shift horizon by pitch
        canvas.translate(0, -pitch * pixelsPerDegree);

        // horizon drawing
        rect(canvas, -fw, -fh * 64, fw * 2, cy, skyPaint);
        rect(canvas, -fw, cy, fw * 2, fh * 3, groundPaint);

        line(canvas, -fw, cy, fw * 2, cy, linePaint);

        // +10° / -10°
        float ten = 10 * pixelsPerDegree;
        // The ±10° marks are 20% of the width wide and the ±20° marks below are 36%, with each
        // placed at its angle times pixelsPerDegree from the horizon.
        line(canvas, cx - fw * 0.10f, cy - ten, cx + fw * 0.10f, cy - ten, linePaint);
        line(canvas, cx - fw * 0.10f, cy + ten, cx + fw * 0.10f, cy + ten, linePaint);

        // +20° / -20°
        float twenty = 20 * pixelsPerDegree;
        line(canvas, cx - fw * 0.18f, cy - twenty, cx + fw * 0.18f, cy - twenty, linePaint);
        line(canvas, cx - fw * 0.18f, cy + twenty, cx + fw * 0.18f, cy + twenty, linePaint);

        // Restoring here undoes the roll and pitch transform, so the aircraft symbol drawn next
        // stays fixed at the centre.
        canvas.restore();

        // aircraft symbol is drawn without rotation
        rect(canvas, cx - fw * 0.30f, cy - 3, cx - fw * 0.18f, cy + 3, birdPaint);
        rect(canvas, cx + fw * 0.18f, cy - 3, cx + fw * 0.30f, cy + 3, birdPaint);

        // The two strokes meet at the centre point and form a chevron that opens downward, 30
        // pixels to each side and 18 pixels down.
        line(canvas, cx - 30, cy + 18, cx, cy, birdPaint);
        line(canvas, cx, cy, cx + 30, cy + 18, birdPaint);
    }

    public void updateOrientation(float pitch, float roll) {
        this.pitch = pitch;
        this.roll = roll;
        invalidate();
    }
}
