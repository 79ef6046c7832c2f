/*
 * Streams live packets from a glidernet APRS server for a map area the user has panned far from
 * their own position, and passes each packet to the tracker's packet parser. A periodic caller
 * invokes observe(), which reads the tracker's own position through cached reflection and the pan
 * point from PanGuard. It then starts or stops one daemon worker thread, or sends the server a new
 * area filter. The overview map must call heartbeat() regularly, or observe() treats the map as
 * hidden and stops the feed. The worker and observe() share the socket, the writer and the filter
 * position through volatile static fields, and stop() clears them.
 */
package com.calbevex.compassdot.horizon;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

/** Panned-area feed. While the overview map is shown and the panned map point is more than
 *  START_KM from my position, open an outbound glidernet OGN APRS TCP connection filtered to
 *  the panned area and feed its packets to OgnTracker.instance.
 *  Stops when the map is no longer shown, when a position is missing, or when the pan point
 *  comes back within STOP_KM of my position. */
public final class PanFeed {
    private PanFeed() {}

    /** glidernet APRS servers, cycled across reconnects. */
    private static final String[] HOSTS = {
        "glidern2.glidernet.org",
        "glidern3.glidernet.org",
        "glidern1.glidernet.org",
    };
    /**
     * Advances on every connection attempt and is read modulo the host count, so attempts 0, 1, 2,
     * 3 use hosts 0, 1, 2, 0.
     */
    private static volatile int hostIdx = 0;

    private static final String CALLSIGN = "SKYC0002";
    private static final int    PORT     = 14580;
    private static final int    RADIUS_KM      = 322;   // filter radius around the pan point
    private static final double START_KM       = 241.0; // pan >150 mi from me -> start
    /**
     * Stopping below 217 km while starting only above 241 km leaves a band between them. With a
     * pan point 230 km away, a stopped feed stays stopped and a running feed keeps running.
     */
    private static final double STOP_KM        = 217.0; // pan <135 mi from me -> stop (hysteresis)
    private static final double REFILTER_MOVE_KM = 10.0;
    /** The overview map counts as shown while its last heartbeat is younger than this. */
    private static final long   HEARTBEAT_TTL_MS = 12000L;

    private static volatile long lastHeartbeatMs = 0;
    public static void heartbeat() { lastHeartbeatMs = System.currentTimeMillis(); }

    private static volatile Thread     worker = null;
    private static volatile Socket     sock   = null;
    private static volatile PrintWriter out   = null;
    private static volatile double feedLat = Double.NaN, feedLon = Double.NaN;
    private static volatile double lastFilterLat = Double.NaN, lastFilterLon = Double.NaN;

    public static volatile long   pkts = 0, lastPktMs = 0, lastStartMs = 0, lastStopMs = 0;
    public static volatile String lastErr = "(idle)";
    public static volatile String state   = "off";

    public static boolean isActive() { Thread t = worker; return t != null && t.isAlive(); }

    // ---- reflection cache -------------------------------------------------
    private static Field  fInst, fMyLat, fMyLon;
    private static Method mParse;
    private static void ensureReflect() throws Exception {
        // The lookup runs once, and later calls reuse the cached Field and Method objects.
        if (fInst != null) return;
        Class<?> c = Class.forName("com.calbevex.compassdot.horizon.OgnTracker");
        fInst = c.getDeclaredField("instance"); fInst.setAccessible(true);
        fMyLat = c.getDeclaredField("myLat");   fMyLat.setAccessible(true);
        fMyLon = c.getDeclaredField("myLon");   fMyLon.setAccessible(true);
        mParse = c.getDeclaredMethod("parsePacket", String.class); mParse.setAccessible(true);
    }
    private static double haversineKm(double lat1, double lon1, double lat2, double lon2) {
        // Uses 6371 km as the earth radius, so the result is a great-circle distance in
        // kilometres.
        double R = 6371.0, dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat/2)*Math.sin(dLat/2)
                 + Math.cos(Math.toRadians(lat1))*Math.cos(Math.toRadians(lat2))
                 * Math.sin(dLon/2)*Math.sin(dLon/2);
        return R * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Polled periodically. Enforces the gate (map shown + pan and own position known) plus
     *  distance hysteresis and re-filtering, both start & stop. */
    public static void observe() {
        try {
            ensureReflect();
            Object inst = fInst.get(null);
            // Without a tracker instance there is neither a position nor a parser, so a running
            // feed is stopped.
            if (inst == null) { if (isActive()) stop("no-tracker"); return; }
            double myLat = fMyLat.getDouble(inst), myLon = fMyLon.getDouble(inst);
            double panLat = PanGuard.stickyOverrideLat(), panLon = PanGuard.stickyOverrideLon();
            boolean overviewFocused = (System.currentTimeMillis() - lastHeartbeatMs) < HEARTBEAT_TTL_MS;
            boolean havePan  = !Double.isNaN(panLat) && !Double.isNaN(panLon)
                            && !(panLat == 0 && panLon == 0);
            boolean haveMine = !Double.isNaN(myLat) && !Double.isNaN(myLon)
                            && !(myLat == 0 && myLon == 0);
            // Both gates are checked before any distance is computed. Failing either one only
            // stops a running feed and never starts one.
            if (!overviewFocused) { if (isActive()) stop("map-not-shown"); return; }
            if (!havePan || !haveMine) { if (isActive()) stop("no-pan-or-my"); return; }
            double dDeviceKm = haversineKm(myLat, myLon, panLat, panLon);
            if (!isActive()) {
                if (dDeviceKm > START_KM) { start(panLat, panLon); }
            } else {
                if (dDeviceKm < STOP_KM) { stop("pan-back-near-device"); return; }
                // Keeps the latest pan point, so a reconnect logs in with the current area and not
                // the one the feed started with.
                feedLat = panLat; feedLon = panLon;
                // NaN means no filter has reached the server yet. Infinity then forces a refilter,
                // which returns early while the writer is still null and so is retried on the next
                // poll.
                double moved = Double.isNaN(lastFilterLat) ? Double.POSITIVE_INFINITY
                                : haversineKm(lastFilterLat, lastFilterLon, panLat, panLon);
                if (moved > REFILTER_MOVE_KM) sendRefilter(panLat, panLon);
            }
        } catch (Throwable t) {
            lastErr = "observe:" + t.getClass().getSimpleName() + ":" + t.getMessage();
        }
    }

    private static synchronized void start(double lat, double lon) {
        if (isActive()) return;
        feedLat = lat; feedLon = lon;
        // The worker sets these after its login line, which also carries the filter.
        lastFilterLat = Double.NaN; lastFilterLon = Double.NaN;
        pkts = 0; lastStartMs = System.currentTimeMillis();
        state = "starting"; lastErr = "starting";
        Thread t = new Thread(WORKER, "PanFeed");
        t.setDaemon(true); worker = t;
        try { t.start(); } catch (Throwable th) { worker = null; state = "off"; lastErr = "thread:" + th; }
    }

    private static synchronized void stop(String why) {
        // Clearing worker is the signal that ends both loops in the worker, because they run only
        // while worker is their own thread.
        Thread t = worker; worker = null; lastStopMs = System.currentTimeMillis();
        state = "off"; lastErr = "stop:" + why;
        // Closing the socket unblocks a readLine that is waiting on the server, which an interrupt
        // alone does not do.
        try { if (sock != null) sock.close(); } catch (Throwable ignore) {}
        sock = null; out = null;
        // The interrupt wakes the worker from its backoff sleep, and the worker then exits.
        if (t != null) t.interrupt();
    }

    private static synchronized void sendRefilter(double lat, double lon) {
        try {
            PrintWriter o = out;
            if (o == null) return;
            // Produces a line such as "#filter r/47.5000/8.2500/322", a circle of RADIUS_KM around
            // the point.
            String f = String.format(Locale.US, "#filter r/%.4f/%.4f/%d", lat, lon, RADIUS_KM);
            o.println(f); o.flush();
            // The filter position is recorded only after a successful send, so the movement check
            // in observe() measures from the last filter the server received.
            lastFilterLat = lat; lastFilterLon = lon;
        } catch (Throwable t) { lastErr = "refilter:" + t.getClass().getSimpleName(); }
    }

    private static final Runnable WORKER = new Runnable() {
        public void run() {
            // After a failure the delay doubles from 2 s to 4, 8, 16 and 32 s, then stays at 60 s.
            // A successful login resets it to 2 s.
            long backoff = 2000;
            while (worker == Thread.currentThread()) {
                String host = HOSTS[hostIdx % HOSTS.length];
                hostIdx++;
                Socket s = null;
                try {
                    state = "connecting:" + host;
                    s = new Socket();
                    s.connect(new InetSocketAddress(host, PORT), 15000);
                    // If nothing arrives for 60 s, the read throws. The catch records the error
                    // and the loop reconnects to the next host.
                    s.setSoTimeout(60000);
                    sock = s;
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "US-ASCII"));
                    PrintWriter wr = new PrintWriter(s.getOutputStream(), false);
                    out = wr;
                    // Takes a snapshot, so the login line and lastFilterLat/Lon describe the same
                    // point even if observe() updates feedLat/feedLon meanwhile.
                    double lat, lon; lat = feedLat; lon = feedLon;
                    String login = String.format(Locale.US,
                        "user %s pass -1 vers SkyCoach 1.0 filter r/%.4f/%.4f/%d",
                        CALLSIGN, lat, lon, RADIUS_KM);
                    wr.println(login); wr.flush();
                    lastFilterLat = lat; lastFilterLon = lon;
                    state = "streaming:" + host; backoff = 2000;
                    while (worker == Thread.currentThread()) {
                        String ln = in.readLine();
                        // A null line means the server closed the stream. The finally block then
                        // closes the socket, and the outer loop backs off and reconnects.
                        if (ln == null) break;
                        // server comment / keepalive lines start with '#'
                        if (ln.length() == 0 || ln.charAt(0) == '#') continue;
                        try {
                            Object inst = fInst.get(null);
                            if (inst != null) {
                                // The packet count rises only when a tracker exists and
                                // parsePacket returns without throwing. A failure on one line
                                // drops only that line.
                                mParse.invoke(inst, ln);
                                pkts++; lastPktMs = System.currentTimeMillis();
                            }
                        } catch (Throwable pt) { /* skip */ }
                    }
                } catch (Throwable t) {
                    lastErr = host + ":" + t.getClass().getSimpleName() + ":" + t.getMessage();
                } finally {
                    try { if (s != null) s.close(); } catch (Throwable ig) {}
                    sock = null; out = null;
                }
                // The stop check comes before sleeping, so a stopped feed exits at once instead of
                // waiting out the backoff.
                if (worker != Thread.currentThread()) break;
                state = "backoff:" + (backoff / 1000) + "s";
                try { Thread.sleep(backoff); } catch (InterruptedException e) { break; }
                backoff = Math.min(backoff * 2, 60000);
            }
            state = "off";
        }
    };
}
