// Stand-in: the OGN device database (ddb.glidernet.org/download/) and FlarmNet (www.flarmnet.org/files/seeyou.fln),
// from the data files stubs/data/ddb.txt and stubs/data/flarmnet.txt. Not part of the app.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The two device registries, each answering in its own download format. */
final class DeviceDbs {

    private DeviceDbs() {
    }

    /** Rows of a data file: fields split at '|', '#' lines left out. */
    private static List<String[]> rows(String file) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String line : Files.readAllLines(StandIns.data().resolve(file))) {
            if (!line.isBlank() && !line.startsWith("#")) out.add(line.split("\\|", -1));
        }
        return out;
    }

    /** {@code GET /download/}: the DDB's CSV, a header and every value in single quotes. */
    static final class Ogn implements HttpHandler {
        @Override
        public void handle(HttpExchange ex) throws IOException {
            if (!ex.getRequestURI().getPath().equals("/download/")) {
                StandIns.reply(ex, 404, "text/plain", new byte[0]);
                return;
            }
            StringBuilder csv = new StringBuilder("#DEVICE_TYPE,DEVICE_ID,AIRCRAFT_MODEL,REGISTRATION,CN,TRACKED,IDENTIFIED\n");
            for (String[] r : rows("ddb.txt")) {
                for (int i = 0; i < r.length; i++) csv.append(i == 0 ? "" : ",").append('\'').append(r[i].trim()).append('\'');
                csv.append('\n');
            }
            StandIns.reply(ex, 200, "text/csv", csv.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * {@code GET /files/seeyou.fln}: a short first line (the record count, hex), then one line per aircraft: the
     * 86-character record (id 6, pilot 21, airfield 21, type 21, registration 7, CN 3, frequency 7, space-padded)
     * written as hex.
     */
    static final class FlarmNet implements HttpHandler {
        private static final int[] WIDTHS = {6, 21, 21, 21, 7, 3, 7};

        @Override
        public void handle(HttpExchange ex) throws IOException {
            if (!ex.getRequestURI().getPath().equals("/files/seeyou.fln")) {
                StandIns.reply(ex, 404, "text/plain", new byte[0]);
                return;
            }
            List<String[]> rows = rows("flarmnet.txt");
            StringBuilder fln = new StringBuilder(String.format("%06x\n", rows.size()));
            for (String[] r : rows) {
                StringBuilder rec = new StringBuilder();
                for (int i = 0; i < WIDTHS.length; i++) {
                    String v = i < r.length ? r[i].trim() : "";
                    rec.append(String.format("%-" + WIDTHS[i] + "." + WIDTHS[i] + "s", v));
                }
                for (byte b : rec.toString().getBytes(StandardCharsets.ISO_8859_1)) fln.append(String.format("%02x", b & 0xff));
                fln.append('\n');
            }
            StandIns.reply(ex, 200, "application/octet-stream", fln.toString().getBytes(StandardCharsets.ISO_8859_1));
        }
    }
}
