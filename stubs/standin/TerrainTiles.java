// Stand-in: the AWS terrain tiles (s3.amazonaws.com/elevation-tiles-prod/terrarium/{z}/{x}/{y}.png), computed from
// the spot heights of stubs/data/terrain.txt. Not part of the app.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Any Web-Mercator tile z/x/y as a 256x256 Terrarium PNG: each pixel's elevation (at its centre) is interpolated
 * from the spot heights by inverse distance (modified Shepard: a spot counts within {@link #REACH_KM}); with no spot
 * in reach it is sea level. Encoding: elevation = R*256 + G + B/256 - 32768.
 */
public final class TerrainTiles implements HttpHandler {

    static final Pattern TILE = Pattern.compile("/elevation-tiles-prod/terrarium/(\\d+)/(\\d+)/(\\d+)\\.png");
    static final int SIZE = 256;
    static final double REACH_KM = 25;
    static final double KM_PER_DEG = 111.32;

    private static List<double[]> spots;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Matcher m = TILE.matcher(ex.getRequestURI().getPath());
        int z = m.matches() ? Integer.parseInt(m.group(1)) : -1;
        if (z < 0 || z > 20 || Long.parseLong(m.group(2)) >= 1L << z || Long.parseLong(m.group(3)) >= 1L << z) {
            StandIns.reply(ex, 404, "text/plain", "no such tile\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
        byte[] raw = new byte[SIZE * (1 + SIZE * 3)];   // filter byte 0, then R G B per pixel, each row
        double n = SIZE * (double) (1L << z);
        // Only the spots within reach of the tile weigh in on its pixels.
        double north = lat(y * SIZE, n), south = lat((y + 1) * SIZE, n);
        double west = x * SIZE / n * 360.0 - 180.0, east = (x + 1) * SIZE / n * 360.0 - 180.0;
        double reachLat = REACH_KM / KM_PER_DEG;
        double reachLon = reachLat / Math.max(0.01, Math.cos(Math.toRadians(Math.max(Math.abs(north), Math.abs(south)))));
        List<double[]> near = new ArrayList<>();
        for (double[] s : spots()) {
            if (s[0] < north + reachLat && s[0] > south - reachLat && s[1] > west - reachLon && s[1] < east + reachLon) {
                near.add(s);
            }
        }
        for (int py = 0; py < SIZE; py++) {
            double lat = lat(y * SIZE + py + 0.5, n);
            for (int px = 0; px < SIZE; px++) {
                double lon = (x * SIZE + px + 0.5) / n * 360.0 - 180.0;
                double v = elevation(lat, lon, near) + 32768;
                int i = py * (1 + SIZE * 3) + 1 + px * 3;
                raw[i] = (byte) ((int) v >> 8);
                raw[i + 1] = (byte) (int) v;
                raw[i + 2] = (byte) (int) ((v - Math.floor(v)) * 256);
            }
        }
        StandIns.reply(ex, 200, "image/png", png(raw));
    }

    /** Latitude of a world pixel row (Web Mercator, n pixels around the world). */
    private static double lat(double worldY, double n) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * worldY / n))));
    }

    /** Metres above sea level at a point, from the spot heights. */
    static double elevation(double lat, double lon) throws IOException {
        return elevation(lat, lon, spots());
    }

    private static synchronized List<double[]> spots() throws IOException {
        if (spots == null) {
            spots = new ArrayList<>();
            for (String line : Files.readAllLines(StandIns.data().resolve("terrain.txt"))) {
                String[] f = line.trim().split("\\s+");
                if (f.length >= 3 && !f[0].startsWith("#")) {
                    spots.add(new double[] {Double.parseDouble(f[0]), Double.parseDouble(f[1]), Double.parseDouble(f[2])});
                }
            }
        }
        return spots;
    }

    private static double elevation(double lat, double lon, List<double[]> spots) {
        double cos = Math.cos(Math.toRadians(lat)), sum = 0, weights = 0;
        for (double[] s : spots) {
            double dn = (s[0] - lat) * KM_PER_DEG, de = (s[1] - lon) * KM_PER_DEG * cos;
            double d = Math.sqrt(dn * dn + de * de);
            if (d < 1e-3) return s[2];
            if (d >= REACH_KM) continue;
            double w = Math.pow(1 / d - 1 / REACH_KM, 2);
            sum += w * s[2];
            weights += w;
        }
        // With no spot within REACH_KM of the point, this stub gives 0, sea level, and elsewhere
        // gives heights interpolated from the spots, unlike the AWS terrain tiles, which carry
        // measured heights everywhere.
        return weights > 0 ? sum / weights : 0;
    }

    /** An 8-bit RGB PNG of the filtered rows. */
    private static byte[] png(byte[] raw) throws IOException {
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
            d.write(raw);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(SIZE).putInt(SIZE).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(png, "IDAT", z.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
