// Stand-in for the contribution service, which these machines can't reach. It listens on this
// machine and does the real work of the API ContributionUploadClient calls. The app reaches it
// because the test JVM maps contribution-service.example to 127.0.0.1 via -Djdk.net.hosts.file
// and trusts its certificate.
package com.fenbero.moneyreader.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ContributionService {
    private static final Pattern PATH = Pattern.compile(
        "/v1/contributions/([0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12})");
    private static final Pattern HEX = Pattern.compile("[0-9a-f]{64}");
    private static final int MAX_ZIP = 20 << 20;

    private static final class Held { String token, zipSha, manifestSha; byte[] zip; long receivedAt; boolean withdrawn; }

    private static final class Fail extends Exception {
        final int code;
        Fail(int code, String error) { super(error, null, false, false); this.code = code; }
    }

    private final Map<UUID, Held> held = new HashMap<>();
    private final HttpsServer server;

    public ContributionService(SSLContext ssl, InetSocketAddress address) throws IOException {
        server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
    }

    public static SSLContext sslContext(File pkcs12, char[] password) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(pkcs12)) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** The ZIP held for id, or null if none was uploaded or it was withdrawn. */
    public synchronized byte[] zip(UUID id) {
        Held h = held.get(id);
        return h == null || h.zip == null ? null : h.zip.clone();
    }

    /** "received", "withdrawn", or null if id is unknown. */
    public synchronized String status(UUID id) {
        Held h = held.get(id);
        return h == null ? null : h.withdrawn ? "withdrawn" : "received";
    }

    private void handle(HttpExchange x) throws IOException {
        // The body is read before answering, so the client can finish sending even on an error.
        byte[] body = x.getRequestBody().readNBytes(MAX_ZIP + 1);
        int code = 200;
        String json;
        try {
            json = answer(x.getRequestMethod(), x.getRequestURI().getRawPath(),
                x.getRequestHeaders().getFirst("Authorization"), x.getRequestHeaders().getFirst("X-Manifest-SHA256"), body);
        } catch (Fail f) {
            code = f.code;
            json = "{\"error\":\"" + f.getMessage() + "\"}";
        }
        byte[] out = json.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, out.length);
        try (OutputStream o = x.getResponseBody()) { o.write(out); }
    }

    private synchronized String answer(String method, String path, String auth, String sha, byte[] body) throws Fail {
        Matcher m = PATH.matcher(path);
        if (!m.matches()) throw new Fail(404, "not_found");
        if (!method.equals("GET") && !method.equals("PUT") && !method.equals("DELETE")) throw new Fail(405, "method_not_allowed");
        if (auth == null || !auth.startsWith("Bearer ") || !HEX.matcher(auth.substring(7)).matches()) throw new Fail(401, "unauthorized");
        UUID id = UUID.fromString(m.group(1));
        Held h = held.get(id);
        if (h != null && !h.token.equals(auth.substring(7))) throw new Fail(403, "forbidden");
        if (method.equals("PUT")) {
            if (body.length > MAX_ZIP) throw new Fail(413, "too_large");
            String zipSha = sha256(body);
            if (h == null) {
                h = new Held();
                h.manifestSha = manifestSha(body);
                h.token = auth.substring(7);
                h.zipSha = zipSha;
                h.zip = body;
                h.receivedAt = System.currentTimeMillis();
                held.put(id, h);
            } else if (h.withdrawn) {
                throw new Fail(409, "withdrawn");
            } else if (!h.zipSha.equals(zipSha)) {
                throw new Fail(409, "conflict");
            }
        } else if (h == null) {
            throw new Fail(404, "not_found");
        } else if (method.equals("DELETE")) {
            if (sha == null || !HEX.matcher(sha).matches()) throw new Fail(400, "invalid_manifest_sha256");
            if (!sha.equals(h.manifestSha)) throw new Fail(409, "manifest_mismatch");
            h.withdrawn = true;
            h.zip = null;
        }
        return "{\"contribution_id\":\"" + id + "\",\"status\":\"" + (h.withdrawn ? "withdrawn" : "received")
            + "\",\"received_at_ms\":" + h.receivedAt + ",\"manifest_sha256\":\"" + h.manifestSha
            + "\",\"review_status\":\"" + (h.withdrawn ? "withdrawn" : "pending") + "\"}";
    }

    private static String manifestSha(byte[] zip) throws Fail {
        String sha = null;
        int count = 0;
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.getName().equals("manifest.json")) { sha = sha256(in.readAllBytes()); count++; }
            }
        } catch (IOException | RuntimeException e) {
            throw new Fail(400, "invalid_zip");
        }
        if (count != 1) throw new Fail(400, "invalid_zip");
        return sha;
    }

    private static String sha256(byte[] bytes) {
        try {
            return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
