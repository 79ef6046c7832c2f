/*
 * Shows a dialog holding a custom view that repeatedly redraws the corkscrew picture for one
 * target glider. show builds the view, gives it a fixed pixel height from the screen density,
 * wraps it in a black vertical layout and opens it in an AlertDialog. Each onDraw pulls the
 * current glider snapshot from the tracker singleton and hands it, with the stored target id and
 * device position, to Glider3DCorkscrew.draw, then schedules the next frame. Pinch gestures pass
 * through a ScaleGestureDetector into a shared zoom factor held on Glider3DRender.
 */
package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/** Hosts the 3D glider view in a dialog. */
public final class Glider3DDialog {

    private Glider3DDialog() {}

    /**
     * Opens the 3D view for the identified target. The glider snapshot is pulled each
     * frame from the tracker singleton.
     *
     * @param targetId  registered id of the target; missing → "Target not in view"
     * @param myLat/myLon/myAltM  the querying device's own position
     */
    public static void show(Activity activity, String targetId,
                            double myLat, double myLon, double myAltM) {
        // The target id and device position are fixed when the dialog opens; only the glider
        // snapshot changes from frame to frame.
        final Glider3DView view = new Glider3DView(activity, targetId, myLat, myLon, myAltM);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.BLACK);
        // The view is 360 dp tall.
        int heightPx = (int) (activity.getResources().getDisplayMetrics().density * 360f);
        // At a density of 3.0 this is 1080 px. The same value sets both the minimum and the layout
        // height, because the view has no content of its own to measure.
        view.setMinimumHeight(heightPx);
        layout.addView(view, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, heightPx));

        // A null listener on the negative button means Cancel just dismisses the dialog.
        AlertDialog dlg = new AlertDialog.Builder(activity)
                .setView(layout)
                .setNegativeButton("Cancel", null)
                .create();
        // getWindow can be null, so the black window background is set only when a window exists.
        if (dlg.getWindow() != null) {
            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        }
        dlg.show();
    }

    /** Corkscrew view that redraws itself every 500 ms. */
    public static final class Glider3DView extends View implements ScaleGestureDetector.OnScaleGestureListener {

        private static final double RANGE_M = 20_000.0;
        private static final double CONE_DEG = 30.0;

        private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final android.view.ScaleGestureDetector scaleDetector;
        private final String targetId;
        private final double myLat, myLon, myAltM;

        public Glider3DView(Context ctx, String targetId,
                            double myLat, double myLon, double myAltM) {
            super(ctx);
            // The view passes itself as the listener, so scale events from this detector arrive at
            // onScale below.
            scaleDetector = new android.view.ScaleGestureDetector(ctx, this);
            this.targetId = targetId;
            this.myLat = myLat;
            this.myLon = myLon;
            this.myAltM = myAltM;
            textPaint.setColor(0xFFFFFFFF);
            textPaint.setTextSize(28f);
        }

        private static int colorFor(String key) {
            if (key == null) return 0xFFFFFFFF;
            int h = key.hashCode() & 0xFFFF;
            float hue = h / 65535f * 360f;
            return Color.HSVToColor(new float[]{hue, 0.75f, 1f});
        }

        // Initial great-circle bearing (deg, 0=N, 90=E) from one lat/lon to another.
        private static double bearing(double lat1, double lon1,
                                      double lat2, double lon2) {
            double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2);
            double dl = Math.toRadians(lon2 - lon1);
            double y = Math.sin(dl) * Math.cos(p2);
            double x = Math.cos(p1) * Math.sin(p2) - Math.sin(p1) * Math.cos(p2) * Math.cos(dl);
            double b = Math.toDegrees(Math.atan2(y, x));
            return b < 0 ? b + 360 : b;
        }

        // Lat/lon → coordinates (m) on the flat local plane anchored at (olat, olon):
        // x grows east, y grows north. Equirectangular with cos(lat) scale.
        private static final double EARTH_M = 6_371_000.0;
        private static double[] projectXY(double olat, double olon,
                                          double lat, double lon, double cosLat) {
            double x = Math.toRadians(lon - olon) * EARTH_M * cosLat;
            double y = Math.toRadians(lat - olat) * EARTH_M;
            return new double[]{x, y};
        }

        private static double angleDiff(double bearing, double heading) {
            return ((bearing - heading + 540) % 360) - 180;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            OgnTracker t = OgnTracker.getInstance(getContext().getApplicationContext());
            // If the tracker is null, snap is null, and draw then paints only the black background
            // before returning.
            ArrayList<OgnGlider> snap = t == null ? null : t.snapshot();
            Glider3DCorkscrew.draw(canvas, w, h, snap, myLat, myLon, myAltM, targetId, linePaint, textPaint);
            // Each draw schedules the next one 500 ms later, so the view keeps refreshing by
            // itself from the tracker's latest data.
            postInvalidateDelayed(500);
        }

        @Override
        public boolean onScale(ScaleGestureDetector d) {
            // The zoom is multiplied by the pinch factor and then clamped to 0.5–8; for example,
            // zoom 6 with factor 1.5 gives 9, which becomes 8.
            Glider3DRender.zoom *= d.getScaleFactor();
            Glider3DRender.zoom = Math.min(Math.max(Glider3DRender.zoom, 0.5f), 8f);
            invalidate();
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) { return true; }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {}

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            scaleDetector.onTouchEvent(event);
            // Returning true keeps the rest of each gesture coming to this view; otherwise the
            // detector would only see the first touch.
            return true;
        }
    }
}
