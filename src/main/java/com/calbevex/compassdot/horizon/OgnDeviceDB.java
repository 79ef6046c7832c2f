package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Device-ID → registration lookup against a bundled OGN DDB CSV asset.
 * Loads on a background thread so it doesn't block the caller.
 */
public final class OgnDeviceDB {

    private static final String TAG = "OgnDeviceDB";
    private static volatile OgnDeviceDB instance;

    public static synchronized OgnDeviceDB getInstance(Context ctx) {
        if (instance == null) instance = new OgnDeviceDB(ctx.getApplicationContext());
        return instance;
    }

    /** DDB row keyed by uppercase hex ID. */
    public static class DeviceInfo {
        public char   type;
        public String id;
        public String model;
        public String reg;
        public String cn;
    }

    /**
     * Sized up front so the load does not rehash repeatedly.
     */
    private final ConcurrentHashMap<String, DeviceInfo> byId = new ConcurrentHashMap<>(40000);
    private volatile boolean loaded = false;

    private OgnDeviceDB(final Context ctx) {
        // Load on a worker thread; ConcurrentHashMap is thread-safe.
        new Thread(new Runnable() { @Override public void run() { load(ctx); } }, "OgnDdbLoader").start();
    }

    private void load(Context ctx) {
        try {
            BufferedReader br = new BufferedReader(
                    new InputStreamReader(ctx.getAssets().open("ogn_devices.csv")));
            String line;
            // The first line is always skipped as a header.
            br.readLine(); // header
            int n = 0;
            while ((line = br.readLine()) != null) {
                // Split on every comma; columns after cn are ignored.
                String[] p = line.split(",", -1);
                if (p.length < 2) continue;
                DeviceInfo d = new DeviceInfo();
                // An empty type field defaults to 'F'.
                d.type  = p[0].length() > 0 ? p[0].charAt(0) : 'F';
                d.id    = p[1].toUpperCase();
                d.model = p.length > 2 ? p[2] : "";
                d.reg   = p.length > 3 ? p[3] : "";
                d.cn    = p.length > 4 ? p[4] : "";
                // A repeated ID replaces the earlier row.
                byId.put(d.id, d);
                n++;
            }
            br.close();
            // Stays false if the asset is missing or reading fails; lookups then return null.
            loaded = true;
            Log.i(TAG, "loaded " + n + " OGN devices");
        } catch (Throwable t) {
            Log.e(TAG, "load failed", t);
        }
    }

    public boolean isLoaded() { return loaded; }

    /** Look up a device by its hex ID (case-insensitive). Returns null if not in the DB. */
    public DeviceInfo lookup(String hex) {
        if (hex == null || hex.length() < 6) return null;
        String key = hex.toUpperCase();
        // Strip any prefix such as "FLR": the last 6 chars are the hex ID.
        if (key.length() > 6) key = key.substring(key.length() - 6);
        return byId.get(key);
    }
}
