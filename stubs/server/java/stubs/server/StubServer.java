// Stand-in server for the tests and the start, not the real service. It answers, over TLS on
// 127.0.0.1:443, for every host the app names (see stubs/server/hosts), on the seed data of
// stubs/server/seed.json, keeping state in memory for the run.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static stubs.server.Json.o;
import static stubs.server.Offline.x;

/**
 * Start: {@code java -cp <stubs classes>:<gson-2.10.1.jar> stubs.server.StubServer}, run from the
 * project directory (or set -Dstubs.dir). System properties: stubs.port (443), stubs.bind
 * (127.0.0.1), stubs.dir (stubs/server; holds seed.json and stubs.p12), stubs.seed, stubs.keystore,
 * stubs.keystorePassword (changeit). Prints one line "StubServer ready ..." when it listens.
 *
 * Control hook (for tests): GET https://stubs.example/control?down=host1,host2 answers those hosts
 * with HTTP 503 until ?up=host1 or ?reset=1; ?reset=1 also restores the seed state (sessions,
 * loans, reservations, read-later lists, marks, audio states, settings); ?set=key:value changes a
 * setting (isSupported, minSdk, endOfLife, readerVersion, playerVersion, userMessage,
 * androidRedirectUrl, maxPageSize: the most search hits one page returns, 0 = as many as asked).
 * Every control call answers the current down hosts and settings.
 */
public final class StubServer {

    static final List<String> HOSTS = List.of(
            "api.example", "api-staging.example", "publish.example", "ralmelin-be.example",
            "backend.example", "backend-staging.example", "offline.api.streaming.pubhub.dk",
            "audio.api.streaming.pubhub.dk", "images.example", "ralmelin.example", "stubs.example");

    /** An HTTP answer. */
    static final class Res {
        final int status; final String type; final byte[] body;
        final Map<String, String> headers = new HashMap<>();
        Res(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
        static Res json(int status, String json) { return new Res(status, "application/json; charset=utf-8", Media.utf8(json)); }
        static Res text(int status, String type, String text) { return new Res(status, type, Media.utf8(text)); }
        static Res html(int status, String title, String bodyHtml) {
            return text(status, "text/html; charset=utf-8", "<!DOCTYPE html>\n<!-- Page of the stand-in server (stubs/server), not the real site. -->\n"
                    + "<html><head><meta charset=\"utf-8\"><title>" + x(title) + "</title></head><body><h1>" + x(title) + "</h1>\n"
                    + bodyHtml + "\n</body></html>\n");
        }
    }

    private final Store store;
    private final LendingApi lending;
    private final NewsGallery gallery;
    private final Offline offline;
    private final HttpsServer server;
    private final ExecutorService executor;

    private StubServer(Store store, HttpsServer server) {
        this.store = store;
        this.lending = new LendingApi(store);
        this.gallery = new NewsGallery(store);
        this.offline = new Offline(store);
        this.server = server;
        this.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "stubs"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts the stubs; returns once they listen. */
    public static StubServer start(String bind, int port, Path seed, Path keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) { ks.load(in, password); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, port), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        StubServer stubs = new StubServer(new Store(seed), https);
        https.start();
        return stubs;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get(System.getProperty("stubs.dir", "stubs/server"));
        String bind = System.getProperty("stubs.bind", "127.0.0.1");
        int port = Integer.getInteger("stubs.port", 443);
        Path seed = Paths.get(System.getProperty("stubs.seed", dir.resolve("seed.json").toString()));
        Path keystore = Paths.get(System.getProperty("stubs.keystore", dir.resolve("stubs.p12").toString()));
        char[] password = System.getProperty("stubs.keystorePassword", "changeit").toCharArray();
        start(bind, port, seed, keystore, password);
        System.out.println("StubServer ready on https://" + bind + ":" + port + " for " + String.join(" ", HOSTS));
        System.out.flush();
        Thread.currentThread().join();   // runs until killed
    }

    // ---- for tests and the start: run the stubs as a child process ----

    private static Process child;

    /**
     * Makes sure the stubs answer and resets their state to the seed: if https://stubs.example/control
     * answers (the calling JVM needs the hosts file and trust store settings), it only resets;
     * otherwise it starts this class as a child JVM (class path: the folders or jars holding this
     * class and Gson; -Dstubs.dir passed on, default stubs/server under the working directory),
     * waits for its "ready" line and stops it when the calling JVM exits.
     */
    public static synchronized void ensureRunning() throws Exception {
        if (controlAnswers()) return;
        String dir = Paths.get(System.getProperty("stubs.dir", "stubs/server")).toAbsolutePath().toString();
        String cp = classRoot(StubServer.class) + java.io.File.pathSeparator + classRoot(com.google.gson.Gson.class);
        ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Dstubs.dir=" + dir, "-Dstubs.bind=" + System.getProperty("stubs.bind", "127.0.0.1"), "-Dstubs.port=" + Integer.getInteger("stubs.port", 443), "-cp", cp, StubServer.class.getName());
        pb.redirectErrorStream(true);
        Process p = pb.start();
        java.io.BufferedReader out = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder seen = new StringBuilder();
        long deadline = System.currentTimeMillis() + 30000;
        String line;
        while ((line = out.readLine()) != null) {
            seen.append(line).append('\n');
            if (line.startsWith("StubServer ready")) break;
            if (System.currentTimeMillis() > deadline) break;
        }
        if (line == null || !line.startsWith("StubServer ready")) {
            p.destroy();
            // Another copy may have bound the port meanwhile (e.g. one started beside the build).
            for (int i = 0; i < 20; i++) {
                if (controlAnswers()) return;
                Thread.sleep(500);
            }
            throw new IllegalStateException("the stubs did not start:\n" + seen);
        }
        child = p;
        Thread drain = new Thread(() -> { try { while (out.readLine() != null) { } } catch (IOException ignored) { } }, "stubs-output");
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(StubServer::stopChild));
    }

    /** Stops the child JVM started by ensureRunning, if any. */
    public static synchronized void stopChild() {
        if (child != null) { child.destroy(); child = null; }
    }

    private static boolean controlAnswers() {
        try {
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("https://stubs.example/control?reset=1").openConnection();
            c.setConnectTimeout(2000);
            c.setReadTimeout(5000);
            boolean ok = c.getResponseCode() == 200;
            c.getInputStream().readAllBytes();
            return ok;
        } catch (IOException e) {
            return false;
        }
    }

    /** The class-path entry (folder or jar) a class was loaded from, found through its .class resource. */
    private static String classRoot(Class<?> c) throws Exception {
        String res = c.getName().replace('.', '/') + ".class";
        java.net.URL u = c.getClassLoader() != null ? c.getClassLoader().getResource(res) : ClassLoader.getSystemResource(res);
        if (u == null) throw new IllegalStateException("cannot find " + res);
        String s = u.toString();
        if (s.startsWith("jar:")) return Paths.get(new java.net.URI(s.substring(4, s.indexOf("!/")))).toString();
        return Paths.get(new java.net.URI(s.substring(0, s.length() - res.length()))).toString();
    }

    // ---- request handling ----

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            res = route(ex);
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = Res.text(500, "text/plain; charset=utf-8", "stub error: " + e);
        }
        try {
            for (Map.Entry<String, String> h : res.headers.entrySet()) ex.getResponseHeaders().add(h.getKey(), h.getValue());
            ex.getResponseHeaders().set("Content-Type", res.type);
            boolean head = "HEAD".equals(ex.getRequestMethod());
            ex.sendResponseHeaders(res.status, head || res.body.length == 0 ? -1 : res.body.length);
            if (!head && res.body.length > 0) ex.getResponseBody().write(res.body);
        } finally {
            ex.close();
        }
    }

    private Res route(HttpExchange ex) throws IOException {
        String host = hostOf(ex);
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        String rawQuery = ex.getRequestURI().getRawQuery();
        Map<String, String> query = parseQuery(rawQuery);
        Map<String, String> headers = new HashMap<>();
        for (Map.Entry<String, List<String>> h : ex.getRequestHeaders().entrySet())
            if (!h.getValue().isEmpty()) headers.put(h.getKey().toLowerCase(Locale.ROOT), h.getValue().get(0));
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String session = cookie(ex, LendingApi.COOKIE);

        synchronized (store) {
            if (host.equals("stubs.example")) return control(path, query);
            if (store.downHosts.contains(host)) return Res.text(503, "text/plain; charset=utf-8", "Service unavailable (" + host + " is down by the stubs control)");
            switch (host) {
                case "api.example": case "api-staging.example":
                    if (!path.equals("/v5/rpc.php") || !"POST".equals(method)) return Res.text(404, "text/plain", "not found");
                    return rpc(body, (m, p) -> lending.call(m, p, session));
                case "publish.example":
                    if (!path.equals("/ajax.php") || !"POST".equals(method)) return Res.text(404, "text/plain", "not found");
                    String auth = headers.get("melnetix-cms-authentication");
                    return rpc(body, (m, p) -> new LendingApi.Reply(gallery.call(m, p, auth), null));
                case "ralmelin-be.example": case "backend.example": case "backend-staging.example":
                    if (path.equals("/v5/endoflife-android.php")) return Res.json(200, o("status", store.seed.settings.endOfLife).toString());
                    if (path.equals("/v5/checkauth.php") && !host.equals("ralmelin-be.example")) return offline.checkAuth(query, session);
                    return Res.text(404, "text/plain", "not found");
                case "offline.api.streaming.pubhub.dk": return offline.offlineHost(method, path, query, headers, body);
                case "audio.api.streaming.pubhub.dk": return offline.audioHost(method, path, headers, body);
                case "images.example": return images(path, rawQuery);
                case "ralmelin.example": return page(path);
                default: return Res.text(404, "text/plain", "unknown host " + host);
            }
        }
    }

    private interface RpcHandler { LendingApi.Reply call(String method, JsonArray params); }

    /** JSON-RPC 2.0: answers {"jsonrpc":"2.0","id":<the request id>,"result":..}, never an error object. */
    private static Res rpc(String body, RpcHandler handler) {
        JsonElement id = null;
        LendingApi.Reply reply;
        try {
            JsonObject req = JsonParser.parseString(body).getAsJsonObject();
            id = req.get("id");
            String method = req.has("method") ? req.get("method").getAsString() : "";
            JsonArray params = req.has("params") && req.get("params").isJsonArray() ? req.getAsJsonArray("params") : new JsonArray();
            reply = handler.call(method, params);
        } catch (RuntimeException e) {
            // A body that does not parse, or whose method is not a string, gets HTTP 200 with the
            // -32700 error placed under result. So does any RuntimeException thrown by the handler
            // itself. JSON-RPC 2.0 instead sends errors in an error member and gives handler
            // failures the internal-error code -32603.
            reply = new LendingApi.Reply(LendingApi.err(-32700, "Could not read the request: " + e.getMessage()), null);
        }
        Res res = Res.json(200, o("jsonrpc", "2.0", "id", id, "result", reply.result).toString());
        if (reply.setCookie != null) res.headers.put("Set-Cookie", reply.setCookie);
        return res;
    }

    // ---- control hook ----

    private Res control(String path, Map<String, String> query) {
        if (!path.equals("/control")) return Res.text(404, "text/plain", "not found");
        if (query.containsKey("reset")) store.reset();
        for (String h : split(query.get("down"))) store.downHosts.add(h);
        for (String h : split(query.get("up"))) store.downHosts.remove(h);
        String set = query.get("set");
        if (set != null) {
            int c = set.indexOf(':');
            if (c < 0) return Res.json(400, o("message", "set=key:value").toString());
            String key = set.substring(0, c), value = set.substring(c + 1);
            Store.Settings st = store.seed.settings;
            try {
                switch (key) {
                    case "isSupported": st.isSupported = Boolean.parseBoolean(value); break;
                    case "minSdk": st.minSdk = Integer.parseInt(value); break;
                    case "endOfLife": st.endOfLife = Integer.parseInt(value); break;
                    case "readerVersion": st.readerVersion = value; break;
                    case "playerVersion": st.playerVersion = value; break;
                    case "userMessage": st.userMessage = value; break;
                    case "androidRedirectUrl": st.androidRedirectUrl = value; break;
                    case "maxPageSize": st.maxPageSize = Integer.parseInt(value); break;
                    default: return Res.json(400, o("message", "unknown setting " + key).toString());
                }
            } catch (NumberFormatException e) {
                return Res.json(400, o("message", "not a number: " + value).toString());
            }
        }
        Store.Settings st = store.seed.settings;
        return Res.json(200, o("down", store.downHosts, "settings", o("isSupported", st.isSupported, "minSdk", st.minSdk,
                "endOfLife", st.endOfLife, "readerVersion", st.readerVersion, "playerVersion", st.playerVersion,
                "userMessage", st.userMessage, "androidRedirectUrl", st.androidRedirectUrl)).toString());
    }

    private static List<String> split(String v) {
        if (v == null || v.isBlank()) return List.of();
        List<String> l = new java.util.ArrayList<>();
        for (String h : v.split(",")) if (!h.isBlank()) l.add(h.trim().toLowerCase(Locale.ROOT));
        return l;
    }

    // ---- images ----

    /**
     * /resize?m=crop&q=8&e=http&u=<Base64 of the image URL>&w=..&h=..&..&a=<api key>: the seed
     * cover the decoded URL names, drawn at w x h. /covers/<isbn>.png: that cover at 200 x 300.
     */
    private Res images(String path, String rawQuery) {
        if (path.startsWith("/covers/") && path.endsWith(".png")) {
            Store.Title t = store.title(path.substring("/covers/".length(), path.length() - 4));
            return t == null ? Res.text(404, "text/plain", "no such cover") : new Res(200, "image/png", Media.png(t.color, 200, 300));
        }
        if (!path.equals("/resize")) return Res.text(404, "text/plain", "not found");
        Map<String, String> raw = new HashMap<>();
        if (rawQuery != null) for (String kv : rawQuery.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) raw.put(kv.substring(0, eq), kv.substring(eq + 1));
        }
        if (!store.seed.settings.apiKey.equals(decode(raw.get("a")))) return Res.text(403, "text/plain", "wrong or missing api key (a)");
        String u = raw.get("u");
        if (u == null) return Res.text(400, "text/plain", "missing u");
        if (u.contains("%")) u = URLDecoder.decode(u.replace("+", "%2B"), StandardCharsets.UTF_8);
        u = u.replace(' ', '+');
        String url;
        try {
            url = new String(Base64.getDecoder().decode(u), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            try { url = new String(Base64.getUrlDecoder().decode(u), StandardCharsets.UTF_8); } catch (IllegalArgumentException e2) {
                return Res.text(400, "text/plain", "u is not Base64");
            }
        }
        String base = store.seed.settings.imageBaseUrl;
        if (!url.startsWith(base) || !url.endsWith(".png")) return Res.text(404, "text/plain", "not a seed image: " + url);
        Store.Title t = store.title(url.substring(base.length(), url.length() - 4));
        if (t == null) return Res.text(404, "text/plain", "no such cover: " + url);
        int w = intOr(raw.get("w"), 200), h = intOr(raw.get("h"), 300);
        if (w <= 0) w = 200;
        if (h <= 0) h = 300;
        return new Res(200, "image/png", Media.png(t.color, w, h));
    }

    private static int intOr(String v, int dflt) {
        try { return v == null || v.isEmpty() ? dflt : Integer.parseInt(v); } catch (NumberFormatException e) { return dflt; }
    }

    // ---- web pages on ralmelin.example ----

    private Res page(String path) {
        Store.Page p = store.seed.pages.get(path);
        if (p != null) {
            StringBuilder b = new StringBuilder("<p>" + x(p.body) + "</p>");
            if (path.equals("/biblioteker")) {
                b.append("<ul>");
                for (Store.Library l : store.seed.libraries) b.append("<li>").append(x(l.name)).append("</li>");
                b.append("</ul>");
            }
            return Res.html(200, p.title, b.toString());
        }
        if (path.equals("/nyheder") || path.equals("/nyheder/")) {
            StringBuilder b = new StringBuilder("<ul>");
            for (int i = 0; i < store.seed.news.size(); i++)
                b.append("<li><a href=\"/nyheder/").append(i + 1).append("\">").append(x(store.seed.news.get(i).title)).append("</a></li>");
            return Res.html(200, "Nyheder", b.append("</ul>").toString());
        }
        if (path.startsWith("/nyheder/")) {
            int n = intOr(path.substring("/nyheder/".length()), 0);
            if (n < 1 || n > store.seed.news.size()) return Res.html(404, "Ikke fundet", "<p>Nyheden findes ikke.</p>");
            Store.News news = store.seed.news.get(n - 1);
            return Res.html(200, news.title, "<p>" + x(news.date) + " · " + x(news.author) + "</p><p>" + x(news.description) + "</p>");
        }
        if (path.startsWith("/bog/") || path.startsWith("/anmeldelse/")) {
            Store.Title t = store.title(path.substring(path.lastIndexOf('/') + 1));
            if (t == null) return Res.html(404, "Ikke fundet", "<p>Bogen findes ikke.</p>");
            if (path.startsWith("/anmeldelse/")) {
                for (Store.Review r : store.seed.reviews)
                    if (r.isbn.equals(t.isbn)) return Res.html(200, r.title, "<p>Om " + x(t.title) + "</p><p>" + x(r.description) + "</p>");
                return Res.html(404, "Ikke fundet", "<p>Ingen anmeldelse.</p>");
            }
            return Res.html(200, t.title, "<p>" + x(String.join(", ", t.creators())) + "</p><p><img src=\"" + x(store.coverUrl(t))
                    + "\" alt=\"\"></p><p>" + x(t.description) + "</p>");
        }
        if (path.startsWith("/forfatter/")) {
            for (Store.Author a : store.seed.authors)
                if (a.url.endsWith(path)) return Res.html(200, a.name, "<p>" + x(a.abstractText) + "</p>");
        }
        return Res.html(404, "Ikke fundet", "<p>Siden findes ikke.</p>");
    }

    // ---- small helpers ----

    private static String hostOf(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Host");
        if (h == null) return "";
        h = h.trim().toLowerCase(Locale.ROOT);
        int colon = h.lastIndexOf(':');
        return colon > 0 && h.indexOf(']') < colon ? h.substring(0, colon) : h;
    }

    private static String cookie(HttpExchange ex, String name) {
        List<String> values = ex.getRequestHeaders().get("Cookie");
        if (values == null) return null;
        for (String header : values)
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith(name + "=")) return p.substring(name.length() + 1);
            }
        return null;
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String kv : raw.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            q.put(decode(eq < 0 ? kv : kv.substring(0, eq)), eq < 0 ? "" : decode(kv.substring(eq + 1)));
        }
        return q;
    }

    private static String decode(String v) {
        if (v == null) return null;
        try { return URLDecoder.decode(v, StandardCharsets.UTF_8); } catch (IllegalArgumentException e) { return v; }
    }
}
