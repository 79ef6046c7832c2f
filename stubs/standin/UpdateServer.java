// Stand-in: the app's download server (downloads.example). Not part of the app.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HexFormat;

/**
 * Serves the files of a folder ({@code -Dstandin.downloads}, default target/standin/downloads) with the ETag,
 * Content-Length and Last-Modified of the file itself, for HEAD and GET, after a round trip of
 * {@code -Dstandin.latencyMs} (default 0).
 */
public final class UpdateServer implements HttpHandler {

    public static Path folder() {
        return Path.of(System.getProperty("standin.downloads", "target/standin/downloads"));
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {   // a network's round trip, -Dstandin.latencyMs
            Thread.sleep(Long.getLong("standin.latencyMs", 0));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Path file = folder().resolve(ex.getRequestURI().getPath().replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(folder()) || !Files.isRegularFile(file)) {
            StandIns.reply(ex, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] body = Files.readAllBytes(file);
        Instant modified = Files.getLastModifiedTime(file).toInstant();
        try {
            ex.getResponseHeaders().set("ETag",
                    "\"" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body), 0, 8) + "\"");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        ex.getResponseHeaders().set("Last-Modified",
                DateTimeFormatter.RFC_1123_DATE_TIME.format(modified.atOffset(ZoneOffset.UTC)));
        if (ex.getRequestMethod().equals("HEAD")) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
        StandIns.reply(ex, 200, "application/vnd.android.package-archive", body);
    }
}
