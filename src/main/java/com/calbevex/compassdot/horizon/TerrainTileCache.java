/*
 * Keeps 256-pixel terrain height tiles at zoom 11, held in memory and in a disk cache, and answers
 * elevation queries for a latitude and longitude. Callers queue tiles with requestArea,
 * requestRadius or prefetch. Keys already loaded or pending are skipped. The worker thread reads
 * each tile from disk, or downloads and decodes a Terrarium PNG and writes it to disk, then stores
 * it in the shared map and invalidates the registered view. getElevationMeters only reads tiles
 * already in memory and returns NaN until they arrive, so a view is expected to ask again after
 * the invalidate.
 */
package com.calbevex.compassdot.horizon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

/** Shared per-tile terrain raster (256px Terrarium tiles, z11), cached on disk and in memory. */
public class TerrainTileCache implements Runnable {
    /**
     * Each tile is TILE_SIZE by TILE_SIZE heights, so one tile takes 256*256*2 = 131072 bytes in
     * memory and on disk.
     */
    public static final int TILE_SIZE = 256;
    public static final int ZOOM = 11;
    /**
     * requestArea uses this radius, which covers an 11 by 11 block of 121 tiles.
     */
    public static final int RADIUS = 5;
    /**
     * In-memory tile limit: a quarter of the heap. A view asks for more than one requestArea block
     * at once (the Map View's corners, a prefetch), so the limit follows the heap, not a block.
     */
    private static final int MAX_TILES = (int) (Runtime.getRuntime().maxMemory() / 4 / (TILE_SIZE * TILE_SIZE * Short.BYTES));

    /**
     * One instance per process, created on first getInstance and never cleared.
     */
    private static TerrainTileCache instance;

    private final File cacheDir;
    /**
     * Keyed "z/x/y"; each array is TILE_SIZE*TILE_SIZE heights in meters, row-major, so pixel (x,
     * y) sits at y*TILE_SIZE + x. Least recently used tiles beyond MAX_TILES are dropped from
     * memory and reloaded from disk on demand. Guarded by this.
     */
    private final HashMap<String, short[]> heights = new LinkedHashMap<String, short[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, short[]> eldest) {
            // The map is in access order, so each get in getElevationMeters or sampleTilePixel
            // marks a tile as recently used. Eviction happens on put once the size passes
            // MAX_TILES.
            return size() > MAX_TILES;
        }
    };
    /**
     * Keys queued but not yet finished by the worker, guarded by this. They stop duplicate queue
     * entries until run removes them, whether the load succeeded or failed.
     */
    private final HashSet<String> pending = new HashSet<String>();
    /**
     * Unbounded FIFO of {z, x, y} requests, filled by requestRadius and drained only by the
     * worker.
     */
    private final LinkedBlockingQueue<int[]> queue = new LinkedBlockingQueue<int[]>();
    private final Thread worker;
    /**
     * Held weakly so the process-wide cache does not keep a view alive. Only the most recent
     * setView target is invalidated.
     */
    private WeakReference<View> viewRef;

    /**
     * The first caller's application context fixes the cache directory. Contexts passed later are
     * ignored.
     */
    public static synchronized TerrainTileCache getInstance(Context context) {
        if (instance == null) instance = new TerrainTileCache(context);
        return instance;
    }

    private TerrainTileCache(Context context) {
        cacheDir = new File(context.getApplicationContext().getCacheDir(), "terrain");
        //noinspection ResultOfMethodCallIgnored
        cacheDir.mkdirs();
        // A daemon thread does not keep the process alive. It starts here, before any request is
        // queued, and blocks in queue.take.
        worker = new Thread(this, "TerrainTileCache");
        worker.setDaemon(true);
        worker.start();
    }

    public void setView(View view) {
        viewRef = new WeakReference<View>(view);
    }

    private static String key(int z, int tx, int ty) {
        return z + "/" + tx + "/" + ty;
    }

    /** Elevation in meters, or NaN if the tile covering (lat, lon) is not loaded yet. */
    public float getElevationMeters(double lat, double lon) {
        // World size in pixels at zoom 11: 2048 * 256 = 524288. For example, lon 0 gives worldX
        // 262144 and tile column 1024.
        double n = (1 << ZOOM) * (double) TILE_SIZE;
        double worldX = (lon + 180.0) / 360.0 * n;
        double latRad = Math.toRadians(lat);
        // Web Mercator y. Near the poles this grows past pi, so worldY leaves the range and the
        // check below returns NaN.
        double mercY = Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad));
        double worldY = (1.0 - (mercY / Math.PI)) / 2.0 * n;

        int tx = (int) Math.floor(worldX / TILE_SIZE);
        int ty = (int) Math.floor(worldY / TILE_SIZE);
        if (tx < 0 || ty < 0 || tx >= (1 << ZOOM) || ty >= (1 << ZOOM)) return Float.NaN;

        // Bilinear sampling centered on tile pixels.
        double fx = (worldX - tx * TILE_SIZE) - 0.5;
        double fy = (worldY - ty * TILE_SIZE) - 0.5;
        int x0 = (int) Math.floor(fx);
        int y0 = (int) Math.floor(fy);
        int x1 = x0 + 1;
        int y1 = y0 + 1;
        double sx = fx - x0;
        double sy = fy - y0;

        Float e00 = sampleTilePixel(tx, ty, x0, y0);
        Float e10 = sampleTilePixel(tx, ty, x1, y0);
        Float e01 = sampleTilePixel(tx, ty, x0, y1);
        Float e11 = sampleTilePixel(tx, ty, x1, y1);
        // All four neighbours are needed for interpolation. If a neighbour tile is not loaded yet,
        // the code falls back to the nearest pixel of the center tile.
        if (e00 != null && e10 != null && e01 != null && e11 != null) {
            double top = e00 * (1.0 - sx) + e10 * sx;
            double bottom = e01 * (1.0 - sx) + e11 * sx;
            return (float) (top * (1.0 - sy) + bottom * sy);
        }

        // Nearest pixel inside the center tile, clamped to 0..255 against rounding at tile edges.
        int x = (int) Math.floor(worldX - tx * TILE_SIZE);
        int y = (int) Math.floor(worldY - ty * TILE_SIZE);
        if (x < 0) x = 0;
        if (x >= TILE_SIZE) x = TILE_SIZE - 1;
        if (y < 0) y = 0;
        if (y >= TILE_SIZE) y = TILE_SIZE - 1;

        short[] h;
        synchronized (this) {
            h = heights.get(key(ZOOM, tx, ty));
        }
        if (h == null) return Float.NaN;
        return (float) h[y * TILE_SIZE + x];
    }

    /**
     * Moves an out-of-range pixel into the adjacent tile, for example x -1 becomes x 255 in tile
     * tx-1. It returns null when that tile is off the world grid or not loaded.
     */
    private Float sampleTilePixel(int tx, int ty, int x, int y) {
        while (x < 0) {
            x += TILE_SIZE;
            tx -= 1;
        }
        while (x >= TILE_SIZE) {
            x -= TILE_SIZE;
            tx += 1;
        }
        while (y < 0) {
            y += TILE_SIZE;
            ty -= 1;
        }
        while (y >= TILE_SIZE) {
            y -= TILE_SIZE;
            ty += 1;
        }
        if (tx < 0 || ty < 0 || tx >= (1 << ZOOM) || ty >= (1 << ZOOM)) return null;

        short[] h;
        synchronized (this) {
            h = heights.get(key(ZOOM, tx, ty));
        }
        if (h == null) return null;
        return (float) h[y * TILE_SIZE + x];
    }

    /**
     * Synchronized like requestRadius, so pending and heights are checked and changed under the
     * same lock the worker uses.
     */
    public synchronized void requestArea(double lat, double lon) {
        requestRadius(lat, lon, RADIUS);
    }

    /**
     * Request tiles in a square neighborhood around (lat, lon) using the shared tile index.
     * Negative radius is treated as 0.
     */
    public synchronized void requestRadius(double lat, double lon, int radius) {
        double n = (1 << ZOOM) * (double) TILE_SIZE;
        double latRad = Math.toRadians(lat);
        double mercY = Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad));
        double worldY = (1.0 - (mercY / Math.PI)) / 2.0 * n;
        double worldX = (lon + 180.0) / 360.0 * n;
        int cx = (int) Math.floor(worldX / TILE_SIZE);
        int cy = (int) Math.floor(worldY / TILE_SIZE);
        // A radius r queues up to (2r+1)^2 tiles. Tiles past the world edge are skipped rather
        // than wrapped, including across the antimeridian.
        int r = radius < 0 ? 0 : radius;
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                int x = cx + dx;
                int y = cy + dy;
                if (x < 0 || y < 0 || x >= (1 << ZOOM) || y >= (1 << ZOOM)) continue;
                String k = key(ZOOM, x, y);
                // Only missing, non-pending tiles are queued. A tile evicted from memory is
                // requested again and then reloaded from disk.
                if (heights.containsKey(k) || pending.contains(k)) continue;
                pending.add(k);
                queue.offer(new int[] { ZOOM, x, y });
            }
        }
    }

    /** Convert miles to a tile radius at latitude using z11 resolution. */
    public static int milesToTileRadius(double lat, int miles) {
        // Worked example at the equator with 20 miles: a tile is about 19.568 km, which is about
        // 12.16 miles, so 20 / 12.16 = 1.64 and the ceiling gives a radius of 2.
        if (miles <= 0) return 0;
        double cosLat = Math.cos(Math.toRadians(lat));
        // The cosine floor keeps the division finite near the poles. There, any positive mile
        // count gives a large radius, which the cap of 64 then limits.
        if (cosLat < 0.01) cosLat = 0.01;
        // A z11 tile spans ~19.568 km at the equator (40075 km / 2048).
        double kmPerTile = cosLat * 19.56787109375;
        double milesPerTile = kmPerTile * 0.621371;
        if (milesPerTile < 0.01) milesPerTile = 0.01;
        int r = (int) Math.ceil(miles / milesPerTile);
        // Hard cap on the tile radius.
        if (r > 64) r = 64;
        return r;
    }

    /** Convenience wrapper: prefetch around (lat, lon) with an approximate mile radius. */
    public void prefetch(double lat, double lon, int milesRadius) {
        requestRadius(lat, lon, milesToTileRadius(lat, milesRadius));
    }

    @Override
    public void run() {
        while (true) {
            try {
                // Blocks until a request arrives. An interrupt ends the thread.
                int[] req = queue.take();
                int z = req[0];
                int x = req[1];
                int y = req[2];
                short[] h = loadOrFetch(z, x, y);
                String k = key(z, x, y);
                synchronized (this) {
                    // A failed load (null) is not stored. Removing the key from pending still lets
                    // a later request retry it.
                    if (h != null) heights.put(k, h);
                    pending.remove(k);
                }
                if (h != null) {
                    WeakReference<View> ref = viewRef;
                    View v = ref != null ? ref.get() : null;
                    // postInvalidate is callable from this non-UI thread. It prompts the view to
                    // redraw and query the newly loaded tile.
                    if (v != null) v.postInvalidate();
                }
            } catch (InterruptedException ignored) {
                return;
            } catch (Throwable ignored) {
            }
        }
    }

    private short[] loadOrFetch(int z, int x, int y) {
        File f = new File(cacheDir, z + "_" + x + "_" + y + ".bin");
        // Only a file of exactly 131072 bytes is trusted. A shorter or longer file, or a short
        // read, falls through to the download, which overwrites it.
        if (f.exists() && f.length() == TILE_SIZE * TILE_SIZE * Short.BYTES) {
            FileInputStream in = null;
            try {
                in = new FileInputStream(f);
                byte[] buf = new byte[TILE_SIZE * TILE_SIZE * Short.BYTES];
                int off = 0;
                while (off < buf.length) {
                    int r = in.read(buf, off, buf.length - off);
                    if (r < 0) break;
                    off += r;
                }
                if (off == buf.length) {
                    short[] h = new short[TILE_SIZE * TILE_SIZE];
                    for (int i = 0; i < h.length; i++) {
                        int p = i * 2;
                        // Each height is stored as two bytes, high byte first, matching how the
                        // download path writes them.
                        h[i] = (short) ((buf[p] & 0xff) << 8 | (buf[p + 1] & 0xff));
                    }
                    return h;
                }
            } catch (Throwable ignored) {
            } finally {
                if (in != null) try { in.close(); } catch (Throwable ignored) {}
            }
        }

        HttpURLConnection c = null;
        InputStream in = null;
        try {
            URL u = new URL("https://s3.amazonaws.com/elevation-tiles-prod/terrarium/" + z + "/" + x + "/" + y + ".png");
            c = (HttpURLConnection) u.openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(15000);
            in = c.getInputStream();
            Bitmap bmp = BitmapFactory.decodeStream(in);
            // An undecodable response yields null, so nothing is cached or written.
            if (bmp == null) return null;
            int[] px = new int[TILE_SIZE * TILE_SIZE];
            // The image is read as a full 256 by 256 grid.
            bmp.getPixels(px, 0, TILE_SIZE, 0, 0, TILE_SIZE, TILE_SIZE);
            bmp.recycle();
            short[] h = new short[px.length];
            byte[] out = new byte[h.length * Short.BYTES];
            for (int i = 0; i < px.length; i++) {
                int rgb = px[i];
                int r = (rgb >> 16) & 0xff;
                int g = (rgb >> 8) & 0xff;
                // Height is red*256 + green - 32768, so r 128, g 10 gives 10 m. The sum spans
                // 0..65535, so every result fits in a short.
                int v = (r * 256 + g) - 32768;
                short s = (short) v;
                h[i] = s;
                out[i * 2] = (byte) ((s >> 8) & 0xff);
                out[i * 2 + 1] = (byte) (s & 0xff);
            }
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(f);
                // A failed write is ignored. The tile is still returned and kept in memory, and
                // the size check rejects a partial file next time.
                fos.write(out);
            } catch (Throwable ignored) {
            } finally {
                if (fos != null) try { fos.close(); } catch (Throwable ignored) {}
            }
            return h;
        } catch (Throwable ignored) {
            return null;
        } finally {
            if (in != null) try { in.close(); } catch (Throwable ignored) {}
            if (c != null) try { c.disconnect(); } catch (Throwable ignored) {}
        }
    }
}
