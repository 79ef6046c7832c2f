package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * DeviceDbRefresher — delayed refresh of the OGN DDB + FLARMnet
 * downloads.
 * <p>
 * Lifecycle
 * <ol>
 *   <li>{@link #scheduleOnce} posts a Runnable on the main thread with a
 *       5-minute delay, which starts a background thread.</li>
 *   <li>On that thread:
 *     <ol type="a">
 *       <li>Each cached file younger than {@link #MAX_AGE_MS} is not
 *           fetched again.</li>
 *       <li>Otherwise it is fetched with a 20-second connect + 40-second
 *           read timeout into a temp file, renamed on success.</li>
 *       <li>The on-disk files are handed to the parsers
 *           ({@link OgnDdbCsv#loadFromFile} + {@link FlnParser#loadFromFile}).</li>
 *     </ol>
 *   </li>
 *   <li>A Toast on the UI thread reports the (OGN, FLN) entry counts and
 *       the first error, if any.</li>
 * </ol>
 */
public final class DeviceDbRefresher {

    /** 5 min delay before the refresh starts. */
    private static final long DELAY_MS = 5L * 60L * 1000L;

    /** Skip refresh if cached copy is younger than 30 days. */
    private static final long MAX_AGE_MS = 30L * 24L * 60L * 60L * 1000L;

    private static final String FN_OGN = "devicedb_ogn.csv";
    private static final String FN_FLN = "devicedb_flarmnet.fln";

    private static final String URL_OGN =
            "https://ddb.glidernet.org/download/";

    private static final String URL_FLN =
            "https://www.flarmnet.org/files/seeyou.fln";

    /** One-shot guard for {@link #scheduleOnce}. */
    private static volatile boolean scheduled = false;

    private DeviceDbRefresher() {}

    /**
     * Schedule the refresh Runnable on the main thread with a
     * {@link #DELAY_MS} delay.  Idempotent — calling twice is a no-op
     * for the second call.
     */
    public static void scheduleOnce(final Context ctx) {
        // The guard is checked and then set without a lock, so two threads calling at once can
        // both schedule.
        if (scheduled || ctx == null) return;
        scheduled = true;
        try {
            // The application context is kept so the delayed Runnable does not hold an Activity
            // alive for five minutes.
            final Context app = ctx.getApplicationContext();
            Handler h = new Handler(Looper.getMainLooper());
            h.postDelayed(new Runnable() {
                @Override public void run() { kickInBackground(app); }
            }, DELAY_MS);
        } catch (Throwable ignored) {
            // Reset guard so a future attempt retries.
            scheduled = false;
        }
    }

    private static void kickInBackground(final Context app) {
        Thread t = new Thread(new Runnable() {
            @Override public void run() { runRefresh(app); }
        }, "DeviceDbRefresher");
        // A daemon thread does not keep the process from exiting during a slow download.
        t.setDaemon(true);
        try { t.start(); } catch (Throwable ignored) {}
    }

    /** Worker-thread body. Decides fetch-or-skip per file, parses, Toasts. */
    private static void runRefresh(Context app) {
        int ognCount = 0;
        int flnCount = 0;
        String ognErr = null;
        String flnErr = null;
        try {
            File dir = app.getFilesDir();
            File ogn = new File(dir, FN_OGN);
            File fln = new File(dir, FN_FLN);

            refreshIfStale(ogn, URL_OGN);
            refreshIfStale(fln, URL_FLN);

            // Parses whatever copy is on disk, even when the fetch above failed or was skipped, so
            // a stale file still loads.
            if (ogn.exists()) {
                try { ognCount = OgnDdbCsv.loadFromFile(ogn); }
                catch (Throwable t) { ognErr = "ognParse:" + shortName(t); }
            }
            if (fln.exists()) {
                try { flnCount = FlnParser.loadFromFile(fln); }
                catch (Throwable t) { flnErr = "flnParse:" + shortName(t); }
            }
        } catch (Throwable t) {
            // A failure outside the per-file parsers is reported in the OGN slot.
            ognErr = shortName(t);
        }
        toast(app, "DeviceDB refresh: OGN=" + ognCount + ", FLN=" + flnCount
                + (ognErr != null || flnErr != null
                        ? " (" + (ognErr != null ? ognErr : flnErr) + ")"
                        : ""));
    }

    /**
     * Fetch {@code url} into {@code target} (write to
     * {@code target}+".tmp", rename on success).  No-op if {@code target}
     * exists and is younger than {@link #MAX_AGE_MS}.
     */
    private static void refreshIfStale(File target, String url) {
        // A missing file counts as infinitely old, so it is always fetched.
        long ageMs = target.exists()
                ? (System.currentTimeMillis() - target.lastModified())
                : Long.MAX_VALUE;
        if (target.exists() && ageMs < MAX_AGE_MS) return;

        File tmp = new File(target.getParentFile(),
                target.getName() + ".tmp");
        HttpURLConnection c = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            URL u = new URL(url);
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(20000);
            c.setReadTimeout(40000);
            c.setRequestProperty("User-Agent", "Thermarker-DeviceDbRefresher/1.0");
            // Any status other than 200 leaves the existing file as it is and writes no tmp file.
            if (c.getResponseCode() != 200) return;
            in = c.getInputStream();
            out = new FileOutputStream(tmp);
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            out.flush();
            // The data is synced to disk before the rename, so a crash cannot leave a renamed but
            // empty file.
            try { out.getFD().sync(); } catch (Throwable ignored) {}
            try { out.close(); } catch (Throwable ignored) {}
            out = null;
            // Refuse to replace an existing copy with a body of 1 KB or less.
            if (tmp.length() > 1024) {
                // The old file is deleted before the rename, so if renameTo fails no copy remains
                // until the next refresh.
                if (target.exists()) target.delete();
                tmp.renameTo(target);
            } else {
                tmp.delete();
            }
        } catch (Throwable ignored) {
            // Best-effort: clean up the tmp file.
            try { if (tmp.exists()) tmp.delete(); } catch (Throwable ignored2) {}
        } finally {
            if (in  != null) try { in.close();  } catch (Throwable ignored) {}
            if (out != null) try { out.close(); } catch (Throwable ignored) {}
            if (c   != null) try { c.disconnect(); } catch (Throwable ignored) {}
        }
    }

    /** UI-thread Toast helper. */
    private static void toast(final Context app, final String msg) {
        try {
            Handler h = new Handler(Looper.getMainLooper());
            h.post(new Runnable() {
                @Override public void run() {
                    try { Toast.makeText(app, msg, Toast.LENGTH_LONG).show(); }
                    catch (Throwable ignored) {}
                }
            });
        } catch (Throwable ignored) {}
    }

    private static String shortName(Throwable t) {
        String n = t.getClass().getSimpleName();
        return n != null ? n : "err";
    }
}
