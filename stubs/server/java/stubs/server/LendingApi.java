// Stand-in server for the tests and the start, not the real service: the lending JSON-RPC API
// (https://api.example/v5/rpc.php and api-staging), worked out on the seed data in Store.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.Collator;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import static stubs.server.Json.a;
import static stubs.server.Json.o;

/**
 * Every reply is a JSON-RPC `result` of the form {"code":0,"message":..,"data":..}; errors are a
 * non-zero code with a message, never a JSON-RPC `error` object (the app cannot read those).
 */
final class LendingApi {

    // Codes of res/values/integers.xml and ERPublizonDataSource.createErrorMessage / CoverFragment.
    static final int NO_SESSION = 1000;
    static final int WRONG_LOGIN = 1133, USER_BLOCKED = 1135, CARD_BLOCKED = 1136, NO_LIBRARY_ACCESS = 1139;
    static final int LOAN_OVER_QUOTA = 1120, LOAN_TWICE = 1125, LOAN_NOT_LENDABLE = 1126, LOAN_NO_COPY = 1143;
    static final int RES_ALREADY = 1128, RES_OVER_QUOTA = 1129, RES_AVAILABLE = 1130, RES_NO_CONTACT = 1131, RES_NOT_FOUND = 1146;
    static final int PRODUCT_NOT_FOUND = 343, NO_REVIEW = 647, NO_AUTHOR = 163, UNKNOWN_METHOD = 1;

    static final String COOKIE = "RLSESSION";

    private static final Set<String> NEEDS_SESSION = new HashSet<>(List.of(
            "getLoans", "getReadLaterLists", "getQuotas", "addToReadLaterList", "removeFromReadLaterList",
            "createLoan", "addReservation", "deleteReservation", "updateReservation", "getReservations",
            "getProductLoanStatus", "getProductLoanStatusList", "isAuthenticated"));

    /** A reply: the `result` value and, for authenticate/deauthenticate, a Set-Cookie value. */
    static final class Reply {
        final JsonElement result; final String setCookie;
        Reply(JsonElement result, String setCookie) { this.result = result; this.setCookie = setCookie; }
    }

    private final Store s;

    LendingApi(Store store) { this.s = store; }

    static JsonObject ok(Object data) {
        JsonObject r = o("code", 0, "message", "OK");
        if (data != null) r.add("data", Json.of(data));
        return r;
    }

    static JsonObject err(int code, String message) { return o("code", code, "message", message); }

    Reply call(String method, JsonArray p, String sessionId) {
        Store.User u = s.userBySession(sessionId);
        if (NEEDS_SESSION.contains(method) && u == null) return new Reply(err(NO_SESSION, "No session"), null);
        switch (method) {
            case "authenticate": return authenticate(p, sessionId);
            case "isAuthenticated": return new Reply(ok(loginData(u)), null);
            case "deauthenticate":
                if (sessionId != null) s.sessions.remove(sessionId);
                return new Reply(ok(null), COOKIE + "=deleted; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT");
            case "getRetailerMap": {
                JsonObject m = new JsonObject();
                for (Store.Library l : s.seed.libraries) m.addProperty(l.name, l.id);
                return new Reply(ok(m), null);
            }
            default: return new Reply(dispatch(method, p, u), null);
        }
    }

    private JsonObject dispatch(String method, JsonArray p, Store.User u) {
        switch (method) {
            case "getLoans": return getLoans(u);
            case "getReadLaterLists": return getReadLater(u);
            case "getQuotas": return getQuotas(u);
            case "getProduct": return getProduct(Json.str(p, 1));
            case "getReview": return getReview(Json.str(p, 0), Json.str(p, 1), Json.str(p, 2));
            case "getAboutAuthor": return getAboutAuthor(Json.str(p, 0));
            case "addToReadLaterList": return addToReadLater(u, Json.str(p, 0));
            case "removeFromReadLaterList": return removeFromReadLater(u, Json.str(p, 0));
            case "getCuratedFeed": return getCuratedFeed(Json.str(p, 0));
            case "getTopicsFeed": return getTopicsFeed(Json.str(p, 0));
            case "search": return search(p);
            case "createLoan": return createLoan(u, Json.str(p, 0));
            case "getLinkForFacebook": {
                Store.Title t = s.title(Json.str(p, 0));
                return t == null ? err(PRODUCT_NOT_FOUND, "Product not found") : ok(s.seed.settings.pageBaseUrl + "bog/" + t.isbn);
            }
            case "addReservation": return addReservation(u, Json.str(p, 0), Json.str(p, 1), Json.str(p, 2));
            case "updateReservation": return updateReservation(u, Json.str(p, 0), Json.str(p, 1), Json.str(p, 2));
            case "deleteReservation": return deleteReservation(u, Json.str(p, 0));
            case "getReservations": return getReservations(u);
            case "getProductLoanStatus": {
                Store.Title t = s.title(Json.str(p, 0));
                if (t == null) return ok(err(PRODUCT_NOT_FOUND, "Product not found"));
                return ok(ok(loanStatus(u, t, Json.str(p, 0))));
            }
            case "getProductLoanStatusList": {
                JsonArray ids = Json.arr(p, 0);
                JsonArray list = new JsonArray();
                if (ids != null) for (JsonElement id : ids) {
                    String isbn = id.isJsonNull() ? "" : id.getAsString();
                    Store.Title t = s.title(isbn);
                    list.add(t == null ? o("loanstatus", 0, "onchecklist", false, "ebookid", isbn, "source", Store.lower(Json.str(p, 1)))
                            : loanStatus(u, t, isbn));
                }
                return ok(list);
            }
            case "isSupported": {
                Store.Settings st = s.seed.settings;
                boolean supported = st.isSupported && Json.num(p, 5, Integer.MAX_VALUE) >= st.minSdk;
                return ok(o("isSupported", supported, "androidRedirectUrl", st.androidRedirectUrl, "userMessage", st.userMessage));
            }
            default: return err(UNKNOWN_METHOD, "Unknown method: " + method);
        }
    }

    // ---- session ----

    private Reply authenticate(JsonArray p, String oldSession) {
        String library = Json.str(p, 0), card = Json.str(p, 1), pin = Json.str(p, 2);
        Store.User u = card == null ? null : s.users.get(card.trim());
        if (u == null) return new Reply(err(WRONG_LOGIN, "Forkert lånernummer eller pinkode"), null);
        if (!String.valueOf(u.seed.library).equals(library == null ? "" : library.trim()))
            return new Reply(err(NO_LIBRARY_ACCESS, "Lånerkortet hører ikke til det valgte bibliotek"), null);
        if (!u.seed.pin.equals(pin)) return new Reply(err(WRONG_LOGIN, "Forkert lånernummer eller pinkode"), null);
        switch (u.seed.status) {
            case "userBlocked": return new Reply(err(USER_BLOCKED, "Låneren er midlertidigt spærret"), null);
            case "cardBlocked": return new Reply(err(CARD_BLOCKED, "Lånerkortet er midlertidigt spærret"), null);
            case "noAccess": return new Reply(err(NO_LIBRARY_ACCESS, "Ingen adgang via dit bibliotek"), null);
            default: break;
        }
        if (oldSession != null) s.sessions.remove(oldSession);
        String sid = s.newSession(u);
        return new Reply(ok(loginData(u)), COOKIE + "=" + sid + "; Path=/");
    }

    private JsonObject loginData(Store.User u) {
        return o("retailerid", u.seed.library, "cardnumber", u.seed.cardnumber,
                "ralmelin", o("result", Boolean.TRUE.equals(u.seed.services.get("ralmelin"))),
                "netlydbog", o("result", Boolean.TRUE.equals(u.seed.services.get("netlydbog"))));
    }

    // ---- loans, quotas, read-later, reservations ----

    private JsonObject getLoans(Store.User u) {
        JsonObject data = new JsonObject();
        for (String src : new String[]{"ralmelin", "netlydbog"}) {
            JsonArray regular = new JsonArray(), subscription = new JsonArray();
            for (Store.Loan l : s.activeLoans(u)) {
                if (!l.source.equals(src)) continue;
                (l.subscription ? subscription : regular).add(loanJson(l));
            }
            data.add(src, o("code", 0, "data", o("regularloans", regular, "subscriptionloans", subscription)));
        }
        return ok(data);
    }

    private JsonObject loanJson(Store.Loan l) {
        Store.Title t = s.titles.get(l.isbn);
        String download = t.audio()
                ? "https://offline.api.streaming.pubhub.dk/v2/playlist/" + l.internalOrder
                : "https://offline.api.streaming.pubhub.dk/package/v2/" + l.internalOrder + "/";
        return o("isbn", l.isbn, "retailerordernumber", l.retailerOrder, "internalordernumber", l.internalOrder,
                "status", "active", "order_date", l.orderDate, "expire_date", l.expireDate, "title", t.title,
                "authors", t.creators(), "publisher", t.publisher, "download_url", download,
                "thumbnail_url", s.coverUrl(t));
    }

    private JsonObject getQuotas(Store.User u) {
        JsonObject data = new JsonObject();
        for (String src : new String[]{"ralmelin", "netlydbog"})
            data.add(src, o("code", 0, "data", o("loans", s.remainingLoans(u, src), "reservations", s.remainingReservations(u, src))));
        return ok(data);
    }

    private JsonObject getReadLater(Store.User u) {
        JsonObject data = o("ralmelin", new JsonArray(), "netlydbog", new JsonArray());
        for (Store.ReadLater r : u.readLater) {
            Store.Title t = s.titles.get(r.isbn);
            data.getAsJsonArray(r.source).add(o("isbn", t.isbn, "title", t.title, "cover", s.coverUrl(t),
                    "creationdateutc", r.created, "loanstatus", s.loanStatus(u, t)));
        }
        return ok(data);
    }

    private JsonObject addToReadLater(Store.User u, String isbn) {
        Store.Title t = s.title(isbn);
        if (t == null) return err(PRODUCT_NOT_FOUND, "Product not found");
        if (!s.onReadLater(u, t.isbn)) {
            Store.ReadLater r = new Store.ReadLater();
            r.isbn = t.isbn; r.source = t.source; r.created = Store.now();
            u.readLater.add(r);
        }
        return ok(null);
    }

    private JsonObject removeFromReadLater(Store.User u, String isbn) {
        u.readLater.removeIf(r -> r.isbn.equals(isbn == null ? "" : isbn.trim()));
        return ok(null);
    }

    private JsonObject createLoan(Store.User u, String isbn) {
        Store.Title t = s.title(isbn);
        if (t == null || !t.lendable()) return err(LOAN_NOT_LENDABLE, "Titlen kan ikke lånes");
        if (s.activeLoan(u, t.isbn) != null) return err(LOAN_TWICE, "Du har allerede lånt denne titel");
        if (!t.subscription && s.remainingLoans(u, t.source) <= 0)
            return err(LOAN_OVER_QUOTA, "Du har nået din grænse for lån af " + (t.audio() ? "lydbøger" : "e-bøger"));
        Store.Reservation r = s.activeReservation(u, t.isbn);
        boolean held = r != null && r.status == 2;
        if (!held && s.availableCopies(t, u) <= 0) return err(LOAN_NO_COPY, "Titlen er udlånt. Du kan reservere den.");
        s.addLoan(u, t, Store.now());
        if (r != null) { r.status = 3; u.reservations.remove(r); }
        s.updateQueue(t);
        return ok(null);
    }

    private JsonObject addReservation(Store.User u, String isbn, String email, String phone) {
        Store.Title t = s.title(isbn);
        if (t == null || !t.lendable()) return err(LOAN_NOT_LENDABLE, "Titlen kan ikke reserveres");
        if (s.activeLoan(u, t.isbn) != null) return err(LOAN_TWICE, "Du har allerede lånt denne titel");
        if (s.activeReservation(u, t.isbn) != null) return err(RES_ALREADY, "Du har allerede reserveret denne titel");
        if (s.availableCopies(t, u) > 0) return err(RES_AVAILABLE, "Titlen er ledig, så du kan låne den nu");
        if (s.remainingReservations(u, t.source) <= 0) return err(RES_OVER_QUOTA, "Du har nået din grænse for reservationer");
        if (blank(email) && blank(phone)) return err(RES_NO_CONTACT, "Angiv e-mail eller telefonnummer");
        s.addReservation(u, t, email, phone, Store.now());
        return ok(null);
    }

    private JsonObject updateReservation(Store.User u, String isbn, String email, String phone) {
        Store.Reservation r = s.activeReservation(u, isbn == null ? "" : isbn.trim());
        if (r == null) return err(RES_NOT_FOUND, "Reservationen findes ikke");
        r.email = email; r.phone = phone;
        return ok(null);
    }

    private JsonObject deleteReservation(Store.User u, String isbn) {
        Store.Reservation r = s.activeReservation(u, isbn == null ? "" : isbn.trim());
        if (r == null) return err(RES_NOT_FOUND, "Reservationen findes ikke");
        r.status = 4;
        u.reservations.remove(r);
        s.updateQueue(s.titles.get(r.isbn));
        return ok(null);
    }

    private JsonObject getReservations(Store.User u) {
        JsonObject data = new JsonObject();
        for (String src : new String[]{"ralmelin", "netlydbog"}) {
            JsonArray list = new JsonArray();
            for (Store.Reservation r : u.reservations) {
                if (!r.source.equals(src) || (r.status != 1 && r.status != 2)) continue;
                list.add(o("bookid", r.id, "isbn", r.isbn, "title", s.titles.get(r.isbn).title, "createdutc", r.created,
                        "status", r.status, "expireutc", r.expire, "expectedredeemdateutc", r.expectedRedeem));
            }
            data.add(src, o("code", 0, "data", list));
        }
        return ok(data);
    }

    private JsonObject loanStatus(Store.User u, Store.Title t, String requestedId) {
        return o("loanstatus", s.loanStatus(u, t), "onchecklist", s.onReadLater(u, t.isbn),
                "ebookid", requestedId, "source", t.source);
    }

    // ---- products, reviews, authors, feeds ----

    private JsonObject getProduct(String isbn) {
        Store.Title t = s.title(isbn);
        if (t == null) return err(PRODUCT_NOT_FOUND, "Product not found");
        JsonArray contributors = new JsonArray();
        for (Store.Person p : t.authors) contributors.add(o("firstName", p.firstName, "familyName", p.familyName, "type", "by (author)"));
        for (Store.Person p : t.narrators) contributors.add(o("firstName", p.firstName, "familyName", p.familyName, "type", "read by"));
        long published = LocalDate.parse(t.published).atStartOfDay(ZoneOffset.UTC).toEpochSecond();
        return ok(o("format", t.format(), "title", t.title, "publisher", t.publisher, "createdData", published,
                "duration", t.duration(), "updatedData", published, "cover", s.coverUrl(t), "thumbnail", s.coverUrl(t),
                "contributors", contributors, "description", t.description, "isbn", t.isbn, "phid", t.phid(),
                "firstPublished", published, "language", t.language));
    }

    /** Params are (author name, book title, source): the review of the title with that name, by that author. */
    private JsonObject getReview(String author, String title, String source) {
        for (Store.Review r : s.seed.reviews) {
            Store.Title t = s.titles.get(r.isbn);
            if (t == null || !t.title.equalsIgnoreCase(title == null ? "" : title.trim())) continue;
            if (source != null && !source.isEmpty() && !t.source.equalsIgnoreCase(source)) continue;
            if (author != null && !author.isBlank() && t.creators().stream().noneMatch(c -> c.equalsIgnoreCase(author.trim()))) continue;
            return ok(o("title", r.title, "description", r.description, "link", r.link));
        }
        return err(NO_REVIEW, "No review found");
    }

    private JsonObject getAboutAuthor(String name) {
        String n = name == null ? "" : name.trim();
        for (Store.Author a : s.seed.authors)
            if (a.name.equalsIgnoreCase(n) || a.invertedName.equalsIgnoreCase(n))
                return ok(o("abstract", a.abstractText, "invertedName", a.invertedName, "name", a.name, "type", a.type, "url", a.url));
        return err(NO_AUTHOR, "No author found");
    }

    private JsonObject getCuratedFeed(String source) {
        JsonArray topics = new JsonArray();
        List<Store.Curated> list = s.seed.curated.get(Store.lower(source));
        if (list != null) for (Store.Curated c : list) {
            JsonArray books = new JsonArray();
            for (String isbn : c.isbns) {
                Store.Title t = s.titles.get(isbn);
                if (t != null) books.add(o("title", t.title, "cover", s.coverUrl(t), "isbn", t.isbn));
            }
            topics.add(o("title", c.title, "guid", c.guid, "books", books));
        }
        return ok(o("data", topics));
    }

    private JsonObject getTopicsFeed(String source) {
        JsonArray topics = new JsonArray();
        List<Store.Topic> list = s.seed.topics.get(Store.lower(source));
        if (list != null) for (Store.Topic t : list) topics.add(o("title", t.title, "guid", t.guid, "queries", t.queries));
        return ok(o("data", topics));
    }

    // ---- search ----

    /** Params: [query ("*" = everything), from, count (capped at the setting maxPageSize if > 0), terms {"term.isbn":[..], "term.subscription":["true"], ..} | null, category | null, sort | null, source]. */
    private JsonObject search(JsonArray p) {
        String query = Store.lower(Json.str(p, 0)).trim();
        int from = Math.max(0, Json.num(p, 1, 0));
        int count = Math.max(0, Json.num(p, 2, 20));
        if (s.seed.settings.maxPageSize > 0) count = Math.min(count, s.seed.settings.maxPageSize);
        JsonObject terms = Json.obj(p, 3);
        String category = Store.lower(Json.str(p, 4)).trim();
        String sort = Store.lower(Json.str(p, 5)).trim();
        String source = Store.lower(Json.str(p, 6)).trim();

        List<Store.Title> hits = new ArrayList<>();
        for (Store.Title t : s.titles.values()) {
            if (!source.isEmpty() && !t.source.equals(source)) continue;
            if (!matchesTerms(t, terms)) continue;
            if (!category.isEmpty() && !containsIgnoreCase(t.categories, category) && !containsIgnoreCase(t.subjects, category)) continue;
            if (!query.isEmpty() && !query.equals("*") && !matchesText(t, query)) continue;
            hits.add(t);
        }
        Comparator<Store.Title> order = comparator(sort);
        if (order != null) hits.sort(order);

        JsonArray collections = new JsonArray();
        int end = (int) Math.min((long) from + count, hits.size());
        for (int i = from; i < end; i++) collections.add(o("size", 1, "records", a(record(hits.get(i)))));
        return ok(o("count", hits.size(), "more", end < hits.size(), "data", collections));
    }

    private boolean matchesTerms(Store.Title t, JsonObject terms) {
        if (terms == null) return true;
        for (String key : terms.keySet()) {
            JsonElement v = terms.get(key);
            List<String> values = new ArrayList<>();
            if (v.isJsonArray()) { for (JsonElement e : v.getAsJsonArray()) if (!e.isJsonNull()) values.add(Store.lower(e.getAsString()).trim()); }
            else if (v.isJsonPrimitive()) values.add(Store.lower(v.getAsString()).trim());
            if (values.isEmpty()) continue;
            switch (key) {
                case "term.isbn": if (!values.contains(t.isbn)) return false; break;
                case "term.subscription": if (!values.contains(String.valueOf(t.subscription))) return false; break;
                case "term.creator": case "term.author":
                    if (t.creators().stream().noneMatch(c -> values.contains(Store.lower(c)))) return false; break;
                case "term.subject": if (values.stream().noneMatch(x -> containsIgnoreCase(t.subjects, x))) return false; break;
                case "term.type": if (!values.contains(t.format())) return false; break;
                case "term.category": if (values.stream().noneMatch(x -> containsIgnoreCase(t.categories, x))) return false; break;
                default: break;
            }
        }
        return true;
    }

    /** Every word of the query must occur in the title, an author's name, a narrator's name or a subject. */
    private static boolean matchesText(Store.Title t, String query) {
        StringBuilder hay = new StringBuilder(Store.lower(t.title)).append(' ').append(t.isbn);
        for (Store.Person p : t.authors) hay.append(' ').append(Store.lower(p.full()));
        for (Store.Person p : t.narrators) hay.append(' ').append(Store.lower(p.full()));
        for (String sub : t.subjects) hay.append(' ').append(Store.lower(sub));
        for (String word : query.split("\\s+")) if (!word.isEmpty() && hay.indexOf(word) < 0) return false;
        return true;
    }

    private static boolean containsIgnoreCase(List<String> list, String value) {
        for (String x : list) if (x.equalsIgnoreCase(value)) return true;
        return false;
    }

    /** The sort keys of res/values/strings.xml (sort_*); "" or unknown keeps the seed order. */
    private static Comparator<Store.Title> comparator(String sort) {
        Collator da = Collator.getInstance(new Locale("da", "DK"));
        Comparator<Store.Title> byTitle = (x, y) -> da.compare(x.title, y.title);
        Comparator<Store.Title> byAuthor = (x, y) -> da.compare(authorKey(x), authorKey(y));
        Comparator<Store.Title> byDate = Comparator.comparing(x -> x.published);
        switch (sort) {
            case "title_asc": return byTitle;
            case "title_desc": return byTitle.reversed();
            case "author_asc": return byAuthor.thenComparing(byTitle);
            case "author_desc": return byAuthor.reversed().thenComparing(byTitle);
            case "date_asc": return byDate;
            case "date_desc": return byDate.reversed();
            default: return null;
        }
    }

    private static String authorKey(Store.Title t) {
        if (t.authors.isEmpty()) return "";
        Store.Person p = t.authors.get(0);
        return p.familyName + " " + p.firstName;
    }

    private JsonObject record(Store.Title t) {
        return o("title", t.title, "creators", t.creators(), "isbn", t.isbn, "type", t.format(), "source", t.source,
                "publisher", t.publisher, "year", t.year(), "edition", "1", "language", t.language,
                "abstract", t.description, "description", t.description, "subjects", t.subjects,
                "coverUrl", s.coverUrl(t), "subscription", t.subscription ? "true" : "");
    }

    private static boolean blank(String x) { return x == null || x.isBlank(); }
}
