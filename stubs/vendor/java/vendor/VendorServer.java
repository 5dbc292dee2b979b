// Stand-in for the vendor's licence, product and account server and for the payment page, over HTTPS, for tests
// and the app's start command. Not app code. The app's URLs stay as they are (https://vendor.example/...,
// https://license-server.example/..., the payment POST): the test JVM resolves those hosts to 127.0.0.1
// (-Djdk.net.hosts.file=stubs/vendor/hosts) and trusts this server's self-signed certificate (trustInThisJvm()).
// The URLs carry no port, so the server has to listen on 443 (root, as here and in CI); the port is a parameter.
// Rules: the licence check never licenses (UNLICENSED, or ACCOUNT BANNED for a banned e-mail); payments never
// complete. No caller can fix a reply: each is computed from the server's state.
package vendor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class VendorServer implements Closeable {
    public static final String[] HOSTS = {"vendor.example", "license-server.example", "yoomoney.ru", "localhost"};
    public static final String PASSWORD = "changeit";
    public static final int MAX_ATTEMPTS = 3;
    private static Path keyStore, trustStore;

    private final HttpsServer server;
    private final Path products;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, Integer> wrongTries = new HashMap<>();
    private final Set<String> confirmed = new HashSet<>(), banned = new HashSet<>(), expired = new HashSet<>();
    private final List<String> requests = new ArrayList<>();

    /** Products from the system property vendor.products, or stubs/vendor/products.txt under the working folder. */
    public VendorServer(int port) throws IOException {
        this(port, Path.of(System.getProperty("vendor.products", "stubs/vendor/products.txt")));
    }

    public VendorServer(int port, Path products) throws IOException {
        this.products = products;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(keyStore())) {
                ks.load(in, PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASSWORD.toCharArray());
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            server.setHttpsConfigurator(new HttpsConfigurator(ctx));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() { return server.getAddress().getPort(); }

    /** A client SSLContext that trusts this server (and nothing else). */
    public static SSLContext clientContext() throws IOException {
        try {
            KeyStore ts = KeyStore.getInstance("PKCS12");
            keyStore();
            try (InputStream in = Files.newInputStream(trustStore)) {
                ts.load(in, PASSWORD.toCharArray());
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(ts);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            return ctx;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Makes every later HttpsURLConnection of this JVM trust this server. */
    public static void trustInThisJvm() throws IOException {
        HttpsURLConnection.setDefaultSSLSocketFactory(clientContext().getSocketFactory());
    }

    /** One key pair a JVM, made with the JDK's keytool (self-signed, for all HOSTS and 127.0.0.1). */
    private static synchronized Path keyStore() throws IOException {
        if (keyStore != null) return keyStore;
        Path dir = Files.createTempDirectory("vendor-stand-in");
        Path ks = dir.resolve("server.p12"), ts = dir.resolve("trust.p12");
        for (Path f : List.of(dir, ks, ts)) f.toFile().deleteOnExit();
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        String san = "SAN=ip:127.0.0.1," + List.of(HOSTS).stream().map(h -> "dns:" + h).collect(Collectors.joining(","));
        run(keytool, "-genkeypair", "-keystore", ks.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD,
                "-keypass", PASSWORD, "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=vendor.example", "-ext", san);
        try (InputStream in = Files.newInputStream(ks); OutputStream out = Files.newOutputStream(ts)) {
            KeyStore server = KeyStore.getInstance("PKCS12"), trust = KeyStore.getInstance("PKCS12");
            server.load(in, PASSWORD.toCharArray());
            trust.load(null, null);
            trust.setCertificateEntry("server", server.getCertificate("server"));
            trust.store(out, PASSWORD.toCharArray());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        trustStore = ts;
        return keyStore = ks;
    }

    private static void run(String... cmd) throws IOException {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (p.waitFor() != 0) throw new IOException("keytool failed: " + out);
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** The code that new_account sent to this e-mail (null if none). */
    public synchronized String codeFor(String email) { return codes.get(email); }
    public synchronized boolean isConfirmed(String email) { return confirmed.contains(email); }
    public synchronized void ban(String email) { banned.add(email); }
    /** The e-mail's code is past its time: verification answers CODE EXPIRED until the next new_account. */
    public synchronized void expire(String email) { expired.add(email); }
    /** Requests so far, as "GET host/path?query" (POST bodies appended after a space). */
    public synchronized List<String> requests() { return new ArrayList<>(requests); }

    private void handle(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getRawQuery();
        Map<String, String> p = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), pair.substring(eq + 1)); // the app sends values unencoded
        }
        String reply, type = "text/plain; charset=utf-8";
        int status = 200;
        synchronized (this) {
            requests.add(ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Host") + ex.getRequestURI()
                    + (body.isEmpty() ? "" : " " + body));
            if (path.equals("/activation.php")) {
                reply = activation(p.getOrDefault("action", ""), p.getOrDefault("email", ""), p.get("code"));
            } else if (path.equals("/producttypes.php") && "get_products".equals(p.get("action"))) {
                reply = products();
            } else if (path.equals("/quickpay/confirm.xml")) {
                reply = "<html><body><p>Payment not completed (stand-in: nothing is ever paid).</p></body></html>";
                type = "text/html; charset=utf-8";
            } else {
                status = 404;
                reply = "NOT FOUND";
            }
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String activation(String action, String email, String code) {
        switch (action) {
            case "check_license":
                return banned.contains(email) ? "ACCOUNT BANNED" : "UNLICENSED";
            case "new_account":
                if (banned.contains(email)) return "ACCOUNT BANNED";
                codes.put(email, String.format("%06d", random.nextInt(1_000_000)));
                wrongTries.remove(email);
                expired.remove(email);
                return "ACCOUNT CREATED"; // a new code; a confirmed account stays confirmed
            case "verification_code":
                if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return "INVALID EMAIL";
                if (banned.contains(email)) return "ACCOUNT BANNED";
                if (!codes.containsKey(email)) return "ACCOUNT NOT FOUND";
                if (confirmed.contains(email)) return "ACCOUNT ALREADY CONFIRMED";
                if (wrongTries.getOrDefault(email, 0) >= MAX_ATTEMPTS) return "MAX ATTEMPTS REACHED";
                if (expired.contains(email)) return "CODE EXPIRED";
                if (codes.get(email).equals(code)) {
                    confirmed.add(email);
                    return "CODE ACCEPTED";
                }
                wrongTries.merge(email, 1, Integer::sum);
                return "CODE NOT MATCH";
            default:
                return "UNKNOWN ACTION";
        }
    }

    /** The product lines of the data file ('#' lines and blank lines skipped) joined by '/'; "" if no file. */
    private String products() throws IOException {
        if (!Files.isRegularFile(products)) return "";
        return Files.readAllLines(products, StandardCharsets.UTF_8).stream().map(String::trim)
                .filter(l -> !l.isEmpty() && !l.startsWith("#")).collect(Collectors.joining("/"));
    }

    @Override
    public void close() { server.stop(0); }
}
