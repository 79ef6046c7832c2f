import java.io.InputStream;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Build step for the network stand-ins (run with "java build-tools/StandInCert.java"; JDK only):
 *   hosts=<file>   the names the app calls, one or more a line; each is mapped to addr
 *   addr=<ip>      the loopback address the stand-ins bind (default 127.0.0.1)
 *   out=<dir>      writes <dir>/hosts (that file + this machine's own name, for InetAddress.getLocalHost()),
 *                  <dir>/server.p12 (key + self-signed certificate, one SAN per name) and
 *                  <dir>/truststore.p12 (that certificate only), unless they are already there for the same names
 *   password=<pw>  of both stores
 */
public class StandInCert {
    /**
     * Arguments are recognized by prefix, and an unknown one throws IllegalArgumentException.
     */
    public static void main(String[] args) throws Exception {
        Path hosts = null, out = null;
        String password = "standin", addr = "127.0.0.1";
        for (String a : args) {
            if (a.startsWith("hosts=")) hosts = Path.of(a.substring(6));
            else if (a.startsWith("out=")) out = Path.of(a.substring(4));
            else if (a.startsWith("password=")) password = a.substring(9);
            else if (a.startsWith("addr=")) addr = a.substring(5);
            else throw new IllegalArgumentException(a);
        }
        Files.createDirectories(out);

        Set<String> names = new TreeSet<>();
        // The loopback lines for localhost come first, so localhost still resolves when this file
        // replaces the system's name lookup.
        StringBuilder hostsOut = new StringBuilder("# written by build-tools/StandInCert.java from " + hosts + "\n127.0.0.1 localhost\n::1 localhost\n");
        for (String line : Files.readAllLines(hosts)) {
            // A comment after '#' is removed before splitting. "a.test b.test # x" becomes "<addr>
            // a.test b.test", and a blank or comment-only line gives [""] and is skipped.
            String[] f = line.replaceAll("#.*", "").trim().split("\\s+");
            if (f[0].isEmpty()) continue;
            hostsOut.append(addr).append(' ').append(String.join(" ", f)).append('\n');
            // Lower-cased, so the names compare equal to the DNS names read back from the
            // certificate.
            for (String n : f) names.add(n.toLowerCase());
        }
        try {   // jdk.net.hosts.file replaces DNS *and* /etc/hosts: without this line getLocalHost() fails
            String self = InetAddress.getLocalHost().getHostName();
            if (!names.contains(self)) hostsOut.append("127.0.0.1 ").append(self).append("   # this machine\n");
        } catch (Exception e) {
            System.out.println("[stand-in cert] this machine's name does not resolve; left out: " + e.getMessage());
        }
        Files.writeString(out.resolve("hosts"), hostsOut);

        Path server = out.resolve("server.p12"), trust = out.resolve("truststore.p12"), cer = out.resolve("server.cer");
        // Added after the hosts file is written because the header already maps localhost. It goes
        // only into the certificate and the comparison set.
        names.add("localhost");
        // The name set always holds at least "localhost", so the empty set that sanNames returns
        // on any failure never matches, and the stores are then rebuilt.
        if (Files.exists(server) && Files.exists(trust) && names.equals(sanNames(server, password))) return;

        long t0 = System.nanoTime();
        // Both stores start empty, so keytool never finds a "standin" entry left from an older
        // certificate.
        Files.deleteIfExists(server);
        Files.deleteIfExists(trust);
        List<String> san = new ArrayList<>();
        for (String n : names) san.add("dns:" + n);
        san.add("ip:" + addr);
        keytool("-genkeypair", "-alias", "standin", "-keyalg", "EC", "-groupname", "secp256r1",
                "-sigalg", "SHA256withECDSA", "-validity", "3650", "-dname", "CN=network stand-in",
                "-ext", "SAN=" + String.join(",", san),
                "-keystore", server.toString(), "-storetype", "PKCS12", "-storepass", password, "-keypass", password);
        // The certificate is written in PEM form to server.cer, and that file is then the only
        // entry imported into the truststore.
        keytool("-exportcert", "-alias", "standin", "-keystore", server.toString(), "-storepass", password,
                "-rfc", "-file", cer.toString());
        keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cer.toString(),
                "-keystore", trust.toString(), "-storetype", "PKCS12", "-storepass", password);
        System.out.printf("[stand-in cert] new certificate for %s (%d ms)%n", names, (System.nanoTime() - t0) / 1_000_000);
    }

    /**
     * SAN entries of type 2 are DNS names; IP entries (type 7) are ignored, matching the names
     * set. Any failure, such as a wrong password, a missing alias or no SAN extension, returns an
     * empty set.
     */
    private static Set<String> sanNames(Path p12, String password) {
        try (InputStream in = Files.newInputStream(p12)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password.toCharArray());
            Set<String> dns = new TreeSet<>();
            for (List<?> e : ((X509Certificate) ks.getCertificate("standin")).getSubjectAlternativeNames()) {
                if (((Integer) e.get(0)) == 2) dns.add((String) e.get(1));
            }
            return dns;
        } catch (Exception e) {
            return Set.of();
        }
    }

    /**
     * Uses the keytool of the JDK running this program. Its merged output is read before waitFor
     * and shown only when it fails.
     */
    private static void keytool(String... args) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) throw new IllegalStateException("keytool " + args[0] + " failed:\n" + output);
    }
}
