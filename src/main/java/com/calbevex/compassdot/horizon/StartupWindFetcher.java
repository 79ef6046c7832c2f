package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.location.Location;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * StartupWindFetcher — one-shot, early-startup wind grab. Once a position is
 * known, fetches the current surface wind at that position from
 * api.open-meteo.com and passes it to WindBridge.setWindFromUserSave.
 *
 * Thread shape:
 *   - At most one fetch per process (done latch + synchronized).
 *   - The HTTP GET runs on a daemon background thread.
 */
public final class StartupWindFetcher extends Thread {

    /** Single-shot latch. True once we've launched (success not required). */
    public static boolean done = false;

    private final Context appCtx;
    private final double lat;
    private final double lon;

    private StartupWindFetcher(Context ctx, double lat, double lon) {
        // Holds the application context so the background thread does not keep an Activity alive.
        this.appCtx = ctx.getApplicationContext();
        this.lat = lat;
        this.lon = lon;
    }

    /**
     * Launch (once per process) the startup wind fetch. Binds WindUiUpdater
     * and starts a daemon thread.
     *
     * No-op when:
     *   - ctx is null,
     *   - loc is null,
     *   - already launched this process.
     */
    public static void maybeLaunch(Context ctx, Location loc) {
        synchronized (StartupWindFetcher.class) {
            // Null inputs return before the latch is set, so a later call with a position can
            // still launch.
            if (ctx == null || loc == null) return;
            if (done) return;
            // Setting the flag before leaving the lock means a concurrent caller sees done and
            // returns; a launch that then fails is never retried.
            done = true; // claim immediately under the lock
        }
        try {
            WindUiUpdater.bind(ctx);

            final double lat = loc.getLatitude();
            final double lon = loc.getLongitude();

            StartupWindFetcher t = new StartupWindFetcher(ctx, lat, lon);
            t.setDaemon(true);
            t.start();
        } catch (Throwable ignored) {}
    }

    @Override
    public void run() {
        try {
            // Short settle delay before fetching.
            try { Thread.sleep(1000); } catch (Throwable ignored) {}

            Context ctx = appCtx;
            if (ctx == null) return;

            double lat = this.lat;
            double lon = this.lon;

            // wind_speed_unit=kn asks for knots, so the rounded speed is already in knots when
            // handed to WindBridge.
            String urlStr = "https://api.open-meteo.com/v1/forecast"
                    + "?latitude=" + lat
                    + "&longitude=" + lon
                    + "&current=wind_speed_10m,wind_direction_10m"
                    + "&wind_speed_unit=kn";

            HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int n;
            while ((n = in.read(chunk)) > 0) buf.write(chunk, 0, n);
            in.close();

            String body = buf.toString("UTF-8");
            JSONObject cur = new JSONObject(body).getJSONObject("current");
            double spd = cur.getDouble("wind_speed_10m");
            double dir = cur.getDouble("wind_direction_10m");

            // Rounds to whole units, e.g. 12.6 kn and 247.4° become 13 and 247.
            int spdKn = (int) Math.round(spd);
            int dirDeg = (int) Math.round(dir);

            WindBridge.setWindFromUserSave(ctx, spdKn, dirDeg);
        } catch (Throwable ignored) {}
    }
}
