package com.calbevex.compassdot.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * The glider at the centre, seen from above, and the thermal icon on the view's edge in the direction
 * of the tracked thermal (degrees clockwise from the view's right, as TrackThermalActivity gives them:
 * 270 = ahead, 0 = right, 90 = behind, 180 = left; -90..270).
 */
public class ThermalPlaneView extends View {

    /**
     * Paints are made once, not in every onDraw. The path is rebuilt in each draw because it
     * scales with the view size.
     */
    private final Paint planePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thermalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path plane = new Path();
    private float edgeImageAngle;

    public ThermalPlaneView(Context context, AttributeSet attrs) {
        super(context, attrs);
        planePaint.setColor(Color.WHITE);
        thermalPaint.setColor(Color.rgb(255, 140, 0));
    }

    /**
     * The angle is not clamped: cos and sin repeat every 360 degrees. invalidate asks for a redraw
     * with the new angle.
     */
    public void setEdgeImageAngle(float deg) {
        edgeImageAngle = deg;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // Half the shorter side, so the whole drawing fits in a non-square view. The icon radius
        // is 12% of it.
        float size = Math.min(cx, cy);
        float icon = size * 0.12f;
        // the glider: wing, fuselage and tail, nose up
        plane.reset();
        plane.addRect(cx - size * 0.45f, cy - size * 0.12f, cx + size * 0.45f, cy - size * 0.04f, Path.Direction.CW);
        plane.addRect(cx - size * 0.03f, cy - size * 0.3f, cx + size * 0.03f, cy + size * 0.3f, Path.Direction.CW);
        plane.addRect(cx - size * 0.15f, cy + size * 0.24f, cx + size * 0.15f, cy + size * 0.3f, Path.Direction.CW);
        canvas.drawPath(plane, planePaint);
        // the thermal on the edge, turned to face the centre
        double a = Math.toRadians(edgeImageAngle);
        // The icon's centre sits icon inside the edge, so a circle of radius icon just reaches the
        // edge.
        float r = size - icon;
        // Canvas y grows downward, so angles run clockwise: 270 gives (cx, cy - r), straight up,
        // which is ahead for the nose-up glider.
        float tx = cx + (float) (Math.cos(a) * r), ty = cy + (float) (Math.sin(a) * r);
        // save/restore keeps the rotation from reaching anything drawn later.
        canvas.save();
        canvas.rotate(edgeImageAngle, tx, ty);
        canvas.drawCircle(tx, ty, icon, thermalPaint);
        canvas.restore();
    }
}
