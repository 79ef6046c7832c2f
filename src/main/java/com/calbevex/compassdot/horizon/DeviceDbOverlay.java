package com.calbevex.compassdot.horizon;

import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * DeviceDbOverlay — in-memory map of device registrations (cn + reg)
 * keyed by a normalized device id, filled by the device-database loaders.
 * <p>
 * <b>Threading:</b> all reads / writes go through a
 * {@link ConcurrentHashMap}.  No locks needed.
 */
public final class DeviceDbOverlay {

    /**
     * Per-device record.
     */
    public static final class Info {
        public final String cn;
        public final String reg;
        /**
         * May be null; a null src never counts as "ogn".
         */
        public final String src;   // source tag; "ogn" takes precedence

        Info(String cn, String reg, String src) {
            this.cn = cn != null ? cn.trim() : "";
            this.reg = reg != null ? reg.trim() : "";
            this.src = src;
        }
    }

    // Key: normalized id (upper case, trailing 6 chars).
    private static final ConcurrentHashMap<String, Info> MAP
            = new ConcurrentHashMap<String, Info>();

    /**
     * Entry counts reported by the loaders.
     */
    private static volatile int ognCount = 0;
    private static volatile int flnCount = 0;

    private DeviceDbOverlay() {}

    // =================================================================
    // Public API
    // =================================================================

    /**
     * Trim, convert to upper case and keep only the trailing 6 characters.
     * null → null; strings of 6 characters or fewer are returned as-is
     * after trimming and upper-casing.
     */
    public static String normalize(String raw) {
        if (raw == null) return null;
        String s = raw.trim().toUpperCase(Locale.ROOT);
        // Keeps the tail, so "dd1a2b3c" becomes "1A2B3C"; ids that differ only before the last six
        // characters share one key.
        if (s.length() > 6) s = s.substring(s.length() - 6);
        return s;
    }

    /**
     * Insert one record, or overwrite an existing one when the new record
     * is from "ogn" and the old one is not, or when the old record has an
     * empty cn, the new one has a cn and the old one is not from "ogn".
     * Otherwise the first record wins.
     */
    public static void putIfBetter(String id6, String cn, String reg, String src) {
        String k = normalize(id6);
        // Null, blank and all-whitespace ids are dropped.
        if (k == null || k.isEmpty()) return;
        ConcurrentHashMap<String, Info> m = MAP;
        // The get and the put are not atomic, so two concurrent writers for one key can each
        // overwrite the other, whatever the precedence rules say.
        Info prev = m.get(k);
        Info next = new Info(cn, reg, src);
        if (prev == null) {
            m.put(k, next);
            return;
        }
        // Prefer OGN over other sources.
        if (!"ogn".equals(prev.src) && "ogn".equals(src)) {
            m.put(k, next);
            return;
        }
        // Lets a record that has a cn replace a non-OGN record that lacks one; an OGN record is
        // never replaced this way.
        if (prev.cn.isEmpty() && !next.cn.isEmpty() && !"ogn".equals(prev.src)) {
            m.put(k, next);
        }
    }

    /**
     * Lookup by id. The {@code id6} argument need NOT be pre-normalised.
     */
    public static Info lookup(String id6) {
        String k = normalize(id6);
        if (k == null || k.isEmpty()) return null;
        return MAP.get(k);
    }

    /**
     * Loader-side count bookkeeping.
     */
    public static void noteOgnLoaded(int n) { ognCount = n; }
    public static void noteFlnLoaded(int n) { flnCount = n; }

    /** Number of OGN entries last reported. */
    public static int ognEntries() { return ognCount; }

    /** Number of FLN entries last reported. */
    public static int flnEntries() { return flnCount; }

    /** Total overlay entries. */
    public static int totalEntries() { return MAP.size(); }
}
