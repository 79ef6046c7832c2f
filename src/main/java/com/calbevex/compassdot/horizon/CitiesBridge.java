package com.calbevex.compassdot.horizon;

/**
 * Java bridge for the bundled world city database.
 *
 * Asset layout (assets/"cities_world.bin.gz", gunzipped on load):
 *   offset | bytes | field
 *   -------+-------+----------------------------------------------
 *   0      | 4     | magic "CITY" (0x43 0x49 0x54 0x59)
 *   4      | 2     | version (LE uint16) — must be 1
 *   6      | 2     | unused
 *   8      | 4     | numCities (LE int32)
 *  12      | 4     | unused
 *  16      | ...   | city records (variable-length):
 *           off+0 | 4 | latUd (LE int32)
 *           off+4 | 4 | lonUd (LE int32)
 *           off+8 | 1 | cls   (0..3 = CLASS_MEGA..CLASS_SMALL)
 *           off+9 | 1 | nlen  (uint8, 0..255) — byte length of name
 *          off+10 | nlen | UTF-8 name bytes
 *
 * The whole asset is read into memory on the first ensureLoaded() call.
 *
 * Class enum:
 *   CLASS_MEGA  = 0
 *   CLASS_MAJOR = 1
 *   CLASS_MID   = 2
 *   CLASS_SMALL = 3
 */
public final class CitiesBridge {

    private CitiesBridge() {}

    public static final byte CLASS_MEGA  = 0;
    public static final byte CLASS_MAJOR = 1;
    public static final byte CLASS_MID   = 2;
    public static final byte CLASS_SMALL = 3;

    private static final String ASSET = "cities_world.bin.gz";

    /**
     * Set before the load is attempted, so a failed load is never retried for the life of the
     * process.
     */
    private static volatile boolean tried = false;

    private static volatile int   numCities = 0;
    private static volatile int[] latUd    = null;
    private static volatile int[] lonUd    = null;
    private static volatile byte[] cityClasses = null;
    private static volatile String[] names   = null;

    /**
     * Readiness is keyed on latUd alone, which is published after the other arrays, so a reader
     * on another thread that sees latUd set sees the rest too.
     */
    public static boolean isReady() { return latUd != null; }
    public static int getNumCities() { return numCities; }
    public static int[] getLatUd() { return latUd; }
    public static int[] getLonUd() { return lonUd; }
    /** Per-city class byte, one of the CLASS_* values. */
    public static byte[] getCls() { return cityClasses; }
    public static String[] getNames() { return names; }

    /**
     * Idempotent loader. Reads cities_world.bin.gz from APK assets,
     * gunzips it, validates magic+version and populates the arrays.
     * <p>
     * Only the first call attempts a load; failures are swallowed and
     * leave the arrays null.
     */
    public static synchronized void ensureLoaded(android.content.Context ctx) {
        if (tried) return;
        tried = true;
        try {
            android.content.res.AssetManager am = ctx.getApplicationContext().getAssets();
            java.io.InputStream raw = am.open(ASSET);
            java.io.InputStream gz = new java.util.zip.GZIPInputStream(
                    new java.io.BufferedInputStream(raw));
            byte[] buf = readAll(gz);
            // Sixteen bytes is the fixed header size; anything shorter cannot hold magic, version
            // and count.
            if (buf.length < 16) {
                throw new java.io.IOException("cities header truncated");
            }
            if (buf[0] != 'C' || buf[1] != 'I' || buf[2] != 'T' || buf[3] != 'Y') {
                throw new java.io.IOException("cities magic mismatch");
            }
            int version = readU16LE(buf, 4);
            if (version != CONTAINER_VER) {
                throw new java.io.IOException("cities ver " + version);
            }
            int nc = readI32LE(buf, 8);
            // Caps the count so a corrupt header cannot force four arrays of a huge length to be
            // allocated.
            if (nc < 0 || nc > 200000) {
                throw new java.io.IOException("cities numCities bogus: " + nc);
            }

            int N = nc;
            int[] tLat = new int[N];
            int[] tLon = new int[N];
            byte[] tCls = new byte[N];
            String[] tNames = new String[N];
            int p = 16;
            for (int i = 0; i < N; i++) {
                // Ten bytes is the fixed part of a record (lat 4, lon 4, cls 1, nlen 1); the name
                // is checked on its own below.
                if (p + 10 > buf.length) {
                    throw new java.io.IOException("cities row overrun @" + i);
                }
                tLat[i] = readI32LE(buf, p); p += 4;
                tLon[i] = readI32LE(buf, p); p += 4;
                // The class byte is stored as read, with no check that it lies in 0..3.
                tCls[i] = buf[p]; p += 1;
                // Masked to 0..255 because Java bytes are signed; a raw 0xC8 would otherwise give
                // -56.
                int nlen = buf[p] & 0xFF; p += 1;
                if (p + nlen > buf.length) {
                    throw new java.io.IOException("cities name overrun @" + i);
                }
                tNames[i] = new String(buf, p, nlen, java.nio.charset.StandardCharsets.UTF_8);
                p += nlen;
            }
            // The arrays are built in temporaries and published only after every record parsed, so
            // a truncated asset leaves all fields null, never half-filled.
            lonUd = tLon;
            cityClasses = tCls;
            names = tNames;
            numCities = N;
            latUd = tLat;
        } catch (Throwable t) {
            /* Load failure is non-fatal; the arrays stay null. */
        }
    }

    private static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream(32 * 1024);
        byte[] chunk = new byte[8 * 1024];
        int n;
        while ((n = in.read(chunk)) > 0) bos.write(chunk, 0, n);
        return bos.toByteArray();
    }

    private static int readU16LE(byte[] b, int off) {
        return ((b[off + 1] & 0xFF) << 8) | (b[off] & 0xFF);
    }

    private static int readI32LE(byte[] b, int off) {
        return (b[off] & 0xFF)
             | ((b[off + 1] & 0xFF) << 8)
             | ((b[off + 2] & 0xFF) << 16)
             | (b[off + 3] << 24);
    }

    private static final int CONTAINER_VER = 1;
}
