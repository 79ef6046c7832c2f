/*
 * Renders a synthetic attitude display: sky and ground, a terrain skyline from tile elevations, a
 * pitch ladder, airport chevrons, nearby OGN gliders, a Go To target with glide margin, a bank arc
 * and on-screen buttons. setPose is the input path: it applies any simulated position, the saved
 * level offsets and a GPS-derived turn and acceleration correction, publishes bank and heading to
 * static volatile fields, asks the tile cache for nearby tiles and triggers a redraw. onDraw
 * paints the scene and, while doing so, fills the tap rectangles and glider hit list that
 * onTouchEvent later checks in a fixed priority order. Because those targets are filled only while
 * drawing, taps on buttons and targets only work after a frame has been drawn.
 */
package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * The synthetic scene: terrain profile, airport chevrons and glider targets,
 * all rotated by heading and roll. Airport touch-to-popup lives here.
 */
public class TerrainHorizonView extends View {

    /**
     * Shared tile cache from init; onDraw and drawGoToTarget read elevations from it and setPose
     * asks it to load the area around ownship.
     */
    private TerrainTileCache   cache;
    /**
     * Airport overlay singleton that draws the chevrons in onDraw and hit-tests them in
     * onTouchEvent and showGoToInfoPopup.
     */
    private AirportOverlayView airports;
    /**
     * Source of glider snapshots and of the simulated location; setPose starts it and feeds it
     * ownship position while the view is visible.
     */
    private OgnTracker ognTracker;
    /**
     * Ownship position in degrees; onDraw and drawGoToTarget treat exactly 0,0 as having no fix
     * and skip terrain and target drawing.
     */
    private double lat = 0, lon = 0;
    /**
     * Ownship altitude in metres, compared against terrain, target and glider altitudes; setPose
     * forces 1524 m while a simulated position is active.
     */
    private float  altM = 0;
    /**
     * Heading in degrees; every bearing is taken relative to it, so it sets the centre of the
     * terrain, glider and target layout.
     */
    private float  headingDeg = 0;
    /**
     * Displayed pitch and roll after level offsets and the GPS correction, or zero while the AHRS
     * lock is active; the drawing code reads only these.
     */
    private float  pitchDeg = 0;
    private float  rollDeg = 0;
    /**
     * Sensor attitude exactly as passed to setPose, before any offset; the Level button copies
     * these into the offsets.
     */
    private float  rawPitchDeg = 0f;
    private float  rawRollDeg = 0f;

    /**
     * Level offsets subtracted from raw pitch and roll; loaded from preferences in init and
     * written back when Level is tapped.
     */
    private float pitchOffset = 0f;
    private float rollOffset = 0f;
    /**
     * Preference keys shared by the read in init and the write in the Level tap handler, so both
     * must stay identical.
     */
    private static final String PREF_PITCH_OFF = "ahrs_pitch_offset";
    private static final String PREF_ROLL_OFF  = "ahrs_roll_offset";

    /** Ownship position. */
    public double getLat() { return lat; }
    public double getLon() { return lon; }
    public float getAltM() { return altM; }

    /** Terrain cache accessor. */
    public TerrainTileCache getCache() { return cache; }

    /** Last published display bank and heading, readable from other threads. */
    public static volatile float lastPublishedHeadingDeg = 0f;
    /**
     * Set in setPose to the effective roll, or to zero under the AHRS lock, so readers on other
     * threads see the same bank as the display.
     */
    public static volatile float lastPublishedBankDeg = 0f;
    /**
     * Epoch-millisecond stamps from System.currentTimeMillis; setPose gives the heading stamp the
     * bank stamp's value, so both mark the same update.
     */
    public static volatile long  lastPublishedBankAtMs = 0;
    public static volatile long  lastPublishedHeadingAtMs = 0;

    public float getPitchDeg()   { return pitchDeg;   }
    public float getHeadingDeg() { return headingDeg; }
    /** Public hook to show text in the airport popup style. */
    public void showAirportPopupCS(CharSequence sb) { showAirportPopup(sb); }

    /** Shows text in a styled long Toast, re-shown after 3 s via ToastReshow. */
    private void showAirportPopup(CharSequence sb) {
        final Context ctx = getContext();
        // Builds a custom Toast view: white 14 sp text, up to 40 lines, on a near-opaque dark
        // rounded box with a 2 px white border.
        TextView tv = new TextView(ctx);
        tv.setText(sb);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(android.util.TypedValue.COMPLEX_UNIT_SP, 14f);
        tv.setMaxLines(40);
        tv.setLineSpacing(0, 1.15f);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xEE1A1A1A);
        bg.setCornerRadius(18f);
        bg.setStroke(2, Color.WHITE);
        tv.setBackground(bg);
        // Padding is 16 dp across and 12 dp down, converted with the display density; at density
        // 2.0 that is 32 px and 24 px.
        int pad = (int)(16 * ctx.getResources().getDisplayMetrics().density);
        int padv = (int)(12 * ctx.getResources().getDisplayMetrics().density);
        tv.setPadding(pad, padv, pad, padv);

        // Toast with a custom view via setView, so the system's default toast layout is replaced
        // entirely by the styled TextView.
        Toast t = new Toast(ctx);
        t.setView(tv);
        t.setDuration(Toast.LENGTH_LONG); // system caps at 3500ms
        // Anchored bottom-centre and lifted 60 dp so it clears the Go To and Level buttons drawn
        // along the bottom edge.
        t.setGravity(Gravity.BOTTOM | Gravity.CENTER, 0, (int)(60 * ctx.getResources().getDisplayMetrics().density));
        // The ToastReshow posted next runs through this view's message queue 3000 ms after this
        // first show.
        t.show();
        // Re-show after 3 s to extend the visible time.
        postDelayed(new ToastReshow(t), 3000);
    }

    /**
     * Scene fill paints; their colours are set in init and sky, ground and terrain are all drawn
     * inside the rolled and pitch-shifted canvas.
     */
    private final Paint  sky           = new Paint();
    private final Paint  ground        = new Paint();
    private final Paint  terrain       = new Paint();
    /**
     * Rebuilt in every onDraw as the closed skyline polygon and passed to TerrainShader.drawShaded
     * with the terrain paint.
     */
    private final Path   terrainPath   = new CapturingPath();

    /**
     * Attitude-indicator paints: ladder lines, label text with a dark stroked copy drawn first as
     * an outline, the yellow aircraft symbol and the bank arc.
     */
    private final Paint  pfdLine       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint  pfdLineThin   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint  pfdText       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint  pfdTextShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint  pfdAcFill     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint  pfdAcStroke   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint  pfdArc        = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Bottom hint paints; hintText is also borrowed for the lock indicator text, so its colour and
     * alignment are restored after each temporary change.
     */
    private final Paint  hintText       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint  hintTextShadow = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused by drawBankArc for the fixed top triangle and by drawAircraftReference for the
     * chevron; each resets it before adding points.
     */
    private final Path   pfdAcPath     = new Path();
    private final Path   pfdBankPtr    = new Path();
    private final RectF  arcRect       = new RectF();

    /**
     * Ranges sampled along each terrain column ray; the skyline height of a column is the largest
     * elevation angle found at these five ranges only.
     */
    private static final float[]   DISTS_M = { 4000f, 8000f, 16000f, 32000f, 60000f };
    /**
     * Base column count; onDraw uses N_COLS * 5 / 3 = 133 intervals so the 150° terrain span keeps
     * about the same angular step.
     */
    private static final int N_COLS = 80;
    /**
     * Horizontal scale for terrain and gliders is w / 90 px per degree; vertical scale for pitch
     * and elevation angles is h / 60 px per degree.
     */
    private static final float FOV_H_DEG = 90f;
    private static final float FOV_V_DEG = 60f;

    /**
     * Paints for the Go To button, the in-view target labels and the off-screen arrow; init sets
     * their colours and text sizes.
     */
    private final Paint goToBtnFill       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goToBtnStroke     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goToBtnText       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goToFill          = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goToStroke        = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goToIdText        = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goToIdBg          = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Glide-performance line above the distance: green = reachable, red = short or headwind. */
    private final Paint goToSpareOk       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goToSpareNo       = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goToSpareBg       = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Distance text above the airport chevron, e.g. "6.0 nm" in white on shadow. */
    private final Paint goToDist          = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goToDistBg        = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Off-screen target arrow: black fill with a light halo so it reads over sky or terrain. */
    private final Paint goToArrowFill     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint goToArrowHalo     = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Set by drawGoToButton each frame; it stays empty with zero width until the first draw, which
     * onTouchEvent checks before testing it.
     */
    private final android.graphics.RectF goToBtnRect = new android.graphics.RectF();
    /**
     * Brown underlined centred text for the sim link; drawSimLink places it relative to
     * goToBtnRect.
     */
    private final Paint simLinkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Touch target of the sim link drawn above the Go To button. */
    private final android.graphics.RectF simLinkRect = new android.graphics.RectF();
    /**
     * Filled by BallMode.drawToggleButton as an output rectangle, placed relative to levelBtnRect.
     */
    private final android.graphics.RectF terrainBtnRect = new android.graphics.RectF();
    /**
     * Emptied at the start of drawGoToTarget and set only when the target is inside the ±30° cone,
     * so a tap cannot hit a label from an earlier frame.
     */
    private final android.graphics.RectF goToIdRect  = new android.graphics.RectF();  // tap target = the ID
    /** Tap target for the off-screen ID: axis-aligned bounds of its rotated box. */
    private final android.graphics.RectF goToArrowIdRect = new android.graphics.RectF();

    // ── Glider targets (nearby OGN tracker targets) ──
    private static final class GliderHit {
        /**
         * Circular tap area in screen pixels plus the tracker id used to find the glider again in
         * a fresh snapshot.
         */
        final float cx, cy, r; final String id6; // hit-test hex6 (NOT label)
        GliderHit(float x, float y, float rr, String id) { cx=x; cy=y; r=rr; id6=id; }
    }
    /**
     * Rebuilt by drawGliders on every frame; onTouchEvent picks the nearest entry whose circle
     * contains the tap.
     */
    private final java.util.ArrayList<GliderHit> gliderHits = new java.util.ArrayList<>();
    private final Paint gliderFill   = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gliderStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gliderLabel  = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gliderLabelBg= new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path gliderPath = new Path();
    /**
     * Fixes older than 6 s are dropped from gpsHist, so the rate estimates always reflect the last
     * few seconds of track.
     */
    private static final long GPS_HIST_WINDOW_MS = 6000L;
    /**
     * A fix that arrives less than 150 ms after the previous stored one is ignored, which keeps
     * finite-difference time steps from getting tiny.
     */
    private static final long GPS_HIST_MIN_SPACING_MS = 150L;
    private static final double G_MPS2 = 9.80665;
    /**
     * Each entry is {timeMs, latDeg, lonDeg} stored as doubles, oldest first.
     */
    private final java.util.ArrayDeque<double[]> gpsHist = new java.util.ArrayDeque<>();
    /**
     * Exponential-moving-average state kept between calls to updateGpsAidedCorrection; track rate
     * is in rad/s and acceleration in m/s².
     */
    private double smoothedTrackRateRad = 0;
    private double smoothedGndSpeedMps = 0;
    private double smoothedLongAccelMps2 = 0;
    /**
     * Correction angles added to raw roll and pitch in setPose; they decay toward zero whenever
     * there are too few fixes or the aircraft is slow.
     */
    private float rollCentripCorrDeg = 0f;
    private float pitchCentripCorrDeg = 0f;

    /**
     * Mean Earth radius used by every flat-earth distance and bearing in this class.
     */
    private static final double EARTH_R_M = 6371000.0;
    /** Throttle for cache.requestArea — only re-issue when more than 0.05° away. */
    private double lastReqLat = Double.NaN, lastReqLon = Double.NaN;

    /**
     * Every constructor routes through init, so paints, singletons and level offsets are set up
     * whichever inflation path is used.
     */
    public TerrainHorizonView(Context c) { super(c); init(c); }
    public TerrainHorizonView(Context c, AttributeSet a) { super(c, a); init(c); }
    public TerrainHorizonView(Context c, AttributeSet a, int s) { super(c, a, s); init(c); }

    /**
     * Per-instance guard around the preference read in init, so only the first init call on an
     * instance loads the offsets.
     */
    private boolean levelOffsetsLoaded = false;

    /**
     * Loads level offsets, configures every paint, then binds the shared singletons through the
     * application context so they outlive this view.
     */
    private void init(Context c) {
        if (!levelOffsetsLoaded) {
            levelOffsetsLoaded = true;
            try {
                // Any failure reading preferences leaves both offsets at 0, so the display shows
                // raw sensor attitude.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
                pitchOffset = sp.getFloat(PREF_PITCH_OFF, 0f);
                rollOffset  = sp.getFloat(PREF_ROLL_OFF,  0f);
            } catch (Throwable t) {}
        }
        // Sky, ground and terrain fills; terrain is the darker brown, so the skyline stands out
        // against the flat ground beyond it.
        sky.setColor(0xFF6BB6FF);
        sky.setAntiAlias(true);
        ground.setColor(0xFF8B6F47);
        ground.setAntiAlias(true);
        terrain.setColor(0xFF5A4632);
        terrain.setAntiAlias(true);
        terrain.setStyle(Paint.Style.FILL);

        pfdLine.setColor(Color.WHITE);
        pfdLine.setStyle(Paint.Style.STROKE);
        pfdLine.setStrokeWidth(3f);
        pfdLineThin.setColor(Color.WHITE);
        pfdLineThin.setStyle(Paint.Style.STROKE);
        pfdLineThin.setStrokeWidth(2f);

        pfdText.setColor(Color.WHITE);
        pfdText.setTextSize(22f);
        pfdText.setFakeBoldText(true);
        pfdTextShadow.setColor(0xCC000000);
        pfdTextShadow.setTextSize(22f);
        pfdTextShadow.setFakeBoldText(true);
        pfdTextShadow.setStyle(Paint.Style.STROKE);
        pfdTextShadow.setStrokeWidth(3.5f);
        pfdAcFill.setColor(0xFFFFCC00);
        pfdAcFill.setStyle(Paint.Style.FILL);
        pfdAcStroke.setColor(Color.BLACK);
        pfdAcStroke.setStyle(Paint.Style.STROKE);
        pfdAcStroke.setStrokeWidth(2.5f);
        pfdArc.setColor(Color.WHITE);
        pfdArc.setStyle(Paint.Style.STROKE);
        pfdArc.setStrokeWidth(3.5f);

        hintText.setColor(Color.WHITE);
        hintText.setTextSize(20f);
        hintText.setFakeBoldText(false);
        hintTextShadow.setColor(0xCC000000);
        hintTextShadow.setTextSize(20f);
        hintTextShadow.setStyle(Paint.Style.STROKE);
        hintTextShadow.setStrokeWidth(3f);

        // Registers this view with the shared tile cache before any setPose call asks the cache
        // for an area.
        cache = TerrainTileCache.getInstance(c.getApplicationContext());
        cache.setView(this);
        airports = AirportOverlayView.getInstance(c.getApplicationContext());
        ognTracker = OgnTracker.getInstance(c.getApplicationContext());
        // City data loading errors are swallowed so a failure there cannot stop the view from
        // being created.
        try {
            CitiesBridge.ensureLoaded(c.getApplicationContext());
        } catch (Throwable ignored) {}

        // GoTo button — semi-transparent dark fill + light-blue text/stroke.
        goToBtnFill.setColor(0xCC0F1620);
        goToBtnFill.setStyle(Paint.Style.FILL);
        goToBtnStroke.setColor(0xFF66DDFF);
        goToBtnStroke.setStyle(Paint.Style.STROKE);
        goToBtnStroke.setStrokeWidth(2.5f);
        goToBtnText.setColor(0xFF66DDFF);
        goToBtnText.setTextSize(22f);
        goToBtnText.setFakeBoldText(true);
        goToBtnText.setTextAlign(Paint.Align.CENTER);
        simLinkPaint.setColor(0xFF3A2410);
        simLinkPaint.setTextSize(20f);
        simLinkPaint.setTextAlign(Paint.Align.CENTER);
        simLinkPaint.setUnderlineText(true);
        // GoTo target widgets (chevron + ID + distance).
        goToFill.setColor(0xFFCCCCCC);
        goToFill.setStyle(Paint.Style.FILL);
        goToStroke.setColor(Color.BLACK);
        goToStroke.setStyle(Paint.Style.STROKE);
        goToStroke.setStrokeWidth(3f);
        goToIdText.setColor(0xFF66DDFF);   // light blue
        goToIdText.setTextSize(30f);
        goToIdText.setFakeBoldText(true);
        goToIdText.setTextAlign(Paint.Align.CENTER);
        goToIdBg.setColor(0xCC000000);
        goToIdBg.setTextSize(30f);
        goToIdBg.setFakeBoldText(true);
        goToIdBg.setStyle(Paint.Style.STROKE);
        goToIdBg.setStrokeWidth(5f);
        goToIdBg.setTextAlign(Paint.Align.CENTER);
        // Glide-performance spare line: green when arrival is in reach,
        // red otherwise.
        goToSpareOk.setColor(0xFF22EE44);
        goToSpareOk.setTextSize(26f);
        goToSpareOk.setFakeBoldText(true);
        goToSpareOk.setTextAlign(Paint.Align.CENTER);
        goToSpareNo.setColor(0xFFEE3333);
        goToSpareNo.setTextSize(26f);
        goToSpareNo.setFakeBoldText(true);
        goToSpareNo.setTextAlign(Paint.Align.CENTER);
        goToSpareBg.setColor(0xCC000000);
        goToSpareBg.setTextSize(26f);
        goToSpareBg.setFakeBoldText(true);
        goToSpareBg.setStyle(Paint.Style.STROKE);
        goToSpareBg.setStrokeWidth(4.5f);
        goToSpareBg.setTextAlign(Paint.Align.CENTER);
        goToDist.setColor(0xFFFFFFFF);
        goToDist.setTextSize(24f);
        goToDist.setFakeBoldText(true);
        goToDist.setTextAlign(Paint.Align.CENTER);
        goToDistBg.setColor(0xCC000000);
        goToDistBg.setTextSize(24f);
        goToDistBg.setFakeBoldText(true);
        goToDistBg.setStyle(Paint.Style.STROKE);
        goToDistBg.setStrokeWidth(4.0f);
        goToDistBg.setTextAlign(Paint.Align.CENTER);
        // Off-screen arrow paints. Fill = black; halo = semi-transparent
        // white outline so it's visible on bright sky or dark land.
        goToArrowFill.setColor(0xFF000000);
        goToArrowFill.setStyle(Paint.Style.FILL);
        goToArrowHalo.setColor(0xEEFFFFFF);
        goToArrowHalo.setStyle(Paint.Style.STROKE);
        goToArrowHalo.setStrokeWidth(4.5f);
        goToArrowHalo.setStrokeJoin(Paint.Join.ROUND);
        goToArrowHalo.setStrokeCap(Paint.Cap.ROUND);
        // Glider target widgets: green.
        gliderFill.setColor(0xFF00FF66);
        gliderFill.setStyle(Paint.Style.FILL);
        gliderStroke.setColor(Color.BLACK);
        gliderStroke.setStyle(Paint.Style.STROKE);
        gliderStroke.setStrokeWidth(2f);
        gliderLabel.setColor(0xFF00FF66);
        gliderLabel.setTextSize(22f);
        gliderLabel.setFakeBoldText(true);
        gliderLabelBg.setColor(0xCC000000);
        gliderLabelBg.setTextSize(22f);
        gliderLabelBg.setFakeBoldText(true);
        gliderLabelBg.setStyle(Paint.Style.STROKE);
        gliderLabelBg.setStrokeWidth(3.5f);
        // Make the view clickable for tap handling.
        setClickable(true);
    }

    /**
     * Delegates to View so the accessibility click event fires when the touch handler reports a
     * handled tap.
     */
    @Override
    public boolean performClick() { return super.performClick(); }

    @Override
    public boolean onTouchEvent(android.view.MotionEvent e) {
        // Only ACTION_UP is handled. Checks run in priority order — sim link, Go To button,
        // terrain toggle, Level, Go To label, airports, gliders — so where areas overlap the
        // earlier one wins.
        if (e.getAction() == android.view.MotionEvent.ACTION_UP) {
            // Sim link: tap opens the simulate-location picker.
            if (simLinkRect.width() > 0 && simLinkRect.contains(e.getX(), e.getY())) {
                try { showSimPickerFromAhrs(); } catch (Throwable t) {}
                performClick();
                return true;
            }
            // GoTo button: tap opens the Go To dialog.
            if (goToBtnRect.width() > 0 && goToBtnRect.contains(e.getX(), e.getY())) {
                try {
                    Context ctx = getContext();
                    if (ctx instanceof android.app.Activity) {
                        GoToHelper.show(
                                (android.app.Activity) ctx);
                    }
                } catch (Throwable t) {}
                performClick();
                return true;
            }
            // Toggles terrain or ball mode and redraws; unlike the other branches it does not call
            // performClick.
            if (terrainBtnRect.width() > 0
                    && terrainBtnRect.contains(e.getX(), e.getY())) {
                BallMode.toggle();
                invalidate();
                return true;
            }
            // Set Level button: captures current pitch/roll as the new zero
            // offset, applied so future setPose() values are corrected.
            if (levelBtnRect.width() > 0 && levelBtnRect.contains(e.getX(), e.getY())) {
                // Captures current raw attitude as the new zero, so displayed pitch and roll read
                // 0 at once; e.g. raw pitch 3.2° becomes the offset and a later raw 3.5° shows
                // 0.3° plus the GPS correction.
                pitchOffset = rawPitchDeg;
                rollOffset  = rawRollDeg;
                pitchDeg = rawPitchDeg - pitchOffset;
                rollDeg  = rawRollDeg  - rollOffset;
                // Persisted with apply, which writes asynchronously; a failure only loses
                // persistence, the in-memory offsets stay set.
                try {
                    SharedPreferences sp = PreferenceManager
                            .getDefaultSharedPreferences(getContext());
                    sp.edit()
                        .putFloat(PREF_PITCH_OFF, pitchOffset)
                        .putFloat(PREF_ROLL_OFF,  rollOffset)
                        .apply();
                } catch (Throwable t) {}
                try {
                    android.widget.Toast.makeText(getContext(),
                            "AHRS leveled", android.widget.Toast.LENGTH_SHORT).show();
                } catch (Throwable t) {}
                invalidate();
                performClick();
                return true;
            }
            // Tap on the Go To ID (in view) or the off-screen ID/arrow opens
            // the target info popup.
            if (GoToHelper.get() != null
                    && ((goToIdRect.width() > 0
                         && goToIdRect.contains(e.getX(), e.getY()))
                        || (goToArrowIdRect.width() > 0
                         && goToArrowIdRect.contains(e.getX(), e.getY())))) {
                // The label rectangles are only non-empty when drawGoToTarget drew the target this
                // frame, and the target must still be set.
                try { showGoToInfoPopup(); } catch (Throwable t) {}
                performClick();
                return true;
            }
            // Airport tap: hit-test the drawn airports and open the colored popup.
            if (airports != null) {
                // Hit-tests airports the overlay drew in its last draw call, using 60f as the
                // tolerance argument.
                AirportOverlayView.DrawnApt hit = airports.hitTestDrawn(e.getX(), e.getY(), 60f);
                if (hit != null && hit.apt != null) {
                    try { showAirportPopupColored(hit); } catch (Throwable t) {}
                    performClick();
                    return true;
                }
            }
            // Glider target tap → info popup for the nearest hit.
            {
                // Compares squared pixel distances to skip square roots; e.g. radius 32.7 gives r²
                // ≈ 1069, so a tap 20 px right and 20 px down (800) hits.
                float tx = e.getX(), ty = e.getY();
                float bestD = Float.MAX_VALUE; String bestId = null;
                for (int i = 0, n = gliderHits.size(); i < n; i++) {
                    GliderHit h = gliderHits.get(i);
                    float dx = tx - h.cx, dy = ty - h.cy;
                    float d = dx*dx + dy*dy;
                    if (d <= h.r*h.r && d < bestD) { bestD = d; bestId = h.id6; }
                }
                if (bestId != null) {
                    try { showGliderInfoPopup(bestId); } catch (Throwable t) {}
                    performClick();
                    return true;
                }
            }
        }
        // Taps not claimed above fall through to View's default handling.
        return super.onTouchEvent(e);
    }

    /**
     * Popup for the tapped glider: label, climb, age, altitude, course, speed,
     * range and bearing from ownship, ΔAlt and position.
     */
    private void showGliderInfoPopup(String hex6) {
        // Looks the glider up again by id, ignoring case, in a fresh snapshot, after
        // OgnRenameStore.applyTo has run on that list; an unknown id shows nothing.
        if (hex6 == null || ognTracker == null) return;
        ArrayList<OgnGlider> list = ognTracker.snapshot();
        if (list == null) return;
        OgnRenameStore.applyTo(list);
        OgnGlider g = null;
        for (int i = 0, n = list.size(); i < n; i++) {
            OgnGlider c = list.get(i);
            if (c.id != null && c.id.equalsIgnoreCase(hex6)) { g = c; break; }
        }
        if (g == null) return;
        // Whole seconds since the last update, from integer division of the millisecond
        // difference.
        long ageS = (System.currentTimeMillis() - g.lastUpdateMs) / 1000L;
        // Bearing + range from ownship (equirectangular approximation).
        double cosLat = Math.cos(Math.toRadians(lat));
        // Flat-earth offsets: the clamp keeps the east scale from reaching zero near the poles; at
        // 45° latitude, 0.01° of longitude gives about 786 m east.
        if (cosLat < 0.01) cosLat = 0.01;
        double dE = Math.toRadians(g.lon - lon) * cosLat * EARTH_R_M;
        double dN = Math.toRadians(g.lat - lat) * EARTH_R_M;
        double dM = Math.sqrt(dE*dE + dN*dN);
        // atan2(east, north) gives a bearing clockwise from north in −180..180; adding 360 to
        // negatives yields 0..360.
        double br = Math.toDegrees(Math.atan2(dE, dN));
        if (br < 0) br += 360;
        // Altitude difference in feet, positive when the glider is above ownship.
        double dAltFt = (g.altM - altM) * 3.28084;
        StringBuilder sb = new StringBuilder();
        // Top line: label, climb rate, age, altitude.
        sb.append(g.label())
          .append("  ")
          .append(String.format(java.util.Locale.US, "%+.1f kt", g.climbFpm / 100.0f))
          .append("  ").append(ageS).append("s ago")
          .append("  ").append(Math.round(g.altM * 3.28084f)).append(" ft")
          .append("\n");
        // Stats block.
        sb.append("Course:  ").append(Math.round(g.courseDeg)).append("\u00b0\n");
        // Course and speed are the glider's reported values rounded to whole numbers; climb on the
        // top line is fpm / 100, so 250 fpm reads "+2.5 kt".
        sb.append("Speed:   ").append(Math.round(g.speedKts)).append(" kt\n");
        // Range is in statute miles (1609.34 m each) with one decimal, followed by the bearing
        // from ownship.
        sb.append("Range:   ")
          .append(String.format(java.util.Locale.US, "%.1f mi", dM / 1609.34))
          .append("  brg ").append(Math.round(br)).append("\u00b0\n");
        sb.append("\u0394Alt:    ")
          .append(String.format(java.util.Locale.US, "%+d ft",
                  (int) Math.round(dAltFt))).append("\n");
        sb.append("Lat:     ")
          .append(String.format(java.util.Locale.US, "%.5f", g.lat)).append("\n");
        sb.append("Lon:     ")
          .append(String.format(java.util.Locale.US, "%.5f", g.lon));
        // Shown through the same Toast path as other popups, so it gets the same style and 3 s
        // re-show.
        showAirportPopup(sb); // reuse style/timing
    }

    /**
     * Tap on the GoTo widget: airport targets open the airport popup; other
     * targets show their label and distance.
     */
    private void showGoToInfoPopup() {
        // Airport targets are matched to a drawn airport by short id within the target distance
        // plus 5 km; any exception or no match falls through to the plain text popup.
        GoToHelper.Target t = GoToHelper.get();
        if (t == null) return;
        // Airport targets reuse the airport popup.
        if (t.isAirport && airports != null) {
            try {
                String shortId = shortIdFromLabel(t.label);
                double cosLat = Math.cos(Math.toRadians(lat));
                if (cosLat < 0.01) cosLat = 0.01;
                double dE = Math.toRadians(t.lon - lon) * cosLat * EARTH_R_M;
                double dN = Math.toRadians(t.lat - lat) * EARTH_R_M;
                double distM = Math.sqrt(dE*dE + dN*dN);
                java.util.ArrayList<AirportOverlayView.DrawnApt> near =
                        airports.getNearbyForRadar(lat, lon, altM, distM + 5_000);
                for (int i = 0; i < near.size(); i++) {
                    AirportOverlayView.DrawnApt da = near.get(i);
                    if (da.apt != null && shortId.equalsIgnoreCase(da.apt.id)) {
                        showAirportPopupColored(da);
                        return;
                    }
                }
            } catch (Throwable ignored) {}
        }
        // Fallback: label plus distance.
        StringBuilder sb = new StringBuilder();
        sb.append(t.label);
        try {
            double cosLat = Math.cos(Math.toRadians(lat));
            if (cosLat < 0.01) cosLat = 0.01;
            double dE = Math.toRadians(t.lon - lon) * cosLat * EARTH_R_M;
            double dN = Math.toRadians(t.lat - lat) * EARTH_R_M;
            double distM = Math.sqrt(dE * dE + dN * dN);
            sb.append('\n');
            // Distance in nautical miles (1852 m) rounded to a whole number, e.g. 11,000 m shows
            // "6 nm".
            sb.append("Dist: ").append(Math.round(distM / 1852.0)).append(" nm");
        } catch (Throwable ignored) {}
        showAirportPopup(sb);
    }

    /**
     * Airport popup with a colored "spare above arrival" line: green when
     * arrival is in reach, red otherwise. Landing conditions are filled in
     * asynchronously by {@link WindyWxFetcher}; a placeholder is appended
     * until then.
     */
    private void showAirportPopupColored(AirportOverlayView.DrawnApt da) {
        // Copies of runway text and coordinates are kept final so the weather fetch receives
        // exactly what the dialog was built from.
        final AirportOverlayView.Apt a = da.apt;
        final String rwyStr = a.runways;
        final double aptLat = a.lat;
        final double aptLon = a.lon;
        String base = da.apt.formatPopup();
        SpannableStringBuilder sb = new SpannableStringBuilder(base);
        final String atmosphereText;
        // A NaN spare means no glide estimate exists for this airport, and the coloured line is
        // left out entirely.
        if (!Double.isNaN(da.spareFt)) {
            double spare = da.spareFt;
            final String spareLine;
            final int    spareColor;
            // A spare of −99,000 ft or less marks the penetration case, as distinct from an
            // ordinary shortfall.
            if (spare <= -99_000.0) {
                // Wind exceeds best-glide speed — cannot penetrate.
                spareLine  = "\nWind > best-glide; cannot penetrate";
                spareColor = 0xFFEE3333;
            } else if (da.spareFt >= 0) {
                spareLine  = "\nIn glide: +" + Math.round(da.spareFt) + " ft spare";
                spareColor = 0xFF22EE44;
            } else {
                spareLine  = "\nOut of glide: needs " + Math.round(-da.spareFt) + " ft more";
                spareColor = 0xFFEE3333;
            }
            // Colour and bold spans start at the old length, so they cover only the appended line
            // and not the airport details.
            int spareStart = sb.length();
            sb.append(spareLine);
            sb.setSpan(new ForegroundColorSpan(spareColor),
                    spareStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new StyleSpan(Typeface.BOLD),
                    spareStart, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (rwyStr != null && rwyStr.length() > 0) {
            sb.append("\nRunways: " + rwyStr);
        }
        // Snapshot of the text before the placeholder, so the weather result can be shown after it
        // without the "Checking..." line.
        atmosphereText = sb.toString();
        // Placeholder until the landing conditions arrive.
        sb.append("\n\nChecking landing conditions...");
        final Context ctx = getContext();
        // The dialog may come back null; the Activity-bound fetch path is used only when both a
        // dialog and an Activity are available.
        android.app.AlertDialog dlg =
                GoHereOnClick.showDialogReturning(ctx, sb, a.id, a);
        // Async fetch — updates the dialog if we have a real Activity,
        // otherwise routes the result to this view.
        if (dlg != null && ctx instanceof android.app.Activity) {
            // With an Activity, the fetcher updates the open dialog; otherwise the result is
            // routed back to this view through fetchToHorizon.
            WindyWxFetcher.fetch(
                    (android.app.Activity) ctx, dlg,
                    atmosphereText, aptLat, aptLon, rwyStr);
        } else {
            WindyWxFetcher.fetchToHorizon(this,
                    atmosphereText, aptLat, aptLon, rwyStr);
        }
    }

    /**
     * Main input entry point; the order matters because the GPS correction is computed from the
     * final position before the effective attitude is formed from it.
     */
    public void setPose(double latDeg, double lonDeg, float altMeters,
                        float headingDeg, float pitchDeg, float rollDeg) {
        // Sim location overrides the GPS position, with a fixed altitude.
        if (ognTracker != null && ognTracker.isSimulated()) {
            // The simulated position replaces the GPS fix only when both coordinates are numbers;
            // altitude is then fixed at 1524 m.
            double sl = ognTracker.getSimLat();
            double so = ognTracker.getSimLon();
            if (!Double.isNaN(sl) && !Double.isNaN(so)) { latDeg = sl; lonDeg = so; altMeters = 1524f; }
        }
        this.lat = latDeg;
        this.lon = lonDeg;
        this.altM = altMeters;
        this.headingDeg = headingDeg;
        // Raw attitude is stored before any correction so the Level button can zero against the
        // true sensor reading.
        this.rawPitchDeg = pitchDeg;
        this.rawRollDeg  = rollDeg;
        // Collect GPS fixes for the centripetal-correction estimate.
        updateGpsAidedCorrection(System.currentTimeMillis(), latDeg, lonDeg);
        // Effective attitude = raw − level offset + GPS correction; e.g. raw roll 20°, offset 1°
        // and correction 3° give 22°.
        float effPitch = rawPitchDeg - pitchOffset + pitchCentripCorrDeg;
        float effRoll  = rawRollDeg  - rollOffset  + rollCentripCorrDeg;
        // Under the AHRS lock the display shows level flight and the published bank is zero, while
        // heading is still published unchanged.
        if (CdLock.isAhrsLockedFast()) {
            this.pitchDeg = 0f;
            this.rollDeg = 0f;
            effRoll = 0f;
        } else {
            this.pitchDeg = effPitch;
            this.rollDeg  = effRoll;
        }
        // Bank and heading are published with a single timestamp so readers on other threads can
        // tell how fresh the pair is.
        lastPublishedBankDeg = effRoll;
        lastPublishedBankAtMs = System.currentTimeMillis();
        lastPublishedHeadingDeg = this.headingDeg;
        lastPublishedHeadingAtMs = lastPublishedBankAtMs;
        // Tile requests are throttled: the first call always requests, later ones only after a
        // move of more than 0.05° in either axis, e.g. 47.00° to 47.06°.
        if (Double.isNaN(lastReqLat)
                || Math.abs(lastReqLat - latDeg) > 0.05
                || Math.abs(lastReqLon - lonDeg) > 0.05) {
            cache.requestArea(latDeg, lonDeg);
            lastReqLat = latDeg;
            lastReqLon = lonDeg;
        }
        // Keep the OGN tracker running and fed with our position while visible.
        if (ognTracker != null && getVisibility() == View.VISIBLE) {
            // Both calls run on every setPose while visible, so the tracker gets every position
            // update rather than only the first.
            ognTracker.start(latDeg, lonDeg);
            ognTracker.updateMyPosition(latDeg, lonDeg);
        }
        // Append to ownship track history.
        OwnshipTrackHistory.getInstance().record(System.currentTimeMillis(), latDeg, lonDeg, rawRollDeg);
        // Every pose update schedules a full redraw of the scene.
        invalidate();
    }

    /**
     * Feed a GPS fix into the sliding window. Estimates track rate, ground
     * speed and longitudinal acceleration via finite differences, smoothed by
     * EMA, then derives the roll / pitch correction via coordinated-turn dynamics.
     */
    private void updateGpsAidedCorrection(long now, double lat, double lon) {
        // Needs four or more fixes within 6 s; estimates ground speed, track rate and longitudinal
        // acceleration by finite differences, smooths them, then turns them into roll and pitch
        // corrections.
        if (Double.isNaN(lat) || Double.isNaN(lon)) return;
        if (!gpsHist.isEmpty()) {
            double[] last = gpsHist.peekLast();
            // Throttle: a fix within 150 ms of the last stored one is discarded before it is added
            // to the window.
            if (now - (long)last[0] < GPS_HIST_MIN_SPACING_MS) return;
        }
        // Stored as doubles so time and coordinates share one array; the time is cast back to long
        // where it is compared.
        gpsHist.addLast(new double[]{ now, lat, lon });
        long cutoff = now - GPS_HIST_WINDOW_MS;
        while (!gpsHist.isEmpty() && gpsHist.peekFirst()[0] < cutoff) gpsHist.removeFirst();
        // With fewer than four fixes nothing is computed and both corrections decay by 10% per
        // call, easing toward zero.
        if (gpsHist.size() < 4) {
            rollCentripCorrDeg *= 0.9f;
            pitchCentripCorrDeg *= 0.9f;
            return;
        }
        // All fixes are converted to metres east and north of the oldest fix, using that fix's
        // latitude for the longitude scale.
        double[] first = gpsHist.peekFirst();
        double cosLat0 = Math.cos(Math.toRadians(first[1]));
        if (Math.abs(cosLat0) < 0.01) cosLat0 = 0.01;
        double totalSpeed = 0; int spdN = 0;
        double totalTurnRate = 0; int rateN = 0;
        double totalAccel = 0; int accN = 0;
        double[] prev = null;
        double prevHdgRad = Double.NaN; double prevSpeed = Double.NaN;
        double prevX = 0, prevY = 0; // anchored to first fix for each pair's frame
        double prevTs = Double.NaN;
        for (double[] p : gpsHist) {
            // 0.017453292519943295 is π/180, so this converts degree differences straight to local
            // east (x) and north (y) metres.
            double xN = (p[2] - first[2]) * cosLat0 * 0.017453292519943295 * EARTH_R_M;
            double yN = (p[1] - first[1]) * 0.017453292519943295 * EARTH_R_M;
            if (prev != null && !Double.isNaN(prevTs)) {
                // Time step in seconds; pairs 1 ms apart or less are skipped without updating
                // prevHdgRad or prevSpeed, though prevTs still advances.
                double dt = (p[0] - prevTs) * 0.001;
                if (dt > 0.001) {
                    double dx = xN - prevX, dy = yN - prevY;
                    double dist = Math.hypot(dx, dy);
                    double speed = dist / dt;
                    totalSpeed += speed; spdN++;
                    // Heading is only taken when the fix moved more than 0.5 m; a NaN heading
                    // means the next pair adds no turn-rate sample.
                    double hdg = (dist > 0.5) ? Math.atan2(dx, dy) : Double.NaN;
                    if (!Double.isNaN(prevHdgRad) && !Double.isNaN(hdg)) {
                        // The heading change is wrapped into ±π; e.g. 3.1 to −3.1 rad gives −6.2,
                        // wrapped to about +0.083 rad.
                        double dh = hdg - prevHdgRad;
                        while (dh >  Math.PI) dh -= 2*Math.PI;
                        while (dh < -Math.PI) dh += 2*Math.PI;
                        totalTurnRate += dh / dt; rateN++;
                    }
                    if (!Double.isNaN(prevSpeed)) {
                        // Longitudinal acceleration is the change in pair speed over the newer
                        // pair's time step.
                        totalAccel += (speed - prevSpeed) / dt; accN++;
                    }
                    prevHdgRad = hdg; prevSpeed = speed;
                }
            } else {
                // Reached only for the first fix, which has no predecessor and so no heading yet.
                prevHdgRad = Double.NaN;
            }
            prevTs = p[0]; prevX = xN; prevY = yN; prev = p;
        }
        // Plain averages over the window; a quantity with no samples counts as 0.
        double rawSpeed   = spdN  > 0 ? totalSpeed   / spdN  : 0;
        double rawRate    = rateN > 0 ? totalTurnRate / rateN : 0;
        double rawLongAcc = accN  > 0 ? totalAccel   / accN  : 0;
        // Each estimate is blended 65% old and 35% new, so a step change reaches about 35% after
        // one update and about 73% after three.
        smoothedGndSpeedMps   = 0.65*smoothedGndSpeedMps   + 0.35*rawSpeed;
        smoothedTrackRateRad  = 0.65*smoothedTrackRateRad  + 0.35*rawRate;
        smoothedLongAccelMps2 = 0.65*smoothedLongAccelMps2 + 0.35*rawLongAcc;
        // Below 5 m/s of ground speed the turn estimate is unreliable, so corrections decay by 15%
        // per call instead of being recomputed.
        if (smoothedGndSpeedMps < 5.0) {
            rollCentripCorrDeg *= 0.85f;
            pitchCentripCorrDeg *= 0.85f;
            return;
        }
        // Coordinated-turn bank is atan(V·ω/g); e.g. 30 m/s at 0.1 rad/s gives atan(0.306) ≈
        // 17.0°, clamped to ±60°.
        double rollCorr = Math.toDegrees(Math.atan(
                smoothedGndSpeedMps * smoothedTrackRateRad / G_MPS2));
        if (rollCorr >  60) rollCorr =  60;
        if (rollCorr < -60) rollCorr = -60;
        // Forward acceleration tilts the sensed vertical, so pitch is corrected by −atan(a/g); 1
        // m/s² gives about −5.8°, clamped to ±15°.
        double pitchCorr = -Math.toDegrees(Math.atan(smoothedLongAccelMps2 / G_MPS2));
        if (pitchCorr >  15) pitchCorr =  15;
        if (pitchCorr < -15) pitchCorr = -15;
        rollCentripCorrDeg = (float) rollCorr;
        pitchCentripCorrDeg = (float) pitchCorr;
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The tile cache is a shared singleton, so nothing is released here.
    }

    @Override
    protected void onDraw(Canvas c) {
        // Paints in layers, back to front; the tap rectangles used by onTouchEvent are filled
        // during this pass.
        super.onDraw(c);
        int w = getWidth(), h = getHeight();
        // With zero width only the lock indicators are drawn; with positive width but zero height
        // the method returns before them.
        if (w > 0) {
            if (h <= 0) return;

            float cx = w * 0.5f;
            float cy = h * 0.5f;
            // Vertical scale in px per degree, e.g. h = 1200 gives 20 px/°, used for pitch shift,
            // ladder rungs and terrain elevation angles.
            float pxPerDeg = h / FOV_V_DEG;

            // 1. Sky + ground (split by horizon line, which is pitch-shifted).
            // Counter-rotate by roll so sky/ground follow real attitude.
            c.save();
            // Rotates by −roll about the centre and shifts by −pitch × pxPerDeg (100 px up for +5°
            // at 20 px/°); sky, ground, terrain and the ladder all share this frame until the
            // restore.
            c.rotate(-rollDeg, cx, cy);
            c.translate(0, -pitchDeg * pxPerDeg);
            // Both rectangles extend well past the view so no uncovered corner shows at any
            // rotation or pitch shift.
            c.drawRect(-w, -h * 2f, w * 2f, cy, sky);
            c.drawRect(-w,  cy,     w * 2f, h * 3f, ground);

            // 2. Terrain profile — 134 columns across 150° around the heading, projected to screen.
            if (lat != 0 || lon != 0) {
                // Longitude scale for the column sample points, clamped like the other flat-earth
                // conversions in this class.
                double cosLat = Math.cos(Math.toRadians(lat));
                if (cosLat < 0.01) cosLat = 0.01;
                // Horizontal terrain scale from the 90° field of view, e.g. w = 1800 gives 20
                // px/°.
                float pxPerDegH = w / FOV_H_DEG;
                // Draw past both edges so the canvas rotation doesn't reveal
                // a gap at high bank angles.
                float left = cx - 75f * pxPerDegH;
                // The path spans ±75° around the heading, 150° in all, wider than the 90° view.
                float right = cx + 75f * pxPerDegH;
                // Closing the polygon far below the screen lets the terrain fill cover the ground
                // area under the skyline at any bank angle.
                float bottom = h * 3f; // way below screen so ground can fill below
                final int stepColsCount = N_COLS * 5 / 3; // 133 columns
                // The path is rebuilt from scratch on every frame.
                terrainPath.reset();
                terrainPath.moveTo(left, bottom);
                // The inclusive loop gives 134 vertices, from −75° to +75°, about 1.128° apart.
                for (int col = 0; col <= stepColsCount; col++) {
                    float frac = col / (float) stepColsCount;
                    float angleOffDeg = (frac - 0.5f) * 150f;
                    double bearingRad = Math.toRadians(headingDeg + angleOffDeg);
                    double sinB = Math.sin(bearingRad), cosB = Math.cos(bearingRad);
                    // Scan distances to find max apparent elevation in this column.
                    float maxAngleDeg = -90f;
                    for (int d = 0; d < DISTS_M.length; d++) {
                        float distM = DISTS_M[d];
                        // About 111,320 m per degree of latitude, with longitude scaled by
                        // cos(lat); 4000 m due north adds about 0.0359°.
                        double cLat = lat + (cosB * distM) / 111320.0;
                        double cLon = lon + (sinB * distM) / (111320.0 * cosLat);
                        float elev  = cache.getElevationMeters(cLat, cLon);
                        // Points whose tile has not loaded yet return NaN and are skipped; the
                        // column then uses only the loaded ranges.
                        if (Float.isNaN(elev)) continue;
                        float dz     = elev - altM;
                        // Elevation angle of the sample as seen from ownship; e.g. terrain 1500 m,
                        // altitude 1000 m, 8000 m away gives atan2(500, 8000) ≈ 3.58°.
                        float angleUp = (float) Math.toDegrees(Math.atan2(dz, distM));
                        if (angleUp > maxAngleDeg) maxAngleDeg = angleUp;
                    }
                    if (maxAngleDeg <= -89f) maxAngleDeg = 0f; // nothing loaded → flat
                    // Screen position in the rotated frame: 3.58° at 20 px/° places the vertex
                    // about 72 px above the centre line.
                    float sx = cx + angleOffDeg * pxPerDegH;
                    float sy = cy - maxAngleDeg * pxPerDeg;
                    terrainPath.lineTo(sx, sy);
                }
                terrainPath.lineTo(right, bottom);
                terrainPath.close();
                // In ball mode the path is still built but not filled, leaving plain sky and
                // ground.
                if (!BallMode.isBallMode()) {
                    TerrainShader.drawShaded(this, c, terrainPath, terrain);
                }
            }

            // 3. Pitch ladder.
            drawPitchLadder(c, cx, cy, pxPerDeg);
            // Ends the shared attitude frame; every overlay after this point applies heading,
            // pitch and roll itself.
            c.restore();

            // 4. Airport chevrons (the overlay applies heading, pitch and roll itself).
            if (airports != null) {
                // The overlay gets position and attitude directly and places its chevrons on its
                // own.
                airports.draw(c, w, h, lat, lon, altM, headingDeg, pitchDeg, rollDeg);
            }
            // 4b. Glider targets (nearby OGN) — placed along the horizon, rolled
            //     by aircraft roll, color-coded per climb class.
            drawGliders(c, w, h, cx, cy);
            // 5. GoTo target (if active).
            drawGoToTarget(c, w, h, cx, cy);

            // 5. Bank arc (120° subtended) + tick marks + fixed aircraft triangle.
            drawBankArc(c, cx, cy, w, h);

            // 6. Fixed aircraft reference symbol at the center of the scene.
            drawAircraftReference(c, cx, cy);

            // 7. Small instruction.
            hintText.setTextSize(20f);
            // Text sizes are reset on every frame because the paints are shared with other drawing
            // code.
            hintTextShadow.setTextSize(20f);
            String msg = "Touch airport for info";
            float tw = hintText.measureText(msg);
            float hx = cx - tw * 0.5f;
            // Hint baseline 16 px above the bottom edge; the legend sits 22 px higher.
            float hy = h - 16f;
            c.drawText(msg, hx, hy, hintTextShadow);
            c.drawText(msg, hx, hy, hintText);
            // Legend: tell the user what the green chevrons mean.
            String green = "Green = In Glide";
            float gt = hintText.measureText(green);
            c.drawText(green, cx - gt * 0.5f, hy - 22f, hintTextShadow);
            // The legend's green colour is temporary; the previous colour is restored because
            // hintText is reused for the lock indicator text.
            int prev = hintText.getColor();
            hintText.setColor(0xFF00FF00);
            c.drawText(green, cx - gt * 0.5f, hy - 22f, hintText);
            hintText.setColor(prev);

            // GoTo launcher button — bottom-left in screen space.
            drawGoToButton(c, w, h);
            // Level reset button — bottom-right; zeroes pitch/roll offsets.
            drawLevelButton(c, w, h);
            // Drawn after the Go To button because it reads goToBtnRect to place itself.
            drawSimLink(c);
        }

        // Lock indicators — only when active.
        if (CdLock.isAhrsLockedFast()) {
            // Both lock indicators are drawn even when width is zero; the AHRS lock text sits 60
            // px above the bottom and the turn lock text at mid-height.
            int lw = getWidth(), lh = getHeight();
            Paint lp = hintText;
            Paint.Align prevA = lp.getTextAlign();
            lp.setTextAlign(Paint.Align.CENTER);
            c.drawText("CD Disabled AHRS", lw * 0.5f, lh - 60f, lp);
            lp.setTextAlign(prevA);
        }
        if (CdLock.isTurnLockedFast()) {
            int lw = getWidth(), lh = getHeight();
            Paint lp = hintText;
            Paint.Align prevA = lp.getTextAlign();
            lp.setTextAlign(Paint.Align.CENTER);
            c.drawText("CD Disabled AHRS", lw * 0.5f, lh * 0.5f, lp);
            lp.setTextAlign(prevA);
        }
    }

    /** Draws the "sim" link above the Go To button and records its tap rect. */
    private void drawSimLink(Canvas c) {
        // Nothing is drawn until the Go To button has been laid out, so the link and its tap
        // target follow that button.
        if (goToBtnRect.width() <= 0) return;
        boolean simOn = ognTracker != null && ognTracker.isSimulated();
        String title = simOn ? "sim*" : "sim";
        float textX = (goToBtnRect.left + goToBtnRect.right) * 0.5f;
        float textY = goToBtnRect.top - 8f;
        c.drawText(title, textX, textY, simLinkPaint);
        // Tap target is at least 80 × 48 px, or 30 × 18 dp if that is larger, and is centred about
        // 0.35 × text size above the baseline (7 px at 20 px text).
        float dq = getResources().getDisplayMetrics().density;
        float tw = Math.max(80f, 30f * dq);
        float th = Math.max(48f, 18f * dq);
        float syCap = textY - simLinkPaint.getTextSize() * 0.35f;
        simLinkRect.set(textX - tw * 0.5f, syCap - th * 0.5f,
                textX + tw * 0.5f, syCap + th * 0.5f);
    }

    /** Tap handler for the sim link: pick a simulated location or clear it. */
    private void showSimPickerFromAhrs() {
        // Lists the names from GliderListActivity.SIM_NAMES, plus a clear entry only while a
        // simulation is active.
        final Context ctx = getContext();
        if (ctx == null) return;
        final OgnTracker tk;
        try { tk = OgnTracker.getInstance(ctx.getApplicationContext()); }
        catch (Throwable t) { return; }
        boolean simActive = tk.isSimulated();
        final int n = GliderListActivity.SIM_NAMES.length;
        final String[] labels = new String[n + (simActive ? 1 : 0)];
        for (int i = 0; i < n; i++) labels[i] = GliderListActivity.SIM_NAMES[i];
        if (simActive) labels[n] = "\u2014 Clear sim, use real GPS \u2014";
        try {
            new android.app.AlertDialog.Builder(ctx)
                    .setTitle("Simulate location")
                    .setItems(labels, new android.content.DialogInterface.OnClickListener() {
                        @Override public void onClick(android.content.DialogInterface d, final int which) {
                            // An index of n or more can only come from the extra clear entry,
                            // which exists only when a simulation was active.
                            if (which >= n) {
                                try { tk.clearSimulatedLocation(Double.NaN, Double.NaN); } catch (Throwable e) {}
                                try {
                                    android.widget.Toast.makeText(ctx, "SIM cleared",
                                            android.widget.Toast.LENGTH_SHORT).show();
                                } catch (Throwable e) {}
                            } else {
                                // SIM_LAT and SIM_LON are indexed in parallel with SIM_NAMES, so
                                // the three arrays must stay the same length and order.
                                final double slat = GliderListActivity.SIM_LAT[which];
                                final double slon = GliderListActivity.SIM_LON[which];
                                // setSimulatedLocation runs on a separate named thread, so the
                                // toast can appear before the simulated position takes effect.
                                new Thread(new Runnable() {
                                    @Override public void run() {
                                        try { tk.setSimulatedLocation(slat, slon); } catch (Throwable e) {}
                                    }
                                }, "sim-engage-ahrs").start();
                                try {
                                    android.widget.Toast.makeText(ctx,
                                            "SIM: " + GliderListActivity.SIM_NAMES[which],
                                            android.widget.Toast.LENGTH_SHORT).show();
                                } catch (Throwable e) {}
                            }
                            // Redraws after either choice so the link label switches between "sim"
                            // and "sim*".
                            invalidate();
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        } catch (Throwable t) {}
    }

    /**
     * Level button area, set in drawLevelButton and read by onTouchEvent and by the terrain toggle
     * placement.
     */
    private final android.graphics.RectF levelBtnRect = new android.graphics.RectF();

    private void drawLevelButton(Canvas c, int w, int h) {
        // Size is 150 × 56 scaled by density / 2, with at least 130 × 52 px; density 3.0 gives 225
        // × 84 px and density 1.5 is clamped to 130 × 52.
        float btnW = 150f * getResources().getDisplayMetrics().density / 2f;
        float btnH =  56f * getResources().getDisplayMetrics().density / 2f;
        if (btnW < 130f) btnW = 130f;
        if (btnH < 52f)  btnH = 52f;
        // Bottom-right with 16 px margins, on the same row as the Go To button.
        float x0 = w - 16f - btnW;    // bottom-right
        float y0 = h - 16f - btnH;    // same row as GoTo
        float x1 = x0 + btnW;
        float y1 = y0 + btnH;
        levelBtnRect.set(x0, y0, x1, y1);

        c.drawRoundRect(levelBtnRect, 14f, 14f, goToBtnFill);
        c.drawRoundRect(levelBtnRect, 14f, 14f, goToBtnStroke);
        goToBtnText.setTextAlign(Paint.Align.CENTER);
        // Baseline 8 px below the vertical middle, which roughly centres 22 px bold text.
        c.drawText("Level", (x0+x1)*0.5f, y0 + btnH*0.5f + 8f, goToBtnText);
        // The terrain toggle is placed from levelBtnRect, so it must be drawn after that rectangle
        // is set.
        drawTerrainButton(c);
    }

    private void drawTerrainButton(Canvas c) {
        BallMode.drawToggleButton(c, levelBtnRect, terrainBtnRect,
                goToBtnFill, goToBtnStroke, goToBtnText);
    }

    /**
     * Same sizing rules as the Level button, anchored bottom-left with 16 px margins.
     */
    private void drawGoToButton(Canvas c, int w, int h) {
        float btnW = 150f * getResources().getDisplayMetrics().density / 2f;
        float btnH =  56f * getResources().getDisplayMetrics().density / 2f;
        if (btnW < 130f) btnW = 130f;
        if (btnH < 52f)  btnH = 52f;
        float x0 = 16f;
        float y0 = h - 16f - btnH;
        float x1 = x0 + btnW;
        float y1 = y0 + btnH;
        goToBtnRect.set(x0, y0, x1, y1);

        c.drawRoundRect(goToBtnRect, 14f, 14f, goToBtnFill);
        c.drawRoundRect(goToBtnRect, 14f, 14f, goToBtnStroke);

        String label = "Go To";
        GoToHelper.Target t = GoToHelper.get();
        // With a target set, the button shows an arrow and the target label cut to 12 characters.
        if (t != null) label = "\u2192  " + truncateLabel(t.label, 12);
        goToBtnText.setTextAlign(Paint.Align.CENTER);
        c.drawText(label, (x0+x1)*0.5f, y0 + btnH*0.5f + 8f, goToBtnText);
    }

    /**
     * A longer label keeps max − 1 characters plus an ellipsis, e.g. 14 characters at max 12
     * become 11 + "…"; for max ≤ 1 one character is kept.
     */
    private static String truncateLabel(String s, int max) {
        if (s == null) return "";
        return s.length() <= max ? s : s.substring(0, Math.max(1, max - 1)) + "\u2026";
    }

    // ── GoTo target renderer (in view and off-screen) ──
    private void drawGoToTarget(Canvas c, int w, int h, float cx, float cy) {
        // Both label tap areas are emptied before any early return, so no target means no tappable
        // label.
        goToIdRect.setEmpty();
        goToArrowIdRect.setEmpty();
        GoToHelper.Target t = GoToHelper.get();
        if (t == null) return;
        if (lat == 0 && lon == 0) return;
        // Target placement uses w / 60 px per degree, so ±30° of cone spans the full width.
        float pxPerDeg = w / 60f;
        // Bearing from ownship to target (equirectangular approximation).
        double cosLat = Math.cos(Math.toRadians(lat));
        // Flat-earth offset from ownship to target, the same approximation as the glider popup.
        if (cosLat < 0.01) cosLat = 0.01;
        double dLatRad = Math.toRadians(t.lat - lat);
        double dLonRad = Math.toRadians(t.lon - lon);
        double dN = dLatRad * EARTH_R_M;
        double dE = dLonRad * cosLat * EARTH_R_M;
        double distM = Math.sqrt(dE * dE + dN * dN);
        double bearingDeg = Math.toDegrees(Math.atan2(dE, dN));
        // Relative bearing wrapped into ±180°; e.g. bearing 350° at heading 10° gives 340°,
        // wrapped to −20°.
        double diff = bearingDeg - headingDeg;
        while (diff >  180) diff -= 360;
        while (diff < -180) diff += 360;
        // Roll rotation used to lay far targets along the rolled horizon line.
        double rollR = Math.toRadians(-rollDeg);
        float rC = (float) Math.cos(rollR);
        float rS = (float) Math.sin(rollR);
        // The in-view cone is ±30°, while the side arrow appears past ±20°, so between 20° and 30°
        // both are drawn.
        boolean inCone = Math.abs(diff) <= 30.0;
        String id = shortIdFromLabel(t.label);
        // Glide-performance line. Uses the target's elevation, else terrain
        // elevation from the tile cache (0 if missing, which is charitable).
        double elevFt;
        // Field elevation comes from the target if it has one, else from the tile cache, else 0
        // ft.
        if (!Double.isNaN(t.elevFt)) {
            elevFt = t.elevFt;
        } else {
            float tgtElevM = cache != null ? cache.getElevationMeters(t.lat, t.lon) : Float.NaN;
            elevFt = Float.isNaN(tgtElevM) ? 0 : tgtElevM / 0.3048;
        }
        // Wind only counts when speed is above 0 and direction is non-negative; otherwise zero
        // wind is passed to the polar.
        android.content.Context sCtx = getContext();
        int sWSpd = sCtx != null ? WindBridge.getWindSpeedKn(sCtx) : 0;
        int sWDir = sCtx != null ? WindBridge.getWindFromDeg(sCtx) : -1;
        boolean sHasWind = sWSpd > 0 && sWDir >= 0;
        // The effective glide ratio on this bearing: negative means no figure, 0 means the
        // headwind blocks progress, and a positive value gives a spare height.
        double ldOnBearing = PolarBridge.effectiveLDOnBearing(bearingDeg,
                sHasWind ? sWDir : 0d,
                sHasWind ? sWSpd : 0d);
        boolean headwindBlocked = false;
        double spareFt = Double.NaN;
        int spareColor = 0xFFCCCCCC;
        if (ldOnBearing < 0) {
            // No glide ratio available.
            spareColor = 0xFFCCCCCC;
        } else if (ldOnBearing == 0) {
            headwindBlocked = true;
            spareColor = 0xFFEE3333;
        } else {
            // Arrival height is field elevation plus 304.8 m. E.g. altitude 1500 m, field 1000 ft
            // (304.8 m): 890.4 m available, 20 km at L/D 30 needs 666.7 m, spare ≈ 734 ft, green.
            double arrivalAltM = elevFt * 0.3048 + 304.8; // + pattern margin
            double glideAlt = altM - arrivalAltM;
            double altNeeded = distM / ldOnBearing;
            spareFt = (glideAlt - altNeeded) / 0.3048;
            spareColor = spareFt >= 0 ? 0xFF22EE44 : 0xFFEE3333;
        }
        goToFill.setColor(spareColor);
        if (inCone) {
            float tx, ty;
            // Beyond 25 km the target sits on the rolled horizon line. Closer in, its elevation
            // angle, plus pitch, sets the height, and roll is not applied.
            if (distM > 25_000f) {
                // Far target: on the horizon at the bearing offset, counter-rolled.
                float relX = (float)(diff * pxPerDeg);
                // Far target: the bearing offset is rotated by −roll, so the point sits on the
                // rolled horizon line with no height offset.
                tx = cx + relX * rC;
                ty = cy + relX * rS;
            } else {
                // Near target: placed by the elevation angle to it, plus pitch.
                float elevM = cache != null ? cache.getElevationMeters(t.lat, t.lon) : Float.NaN;
                // Near target: missing terrain counts as sea level for the elevation angle.
                if (Float.isNaN(elevM)) elevM = 0f;
                double elevDiff = (double) elevM - altM;
                // E.g. terrain 300 m, altitude 1300 m, 10 km away gives −5.71°; at pitch 2° the
                // angle is −3.71°, drawn 3.71 × pxPerDeg below centre.
                double distPitch = Math.toDegrees(Math.atan2(elevDiff, distM));
                double angleFromHorizon = distPitch + pitchDeg;
                tx = cx + (float)(diff * pxPerDeg);
                ty = cy - (float)(angleFromHorizon * pxPerDeg);
            }
            // Distance line just above the target point.
            String distTxt = (Math.round(distM / 1852.0 * 10) / 10.0) + " nm";
            // Distance in nm to one decimal, e.g. 10,000 m → 5.399 → 5.4 nm, drawn 26 px above the
            // target point with its dark outline first.
            float distY = ty - 14f - 12f;
            c.drawText(distTxt, tx, distY, goToDistBg);
            c.drawText(distTxt, tx, distY, goToDist);
            // Performance line ("headwind" or "±N ft") above the distance.
            String spareTxt = null;
            // The paint for the spare line follows its sign, the same green/red split as
            // spareColor.
            Paint spPaint = null;
            if (headwindBlocked) {
                spareTxt = "headwind";
                spPaint  = goToSpareNo;
            } else if (!Double.isNaN(spareFt)) {
                // Rounded feet; the "+" is added by hand for zero and positive values, since
                // negatives already carry their sign.
                long sFt = Math.round(spareFt);
                if (sFt >= 0) { spareTxt = "+" + sFt + " ft"; spPaint = goToSpareOk; }
                else          { spareTxt = sFt + " ft";       spPaint = goToSpareNo; }
            }
            // Performance line 28 px above the distance; ID above that.
            float idY;
            // Lines stack upward from the distance: spare 28 px higher, ID 32 px above that, or
            // the ID 34 px above the distance when there is no spare line.
            if (spareTxt != null) {
                float spY = distY - 28f;
                c.drawText(spareTxt, tx, spY, goToSpareBg);
                c.drawText(spareTxt, tx, spY, spPaint);
                idY = spY - 32f;
            } else {
                idY = distY - 34f;
            }
            c.drawText(id, tx, idY, goToIdBg);
            c.drawText(id, tx, idY, goToIdText);
            // Tap box half-width is half the ID width plus 18 px, at least 70 px, spanning from 34
            // px above the ID baseline to 20 px below the target point.
            float bw = Math.max(70f, goToIdText.measureText(id) * 0.5f + 18f);
            goToIdRect.set(tx - bw, idY - 34f, tx + bw, ty + 14f + 6f);
        }
        if (Math.abs(diff) > 20.0) {
            // Off-to-the-side target: ID plus a sideways arrow on a row above
            // the screen centre, rotated with the bank.
            boolean onRight = diff > 0;   // target is clockwise of nose
            // The side arrow is laid out unrotated and then rotated with the bank about the screen
            // centre.
            c.save();
            c.rotate(-rollDeg, cx, cy);
            // The row sits 44 px above the centre, clear of the aircraft symbol's wings.
            float rowY = cy - 44f;
            float txtW = goToIdText.measureText(id);
            float boxW = 126f + txtW;
            // Right side: tail at the box's left edge, tip 110 px to the right, ID after the tip.
            // Left side: ID at the left edge and the arrow pointing left toward it from 110 px
            // further right.
            float boxLeft  = onRight ? (w - 18f - boxW) : 18f;
            float tipX     = onRight ? (boxLeft + 110f) : (boxLeft + txtW + 16f);
            float textCx   = onRight ? (tipX + 16f + txtW * 0.5f)
                                     : (txtW * 0.5f + boxLeft);
            float ax1      = onRight ? boxLeft : (tipX + 110f);
            // Neck sits 26 px back from the tip, toward the tail.
            float neckInX  = tipX - (tipX > ax1 ? 1f : -1f) * 26f;
            // Shaft 9 px thick (±4.5 px), head 32 px tall (±16 px) around the row line.
            float ay1 = rowY - 4.5f;
            android.graphics.Path ar = new android.graphics.Path();
            ar.moveTo(ax1, ay1);
            ar.lineTo(neckInX, ay1);
            ar.lineTo(neckInX, rowY - 16f);
            ar.lineTo(tipX,   rowY);
            ar.lineTo(neckInX, rowY + 16f);
            ar.lineTo(neckInX, rowY + 4.5f);
            ar.lineTo(ax1, rowY + 4.5f);
            ar.close();
            // Halo stroke first, fill over it, so the black arrow keeps a light outline against
            // any background.
            c.drawPath(ar, goToArrowHalo);
            c.drawPath(ar, goToArrowFill);
            // ID glyph beside the arrow.
            float idY = rowY + 10f;
            c.drawText(id, textCx, idY, goToIdBg);
            c.drawText(id, textCx, idY, goToIdText);
            c.restore();
            // Tap target = bounds of the ID box rotated with the horizon.
            float bw = Math.max(50f, goToIdText.measureText(id) * 0.5f + 14f);
            // The ID box is built unrotated, 28 px above and below its baseline, and its four
            // corners are then rotated like the canvas.
            float unrotL = textCx - bw, unrotR = textCx + bw;
            float unrotT = idY - 28f,   unrotB = idY + 28f;
            double gr = Math.toRadians(-rollDeg);
            float gCos = (float) Math.cos(gr), gSin = (float) Math.sin(gr);
            float[] gxs = { unrotL, unrotR, unrotL, unrotR };
            float[] gys = { unrotT, unrotT, unrotB, unrotB };
            float minXb = Float.MAX_VALUE, minYb = Float.MAX_VALUE;
            float maxXb = -Float.MAX_VALUE, maxYb = -Float.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                float dx = gxs[i] - cx, dy = gys[i] - cy;
                // Rotates each corner about (cx, cy) by −roll; the min and max of the results give
                // an axis-aligned box that contains the rotated one.
                float rx = dx * gCos + cx - dy * gSin;
                float ry = dx * gSin + cy + dy * gCos;
                if (rx < minXb) minXb = rx; if (rx > maxXb) maxXb = rx;
                if (ry < minYb) minYb = ry; if (ry > maxYb) maxYb = ry;
            }
            goToArrowIdRect.set(minXb, minYb, maxXb, maxYb);
        }
    }

    /**
     * Returns the trimmed text before the first em dash, e.g. "ABC — Field" gives "ABC"; with no
     * dash, or one at index 0, the whole label is trimmed.
     */
    private static String shortIdFromLabel(String s) {
        if (s == null) return "";
        int d = s.indexOf('\u2014');
        return d > 0 ? s.substring(0, d).trim() : s.trim();
    }

    // ── helpers ──

    private void drawPitchLadder(Canvas c, float cx, float cy, float pxPerDeg) {
        // Horizon line is the sky/ground boundary. Labelled rungs every 10°
        // out to ±30°.
        for (int p = -30; p <= 30; p += 10) {
            // Zero is skipped because the sky/ground boundary already marks the horizon.
            if (p == 0) continue;
            // Rung offset from the shifted horizon, e.g. +10° at 20 px/° sits 200 px above it;
            // labels show the absolute value on both sides.
            float y = cy - p * pxPerDeg;
            float halfW = 80f;  // fixed pixel half-width, not FOV-dependent
            c.drawLine(cx - halfW, y, cx + halfW, y, pfdLine);
            String lbl = String.valueOf(Math.abs(p));
            float lw = pfdText.measureText(lbl);
            c.drawText(lbl, cx - halfW - lw - 8f, y + 7f, pfdTextShadow);
            c.drawText(lbl, cx - halfW - lw - 8f, y + 7f, pfdText);
            c.drawText(lbl, cx + halfW + 8f,      y + 7f, pfdTextShadow);
            c.drawText(lbl, cx + halfW + 8f,      y + 7f, pfdText);
        }
        // Short minor rungs at ±5°, ±15°, ±25°.
        for (int p = -25; p <= 25; p += 10) {
            // Thin 60 px-wide rungs at −25, −15, −5, 5, 15 and 25°, halfway between the labelled
            // ones.
            float y = cy - p * pxPerDeg;
            c.drawLine(cx - 30f, y, cx + 30f, y, pfdLineThin);
        }
    }

    /**
     * Render nearby OGN gliders along the horizon, rolled with the bank and
     * colored by climb rate. The icon shape follows the glider's course
     * relative to its bearing from us.
     */
    private void drawGliders(Canvas c, int w, int h, float cx, float cy) {
        // The hit list is cleared before any early return, so gliders no longer drawn cannot be
        // tapped.
        gliderHits.clear();
        if (ognTracker == null) return;
        ArrayList<OgnGlider> list = ognTracker.snapshot();
        if (list == null || list.isEmpty()) return;
        // The blink phase flips every 125 ms, giving 0xFF in even slots and 0 in odd ones.
        long now = System.currentTimeMillis();
        float pxPerDeg = w / FOV_H_DEG;
        double cosLat = Math.cos(Math.toRadians(lat));
        if (cosLat < 0.01) cosLat = 0.01;
        // Blink phase for approaching gliders, toggling every 125 ms.
        int alphaPhase = ((now / 125) & 1) == 0 ? 0xFF : 0;
        // Pass 1: collect in-view candidates with their position on the horizon.
        final java.util.ArrayList<GliderCand> cand = new java.util.ArrayList<>(list.size());
        // Pass 1 filters by altitude, range and bearing and records each survivor's horizon
        // position and offsets for clustering.
        int n = list.size();
        for (int i = 0; i < n; i++) {
            OgnGlider g = list.get(i);
            // pos holds lat, lon and altitude at the current time; when it is null the last
            // reported values are used and the icon is faded.
            double[] pos = g.extrapolatedPos(now);
            // Use the extrapolated position when available; fixes older than
            // 30 s or without extrapolation are drawn faded.
            boolean fading;
            // Fading applies to fixes older than 30 s and to gliders with no extrapolated
            // position.
            double lat2, lon2, altM2;
            if (pos != null) {
                lat2 = pos[0]; lon2 = pos[1]; altM2 = pos[2];
                fading = (now - g.lastUpdateMs) > 30_000L;
            } else {
                lat2 = g.lat; lon2 = g.lon; altM2 = g.altM; fading = true;
            }
            // Only 500..18000 ft, within ~10 mi (16 093 m) and ±45° of heading.
            double altFt = altM2 * 3.28084;
            // Only gliders between 500 and 18,000 ft are shown.
            if (altFt < 500 || altFt > 18000) continue;
            double dLat = Math.toRadians(lat2 - lat);
            double dLon = Math.toRadians(lon2 - lon) * cosLat;
            double dE = dLon * EARTH_R_M;
            double dN = dLat * EARTH_R_M;
            double distM = Math.sqrt(dE * dE + dN * dN);
            // Candidates farther than 16,093 m horizontally are dropped.
            if (distM > 16_093) continue;
            double bearing = Math.toDegrees(Math.atan2(dE, dN));
            double relBearing = bearing - headingDeg;
            while (relBearing >  180) relBearing -= 360;
            while (relBearing < -180) relBearing += 360;
            // ±45° of relative bearing at w / 90 px per degree reaches exactly to the screen
            // edges.
            if (Math.abs(relBearing) > 45) continue;
            float offPx = (float)(relBearing * pxPerDeg);
            double rr = Math.toRadians(-rollDeg);
            float ccRC = (float) Math.cos(rr), ccRS = (float) Math.sin(rr);
            // The horizon offset is rotated by −roll so the icon sits on the banked horizon line.
            float xn0 = cx + offPx * ccRC;
            float yn0 = cy + offPx * ccRS;
            double dAltFt = (altM2 - altM) * 3.28084;
            int cc = climbColor(g.climbFpm);
            // Faded icons keep their climb colour but with alpha set to 0x80, about half opacity.
            if (fading) cc = (cc & 0x00FFFFFF) | 0x80000000;
            GliderCand gc = new GliderCand();
            gc.g = g; gc.gAltFt = altFt; gc.dAltFt = dAltFt;
            gc.dE = dE; gc.dN = dN;
            gc.xLine = xn0; gc.yLine = yn0;
            // Course relative to the bearing from us (180 = heading toward us).
            double relCourse = g.courseDeg - bearing;
            while (relCourse < 0)    relCourse += 360;
            while (relCourse >= 360) relCourse -= 360;
            // Course relative to our bearing to the glider, in 0..360: 180 means flying straight
            // toward us, 0 straight away.
            gc.relCourse = relCourse;
            gc.climbCol = cc;
            cand.add(gc);
        }
        // Pass 2: form clusters via a quick mutual-proximity union-find (~457 m world).
        final int n2 = cand.size();
        // Union-find over candidates: any pair within 457 m horizontally joins the same cluster,
        // and chained neighbours merge transitively; the pair loop is O(n²).
        final int[] parent = new int[n2];
        for (int i = 0; i < n2; i++) parent[i] = i;
        for (int i = 0; i < n2; i++) {
            for (int j = i + 1; j < n2; j++) {
                double dx = cand.get(i).dE - cand.get(j).dE;
                double dy = cand.get(i).dN - cand.get(j).dN;
                if (dx * dx + dy * dy < 457.0 * 457.0) {
                    int ri = i; while (parent[ri] != ri) ri = parent[ri];
                    int rj = j; while (parent[rj] != rj) rj = parent[rj];
                    if (ri != rj) parent[rj] = ri;
                }
            }
        }
        // Groups candidates by their root index so each cluster is fanned out on its own.
        final java.util.HashMap<Integer, java.util.ArrayList<GliderCand>> clusters = new java.util.HashMap<>();
        for (int i = 0; i < n2; i++) {
            int r = i; while (parent[r] != r) r = parent[r];
            java.util.ArrayList<GliderCand> lst = clusters.get(r);
            if (lst == null) { lst = new java.util.ArrayList<>(); clusters.put(r, lst); }
            lst.add(cand.get(i));
        }
        // Fan each cluster vertically in the rolled frame, spreading over at
        // most 25 % of the view height.
        final float maxSpreadPx = h * 0.25f;
        // Roll in radians, used to place hit circles along the fan offset rotated by −roll.
        double rr2 = Math.toRadians(rollDeg);
        boolean anyCoursePointer = false;
        for (ArrayList<GliderCand> grp : clusters.values()) {
            // Sort by descending altitude so the highest glider sits at the
            // top of the fan.
            java.util.Collections.sort(grp, new java.util.Comparator<GliderCand>() {
                @Override public int compare(GliderCand a, GliderCand b) {
                    return Double.compare(b.gAltFt, a.gAltFt);
                }
            });
            int m = grp.size();
            // Cluster center = average of all arrow center XYs.
            float sumX = 0f, sumY = 0f;
            // The cluster is drawn around the mean horizon position of its members.
            for (int j = 0; j < m; j++) {
                sumX += grp.get(j).xLine;
                sumY += grp.get(j).yLine;
            }
            float centerX = sumX / m, centerY = sumY / m;
            for (int idx = 0; idx < m; idx++) {
                GliderCand gcm = grp.get(idx);
                // Single gliders nudge 15 px up or down by relative altitude;
                // clusters spread evenly around their centre, at most 30 px apart.
                float localYOff;
                float baseX, baseY;
                // A lone glider moves 15 px up when more than 50 ft above us and 15 px down when
                // more than 50 ft below.
                if (m == 1) {
                    localYOff = 0f;
                    if      (gcm.dAltFt > 50)  localYOff = -15f;
                    else if (gcm.dAltFt < -50) localYOff =  15f;
                    baseX = gcm.xLine;
                    baseY = gcm.yLine;
                } else {
                    // Fan step is at most 30 px; e.g. 3 gliders with 250 px available give 125,
                    // clamped to 30, so offsets are −30, 0 and +30 with the highest at the top.
                    float perStep = maxSpreadPx / (float)(m - 1);
                    if (perStep > 30f) perStep = 30f;
                    localYOff = (idx - (m - 1) * 0.5f) * perStep;
                    baseX = centerX;
                    baseY = centerY;
                }
                // Rotating (0, offset) by −roll gives (offset·sin roll, offset·cos roll), which
                // matches where the canvas transforms below draw the icon.
                float ovY = (float) (localYOff * Math.cos(rr2)) + baseY;
                float ovX = (float) (localYOff * Math.sin(rr2)) + baseX;
                // Tap target follows the drawn icon.
                gliderHits.add(new GliderHit(ovX, ovY, 32.7f, gcm.g.id));
                // Translate to the base point, rotate by −roll, then offset within the rolled
                // frame, so a fan stays perpendicular to the banked horizon.
                c.save();
                c.translate(baseX, baseY);
                c.rotate(-rollDeg);
                c.translate(0, localYOff);
                gliderFill.setColor(gcm.climbCol);
                gliderStroke.setStrokeWidth(2f);
                // Between 150° and 210° of relative course the glider counts as heading toward us.
                boolean coursePointer = gcm.relCourse >= 150 && gcm.relCourse <= 210;
                int effectiveBreathingColor = (coursePointer && alphaPhase != 0)
                        ? 0xFFFFFF00 : gcm.climbCol;
                if (coursePointer) {
                    // Heading toward us: glider silhouette (wings + fin) around
                    // a disc, blinking yellow.
                    android.graphics.Path leftWing = new android.graphics.Path();
                    // Wing and fin outline around an 11 px disc; the silhouette blinks yellow, and
                    // a 5.5 px yellow dot appears in the same phase.
                    leftWing.moveTo(-5.5f, -1.98f);
                    leftWing.lineTo(-33f, 6.05f);
                    leftWing.lineTo(-5.5f, 5.5f);
                    leftWing.close();
                    android.graphics.Path rightWing = new android.graphics.Path();
                    rightWing.moveTo(5.5f, -1.98f);
                    rightWing.lineTo(33f, 6.05f);
                    rightWing.lineTo(5.5f, 5.5f);
                    rightWing.close();
                    android.graphics.Path fin = new android.graphics.Path();
                    fin.moveTo(-3.025f, -1.1f);
                    fin.lineTo(3.025f, -1.1f);
                    fin.lineTo(3.6300004f, -16.5f);
                    fin.lineTo(-0.605f, -15.73f);
                    fin.close();
                    gliderFill.setColor(effectiveBreathingColor);
                    c.drawPath(leftWing, gliderFill);
                    c.drawPath(rightWing, gliderFill);
                    c.drawPath(fin, gliderFill);
                    gliderFill.setColor(gcm.climbCol);
                    c.drawCircle(0f, 0f, 11f, gliderFill);
                    c.drawCircle(0f, 0f, 11f, gliderStroke);
                    if (alphaPhase != 0) {
                        gliderFill.setColor(0xFFFFFF00);
                        c.drawCircle(0f, 0f, 5.5f, gliderFill);
                    }
                    anyCoursePointer = true;
                } else if (!(gcm.relCourse > 300) && !(gcm.relCourse < 70)) {
                    // 70..150° gives a right-pointing pin, 210..300° a left one; below 70° or
                    // above 300° the glider is flying away and drawn as a square.
                    if (gcm.relCourse >= 70 && gcm.relCourse <= 150) {
                        // Right — teardrop pointing right
                        drawHorizPin(c, 11f, true /*right*/);
                    } else {
                        // Left — teardrop pointing left
                        drawHorizPin(c, 11f, false /*left*/);
                    }
                } else {
                    // Flying away from us: square.
                    c.drawRect(-11f, -11f, 11f, 11f, gliderFill);
                    // Square outline in the climb colour for gliders heading away.
                    c.drawRect(-11f, -11f, 11f, 11f, gliderStroke);
                }
                c.restore();
            }
        }
        // Keep animating the blink while an approaching glider is drawn.
        if (anyCoursePointer) postInvalidateOnAnimation();
    }

    /**
     * Teardrop pin pointing right or left: a half-circle body joined to a
     * pointed tip by two quadratic curves.
     */
    private void drawHorizPin(Canvas c, float B, boolean rightSide) {
        // The tip sits 1.7 radii out, 18.7 px for B = 11; the path curves from the tip to the
        // circle top, arcs 180° around the far side and curves back to the tip.
        float r = B;
        float cardW = r * 1.7f;
        gliderPath.reset();
        if (rightSide) {
            gliderPath.moveTo(cardW, 0);
            gliderPath.quadTo(cardW * 0.4f, -r * 1.25f, 0, -r);
            gliderPath.arcTo(-r, -r, r, r, 270, -180, false);
            gliderPath.quadTo(cardW * 0.4f, r * 1.25f, cardW, 0);
        } else {
            gliderPath.moveTo(-cardW, 0);
            gliderPath.quadTo(-cardW * 0.4f, r * 1.25f, 0, r);
            gliderPath.arcTo(-r, -r, r, r, 90, -180, false);
            gliderPath.quadTo(-cardW * 0.4f, -r * 1.25f, -cardW, 0);
        }
        gliderPath.close();
        c.drawPath(gliderPath, gliderFill);
        c.drawPath(gliderPath, gliderStroke);
    }

    // ── drawn data types ──
    private static final class GliderCand {
        /**
         * dE and dN are metres from ownship and drive clustering; xLine and yLine are horizon
         * screen positions; gAltFt drives the fan order.
         */
        OgnGlider g;
        double gAltFt, dAltFt, dE, dN;
        float xLine, yLine;
        double relCourse;
        int climbCol;
    }

    private void drawBankArc(Canvas c, float cx, float cy, int w, int h) {
        // Radius = 42 % of the shorter axis so the ring never clips.
        float outerR0 = Math.min(w, h) * 0.42f;
        // Arc centre sits 5% of the height above the screen centre, so the ring's top clears the
        // upper edge.
        float arcCy   = cy - h * 0.05f;
        float oL = cx - outerR0, oT = arcCy - outerR0;
        float oR = cx + outerR0, oB = arcCy + outerR0;
        arcRect.set(oL, oT, oR, oB);
        // 120° subtended with 0° straight up, ±60° at left/right.
        // Canvas angles: 0 = +X (right), measured CW. Up = 270.
        // So user 0° (up) = canvas 270; user +60 (right) = canvas 330;
        // user -60 (left) = canvas 210. Draw a 120° arc from 210 → 330 (through 270).
        c.drawArc(arcRect, 210, 120, false, pfdArc);
        // Tick marks at ±10, 20, 30, 45, 60; longer and labelled at 30/45/60.
        int[] marks = { -60, -45, -30, -20, -10, 10, 20, 30, 45, 60 };
        // Each mark maps to canvas angle deg + 270, e.g. +30° → 300°, with cos 0.5 and sin −0.866,
        // upper right.
        for (int deg : marks) {
            float uAng = deg + 270;
            double rad = Math.toRadians(uAng);
            float ct = (float) Math.cos(rad), st = (float) Math.sin(rad);
            float tickOut = 9f;
            // Ticks at ±30, ±45 and ±60 are 16 px long and labelled; the others are 9 px.
            if (deg == 30 || deg == -30) tickOut = 16f;
            if (deg == 60 || deg == -60) tickOut = 16f;
            if (deg == 45 || deg == -45) tickOut = 16f;
            float ix = cx + outerR0 * ct, iy = arcCy + outerR0 * st;
            float ox = cx + (outerR0 + tickOut) * ct, oy = arcCy + (outerR0 + tickOut) * st;
            c.drawLine(ix, iy, ox, oy, pfdArc);
            if (Math.abs(deg) == 30 || Math.abs(deg) == 45 || Math.abs(deg) == 60) {
                String lbl = String.valueOf(Math.abs(deg));
                float lw = pfdText.measureText(lbl);
                // Labels are centred 16 px beyond the tick's outer end, with a 7 px baseline drop.
                float tx = cx + (outerR0 + tickOut + 16f) * ct - lw * 0.5f;
                float ty = arcCy + (outerR0 + tickOut + 16f) * st + 7f;
                c.drawText(lbl, tx, ty, pfdTextShadow);
                c.drawText(lbl, tx, ty, pfdText);
            }
        }
        // Top center: triangle pointing down at the bank ring zero line.
        float tri = 9f;
        // Fixed triangle at the top of the ring, pointing down at zero bank.
        pfdAcPath.reset();
        pfdAcPath.moveTo(cx, oT + tri + 4);
        pfdAcPath.lineTo(cx - tri, oT - 2);
        pfdAcPath.lineTo(cx + tri, oT - 2);
        pfdAcPath.close();
        c.drawPath(pfdAcPath, pfdArc);
        // Bank pointer below zero; rotates with roll.
        c.save();
        // The pointer rotates by −roll about the arc centre, moving along the ring below the fixed
        // triangle.
        c.rotate(-rollDeg, cx, arcCy);
        pfdBankPtr.reset();
        pfdBankPtr.moveTo(cx, oT + 18f);
        pfdBankPtr.lineTo(cx - 11f, oT + 36f);
        pfdBankPtr.lineTo(cx + 11f, oT + 36f);
        pfdBankPtr.close();
        c.drawPath(pfdBankPtr, pfdAcFill);
        c.drawPath(pfdBankPtr, pfdAcStroke);
        c.restore();
    }

    private void drawAircraftReference(Canvas c, float cx, float cy) {
        // Center dot
        pfdAcPath.reset();
        // Drawn in screen space without rotation, so it stays fixed while the scene rolls beneath
        // it.
        c.drawCircle(cx, cy, 4f, pfdAcFill);
        c.drawCircle(cx, cy, 4f, pfdAcStroke);
        // Small wings
        float w = 22f, h = 4f;
        // Wings run from 22 to 70 px either side of centre, 8 px tall, in fill then outline.
        c.drawRect(cx - 70f, cy - h, cx - w, cy + h, pfdAcFill);
        c.drawRect(cx - 70f, cy - h, cx - w, cy + h, pfdAcStroke);
        c.drawRect(cx + w, cy - h, cx + 70f, cy + h, pfdAcFill);
        c.drawRect(cx + w, cy - h, cx + 70f, cy + h, pfdAcStroke);
        // Fuselage chevron below the center
        pfdAcPath.moveTo(cx, cy + 18f);
        // Notched chevron 18 to 36 px below the centre, also yellow with a black outline.
        pfdAcPath.lineTo(cx - w, cy + 36f);
        pfdAcPath.lineTo(cx - 16f, cy + 36f);
        pfdAcPath.lineTo(cx, cy + 26f);
        pfdAcPath.lineTo(cx + 16f, cy + 36f);
        pfdAcPath.lineTo(cx + w, cy + 36f);
        pfdAcPath.close();
        c.drawPath(pfdAcPath, pfdAcFill);
        c.drawPath(pfdAcPath, pfdAcStroke);
    }

    /** Climb rate (fpm) → ARGB color band. */
    private static int climbColor(float fpm) {
        // Bands in 100-fpm units with edges just above whole values; e.g. 250 fpm is 2.5, inside
        // the < 3.1 band, and anything from 610 fpm up gets the last colour.
        float hun = fpm / 100f; // in 100-fpm units
        if (hun < -2) return 0xFF8A0066;
        if (hun < -1) return 0xFF1A3CB0;
        if (hun <  0.1f) return 0xFF66BBFF;
        if (hun < 1.1f)  return 0xFFFF2020;
        if (hun < 2.1f)  return 0xFFC25500;
        if (hun < 3.1f)  return 0xFFFF7A00;
        if (hun < 4.1f)  return 0xFFFFA033;
        if (hun < 6.1f)  return 0xFFE0CC00;
        return 0xFFFFFF40;
    }
}
