/*
 * Loads a gzip-compressed binary road table from app assets once and exposes it as parallel
 * arrays. ensureLoaded() decompresses the whole asset and checks the header magic, version 2 and a
 * feature count between 1 and 200000. It then walks the little-endian feature records twice: first
 * to total the points so the flat coordinate arrays can be sized, then to fill class codes,
 * optional UTF-8 names, four-int bounding boxes and coordinates. Any failure leaves every array
 * unset and isReady() false, and because the attempt flag is set first, loading is not retried.
 */
package com.calbevex.compassdot.horizon;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

public final class RoadsBridge {

    private static final String ASSET = "roads_world.bin.gz";

    public static final byte CLASS_MAJOR     = 1;
    public static final byte CLASS_SECONDARY = 2;

    private static volatile boolean tried = false;

    private static volatile byte[]   classCodes;
    private static volatile int[]    bboxes;
    private static volatile int[]    firstIdx;
    private static volatile int[]    ptLatUd;
    private static volatile int[]    ptLonUd;
    private static volatile String[] names;
    private static volatile int      numFeatures;

    private RoadsBridge() {}

    public static boolean isReady()        { return classCodes != null; }
    public static int     getNumFeatures() { return numFeatures; }
    public static byte[]  getClassCodes()  { return classCodes; }
    public static int[]   getBboxes()      { return bboxes; }
    public static int[]   getFirstIdx()    { return firstIdx; }
    public static int[]   getPtLatUd()     { return ptLatUd; }
    public static int[]   getPtLonUd()     { return ptLonUd; }
    public static String[] getNames()      { return names; }

    public static synchronized void ensureLoaded(Context ctx) {
        if (tried) return;
        tried = true;
        try {
            InputStream raw = ctx.getApplicationContext().getAssets().open(ASSET);
            InputStream gz  = new GZIPInputStream(new BufferedInputStream(raw));
            byte[] file = readAll(gz);
            // The fixed header is 32 bytes. This code reads the magic at bytes 0-3, a u16 version
            // at byte 4 and an i32 feature count at byte 8, and skips the rest.
            if (file.length < 32) throw new IOException("roads header truncated");

            if (file[0] != 'R' || file[1] != 'O' || file[2] != 'A' || file[3] != 'D')
                throw new IOException("roads magic mismatch");
            int ver = u16(file, 4);
            if (ver != 2) throw new IOException("roads ver " + ver);
            int numFeat = i32(file, 8);
            if (numFeat <= 0 || numFeat > 200_000)
                throw new IOException("roads numFeatures bogus: " + numFeat);

            // Parallel per-feature arrays for class, bbox.
            byte[]   cls  = new byte[numFeat];
            // Four ints per feature, stored at f*4 through f*4+3 in file order.
            int[]    bbx  = new int[numFeat * 4];
            // The extra slot holds the end index written after the second pass, so feature f's
            // points occupy firstIdx[f] up to firstIdx[f+1].
            int[]    fIdx = new int[numFeat + 1];
            String[] nm   = new String[numFeat];

            // Variable-length stream, so index points by walking bounds.
            // First pass: walk bounds, accumulate totalPoints.
            long pass1 = 0;
            int cp = 32;
            for (int f = 0; f < numFeat; f++) {
                // Each record is a class byte, a name-length byte, the name bytes, an 18-byte
                // block (u16 point count and four i32 bounds), and then 8 bytes per point. A
                // feature named "A1" with 3 points takes 1+1+2+18+24 = 46 bytes.
                if (cp + 2 > file.length) throw new IOException("roads cls/nameLen overrun @" + f);
                cp++; // skip cls byte
                int nameLen = file[cp] & 0xFF; cp++;
                cp += nameLen;
                if (cp + 18 > file.length) throw new IOException("roads feature header overrun @" + f);
                int npts = u16(file, cp); cp += 18;
                cp += npts * 8;
                pass1 += npts;
            }
            int totalPoints = (int) pass1;
            int[] fltLat = new int[totalPoints];
            int[] fltLon = new int[totalPoints];

            // Second pass: populate.
            int idx = 32;
            int ptIdx = 0;
            for (int f = 0; f < numFeat; f++) {
                cls[f] = file[idx]; idx++;
                int nL = file[idx] & 0xFF; idx++;
                // A zero name length leaves nm[f] null.
                if (nL > 0) {
                    nm[f] = new String(file, idx, nL, StandardCharsets.UTF_8);
                    idx += nL;
                }
                int npts = u16(file, idx);
                bbx[f*4+0] = i32(file, idx + 2);
                bbx[f*4+1] = i32(file, idx + 6);
                bbx[f*4+2] = i32(file, idx + 10);
                bbx[f*4+3] = i32(file, idx + 14);
                idx += 18;
                fIdx[f] = ptIdx;
                for (int p = 0; p < npts; p++) {
                    // Each point is stored as latitude then longitude, and each is a signed
                    // little-endian i32.
                    fltLat[ptIdx] = i32(file, idx);     idx += 4;
                    fltLon[ptIdx] = i32(file, idx);     idx += 4;
                    ptIdx++;
                }
            }
            fIdx[numFeat] = ptIdx;

            // Arrays are published only after both passes succeed, classCodes last; isReady()
            // checks that field alone, so once it turns true the others are set.
            bboxes      = bbx;
            firstIdx    = fIdx;
            ptLatUd     = fltLat;
            ptLonUd     = fltLon;
            names       = nm;
            numFeatures = numFeat;
            // Keeps the file's existing comment; numFeatures is also published before classCodes.
            classCodes  = cls;
        } catch (Throwable ignored) {
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(1_048_576);
        byte[] tmp = new byte[8192];
        int n;
        while ((n = in.read(tmp)) > 0) bos.write(tmp, 0, n);
        return bos.toByteArray();
    }
    private static int u16(byte[] a, int o) {
        // Little-endian unsigned 16-bit value: bytes 0x34, 0x12 give 0x1234, which is 4660.
        return ((a[o] & 0xFF)) | ((a[o+1] & 0xFF) << 8);
    }
    private static int i32(byte[] a, int o) {
        // Little-endian 32-bit value whose sign comes from a[o+3]; four 0xFF bytes give -1.
        return ((a[o] & 0xFF)) | ((a[o+1] & 0xFF) << 8)
             | ((a[o+2] & 0xFF) << 16) | ((a[o+3] & 0xFF) << 24);
    }
}
