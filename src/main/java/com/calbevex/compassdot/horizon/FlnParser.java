package com.calbevex.compassdot.horizon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Parser for FlarmNet text records (.fln).
 *
 * Each record line is at least 172 chars of hex, decoded to 86 raw bytes:
 *
 *   [0..5]    device ID (6 chars, the FLARM id as hex text)
 *   [69..75]  registration (7 chars, space-padded)
 *   [76..78]  competition number (3 chars)
 *
 * A short first line (under 100 chars) is treated as a header and skipped.
 */
public final class FlnParser {

    private FlnParser() {}

    /** Parse a .fln file and merge entries into DeviceDbOverlay. Returns count. */
    public static int loadFromFile(File f) throws Exception {
        int added = 0;
        BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(f), "ISO-8859-1"));
        try {
            String line;
            boolean first = true;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty()) continue;
                // Skip a short header line
                if (first) {
                    first = false;
                    if (line.length() < 100) continue; // header is short
                }
                // 172 hex chars decode to the 86 bytes indexed below, up to offset 78; extra
                // trailing chars are ignored.
                if (line.length() < 172) continue;
                byte[] raw = decodeHex(line, 86);
                if (raw == null) continue;

                // Device ID is the first 6 chars
                String eid = readField(raw, 0, 6);
                // Registration at offset 69..75 (7 chars, space-padded)
                String cs = readField(raw, 69, 7);
                // Competition number at offset 76..78
                String gc = readField(raw, 76, 3);
                // A record with neither registration nor CN adds no information and is not counted.
                if (gc.isEmpty() && cs.isEmpty()) continue;

                // The count covers records offered to the overlay, whether or not putIfBetter kept
                // them.
                DeviceDbOverlay.putIfBetter(eid, gc, cs, "fln");
                added++;
            }
        } finally {
            try { r.close(); } catch (Throwable ignored) {}
        }
        DeviceDbOverlay.noteFlnLoaded(added);
        return added;
    }

    private static byte[] decodeHex(String s, int max) {
        if (s.length() < max * 2) return null;
        byte[] out = new byte[max];
        for (int i = 0; i < max; i++) {
            int hi = hex(s.charAt(i * 2));
            int lo = hex(s.charAt(i * 2 + 1));
            if (hi < 0 || lo < 0) return null;
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    private static String readField(byte[] raw, int off, int len) {
        StringBuilder sb = new StringBuilder(len);
        for (int i = 0; i < len; i++) {
            int b = raw[off + i] & 0xff;
            // A space or NUL ends the field, so a callsign with an inner space keeps only its
            // first word.
            if (b == 0 || b == ' ') break;
            // Non-printable bytes are skipped
            if (b >= 0x20 && b < 0x7f) sb.append((char) b);
        }
        return sb.toString().trim();
    }

    private static int hex(char c) {
        if (c >= '0' && c <= '9') return c - '0';
        if (c >= 'A' && c <= 'F') return c - 'A' + 10;
        if (c >= 'a' && c <= 'f') return c - 'a' + 10;
        return -1;
    }
}
