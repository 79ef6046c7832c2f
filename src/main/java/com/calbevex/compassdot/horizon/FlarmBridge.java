package com.calbevex.compassdot.horizon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * FlarmBridge — Bluetooth Classic SPP bridge for FLARM devices.
 *
 * <p>Reads NMEA from the paired device and ingests {@code $PFLAA} into
 * {@link OgnTracker}, so FLARM traffic appears merged with OGN traffic.
 *
 * <h2>Sentence sources</h2>
 * {@code $PFLAA} carries intruder offsets relative to YOUR aircraft.
 * Absolute lat/lon for ingestion = own_lat + dN, own_lon + dE. We pull own
 * position from:
 * <ol>
 *   <li>{@code $GPRMC}/{@code $GNRMC} status='A' — lat/lon</li>
 *   <li>{@code $GPGGA}/{@code $GNGGA} — altitude</li>
 * </ol>
 *
 * <h2>Lifecycle</h2>
 * Call {@link #start(Context)} after a MAC has been persisted under
 * {@code skycoach_gliders.flarm_bt_mac}. The bridge opens an SPP socket on a
 * daemon worker thread and reconnects on disconnect with capped backoff.
 * Call {@link #stop()} to drop the socket and stop the thread.
 */
public final class FlarmBridge {

    private static final String TAG           = "FlarmBridge";
    private static final String PREFS         = "skycoach_gliders";
    private static final String KEY_DEV_MAC   = "flarm_bt_mac";
    private static final String KEY_DEV_NAME  = "flarm_bt_name";

    // Standard SPP UUID (Serial Port Profile, RFCOMM channel auto).
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    // ── State ───────────────────────────────────────────────────────────
    public enum State { IDLE, CONNECTING, CONNECTED, ERROR }

    private volatile boolean running = false;
    private volatile BluetoothSocket sock;
    private volatile Thread worker;
    private static volatile FlarmBridge instance;

    public volatile State    state = State.IDLE;
    public volatile String   lastError = "";
    public volatile String   connectedName = "";
    public volatile long     lastPflaaMs = 0L;
    public volatile long     lastConnectMs = 0L;
    public volatile int      pflaaPacketsTot = 0;
    // Number of distinct targets seen in the last 30 s
    public volatile int      activeTargets = 0;

    // Own-ship reference position (used to project PFLAA relative coords into
    // absolute lat/lon). Updated from RMC/GGA and consumed by parsePflaa.
    private volatile double devLat = Double.NaN;
    private volatile double devLon = Double.NaN;
    private volatile float  devAltM    = 0f;
    private volatile long   devGpsMs   = 0L;

    // eID → lastSeen millis
    private final HashMap<String, Long> recentIds = new HashMap<>();

    private final Context appCtx;

    // ── Singleton ───────────────────────────────────────────────────────
    public static synchronized FlarmBridge getInstance(Context ctx) {
        if (instance == null) instance = new FlarmBridge(ctx.getApplicationContext());
        return instance;
    }
    private FlarmBridge(Context appCtx) { this.appCtx = appCtx; }

    // ── Paired-device helpers ───────────────────────────────────────────

    /** Snapshot of bonded BT devices. Never throws — empty list on missing perm/no adapter. */
    public ArrayList<Paired> listPairedDevices() {
        ArrayList<Paired> out = new ArrayList<>();
        try {
            BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
            if (a == null || !a.isEnabled()) return out;
            Set<BluetoothDevice> bonded = a.getBondedDevices();
            if (bonded == null) return out;
            for (BluetoothDevice d : bonded) {
                String nm = "";
                try { nm = d.getName(); } catch (SecurityException ignored) {}
                if (nm == null) nm = "(unnamed)";
                out.add(new Paired(nm, d.getAddress()));
            }
        } catch (Throwable t) {
            Log.w(TAG, "listPairedDevices: " + t);
        }
        return out;
    }

    public static final class Paired {
        public final String name;
        public final String mac;
        public Paired(String n, String m) { name = n; mac = m; }
    }

    public String getSelectedMac() {
        return appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DEV_MAC, null);
    }
    public String getSelectedName() {
        return appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_DEV_NAME, "");
    }
    public void setSelectedDevice(String mac, String name) {
        appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .edit()
              .putString(KEY_DEV_MAC, mac)
              .putString(KEY_DEV_NAME, name == null ? "" : name)
              .apply();
    }
    public void clearSelectedDevice() {
        appCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
              .edit()
              .remove(KEY_DEV_MAC)
              .remove(KEY_DEV_NAME)
              .apply();
    }

    // ── Lifecycle ───────────────────────────────────────────────────────

    public synchronized void start(Context ctx) {
        if (running) return;
        String mac = getSelectedMac();
        if (mac == null) { state = State.IDLE; return; }
        running = true;
        worker = new Thread(new Runnable() {
            @Override public void run() { runLoop(); }
        }, "FlarmBridge");
        worker.setDaemon(true);
        worker.start();
        Log.i(TAG, "started");
    }

    public synchronized void stop() {
        running = false;
        // Closing the socket unblocks readLine on the worker, which interrupt() alone would not do
        // for a blocking Bluetooth read.
        try { if (sock != null) sock.close(); } catch (Throwable ignored) {}
        sock = null;
        Thread t = worker;
        if (t != null) {
            t.interrupt();
            // The join is bounded to 1.5 s, so stop() can return while the worker is still
            // finishing; running=false and the cleared worker reference keep it from reconnecting.
            try { t.join(1500); } catch (InterruptedException ignored) {}
        }
        worker = null;
        state = State.IDLE;
        connectedName = "";
        Log.i(TAG, "stopped");
    }

    public boolean isRunning() { return running; }

    // ── Worker ──────────────────────────────────────────────────────────

    private void runLoop() {
        // Backoff starts at 2 s and doubles after each attempt without new PFLAA traffic, capped
        // at 30 s: 2, 4, 8, 16, 30, 30 s.
        long backoffMs = 2000;
        while (running && worker == Thread.currentThread()) {
            String mac = getSelectedMac();
            String nm  = getSelectedName();
            // The MAC is re-read each attempt, so clearing the selected device ends the loop after
            // the current attempt instead of retrying.
            if (mac == null) { state = State.IDLE; return; }
            state = State.CONNECTING;
            connectedName = (nm != null && nm.length() > 0) ? nm : mac;

            // Only PFLAA arrival counts as traffic; a link that delivers only RMC/GGA keeps
            // growing the backoff.
            long gotDataBefore = lastPflaaMs;
            try {
                connectAndStream(mac);
            } catch (Throwable t) {
                lastError = t.toString();
                state = State.ERROR;
                Log.w(TAG, "stream ended: " + t);
            }

            // Reset backoff if we received any traffic.
            if (lastPflaaMs > gotDataBefore) backoffMs = 2000;
            else                             backoffMs = Math.min(backoffMs * 2, 30000);

            if (!running || worker != Thread.currentThread()) return;
            try { Thread.sleep(backoffMs); } catch (InterruptedException e) { return; }
        }
    }

    private void connectAndStream(String mac) throws Exception {
        BluetoothAdapter a = BluetoothAdapter.getDefaultAdapter();
        if (a == null) throw new Exception("no Bluetooth adapter");
        if (!a.isEnabled()) throw new Exception("Bluetooth is off");

        BluetoothDevice dev = a.getRemoteDevice(mac);
        if (dev == null) throw new Exception("paired device not found");

        Log.i(TAG, "connecting SPP to " + mac);
        BluetoothSocket s;
        try { s = dev.createRfcommSocketToServiceRecord(SPP_UUID); }
        catch (SecurityException se) { throw new Exception("missing BLUETOOTH_CONNECT permission"); }

        // Cancel any running discovery before connect().
        try { a.cancelDiscovery(); } catch (Throwable ignored) {}

        try { s.connect(); }
        catch (Throwable t) {
            try { s.close(); } catch (Throwable ignored) {}
            throw t;
        }
        // sock is published only after connect() succeeds, so stop() during connect() cannot close
        // this socket; the loop ends after connect returns because running is false.
        if (worker == Thread.currentThread()) sock = s;
        try {
            state = State.CONNECTED;
            lastConnectMs = System.currentTimeMillis();

            InputStream in = s.getInputStream();
            // ISO-8859-1 maps each byte to one char, so the checksum XOR over chars equals the XOR
            // over the raw bytes.
            BufferedReader r = new BufferedReader(new InputStreamReader(in, "ISO-8859-1"), 4096);
            String line;
            while (running && worker == Thread.currentThread() && (line = r.readLine()) != null) {
                // Shorter than "$PFLAA" minus one char, too short for any handled sentence header.
                if (line.length() < 6) continue;
                // Drop anything before the '$'.
                int dollar = line.indexOf('$');
                if (dollar < 0) continue;
                // Leading noise before '$' is dropped so prefix matching and the checksum start at the
                // '$'.
                if (dollar > 0) line = line.substring(dollar);
                if (!verifyChecksum(line)) continue;
                try {
                    if      (line.startsWith("$PFLAA,"))   parsePflaa(line);
                    else if (line.startsWith("$GPRMC,") || line.startsWith("$GNRMC,")) parseRmc(line);
                    else if (line.startsWith("$GPGGA,") || line.startsWith("$GNGGA,")) parseGga(line);
                    // other sentences ignored
                } catch (Throwable t) {
                    Log.v(TAG, "parse fail: " + t + " line=" + line);
                }
            }
        } finally {
            try { s.close(); } catch (Throwable ignored) {}
            if (sock == s) sock = null;
        }
    }

    // ── NMEA helpers ────────────────────────────────────────────────────

    /** NMEA checksum: XOR of all chars between '$' and '*'. True when matching. */
    private static boolean verifyChecksum(String s) {
        int star = s.lastIndexOf('*');
        // A missing '*', or fewer than two chars after it, accepts the line unchecked; only a
        // present but malformed or wrong checksum rejects it.
        if (star < 0 || star >= s.length() - 2) return true; // be lenient if no checksum
        int expected;
        try { expected = Integer.parseInt(s.substring(star + 1, star + 3), 16); }
        catch (NumberFormatException e) { return false; }
        int sum = 0;
        // Starts at index 1 to skip the '$'; the '*' and the checksum digits are excluded.
        for (int i = 1; i < star; i++) sum ^= s.charAt(i);
        return (sum & 0xFF) == expected;
    }

    /** $GPRMC,hhmmss.ss,A,DDMM.MMMM,N,DDDMM.MMMM,E,spd,cog,date,,,mode*cc */
    private void parseRmc(String s) {
        String body = stripChecksum(s);
        String[] f = body.split(",", -1);
        // Index 6 (the E/W hemisphere) is the last field read, so seven fields are required.
        if (f.length < 7) return;
        // Only status 'A' fixes move the own-ship position; 'V' leaves the previous position in
        // place.
        if (!"A".equals(f[2])) return;  // status: A=ok, V=void
        try {
            double lat = parseNmeaLat(f[3], f[4]);
            double lon = parseNmeaLon(f[5], f[6]);
            // A short coordinate yields NaN rather than an exception, and NaN is stored;
            // parsePflaa then drops targets until a valid fix arrives.
            devLat = lat; devLon = lon;
            devGpsMs = System.currentTimeMillis();
        } catch (Throwable ignored) {}
    }

    /** $GPGGA,hhmmss,lat,N,lon,E,quality,sats,hdop,altMSL,M,... */
    private void parseGga(String s) {
        String body = stripChecksum(s);
        String[] f = body.split(",", -1);
        // Field 9 is MSL altitude; an unparsable value keeps the previous altitude, which starts
        // at 0.
        if (f.length < 10) return;
        try { devAltM = Float.parseFloat(f[9]); } catch (Throwable ignored) {}
    }

    /**
     * $PFLAA,<AlarmLevel>,<RelNorth>,<RelEast>,<RelVert>,<IDType>,<ID>,<Track>,<TurnRate>,<GroundSpeed>,<ClimbRate>,<AcftType>
     * Vertical is metres, climb rate is m/s.
     */
    private void parsePflaa(String s) {
        String body = stripChecksum(s);
        String[] f = body.split(",", -1);
        // Index 10 (climb rate) is the last mandatory field; the aircraft type at index 11 is
        // optional.
        if (f.length < 11) return;
        double dN, dE;
        float relV;
        String id;
        float track = 0f, gnd = 0f, climb = 0f;
        char acftType = 'A';
        try {
            dN     = Double.parseDouble(f[2]);
            dE     = Double.parseDouble(f[3]);
            relV   = Float.parseFloat(f[4]);
            id     = f[6];
            if (id == null || id.length() == 0) return;
            id = id.toUpperCase(Locale.US);
            // FLARM IDs are 6-char hex; left-pad for stable device key.
            while (id.length() < 6) id = "0" + id;
            if (id.length() > 6) id = id.substring(id.length() - 6);
            track = (f[7] != null && f[7].length() > 0) ? Float.parseFloat(f[7]) : 0f;
            gnd   = (f[9] != null && f[9].length() > 0) ? Float.parseFloat(f[9]) : 0f;
            climb = (f[10] != null && f[10].length() > 0) ? Float.parseFloat(f[10]) : 0f;
            if (f.length >= 12 && f[11] != null && f[11].length() > 0) {
                acftType = f[11].charAt(0);
                // Only one hex digit 0-9 or A-F is kept; anything else, including lower-case,
                // falls back to 'A'.
                if (acftType < '0' || acftType > '9' && acftType < 'A' || acftType > 'F') acftType = 'A';
            }
        } catch (NumberFormatException nfe) { return; }

        // Need own-position to project to absolute lat/lon.
        double oLat = devLat, oLon = devLon;
        if (Double.isNaN(oLat) || Double.isNaN(oLon)) return;

        // Flat-earth approximation.
        double latMper = 111320.0;
        double cosLat = Math.cos(Math.toRadians(oLat));
        // Clamping cosLat keeps the east offset finite near the poles; at 89.9° cos is about
        // 0.0017, clamped to 0.01.
        if (cosLat < 0.01) cosLat = 0.01;
        double lonMper = 111320.0 * cosLat;
        // One degree of latitude is taken as 111320 m: dN = 1113.2 m adds 0.01°.
        double lat = oLat + dN / latMper;
        double lon = oLon + dE / lonMper;
        // Relative vertical is added to the last GGA altitude, which is 0 until a GGA has been
        // parsed.
        float altM = devAltM + relV;

        long now = System.currentTimeMillis();
        OgnTracker tracker = OgnTracker.getInstance(appCtx);
        OgnGlider g = tracker.getOrCreateGlider(id);
        if (g == null) return;

        // Glider fields are written under the glider's own lock, so readers that also lock it see
        // a consistent fix.
        synchronized (g) {
            g.lat = lat;
            g.lon = lon;
            g.altM = altM;
            g.courseDeg = track;
            g.speedKts = gnd / 0.5144f;      // m/s → knots
            g.climbFpm = climb / 0.00508f;   // m/s → ft/min
            g.lastUpdateMs = now;
            g.source = 'F';
            g.lastFlarmMs = now;
            // Only fill in types that are not set yet.
            if (g.aircraftType == 0) g.aircraftType = acftType;
            if (g.addrType == 0) g.addrType = 'F';
        }
        g.pushHistory(now, lat, lon, g.climbFpm);

        lastPflaaMs = now;
        pflaaPacketsTot++;
        tracker.notePacketReceived();
        // Track active targets
        synchronized (recentIds) {
            recentIds.put(id, now);
            // Count ids seen in last 30 s
            int n = 0;
            Iterator<Map.Entry<String, Long>> it = recentIds.entrySet().iterator();
            while (it.hasNext()) {
                if (now - it.next().getValue() > 30000L) { it.remove(); continue; }
                n++;
            }
            activeTargets = n;
        }
    }

    private static String stripChecksum(String s) {
        int star = s.lastIndexOf('*');
        return star >= 0 ? s.substring(0, star) : s;
    }

    /** ddmm.mmmm + N/S → decimal degrees. */
    private static double parseNmeaLat(String val, String hem) {
        if (val == null || val.length() < 4) return Double.NaN;
        int dot = val.indexOf('.');
        // The degrees are everything up to two digits before the dot: "4807.038" gives 48 +
        // 7.038/60 ≈ 48.1173.
        int degLen = (dot < 0) ? val.length() - 2 : dot - 2;
        if (degLen < 0) degLen = 0;
        // Integer.parseInt on an empty prefix throws, which the caller's catch swallows, leaving
        // the position unchanged.
        double deg = Integer.parseInt(val.substring(0, degLen));
        double min = Double.parseDouble(val.substring(degLen));
        double out = deg + min / 60.0;
        // Any hemisphere other than "S", including empty, is taken as north.
        if ("S".equals(hem)) out = -out;
        return out;
    }

    /** dddmm.mmmm + E/W → decimal degrees. */
    private static double parseNmeaLon(String val, String hem) {
        if (val == null || val.length() < 5) return Double.NaN;
        int dot = val.indexOf('.');
        int degLen = (dot < 0) ? val.length() - 2 : dot - 2;
        if (degLen < 0) degLen = 0;
        double deg = Integer.parseInt(val.substring(0, degLen));
        double min = Double.parseDouble(val.substring(degLen));
        double out = deg + min / 60.0;
        // Any hemisphere other than "W", including empty, is taken as east.
        if ("W".equals(hem)) out = -out;
        return out;
    }
}
