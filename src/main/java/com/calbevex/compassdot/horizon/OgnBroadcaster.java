package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

/**
 * Optional OGN position broadcaster — gated entirely by PREF_ENABLED (default off).
 *
 * Connects to the Open Glider Network APRS-IS endpoint, logs in with a
 * callsign derived from the device ID, and every {@link #PUSH_INTERVAL_MS}
 * sends an APRS packet (with the "!W..!" precision extension) carrying the
 * phone's current GPS fix, if {@link #shouldPush} allows it:
 *
 *   - The six-character device ID is derived once from ANDROID_ID + SHA-1
 *     and stored in prefs.
 *   - Battery-saver gate: in "agl100" mode (default), push only while the
 *     pilot is more than {@link #AGL_THRESHOLD_FT} above the lowest altitude
 *     seen in the last 5 minutes. In "always" mode push every cycle.
 *   - Reconnects automatically after any connection or write error.
 *
 * Daemon thread; never blocks the UI thread.
 */
public final class OgnBroadcaster {

    /**
     * Log tag; no log call in this class uses it.
     */
    private static final String TAG               = "OgnBroadcaster";
    public  static final String PREF_ENABLED      = "ogn_broadcast_enabled";
    public  static final String PREF_DEVICE_ID    = "ogn_device_id";
    public  static final String PREF_TYPE         = "ogn_aircraft_type";
    public  static final String PREF_BATTSAVER    = "ogn_battery_saver";
    public  static final String PREF_INITIALS     = "ogn_pilot_initials";

    private static final String SERVER_HOST       = "aprs.glidernet.org";
    private static final int    SERVER_PORT       = 14580;
    private static final String CLIENT_VER        = "Thermarker 1.6";

    /** Push cadence. */
    private static final long PUSH_INTERVAL_MS    = 5000L;

    // AGL-based battery-saver state. We keep a rolling window of GPS-reported
    // altitudes; the minimum across the window is a cheap ground-level baseline.
    // Not perfect over hills but good enough for "am I above the launch /
    // landing field or not".
    private static final double AGL_THRESHOLD_FT  = 100.0;
    private static final long   AGL_WINDOW_MS     = 5L * 60_000L;
    private static final double M_TO_FT           = 3.28084;

    private static volatile Thread         sThread;
    private static volatile boolean        sRunning = false;
    private static volatile Context         sAppCtx;

    private static final Deque<double[]> sAltHist = new ArrayDeque<>();
    private static final Object         sAltLock = new Object();

    private OgnBroadcaster() {}

    /**
     * Entry point; safe to call repeatedly, since start() ignores calls while a loop is already
     * running.
     */
    public static synchronized void boot(Context ctx) {
        if (ctx == null) return;
        try {
            sAppCtx = ctx.getApplicationContext();
            // Runs before the enabled check so a device ID exists even while broadcasting stays
            // off.
            ensureDeviceId(sAppCtx);
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(sAppCtx);
            boolean enabled = p.getBoolean(PREF_ENABLED, false);
            if (!enabled) return;
            start();
        } catch (Throwable t) { /* best-effort */ }
    }

    /** Called when the user toggles the enabled pref from settings. */
    public static synchronized void onPrefChanged() {
        try {
            if (sAppCtx == null) return;
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(sAppCtx);
            if (p.getBoolean(PREF_ENABLED, false)) start();
            else stop();
        } catch (Throwable t) { /* best-effort */ }
    }

    /**
     * The sRunning guard keeps a second loop thread from starting while one is active.
     */
    private static synchronized void start() {
        if (sRunning) return;
        sRunning = true;
        sThread = new Thread(OgnBroadcaster::runLoop, "ogn-broadcast");
        sThread.setDaemon(true);
        sThread.start();
    }

    /**
     * sRunning is cleared before the interrupt so that whichever sleep the loop wakes from, the
     * while condition then ends it.
     */
    private static synchronized void stop() {
        sRunning = false;
        Thread t = sThread;
        sThread = null;
        if (t != null) try { t.interrupt(); } catch (Throwable ignored) {}
    }

    /**
     * Owns the socket and streams; only this thread touches them. Any Throwable drops the
     * connection and the next pass reconnects after one push interval.
     */
    private static void runLoop() {
        Socket s = null;
        PrintWriter out = null;
        BufferedReader in = null;
        while (sRunning && sThread == Thread.currentThread()) {
            try {
                // A null socket means first pass or a reset after an error; either way log in
                // afresh.
                if (s == null || s.isClosed() || !s.isConnected()) {
                    s = new Socket();
                    // Connect timeout 10 s; reads time out after 45 s.
                    s.connect(new InetSocketAddress(SERVER_HOST, SERVER_PORT), 10_000);
                    s.setSoTimeout(45_000);
                    out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.US_ASCII),
                            false);
                    in  = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                    // Send login, then read one line of the server's reply.
                    String dev = "OGN" + readDeviceId();
                    // The filter names only our own callsign, so the server has little to send
                    // back to us.
                    out.print("user " + dev + " pass " + AprsPasscode.forCallsign(dev) + " vers " + CLIENT_VER
                            + " filter b/" + dev + "\r\n");
                    out.flush();
                    // The reply is read and discarded; a failed read here does not abort the
                    // login.
                    try { in.readLine(); } catch (Throwable ignored) {}
                }

                if (shouldPush()) {
                    String pkt = buildPacket();
                    if (pkt != null) {
                        out.print(pkt + "\r\n");
                        out.flush();
                        // PrintWriter swallows IOExceptions, so checkError is the only sign the
                        // write failed; throwing sends us to the reconnect path.
                        if (out.checkError()) throw new IOException("write failed");
                    }
                }
                // An interrupt here comes from stop() and ends the loop at once.
                try { Thread.sleep(PUSH_INTERVAL_MS); }
                catch (InterruptedException ie) { Thread.currentThread().interrupt(); break; }
            } catch (Throwable t) {
                closeQuietly(s, out, in);
                s = null; out = null; in = null;
                // On interrupt the flag is restored and the loop re-checks sRunning.
                try { Thread.sleep(PUSH_INTERVAL_MS); } catch (InterruptedException ie) { Thread.currentThread().interrupt(); }
            }
        }
        closeQuietly(s, out, in);
    }

    // ---- Battery-saver gate ----

    /**
     * Return true when we should ping the OGN server this cycle.
     *   - No fix available: never.
     *   - "always" mode: every cycle.
     *   - "agl100" mode: only while above {@link #AGL_THRESHOLD_FT} AGL.
     */
    private static boolean shouldPush() {
        try {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(sAppCtx);
            String mode = p.getString(PREF_BATTSAVER, "agl100");
            Location loc = currentLocation();
            if (loc == null) return false;
            // Every fix is recorded before the mode test, so switching to "agl100" finds the
            // window already filled.
            double altFt = loc.getAltitude() * M_TO_FT;
            updateAglBaseline(altFt, loc.getTime());
            if ("always".equals(mode)) return true;
            // On the first fix the baseline equals the current altitude, so AGL is 0 and nothing
            // is sent until the pilot climbs over 100 ft above the window minimum.
            double agl = aglFt(altFt);
            return agl > AGL_THRESHOLD_FT;
        } catch (Throwable t) {
            // Any failure, including a null context, means no push this cycle.
            return false;
        }
    }

    // ---- Packet construction ----

    /** Build an APRS-IS packet for the current GPS fix. Null if no fix. */
    private static String buildPacket() {
        try {
            Location loc = currentLocation();
            if (loc == null) return null;

            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(sAppCtx);
            int acType = 1;
            // A missing or non-numeric type falls back to 1.
            try { acType = Integer.parseInt(p.getString(PREF_TYPE, "1")); } catch (Throwable ignored) {}

            String deviceId = readDeviceId();                        // 6 hex chars
            // Example: type 1 gives (1<<2)|3 = 7, sent as "id07"; type 8 gives 35, sent as "id23".
            int idCode = (acType & 0x3F) << 2 | 0x03;                // aircraft type in bits 2-7, address type 3

            // Timestamp: HHMMSS (UTC)
            long now = (loc.getTime() > 0) ? loc.getTime() : System.currentTimeMillis();
            java.util.Calendar cal = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
            cal.setTimeInMillis(now);
            String ts = String.format(Locale.US, "%02d%02d%02d",
                    cal.get(java.util.Calendar.HOUR_OF_DAY),
                    cal.get(java.util.Calendar.MINUTE),
                    cal.get(java.util.Calendar.SECOND));

            double lat = loc.getLatitude();
            double lon = loc.getLongitude();
            int    altFt  = (int) Math.round(loc.getAltitude() * M_TO_FT);
            int    course = loc.hasBearing() ? Math.round(loc.getBearing()) : 0;
            // m/s to knots, e.g. 10 m/s -> 19 kt.
            int    speedK = loc.hasSpeed() ? (int) Math.round(loc.getSpeed() * 1.94384) : 0;
            // Clamps keep each field at its fixed width: course 3 digits, speed 3, altitude 6.
            if (course < 0) course = 0; if (course > 359) course = 359;
            if (speedK < 0) speedK = 0; if (speedK > 999) speedK = 999;
            // Altitudes below zero are sent as 0.
            if (altFt  < 0) altFt = 0;  if (altFt > 999999) altFt = 999999;

            String latStr  = formatAprsLat(lat);
            String lonStr  = formatAprsLon(lon);
            String precExt = formatPrecisionExt(lat, lon);
            // Any aircraft type other than 1 gets the same '^' symbol.
            char   symCode = (acType == 1) ? '\'' : '^';  // APRS /' = glider, /^ = other

            String addr   = "OGN" + deviceId;
            String path   = "APRS,TCPIP*";
            String body   =
                    "/" + ts + "h" + latStr + "/" + lonStr + symCode
                  + String.format(Locale.US, "%03d/%03d/A=%06d", course, speedK, altFt)
                  + " " + precExt
                  + " " + String.format(Locale.US, "id%02X%s", idCode, deviceId)
                  + " " + "+000fpm"
                  + " " + "+0.0rot";
            return addr + ">" + path + ":" + body;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String formatAprsLat(double lat) {
        char hemi = lat >= 0 ? 'N' : 'S';
        double alat = Math.abs(lat);
        // Example: 47.123456 -> 47 deg, 7.40736 min truncated to 7.40 -> "4707.40N".
        int deg = (int) Math.floor(alat);
        // Truncate to hundredths; the precision extension carries the next digit.
        double minutes = Math.floor((alat - deg) * 60.0 * 100.0) / 100.0;
        return String.format(Locale.US, "%02d%05.2f%c", deg, minutes, hemi);
    }

    private static String formatAprsLon(double lon) {
        char hemi = lon >= 0 ? 'E' : 'W';
        double alon = Math.abs(lon);
        int deg = (int) Math.floor(alon);
        // Truncate to hundredths; the precision extension carries the next digit.
        double minutes = Math.floor((alon - deg) * 60.0 * 100.0) / 100.0;
        // Longitude uses three degree digits, e.g. 8.5 -> "00830.00E".
        return String.format(Locale.US, "%03d%05.2f%c", deg, minutes, hemi);
    }

    /**
     * Precision extension "!Wab!": a and b are the thousandths-of-a-minute
     * digits of latitude and longitude, below the hundredths already sent.
     */
    private static String formatPrecisionExt(double lat, double lon) {
        double alat = Math.abs(lat);
        double alon = Math.abs(lon);
        double latM = (alat - Math.floor(alat)) * 60.0;
        double lonM = (alon - Math.floor(alon)) * 60.0;

        // Example: 7.40736 min minus 7.40 = 0.00736, times 1000 = 7.36, floored to 7.
        double latTenths = Math.floor((latM - Math.floor(latM * 100.0) / 100.0) * 1000.0);
        double lonTenths = Math.floor((lonM - Math.floor(lonM * 100.0) / 100.0) * 1000.0);

        // Clamped to a single digit so floating-point error cannot widen the field.
        int latD = (int) latTenths; if (latD < 0) latD = 0; if (latD > 9) latD = 9;
        int lonD = (int) lonTenths; if (lonD < 0) lonD = 0; if (lonD > 9) lonD = 9;

        return "!W" + latD + lonD + "!";
    }

    // ---- AGL baseline helpers ----

    private static void updateAglBaseline(double altFt, long timeMs) {
        synchronized (sAltLock) {
            // Entries are {time ms, altitude ft}; appended in arrival order, so the oldest sit at
            // the head.
            sAltHist.addLast(new double[] { timeMs, altFt });
            // Entries older than five minutes before the newest fix are dropped from the head.
            long drop = timeMs - AGL_WINDOW_MS;
            while (!sAltHist.isEmpty() && sAltHist.peekFirst()[0] < drop) sAltHist.pollFirst();
        }
    }

    private static double aglFt(double altFt) {
        synchronized (sAltLock) {
            // With no history, AGL reads as 0, which keeps "agl100" mode from pushing.
            if (sAltHist.isEmpty()) return 0.0;
            double min = Double.POSITIVE_INFINITY;
            for (double[] h : sAltHist) if (h[1] < min) min = h[1];
            if (!Double.isFinite(min)) return 0.0;
            return altFt - min;
        }
    }

    // ---- Current location ----

    /**
     * Current Location, fetched reflectively from GPSApplication's last
     * extended fix. Null if none is available.
     */
    private static Location currentLocation() {
        try {
            // GPSApplication.getInstance().getCurrentLocationExtended().getLocation()
            Class<?> aCls = Class.forName("com.calbevex.compassdot.GPSApplication");
            Object app = aCls.getMethod("getInstance").invoke(null);
            if (app == null) return null;
            Method m = null;
            for (Method mm : aCls.getMethods()) {
                if (!mm.getName().equals("getCurrentLocationExtended")) continue;
                // Only the no-argument overload is used.
                if (mm.getParameterTypes().length == 0) { m = mm; break; }
            }
            if (m == null) return null;
            Object ext = m.invoke(app);
            if (ext == null) return null;
            Method g = ext.getClass().getMethod("getLocation");
            Object loc = g.invoke(ext);
            return (loc instanceof Location) ? (Location) loc : null;
        } catch (Throwable t) {
            return null;
        }
    }

    // ---- Device-ID generation ----

    /** Read the stored 6-char device ID, or "ABCDEF" if none is stored. */
    private static String readDeviceId() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(sAppCtx);
        // Every device without a stored ID shares this fallback callsign.
        return p.getString(PREF_DEVICE_ID, "ABCDEF");
    }

    private static void ensureDeviceId(Context ctx) {
        try {
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
            String existing = p.getString(PREF_DEVICE_ID, null);
            // Only a stored six-character value is kept; anything else is regenerated.
            if (existing != null && existing.length() == 6) return;
            String androidId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Without ANDROID_ID the seed is time-based, so the ID differs per generation until it
            // is stored.
            if (androidId == null) androidId = String.valueOf(System.nanoTime());
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] hash = md.digest(androidId.getBytes(StandardCharsets.UTF_8));
            // The first three hash bytes give 24 bits, which always format as exactly six hex
            // digits.
            int v = (hash[0] & 0xFF) << 16 | (hash[1] & 0xFF) << 8 | (hash[2] & 0xFF);
            String hex = String.format(Locale.US, "%06X", v);
            p.edit().putString(PREF_DEVICE_ID, hex).apply();
        } catch (Throwable t) { /* fall back to the default already in readDeviceId */ }
    }

    /** Public accessor so the settings UI can show the generated ID. */
    public static String currentDeviceIdForUi(Context ctx) {
        if (ctx == null) return "";
        try {
            // Generates the ID if it does not exist yet, so the settings screen can show it before
            // broadcasting is enabled.
            ensureDeviceId(ctx);  // generate on demand if never booted this session
            SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(ctx);
            return p.getString(PREF_DEVICE_ID, "");
        } catch (Throwable t) { return ""; }
    }

    // ---- Utilities ----

    private static void closeQuietly(Socket s, PrintWriter out, BufferedReader in) {
        if (out != null) try { out.close(); } catch (Throwable ignored) {}
        if (in  != null) try { in.close();  } catch (Throwable ignored) {}
        if (s   != null) try { s.close();   } catch (Throwable ignored) {}
    }

    private static void postUi(Runnable r) {
        try { new Handler(Looper.getMainLooper()).post(r); } catch (Throwable ignored) {}
    }
}
