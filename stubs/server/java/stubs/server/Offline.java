// Stand-in server for the tests and the start, not the real service: reader/player bundles,
// e-book packages, audio playlists and parts, reading marks, audio states and the reader's
// checkauth (offline.api.streaming.pubhub.dk, audio.api.streaming.pubhub.dk, backend.example).
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubs.server.Json.o;
import static stubs.server.StubServer.Res;

final class Offline {

    static final String OFFLINE = "https://offline.api.streaming.pubhub.dk/";
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final Pattern BUNDLE = Pattern.compile("/v2/bundle/(reader|player)-([A-Za-z0-9._-]+)\\.zip");
    private static final Pattern PACKAGE = Pattern.compile("/package/v2/([^/]+)/?");
    private static final Pattern FILE = Pattern.compile("/files/([^/]+)\\.zip");
    private static final Pattern PLAYLIST = Pattern.compile("/v2/playlist/([^/]+)/?");
    private static final Pattern PART = Pattern.compile("/v2/package/([^/]+)/(\\d+)/?");
    private static final Pattern STATES = Pattern.compile("/v1/states/([^/]+)/?");

    private final Store s;

    Offline(Store store) { this.s = store; }

    private boolean keyOk(Map<String, String> headers) {
        String key = headers.get("x-service-key");
        return key != null && s.seed.settings.serviceKeys.contains(key);
    }

    /** offline.api.streaming.pubhub.dk */
    Res offlineHost(String method, String path, Map<String, String> query, Map<String, String> headers, String body) {
        Matcher m;
        if ((m = BUNDLE.matcher(path)).matches()) return bundle(m.group(1), m.group(2));   // fetched without a key
        if (!keyOk(headers)) return Res.json(403, o("message", "Missing or unknown x-service-key").toString());
        if (path.equals("/v2/patch/") || path.equals("/v2/patch")) return patch(query);
        if ((m = PACKAGE.matcher(path)).matches()) {
            Store.Loan l = ebookLoan(m.group(1));
            if (l == null) return Res.text(404, "text/xml", "<error>unknown order</error>");
            return Res.text(200, "text/xml; charset=utf-8",
                    "<package><downloadsource>" + OFFLINE + "files/" + l.internalOrder + ".zip</downloadsource></package>");
        }
        if ((m = FILE.matcher(path)).matches()) {
            Store.Loan l = ebookLoan(m.group(1));
            return l == null ? Res.text(404, "text/plain", "unknown order") : new Res(200, "application/zip", ebookPackage(l));
        }
        if ((m = PLAYLIST.matcher(path)).matches()) {
            Store.Loan l = audioLoan(m.group(1));
            return l == null ? Res.json(404, o("message", "unknown order").toString()) : Res.json(200, playlist(l).toString());
        }
        if ((m = PART.matcher(path)).matches()) {
            Store.Loan l = audioLoan(m.group(1));
            int seq = Integer.parseInt(m.group(2));
            if (l == null) return Res.text(404, "text/plain", "unknown order");
            List<Integer> parts = s.titles.get(l.isbn).parts;
            if (seq >= parts.size()) return Res.text(404, "text/plain", "unknown part");
            // Each part is generated silence lasting the part's listed number of seconds, not the
            // book's recorded audio that a real audiobook service streams.
            return new Res(200, "audio/mpeg", Media.silentMp3(parts.get(seq)));
        }
        if (path.equals("/v3/mark/") || path.equals("/v3/mark")) return marks(method, query.get("order"), body);
        return Res.text(404, "text/plain", "not found");
    }

    /** audio.api.streaming.pubhub.dk */
    Res audioHost(String method, String path, Map<String, String> headers, String body) {
        Matcher m = STATES.matcher(path);
        if (!m.matches()) return Res.text(404, "text/plain", "not found");
        if (!keyOk(headers)) return Res.json(403, o("message", "Missing or unknown x-service-key").toString());
        String order = m.group(1);
        if (audioLoan(order) == null) return Res.json(404, o("message", "unknown order").toString());
        if ("POST".equals(method)) {
            JsonObject in;
            try { in = JsonParser.parseString(body).getAsJsonObject(); } catch (RuntimeException e) {
                return Res.json(400, o("message", "body must be a JSON object").toString());
            }
            JsonObject st = state(order);
            if (in.has("nightmode")) st.addProperty("nightmode", in.get("nightmode").getAsBoolean());
            if (in.has("position")) st.addProperty("position", in.get("position").getAsNumber());
        }
        return Res.json(200, state(order).toString());
    }

    private JsonObject state(String order) {
        return s.audioStates.computeIfAbsent(order, k -> o("nightmode", false, "position", 0));
    }

    /** backend.example and backend-staging.example: /v5/checkauth.php?client=..&retailerordernumber=.. */
    Res checkAuth(Map<String, String> query, String sessionId) {
        Store.User u = s.userBySession(sessionId);
        if (u == null) return Res.json(401, o("authenticated", false, "code", LendingApi.NO_SESSION, "message", "No session").toString());
        Store.Loan l = s.loanByRetailerOrder(query.getOrDefault("retailerordernumber", ""));
        if (l == null || !l.cardnumber.equals(u.seed.cardnumber))
            return Res.json(403, o("authenticated", false, "code", 1, "message", "No such loan for this user").toString());
        return Res.json(200, o("authenticated", true, "retailerordernumber", l.retailerOrder, "internalordernumber", l.internalOrder,
                "isbn", l.isbn, "sessionkey", sessionId, "expire", ISO.format(Instant.ofEpochSecond(l.expireDate))).toString());
    }

    // ---- bundles ----

    private Res patch(Map<String, String> query) {
        String product = query.getOrDefault("softwareProduct", "");
        boolean beta = query.getOrDefault("applicationid", "").contains("BETA");
        String name, version;
        switch (product) {
            case "jsreader": name = "reader"; version = s.seed.settings.readerVersion; break;
            case "jsplayer": name = "player"; version = s.seed.settings.playerVersion; break;
            default: return Res.json(404, o("message", "unknown softwareProduct").toString());
        }
        if (beta) version += "-beta";
        return Res.json(200, o("uri", OFFLINE + "v2/bundle/" + name + "-" + version + ".zip", "version", version).toString());
    }

    private Res bundle(String name, String version) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put(name + "/", new byte[0]);
        files.put(name + "/index.htm", Media.utf8(("reader".equals(name) ? READER_HTML : PLAYER_HTML).replace("${VERSION}", version)));
        return new Res(200, "application/zip", Media.zip(files));
    }

    // ---- e-books ----

    private Store.Loan ebookLoan(String order) {
        Store.Loan l = s.loanByOrder(order);
        return l != null && !s.titles.get(l.isbn).audio() ? l : null;
    }

    private Store.Loan audioLoan(String order) {
        Store.Loan l = s.loanByOrder(order);
        return l != null && s.titles.get(l.isbn).audio() ? l : null;
    }

    /**
     * The flat package the app unpacks and reads: metadata, purchase, media-{phid}, index-{phid},
     * the chapters and the cover, each under its name plus ".spkgi". The files are plain, not
     * encrypted.
     */
    byte[] ebookPackage(Store.Loan l) {
        Store.Title t = s.titles.get(l.isbn);
        List<Store.Chapter> chapters = t.chapters;
        // A title with no chapters in the seed gets two chapters made up from its description,
        // title, creators, publisher and year, so the package holds only these few lines instead
        // of the book's text.
        if (chapters == null || chapters.isEmpty()) {
            chapters = new ArrayList<>();
            Store.Chapter c1 = new Store.Chapter(); c1.title = "Kapitel 1"; c1.text = t.description;
            Store.Chapter c2 = new Store.Chapter(); c2.title = "Kapitel 2";
            c2.text = t.title + " af " + String.join(", ", t.creators()) + ". " + t.publisher + ", " + t.year() + ".";
            chapters.add(c1); chapters.add(c2);
        }
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("metadata.xml.spkgi", Media.utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?><metadata authors=\"" + x(String.join(", ", t.creators()))
                + "\" title=\"" + x(t.title) + "\" isbn=\"" + t.isbn + "\"><thumbnailfilename>cover.png</thumbnailfilename></metadata>"));
        files.put("purchase.xml.spkgi", Media.utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?><purchase cvo=\"" + x(l.internalOrder) + "\" date=\""
                + ISO.format(Instant.ofEpochSecond(l.orderDate)) + "\" expire=\"" + ISO.format(Instant.ofEpochSecond(l.expireDate)) + "\"/>"));
        StringBuilder media = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><media>");
        StringBuilder entities = new StringBuilder();
        int words = 0;
        for (int i = 0; i < chapters.size(); i++) {
            Store.Chapter c = chapters.get(i);
            String file = "ch" + i + ".xhtml";
            media.append("<chapter index=\"").append(i).append("\">").append(i == 0 ? "<file name=\"cover.png\"/>" : "").append("</chapter>");
            entities.append("<entity index=\"").append(i).append("\" title=\"").append(x(c.title)).append("\" firstwordindex=\"").append(words)
                    .append("\" media-overlay=\"\" media-overlay-type=\"\" properties=\"\">").append(file).append("</entity>");
            words += c.text.trim().split("\\s+").length;
            files.put(file + ".spkgi", Media.utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>"
                    + x(c.title) + "</title></head><body><h1>" + x(c.title) + "</h1>" + (i == 0 ? "<p><img src=\"cover.png\" alt=\"\"/></p>" : "")
                    + "<p>" + x(c.text) + "</p></body></html>"));
        }
        media.append("</media>");
        files.put("media-" + t.phid() + ".xml.spkgi", Media.utf8(media.toString()));
        files.put("index-" + t.phid() + ".xml.spkgi", Media.utf8("<?xml version=\"1.0\" encoding=\"utf-8\"?><index><wordcount>" + words
                + "</wordcount><metadata><language>da</language><identifier>urn:isbn:" + t.isbn + "</identifier><meta property=\"dcterms:modified\">"
                + t.published + "</meta><pageprogressiondirection>ltr</pageprogressiondirection></metadata>" + entities + "</index>"));
        files.put("cover.png.spkgi", Media.png(t.color, 200, 300));
        return Media.zip(files);
    }

    // ---- audiobooks ----

    private JsonObject playlist(Store.Loan l) {
        Store.Title t = s.titles.get(l.isbn);
        JsonArray tracks = new JsonArray();
        int position = 0;
        for (int i = 0; i < t.parts.size(); i++) {
            tracks.add(o("sequence", i, "position", position, "duration", t.parts.get(i)));
            position += t.parts.get(i);
        }
        return o("duration", position, "expiredate", ISO.format(Instant.ofEpochSecond(l.expireDate)), "tracks", tracks);
    }

    // ---- reading marks ----

    /**
     * GET answers the marks kept for the order; POST applies the posted list by id (persistancestate
     * create/update as upsert, delete/deleted as removal; one reading state per order) and answers
     * the whole list, flat string values only, without persistancestate.
     */
    private Res marks(String method, String order, String body) {
        if (order == null || ebookLoan(order) == null) return Res.json(404, o("message", "unknown order").toString());
        List<Map<String, String>> list = s.marks.computeIfAbsent(order, k -> new ArrayList<>());
        if ("POST".equals(method)) {
            JsonArray in;
            try { in = JsonParser.parseString(body).getAsJsonArray(); } catch (RuntimeException e) {
                return Res.json(400, o("message", "body must be a JSON array").toString());
            }
            for (JsonElement e : in) {
                if (!e.isJsonObject()) continue;
                Map<String, String> mark = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> f : e.getAsJsonObject().entrySet())
                    if (f.getValue().isJsonPrimitive()) mark.put(f.getKey(), f.getValue().getAsString());
                String id = mark.get("id");
                if (id == null || id.isEmpty()) continue;
                String state = mark.remove("persistancestate");
                list.removeIf(old -> id.equals(old.get("id")));
                if ("delete".equals(state) || "deleted".equals(state)) continue;
                if (!intsOk(mark)) continue;
                mark.putIfAbsent("cvo", order);
                if ("readingstate".equals(mark.get("type"))) list.removeIf(old -> "readingstate".equals(old.get("type")));
                list.add(mark);
            }
        }
        JsonArray out = new JsonArray();
        for (Map<String, String> mark : list) out.add(Json.of(mark));
        return Res.json(200, out.toString());
    }

    private static boolean intsOk(Map<String, String> mark) {
        for (String k : new String[]{"tocindex", "elementindex", "nodeindex", "characterindex"}) {
            String v = mark.get(k);
            if (v == null) continue;
            try { Integer.parseInt(v); } catch (NumberFormatException e) { return false; }
        }
        return true;
    }

    static String x(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- the stand-in reader and player pages put in the bundles ----

    static final String READER_HTML = "<!DOCTYPE html>\n"
            + "<!-- Stand-in reader for the tests and the start (served by stubs/server), not the real reader. Version ${VERSION}. -->\n"
            + "<html><head><meta charset=\"utf-8\"><title>Læser</title></head>\n"
            + "<body style=\"font-family:serif;margin:1em\"><div id=\"status\">Læser (stand-in) ${VERSION}</div><div id=\"content\"></div>\n"
            + "<script>\n"
            + "var Reader = {\n"
            + "  opts: {},\n"
            + "  init: function (opts) {\n"
            + "    Reader.opts = opts || {};\n"
            + "    document.getElementById('status').textContent = 'Ordre ' + (Reader.opts.orderId || Reader.opts.isbn || '');\n"
            + "    if (Reader.opts.offlineMode) { Reader.request('indexes'); Reader.request('0'); }\n"
            + "  },\n"
            + "  request: function (action) {\n"
            + "    var f = document.createElement('iframe'); f.style.display = 'none';\n"
            + "    f.src = 'reader://book/' + action; document.body.appendChild(f);\n"
            + "  },\n"
            + "  Communication: {\n"
            + "    receiveData: function (url, data) {\n"
            + "      if (/\\/\\d+$/.test(url) && data && data.Source) document.getElementById('content').innerHTML = data.Source;\n"
            + "    }\n"
            + "  }\n"
            + "};\n"
            + "</script></body></html>\n";

    static final String PLAYER_HTML = "<!DOCTYPE html>\n"
            + "<!-- Stand-in player for the tests and the start (served by stubs/server), not the real player. Version ${VERSION}. -->\n"
            + "<html><head><meta charset=\"utf-8\"><title>Afspiller</title></head>\n"
            + "<body style=\"font-family:sans-serif;margin:1em\"><div id=\"status\">Afspiller (stand-in) ${VERSION}</div>\n"
            + "<audio id=\"audio\" controls></audio>\n"
            + "<script>\n"
            + "var Player = {\n"
            + "  opts: {}, track: 0,\n"
            + "  init: function (opts) {\n"
            + "    Player.opts = opts || {};\n"
            + "    var audio = document.getElementById('audio');\n"
            + "    var tracks = Player.opts.tracks || [];\n"
            + "    document.getElementById('status').textContent = (Player.opts.metadata && Player.opts.metadata.title) || Player.opts.orderId || Player.opts.isbn || '';\n"
            + "    audio.addEventListener('timeupdate', function () { Player.report(); });\n"
            + "    audio.addEventListener('ended', function () { if (Player.track + 1 < tracks.length) Player.play(Player.track + 1, 0); });\n"
            + "    if (tracks.length) {\n"
            + "      var start = (Player.opts.state && Player.opts.state.position) || 0, i = 0;\n"
            + "      while (i + 1 < tracks.length && tracks[i + 1].position <= start) i++;\n"
            + "      Player.play(i, start - tracks[i].position);\n"
            + "    }\n"
            + "  },\n"
            + "  play: function (i, offset) {\n"
            + "    var audio = document.getElementById('audio');\n"
            + "    Player.track = i; audio.src = Player.opts.tracks[i].src; audio.currentTime = offset || 0;\n"
            + "  },\n"
            + "  report: function () {\n"
            + "    if (!Player.opts.progressURL || !Player.opts.tracks) return;\n"
            + "    var pos = Math.floor(Player.opts.tracks[Player.track].position + document.getElementById('audio').currentTime);\n"
            + "    new Image().src = Player.opts.progressURL + encodeURIComponent(JSON.stringify({nightmode: false, position: pos}));\n"
            + "  }\n"
            + "};\n"
            + "</script></body></html>\n";
}
