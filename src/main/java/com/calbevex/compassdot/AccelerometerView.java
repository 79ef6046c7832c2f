/*
 * A square view that shows a ball moving with device pitch and roll. Each pitch and roll reading
 * is taken relative to a locked reference pair and scaled by the view width into a pixel offset.
 * The offset is handed to an AccelerometerDrawer, and the view then invalidates itself. onLayout
 * passes the real size to the drawer, so the ball sits at the origin until the first layout.
 */
package com.calbevex.compassdot;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AccelerometerView extends View  {

    private float roll = 0;
    private float pitch = 0;
    private PointF point;
    private AccelerometerDrawer drawer;
    private float k;
    /**
     * This is a starting value of 50 dp only; onLayout replaces it with half the view width.
     */
    private int maxMove = (int) AndroidUtils.dpToPx(50);
    private int maxAcceleration = 0;
    private float lastPitch = 0;
    private float lastRoll = 0;
    private float lockedPitch = 0f;
    private float lockedRoll = 0f;

    public AccelerometerView(final Context context) {
        super(context);
        // k maps a quarter turn (π/2) onto maxMove pixels; for example, maxMove 100 gives k ≈
        // 63.66. updateOrientation does not read this field, because it uses its own local k.
        k = (float) (maxMove / (Math.PI / 2d));
        init(context);
    }

    public AccelerometerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        k = (float) (maxMove / (Math.PI / 2d));
        init(context);
    }

    public AccelerometerView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        k = (float) (maxMove / (Math.PI / 2d));
        init(context);
    }

    private void init(Context context) {
        point = new PointF(0, 0);
        drawer = new AccelerometerDrawer(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        // The smaller of the two offered sizes is chosen so that the view asks for a square;
        // resolveSize can still change either side if the measure spec forces it.
        int awesomeSize = width > height ? height : width;

        setMeasuredDimension(resolveSize(awesomeSize, widthMeasureSpec), resolveSize(awesomeSize, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        int width = getWidth();
        // The width-based values and the drawer centre are recomputed on every layout pass, so
        // they follow size changes.
        maxMove = width / 2;
        k = (float) (maxMove / (Math.PI / 2d));
        maxAcceleration = width / 10;
        drawer.layout(getWidth(), getHeight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawer.draw(canvas);
    }

    /**
     * The stored pair is subtracted from every later reading, so the reading given here becomes
     * the zero point. It only shows after a later updateOrientation call passes the change check.
     */
    public void setLockPoint(float pitch, float roll){
        this.lockedPitch = pitch;
        this.lockedRoll = roll;
    }

    public void updateOrientation(float pitch, float roll) {
        // Casting to int truncates toward zero, so an update happens only when the whole-degree
        // part of pitch or roll changes. For example, 3.2 to 3.8 is ignored, and so is -0.9 to
        // 0.9. lastPitch and lastRoll change only when an update happens.
        if (((int)lastPitch != (int)pitch) || ((int)lastRoll != (int)roll)) {
            lastRoll = roll;
            lastPitch = pitch;
            // The locked pitch and roll are subtracted in every branch.
            if(lockedRoll>0f){
                if(roll>0f){
                    this.pitch = pitch - lockedPitch;
                    this.roll = roll - lockedRoll ;
                    Log.i("test123", "updateOrientation: "+this.pitch );
                    // Worked example: with width 500, k is 200. A relative roll of 5 gives x =
                    // -100, and the drawer draws the ball at centre.x + 100. A relative pitch of
                    // 2.5 gives y = -50, which draws the ball 50 pixels above the centre.
                    float k = getWidth() * 0.4f;
                    float x = -(this.roll / 10) * k;
                    float y = -(this.pitch / 10) * k;
                    // The offsets are rounded to whole pixels before being stored in the shared
                    // PointF that the drawer reads.
                    point.set(Math.round(x), Math.round(y));
                    drawer.update(point);
                    invalidate();
                }else {
                    this.pitch = pitch - lockedPitch;
                    this.roll = roll - lockedRoll ;
                    Log.i("test123", "updateOrientation: "+this.pitch );
                    float k = getWidth() * 0.4f;
                    float x = -(this.roll / 10) * k;
                    float y = -(this.pitch / 10) * k;
                    point.set(Math.round(x), Math.round(y));
                    drawer.update(point);
                    invalidate();
                }
            }else {
                if(roll>0f){
                    this.pitch = pitch - lockedPitch;
                    this.roll = roll - lockedRoll ;
                    Log.i("test123", "updateOrientation: "+this.pitch );
                    float k = getWidth() * 0.4f;
                    float x = -(this.roll / 10) * k;
                    float y = -(this.pitch / 10) * k;
                    point.set(Math.round(x), Math.round(y));
                    drawer.update(point);
                    invalidate();
                }else {
                    this.pitch = pitch - lockedPitch;
                    this.roll = roll - lockedRoll ;
                    Log.i("test123", "updateOrientation: "+this.pitch );
                    float k = getWidth() * 0.4f;
                    float x = -(this.roll / 10) * k;
                    float y = -(this.pitch / 10) * k;
                    point.set(Math.round(x), Math.round(y));
                    drawer.update(point);
                    invalidate();
                }
            }
        }
    }


}
