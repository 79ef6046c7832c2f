/*
 * Renders a compass image that turns against the heading given to updateDegree, with the rounded
 * bank number, a label and a performance button drawn upright in the middle. A tap on that button
 * is forwarded. Any other tap is rotated into the card's frame and places a spiral marker in
 * thermal mode or a heading arrow in heading mode, so the marker stays fixed to the card.
 * updateThermal files vertical speed into 36 heading sectors while the bank is at least 10°. Once
 * three sectors hold data, onDraw shows them as sized, colored dots, plus a green arrow to the
 * best sector and a glider bitmap. Reversing the turn, or going 10 seconds without a 10° bank,
 * clears the sectors.
 */
package com.calbevex.compassdot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.calbevex.compassdot.horizon.CdLock;
import com.calbevex.compassdot.horizon.PerformanceLevelButton;

import java.util.Arrays;

public class CompassImageView extends AppCompatImageView {
    private boolean thermalMode = false;
    private boolean headingMode = false;

    /**
     * Heading in degrees: onDraw rotates the canvas by its negative about the center, and touches
     * are rotated by the positive value so stored markers line up with the card.
     */
    private float currentDegree = 0f;
    private float tiltAngle = 0f; // Angle to display in the middle of the compass
    /**
     * Passed to PerformanceLevelButton.draw each frame and to its hit test on ACTION_DOWN; the
     * button is checked first, so a tap on it never moves the spiral or arrow.
     */
    public RectF levelBtnRect;

    /**
     * Immutable center of the spiral marker, stored in the unrotated card frame produced by
     * rotatePoint.
     */
    private static class Spiral {
        private final float x;
        private final float y;

        Spiral(float x, float y) {
            this.x = x;
            this.y = y;
        }

        float getX() {
            return x;
        }

        float getY() {
            return y;
        }
    }

    /**
     * Immutable arrow from the view center to a touched point, in the same card frame as Spiral.
     */
    private static class Arrow {
        private final float startX;
        private final float startY;
        private final float endX;
        private final float endY;

        Arrow(float startX, float startY, float endX, float endY) {
            this.startX = startX;
            this.startY = startY;
            this.endX = endX;
            this.endY = endY;
        }

        float getStartX() {
            return startX;
        }

        float getStartY() {
            return startY;
        }

        float getEndX() {
            return endX;
        }

        float getEndY() {
            return endY;
        }
    }

    /**
     * Null until a touch in the matching mode; reset clears both, and switching modes keeps
     * whichever was already set, so both can be drawn together.
     */
    private Spiral spiral;
    private Arrow arrow;

    private Paint spiralPaint;
    private Paint arrowPaint;
    Paint textPaint;
    Paint smallCirclePaint;

    // Thermal dot data
    private static final int THERMAL_BIN_COUNT = 36; // 10-degree intervals
    float[] thermalBins;         // last vspeed per sector
    boolean[] thermalBinsValid;  // has received data
    boolean[] thermalBinsMeters; // true if vspeed was reported in meters
    /**
     * Grows only when a bin turns valid, so repeated samples in one sector don't raise it.
     */
    int thermalBinCount = 0;     // number of valid bins

    // Rotation hit tracking: count how many of 36 bins have been hit, then reset
    boolean[] thermalRotHits;    // marks bins hit in the current rotation
    int thermalRotHitCount = 0;  // current rotation progress

    boolean thermalActive = false; // shown after 3 different bins
    /**
     * Only updated when |bank| is at least 5°, so passing through level flight does not count as a
     * reversal.
     */
    int prevBankSign = 0;          // -1 = left, +1 = right, 0 = unset
    long lastBigBankTime = 0;      // system time of last |bank|>=10° event

    // Top two strongest lift bins and two weakest bins
    int thermalTopBin1 = -1, thermalTopBin2 = -1;
    /**
     * The bottom-bin fields start at 0 but are only read while thermalActive, which is set just
     * before updateTopTwoBins overwrites them.
     */
    int thermalBotBin1, thermalBotBin2;

    // Glider airplane bitmap, tinted white
    Bitmap thermalAirplaneBitmap;
    Paint thermalAirplanePaint;
    Paint thermalDotPaint;

    float currentBank = 0f; // last bank angle

    public CompassImageView(Context context) {
        super(context);
        init();
    }

    public CompassImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompassImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        thermalBins = new float[THERMAL_BIN_COUNT];
        thermalBinsValid = new boolean[THERMAL_BIN_COUNT];
        thermalBinsMeters = new boolean[THERMAL_BIN_COUNT];
        thermalRotHits = new boolean[THERMAL_BIN_COUNT];

        thermalDotPaint = new Paint();
        thermalDotPaint.setAntiAlias(true);
        thermalDotPaint.setStyle(Paint.Style.FILL);

        thermalAirplanePaint = new Paint();
        thermalAirplanePaint.setColor(Color.WHITE);
        thermalAirplanePaint.setStyle(Paint.Style.STROKE);
        thermalAirplanePaint.setStrokeWidth(4.0f);
        thermalAirplanePaint.setAntiAlias(true);
        // SRC_IN with white keeps the bitmap's alpha but replaces its colors, so the glider draws
        // as a white silhouette.
        thermalAirplanePaint.setColorFilter(
                new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN));

        // If decoding yields null, drawThermalAirplane returns early instead of drawing.
        thermalAirplaneBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.glider_plane_white);

        spiralPaint = new Paint();
        spiralPaint.setColor(Color.parseColor("#FA893E"));
        spiralPaint.setStyle(Paint.Style.STROKE);
        spiralPaint.setStrokeWidth(2);

        arrowPaint = new Paint();
        arrowPaint.setColor(Color.YELLOW);
        arrowPaint.setStrokeWidth(10);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);

        smallCirclePaint = new Paint();
        smallCirclePaint.setStyle(Paint.Style.STROKE);

        // Only ACTION_DOWN is handled; it is consumed even when neither mode is active, while
        // other actions return false.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    float touchX = event.getX();
                    float touchY = event.getY();
                    if (PerformanceLevelButton.hit(levelBtnRect, touchX, touchY)) {
                        PerformanceLevelButton.forwardClick(getContext());
                        return true;
                    }
                    // Rotating by +currentDegree undoes onDraw's -currentDegree canvas rotation,
                    // so the stored point is where the touch lands on the card and the marker
                    // turns with it.
                    float[] ctp = rotatePoint(touchX, touchY, currentDegree);

                    if (thermalMode || headingMode) {
                        if (headingMode) {
                            arrow = new Arrow(getWidth() / 2f, getHeight() / 2f, ctp[0], ctp[1]);
                        } else {
                            spiral = new Spiral(ctp[0], ctp[1]);
                        }
                        invalidate(); // Redraw view
                    }
                    return true;
                }
                return false;
            }
        });

        levelBtnRect = new RectF();
    }

    /**
     * Rotates (x, y) about the view center with the standard 2D rotation; with y pointing down, a
     * positive angle turns clockwise, matching Canvas.rotate. Example: on a 200x200 view, (150,
     * 100) rotated by 90 gives (100, 150).
     */
    private float[] rotatePoint(float x, float y, float angle) {
        float centerX = (float) getWidth() / 2;
        float centerY = (float) getHeight() / 2;
        float radians = (float) Math.toRadians(angle);
        float cosTheta = (float) Math.cos(radians);
        float sinTheta = (float) Math.sin(radians);

        // translate to origin, rotate, and translate back
        float xTranslated = x - centerX;
        float yTranslated = y - centerY;
        float xRotated = xTranslated * cosTheta - yTranslated * sinTheta;
        float yRotated = xTranslated * sinTheta + yTranslated * cosTheta;
        float xFinal = xRotated + centerX;
        float yFinal = yRotated + centerY;

        return new float[]{xFinal, yFinal};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Everything between save and restore is drawn in the rotating card frame: the image,
        // markers, center ring, thermal dots and peak arrow.
        canvas.save();
        canvas.rotate(-currentDegree, getWidth() / 2f, getHeight() / 2f);

        // Draw the compass image
        super.onDraw(canvas);

        if (spiral != null) {
            drawSpiral(canvas, spiral.getX(), spiral.getY(), spiralPaint);
        }

        if (arrow != null) {
            drawArrow(canvas, arrow.getStartX(), arrow.getStartY(), arrow.getEndX(), arrow.getEndY(), arrowPaint);
        }

        drawCenterCircle(canvas);
        drawThermalDots(canvas);
        drawPeakVarioArrow(canvas);

        canvas.restore();

        // Drawn after restore, so the glider is placed in fixed screen coordinates while the dots
        // it relates to rotate with the card.
        drawThermalAirplane(canvas);

        // Bank number text in the center
        float currentWidth = getWidth() / 2f;
        // Width 800 gives text size 100 for the number, and later 800/2/12 ≈ 33.3 for the label.
        this.textPaint.setTextSize(currentWidth / 4);

        String angleText = String.valueOf(Math.round(tiltAngle));
        float textWidth = textPaint.measureText(angleText);
        float textHeight = textPaint.descent() - textPaint.ascent();

        // Draw the bank angle
        float textX = (getWidth() - textWidth) / 2;
        // The baseline is the vertical center plus a quarter of the number's line height, which
        // roughly centers the digits; the label below reuses that height measured at the larger
        // size.
        float textY = (getHeight() + textHeight / 2) / 2f;
        canvas.drawText(angleText, textX, textY, textPaint);

        this.textPaint.setTextSize(currentWidth / 12);
        String smallText = "Bank";
        float textWidth2 = textPaint.measureText(smallText);
        float textX2 = (getWidth() - textWidth2) / 2;
        float textY2 = textY + textHeight / 2;
        canvas.drawText(smallText, textX2, textY2, textPaint);

        // Performance level button under the Bank label
        PerformanceLevelButton.draw(canvas, levelBtnRect,
                textX2 + textWidth2 / 2, textY2,
                getWidth());

        // While CdLock reports the lock, a centered notice is drawn 20 px above the bottom edge.
        if (CdLock.isTurnLockedFast()) {
            float notifTextX = getWidth() * 0.5f;
            float notifTextY = getHeight() - 20;
            String notifText = "CD Disabled Bank Indicator";
            Paint notifPaint = textPaint;
            // textPaint is shared with the bank text, so its alignment is saved and restored
            // around the centered notice.
            Paint.Align originalAlign = notifPaint.getTextAlign();
            notifPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(notifText, notifTextX, notifTextY, notifPaint);
            notifPaint.setTextAlign(originalAlign);
        }
    }

    private void drawCenterCircle(Canvas canvas) {
        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        // Uses the smaller half-dimension so the ring fits non-square views; 800x600 gives radius
        // 300, a ring of radius 100 and stroke 20. drawPeakVarioArrow starts at this same ring
        // radius.
        float radius = Math.min(centerX, centerY);
        float smallRadius = radius / 3f;

        // Draw small ring at the center of the big circle
        smallCirclePaint.setStrokeWidth(radius / 15f);
        canvas.drawCircle(centerX, centerY, smallRadius, smallCirclePaint);
    }

    private void drawSpiral(Canvas canvas, float startX, float startY, Paint paint) {
        Path path = new Path();

        path.moveTo(startX, startY);

        float radius = 0;
        // Steps from 0 to 1000 degrees by 40 (26 points, just under three turns) while the radius
        // grows 2 px per point, ending 52 px from the start point.
        for (int i = 0; i <= 1000; i += 40) {
            float angle = (float) Math.toRadians(i);
            radius += 2;
            float x = (float) (startX + radius * Math.cos(angle));
            float y = (float) (startY + radius * Math.sin(angle));
            path.lineTo(x, y);
        }

        canvas.drawPath(path, paint);
    }

    private void drawArrow(Canvas canvas, float startX, float startY, float endX, float endY, Paint paint) {
        float arrowLength = 40; // Length of the arrow head
        // The head is a filled triangle whose two sides run 40 px back from the tip, each 40° off
        // the shaft.
        float arrowAngle = (float) Math.toRadians(40); // Angle of the arrow head

        // Calculate the angle of the arrow
        float angle = (float) Math.atan2(endY - startY, endX - startX);

        // Draw the line part of the arrow
        paint.setStyle(Paint.Style.STROKE);
        // The style is set on the caller's paint each call and left as FILL afterwards; the next
        // call sets STROKE again before drawing the shaft.
        canvas.drawLine(startX, startY, endX, endY, paint);

        paint.setStyle(Paint.Style.FILL);

        // Draw the arrow head
        Path arrowHead = new Path();
        arrowHead.moveTo(endX, endY);
        arrowHead.lineTo(endX - arrowLength * (float) Math.cos(angle - arrowAngle),
                endY - arrowLength * (float) Math.sin(angle - arrowAngle));
        arrowHead.lineTo(endX - arrowLength * (float) Math.cos(angle + arrowAngle),
                endY - arrowLength * (float) Math.sin(angle + arrowAngle));
        arrowHead.close();

        canvas.drawPath(arrowHead, paint);
    }

    /**
     * Only decides which marker the next touch replaces; thermal dots from updateThermal are drawn
     * in either mode.
     */
    public void activateThermalMode() {
        thermalMode = true;
        headingMode = false;
        invalidate(); // Redraw view
    }

    public void activateHeadingMode() {
        headingMode = true;
        thermalMode = false;
        invalidate(); // Redraw view
    }

    public void reset() {
        spiral = null;
        arrow = null;
        invalidate();
    }
    /**
     * degree drives the card rotation, tiltAngle becomes the rounded center number, and color is
     * applied to the text and the center ring.
     */
    public void updateDegree(float degree, float tiltAngle, int color) {
        this.currentDegree = degree;
        this.tiltAngle = tiltAngle;
        textPaint.setColor(color);
        smallCirclePaint.setColor(color);
        invalidate();
    }

    /** Draw an arrow from the center circle toward the strongest lift bin. */
    private void drawPeakVarioArrow(Canvas canvas) {
        if (!thermalActive) return;
        if (thermalTopBin1 < 0) return;

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float dotRadius = getWidth() * 0.28125f;
        float centerCircleRadius = Math.min(cx, cy) / 3f;

        float bank = currentBank;
        // Same angle as the dot for thermalTopBin1, so the arrow runs from the center ring out to
        // that dot's radius.
        double angle = Math.toRadians(((bank > 0f) ? 270f : 90f) - bank + thermalTopBin1 * 10);
        // The x = sin, y = -cos placement used for the dots, where 0° points up and angles grow
        // clockwise.
        float ux = (float)Math.sin(angle);
        float uy = (float)Math.cos(angle);

        Paint p = arrowPaint;
        int saved = p.getColor();
        p.setColor(Color.GREEN);
        drawArrow(canvas,
                cx + centerCircleRadius * ux, cy - centerCircleRadius * uy,
                cx + dotRadius * ux, cy - dotRadius * uy,
                p);
        p.setColor(saved);
    }

    /** Draw the glider bitmap on the ring, rotated by the current bank. */
    private void drawThermalAirplane(Canvas canvas) {
        if (!thermalActive) return;
        float bank = currentBank;
        Bitmap bmp = thermalAirplaneBitmap;
        if (bmp == null) return;

        float w = getWidth();
        float h = getHeight();
        float cx = w / 2f;
        float cy = h / 2f;
        float dotRadius = w * 0.28125f;
        float planeSize = w * 0.2f;

        // Plane position on the ring
        double angle = Math.toRadians(((bank > 0f) ? 270f : 90f) - bank);
        // The plane sits at the base angle with no bin offset, where bin 0 would be. For example,
        // bank 30 gives 240°, which with x = sin and y = -cos (0° up, clockwise) lies left of and
        // below the center.
        float px = cx + dotRadius * (float)Math.sin(angle);
        float py = cy - dotRadius * (float)Math.cos(angle);

        // Draw glider bitmap rotated into screen coords
        float halfSize = planeSize / 2f;
        RectF dst = new RectF(px - halfSize, py - halfSize, px + halfSize, py + halfSize);
        // Rotated by -bank about its own center, so a positive bank turns the bitmap
        // counterclockwise.
        float drawAngle = -currentBank;
        canvas.save();
        canvas.rotate(drawAngle, px, py);
        canvas.drawBitmap(bmp, null, dst, thermalAirplanePaint);
        canvas.restore();
    }
    private void drawThermalDots(Canvas canvas) {
        if (!thermalActive) return;
        float[] bins = thermalBins;
        if (bins == null) return;

        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The ring radius is 0.28125 of the width, so 800 px gives 225; the peak arrow and plane
        // use the same radius.
        float dotRadius = getWidth() * 0.28125f;
        float baseSize = getWidth() / 80f;

        boolean[] valid = thermalBinsValid;
        boolean[] meters = thermalBinsMeters;
        Paint p = thermalDotPaint;

        for (int i = 0; i < THERMAL_BIN_COUNT; i++) {
            if (!valid[i]) continue;
            float vspeed = bins[i];
            boolean isMeters = meters[i];
            // The magnitude is multiplied by 1.9439313 and clamped to 1..5, so dots are 1 to 5
            // times baseSize. Width 800 gives baseSize 10, and vspeed -2 gives 3.89, a radius of
            // about 38.9.
            float vspeedKt = Math.abs(vspeed) * 1.9439313f;
            float size = baseSize * (vspeedKt < 1f ? 1f : vspeedKt > 5f ? 5f : vspeedKt);

            // Top bins win over bottom bins: with three valid bins holding 1, 2 and 3, the middle
            // bin is in both pairs and is drawn green.
            p.setColor(i == thermalTopBin1 || i == thermalTopBin2 ? Color.GREEN
                    : i == thermalBotBin1 || i == thermalBotBin2 ? 0xFF8B008B
                    : vspeed > 0.5f ? Color.parseColor("#008000")
                    : vspeed < -0.5f ? Color.RED
                    : Color.YELLOW);

            // Position: rotate to screen angle based on current bank
            float bank = currentBank;
            // The base angle is 270° for a positive bank and 90° otherwise, minus the bank, plus
            // 10° per bin. For example, bank 20 puts bin 0 at 250° and bin 9 at 340°, clockwise
            // from up.
            double angle = Math.toRadians(((bank > 0f) ? 270f : 90f) - bank + i * 10);
            float x = cx + dotRadius * (float)Math.sin(angle);
            float y = cy - dotRadius * (float)Math.cos(angle);

            canvas.drawCircle(x, y, size, p);
        }
    }
    /**
     * One pass keeps the two highest and the two lowest valid values, and strict comparisons mean
     * ties keep the lower index. With no valid bins all four become -1; with one, the second of
     * each pair stays -1. Example: bins 0, 1, 2 holding 1, 3, 2 give top 1 and 2, bottom 0 and 2.
     */
    private void updateTopTwoBins() {
        int t1 = -1, t2 = -1;
        float v1 = Float.NEGATIVE_INFINITY, v2 = Float.NEGATIVE_INFINITY;
        int b1 = -1, b2 = -1;
        float bv1 = Float.POSITIVE_INFINITY, bv2 = Float.POSITIVE_INFINITY;
        float[] bins = thermalBins;
        boolean[] valid = thermalBinsValid;
        for (int i = 0; i < THERMAL_BIN_COUNT; i++) {
            if (!valid[i]) continue;
            float v = bins[i];
            if (v > v1) { v2 = v1; t2 = t1; v1 = v; t1 = i; }
            else if (v > v2) { v2 = v; t2 = i; }
            if (v < bv1) { bv2 = bv1; b2 = b1; bv1 = v; b1 = i; }
            else if (v < bv2) { bv2 = v; b2 = i; }
        }
        thermalTopBin1 = t1;
        thermalTopBin2 = t2;
        thermalBotBin1 = b1;
        thermalBotBin2 = b2;
    }

    /**
     * Update thermal dot data with the current heading, bank and vertical speed.
     *
     * Thermal pane activates after 3 different 10-degree bins.
     * Thermal data is cleared when no bank of at least 10° occurs for 10 seconds,
     * or when the turn direction changes.
     */
    public void updateThermal(float heading, float bank, float vspeed, boolean isMeters) {
        // Stored before any early return, so the dots, arrow and plane follow the bank even when
        // vspeed is NaN.
        this.currentBank = bank;

        // Direction reversal: clear all
        if (!(Math.abs(bank) < 5f)) {
            // The first qualifying sample only records its sign. A reversal marks bins invalid but
            // keeps their values and lastBigBankTime.
            int sign = bank > 0 ? 1 : -1;
            int prev = prevBankSign;
            prevBankSign = sign;
            if (prev != 0 && prev != sign) {
                thermalActive = false;
                thermalBinCount = 0;
                Arrays.fill(thermalBinsValid, false);
                thermalRotHitCount = 0;
                Arrays.fill(thermalRotHits, false);
                thermalTopBin1 = -1;
                thermalTopBin2 = -1;
            }
        }

        // No vertical speed: skip data collection
        if (Float.isNaN(vspeed)) {
            // Returning here also skips the timeout check, so stored bins are not expired while
            // vspeed is NaN.
            invalidate();
            return;
        }

        // Track big bank (|bank| >= 10°) for 10-second timeout
        float absBank = Math.abs(bank);
        long now = System.currentTimeMillis();
        if (!(absBank < 10f)) {
            lastBigBankTime = now;
        }

        // Only process data if |bank| >= 10°
        if (!(absBank < 10f)) {
            // Normalizes the heading into 0..360 before dividing: -15 becomes 345 and bin 34, and
            // 360 becomes bin 0. The final modulo keeps the index within 0..35.
            int bin = (int)(((heading % 360) + 360) % 360 / 10f) % THERMAL_BIN_COUNT;
            thermalBins[bin] = vspeed;
            boolean wasValid = thermalBinsValid[bin];
            thermalBinsValid[bin] = true;
            if (!wasValid) thermalBinCount++;

            thermalBinsMeters[bin] = isMeters;

            // Activate after 3 different 10-degree bins
            if (thermalBinCount >= 3) {
                // Once active, the top and bottom bins are recomputed on every big-bank sample,
                // not only after a full rotation.
                thermalActive = true;
                updateTopTwoBins();
            }

            // Rotation hit tracking
            if (!thermalRotHits[bin]) {
                thermalRotHits[bin] = true;
                thermalRotHitCount++;
                // Hits count distinct sectors since the last full turn; reaching all 36 clears
                // only the hit marks, not the bin data.
                if (thermalRotHitCount == THERMAL_BIN_COUNT) {
                    // Full rotation on big-bank turn — recompute top bins, start fresh
                    updateTopTwoBins();
                    thermalRotHitCount = 0;
                    Arrays.fill(thermalRotHits, false);
                }
            }
        }

        // 10-second timeout: no big bank in the last 10 seconds -> clear everything
        long msSinceBigBank = now - lastBigBankTime;
        // lastBigBankTime starts at 0, so calls made before any 10° bank take this branch and
        // clear the still-empty state.
        if (msSinceBigBank > 10_000L) {
            thermalActive = false;
            thermalBinCount = 0;
            Arrays.fill(thermalBinsValid, false);
            thermalRotHitCount = 0;
            Arrays.fill(thermalRotHits, false);
            thermalTopBin1 = -1;
            thermalTopBin2 = -1;
        }

        invalidate();
    }
}
