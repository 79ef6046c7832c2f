// Stand-in: the OpenAIP core API's airspace list (api.core.openaip.net, /api/airspaces). Not part of the app.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Answers {@code /api/airspaces?bbox=W,S,E,N&limit=L&page=P} from stubs/data/openaip.txt: the airspaces whose outline's
 * box meets the asked box, {@code limit} a page (default 1000), in OpenAIP's JSON shape ({@code items}, {@code page},
 * {@code limit}, {@code totalCount}, {@code totalPages}; each item with {@code name}, {@code type}, {@code icaoClass},
 * {@code activity}, {@code upperLimit}/{@code lowerLimit} {value, unit, referenceDatum}, {@code frequencies} and a
 * GeoJSON Polygon {@code geometry}). A circle of the data file is given as its 72-point ring.
 */
public final class OpenAip implements HttpHandler {

    private record Airspace(String name, int type, int icaoClass, int activity, String lower, String upper,
                            String freq, List<double[]> ring) {
    }

    private List<Airspace> airspaces;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (!ex.getRequestURI().getPath().equals("/api/airspaces")) {
            StandIns.reply(ex, 404, "application/json", "{\"message\":\"Not Found\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (airspaces == null) airspaces = load();
        Map<String, String> q = StandIns.query(ex.getRequestURI());
        int limit = Integer.parseInt(q.getOrDefault("limit", "1000"));
        int page = Integer.parseInt(q.getOrDefault("page", "1"));
        List<Airspace> hits = new ArrayList<>();
        if (q.containsKey("bbox")) {
            String[] b = q.get("bbox").split(",");
            double w = Double.parseDouble(b[0]), s = Double.parseDouble(b[1]);
            double e = Double.parseDouble(b[2]), n = Double.parseDouble(b[3]);
            for (Airspace a : airspaces) if (meets(a.ring, w, s, e, n)) hits.add(a);
        } else {
            hits.addAll(airspaces);
        }
        int pages = (hits.size() + limit - 1) / limit;
        StringBuilder sb = new StringBuilder("{\"limit\":").append(limit).append(",\"totalCount\":").append(hits.size())
                .append(",\"totalPages\":").append(pages).append(",\"page\":").append(page).append(",\"items\":[");
        for (int i = (page - 1) * limit; i >= 0 && i < Math.min(hits.size(), page * limit); i++) {
            if (i > (page - 1) * limit) sb.append(',');
            item(sb, hits.get(i));
        }
        StandIns.reply(ex, 200, "application/json", sb.append("]}").toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean meets(List<double[]> ring, double w, double s, double e, double n) {
        double minLat = 90, maxLat = -90, minLon = 180, maxLon = -180;
        for (double[] p : ring) {
            minLat = Math.min(minLat, p[0]); maxLat = Math.max(maxLat, p[0]);
            minLon = Math.min(minLon, p[1]); maxLon = Math.max(maxLon, p[1]);
        }
        return minLat <= n && maxLat >= s && minLon <= e && maxLon >= w;
    }

    private static void item(StringBuilder sb, Airspace a) {
        sb.append("{\"name\":\"").append(a.name).append("\",\"type\":").append(a.type)
                .append(",\"icaoClass\":").append(a.icaoClass).append(",\"activity\":").append(a.activity)
                .append(",\"lowerLimit\":").append(limit(a.lower)).append(",\"upperLimit\":").append(limit(a.upper))
                .append(",\"frequencies\":[");
        if (!a.freq.equals("-")) sb.append("{\"value\":\"").append(a.freq).append("\",\"unit\":2,\"primary\":true}");
        sb.append("],\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[");
        for (int i = 0; i < a.ring.size(); i++) {
            double[] p = a.ring.get(i);
            sb.append(i > 0 ? "," : "").append(String.format(Locale.US, "[%.5f,%.5f]", p[1], p[0]));
        }
        sb.append("]]}}");
    }

    /** "value unit datum" (unit 0 m, 1 ft, 6 FL; datum 0 GND, 1 MSL, 2 STD) as OpenAIP's limit object. */
    private static String limit(String s) {
        String[] f = s.trim().split("\\s+");
        return "{\"value\":" + f[0] + ",\"unit\":" + f[1] + ",\"referenceDatum\":" + f[2] + "}";
    }

    /**
     * Lines {@code name | type | icaoClass | activity | lower | upper | frequency | outline}, the outline either
     * {@code circle lat lon radiusNm} or {@code poly lat,lon lat,lon ...}.
     */
    private static List<Airspace> load() throws IOException {
        List<Airspace> out = new ArrayList<>();
        for (String raw : Files.readAllLines(StandIns.data().resolve("openaip.txt"))) {
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            String[] f = line.split("\\|");
            String[] shape = f[7].trim().split("\\s+");
            List<double[]> ring = new ArrayList<>();
            if (shape[0].equals("circle")) {
                double lat = Double.parseDouble(shape[1]), lon = Double.parseDouble(shape[2]);
                double rDeg = Double.parseDouble(shape[3]) / 60.0;
                for (int i = 0; i <= 72; i++) {
                    double a = Math.toRadians(i * 5.0);
                    ring.add(new double[] {lat + rDeg * Math.cos(a),
                            lon + rDeg * Math.sin(a) / Math.cos(Math.toRadians(lat))});
                }
            } else {
                for (int i = 1; i < shape.length; i++) {
                    String[] ll = shape[i].split(",");
                    ring.add(new double[] {Double.parseDouble(ll[0]), Double.parseDouble(ll[1])});
                }
                ring.add(ring.get(0));
            }
            out.add(new Airspace(f[0].trim(), Integer.parseInt(f[1].trim()), Integer.parseInt(f[2].trim()),
                    Integer.parseInt(f[3].trim()), f[4], f[5], f[6].trim(), ring));
        }
        return out;
    }
}
