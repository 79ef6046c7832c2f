/*
 * Draws the radar map and handles its gestures. Each frame projects the own position, pan, zoom
 * and heading, and saves that projection in the proj* fields for helpers. It then draws the turned
 * map layers (roads, cities, airports), rings, OGN gliders, overlays and the own ship, and records
 * tap targets in hitRects. Touches go first to the pinch detector and the tap observers, then
 * either pan past a 24 px slop or are matched as taps against the rects from the last frame. Pan,
 * zoom, orientation and keepOnMapId are static, so every instance shares them and they outlast the
 * view.
 */
package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;

/**
 * The radar map of the Map View: own ship at the centre, roads, cities and airports around it,
 * north-up or track-up, with pan, pinch zoom and the overlays of the map helpers.
 */
public class GliderRadarView extends View {

    /** Map pan offset in px from the centre; 0/0 = not panned. */
    public static float panX, panY;
    /**
     * Zoom multiplier: at 1, rangeMi miles fit from the centre to the side. Pinching clamps it to
     * 0.05–40.
     */
    static float zoom = 1f;
    static String keepOnMapId;
    /** The chosen orientation; panning forces north-up while it lasts. */
    static boolean northUp = false;

    /**
     * Metres in one statute mile.
     */
    static final double M_PER_MI = 1609.344;

    double myLat = Double.NaN, myLon = Double.NaN, myAltM = Double.NaN;
    float myHeadingDeg;
    /**
     * The base range at zoom 1; getRangeMi() divides it by zoom, so at zoom 2 it gives round(15.5)
     * = 16.
     */
    int rangeMi = 31;

    // Projection snapshot of the last frame.
    boolean projValid;
    /**
     * Written at the top of each onDraw; drawGliders and the helpers given this view project with
     * these values.
     */
    long projNowMs;
    boolean projWindOn;
    double projCosLat, projSinHdg, projCosHdg, projPxPerM, projMyLat, projMyLon;
    float projCx, projCy;

    // Touch state.
    float lastTouchX, lastTouchY, downX, downY;
    long downTime;
    /**
     * Set once the finger strays more than 24 px from the down point. From then on the gesture
     * pans and is no longer a tap, until the next ACTION_DOWN.
     */
    boolean movedTooFar;
    private boolean windAdjusting;

    RectF centerBtnRect = new RectF();
    /**
     * Cleared and refilled on each draw; onTap matches against the set from the last frame.
     */
    ArrayList<HitRect> hitRects = new ArrayList<HitRect>();
    Paint goToBtnFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint goToBtnStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    Paint goToBtnText = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint roadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cityPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint aptPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint labelP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint btnP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint btnAdjP = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path shipPath = new Path();

    /** Opens the airport popup for a tapped airport id. */
    public interface AirportTapListener { void onAirportTap(String id); }
    AirportTapListener airportTapListener;
    /** Runs the Set-Wind entry (hit tag 2). */
    Runnable setWindAction;

    private boolean registered;
    private final ScaleGestureDetector scaleDetector;

    /**
     * A tap target: onTap acts on tag 7 (recenter), 1 (toggle wind adjusting), 2 (Set-Wind action)
     * and GLIDER_TAG, whose groupId carries the glider id.
     */
    static final class HitRect {
        final RectF r;
        final String groupId;
        final int tag;
        HitRect(float l, float t, float r, float b, String groupId, int tag) {
            this.r = new RectF(l, t, r, b);
            this.groupId = groupId;
            this.tag = tag;
        }
    }

    public GliderRadarView(Context c) {
        super(c);
        goToBtnFill.setColor(0xCC1E3A5F);
        goToBtnStroke.setStyle(Paint.Style.STROKE);
        goToBtnStroke.setStrokeWidth(3f);
        goToBtnStroke.setColor(0xFFFFFFFF);
        goToBtnText.setColor(0xFFFFFFFF);
        goToBtnText.setTextSize(28f);
        goToBtnText.setTextAlign(Paint.Align.CENTER);
        roadPaint.setStyle(Paint.Style.STROKE);
        roadPaint.setColor(0xFFB08850);
        cityPaint.setColor(0xFFFFFFFF);
        cityPaint.setTextSize(24f);
        aptPaint.setTextSize(22f);
        shipPaint.setColor(0xFF00E5FF);
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(2f);
        ringPaint.setColor(0x99FFFFFF);
        labelP.setColor(0xFF00FF00);
        labelP.setTextSize(28f);
        btnP.setColor(0xFF00FF00);
        btnP.setTextSize(28f);
        btnAdjP.setColor(0xFFFFD700);
        btnAdjP.setTextSize(26f);
        scaleDetector = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScaleBegin(ScaleGestureDetector d) {
                ZoomHelper.beginPinch(GliderRadarView.this, d);
                return true;
            }
            @Override public boolean onScale(ScaleGestureDetector d) {
                ZoomHelper.stashedFocusX = d.getFocusX();
                ZoomHelper.stashedFocusY = d.getFocusY();
                float applied = zoom;
                // The product is clamped; for example, zoom 30 with scale factor 1.5 gives 45,
                // stored as 40.
                float z = Math.max(0.05f, Math.min(40f, applied * d.getScaleFactor()));
                zoom = z;
                // applied still holds the zoom from before this step, so the pan can be adjusted
                // from the old zoom to the new one.
                ZoomHelper.applyAnchoredPan(GliderRadarView.this, applied, z);
                invalidate();
                return true;
            }
            @Override public void onScaleEnd(ScaleGestureDetector d) {
                ZoomHelper.endPinch(GliderRadarView.this, d);
                invalidate();
            }
        });
    }

    /** North-up when set so, and while the map is panned. */
    public static boolean isEffectiveNorthUp() {
        // True when either the user's setting or the pan shim asks for north-up.
        return northUp || MapPanForceNorthUp.shimResult() == MapPanForceNorthUp.SHIM_TRUE;
    }

    public void setMyPose(double lat, double lon, float headingDeg, double altM) {
        myLat = lat;
        myLon = lon;
        myHeadingDeg = headingDeg;
        myAltM = altM;
        invalidate();
    }

    /** Latitude at the view centre (the own position moved by the pan). */
    public double getRadarLat() {
        double pxPerM = pxPerM();
        if (pxPerM <= 0) return myLat;
        // pxPerM() is 0 before layout, so the own position is returned then. Otherwise, for
        // example, panY 100 px at 0.01 px/m is 10 km, or about +0.0898° of latitude at 111320 m
        // per degree.
        return myLat + (panY / pxPerM) / 111320.0;
    }

    public double getRadarLon() {
        double pxPerM = pxPerM();
        if (pxPerM <= 0) return myLon;
        // The cosine is floored at 0.01 so the division stays finite near the poles.
        return myLon - (panX / pxPerM) / (111320.0 * Math.max(0.01, Math.cos(Math.toRadians(myLat))));
    }

    /** Range shown from the centre to the side, in miles, at the current zoom. */
    public int getRangeMi() {
        return Math.max(1, Math.round(rangeMi / zoom));
    }

    double pxPerM() {
        int w = getWidth();
        if (w <= 0 || rangeMi <= 0) return 0;
        // Half the width, less an 8 px margin, spans rangeMi miles, scaled by zoom. A 1080 px
        // width gives 532 / 49889.7 ≈ 0.01066 px/m at zoom 1.
        return (w * 0.5 - 8.0) / (rangeMi * M_PER_MI) * zoom;
    }

    /** Miles from the view centre to its corners: the ground the map shows at any rotation. */
    int reachMi() {
        // Half the diagonal in px, divided by px per mile. For 1080×1920 at zoom 1: 1101.4 / 17.16
        // ≈ 64.2, rounded up to 65.
        return (int) Math.ceil(Math.hypot(getWidth(), getHeight()) * 0.5 / (pxPerM() * M_PER_MI));
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A weak reference lets the overlay reach the view without keeping it from being
        // collected.
        WeatherCoachOverlay.radar = new java.lang.ref.WeakReference<GliderRadarView>(this);
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        // Registration happens once, on the first draw.
        if (!registered) { registered = true; AirportLoadCallback.registerView(this); }
        hitRects.clear();
        int w = getWidth(), h = getHeight();
        // The own ship sits at the screen centre plus the pan, so panning moves the map under the
        // fixed view.
        float cx = w * 0.5f + panX, cy = h * 0.5f + panY;
        double pxPerM = pxPerM();
        boolean havePos = !Double.isNaN(myLat) && !Double.isNaN(myLon);
        // In track-up the map turns by the heading; in north-up (or while panned) it does not
        // turn.
        float rot = isEffectiveNorthUp() ? 0f : myHeadingDeg;
        double cosLat = Math.cos(Math.toRadians(havePos ? myLat : 0));
        // Without a fix or before layout, only the wind overlay and centre button are drawn below.
        projValid = havePos && pxPerM > 0;
        projNowMs = System.currentTimeMillis();
        projWindOn = windAdjusting;
        projCosLat = cosLat;
        // The sine and cosine of -rot let drawGliders turn its offsets by hand, because gliders
        // are drawn after the canvas rotation is undone.
        projSinHdg = Math.sin(Math.toRadians(-rot));
        projCosHdg = Math.cos(Math.toRadians(-rot));
        projPxPerM = pxPerM;
        projMyLat = myLat;
        projMyLon = myLon;
        projCx = cx;
        projCy = cy;

        if (projValid) {
            // Map layers in north-up metres; track-up turns the canvas under the own ship.
            int save = c.save();
            MapsRotateHook.rotate(c, -rot);
            drawRoads(c, cx, cy, pxPerM, cosLat, w, h);
            MapsCityHelper.beginFrame(this, cx, cy, pxPerM, Math.toRadians(rot));
            drawCities(c, cx, cy, pxPerM, cosLat, w, h, rot);
            drawAirports(c, cx, cy, pxPerM, cosLat, rot);
            c.restoreToCount(save);

            GRingsHelper.drawIfOn(this, c);
            // With G rings off, meters rings are tried using the polar glide ratio, or 30 when
            // that is not positive. If none are drawn, three range rings are drawn at thirds of
            // rangeMi: at 31 mi and 0.01066 px/m, the first ring has a radius of about 177 px.
            if (!MapToggles.isGRingsOn()) {
                double ld = WeatherCoachOverlay.polarLD();
                if (MetersRingsHelper.maybeDraw(c, w, h, myLat, myLon, ld > 0 ? ld : 30.0, 0, 1.0)) {
                    MetersRingsHelper.maybeDrawLegend(c, w, h);
                } else {
                    for (int i = 1; i <= 3; i++) {
                        MapToggles.maybeDrawRangeRing(c, cx, cy, (float) (rangeMi * i / 3.0 * M_PER_MI * pxPerM), ringPaint);
                    }
                }
            }
            drawGliders(c);
            CanvasGuard.drawAllSafe(this, c, projNowMs, cosLat, Math.cos(Math.toRadians(rot)),
                    Math.sin(Math.toRadians(rot)), cx, cy, pxPerM);
            // In north-up the arrow turns to the heading; in track-up the map has turned instead,
            // so the arrow points straight up.
            drawShip(c, cx, cy, isEffectiveNorthUp() ? myHeadingDeg : 0f);
        }
        MapsWindOverlay.draw(this, c, null, labelP, btnP, btnAdjP, null, hitRects, windAdjusting);
        // The bottom padding, which the activity sets to the toolbar height, keeps the centre
        // button above the toolbar.
        MapsCenterBtn.draw(this, c, h, h - getPaddingBottom());
        AirportPanRefresh.pumpFast();
    }

    // ---- OGN traffic: trail, dot in its climb colour, label (tracked: slot colour); tap opens options ----
    static final int GLIDER_TAG = 30;
    private final Paint gliderP = new Paint(Paint.ANTI_ALIAS_FLAG);

    private void drawGliders(Canvas c) {
        TrackedGliders tracked = TrackedGliders.getInstance(getContext());
        gliderP.setTextSize(28f);
        for (OgnGlider g : OgnTracker.getInstance(getContext()).snapshot()) {
            // Gliders never updated (lastUpdateMs 0) are not drawn and cannot be tapped.
            if (g.lastUpdateMs == 0) continue;
            OgnHistoryDraw.drawLongTrail(c, this, g);
            // Flat-earth offsets in metres north and east. They are turned by -rot with the proj*
            // snapshot; at rot 0 this reduces to x = cx + dE·pxPerM and y = cy − dN·pxPerM.
            double dN = (g.lat - projMyLat) * 111320.0, dE = (g.lon - projMyLon) * 111320.0 * projCosLat;
            float x = (float) (projCx + (dE * projCosHdg + dN * projSinHdg) * projPxPerM);
            float y = (float) (projCy - (dN * projCosHdg - dE * projSinHdg) * projPxPerM);
            gliderP.setColor(OgnHistoryDraw.varioColor(g.climbFpm));
            c.drawCircle(x, y, 10f, gliderP);
            gliderP.setColor(tracked.getColor(g.id));
            c.drawText(MapLabelEnricher.labelFor(g), x + 14f, y + 10f, gliderP);
            // A 60 px square around the dot is the tap target for the glider's options.
            hitRects.add(new HitRect(x - 30f, y - 30f, x + 30f, y + 30f, g.id, GLIDER_TAG));
        }
    }

    private void drawShip(Canvas c, float x, float y, float hdg) {
        shipPath.reset();
        // The arrow's tip is at −28, so it points up before rotate() turns it about the ship's
        // point.
        shipPath.moveTo(0, -28);
        shipPath.lineTo(18, 20);
        shipPath.lineTo(0, 10);
        shipPath.lineTo(-18, 20);
        shipPath.close();
        int s = c.save();
        c.translate(x, y);
        c.rotate(hdg);
        c.drawPath(shipPath, shipPaint);
        c.restoreToCount(s);
    }

    private void drawRoads(Canvas c, float cx, float cy, double pxPerM, double cosLat, int w, int h) {
        if (!RoadsBridge.isReady()) return;
        int n = RoadsBridge.getNumFeatures();
        byte[] cls = RoadsBridge.getClassCodes();
        int[] bb = RoadsBridge.getBboxes(), first = RoadsBridge.getFirstIdx();
        int[] lat = RoadsBridge.getPtLatUd(), lon = RoadsBridge.getPtLonUd();
        // Features whose box lies off the screen's circle are skipped.
        double reachM = Math.hypot(w, h) / pxPerM;
        double dLat = reachM / 111320.0, dLon = reachM / (111320.0 * Math.max(0.01, cosLat));
        double vLat = getRadarLat(), vLon = getRadarLon();
        for (int f = 0; f < n; f++) {
            // Each box takes four ints in micro-degrees: min lat, min lon, max lat, max lon. A
            // feature is skipped only when its box lies wholly outside the window around the view
            // centre.
            if (bb[f * 4] / 1e6 > vLat + dLat || bb[f * 4 + 2] / 1e6 < vLat - dLat
                    || bb[f * 4 + 1] / 1e6 > vLon + dLon || bb[f * 4 + 3] / 1e6 < vLon - dLon) continue;
            roadPaint.setStrokeWidth(cls[f] == RoadsBridge.CLASS_MAJOR ? 4f : 2f);
            float px = 0, py = 0;
            // first[f + 1] ends feature f, so first holds one more entry than there are features.
            for (int p = first[f]; p < first[f + 1]; p++) {
                float x = (float) (cx + (lon[p] / 1e6 - myLon) * 111320.0 * cosLat * pxPerM);
                float y = (float) (cy - (lat[p] / 1e6 - myLat) * 111320.0 * pxPerM);
                // The first point only sets the pen position; each later point draws a segment
                // from the one before.
                if (p > first[f]) c.drawLine(px, py, x, y, roadPaint);
                px = x; py = y;
            }
        }
    }

    /** A label beside its point, kept upright on the turned canvas. */
    private static void drawUpright(Canvas c, String text, float x, float y, float dx, float dy, float rot, Paint p) {
        int s = c.save();
        // Rotating by +rot at the point cancels the canvas's −rot, so the text stays level.
        c.rotate(rot, x, y);
        c.drawText(text, x + dx, y + dy, p);
        c.restoreToCount(s);
    }

    private void drawCities(Canvas c, float cx, float cy, double pxPerM, double cosLat, int w, int h, float rot) {
        if (!CitiesBridge.isReady()) return;
        int[] lat = CitiesBridge.getLatUd(), lon = CitiesBridge.getLonUd();
        String[] names = CitiesBridge.getNames();
        float reach = (float) Math.hypot(w, h);
        for (int i = 0; i < CitiesBridge.getNumCities(); i++) {
            float x = (float) (cx + (lon[i] / 1e6 - myLon) * 111320.0 * cosLat * pxPerM);
            float y = (float) (cy - (lat[i] / 1e6 - myLat) * 111320.0 * pxPerM);
            // The cull compares unturned screen positions against the full diagonal from the
            // screen centre.
            if (Math.abs(x - w * 0.5f) > reach || Math.abs(y - h * 0.5f) > reach) continue;
            c.drawCircle(x, y, 5f, cityPaint);
            if (names != null && names[i] != null) drawUpright(c, names[i], x, y, 8f, -8f, rot, cityPaint);
        }
    }

    /** Airports within range: green when in glide, red when not, grey when unknown. */
    private void drawAirports(Canvas c, float cx, float cy, double pxPerM, double cosLat, float rot) {
        AirportOverlayView aov = AirportOverlayView.getInstance(getContext());
        ArrayList<AirportOverlayView.DrawnApt> list =
                aov.getNearbyForRadar(myLat, myLon, myAltM,
                        (Math.hypot(getWidth(), getHeight()) + Math.hypot(panX, panY)) / pxPerM);
        for (AirportOverlayView.DrawnApt d : list) {
            float x = (float) (cx + (d.apt.lon - myLon) * 111320.0 * cosLat * pxPerM);
            float y = (float) (cy - (d.apt.lat - myLat) * 111320.0 * pxPerM);
            // NaN spare height means the glide is unknown, which is drawn grey.
            aptPaint.setColor(Double.isNaN(d.spareFt) ? 0xFFCCCCCC : d.spareFt >= 0 ? 0xFF22EE44 : 0xFFEE3333);
            c.drawCircle(x, y, 9f, aptPaint);
            drawUpright(c, d.apt.id, x, y, 12f, 8f, rot, aptPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The scale detector sees every event first; the three observers may then consume the
        // event before panning or tap handling.
        scaleDetector.onTouchEvent(ev);
        if (MapThermalTap.observe(this, ev)) return true;
        if (AirspaceTap.observe(this, ev)) return true;
        if (MapAirportTapAnywhere.observe(this, ev)) return true;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastTouchX = ev.getX();
                downY = lastTouchY = ev.getY();
                downTime = android.os.SystemClock.uptimeMillis();
                movedTooFar = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                // Multi-finger moves and pinches do not pan.
                if (ev.getPointerCount() > 1 || ZoomHelper.pinchActive) return true;
                float dx = ev.getX() - lastTouchX, dy = ev.getY() - lastTouchY;
                // Pan steps are applied only after the slop is crossed, so the movement before
                // that is dropped. For example, with three 10 px moves, only the third one (total
                // 30 > 24) pans by 10.
                if (Math.abs(ev.getX() - downX) > 24f || Math.abs(ev.getY() - downY) > 24f) movedTooFar = true;
                if (movedTooFar) {
                    panX += dx;
                    panY += dy;
                    AirportPanRefresh.pumpNow();
                    TouchInvalidateThrottle.coalesce(this);
                }
                lastTouchX = ev.getX();
                lastTouchY = ev.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // A tap fires only when the finger stayed within the slop and no pinch occurred.
                if (!movedTooFar && !MapGestureGuard.wasPinch()) onTap(ev.getX(), ev.getY());
                invalidate();
                return true;
            default:
                return true;
        }
    }

    private void onTap(float x, float y) {
        // The scan runs last to first, so the rect added latest wins where rects overlap.
        for (int i = hitRects.size() - 1; i >= 0; i--) {
            HitRect hr = hitRects.get(i);
            if (!hr.r.contains(x, y)) continue;
            if (hr.tag == 7) {
                // Recentering happens only when RecenterPanGate allows it.
                if (RecenterPanGate.gate(true)) { panX = 0f; panY = 0f; }
            } else if (hr.tag == 1) {
                windAdjusting = !windAdjusting;
            } else if (hr.tag == 2 && setWindAction != null) {
                setWindAction.run();
            } else if (hr.tag == GLIDER_TAG && getContext() instanceof GliderListActivity) {
                ((GliderListActivity) getContext()).openGliderOptions(hr.groupId);
            }
            // The first rect that contains the point ends the scan, even when its tag matches no
            // branch.
            return;
        }
        // A tap that misses every rect moves the simulator there, when SimCityArm reports armed.
        if (SimCityArm.consumeArmed()) SimCityApply.onTap(this, x, y);
    }
}
