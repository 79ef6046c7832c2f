package com.calbevex.compassdot.horizon;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * Loader for an OGN Device Database CSV file; every row with a device ID
 * is passed to DeviceDbOverlay.
 *
 * CSV columns:
 *   DEVICE_TYPE,DEVICE_ID,AIRCRAFT_MODEL,REGISTRATION,CN,...
 */
public final class OgnDdbCsv {

    private OgnDdbCsv() {}

    /** Read the given CSV file and populate the overlay. Returns the number of rows loaded. */
    public static int loadFromFile(File csvFile) throws Exception {
        int n = 0;
        BufferedReader r = new BufferedReader(
                new InputStreamReader(new FileInputStream(csvFile), "UTF-8"));
        try {
            String line;
            boolean firstLine = true;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty()) continue;
                if (firstLine) {
                    firstLine = false;
                    // Skip the header row when present; otherwise the first line is data.
                    String lc = line.toLowerCase(Locale.ROOT);
                    // Only the first non-empty line can be treated as a header.
                    if (lc.contains("device_id") || lc.contains("type,id")) continue;
                }
                // Limit -1 keeps trailing empty fields, so short rows still reach five columns.
                String[] p = line.split(",", -1);
                if (p.length < 5) continue;
                String id    = strip(p[1]);
                String reg   = strip(p[3]);
                String cn    = strip(p[4]);

                // Rows with an empty ID are skipped and not counted.
                if (id.isEmpty()) continue;
                DeviceDbOverlay.putIfBetter(id, cn, reg, "ogn");
                n++;
            }
        } finally {
            try { r.close(); } catch (Throwable ignore) {}
        }
        // Reached only if reading finished without an exception.
        DeviceDbOverlay.noteOgnLoaded(n);
        return n;
    }

    /** Strip surrounding apostrophes / quotes that the DDB sometimes embeds. */
    private static String strip(String s) {
        if (s == null) return "";
        s = s.trim();
        if (s.length() >= 2) {
            char a = s.charAt(0), b = s.charAt(s.length() - 1);
            if ((a == '\'' && b == '\'') || (a == '"' && b == '"')) {
                s = s.substring(1, s.length() - 1).trim();
            }
        }
        return s;
    }
}
