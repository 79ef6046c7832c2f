package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * OGN (Open Glider Network) APRS-IS client. One worker per {@link #HOST_POOL}
 * entry keeps its own TCP connection on port 14580, logged in with an
 * {@code r/<lat>/<lon>} filter plus the suffix built by
 * {@link OgnFilterSuffix}; all workers feed one shared glider map.
 *
 * <p>The read loop is line-delimited: {@code #} lines are server comments
 * (used for the banner IP, server name and bad-server detection), others are
 * parsed into {@link OgnGlider}.
 *
 * <p>Each worker runs on its own daemon thread with a 60s read timeout and
 * reconnects with exponential backoff; a watchdog forces a reconnect when
 * no packet has arrived for 2 minutes.
 *
 * <p>Shared across the app via {@link #getInstance(Context)}. Stale gliders
 * (last update more than an hour ago) are pruned during the read loop.
 */
public final class OgnTracker {

    private static final String TAG = "OgnTracker";

    /** Hosts to connect to; one worker per entry. */
    private static final String[] HOST_POOL = {
            "glidern1.glidernet.org",
            "glidern2.glidernet.org",
            "glidern3.glidernet.org"
    };
    /** Banner of a server we don't want to stay connected to. */
    private static final Pattern BAD_SERVER_RE = Pattern.compile(
            "\\bGLIDERN5\\b"
    );
    /**
     * Group 1 is the dotted IP without its port, which is what the DNS fallback reconnects to.
     */
    private static final Pattern BANNER_IP_RE = Pattern.compile(
            "\\b(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}):\\d+"
    );
    /** APRS-IS server name as it appears in the banner, e.g. "GLIDERN12".
     *  Used to log which server we landed on each connect. */
    private static final Pattern SERVER_NAME_RE = Pattern.compile(
            "\\b(GLIDERN\\d+)\\b"
    );

    private static final int PORT = 14580;
    /** Blocking socket read timeout. On timeout the worker reconnects. */
    private static final int SOCKET_TIMEOUT_MS = 60_000;
    private static final String CALLSIGN =
            "SKYC0001";
    private static final int FILTER_KM = 2500;
    /** Distance the filter centre must move before a worker re-sends its filter. */
    private static final int REFILTER_KM = 10;
    /** Minimum interval between stale-glider prunes. */
    private static final long PRUNE_INTERVAL_MS = 30_000L;
    /** OGN positions arriving this soon after a FLARM fix for the same glider are dropped. */
    public static final long FLARM_AUTHORITY_MS = 8000L;

    private static volatile OgnTracker instance;
    public static synchronized OgnTracker getInstance(Context ctx) {
        // The application context is kept so the singleton never holds an Activity.
        if (instance == null) instance = new OgnTracker(ctx.getApplicationContext());
        return instance;
    }

    public final Context appCtx;

    private final ConcurrentHashMap<String, OgnGlider> gliders = new ConcurrentHashMap<>();
    private final OgnDeviceDB ddb;

    private volatile boolean running = false;
    private final ArrayList<Worker> workers = new ArrayList<Worker>();

    /** Shared across workers — position may update, all workers re-filter. */
    private volatile double myLat = Double.NaN;
    private volatile double myLon = Double.NaN;
    private volatile double filterLat = Double.NaN;
    private volatile double filterLon = Double.NaN;
    /** Pan-driven centre override. When set (non‑NaN), every user/refilter
     *  command emits {@code r/<overrideLat>/<overrideLon>} instead of
     *  {@code r/<myLat>/<myLon>}. Set via {@link #setRadarOverrideCenter}
     *  and cleared back to NaN via {@link #clearRadarOverrideCenter}. */
    private volatile double overrideLat = Double.NaN;
    private volatile double overrideLon = Double.NaN;
    private long lastPruneMs = 0L;

    /** Stats for HUD / debug. */
    public volatile long packetsReceived = 0;
    public volatile long lastPacketMs = 0;
    public volatile long lastConnectMs = 0;
    public volatile String lastError = "";
    public volatile String lastServerMsg = "";
    /** Last known IP (cached from the APRS-IS banner). Used as a fallback
     *  when DNS for the host can't be resolved. */
    public volatile String lastKnownIp = "";
    public volatile long lastConnectAttemptMs = 0;
    public volatile int dnsFailures = 0;
    public volatile int watchdogTrips = 0;
    /** Comma-joined list of all worker hosts, for the diagnostic dump.
     *  lastServerMsg remains the most recent banner. */
    public volatile String currentHost = "";
    public volatile String currentServerName = "";
    /** Counts how many times any worker landed on GLIDERN5 and was bounced. */
    public volatile int badServerSwitches = 0;
    /** Last filter command sent by any worker. */
    public volatile String lastFilterCmd = "";

    /** Per-source live counters for diagnostics: the raw feed rate before
     *  any filter. Map key is the packet's source callsign (e.g. "FLRFC8A4D",
     *  "ICA3B25"); value is {count, lastSeenMs}. */
    private final java.util.concurrent.ConcurrentHashMap<String, long[]>
            sourceCounts = new java.util.concurrent.ConcurrentHashMap<>();

    /** Lifetime count of lines whose outer shape looked glider-like but
     *  didn't match {@link #PKT}. {@code parseSuccesses} bumps each time
     *  a glider id did resolve; together the two give the parse-rate.
     *  The failing lines themselves are kept in {@link #recentUnparsed}
     *  (last N lines) so the dump shows actual strings. */
    public volatile long parseFailures = 0;
    public volatile long parseSuccesses = 0;
    private static final int RING_MAX = 12;
    private final java.util.concurrent.ConcurrentLinkedDeque<String>
            recentUnparsed = new java.util.concurrent.ConcurrentLinkedDeque<>();
    private final java.util.concurrent.ConcurrentLinkedDeque<String>
            recentParsed = new java.util.concurrent.ConcurrentLinkedDeque<>();

    private OgnTracker(Context ctx) {
        this.appCtx = ctx;
        this.ddb = OgnDeviceDB.getInstance(ctx);
        OgnRenameStore.ensureLoaded(ctx);
    }

    // --------------------------------------------------------------------
    // Pan-driven centre override helpers.
    // --------------------------------------------------------------------

    /** Latitude to use in telnet filter commands. Returns the pan override
     *  if the radar UI has set one, otherwise the player's real position.
     *  NaN if neither is known yet. */
    private double effLat() {
        // Only overrideLat is tested. Both override fields are always set together by
        // setRadarOverrideCenter.
        return !Double.isNaN(overrideLat) ? overrideLat : myLat;
    }
    /** Longitude to use in telnet filter commands. See {@link #effLat()}. */
    private double effLon() {
        return !Double.isNaN(overrideLon) ? overrideLon : myLon;
    }

    public double getOverrideLat() { return overrideLat; }
    public double getOverrideLon() { return overrideLon; }

    /** Update the pan-driven centre override. Set to NaN to drop the
     *  override and revert to the player's GPS position. While running,
     *  every worker is asked to re-filter right away. */
    public void setRadarOverrideCenter(double lat, double lon) {
        overrideLat = lat;
        overrideLon = lon;
        // While stopped there are no workers to notify. The next login picks up the override.
        if (running) for (Worker w : workers) {
            try { w.maybeRefilter(); } catch (Throwable ignored) {}
        }
    }

    /** Clear the pan override so filter commands fall back to the real GPS
     *  position. */
    public void clearRadarOverrideCenter() {
        setRadarOverrideCenter(Double.NaN, Double.NaN);
    }

    /** Called from every worker's packet-parse path. The map's long[] is
     *  updated under the object lock so concurrent workers don't lose
     *  increments. */
    private void noteSource(String source) {
        if (source == null || source.length() == 0) return;
        final long nowMs = System.currentTimeMillis();
        long[] c = sourceCounts.get(source);
        if (c == null) {
            c = new long[]{1, nowMs};
            // First sighting stores a count of 1 directly. If another worker inserted the same key
            // in the meantime, putIfAbsent returns that worker's array, and this call falls
            // through to increment it so no hit is lost.
            long[] prev = sourceCounts.putIfAbsent(source, c);
            if (prev != null) c = prev;
            else return;
        }
        // The array is shared by every worker that sees this source, so count and timestamp change
        // together under its own monitor.
        synchronized (c) { c[0]++; c[1] = nowMs; }
    }

    /** Unique sources ever seen this session. */
    public int totalUniqueSources() { return sourceCounts.size(); }

    /** Top-N sources by packet count, formatted for HUD. Each entry is a
     *  static-format string the caller embeds directly — "ANRA27    14x  3s ago". */
    public List<String> topSources(int topN) {
        final java.util.ArrayList<java.util.Map.Entry<String, long[]>> entries =
                new java.util.ArrayList<>(sourceCounts.entrySet());
        java.util.Collections.sort(entries, new java.util.Comparator<java.util.Map.Entry<String, long[]>>() {
            @Override public int compare(java.util.Map.Entry<String, long[]> a,
                                         java.util.Map.Entry<String, long[]> b) {
                // Most packets first; ties broken by most recent.
                long an = a.getValue()[0], bn = b.getValue()[0];
                if (an != bn) return Long.compare(bn, an);
                return Long.compare(b.getValue()[1], a.getValue()[1]);
            }
        });
        long now = System.currentTimeMillis();
        java.util.ArrayList<String> out = new java.util.ArrayList<>(Math.min(topN, entries.size()));
        // The loop stops at the smaller of topN and the number of sources. A topN of 0 or less
        // gives an empty list.
        for (int i = 0; i < topN && i < entries.size(); i++) {
            java.util.Map.Entry<String, long[]> e = entries.get(i);
            // Age is in whole seconds, truncated toward zero.
            long ageS = (now - e.getValue()[1]) / 1000L;
            out.add(String.format(java.util.Locale.US,
                    "%-12s %4dx  %4ds ago", e.getKey(), e.getValue()[0], ageS));
        }
        return out;
    }

    /** For a given 6-char hex id, report how many packets of each prefixed
     *  source form we've received this session and when, or
     *  "(no ... seen this session)" if none. Probes the ICA, FLR, OGN, FNO
     *  and RND prefixes.
     *
     *  Intended for the in-app "look up this ship" diagnostic, so a user
     *  whose glider isn't showing on radar can see whether it reached the
     *  feed at all. */
    public String hitsFor6Hex(String hex6) {
        if (hex6 == null) return "";
        // Keys use uppercase hex, so lowercase input is normalised first.
        hex6 = hex6.toUpperCase();
        // source-map keys are the raw source callsigns, so the same hex id
        // can appear under several prefixes.
        StringBuilder sb = new StringBuilder();
        long now = System.currentTimeMillis();
        String[] prefixes = {"ICA", "FLR", "OGN", "FNO", "RND"};
        boolean any = false;
        for (int i = 0; i < prefixes.length; i++) {
            String key = prefixes[i] + hex6;
            long[] c = sourceCounts.get(key);
            if (c == null) continue;
            if (sb.length() > 0) sb.append(' ');
            long ageS = (now - c[1]) / 1000L;
            sb.append(prefixes[i]).append(hex6).append('=').append(c[0])
              .append(" (").append(ageS).append("s ago)");
            any = true;
        }
        if (!any) return "(no " + hex6 + " seen this session)";
        return sb.toString();
    }

    /** Last N lines that looked glider-like (contain '>' and '/A=') but
     *  didn't parse. Newest last. Empty if all packets parsed or before any
     *  traffic. */
    public List<String> snapshotUnparsed() {
        return new ArrayList<String>(recentUnparsed);
    }

    public List<String> snapshotParsed() {
        return new ArrayList<String>(recentParsed);
    }

    private void noteUnparsed(String line) {
        if (line == null) return;
        // Stored lines are capped at 240 characters plus an ellipsis.
        String cut = line.length() > 240 ? line.substring(0, 240) + "…" : line;
        recentUnparsed.addLast(cut);
        // The ring keeps the newest RING_MAX (12) lines, newest last.
        while (recentUnparsed.size() > RING_MAX) {
            recentUnparsed.pollFirst();
        }
    }

    private void noteParsed(String source, String publicId) {
        String summary = source + " → " + publicId;
        recentParsed.addLast(summary);
        while (recentParsed.size() > RING_MAX) {
            recentParsed.pollFirst();
        }
    }

    /** Forcibly drop every worker's socket so its read loop exits and the
     *  worker reconnects after its backoff sleep, instead of waiting for the
     *  read timeout on a dead connection. */
    public void forceReconnect() {
        for (Worker w : workers) w.forceReconnect();
    }

    // --------------------------------------------------------------------
    // Lifecycle
    // --------------------------------------------------------------------

    /** Start streaming from OGN. Safe to call repeatedly — subsequent calls
     *  just update the home-position; the existing workers keep connecting.
     *  Spawns one worker per HOST_POOL entry on first call. */
    public synchronized void start(double homeLat, double homeLon) {
        // While the sim lock is on, the passed position is ignored in favour of the pinned one.
        if (simLock) { homeLat = simLat; homeLon = simLon; }
        this.myLat = homeLat;
        this.myLon = homeLon;
        // A repeat call only moves the centre. Workers and the watchdog are spawned only once per
        // running period.
        if (running) {
            maybeRefilter();
            return;
        }
        running = true;

        // Spawn one Worker per pool host. Each opens its own TCP connection,
        // sends its own filter, and drains its own read loop. They share our
        // gliders map and position.
        StringBuilder hostsLog = new StringBuilder();
        for (String h : HOST_POOL) {
            Worker w = new Worker(h);
            workers.add(w);
            Thread t = new Thread(w, "OgnTracker-" + h);
            t.setDaemon(true);
            w.thread = t;
            t.start();
            if (hostsLog.length() > 0) hostsLog.append(',');
            hostsLog.append(h);
        }
        currentHost = hostsLog.toString();

        // Watchdog thread — if no packet has been received in the last
        // 2 minutes, force a reconnect on all sockets (they're likely in a
        // dead half-open state). SO_TIMEOUT normally kills stale sockets at
        // 60s per worker; this adds "all workers quiet for 2min" as a
        // safety net.
        Thread dog = new Thread(new Runnable() {
            @Override public void run() {
                long lastTrip = 0L;
                while (running) {
                    // Checks every 15s. An interrupt ends the watchdog, and so does running
                    // turning false.
                    try { Thread.sleep(15_000L); } catch (InterruptedException e) { return; }
                    long now = System.currentTimeMillis();
                    // Until the first packet arrives there is nothing to compare, so a fresh start
                    // never trips.
                    if (lastPacketMs == 0) continue;   // haven't seen one yet
                    if (now - lastPacketMs < 2 * 60_000L) continue;
                    // After a trip, at least 30s must pass before another, giving reconnects time
                    // to deliver.
                    if (now - lastTrip < 30_000L) continue; // rate limit
                    Log.w(TAG, "watchdog: no packet in " +
                            ((now - lastPacketMs) / 1000) + "s — forcing reconnect");
                    watchdogTrips++;
                    forceReconnect();
                    lastTrip = now;
                }
            }
        }, "OgnWatchdog");
        dog.setDaemon(true);
        dog.start();
        Log.i(TAG, "started @ " + homeLat + "," + homeLon);
    }

    /** When set, every {@link #updateMyPosition} / {@link #start} call
     *  is pinned to the sim position instead of the passed one. */
    private volatile boolean simLock = false;
    private volatile double simLat = Double.NaN;
    private volatile double simLon = Double.NaN;

    /** Dev-mode override: pin every position update to {@code (lat, lon)},
     *  restart at that position and reconnect all workers. */
    public void setSimulatedLocation(double lat, double lon) {
        simLock = true;
        simLat = lat;
        simLon = lon;
        start(lat, lon);
        // The workers drop their current filter connection and log in again at the pinned
        // position.
        forceReconnect();
    }

    /** Undo {@link #setSimulatedLocation}; releases the lock so real GPS
     *  fixes get applied again. If {@code realLat} is not NaN, restarts at
     *  the given position and reconnects; pass NaN to leave the
     *  previously-stored position intact. */
    public void clearSimulatedLocation(double realLat, double realLon) {
        simLock = false;
        simLat = Double.NaN;
        simLon = Double.NaN;
        // A NaN latitude leaves myLat and myLon as they were, so the old position is kept.
        if (!Double.isNaN(realLat)) {
            start(realLat, realLon);
            forceReconnect();
        }
    }

    public boolean isSimulated() { return simLock; }
    public double getSimLat() { return simLat; }
    public double getSimLon() { return simLon; }

    public synchronized void stop() {
        running = false;
        // Close sockets so blocking reads unwind, then interrupt + join.
        for (Worker w : workers) {
            // Closing the socket unblocks readLine. The interrupt covers a worker sleeping in
            // backoff.
            w.forceReconnect();
            Thread t = w.thread;
            if (t != null) {
                t.interrupt();
                // Each join waits at most 500ms, so stop() returns even if a worker is still
                // unwinding.
                try { t.join(500); } catch (InterruptedException ignored) {}
            }
        }
        // Clearing the list lets a later start() spawn a fresh set of workers.
        workers.clear();
        Log.i(TAG, "stopped");
    }

    /** Update the device's position. While running, every worker whose last
     *  filter centre is more than {@link #REFILTER_KM} away re-sends its
     *  filter. */
    public void updateMyPosition(double lat, double lon) {
        if (simLock) { lat = simLat; lon = simLon; }
        this.myLat = lat;
        this.myLon = lon;
        // The refilter runs only when the new centre is more than REFILTER_KM from each worker's
        // last sent one.
        if (running) maybeRefilter();
    }

    /** Returns a snapshot copy of the live gliders map. */
    public ArrayList<OgnGlider> snapshot() {
        return new ArrayList<OgnGlider>(gliders.values());
    }

    /** Lookup-or-create. Returns the existing glider if already tracked,
     *  otherwise inserts a fresh entry with `id` and returns it. Callers
     *  should mutate fields under the glider's monitor to avoid torn reads
     *  from the live parse loop. */
    public OgnGlider getOrCreateGlider(String id) {
        if (id == null) return null;
        OgnGlider g = gliders.get(id);
        if (g != null) return g;
        g = new OgnGlider();
        g.id = id;
        g.firstSeenMs = System.currentTimeMillis();
        g.cn = "";
        g.reg = "";
        g.model = "";
        // If two callers race, both get the same object.
        OgnGlider prev = gliders.putIfAbsent(id, g);
        return prev != null ? prev : g;
    }

    /** Bump lastPacketMs without going through parsePacket, so traffic fed
     *  in from elsewhere keeps the watchdog from tripping. */
    public void notePacketReceived() { lastPacketMs = System.currentTimeMillis(); }

    // --------------------------------------------------------------------
    // Internal — per-host Worker
    // --------------------------------------------------------------------

    /** A Worker owns one socket to one host on one daemon thread. Each
     *  Worker has its own filter (which is per-login on APRS-IS), its own
     *  reconnect loop and its own stats, so the diagnostic HUD can show one
     *  row per worker. */
    private final class Worker implements Runnable {
        final String host;
        volatile Thread thread;
        volatile Socket  sock;
        volatile PrintWriter out;
        volatile String serverName = "";
        volatile long lastPacketMs = 0;
        volatile long lastConnectMs = 0;
        volatile long lastConnectAttemptMs = 0;
        volatile long packets = 0;
        volatile int badServerSwitches = 0;
        volatile String lastServerMsg = "";
        volatile String lastError = "";
        /** Position we used for our last sent filter. Worker re-filters when
         *  the effective position diverges from this by >10 km. */
        volatile double filterLat = Double.NaN;
        volatile double filterLon = Double.NaN;
        /** Cached IP for `host` from the APRS-IS banner. When DNS
         *  resolution fails we fall back to this. */
        volatile String lastKnownIp = "";
        volatile int dnsFailures = 0;

        Worker(String host) { this.host = host; }

        @Override public void run() {
            long backoff = 2_000L;
            while (running) {
                // Snapshot of this worker's packet time before connecting, so the backoff decision
                // below can tell whether this session delivered anything.
                final long lastSeenBefore = lastPacketMs;
                try {
                    connectAndStream();
                } catch (Throwable t) {
                    lastError = t.toString();
                    OgnTracker.this.lastError = host + ": " + t;
                    Log.w(TAG, host + " stream ended: " + t);
                } finally {
                    forceReconnect();
                }
                // Reset backoff only when the worker actually delivered a
                // packet before it dropped. Otherwise keep escalating so a
                // host we can't actually land on settles into ~60s retries.
                if (lastPacketMs > lastSeenBefore) backoff = 2_000L;
                else backoff = Math.min(backoff * 2, 60_000L);
                if (!running) return;
                try { Thread.sleep(backoff); } catch (InterruptedException ie) { return; }
            }
        }

        /** Force the socket shut so the read loop exits and we reconnect. */
        void forceReconnect() {
            try { Socket s = sock; if (s != null) s.close(); } catch (Throwable ignored) {}
        }

        /** Re-issue the filter command if the effective position has moved
         *  more than {@link #REFILTER_KM}. No-op if we're already close
         *  enough to the last-filter centre. */
        void maybeRefilter() {
            // Only the login line in connectAndStream sets filterLat, so nothing is re-sent before
            // this worker has logged in at least once.
            if (Double.isNaN(filterLat)) return; // never sent one yet
            double eLat = effLat(), eLon = effLon();
            if (Double.isNaN(eLat)) return;
            // For example, a pan of 0.1° of latitude is about 11 km, which exceeds REFILTER_KM and
            // re-sends the filter.
            double fromFilter = haversineKm(filterLat, filterLon, eLat, eLon);
            if (fromFilter > REFILTER_KM) sendFilter();
        }

        void sendFilter() {
            PrintWriter w = out;
            if (w == null) return;
            double eLat = effLat(), eLon = effLon();
            if (Double.isNaN(eLat)) return;
            // The centre is recorded before sending, so repeated position updates within 10 km of
            // it do not re-send.
            filterLat = eLat;
            filterLon = eLon;
            OgnTracker.this.filterLat = eLat; OgnTracker.this.filterLon = eLon;
            // Mid-session the filter goes out as a "#"-prefixed command. At login it is appended
            // to the user line without the "#".
            String cmd = "#filter r/"
                    + String.format(Locale.US, "%.4f", eLat)
                    + "/"
                    + String.format(Locale.US, "%.4f", eLon)
                    + OgnFilterSuffix.build(appCtx);
            w.println(cmd);
            w.flush();
            OgnTracker.this.lastFilterCmd = cmd;
            Log.i(TAG, host + " sent " + cmd);
        }

        private void rememberBannerIp(String banner) {
            if (banner == null) return;
            Matcher m = BANNER_IP_RE.matcher(banner);
            if (m.find()) {
                String ip = m.group(1);
                if (!ip.equals(lastKnownIp)) {
                    lastKnownIp = ip;
                    OgnTracker.this.lastKnownIp = ip;
                    Log.i(TAG, host + " cached ip = " + ip);
                }
            }
        }

        private Socket openSocketWithFallback() throws Exception {
            try {
                Socket s = new Socket();
                // The connect attempt waits at most 15s, separate from the 60s read timeout.
                s.connect(new InetSocketAddress(host, PORT), 15_000);
                return s;
            } catch (UnknownHostException dns) {
                dnsFailures++;
                OgnTracker.this.dnsFailures = dnsFailures;
                // The fallback is only possible after an earlier session on this worker cached a
                // banner IP. Otherwise the DNS error propagates to run().
                if (lastKnownIp != null && lastKnownIp.length() > 0) {
                    Log.w(TAG, "DNS for " + host + " failed (" + dns + ") — falling back to cached ip " + lastKnownIp);
                    Socket s = new Socket();
                    s.connect(new InetSocketAddress(InetAddress.getByName(lastKnownIp), PORT), 15_000);
                    return s;
                }
                throw dns;
            }
        }

        private void connectAndStream() throws Exception {
            double eLat = effLat(), eLon = effLon();
            // Without any position no filter can be built. The 2s sleep plus backoff avoids a busy
            // loop.
            if (Double.isNaN(eLat)) {
                // No position yet — sit and wait; the backoff loop will
                // re-enter once we get a fix.
                try { Thread.sleep(2_000L); } catch (InterruptedException ignored) {}
                return;
            }
            serverName = "";
            Log.i(TAG, host + " connecting :" + PORT);
            lastConnectAttemptMs = System.currentTimeMillis();
            OgnTracker.this.lastConnectAttemptMs = lastConnectAttemptMs;
            Socket s = openSocketWithFallback();
            sock = s;
            s.setSoTimeout(SOCKET_TIMEOUT_MS);
            s.setKeepAlive(true);
            // Autoflush is off, so every println here and in sendFilter needs an explicit flush.
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), "UTF-8"), false);
            BufferedReader rd = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));

            String filter = "filter r/"
                    + String.format(Locale.US, "%.4f", eLat)
                    + "/"
                    + String.format(Locale.US, "%.4f", eLon)
                    + OgnFilterSuffix.build(appCtx);
            out.println("user " + CALLSIGN + " pass -1 vers SkyCoach 1.0 " + filter);
            out.flush();
            // Recording the login centre here is what enables maybeRefilter for this connection.
            filterLat = eLat; filterLon = eLon;
            OgnTracker.this.filterLat = eLat; OgnTracker.this.filterLon = eLon;
            OgnTracker.this.lastFilterCmd = filter;
            lastConnectMs = System.currentTimeMillis();
            OgnTracker.this.lastConnectMs = lastConnectMs;

            String line;
            // readLine returns null when the server or forceReconnect closes the socket. A 60s
            // silence throws SocketTimeoutException, which run() catches before backing off and
            // reconnecting.
            while (running && (line = rd.readLine()) != null) {
                if (line.length() == 0) continue;
                if (line.charAt(0) == '#') {
                    // The stored banner is cut to 80 characters and trimmed. The full line is
                    // still used for IP and name matching.
                    lastServerMsg = line.length() > 80 ? line.substring(0, 80) : line;
                    lastServerMsg = lastServerMsg.trim();
                    OgnTracker.this.lastServerMsg = host + ": " + lastServerMsg;
                    rememberBannerIp(line);
                    // Real conversation established → reset DNS failure streak.
                    dnsFailures = 0;
                    OgnTracker.this.dnsFailures = 0;
                    // Catch "you landed on GLIDERN5" early: record it, log, and
                    // bail out of this connection so the reconnect loop can
                    // try again instead of waiting for the read timeout.
                    Matcher sn = SERVER_NAME_RE.matcher(line);
                    if (sn.find()) {
                        serverName = sn.group(1);
                        OgnTracker.this.currentServerName = serverName;
                    }
                    // Checked after the server name is captured, so the log and HUD show which
                    // server was rejected. Returning leads to the normal backoff, not an immediate
                    // retry.
                    if (BAD_SERVER_RE.matcher(line).find()) {
                        badServerSwitches++;
                        OgnTracker.this.badServerSwitches++;
                        Log.w(TAG, host + " landed on bad server "
                                + serverName + " — closing socket");
                        try { sock.close(); } catch (Throwable ignored) {}
                        return;
                    }
                    Log.i(TAG, host + " srv: " + lastServerMsg);
                    continue;
                }
                // A parse exception is logged only. The line still counts as a packet and
                // refreshes lastPacketMs, which keeps the watchdog quiet.
                try { parsePacket(line); }
                catch (Throwable t) {
                    Log.v(TAG, "parse fail: " + t + " line=" + line);
                }
                packets++;
                lastPacketMs = System.currentTimeMillis();
                long now = lastPacketMs;
                // Pruning runs at most once per PRUNE_INTERVAL_MS, and the shared lastPruneMs
                // throttles all workers together.
                if (now - lastPruneMs > PRUNE_INTERVAL_MS) {
                    pruneStale(now);
                    lastPruneMs = now;
                }
            }
        }
    }

    /** Compact list of what each worker is doing, formatted for the
     *  diagnostic HUD. One line per worker:
     *  {@code host serverName pkts=N last=Xs conn=Ys bnc=Z}. */
    public List<String> workerStatusLines() {
        long now = System.currentTimeMillis();
        ArrayList<String> out = new ArrayList<String>(workers.size());
        for (Worker w : workers) {
            // -1 means this worker has never received a packet or connected.
            long lastPktAgeSec = (w.lastPacketMs > 0)
                    ? (now - w.lastPacketMs) / 1000 : -1;
            long connAgeSec = (w.lastConnectMs > 0)
                    ? (now - w.lastConnectMs) / 1000 : -1;
            String sn = w.serverName.isEmpty() ? "?" : w.serverName;
            // For example, "glidern1.glidernet.org" becomes "glidern1".
            String hostShort = w.host.startsWith("glidern")
                    ? w.host.substring(0, w.host.indexOf('.')) : w.host;
            String base = String.format(Locale.US, "%-9s %-9s pkts=%-5d last=%4ds conn=%4ds bnc=%d",
                    hostShort, sn, w.packets, lastPktAgeSec, connAgeSec, w.badServerSwitches);
            if (!w.lastError.isEmpty()) {
                String err = "  ERR=" + w.lastError;
                // Error text is capped at 80 characters plus an ellipsis to keep one line per
                // worker.
                if (err.length() > 80) err = err.substring(0, 80) + "…";
                base = base + err;
            }
            out.add(base);
        }
        return out;
    }

    // --------------------------------------------------------------------
    // Internal — packet parsing
    // --------------------------------------------------------------------
    //
    // OGN APRS packets look like:
    //   FLRDDA1A8>APRS,qAS,LFMB:/141522h4340.83N/00721.13E'186/128/A=002299 !W30! id06DDA1A8 -1200fpm +0.5rot FL040.00 ...
    // Fields: callsign>path: + optional timestamp (suffix h, z or '/')
    // + lat + lon + symbol + course + speed + alt + tail.
    // The timestamp marker is optional and both hemispheres of each
    // coordinate are captured directly.
    private static final Pattern PKT = Pattern.compile(
            // call      >dest,path,...:/
            "^([A-Z0-9-]+)>[A-Z0-9-]+,[^:]*:[/!=@]"               // source prefix + sym table / ! = @
            // optional 6-digit timestamp + oneof h/z/'/' suffix
            + "(?:([0-9]{6})[hz/])?"
            // lat DDMM.MM + hemi N/S, then symbol-table char, then lon DDDMM.MM + hemi
            + "([0-9]{4}\\.[0-9]+)([NS]).([0-9]{5}\\.[0-9]+)([EW]).*?"
            // sym, course/speed, alt
            + "([0-9]{3})/([0-9]{3})/A=([0-9]{3,7})"
            + "(.*)$"
    );
    /** Parses for the id fields inside the packet suffix. {@code id06DDA1A8}
     *  is the aircraft-ID tag OGN emits; the first hex byte is a bitfield
     *  whose low two bits give the address type and bits 2-5 the aircraft
     *  type. */
    private static final Pattern ID_FIELD =
            Pattern.compile("\\sid([0-9A-Fa-f]{2})([0-9A-Fa-f]{6})");
    private static final Pattern FPM = Pattern.compile("\\s([+-][0-9]+)fpm");
    private static final Pattern ROT = Pattern.compile("\\s([+-][0-9]+\\.[0-9]+)rot");

    private void parsePacket(String line) {
        Matcher m = PKT.matcher(line);
        if (!m.find()) {
            // Not in the glider-packet shape we recognise. If the line at
            // least LOOKS glider-like (has '>' and '/A='), record it — may
            // be a format our regex still misses. Other lines are ignored.
            if (line != null && line.length() > 10
                    && line.indexOf('>') > 0
                    && line.indexOf("/A=") > 0) {
                parseFailures++;
                noteUnparsed(line);
            }
            return;
        }
        String source  = m.group(1);

        // Note the source even BEFORE the glider-id resolves, so the
        // HUD/diag dump shows whether the feed is live.
        noteSource(source);

        String lat_s = m.group(3), lat_h = m.group(4);
        String lng_s = m.group(5), lng_h = m.group(6);
        double latDeg = parseAprsLat(lat_s, lat_h.charAt(0));
        double lngDeg = parseAprsLon(lng_s, lng_h.charAt(0));
        float  course = Float.parseFloat(m.group(7));
        float  speed  = Float.parseFloat(m.group(8));
        float  altFt  = Float.parseFloat(m.group(9));
        String tail   = m.group(10);

        // ---------------------------------------------------------------
        // Determine publicId + aircraftType + addrType.
        // ---------------------------------------------------------------
        String publicId = null;
        char   aircraftType = 'A';
        char   addrType = 'F';

        // The `idHHTTTTTT` field in the tail carries the address type
        // (bits 0-1 of the high byte), the aircraft type (bits 2-5) and
        // the 24-bit id (low 6 hex chars, uppercased).
        Matcher idm = ID_FIELD.matcher(tail);
        boolean hasIdField = idm.find();
        if (hasIdField) {
            // Worked example: id06 gives 0x06 = 0b00000110. The address type is 6 & 3 = 2, which
            // falls to the default 'F'. The aircraft type is (6 >> 2) & 0xF = 1, which becomes
            // '1'.
            int idType = Integer.parseInt(idm.group(1), 16);
            publicId   = idm.group(2).toUpperCase();
            int  t         = (idType >> 2) & 0x0F;
            int  addrTyp   = idType & 0x03;
            switch (addrTyp) {
                case 0: addrType = 'N'; break;
                case 1: addrType = 'I'; break;
                case 3: addrType = 'O'; break;
                default: addrType = 'F';
            }
            // t is masked to 0–15, so the lookup into the 16-character string always stays in
            // range.
            aircraftType = "0123456789ABCDEF".charAt(t);
        } else if (source.length() >= 9) {
            // No id field; the last 6 chars of the source are the hex ID,
            // addrType from the source-name prefix: FLR=FLARM, ICA=ICAO,
            // OGN=OGN tracker, FNO=FANET, else FLARM.
            String prefix3 = source.substring(0, 3);
            switch (prefix3) {
                case "FLR": addrType = 'F'; break;
                case "ICA": addrType = 'I'; break;
                case "OGN": addrType = 'O'; break;
                case "FNO": addrType = 'N'; break;
                default:    addrType = 'F'; break;
            }
            // For example, FLRDDA1A8 gives the id DDA1A8. Only sources of at least 9 characters
            // reach this branch, so the substring cannot underflow.
            publicId = source.substring(source.length() - 6).toUpperCase();
        }
        // With no id field and a short source, the packet is counted as neither a success nor a
        // failure.
        if (publicId == null) return;
        parseSuccesses++;
        noteParsed(source, publicId);

        // Aircraft types F, B and C are ignored.
        if (aircraftType == 'F' || aircraftType == 'B' || aircraftType == 'C') return;

        float climbFpm = 0f;
        Matcher fm = FPM.matcher(tail);
        if (fm.find()) climbFpm = Float.parseFloat(fm.group(1));

        float rotDegSec = 0f;
        Matcher rm = ROT.matcher(tail);
        if (rm.find()) rotDegSec = Float.parseFloat(rm.group(1));

        // Receive time, not the packet's APRS timestamp, is used as the
        // update time.
        long now = System.currentTimeMillis();

        OgnGlider g = gliders.get(publicId);
        if (g == null) {
            g = new OgnGlider();
            g.id = publicId;
            g.addrType = addrType;
            g.aircraftType = aircraftType;
            g.firstSeenMs = now;
            // Default empty CN/REG/model so UI text views don't null-deref
            // before the device-DB lookup below fills them.
            g.cn = "";
            g.reg = "";
            g.model = "";
            // Use putIfAbsent so two worker threads parsing packets for the
            // same id at the same time don't clobber each other's init.
            // The loser picks up the winner's glider object.
            OgnGlider prev = gliders.putIfAbsent(publicId, g);
            if (prev != null) g = prev;
        }
        // Device-DB enrichment — while CN is still empty, fill in
        // CN/REG/model from the DB row if there is one.
        if (ddb != null && ddb.isLoaded() && (g.cn == null || g.cn.length() == 0)) {
            OgnDeviceDB.DeviceInfo row = ddb.lookup(publicId);
            if (row != null) {
                if (row.cn   != null && row.cn.length()   > 0) g.cn    = row.cn;
                if (row.reg  != null && row.reg.length()  > 0) g.reg   = row.reg;
                if (row.model!= null && row.model.length()> 0) g.model = row.model;
            }
        }
        // FLARM override rule: any OGN position packet arriving within
        // FLARM_AUTHORITY_MS of a FLARM fix for the same glider is dropped.
        if (isFlarmAuthoritative(g, now)) {
            packetsReceived++;
            return;
        }
        // Position fields change together under the glider's monitor so readers that lock it never
        // see a half-updated fix.
        synchronized (g) {
            g.lat = latDeg;
            g.lon = lngDeg;
            // Feet to metres, for example A=002299 becomes 2299 × 0.3048 ≈ 700.7 m.
            g.altM = altFt * 0.3048f;
            g.courseDeg = course;
            g.speedKts = speed;
            g.climbFpm = climbFpm;
            g.rotDegSec = rotDegSec;
            g.lastUpdateMs = now;
            g.source = 'O';
        }
        // History is appended outside the lock, after the fix fields are written.
        g.pushHistory(now, latDeg, lngDeg, climbFpm);
        packetsReceived++;
        lastPacketMs = now;
    }

    /** True when the glider's latest fix came from FLARM less than
     *  {@link #FLARM_AUTHORITY_MS} ago. */
    private boolean isFlarmAuthoritative(OgnGlider g, long now) {
        return g != null && g.source == 'F'
                && g.lastFlarmMs > 0L
                && (now - g.lastFlarmMs) < FLARM_AUTHORITY_MS;
    }

    /** Called at most every 30s from the packet loop to evict stale gliders.
     *  Threshold is an hour. */
    private void pruneStale(long now) {
        // 1h window.
        long maxAge = 60 * 60 * 1000L;
        Iterator<Map.Entry<String, OgnGlider>> it = gliders.entrySet().iterator();
        while (it.hasNext()) {
            OgnGlider g = it.next().getValue();
            // Entries with lastUpdateMs still 0, such as those made by getOrCreateGlider and never
            // updated, are older than the window and go at the first prune.
            if (now - g.lastUpdateMs > maxAge) it.remove();
        }
    }

    private void maybeRefilter() {
        for (Worker w : workers) w.maybeRefilter();
    }

    // --------------------------------------------------------------------
    // Parse helpers
    // --------------------------------------------------------------------

    private static double parseAprsLat(String s, char hemi) {
        // DDMM.MM
        int deg = Integer.parseInt(s.substring(0, 2));
        double min = Double.parseDouble(s.substring(2));
        // Example: 4340.83 N gives 43 + 40.83/60 ≈ 43.6805°. The S hemisphere negates the result.
        double d = deg + min / 60.0;
        return (hemi == 'S') ? -d : d;
    }
    private static double parseAprsLon(String s, char hemi) {
        // DDDMM.MM
        int deg = Integer.parseInt(s.substring(0, 3));
        double min = Double.parseDouble(s.substring(3));
        // Example: 00721.13 E gives 7 + 21.13/60 ≈ 7.3522°. The W hemisphere negates the result.
        double d = deg + min / 60.0;
        return (hemi == 'W') ? -d : d;
    }

    private static double haversineKm(double la1, double lo1, double la2, double lo2) {
        double R = 6371.0;
        double dLa = Math.toRadians(la2 - la1);
        double dLo = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) +
                Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2)) *
                Math.sin(dLo / 2) * Math.sin(dLo / 2);
        // Great-circle distance on a 6371 km sphere. It is used only to compare against
        // REFILTER_KM.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return R * c;
    }

    /** Read-only accessors for the current position. */
    public double getMyLat() { return myLat; }
    public double getMyLon() { return myLon; }

}
