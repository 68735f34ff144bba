// Stand-in server for the tests and the start, not the real service: the in-memory state of the
// stubs (seed data from seed.json plus what the app changes during the run).
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Seed data and run state. Every method that touches state is called with the store locked. */
final class Store {

    // ---- seed shapes (read by Gson from seed.json) ----

    static final class Settings {
        String apiKey, customerId, galleryId, language, androidRedirectUrl, userMessage;
        String readerVersion, playerVersion, imageBaseUrl, pageBaseUrl;
        List<String> serviceKeys = new ArrayList<>();
        boolean isSupported = true;
        int minSdk, endOfLife, loanDays = 30, reservationPickupDays = 3, maxPageSize;
    }

    static final class Library { String name; int id; }

    static final class Person { String firstName, familyName; String full() { return firstName + " " + familyName; } }

    static final class Chapter { String title, text; }

    static final class Title {
        String isbn, source, title, publisher, published, description, color;
        String language = "dan";
        List<Person> authors = new ArrayList<>(), narrators = new ArrayList<>();
        List<String> subjects = new ArrayList<>(), categories = new ArrayList<>();
        boolean subscription;
        Boolean lendable;
        Integer copies;
        List<Integer> parts;
        List<Chapter> chapters;

        boolean audio() { return "netlydbog".equals(source); }
        boolean lendable() { return lendable == null || lendable; }
        String phid() { return "PH" + isbn; }
        String format() { return audio() ? "audiobook" : "ebook"; }
        List<String> creators() { List<String> l = new ArrayList<>(); for (Person p : authors) l.add(p.full()); return l; }
        int duration() { int d = 0; if (parts != null) for (int p : parts) d += p; return d; }
        String year() { return published == null ? "" : published.substring(0, 4); }
    }

    static final class SeedLoan { String isbn; double daysAgo; }   // fractions: a loan that ends during a run
    static final class SeedReservation { String isbn; int daysAgo; int status = 1; }
    static final class SeedUser {
        int library; String cardnumber, pin, name, email, phone, status = "ok";
        Map<String, Boolean> services = new HashMap<>();
        Map<String, Map<String, Integer>> quota = new HashMap<>();
        List<SeedLoan> loans = new ArrayList<>(), readLater = new ArrayList<>();
        List<SeedReservation> reservations = new ArrayList<>();
    }

    static final class Topic { String guid, title; List<Map<String, String>> queries = new ArrayList<>(); }
    static final class Curated { String guid, title; List<String> isbns = new ArrayList<>(); }
    static final class Review { String isbn, title, description, link; }
    static final class Author { String name, invertedName, type, url; @com.google.gson.annotations.SerializedName("abstract") String abstractText; }
    static final class News { String type, source, date, title, description, author, isbn; }
    static final class Page { String title, body; }

    static final class Seed {
        Settings settings;
        List<Library> libraries = new ArrayList<>();
        List<SeedUser> users = new ArrayList<>();
        List<Title> titles = new ArrayList<>();
        Map<String, List<Curated>> curated = new HashMap<>();
        Map<String, List<Topic>> topics = new HashMap<>();
        List<Review> reviews = new ArrayList<>();
        List<Author> authors = new ArrayList<>();
        List<News> news = new ArrayList<>();
        Map<String, String> about = new LinkedHashMap<>();
        Map<String, Page> pages = new LinkedHashMap<>();
    }

    // ---- run state ----

    static final class Loan {
        String isbn, source, cardnumber, retailerOrder, internalOrder;
        boolean subscription;
        long orderDate, expireDate;
    }

    static final class Reservation {
        String id, isbn, source, cardnumber, email, phone;
        int status;            // 1 queued, 2 redeemable, 3 redeemed, 4 cancelled, 5 expired
        long created, expire, expectedRedeem;
    }

    static final class ReadLater { String isbn, source; long created; }

    static final class User {
        SeedUser seed;
        final List<Loan> loans = new ArrayList<>();
        final List<Reservation> reservations = new ArrayList<>();
        final List<ReadLater> readLater = new ArrayList<>();
    }

    private final String seedJson;
    final Seed seed;
    final Map<String, Title> titles = new LinkedHashMap<>();      // isbn -> title
    final Map<String, User> users = new LinkedHashMap<>();        // cardnumber -> user
    final Map<String, String> sessions = new HashMap<>();          // session id -> cardnumber
    final Map<String, List<Map<String, String>>> marks = new HashMap<>();   // order -> reading marks
    final Map<String, JsonObject> audioStates = new HashMap<>();   // order -> {nightmode, position}
    final Set<String> downHosts = new HashSet<>();
    private int orderCounter;
    private int reservationCounter;

    Store(Path seedFile) throws IOException {
        seedJson = new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8);
        seed = new Gson().fromJson(seedJson, Seed.class);
        for (Title t : seed.titles) titles.put(t.isbn, t);
        reset();
    }

    static long now() { return System.currentTimeMillis() / 1000L; }

    /** Drops everything the run changed and builds the state from the seed again. */
    void reset() {
        seed.settings = new Gson().fromJson(seedJson, Seed.class).settings;   // undoes control ?set=
        users.clear();
        sessions.clear();
        marks.clear();
        audioStates.clear();
        downHosts.clear();
        orderCounter = 1000;
        reservationCounter = 100;
        long now = now();
        for (SeedUser su : seed.users) {
            User u = new User();
            u.seed = su;
            users.put(su.cardnumber, u);
        }
        for (User u : users.values()) {
            for (SeedLoan sl : u.seed.loans) {
                Title t = titles.get(sl.isbn);
                if (t != null) addLoan(u, t, now - (long) (sl.daysAgo * 86400L));
            }
            for (SeedLoan sl : u.seed.readLater) {
                Title t = titles.get(sl.isbn);
                if (t == null) continue;
                ReadLater r = new ReadLater();
                r.isbn = t.isbn; r.source = t.source; r.created = now - (long) (sl.daysAgo * 86400L);
                u.readLater.add(r);
            }
        }
        for (User u : users.values()) {
            for (SeedReservation sr : u.seed.reservations) {
                Title t = titles.get(sr.isbn);
                if (t == null) continue;
                Reservation r = addReservation(u, t, u.seed.email, u.seed.phone, now - sr.daysAgo * 86400L);
                if (sr.status == 2) makeRedeemable(r, now);
            }
        }
    }

    Loan addLoan(User u, Title t, long orderDate) {
        Loan l = new Loan();
        l.isbn = t.isbn;
        l.source = t.source;
        l.cardnumber = u.seed.cardnumber;
        l.subscription = t.subscription;
        l.orderDate = orderDate;
        l.expireDate = orderDate + seed.settings.loanDays * 86400L;
        orderCounter++;
        l.retailerOrder = "RO" + orderCounter;
        l.internalOrder = "IO" + orderCounter;
        u.loans.add(l);
        return l;
    }

    Reservation addReservation(User u, Title t, String email, String phone, long created) {
        Reservation r = new Reservation();
        reservationCounter++;
        r.id = "RES" + reservationCounter;
        r.isbn = t.isbn; r.source = t.source; r.cardnumber = u.seed.cardnumber;
        r.email = email; r.phone = phone;
        r.status = 1;
        r.created = created;
        u.reservations.add(r);
        updateQueue(t);
        return r;
    }

    void makeRedeemable(Reservation r, long now) {
        r.status = 2;
        r.expire = now + seed.settings.reservationPickupDays * 86400L;
        r.expectedRedeem = now;
    }

    // ---- queries over the state ----

    User userBySession(String sid) {
        String card = sid == null ? null : sessions.get(sid);
        return card == null ? null : users.get(card);
    }

    String newSession(User u) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, u.seed.cardnumber);
        return sid;
    }

    List<Loan> activeLoans(User u) {
        long now = now();
        List<Loan> l = new ArrayList<>();
        for (Loan loan : u.loans) if (loan.expireDate > now) l.add(loan);
        return l;
    }

    Loan activeLoan(User u, String isbn) {
        for (Loan l : activeLoans(u)) if (l.isbn.equals(isbn)) return l;
        return null;
    }

    /** The active loan with this internal order number, across all users. */
    Loan loanByOrder(String internalOrder) {
        for (User u : users.values()) for (Loan l : activeLoans(u)) if (l.internalOrder.equals(internalOrder)) return l;
        return null;
    }

    Loan loanByRetailerOrder(String retailerOrder) {
        for (User u : users.values()) for (Loan l : activeLoans(u)) if (l.retailerOrder.equals(retailerOrder)) return l;
        return null;
    }

    Reservation activeReservation(User u, String isbn) {
        for (Reservation r : u.reservations) if (r.isbn.equals(isbn) && (r.status == 1 || r.status == 2)) return r;
        return null;
    }

    int regularLoanCount(User u, String source) {
        int n = 0;
        for (Loan l : activeLoans(u)) if (l.source.equals(source) && !l.subscription) n++;
        return n;
    }

    int activeReservationCount(User u, String source) {
        int n = 0;
        for (Reservation r : u.reservations) if (r.source.equals(source) && (r.status == 1 || r.status == 2)) n++;
        return n;
    }

    int quota(User u, String source, String kind) {
        Map<String, Integer> q = u.seed.quota.get(source);
        Integer v = q == null ? null : q.get(kind);
        return v == null ? 0 : v;
    }

    int remainingLoans(User u, String source) { return Math.max(0, quota(u, source, "loans") - regularLoanCount(u, source)); }

    int remainingReservations(User u, String source) {
        return Math.max(0, quota(u, source, "reservations") - activeReservationCount(u, source));
    }

    /** Copies free for `forUser`: copies minus active loans minus copies held for other users' redeemable reservations. */
    int availableCopies(Title t, User forUser) {
        if (t.subscription || t.copies == null) return Integer.MAX_VALUE;
        int used = 0;
        for (User u : users.values()) {
            for (Loan l : activeLoans(u)) if (l.isbn.equals(t.isbn)) used++;
            if (u != forUser) for (Reservation r : u.reservations) if (r.isbn.equals(t.isbn) && r.status == 2) used++;
        }
        return t.copies - used;
    }

    /**
     * Loan status as the app reads it: 0 not available, 1 own loan, 2 reserved (queued),
     * 4 can borrow (also a reservation ready for pick-up), 5 reservable.
     */
    int loanStatus(User u, Title t) {
        if (!t.lendable()) return 0;
        if (u != null && activeLoan(u, t.isbn) != null) return 1;
        Reservation r = u == null ? null : activeReservation(u, t.isbn);
        if (r != null) return r.status == 2 ? 4 : 2;
        return availableCopies(t, u) > 0 ? 4 : 5;
    }

    boolean onReadLater(User u, String isbn) {
        if (u == null) return false;
        for (ReadLater r : u.readLater) if (r.isbn.equals(isbn)) return true;
        return false;
    }

    /** Orders the queued reservations of a title and estimates when each can be redeemed. */
    void updateQueue(Title t) {
        List<Long> expiries = new ArrayList<>();
        List<Reservation> queue = new ArrayList<>();
        for (User u : users.values()) {
            for (Loan l : activeLoans(u)) if (l.isbn.equals(t.isbn)) expiries.add(l.expireDate);
            for (Reservation r : u.reservations) if (r.isbn.equals(t.isbn) && r.status == 1) queue.add(r);
        }
        Collections.sort(expiries);
        queue.sort((a, b) -> Long.compare(a.created, b.created));
        long now = now();
        for (int i = 0; i < queue.size(); i++) {
            Reservation r = queue.get(i);
            if (availableCopies(t, users.get(r.cardnumber)) > 0) {
                makeRedeemable(r, now);       // a copy is free: hold it for the first in the queue
            } else {
                int n = expiries.size();
                r.expectedRedeem = n == 0 ? now + seed.settings.reservationPickupDays * 86400L
                        : expiries.get(i % n) + (i / n) * seed.settings.loanDays * 86400L;
            }
        }
    }

    String coverUrl(Title t) { return seed.settings.imageBaseUrl + t.isbn + ".png"; }

    Title title(String isbn) { return isbn == null ? null : titles.get(isbn.trim()); }

    static String lower(String s) { return s == null ? "" : s.toLowerCase(Locale.ROOT); }
}
