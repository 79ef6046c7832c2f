package com.calbevex.compassdot.horizon;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Customizes the airport popup dialog:
 *   1. Moves the Go Here / Close buttons into the title row and hides the default
 *      button bar.
 *   2. Colors the "In glide", "Out of glide", and "Best Runway" lines.
 *   3. Appends a compass with the runway, the wind arrow, and a "Make North Up" /
 *      "Make Track Up" toggle. In track-up mode the compass follows the device
 *      heading, polled every 250 ms.
 *   4. Converts the glide-margin numbers to metres when the distance unit is km.
 *   5. Adds the AOPA airport diagram and a "Full Airport Info" link when available.
 */
public final class AirportPopupCustomize {

    private static final int EXCL = Spannable.SPAN_EXCLUSIVE_EXCLUSIVE;
    private static final int COLOR_RED    = 0xFFFF3333;
    private static final int COLOR_CYAN   = 0xFF66CCFF;   // links + accents
    private static final int COLOR_GREEN  = 0xFF22DD22;
    private static final int COLOR_YELLOW = 0xFFFFEE00;   // currently preferred alt runway
    private static final int COLOR_GRAY   = 0xFFBBBBBB;   // muted labels ("Prefer:", separators)

    // Compass orientation toggle labels.
    private static final String S_MAKE_NORTH = "\u2023Make North Up";
    private static final String S_MAKE_TRACK = "\u2023Make Track Up";
    private static final String S_AIRNAV = "\u2023Full Airport Info";

    private static final char BULLET = '\u2023';   // ‣ triangular bullet

    // Matches "Best Runway: NN".
    private static final Pattern BEST_RUNWAY_RE = Pattern.compile("Best Runway:\\s*(\\d{1,2})");

    // Feet to metres, for the glide margins.
    private static final double FT_TO_M = 0.3048;
    // Glide-margin phrasings — capture groups: prefix, digits, suffix.
    private static final Pattern IN_GLIDE_NUM_RE  = Pattern.compile("(In glide: \\+)(\\d+)( ft spare)");
    private static final Pattern OUT_GLIDE_NUM_RE = Pattern.compile("(Out of glide: needs )(\\d+)( ft more)");
    // A trailing " (NNN ft)" or " (NNN m)" at the end of a line; moved onto its own
    // Elevation line.
    private static final Pattern ELEV_PAREN_RE =
            Pattern.compile(" \\((\\d+)\\s*(ft|m)\\)(?=\\r?\\n|$)");

    // User agent for the AOPA and airnav requests.
    private static final String UA = "Mozilla/5.0 (Linux; Android 10) Thermarker/1.6";

    private AirportPopupCustomize() {}

    /**
     * Convenience: pass the airport object. Pulls runways/lat/lon via reflection
     * (public fields runways, lat, lon) and applies the customization. Null-safe.
     */
    public static void applyApt(AlertDialog dialog, Object aptObj) {
        if (dialog == null) return;
        String runwaysStr = null;
        double aptLat = Double.NaN, aptLon = Double.NaN;
        try {
            if (aptObj != null) {
                Field f = aptObj.getClass().getField("runways");
                Object v = f.get(aptObj);
                runwaysStr = v != null ? v.toString() : null;
                // The field is read with getFloat, so a float lat/lon is widened to double. Any
                // failure leaves NaN, and apply then falls back to the id lookup and then to the
                // user location.
                try { aptLat = aptObj.getClass().getField("lat").getFloat(aptObj); } catch (Throwable ignored) {}
                try { aptLon = aptObj.getClass().getField("lon").getFloat(aptObj); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        apply(dialog, runwaysStr, aptLat, aptLon);
    }

    /** Applies without apt lat/lon (looked up by id, else the user location is used). */
    public static void apply(AlertDialog dialog, String runwaysStr) {
        apply(dialog, runwaysStr, Double.NaN, Double.NaN);
    }

    public static void apply(AlertDialog dialog, String runwaysStr, double aptLat, double aptLon) {
        if (dialog == null) return;
        try {
            Context ctx = dialog.getContext();
            boolean isMeters = readIsMeters(ctx);
            // Last-known user fix — fallback position for wind and the US/Canada gate.
            final Location lastLoc = lastKnownLocation(ctx);
            final String aptIdFinal = readAptId(dialog);
            final int[] allRwys = parseRunways(runwaysStr);
            // Position for wind: passed coordinates, else looked up by airport id,
            // else the user location.
            double lat = aptLat, lon = aptLon;
            // Either coordinate NaN counts as unknown, so a half-resolved pair is never used.
            if (Double.isNaN(lat) || Double.isNaN(lon)) {
                double[] resolved = resolveAptLatLonById(ctx, aptIdFinal);
                if (resolved != null) { lat = resolved[0]; lon = resolved[1]; }
            }
            if ((Double.isNaN(lat) || Double.isNaN(lon)) && lastLoc != null) {
                lat = lastLoc.getLatitude(); lon = lastLoc.getLongitude();
            }
            // Cached wind {direction, speed, gust}; updated in place when a fresh fetch lands.
            final int[] wind = AirportWindFetch.cached(lat, lon);

            // Set while restyling so the text watcher ignores our own setText.
            final boolean[] busy = {false};
            // Compass orientation: true = north up, false = track up.
            final boolean[] northUp = {false};
            // Heading the compass was last drawn for; refreshed by the poll in track-up mode.
            final double[] dynHdg = new double[]{ readDeviceHeading() };

            final TextView msgTv = (TextView) dialog.findViewById(android.R.id.message);
            // Original body text; every restyle starts from it so units and patterns
            // always apply to the unmodified text.
            final String[] rawSrc = { (msgTv == null || msgTv.getText() == null) ? "" : msgTv.getText().toString() };
            // Runway picked from the Prefer list; -1 = use the best runway.
            final int[] preferred = { -1 };
            // AOPA diagram: downloaded image, composed overlay, and the runway it was
            // composed for.
            final Bitmap[] aopaRaw = { null };
            final Bitmap[] aopaBmp = { null };
            // -999 matches no runway, so the first downloaded diagram is always composed.
            final int[] aopaComposedFor = { -999 };
            // Set once the airnav page answers with a 2xx/3xx status.
            final boolean[] airnavOk = { false };
            // airnav URL is keyed on the airport id.
            final String airnavUrl = (aptIdFinal != null)
                    ? ("https://www.airnav.com/airport/" + aptIdFinal) : null;
            if (msgTv != null) {
                msgTv.setMovementMethod(LinkMovementMethod.getInstance());
                // If anything else replaces the message text, take it as the new source and
                // re-apply the styling. The `busy` guard prevents recursion.
                msgTv.addTextChangedListener(new TextWatcher() {
                    @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
                    @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
                    @Override public void afterTextChanged(Editable s) {
                        // Every restyle ends in tv.setText, which fires this watcher again;
                        // without the guard each restyle would recurse into another one.
                        if (busy[0]) return;
                        final String newRaw = (s == null) ? "" : s.toString();
                        // Any text set from outside, with the guard clear, becomes the new source,
                        // so later restyles start from it rather than from the first body.
                        rawSrc[0] = newRaw;
                        busy[0] = true;
                        try { restyle(msgTv, isMeters, rawSrc[0], dynHdg, northUp, busy,
                                        allRwys, preferred,
                                        aopaRaw, aopaBmp, aopaComposedFor, airnavOk, airnavUrl, wind); }
                        catch (Throwable ignored) { busy[0] = false; return; }
                        busy[0] = false;
                    }
                });
                // The guard must be set before the first restyle, because its setText fires the
                // watcher that was just added.
                busy[0] = true;
                try {
                    restyle(msgTv, isMeters, rawSrc[0], dynHdg, northUp, busy, allRwys, preferred,
                            aopaRaw, aopaBmp, aopaComposedFor, airnavOk, airnavUrl, wind);
                } catch (Throwable ignored) {}
                busy[0] = false;
            }

            // Move the Positive/Negative buttons into the title row and hide the button bar.
            moveButtonsIntoTitle(dialog);

            // Track-up mode: redraw whenever the device heading moves by 3° or more.
            // Polled every 250 ms; stopped when the dialog is dismissed.
            final Handler handler = new Handler(Looper.getMainLooper());
            // The array holder lets the runnable repost itself and lets the dismiss listener
            // remove that same instance.
            final Runnable[] tickRef = new Runnable[]{ null };
            tickRef[0] = new Runnable() {
                @Override public void run() {
                    try {
                        if (!northUp[0] && msgTv != null) {
                            double cur = readDeviceHeading();
                            // Shortest angular difference in degrees, 0..180, so a wrap across
                            // north counts as small. Example: cur 2, last 358 gives ((4 + 540) %
                            // 360) - 180 = 4, which is enough to redraw.
                            double delta = Math.abs(((cur - dynHdg[0]) + 540) % 360 - 180);
                            if (delta >= HEADING_DELTA_DEG) {
                                dynHdg[0] = cur;
                                busy[0] = true;
                                try { restyle(msgTv, isMeters, rawSrc[0], dynHdg, northUp, busy, allRwys, preferred, aopaRaw, aopaBmp, aopaComposedFor, airnavOk, airnavUrl, wind); }
                                catch (Throwable ignored) { busy[0] = false; }
                                busy[0] = false;
                            }
                        }
                    } catch (Throwable ignored) {}
                    // Reposts itself even after a failed read, so the poll keeps running until the
                    // dismiss listener removes the callback.
                    handler.postDelayed(this, HEADING_POLL_MS);
                }
            };
            handler.postDelayed(tickRef[0], HEADING_POLL_MS);
            // The dismiss listener is the only thing that stops the heading poll.
            try { dialog.setOnDismissListener(new android.content.DialogInterface.OnDismissListener() {
                @Override public void onDismiss(android.content.DialogInterface dd) {
                    try { handler.removeCallbacks(tickRef[0]); } catch (Throwable ignored) {}
                }
            }); } catch (Throwable ignored) {}

            // ── Fetch AOPA diagram + airnav availability when we know the ID. ──
            // Only when the user's last fix is in the US/Canada box.
            final Context ctxFinal = ctx;
            // The AOPA and airnav requests need both an id and a last fix inside the US/Canada
            // box; with no fix neither starts.
            if (msgTv != null && aptIdFinal != null && isInUsOrCanada(lastLoc)) {
                // Re-render hook fired from the worker threads once their data lands.
                final Runnable poke = new Runnable() {
                    @Override public void run() {
                        Activity a = activityOf(ctxFinal);
                        if (a == null) return;
                        // The workers call poke off the UI thread, so the TextView is touched only
                        // through runOnUiThread. With no Activity found, the redraw is skipped.
                        a.runOnUiThread(new Runnable() {
                            @Override public void run() {
                                busy[0] = true;
                                try { restyle(msgTv, isMeters, rawSrc[0], dynHdg, northUp, busy,
                                                allRwys, preferred, aopaRaw, aopaBmp, aopaComposedFor, airnavOk, airnavUrl, wind); }
                                catch (Throwable ignored) { busy[0] = false; return; }
                                busy[0] = false;
                            }
                        });
                    }
                };
                startAopaFetch(aptIdFinal, aopaRaw, poke);
                startAirnavCheck(airnavUrl, airnavOk, poke);
            }
            // ── Fetch fresh wind and redraw when it arrives. ──
            if (msgTv != null && !Double.isNaN(lat) && !Double.isNaN(lon)) {
                AirportWindFetch.fetch(lat, lon, new AirportWindFetch.Cb() {
                    @Override public void onResult(final int[] r) {
                        if (r == null) return;
                        Activity a = activityOf(ctxFinal);
                        if (a == null) return;
                        a.runOnUiThread(new Runnable() { @Override public void run() {
                            try {
                                // The wind slots are copied on the UI thread before the redraw so
                                // the compass reads a consistent set.
                                wind[0] = r[0]; wind[1] = r[1]; wind[2] = r[2];
                                if (msgTv == null) return;
                                busy[0] = true;
                                try { restyle(msgTv, isMeters, rawSrc[0], dynHdg, northUp, busy, allRwys, preferred, aopaRaw, aopaBmp, aopaComposedFor, airnavOk, airnavUrl, wind); }
                                catch (Throwable ignored) { busy[0] = false; return; }
                                busy[0] = false;
                            } catch (Throwable ignored) {}
                        } });
                    }
                });
            }
        } catch (Throwable ignored) {}
    }

    /** Resolve airport lat/lon from the apt id by reverse-lookup in AirportOverlayView's
     *  bin table. Null + silent on any miss (overlay not instantiated yet, id not loaded,
     *  reflection error). */
    private static double[] resolveAptLatLonById(Context ctx, String id) {
        // Scans every airport in every bin, so the cost grows with the loaded set. The first id
        // match wins.
        if (ctx == null || id == null || id.length() == 0) return null;
        try {
            Class<?> overlayCls = Class.forName("com.calbevex.compassdot.horizon.AirportOverlayView");
            Object overlay = overlayCls.getMethod("getInstance", Context.class).invoke(null, ctx);
            if (overlay == null) return null;
            Field binsF = overlay.getClass().getDeclaredField("bins");
            binsF.setAccessible(true);
            Object binsObj = binsF.get(overlay);
            if (!(binsObj instanceof java.util.HashMap)) return null;
            java.util.HashMap<?, ?> bins = (java.util.HashMap<?, ?>) binsObj;
            Class<?> aptCls = Class.forName("com.calbevex.compassdot.horizon.AirportOverlayView$Apt");
            Field latF = aptCls.getField("lat");
            Field lonF = aptCls.getField("lon");
            Field idF  = aptCls.getField("id");
            for (Object binObj : bins.values()) {
                if (!(binObj instanceof java.util.ArrayList)) continue;
                for (Object a : (java.util.ArrayList<?>) binObj) {
                    if (a == null) continue;
                    try {
                        Object idv = idF.get(a);
                        if (idv != null && id.equals(idv.toString())) {
                            // Coordinates are read as float and widened to double.
                            return new double[]{ latF.getFloat(a), lonF.getFloat(a) };
                        }
                    } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    // ─── Restyle from rawSrc snapshot ────────────────────────────────────

    private static void restyle(TextView tv, boolean isMeters, String rawSrc, double[] dynHdg, boolean[] northUp, boolean[] busy, int[] allRwys, int[] preferred, Bitmap[] aopaRaw, Bitmap[] aopaBmp, int[] aopaComposedFor, boolean[] airnavOk, String airnavUrl, int[] wind) {
        if (rawSrc == null) return;
        // Rewrite the source text BEFORE building the SpannableString so the span ranges
        // are computed on the final text.
        String src = rawSrc;
        try {
            // Move a trailing " (NNN ft)" onto its own "Elevation: NNN ft" line.
            Matcher em = ELEV_PAREN_RE.matcher(src);
            if (em.find()) {
                // Only the first trailing " (NNN ft|m)" moves. The lookahead keeps the newline, so
                // the new "Elevation:" line sits right before it.
                src = em.replaceFirst("\nElevation: $1 $2");
            }
        } catch (Throwable ignored) {}
        try {
            // Strip the leading "ID — " prefix on the first line.
            src = src.replaceFirst("^[A-Z0-9]{2,6}\\s+—\\s+", "");
        } catch (Throwable ignored) {}
        try {
            // "Dist:" is spelled out.
            src = src.replace("Dist:", "Distance:");
        } catch (Throwable ignored) {}
        try {
            // A line that only lists runways (e.g. "10/28 R14/32") gets a "Runway: " label.
            Matcher rm = Pattern.compile(
                    "(?m)^(R?\\d{1,2}(?:/\\d{1,2})?(?:\\s+R?\\d{1,2}(?:/\\d{1,2})?)*)$")
                    .matcher(src);
            if (rm.find()) {
                // Strip per-runway "R" prefixes: "R14" → "14", "R14/32" → "14/32".
                String runways = rm.group(1).replaceAll("\\bR(\\d)", "$1");
                src = src.substring(0, rm.start())
                        + "Runway: " + runways
                        + src.substring(rm.end());
            }
        } catch (Throwable ignored) {}
        // The conversion runs after the rewrites and before spans are built, because it changes
        // the lengths of the numbers.
        if (isMeters) {
            src = convertGlideUnit(src, IN_GLIDE_NUM_RE,  " m spare");
            src = convertGlideUnit(src, OUT_GLIDE_NUM_RE, " m more");
        }
        SpannableStringBuilder ss = new SpannableStringBuilder(src);
        // Each label colours only its first matching line.
        colorWholeLine(ss, "In glide:",     COLOR_GREEN);
        colorWholeLine(ss, "Out of glide:", COLOR_RED);
        colorWholeLine(ss, "Best Runway:",  COLOR_GREEN);

        // Append a tappable "‣Checklist" link after the Elevation line.
        try {
            String txt = ss.toString();
            Matcher elevM = Pattern.compile("(?m)^Elevation:[^\\n]*").matcher(txt);
            if (elevM.find()) {
                // The link text is two spaces, the bullet and "Checklist": 12 chars. Offsets 2..12
                // cover the bullet plus "Checklist" and skip the spaces. Keep these offsets in
                // step with the inserted string.
                int inIs = elevM.end();
                ss.insert(inIs, "  " + BULLET + "Checklist");
                int ls = inIs + 2;
                int le = inIs + 12;
                ss.setSpan(new ForegroundColorSpan(COLOR_CYAN), ls, le, EXCL);
                ss.setSpan(new StyleSpan(Typeface.BOLD), ls, le, EXCL);
                final Context ctxC = tv.getContext();
                ss.setSpan(new android.text.style.ClickableSpan() {
                    @Override public void onClick(View w) {
                        try { ChecklistDialog.showPicker(ctxC); } catch (Throwable ignored) {}
                    }
                    @Override public void updateDrawState(android.text.TextPaint d) {
                        d.setColor(COLOR_CYAN); d.setUnderlineText(false);
                    }
                }, ls, le, EXCL);
            }
        } catch (Throwable ignored) {}

        // Best runway number from the body; -1 when missing.
        int bestRunway = -1;
        {
            Matcher m = BEST_RUNWAY_RE.matcher(src);
            if (m.find()) {
                // The regex takes at most two digits, so parseInt can't overflow. A failure keeps
                // -1.
                try { bestRunway = Integer.parseInt(m.group(1)); } catch (Throwable ignored) {}
            }
        }
        // Runway drawn in the compass: the one picked from the Prefer list, else the best one.
        final Context ctxFinal = tv.getContext();
        // A preference outside 1..36 falls back to the best runway, which may still be -1; in that
        // case no compass is drawn.
        int tb = (preferred[0] >= 1 && preferred[0] <= 36) ? preferred[0] : bestRunway;

        // While an alt runway is preferred, the Best-Runway value turns into a cyan link
        // that clears the preference.
        if (preferred[0] >= 1 && bestRunway >= 1) {
            try {
                // Matches on the styled text because the Checklist insert may have moved offsets
                // since src was matched.
                Matcher bm = BEST_RUNWAY_RE.matcher(ss.toString());
                if (bm.find()) {
                    int startVal = bm.start(1);
                    int endVal   = bm.end(1);
                    // Strip the line color applied earlier.
                    ForegroundColorSpan[] prev = ss.getSpans(startVal, endVal, ForegroundColorSpan.class);
                    // Removes every colour span overlapping the value, including the whole-line
                    // green, so the cyan shows.
                    for (ForegroundColorSpan s : prev) ss.removeSpan(s);
                    ss.setSpan(new ForegroundColorSpan(COLOR_CYAN), startVal, endVal, EXCL);
                    ss.setSpan(new StyleSpan(Typeface.BOLD),         startVal, endVal, EXCL);
                    // Rebuilds from this pass's source, so clearing the preference goes back to
                    // the same text.
                    final String srcCap = rawSrc;
                    ss.setSpan(new android.text.style.ClickableSpan() {
                        @Override public void onClick(View w) {
                            preferred[0] = -1;
                            busy[0] = true;
                            try { restyle(tv, isMeters, srcCap, dynHdg, northUp, busy, allRwys, preferred, aopaRaw, aopaBmp, aopaComposedFor, airnavOk, airnavUrl, wind); }
                            catch (Throwable ignored) { busy[0] = false; return; }
                            busy[0] = false;
                        }
                        @Override public void updateDrawState(android.text.TextPaint d) {
                            d.setColor(COLOR_CYAN); d.setUnderlineText(false);
                        }
                    }, startVal, endVal, EXCL);
                }
            } catch (Throwable ignored) {}
        }

        // "Prefer: 08 11" — only when alt runways exist. Inserted after the "Best Runway"
        // value. Grey label + tappable runway numbers.
        if (bestRunway >= 1 && bestRunway <= 36 && allRwys != null && allRwys.length > 1) {
            try {
                String updated = ss.toString();
                Matcher bm = BEST_RUNWAY_RE.matcher(updated);
                if (bm.find()) {
                    // Inserted right after the digits of the "Best Runway: NN" match, so the
                    // snippet stays on that line.
                    int insertAt = bm.end();
                    SpannableStringBuilder snippet = buildPreferSnippet(tv, allRwys, bestRunway, preferred, isMeters, rawSrc, dynHdg, northUp, busy, aopaRaw, aopaBmp, aopaComposedFor, airnavOk, airnavUrl, wind);
                    if (snippet != null && snippet.length() > 0) ss.insert(insertAt, snippet);
                }
            } catch (Throwable ignored) {}
        }

        // Compass image plus the orientation toggle link, centered below the text.
        if (tb >= 1 && tb <= 36) {
            try {
                // North up draws with heading 0; track up rotates everything by the last polled
                // heading.
                Bitmap icon = makeCompassBitmap(tb, dp(ctxFinal, 180), northUp[0] ? 0.0 : dynHdg[0], wind[0], wind[1], wind[2]);
                ss.append("\n\n");
                final int xs = ss.length();
                // The single space only carries the ImageSpan; the image replaces that character.
                ss.append(" ");
                ss.setSpan(new ImageSpan(ctxFinal, icon, ImageSpan.ALIGN_BASELINE), xs, xs + 1, EXCL);
                ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), xs, xs + 1, EXCL);

                // Always a clickable text link "‣Make North Up" / "‣Make Track Up".
                ss.append("\n");
                final int ts = ss.length();
                ss.append(northUp[0] ? S_MAKE_TRACK : S_MAKE_NORTH);
                final int te = ss.length();
                ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), ts, te, EXCL);
                ss.setSpan(new ForegroundColorSpan(COLOR_CYAN), ts, te, EXCL);
                ss.setSpan(new StyleSpan(Typeface.BOLD),         ts, te, EXCL);
                ss.setSpan(new android.text.style.ClickableSpan() {
                    @Override public void onClick(View w) {
                        // Flip the orientation; when returning to track up, start from the
                        // current device heading.
                        northUp[0] = !northUp[0];
                        // Starts from the live heading so the first track-up frame is current and
                        // the poll doesn't have to catch up.
                        if (!northUp[0]) dynHdg[0] = readDeviceHeading();
                        busy[0] = true;
                        try { restyle(tv, isMeters, rawSrc, dynHdg, northUp, busy, allRwys, preferred, aopaRaw, aopaBmp, aopaComposedFor, airnavOk, airnavUrl, wind); }
                        catch (Throwable ignored) { busy[0] = false; return; }
                        busy[0] = false;
                    }
                    @Override public void updateDrawState(android.text.TextPaint d) {
                        d.setColor(COLOR_CYAN); d.setUnderlineText(false);
                    }
                }, ts, te, EXCL);
            } catch (Throwable ignored) {}
        }

        // ── AOPA airport diagram ──
        // Composed with the runway arrow once downloaded; recomposed only when the runway
        // changes.
        if (aopaRaw[0] != null && tb >= 1 && aopaComposedFor[0] != tb) {
            try {
                aopaBmp[0] = composeAopaOverlay(aopaRaw[0], tb);
                aopaComposedFor[0] = tb;
            } catch (Throwable ignored) {}
        }
        if (aopaBmp[0] != null) {
            try {
                ss.append("\n\n");
                final int xs = ss.length();
                ss.append(" ");
                ss.setSpan(new ImageSpan(ctxFinal, aopaBmp[0], ImageSpan.ALIGN_BASELINE), xs, xs + 1, EXCL);
                ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), xs, xs + 1, EXCL);
            } catch (Throwable ignored) {}
        }

        // ── "Full Airport Info" link → airnav.com/airport/<ID> ──
        // Only once the airnav check succeeded. Appended last.
        if (airnavOk[0] && airnavUrl != null) {
            try {
                ss.append("\n");
                final int as = ss.length();
                ss.append(S_AIRNAV);
                final int ae = ss.length();
                ss.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER), as, ae, EXCL);
                ss.setSpan(new ForegroundColorSpan(COLOR_CYAN), as, ae, EXCL);
                ss.setSpan(new StyleSpan(Typeface.BOLD),         as, ae, EXCL);
                final Context ctxL = ctxFinal;
                final String urlCap = airnavUrl;
                ss.setSpan(new android.text.style.ClickableSpan() {
                    @Override public void onClick(View w) {
                        try {
                            android.content.Intent it = new android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse(urlCap));
                            it.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
                            ctxL.startActivity(it);
                        } catch (Throwable ignored) {}
                    }
                    @Override public void updateDrawState(android.text.TextPaint d) {
                        d.setColor(COLOR_CYAN); d.setUnderlineText(false);
                    }
                }, as, ae, EXCL);
            } catch (Throwable ignored) {}
        }

        // This fires the text watcher; callers set busy first so the watcher ignores it.
        tv.setText(ss);
    }

    /** Builds the "   Prefer: 08 11" snippet to splice into the Best-Runway line.
     *  Returns an empty builder when there are no alt runways. The "Prefer:" label is muted
     *  grey; each runway number is tappable (yellow when it is the preferred one, cyan
     *  otherwise). Tapping a number makes it the preferred runway and redraws. */
    private static SpannableStringBuilder buildPreferSnippet(final TextView tv, final int[] allRwys, final int bestRunway, final int[] preferred, final boolean isMeters, final String rawSrc, final double[] dynHdg, final boolean[] northUp, final boolean[] busy, final Bitmap[] aopaRaw, final Bitmap[] aopaBmp, final int[] aopaComposedFor, final boolean[] airnavOk, final String airnavUrl, final int[] wind) {
        SpannableStringBuilder b = new SpannableStringBuilder();
        java.util.List<Integer> alts = new java.util.ArrayList<>();
        // Alternatives keep the parse order and leave out the best runway.
        for (int r : allRwys) if (r != bestRunway) alts.add(r);
        if (alts.isEmpty()) return b;
        int s = b.length();
        b.append("   Prefer: ");
        b.setSpan(new ForegroundColorSpan(COLOR_GRAY), s, b.length(), EXCL);
        for (int i = 0; i < alts.size(); i++) {
            if (i > 0) {
                int ds = b.length();
                b.append(" ");
                b.setSpan(new ForegroundColorSpan(COLOR_GRAY), ds, b.length(), EXCL);
            }
            int rs = b.length();
            final int rn = alts.get(i);
            // The yellow/cyan choice is fixed when the snippet is built; the tap handler redraws,
            // which rebuilds the snippet with the new colour.
            final boolean isCurrent = (rn == preferred[0]);
            final int numColor = isCurrent ? COLOR_YELLOW : COLOR_CYAN;
            // Two-digit format: runway 8 shows as "08".
            b.append(String.format("%02d", rn));
            int re = b.length();
            b.setSpan(new ForegroundColorSpan(numColor), rs, re, EXCL);
            b.setSpan(new StyleSpan(Typeface.BOLD), rs, re, EXCL);
            b.setSpan(new android.text.style.ClickableSpan() {
                @Override public void onClick(View w) {
                    preferred[0] = rn;
                    busy[0] = true;
                    try { restyle(tv, isMeters, rawSrc, dynHdg, northUp, busy, allRwys, preferred, aopaRaw, aopaBmp, aopaComposedFor, airnavOk, airnavUrl, wind); }
                    catch (Throwable ignored) { busy[0] = false; return; }
                    busy[0] = false;
                }
                @Override public void updateDrawState(android.text.TextPaint d) {
                    d.setColor(numColor); d.setUnderlineText(false);
                }
            }, rs, re, EXCL);
        }
        return b;
    }

    // ─── Runway list parsing ───────────────────

    /** Distinct runway numbers 1..36 found in the string, in order of appearance. */
    private static int[] parseRunways(String s) {
        // An empty or null string gives an empty array, and the Prefer list is then never shown.
        if (s == null || s.isEmpty()) return new int[0];
        List<Integer> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        // One step past the end, with a space as sentinel, so a trailing number is flushed.
        for (int i = 0; i <= s.length(); i++) {
            char c = (i < s.length()) ? s.charAt(i) : ' ';
            if (c >= '0' && c <= '9') cur.append(c);
            else if (cur.length() > 0) {
                try {
                    int n = Integer.parseInt(cur.toString());
                    // Numbers outside 1..36 and repeats are dropped. Example: "09/27 9L" gives [9,
                    // 27].
                    if (n >= 1 && n <= 36 && !out.contains(n)) out.add(n);
                } catch (Throwable ignored) {}
                cur.setLength(0);
            }
        }
        int[] r = new int[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    // ─── Device heading ─

    private static final long HEADING_POLL_MS = 250L;
    private static final double HEADING_DELTA_DEG = 3.0;
    private static volatile Field HEADING_FIELD;

    /**
     * Returns 0 when the read fails, so the compass then draws as north up.
     */
    private static double readDeviceHeading() {
        // WindArrow.headingDeg (static float) read via reflection; the Field is cached.
        // 0 on any failure.
        try {
            Field f = HEADING_FIELD;
            if (f == null) {
                Class<?> rose = Class.forName("com.calbevex.compassdot.horizon.WindArrow");
                f = rose.getDeclaredField("headingDeg");
                f.setAccessible(true);
                // Caching in a volatile field means one reflective lookup in total. A race between
                // threads only repeats the lookup.
                HEADING_FIELD = f;
            }
            return f.getFloat(null);
        } catch (Throwable t) { return 0; }
    }

    /** Apt ID from the AlertDialog's alertTitle view, trimmed. Null when there is no
     *  title or it is empty. Used for the airnav URL and the AOPA fetch. */
    private static String readAptId(AlertDialog dialog) {
        try {
            Context ctx = dialog.getContext();
            // The title view id is looked up by name in the platform resources; 0 means this theme
            // doesn't have it.
            int id = ctx.getResources().getIdentifier("alertTitle", "id", "android");
            if (id == 0) return null;
            android.widget.TextView tv = (android.widget.TextView) dialog.findViewById(id);
            if (tv == null || tv.getText() == null) return null;
            String t = tv.getText().toString().trim();
            return t.isEmpty() ? null : t;
        } catch (Throwable ignored) { return null; }
    }

    /** True when the "distanceUnit" preference is "km". */
    private static boolean readIsMeters(Context ctx) {
        try {
            return "km".equalsIgnoreCase(
                PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getString("distanceUnit", "miles"));
        } catch (Throwable ignored) { return false; }
    }

    /** Newest last-known fix from the GPS, network and passive providers. Null if no
     *  permission or no fix yet. */
    private static Location lastKnownLocation(Context ctx) {
        try {
            android.location.LocationManager lm = (android.location.LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;
            Location best = null;
            for (String p : new String[]{ android.location.LocationManager.GPS_PROVIDER,
                                          android.location.LocationManager.NETWORK_PROVIDER,
                                          android.location.LocationManager.PASSIVE_PROVIDER }) {
                try {
                    Location l = lm.getLastKnownLocation(p);
                    // Takes the newest fix across providers by time. A provider that throws
                    // SecurityException is skipped and doesn't end the search.
                    if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
                } catch (SecurityException ignored) {}
            }
            return best;
        } catch (Throwable ignored) { return null; }
    }

    /** Coarse US + Canada bounding box; gates the AOPA fetch and the airnav link. */
    private static boolean isInUsOrCanada(Location loc) {
        if (loc == null) return false;
        double la = loc.getLatitude(), lo = loc.getLongitude();
        // A rough rectangle: lat 24..84, lon -170..-52. It is not an exact border test.
        return la >= 24 && la <= 84 && lo >= -170 && lo <= -52;
    }

    /** Walks the ContextWrapper chain (up to 8 levels) to find the Activity. */
    private static Activity activityOf(Context c) {
        // The depth cap stops the walk on a circular or very deep wrapper chain.
        for (int depth = 0; depth < 8 && c != null; depth++) {
            if (c instanceof Activity) return (Activity) c;
            if (c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
            else return null;
        }
        return null;
    }

    // ─── AOPA airport diagram fetch + composition ────────────────────

    /** Downloads tn_<id3>_tif.gif on a daemon thread and stores the decoded bitmap in
     *  {@code outRaw[0]}, then fires {@code poke} so the popup re-renders. No-op on any
     *  failure. */
    private static void startAopaFetch(final String aptId, final Bitmap[] outRaw, final Runnable poke) {
        if (aptId == null || aptId.length() == 0) return;
        // AOPA URL uses the LAST 3 chars of the ID (e.g. "KRAL" → "RAL").
        final String id3 = (aptId.length() >= 3) ? aptId.substring(aptId.length() - 3) : aptId;
        final String url = "https://www.aopa.org/ustprocs/airportgraphics/gif/tn_" + id3 + "_tif.gif";
        Thread t = new Thread(new Runnable() { @Override public void run() {
            HttpURLConnection conn = null; InputStream in = null; Bitmap bmp = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(6000); conn.setReadTimeout(10000);
                conn.setRequestMethod("GET"); conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", UA);
                // Only a 200 response is decoded. Redirects are followed, so the final status is
                // the one checked.
                if (conn.getResponseCode() == 200) {
                    in = conn.getInputStream();
                    bmp = BitmapFactory.decodeStream(in);
                    if (bmp != null) {
                        // Written from the worker thread; the UI reads it on the next restyle,
                        // which poke triggers.
                        outRaw[0] = bmp;
                        poke.run();
                    }
                }
            } catch (Throwable ignored) {}
            finally {
                try { if (in != null) in.close(); } catch (Throwable e) {}
                try { if (conn != null) conn.disconnect(); } catch (Throwable e) {}
            }
        } });
        t.setDaemon(true); t.setName("aopa-fetch"); t.start();
    }

    /** HEAD request to airnav.com/airport/<ID>. A 2xx/3xx status enables the "Full
     *  Airport Info" link by setting outOk[0] and firing poke. On any other status,
     *  network error or null URL the link stays disabled. Daemon worker thread. */
    private static void startAirnavCheck(final String url, final boolean[] outOk, final Runnable poke) {
        if (url == null) return;
        Thread t = new Thread(new Runnable() { @Override public void run() {
            HttpURLConnection conn = null;
            try {
                conn = (HttpURLConnection) new URL(url).openConnection();
                conn.setConnectTimeout(6000); conn.setReadTimeout(10000);
                conn.setRequestMethod("HEAD"); conn.setInstanceFollowRedirects(true);
                conn.setRequestProperty("User-Agent", UA);
                int rc = conn.getResponseCode();
                // Any 2xx or 3xx enables the link.
                if (rc >= 200 && rc < 400) {
                    outOk[0] = true;
                    poke.run();
                }
            } catch (Throwable ignored) {}
            finally { try { if (conn != null) conn.disconnect(); } catch (Throwable e) {} }
        } });
        t.setDaemon(true); t.setName("airnav-check"); t.start();
    }

    /** Composites: a mutable copy of the AOPA diagram + a green arrow rotated to the given
     *  runway + an "N" label at the top. Returns the input when it is empty or can't be
     *  copied. */
    private static Bitmap composeAopaOverlay(Bitmap raw, int runway) {
        int w = raw.getWidth(), h = raw.getHeight();
        if (w <= 0 || h <= 0) return raw;
        Bitmap dst;
        // A mutable copy lets us draw on it without touching the raw bitmap, which stays cached
        // for recomposition when the runway changes.
        try { dst = raw.copy(Bitmap.Config.ARGB_8888, true); }
        catch (Throwable t) { dst = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); new Canvas(dst).drawBitmap(raw, 0, 0, null); }
        if (dst == null) return raw;
        Canvas c = new Canvas(dst);
        float cx = w / 2f, cy = h / 2f;
        float side = Math.min(w, h);
        c.save();
        // Runway number times 10 gives degrees clockwise from up. Example: runway 27 gives 270.
        c.rotate(runway * 10f, cx, cy);
        drawCenterArrow(c, cx, cy, 0.42f * side);
        c.restore();
        // "N" label at the top of the picture — anchor for orientation.
        float nsize = 0.12f * side;
        Paint nF = new Paint(Paint.ANTI_ALIAS_FLAG);
        nF.setColor(0xFFFFFFFF);
        nF.setTypeface(Typeface.DEFAULT_BOLD);
        nF.setFakeBoldText(true);
        nF.setTextSize(nsize);
        nF.setTextAlign(Paint.Align.CENTER);
        Paint nStroke = new Paint(nF);
        nStroke.setColor(0xFF000000);
        nStroke.setStyle(Paint.Style.STROKE);
        nStroke.setStrokeWidth(Math.max(2f, side * 0.015f));
        // Baseline at 1.1 times the text size keeps the whole glyph inside the top edge.
        float nY = nsize * 1.1f;
        // The black stroke is drawn first, then the white fill on top, so the N stays readable
        // over any background.
        c.drawText("N", cx, nY, nStroke);
        c.drawText("N", cx, nY, nF);
        return dst;
    }

    /** Green arrow with a narrow shaft, pointing up in the canvas's current rotation. */
    private static void drawCenterArrow(Canvas c, float cx, float cy, float size) {
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        fill.setColor(0xFF00DD00);
        fill.setStyle(Paint.Style.FILL);
        Path ah = new Path();
        float len    = 0.62f * size;
        float headHW = 0.10f * size;
        ah.moveTo(cx, cy - len);                       // tip
        float shoulderY = cy - 0.40f * len;
        ah.lineTo(cx - headHW, shoulderY);             // left shoulder
        float shaftHW = 0.45f * headHW;
        ah.lineTo(cx - shaftHW, shoulderY);            // left notch
        float tailY = cy + len * 0.55f;
        ah.lineTo(cx - shaftHW, tailY);                // left tail
        ah.lineTo(cx + shaftHW, tailY);                // right tail
        ah.lineTo(cx + shaftHW, shoulderY);            // right notch
        ah.lineTo(cx + headHW, shoulderY);             // right shoulder
        ah.close();
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setColor(0xFF003300);
        outline.setStyle(Paint.Style.STROKE);
        outline.setStrokeWidth(Math.max(1f, size * 0.012f));
        c.drawPath(ah, fill);
        c.drawPath(ah, outline);
    }

    /** Replaces each glide-margin number (feet) with metres, keeping the surrounding
     *  phrase prefix and using the given suffix. */
    private static String convertGlideUnit(String src, Pattern p, String suffix) {
        Matcher m = p.matcher(src);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            int v = 0;
            try { v = Integer.parseInt(m.group(2)); } catch (Throwable ignored) {}
            // Rounds to the nearest metre. Example: 500 ft gives 152.4, which rounds to 152. An
            // unparsable number becomes 0.
            int conv = (int) Math.round(v * FT_TO_M);
            // Rebuild using group 1 (phrase prefix) + converted number + suffix, as a
            // literal replacement.
            String repl = m.group(1) + conv + suffix;
            // quoteReplacement keeps any '$' or '\' from being read as a group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(repl));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    // ─── Colour the whole line containing `label` (bold) ──────────────────

    private static void colorWholeLine(SpannableStringBuilder ss, String label, int color) {
        String s = ss.toString();
        int i = s.indexOf(label);
        if (i < 0) return;
        // The line runs from the char after the previous newline to the next newline, or to the
        // text ends when there is none.
        int start = s.lastIndexOf('\n', i);
        if (start < 0) start = 0; else start += 1;
        int end = s.indexOf('\n', i);
        if (end < 0) end = s.length();
        ss.setSpan(new ForegroundColorSpan(color), start, end, EXCL);
        ss.setSpan(new StyleSpan(Typeface.BOLD),   start, end, EXCL);
    }

    // ─── Compass bitmap: ring, runway, arrow and wind arrow ─────

    private static int dp(Context c, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    private static Bitmap makeCompassBitmap(int runwayHdg, int sizePx, double dynHdg, int windDir, int windKt, int windGust) {
        Bitmap bmp = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888);
        Canvas cv  = new Canvas(bmp);
        final float cx = sizePx / 2f, cy = sizePx / 2f;
        final float rr = sizePx * 0.44f;
        float dyn = (float) dynHdg;

        // Outer ring.
        Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        ring.setStyle(Paint.Style.STROKE);
        ring.setStrokeWidth(Math.max(2f, sizePx * 0.012f));
        ring.setColor(0xFF999999);
        cv.drawCircle(cx, cy, rr, ring);

        // Tick marks every 30° around the inside of the ring, rotated by the heading.
        Paint tick = new Paint(Paint.ANTI_ALIAS_FLAG);
        tick.setStyle(Paint.Style.STROKE);
        tick.setStrokeWidth(Math.max(2f, sizePx * 0.012f));
        tick.setColor(0xFFAAAAAA);
        for (int a = 0; a < 360; a += 30) {
            // Each direction is offset by the heading so the rose turns against the device heading
            // in track-up mode.
            double rad = Math.toRadians(a - dyn);
            float x0 = cx + (float) (Math.sin(rad) * rr);
            float y0 = cy - (float) (Math.cos(rad) * rr);
            float x1 = cx + (float) (Math.sin(rad) * rr * 0.92f);
            float y1 = cy - (float) (Math.cos(rad) * rr * 0.92f);
            cv.drawLine(x0, y0, x1, y1, tick);
        }

        // N / E / S / W letters — rotated with dyn, sitting just outside the outer ring.
        Paint letter = new Paint(Paint.ANTI_ALIAS_FLAG);
        letter.setColor(0xFFDDDDDD);
        letter.setTextSize(sizePx * 0.095f);
        letter.setTextAlign(Paint.Align.CENTER);
        letter.setFakeBoldText(true);
        letter.setTypeface(Typeface.DEFAULT_BOLD);
        float lr = rr * 1.04f;
        drawCompassLabel(cv, cx, cy, lr, 0   - dyn, "N", letter);
        drawCompassLabel(cv, cx, cy, lr, 90  - dyn, "E", letter);
        drawCompassLabel(cv, cx, cy, lr, 180 - dyn, "S", letter);
        drawCompassLabel(cv, cx, cy, lr, 270 - dyn, "W", letter);

        // Runway — dark rectangle along runwayHdg, with a dashed white centerline.
        cv.save();
        // Runway number times 10 is its magnetic heading. Subtracting the heading keeps it fixed
        // relative to the ground.
        float modOffset = (runwayHdg * 10f) - dyn;
        cv.rotate(modOffset, cx, cy);
        Paint runway = new Paint(Paint.ANTI_ALIAS_FLAG);
        runway.setColor(0xFF2A2A2A);
        runway.setStyle(Paint.Style.FILL);
        float rw = sizePx * 0.11f;
        float rl = sizePx * 0.72f;
        float rt = cy - rl / 2f, rb = cy + rl / 2f;
        cv.drawRect(cx - rw / 2f, rt, cx + rw / 2f, rb, runway);
        // Centerline dashes
        Paint dash = new Paint();
        dash.setColor(0xFFFFFFFF);
        dash.setStrokeWidth(Math.max(1.5f, sizePx * 0.006f));
        dash.setPathEffect(new android.graphics.DashPathEffect(new float[]{ sizePx * 0.03f, sizePx * 0.022f }, 0));
        cv.drawLine(cx, rt + sizePx * 0.04f, cx, rb - sizePx * 0.04f, dash);
        cv.restore();

        // Runway number labels: NN at the approach end, the reciprocal at the far end.
        int otherRw = runwayHdg + 18; if (otherRw > 36) otherRw -= 36;
        Paint rwLbl = new Paint(Paint.ANTI_ALIAS_FLAG);
        rwLbl.setColor(0xFFFFFFFF);
        rwLbl.setFakeBoldText(true);
        rwLbl.setTextSize(rw);
        rwLbl.setTextAlign(Paint.Align.CENTER);
        Paint rwLblOutline = new Paint(rwLbl);
        rwLblOutline.setColor(0xFF000000);
        rwLblOutline.setStyle(Paint.Style.STROKE);
        rwLblOutline.setStrokeWidth(Math.max(2f, sizePx * 0.014f));
        String rhStr = String.format("%02d", runwayHdg);
        String oStr  = String.format("%02d", otherRw);
        float orr = rr * 0.78f;
        // The runway's own number is placed at heading plus 180: that is the end you approach from
        // when flying that heading. The reciprocal sits at the far end.
        drawCompassLabel(cv, cx, cy, orr, runwayHdg * 10f + 180 - dyn, rhStr, rwLblOutline);
        drawCompassLabel(cv, cx, cy, orr, runwayHdg * 10f + 180 - dyn, rhStr, rwLbl);
        drawCompassLabel(cv, cx, cy, orr, runwayHdg * 10f       - dyn, oStr,  rwLblOutline);
        drawCompassLabel(cv, cx, cy, orr, runwayHdg * 10f       - dyn, oStr,  rwLbl);

        // ── Green arrow along the runway direction ──
        float alX = sizePx * 0.045f;
        float alY = sizePx * 0.28f;
        cv.save();
        cv.rotate(runwayHdg * 10f - dyn, cx, cy);
        Paint ahFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        ahFill.setColor(0xFF00DD00);
        ahFill.setStyle(Paint.Style.FILL);
        Path ah = new Path();
        // Tall narrow arrow — tip up in this rotated frame.
        ah.moveTo(cx, cy - alY);                                  // tip top
        ah.lineTo(cx - alX, cy - alY * 0.40f);                    // shoulder left
        ah.lineTo(cx - alX * 0.45f, cy - alY * 0.40f);            // notch left-inner
        ah.lineTo(cx - alX * 0.45f, cy + alY * 0.55f);            // tail bottom-left
        ah.lineTo(cx + alX * 0.45f, cy + alY * 0.55f);            // tail bottom-right
        ah.lineTo(cx + alX * 0.45f, cy - alY * 0.40f);            // notch right-inner
        ah.lineTo(cx + alX,         cy - alY * 0.40f);            // shoulder right
        ah.close();
        Paint ahStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        ahStroke.setColor(0xFF003300);
        ahStroke.setStyle(Paint.Style.STROKE);
        ahStroke.setStrokeWidth(Math.max(1f, sizePx * 0.005f));
        cv.drawPath(ah, ahFill);
        cv.drawPath(ah, ahStroke);
        cv.restore();

        // ── Wind arrow — points downwind, rotated with dyn ──
        // Speed label "15" or "15G22" stays horizontal.
        if (windDir >= 0 && windDir <= 360 && windKt > 0) {
            try {
                cv.save();
                // Adding 180 turns the from-direction into a downwind arrow.
                float wRot = windDir + 180 - dyn;
                cv.rotate(wRot, cx, cy);
                float wLen  = sizePx * 0.168f;
                float wFeW  = sizePx * 0.06f;
                float wShW  = wFeW * 0.45f;
                // The arrow is centred a third of the radius below the centre in its rotated
                // frame.
                float wTail = cy + rr / 3f + wLen / 2f;
                float wTip  = cy + rr / 3f - wLen / 2f;
                float wShY  = wTip + wLen * 0.38f;

                Paint wf = new Paint(Paint.ANTI_ALIAS_FLAG);
                wf.setStyle(Paint.Style.FILL);
                // Light blue at the tail, dark blue at the tip.
                wf.setShader(new android.graphics.LinearGradient(cx, wTail, cx, wTip,
                    0xFF7FE0FF,
                    0xFF1A3A8A,
                    android.graphics.Shader.TileMode.CLAMP));

                Path arw = new Path();
                arw.moveTo(cx,        wTip);
                arw.lineTo(cx - wFeW, wShY);
                arw.lineTo(cx - wShW, wShY);
                arw.lineTo(cx - wShW, wTail);
                arw.lineTo(cx + wShW, wTail);
                arw.lineTo(cx + wShW, wShY);
                arw.lineTo(cx + wFeW, wShY);
                arw.close();
                cv.drawPath(arw, wf);

                String nStr = (windGust > 0)
                    ? (windKt + "G" + windGust)
                    : String.valueOf(windKt);
                Paint nP = new Paint(Paint.ANTI_ALIAS_FLAG);
                nP.setColor(0xFF66BFFF);
                nP.setFakeBoldText(true);
                nP.setTextSize(sizePx * 0.075f);
                nP.setTextAlign(Paint.Align.CENTER);
                Paint nPs = new Paint(nP);
                nPs.setColor(0xFF000000);
                nPs.setStyle(Paint.Style.STROKE);
                nPs.setStrokeWidth(Math.max(2f, sizePx * 0.010f));
                float nY = cy + rr * 0.5f + nP.getTextSize() / 3f;
                // Counter-rotate the speed text so it stays horizontal regardless of wRot.
                cv.save();
                // Counter-rotating about the text anchor cancels wRot, so the label stays level.
                cv.rotate(-wRot, cx, nY);
                cv.drawText(nStr, cx, nY, nPs);
                cv.drawText(nStr, cx, nY, nP);
                cv.restore();
                // Pops the wind rotation; each save needs a matching restore so the canvas state
                // stays balanced.
                cv.restore();
            } catch (Throwable ignored) {}
        }

        return bmp;
    }

    private static void drawCompassLabel(Canvas cv, float cx, float cy, float radius, float angleDeg, String s, Paint p) {
        double rad = Math.toRadians(angleDeg);
        float x = cx + (float) (Math.sin(rad) * radius);
        // Adding a third of the text size drops the baseline so the glyph sits roughly centred on
        // the point.
        float y = cy - (float) (Math.cos(rad) * radius) + p.getTextSize() / 3f;
        cv.drawText(s, x, y, p);
    }

    // ─── Move the Go Here / Close buttons into the title row ──────

    private static void moveButtonsIntoTitle(AlertDialog dialog) {
        try {
            Context ctx = dialog.getContext();
            int titleId = ctx.getResources().getIdentifier("alertTitle", "id", "android");
            if (titleId == 0) return;
            TextView tv = (TextView) dialog.findViewById(titleId);
            if (tv == null) return;
            ViewGroup titleParent = (ViewGroup) tv.getParent();
            if (titleParent == null) return;

            Button okBtn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            Button noBtn = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            // Both buttons are needed; if either is missing the dialog is left unchanged.
            if (okBtn == null || noBtn == null) return;

            // Hide the default button bar row so we don't leave a strip of whitespace.
            ViewGroup btnParent = (ViewGroup) okBtn.getParent();
            if (btnParent != null) {
                try { btnParent.removeView(okBtn); } catch (Throwable ignored) {}
                try { btnParent.removeView(noBtn); } catch (Throwable ignored) {}
                btnParent.setVisibility(View.GONE);
                ViewGroup grandParent = (ViewGroup) btnParent.getParent();
                // The parent above the button bar is hidden too, because hiding only the bar would
                // still leave its container's space.
                if (grandParent != null) grandParent.setVisibility(View.GONE);
            }

            // Compact both buttons: no minimum size, 85% of the title text size, small padding.
            float defTs = tv.getTextSize();
            int hPad = dp(ctx, 10), vPad = dp(ctx, 4);
            // Button order is CLOSE then GO HERE; the same order is used when adding them to the
            // row.
            for (Button b : new Button[]{ noBtn, okBtn }) {
                b.setMinWidth(0); b.setMinimumWidth(0);
                b.setMinHeight(0); b.setMinimumHeight(0);
                b.setTextSize(TypedValue.COMPLEX_UNIT_PX, defTs * 0.85f);
                b.setPadding(hPad, vPad, hPad, vPad);
                b.setAllCaps(true);
            }

            // Button labels "‣GO HERE" / "‣CLOSE" (cyan for the action, green for dismiss).
            try {
                okBtn.setText(BULLET + "GO HERE");
                okBtn.setTextColor(COLOR_CYAN);
                noBtn.setText(BULLET + "CLOSE");
                noBtn.setTextColor(COLOR_GREEN);
            } catch (Throwable ignored) {}

            // Now move the title INTO a new horizontal LinearLayout together with the buttons.
            int titleIdx = titleParent.indexOfChild(tv);
            try { titleParent.removeView(tv); } catch (Throwable ignored) {}

            LinearLayout row = new LinearLayout(ctx);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, 0, dp(ctx, 8), 0);
            // Width 0 with weight 1 lets the title take the spare width and keeps the buttons at
            // the right.
            row.addView(tv, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bp.leftMargin = dp(ctx, 6);
            row.addView(noBtn, bp);
            row.addView(okBtn, bp);
            // If the title wasn't found in its parent the index is -1, and the row goes first.
            titleParent.addView(row, (titleIdx >= 0) ? titleIdx : 0);
        } catch (Throwable ignored) {}
    }
}
