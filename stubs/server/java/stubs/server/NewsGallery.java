// Stand-in server for the tests and the start, not the real service: the news gallery JSON-RPC API
// (https://publish.example/ajax.php), built from the seed's news items and about item.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static stubs.server.Json.a;
import static stubs.server.Json.o;

/**
 * One gallery (the app's gallery id) with two channels: "Nyheder" (the news items, type
 * newsitem) and "Om ralmeLin" (the about item, type about). Replies use the double envelope the
 * app reads: result {"result":true,"data":{"data":[..]}}; a wrong api key gives result false.
 */
final class NewsGallery {

    private static final String CHANNEL_NEWS = "53a9aaaa425a49b039784401";
    private static final String CHANNEL_ABOUT = "53a9aaaa425a49b039784402";
    private static final long CREATED = 1404000000L;

    private final Store s;

    NewsGallery(Store store) { this.s = store; }

    JsonElement call(String method, JsonArray p, String authHeader) {
        Store.Settings st = s.seed.settings;
        if (!"authenticate".equals(method) && !st.apiKey.equals(authHeader))
            return o("result", false, "message", "Not authorized");
        Set<String> ids = requestedIds(p);
        switch (method) {
            // Any call named authenticate is answered with result true, without a key check and
            // whatever its parameters, where a real authenticate call would reject wrong
            // credentials.
            case "authenticate": return o("result", true);
            case "searchGalleries": return envelope(a(gallery()));
            case "searchChannels": {
                JsonArray out = new JsonArray();
                for (JsonObject c : List.of(channel(CHANNEL_NEWS, "Nyheder", newsIds()), channel(CHANNEL_ABOUT, "Om ralmeLin", List.of(aboutId()))))
                    if (ids == null || ids.contains(c.getAsJsonObject("id").get("id").getAsString())) out.add(c);
                return envelope(out);
            }
            case "searchInfoObjects": {
                JsonArray out = new JsonArray();
                for (JsonObject io : infoObjects())
                    if (ids == null || ids.contains(io.getAsJsonObject("id").get("id").getAsString())) out.add(io);
                return envelope(out);
            }
            case "searchMedia": return envelope(new JsonArray());
            default: return o("result", false, "message", "Unknown method: " + method);
        }
    }

    private static JsonObject envelope(JsonArray list) { return o("result", true, "data", o("data", list)); }

    /** The local ids of params[4].ids, or null when the call names none (then all are returned). */
    private static Set<String> requestedIds(JsonArray p) {
        JsonObject filter = Json.obj(p, 4);
        if (filter == null || !filter.has("ids") || !filter.get("ids").isJsonArray()) return null;
        Set<String> ids = new HashSet<>();
        for (JsonElement e : filter.getAsJsonArray("ids")) {
            if (e.isJsonObject() && e.getAsJsonObject().has("id")) ids.add(e.getAsJsonObject().get("id").getAsString());
            else if (e.isJsonPrimitive()) ids.add(e.getAsString());
        }
        return ids;
    }

    private JsonObject id(String id) { return o("id", id, "customerId", s.seed.settings.customerId); }

    private JsonObject lang(String text) { return o(s.seed.settings.language, text); }

    private static String newsId(int i) { return String.format("53a9c0de425a49b0397844%02x", i); }

    private static String aboutId() { return "53a9c0de425a49b03978ffff"; }

    private List<String> newsIds() {
        List<String> l = new ArrayList<>();
        for (int i = 0; i < s.seed.news.size(); i++) l.add(newsId(i));
        return l;
    }

    private JsonObject gallery() {
        Store.Settings st = s.seed.settings;
        return o("id", id(st.galleryId), "name", lang("Forside"), "title", lang("Forside"), "description", lang(""),
                "channelIds", a(id(CHANNEL_NEWS), id(CHANNEL_ABOUT)), "infoObjectCount", s.seed.news.size() + 1,
                "rssEnabled", false, "interactive", false, "touchscreen", false,
                "metadata", new JsonObject(), "permissions", new JsonObject(), "created", CREATED, "updated", CREATED);
    }

    private JsonObject channel(String channelId, String name, List<String> objectIds) {
        JsonArray ids = new JsonArray();
        for (String x : objectIds) ids.add(id(x));
        return o("id", id(channelId), "infoObjectIds", ids, "metadata", new JsonObject(), "name", lang(name),
                "description", lang(""), "permissions", new JsonObject(), "created", CREATED, "updated", CREATED,
                "sharedWithCustomerIds", new JsonArray(), "infoObjectCount", objectIds.size());
    }

    private List<JsonObject> infoObjects() {
        List<JsonObject> list = new ArrayList<>();
        for (int i = 0; i < s.seed.news.size(); i++) {
            Store.News n = s.seed.news.get(i);
            Store.Title t = s.titles.get(n.isbn);
            JsonObject md = new JsonObject();
            md.add("type", lang(n.type));
            md.add("source", lang(n.source));
            md.add("date", lang(n.date));
            md.add("title", lang(n.title));
            md.add("description", lang(n.description));
            md.add("author", lang(n.author));
            md.add("thumbnailurl", lang(t != null ? s.coverUrl(t) : s.seed.settings.imageBaseUrl + "none.png"));
            md.add("contenturl", lang(s.seed.settings.pageBaseUrl + "nyheder/" + (i + 1)));
            if (t != null) md.add("isbns", o(s.seed.settings.language, a(t.format() + ";" + t.isbn)));
            list.add(infoObject(newsId(i), "newsitem", CHANNEL_NEWS, n.title, n.description, md));
        }
        JsonObject md = new JsonObject();
        for (Map.Entry<String, String> e : s.seed.about.entrySet()) md.add(e.getKey(), lang(e.getValue()));
        list.add(infoObject(aboutId(), "about", CHANNEL_ABOUT, s.seed.about.getOrDefault("title", ""), s.seed.about.getOrDefault("body", ""), md));
        return list;
    }

    private JsonObject infoObject(String objectId, String type, String channelId, String headline, String body, JsonObject masterdata) {
        return o("id", id(objectId), "type", type, "headline", lang(headline), "subHeadline", lang(""), "body", lang(body),
                "lastModified", CREATED, "lastModifiedByUserId", id("editor"), "created", CREATED,
                "displayStartTime", 0, "displayEndTime", 0, "metadata", new JsonObject(), "templateId", null,
                "channelIds", a(id(channelId)), "urls", new JsonArray(), "source", null, "editor", id("editor"),
                "tags", new JsonArray(), "referencedInfoObjectIds", new JsonArray(), "referencingInfoObjectIds", new JsonArray(),
                "published", true, "categoryIds", new JsonArray(), "mediaIds", new JsonArray(), "exposureDuration", 0,
                "permissions", new JsonObject(), "location", new JsonObject(), "thumbnailUrl", "",
                "fieldGroups", o("masterdata", masterdata));
    }
}
