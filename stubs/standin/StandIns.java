// Stand-in: the local servers that answer the outside hosts the app names (listed in stubs/standin/hosts),
// for the tests and the start command. Not part of the app.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * One HTTPS server on {@code -Dstandin.addr}:443 that hands each request to the stand-in of its Host, started once
 * per JVM by {@link #ensureStarted()} with the APRS-IS server ({@link AprsServer}). The hosts file and the certificate
 * come from build-tools/StandInCert.java; Surefire's argLine points the JVM's name lookups and trust store at them.
 */
public final class StandIns {

    /** Host name to stand-in: one line for each outside HTTPS server. */
    static final Map<String, HttpHandler> HTTPS = Map.of(
            "downloads.example", new UpdateServer(),
            "ddb.glidernet.org", new DeviceDbs.Ogn(),
            "www.flarmnet.org", new DeviceDbs.FlarmNet(),
            "api.open-meteo.com", new OpenMeteo(),
            "s3.amazonaws.com", new TerrainTiles(),
            "api.core.openaip.net", new OpenAip());

    static final ExecutorService POOL = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stand-in");
        t.setDaemon(true);
        return t;
    });

    private static boolean started;

    private StandIns() {
    }

    /** The loopback address the stand-ins listen on. */
    public static InetAddress address() throws IOException {
        return InetAddress.getByName(System.getProperty("standin.addr", "127.0.0.1"));
    }

    /** The folder of the stand-ins' data files (stubs/data). */
    public static Path data() {
        return Path.of(System.getProperty("standin.data", "stubs/data"));
    }

    /** Starts the stand-ins unless this JVM (or another process) already serves them. */
    public static synchronized void ensureStarted() throws Exception {
        if (started || listening(443)) {
            started = true;
            return;
        }
        char[] password = System.getProperty("standin.password", "standin").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Path.of(System.getProperty("standin.keystore", "target/standin/server.p12")))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS", tlsProvider());
        ssl.init(kmf.getKeyManagers(), null, null);
        System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpsServer https = HttpsServer.create(new InetSocketAddress(address(), 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", StandIns::route);
        https.setExecutor(POOL);
        https.start();
        AprsServer.start(address());
        started = true;
    }

    /**
     * Next to Robolectric (Conscrypt the first provider) the JDK's own TLS breaks on its first use, so serve with
     * Conscrypt when it is on the class path.
     */
    private static Provider tlsProvider() {
        Provider p = Security.getProvider("Conscrypt");
        if (p != null) return p;
        try {
            return (Provider) Class.forName("org.conscrypt.Conscrypt").getMethod("newProvider").invoke(null);
        } catch (ReflectiveOperationException e) {
            return Security.getProvider("SunJSSE");
        }
    }

    private static boolean listening(int port) {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(address(), port), 300);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void route(HttpExchange ex) throws IOException {
        String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
        HttpHandler h = HTTPS.get(host);
        try (ex) {
            if (h != null) h.handle(ex);
            else reply(ex, 404, "text/plain", ("no stand-in for " + host + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    static Map<String, String> query(URI uri) {
        Map<String, String> map = new HashMap<>();
        if (uri.getRawQuery() == null) return map;
        for (String kv : uri.getRawQuery().split("&")) {
            int i = kv.indexOf('=');
            if (i > 0) map.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
        return map;
    }

    static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.sendResponseHeaders(status, head ? -1 : body.length);
        if (!head) ex.getResponseBody().write(body);
    }
}
