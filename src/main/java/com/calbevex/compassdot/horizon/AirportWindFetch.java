package com.calbevex.compassdot.horizon;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * Cached, non-blocking client for the current 10 m wind at a point, from Open-Meteo (no API key).
 * Samples are cached per ~0.1 deg key for ten minutes; misses are fetched on a single low-priority
 * daemon thread, trying each entry of {@link #ATTEMPTS} in turn.
 */
public final class AirportWindFetch {
    /**
     * Attempts, tried in order by {@link #doFetchChain}: each is {@code host|model}, with the model
     * empty for the host's default. The first attempt that yields any value wins.
     */
    private static final String[] ATTEMPTS = new String[] {
                "api.open-meteo.com|",
                "api.open-meteo.com|gfs_seamless",
                "historical-forecast-api.open-meteo.com|"
            };

    /** Receiver of a wind sample: result[0]=dir deg, [1]=speed kn, [2]=gust kn; -1 marks a missing value. */
    public interface Cb { void onResult(int[] r); }

    /** Key -> {time ms, dir, speed, gust}. */
    private static final HashMap<String, long[]> CACHE = new HashMap<String, long[]>();
    /**
     * Entries older than this are ignored but stay in the map until the same key is fetched again
     * and overwritten.
     */
    private static final long TTL_MS = 10 * 60 * 1000L;

    /** Single-thread daemon pool, so at most one fetch chain runs at a time; network I/O never runs
     *  on the caller's thread. */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        // Numbers the worker threads by name; a new thread is created only if the previous one
        // dies.
        private final AtomicInteger counter = new AtomicInteger();
        @Override public Thread newThread(final Runnable r) {
            final Thread t = new Thread(r, "AirportWindFetch-" + counter.incrementAndGet());
            // The daemon flag keeps a pending fetch from holding the process open, and minimum
            // priority keeps it behind UI work.
            t.setDaemon(true); t.setPriority(Thread.MIN_PRIORITY);
            return t;
        }
    });

    private AirportWindFetch() { }

    /** Peek cache; never blocks. Returns {-1,-1,-1} when there is no fresh entry. */
    public static int[] cached(final double lat, final double lon) {
        synchronized (CACHE) {
            final long[] c = CACHE.get(key(lat, lon));
            // Only a fresh entry is used.
            if (c != null && (System.currentTimeMillis() - c[0]) < TTL_MS) {
                // The stored longs came from ints, so these casts lose nothing.
                return new int[] { (int) c[1], (int) c[2], (int) c[3] };
            }
        }
        return new int[] { -1, -1, -1 };
    }

    /** A fresh cache hit is delivered at once on the caller's thread; otherwise one async fetch is
     *  queued and its result is delivered on the background thread. A null cb only warms the cache. */
    public static void fetch(final double lat, final double lon, final Cb cb) {
        // Undefined coordinates give no data.
        if (Double.isNaN(lat) || Double.isNaN(lon)) {
            if (cb != null) cb.onResult(new int[] { -1, -1, -1 });
            return;
        }
        final String k = key(lat, lon);
        synchronized (CACHE) {
            final long[] c = CACHE.get(k);
            if (c != null && (System.currentTimeMillis() - c[0]) < TTL_MS) {
                if (cb != null) cb.onResult(new int[] { (int) c[1], (int) c[2], (int) c[3] });
                return;
            }
        }
        // Repeated misses for one key before the first result arrives each queue their own fetch;
        // the single worker runs them one after another.
        executor.submit(new Runnable() {
            @Override public void run() {
                final int[] r = doFetchChain(lat, lon);
                // An all-missing result is not cached, so the next call for this key tries the
                // network again.
                if (r[0] >= 0 || r[1] >= 0 || r[2] >= 0) {
                    synchronized (CACHE) {
                        CACHE.put(k, new long[] { System.currentTimeMillis(), r[0], r[1], r[2] });
                    }
                }
                if (cb != null) {
                    // A throwing callback must not kill the worker thread; the cache has already
                    // been updated by this point.
                    try { cb.onResult(r); } catch (Throwable ignore) { }
                }
            }
        });
    }

    /** Walk {@link #ATTEMPTS}: one host/model pair per try; return the first sample with any value. */
    private static int[] doFetchChain(final double lat, final double lon) {
        // Order matters: the first attempt that yields any of the three values ends the chain, and
        // later hosts are only asked when earlier ones give nothing.
        for (String spec : ATTEMPTS) {
            final int bar = spec.indexOf('|');
            final String host = bar < 0 ? spec : spec.substring(0, bar);
            final String model = bar < 0 ? "" : spec.substring(bar + 1);
            final int[] o = doFetch(host, model, lat, lon);
            if (o[0] >= 0 || o[1] >= 0 || o[2] >= 0) return o;
        }
        return new int[] { -1, -1, -1 };
    }

    private static int[] doFetch(final String host, final String model, final double lat, final double lon) {
        HttpURLConnection con = null;
        try {
            final StringBuilder u = new StringBuilder();
            u.append("https://").append(host).append("/v1/forecast");
            // Locale.US forces a '.' decimal separator whatever the device locale; four decimals
            // is about 11 m of latitude.
            u.append("?latitude=").append(String.format(Locale.US, "%.4f", lat));
            u.append("&longitude=").append(String.format(Locale.US, "%.4f", lon));
            u.append("&current=wind_speed_10m,wind_direction_10m,wind_gusts_10m");
            // Asks the service for knots directly, so no unit conversion is done here.
            u.append("&wind_speed_unit=kn");
            if (model != null && model.length() > 0) {
                u.append("&models=").append(model);
            }
            con = (HttpURLConnection) new URL(u.toString()).openConnection();
            con.setConnectTimeout(8000); con.setReadTimeout(8000);
            con.setRequestProperty("User-Agent", "Thermarker/1.6 (SkyCoach)");
            con.setRequestProperty("Accept", "application/json");
            // Any non-200 status is treated as no data and moves the chain on to the next attempt.
            if (con.getResponseCode() != 200) return new int[] { -1, -1, -1 };
            final InputStream in = con.getInputStream();
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final byte[] buf = new byte[4096]; int rd;
            while ((rd = in.read(buf)) > 0) baos.write(buf, 0, rd);
            in.close();

            // Any parse failure counts as "no data".
            final JSONObject o = new JSONObject(baos.toString("UTF-8"));
            final JSONObject cur = o.optJSONObject("current");
            if (cur == null) return new int[] { -1, -1, -1 };
            // Each field is read on its own, so a reply with, say, no gusts still yields direction
            // and speed.
            final int dir = (cur.has("wind_direction_10m") && !cur.isNull("wind_direction_10m"))
                    ? (int) Math.round(cur.getDouble("wind_direction_10m")) : -1;
            final int spd = (cur.has("wind_speed_10m") && !cur.isNull("wind_speed_10m"))
                    ? (int) Math.round(cur.getDouble("wind_speed_10m")) : -1;
            final int gus = (cur.has("wind_gusts_10m") && !cur.isNull("wind_gusts_10m"))
                    ? (int) Math.round(cur.getDouble("wind_gusts_10m")) : -1;
            // Normalise a present direction to 0..359; -1 stays as "missing".
            final int dd = dir >= 0 ? ((dir % 360) + 360) % 360 : dir;
            return new int[] { dd, spd, gus };
        } catch (Throwable t) {
            return new int[] { -1, -1, -1 };
        } finally {
            // Runs on every path, including the early returns above.
            if (con != null) try { con.disconnect(); } catch (Throwable ig) { }
        }
    }

    /** Rounded 0.1 deg bucket key in a hashmap. */
    private static String key(final double lat, final double lon) {
        // Example: (51.47, -0.46) gives 514.7 and -4.6, which round to "515,-5". Math.round rounds
        // .5 upward, so -4.5 gives -4.
        return "" + Math.round(lat * 10) + "," + Math.round(lon * 10);
    }
}
