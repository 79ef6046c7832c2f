// Stand-in: the Open-Meteo weather forecast API (api.open-meteo.com, /v1/forecast) and its /v1/elevation. Not part of the app.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers {@code /v1/forecast} from the sites of stubs/data/open-meteo.txt: each value is interpolated to the asked
 * place (inverse squared distance between the sites), time (linear between the data's UTC hours, the same every day)
 * and pressure level (linear in log pressure between the data's levels), winds through their components. It answers
 * the {@code current} and {@code hourly} variables asked, in the units asked ({@code wind_speed_unit},
 * {@code temperature_unit}) and the time zone asked ({@code timezone}, {@code auto} = the nearest site's), over
 * {@code past_days} + {@code forecast_days} days, in Open-Meteo's JSON shape; an unknown variable gets its 400.
 */
public final class OpenMeteo implements HttpHandler {

    private static final Pattern LEVEL = Pattern.compile(
            "(temperature|dew_?point|wind_?speed|wind_?direction|geopotential_height|cloud_?cover)_(\\d+)hPa");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");

    /** Surface: t2m, td2m, precipitation, surface pressure, u10, v10, gusts; level: t, td, u, v, height, cloud. */
    private record Site(double lat, double lon, double elevation, ZoneId zone, TreeMap<Integer, double[]> surface,
                        TreeMap<Integer, TreeMap<Integer, double[]>> levels) {
    }

    private List<Site> sites;

    @Override
    public void handle(HttpExchange ex) throws IOException {
        if (ex.getRequestURI().getPath().equals("/v1/elevation")) {   // ground height, from the terrain's spot heights
            Map<String, String> q = StandIns.query(ex.getRequestURI());
            double m = TerrainTiles.elevation(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude")));
            StandIns.reply(ex, 200, "application/json", ("{\"elevation\":[" + round(m) + "]}").getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!ex.getRequestURI().getPath().equals("/v1/forecast")) {
            StandIns.reply(ex, 404, "application/json", error("Not found"));
            return;
        }
        Map<String, String> q = StandIns.query(ex.getRequestURI());
        try {
            StandIns.reply(ex, 200, "application/json", forecast(q).getBytes(StandardCharsets.UTF_8));
        } catch (IllegalArgumentException e) {
            StandIns.reply(ex, 400, "application/json", error(e.getMessage()));
        }
    }

    private static byte[] error(String reason) {
        return ("{\"error\":true,\"reason\":\"" + reason.replace("\"", "'") + "\"}").getBytes(StandardCharsets.UTF_8);
    }

    String forecast(Map<String, String> q) throws IOException {
        if (sites == null) sites = load();
        if (!q.containsKey("latitude") || !q.containsKey("longitude")) {
            throw new IllegalArgumentException("Parameter 'latitude' and 'longitude' must be set");
        }
        double lat = Double.parseDouble(q.get("latitude")), lon = Double.parseDouble(q.get("longitude"));
        String tz = q.getOrDefault("timezone", "GMT");
        ZoneId zone = tz.equals("auto") ? nearest(lat, lon).zone : ZoneId.of(tz);
        String windUnit = q.getOrDefault("wind_speed_unit", q.getOrDefault("windspeed_unit", "kmh"));
        boolean fahrenheit = "fahrenheit".equals(q.get("temperature_unit"));
        Instant now = Instant.now();
        int offset = zone.getRules().getOffset(now).getTotalSeconds();

        StringBuilder sb = new StringBuilder(8192);
        sb.append("{\"latitude\":").append(lat).append(",\"longitude\":").append(lon)
                .append(",\"generationtime_ms\":0.1,\"utc_offset_seconds\":").append(offset)
                .append(",\"timezone\":\"").append(tz.equals("GMT") ? "GMT" : zone.getId())
                .append("\",\"timezone_abbreviation\":\"")
                .append(zone.getDisplayName(TextStyle.SHORT, Locale.US))
                .append("\",\"elevation\":").append(round(elevation(lat, lon)));
        if (q.containsKey("current")) {
            String[] vars = q.get("current").split(",");
            long t = now.getEpochSecond() / 900 * 900;
            sb.append(",\"current_units\":{\"time\":\"iso8601\",\"interval\":\"seconds\"");
            for (String v : vars) sb.append(",\"").append(v).append("\":\"").append(unit(v, windUnit, fahrenheit)).append('"');
            sb.append("},\"current\":{\"time\":\"").append(ISO.format(LocalDateTime.ofEpochSecond(t, 0, ZoneOffset.ofTotalSeconds(offset))))
                    .append("\",\"interval\":900");
            double[][] s = sample(lat, lon, t);
            for (String v : vars) sb.append(",\"").append(v).append("\":").append(value(v, s, windUnit, fahrenheit));
            sb.append('}');
        }
        if (q.containsKey("hourly")) {
            String[] vars = q.get("hourly").split(",");
            int past = Integer.parseInt(q.getOrDefault("past_days", "0"));
            int days = Integer.parseInt(q.getOrDefault("forecast_days", "7"));
            long start = LocalDate.now(zone).minusDays(past).atStartOfDay(zone).toEpochSecond();
            int hours = 24 * (past + days);
            List<double[][]> samples = new ArrayList<>();
            for (int h = 0; h < hours; h++) samples.add(sample(lat, lon, start + 3600L * h));
            sb.append(",\"hourly_units\":{\"time\":\"iso8601\"");
            for (String v : vars) sb.append(",\"").append(v).append("\":\"").append(unit(v, windUnit, fahrenheit)).append('"');
            sb.append("},\"hourly\":{\"time\":[");
            for (int h = 0; h < hours; h++) {
                long t = start + 3600L * h;
                sb.append(h > 0 ? ",\"" : "\"").append(ISO.format(LocalDateTime.ofInstant(Instant.ofEpochSecond(t), zone))).append('"');
            }
            sb.append(']');
            for (String v : vars) {
                sb.append(",\"").append(v).append("\":[");
                for (int h = 0; h < hours; h++) sb.append(h > 0 ? "," : "").append(value(v, samples.get(h), windUnit, fahrenheit));
                sb.append(']');
            }
            sb.append('}');
        }
        return sb.append('}').toString();
    }

    /** One variable from a sample (row 0 surface, row 1.. the data's levels), in the units asked. */
    private String value(String name, double[][] s, String windUnit, boolean fahrenheit) {
        double[] sf = s[0];
        switch (name) {
            case "temperature_2m": return temp(sf[0], fahrenheit);
            case "dew_point_2m": case "dewpoint_2m": return temp(sf[1], fahrenheit);
            case "precipitation": return round(sf[2]);
            case "surface_pressure": return round(sf[3]);
            case "wind_speed_10m": case "windspeed_10m": return wind(Math.hypot(sf[4], sf[5]), windUnit);
            case "wind_direction_10m": case "winddirection_10m": return direction(sf[4], sf[5]);
            case "wind_gusts_10m": case "windgusts_10m": return wind(sf[6], windUnit);
            default:
        }
        Matcher m = LEVEL.matcher(name);
        if (!m.matches()) throw new IllegalArgumentException("Cannot initialize variable from invalid String value " + name);
        double[] lv = level(s, Integer.parseInt(m.group(2)));
        switch (m.group(1).replace("_", "")) {
            case "temperature": return temp(lv[0], fahrenheit);
            case "dewpoint": return temp(lv[1], fahrenheit);
            case "windspeed": return wind(Math.hypot(lv[2], lv[3]), windUnit);
            case "winddirection": return direction(lv[2], lv[3]);
            case "geopotentialheight": return String.valueOf(Math.round(lv[4]));
            default: return String.valueOf(Math.round(lv[5]));
        }
    }

    /** A pressure level from the sample's levels, linear in log pressure between the two around it (or nearest). */
    private double[] level(double[][] s, int hPa) {
        int[] levels = sites.get(0).levels.get(sites.get(0).levels.firstKey()).keySet().stream()
                .mapToInt(Integer::intValue).toArray();   // ascending pressure
        int hi = 1;
        while (hi < levels.length - 1 && levels[hi] < hPa) hi++;
        int lo = hi - 1;
        double f = (Math.log(hPa) - Math.log(levels[lo])) / (Math.log(levels[hi]) - Math.log(levels[lo]));
        f = Math.max(0, Math.min(1, f));
        double[] a = s[1 + lo], b = s[1 + hi], r = new double[a.length];
        for (int i = 0; i < a.length; i++) r[i] = a[i] + f * (b[i] - a[i]);
        return r;
    }

    /** All fields at a place and UTC time, weighted over the sites and the data's hours. */
    private double[][] sample(double lat, double lon, long epochSec) {
        double[] w = new double[sites.size()];
        double total = 0;
        for (int i = 0; i < w.length; i++) {
            double d = distanceKm(lat, lon, sites.get(i).lat, sites.get(i).lon);
            w[i] = 1 / Math.max(d * d, 1e-6);
            total += w[i];
        }
        double hour = (epochSec % 86400) / 3600.0;
        double[][] out = null;
        for (int i = 0; i < w.length; i++) {
            Site site = sites.get(i);
            Map.Entry<Integer, double[]> e0 = site.surface.floorEntry((int) Math.floor(hour));
            Map.Entry<Integer, double[]> e1 = site.surface.higherEntry(e0.getKey());
            int h1 = e1 == null ? site.surface.firstKey() + 24 : e1.getKey();
            if (e1 == null) e1 = site.surface.firstEntry();
            double f = (hour - e0.getKey()) / (h1 - e0.getKey());
            List<double[]> rows0 = rows(site, e0.getKey()), rows1 = rows(site, e1.getKey());
            if (out == null) out = new double[rows0.size()][];
            for (int r = 0; r < rows0.size(); r++) {
                double[] a = rows0.get(r), b = rows1.get(r);
                if (out[r] == null) out[r] = new double[a.length];
                for (int k = 0; k < a.length; k++) out[r][k] += w[i] / total * (a[k] + f * (b[k] - a[k]));
            }
        }
        return out;
    }

    private static List<double[]> rows(Site site, int hour) {
        List<double[]> rows = new ArrayList<>();
        rows.add(site.surface.get(hour));
        rows.addAll(site.levels.get(hour).values());
        return rows;
    }

    private double elevation(double lat, double lon) {
        double sum = 0, total = 0;
        for (Site s : sites) {
            double d = distanceKm(lat, lon, s.lat, s.lon), w = 1 / Math.max(d * d, 1e-6);
            sum += w * s.elevation;
            total += w;
        }
        return sum / total;
    }

    private Site nearest(double lat, double lon) {
        Site best = sites.get(0);
        for (Site s : sites) {
            if (distanceKm(lat, lon, s.lat, s.lon) < distanceKm(lat, lon, best.lat, best.lon)) best = s;
        }
        return best;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double p1 = Math.toRadians(lat1), p2 = Math.toRadians(lat2), dl = Math.toRadians(lon2 - lon1);
        double c = Math.sin(p1) * Math.sin(p2) + Math.cos(p1) * Math.cos(p2) * Math.cos(dl);
        return 6371 * Math.acos(Math.max(-1, Math.min(1, c)));
    }

    private static String unit(String name, String windUnit, boolean fahrenheit) {
        if (name.contains("temperature") || name.contains("dew")) return fahrenheit ? "°F" : "°C";
        if (name.contains("direction")) return "°";
        if (name.contains("speed") || name.contains("gusts")) {
            return switch (windUnit) { case "kn" -> "kn"; case "ms" -> "m/s"; case "mph" -> "mp/h"; default -> "km/h"; };
        }
        if (name.equals("precipitation")) return "mm";
        if (name.equals("surface_pressure")) return "hPa";
        return name.startsWith("geopotential") ? "m" : "%";
    }

    private static String temp(double c, boolean fahrenheit) {
        return round(fahrenheit ? c * 9 / 5 + 32 : c);
    }

    private static String wind(double kmh, String unit) {
        return round(switch (unit) { case "kn" -> kmh / 1.852; case "ms" -> kmh / 3.6; case "mph" -> kmh / 1.609344; default -> kmh; });
    }

    /** The direction the wind comes from, of the components toward which it blows (u east, v north). */
    private static String direction(double u, double v) {
        return String.valueOf(Math.round((Math.toDegrees(Math.atan2(-u, -v)) + 360) % 360));
    }

    private static String round(double v) {
        return String.valueOf(Math.round(v * 10) / 10.0);
    }

    /** Reads the data file; winds become components (u east, v north, toward which the wind blows). */
    private static List<Site> load() throws IOException {
        List<Site> sites = new ArrayList<>();
        Site site = null;
        for (String raw : Files.readAllLines(StandIns.data().resolve("open-meteo.txt"))) {
            String line = raw.replaceAll("#.*", "").trim();
            if (line.isEmpty()) continue;
            String[] f = line.split("\\s+");
            if (f[0].equals("site")) {
                site = new Site(Double.parseDouble(f[1]), Double.parseDouble(f[2]), Double.parseDouble(f[3]),
                        ZoneId.of(f[4]), new TreeMap<>(), new TreeMap<>());
                sites.add(site);
                continue;
            }
            double[] v = new double[f.length - 2];
            for (int i = 2; i < f.length; i++) v[i - 2] = Double.parseDouble(f[i]);
            int hour = Integer.parseInt(f[0]);
            if (f[1].equals("surface")) {
                site.surface.put(hour, new double[]{v[0], v[1], v[2], v[3], u(v[4], v[5]), w(v[4], v[5]), v[6]});
            } else {
                site.levels.computeIfAbsent(hour, h -> new TreeMap<>()).put(Integer.parseInt(f[1]),
                        new double[]{v[0], v[1], u(v[2], v[3]), w(v[2], v[3]), v[4], v[5]});
            }
        }
        return sites;
    }

    private static double u(double speed, double fromDeg) {
        return -speed * Math.sin(Math.toRadians(fromDeg));
    }

    private static double w(double speed, double fromDeg) {
        return -speed * Math.cos(Math.toRadians(fromDeg));
    }
}
