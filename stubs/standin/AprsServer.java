// Stand-in: the OGN APRS-IS servers (glidern1..3.glidernet.org, aprs.glidernet.org, TCP port 14580). Not part of
// the app.
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An APRS-IS server as OGN runs them: it greets with its version, takes the login
 * {@code user CALL pass CODE vers NAME VER [filter ...]}, answers {@code # logresp}, takes filter changes
 * ({@code #filter ...}) and sends every 20 s a keep-alive comment with its name and address. Each position packet a
 * verified client sends (a receive-only login, pass -1, may not send) goes to every other client whose range filters
 * ({@code r/lat/lon/km}, any number of them) cover the packet's position.
 */
final class AprsServer {

    static final int PORT = 14580;
    static final String NAME = "GLIDERN1";
    private static final String VERSION = "aprsc 2.1.19-standin";
    private static final Pattern LOGIN = Pattern.compile("^user\\s+(\\S+)\\s+pass\\s+(-?\\d+)(?:\\s+vers\\s+\\S+\\s+\\S+)?(?:\\s+filter\\s+(.*))?$");
    private static final Pattern RANGE = Pattern.compile("^r/(-?[\\d.]+)/(-?[\\d.]+)/([\\d.]+)$");
    private static final Pattern POSITION = Pattern.compile(
            "^[^>]+>[^:]+:[!=/@](?:\\d{6}[hz/])?(\\d{2})(\\d{2}\\.\\d+)([NS]).(\\d{3})(\\d{2}\\.\\d+)([EW])");

    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final ServerSocket server;

    private AprsServer(InetAddress addr) throws IOException {
        server = new ServerSocket(PORT, 50, addr);
    }

    static void start(InetAddress addr) throws IOException {
        AprsServer s = new AprsServer(addr);
        StandIns.POOL.execute(s::accept);
        StandIns.POOL.execute(s::keepAlive);
    }

    /** The APRS-IS passcode of a callsign (its SSID left out). */
    static int passcode(String callsign) {
        String call = callsign.toUpperCase(Locale.ROOT).split("-")[0];
        int hash = 0x73e2;
        for (int i = 0; i < call.length(); i += 2) {
            hash ^= call.charAt(i) << 8;
            if (i + 1 < call.length()) hash ^= call.charAt(i + 1);
        }
        return hash & 0x7fff;
    }

    private void accept() {
        while (true) {
            try {
                Socket s = server.accept();
                s.setTcpNoDelay(true);
                Client c = new Client(s);
                clients.add(c);
                StandIns.POOL.execute(c::serve);
            } catch (IOException e) {
                return;
            }
        }
    }

    private void keepAlive() {
        while (true) {
            try {
                Thread.sleep(20_000);
            } catch (InterruptedException e) {
                return;
            }
            String line = "# " + VERSION + " " + ZonedDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.RFC_1123_DATE_TIME)
                    + " " + NAME + " " + server.getInetAddress().getHostAddress() + ":" + PORT;
            for (Client c : clients) c.send(line);
        }
    }

    /** One connected client: its login, its filter, and the packets it sends. */
    private final class Client {
        final Socket socket;
        final PrintWriter out;
        volatile boolean verified;
        volatile List<double[]> ranges = List.of();

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8), true);
        }

        synchronized void send(String line) {
            out.print(line + "\r\n");
            out.flush();
        }

        void serve() {
            try (socket; BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                send("# " + VERSION);
                String line;
                boolean loggedIn = false;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty()) continue;
                    if (!loggedIn) {
                        Matcher m = LOGIN.matcher(line);
                        if (!m.matches()) continue;
                        loggedIn = true;
                        verified = Integer.parseInt(m.group(2)) == passcode(m.group(1));
                        if (m.group(3) != null) ranges = ranges(m.group(3));
                        send("# logresp " + m.group(1) + (verified ? " verified" : " unverified") + ", server " + NAME);
                    } else if (line.startsWith("#filter")) {
                        ranges = ranges(line.substring(7));
                    } else if (line.charAt(0) != '#' && verified) {
                        relay(line);
                    }
                }
            } catch (IOException e) {
                // the client went away
            } finally {
                clients.remove(this);
            }
        }

        /**
         * Forwards the line unchanged each time it arrives, unlike an APRS-IS server, which adds a
         * q construct to the path and drops packets it has seen recently.
         */
        private void relay(String packet) {
            Matcher m = POSITION.matcher(packet);
            if (!m.find()) return;
            double lat = Integer.parseInt(m.group(1)) + Double.parseDouble(m.group(2)) / 60;
            double lon = Integer.parseInt(m.group(4)) + Double.parseDouble(m.group(5)) / 60;
            if (m.group(3).equals("S")) lat = -lat;
            if (m.group(6).equals("W")) lon = -lon;
            for (Client c : clients) {
                if (c != this && c.covers(lat, lon)) c.send(packet);
            }
        }

        boolean covers(double lat, double lon) {
            for (double[] r : ranges) {
                if (km(r[0], r[1], lat, lon) <= r[2]) return true;
            }
            return false;
        }
    }

    /**
     * Keeps only r/lat/lon/km terms and ignores every other term, unlike aprsc, which also filters
     * by other kinds such as prefix (p/) and budlist (b/).
     */
    private static List<double[]> ranges(String filter) {
        List<double[]> out = new ArrayList<>();
        for (String term : filter.trim().split("\\s+")) {
            Matcher m = RANGE.matcher(term);
            if (m.matches()) out.add(new double[] {Double.parseDouble(m.group(1)), Double.parseDouble(m.group(2)),
                    Double.parseDouble(m.group(3))});
        }
        return out;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }
}
