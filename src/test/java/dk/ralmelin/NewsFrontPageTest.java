/*
 * Checks the news front page on the phone and tablet layouts: four pages alternating between
 * e-books and audiobooks, each with a news item, an author portrait and a review. For each, the
 * text must start as expected and the cover, once loaded, must have the expected centre colour.
 * Phone pages are stacked in one container, while tablet pages are fragments of a vertical pager,
 * found by the android:switcher tag built from the pager id and the position. Other tests cover
 * recreation, news with a changed source, a Turkish default locale, and direct fetches through the
 * gallery manager, including batching, empty and refused requests and a cache round trip.
 */
package dk.ralmelin;

import static dk.ralmelin.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import dk.melnetix.lib.infoobject.InfoGalleryManager;
import dk.melnetix.lib.infoobject.model.IGInfoObject;
import dk.melnetix.lib.infoobject.model.IGInfoObjectResultListener;
import dk.melnetix.lib.infoobject.model.InfoGalleryChannel;
import dk.melnetix.lib.infoobject.model.InfoGalleryChannelResultListener;
import dk.melnetix.lib.infoobject.model.InfoGalleryId;
import dk.melnetix.lib.infoobject.model.cache.InfoGalleryCache;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.helper.VerticalViewPager;
import dk.ralmelin.views.AuthorPortrait.AuthorPortraitActivity;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

/**
 * The news front page, its four pages from both sources, with covers from the image service,
 * and the gallery fetches behind it.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsFrontPageTest {

    // Per page (newest first; even pages e-books, odd pages audiobooks): news, author, review and
    // the seed colours of their covers.
    private static final String[][] PAGES = {
            {"Nye krimier i maj", "KAREN HOLM", "BYEN UNDER ISEN\nAf: Birgit Lærke", "#3a3a3a", "#1f3b5c", "#87ceeb"},
            {"Nye lydbøger til sommeren", "LIS KROG", "HAVETS STEMME\nAf: Birgit Lærke", "#daa520", "#000080", "#20b2aa"},
            {"Sommerlæsning til alle", "ANDERS LUND", "DRAGEØEN\nAf: Karl Bog", "#e0a526", "#87ceeb", "#2e8b57"},
            {"Lyt og lær om vikingerne", "METTE BACH", "MØRKE VANDE\nAf: Karl Bog", "#8b4513", "#3cb371", "#24476b"}};

    @Test
    public void phoneShowsFourPagesOneBelowTheOther() throws Exception {
        SideMenuActivity main = AppStart.startMain();
        ViewGroup pages = main.findViewById(R.id.news_page_fragment_container);
        // On the phone all four pages are children of one container, so a child count of four
        // means every page has been added.
        AppStart.waitFor("four pages", 30, () -> pages.getChildCount() == 4);
        for (int i = 0; i < 4; i++) {
            View page = pages.getChildAt(i);
            assertEquals(i % 2 == 0 ? "E-BØGER" : "NETLYDBØGER", text(page, R.id.news_page_header));
            // The phone image ids are passed in the order news, author, review, which matches the
            // colour columns of each PAGES row.
            check(page, PAGES[i], R.id.news_page_news_image, R.id.news_page_author_image, R.id.news_page_review_image);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletPagesTurnWithTheIndicator() throws Exception {
        SideMenuActivity main = AppStart.startMain();
        Fragment news = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        VerticalViewPager pager = main.findViewById(R.id.fragment_news);
        ImageView indicator = main.findViewById(R.id.news_page_page_indicator);
        // The drawable ids are indexed by page, so dots[2] is the indicator expected on the third
        // page.
        int[] dots = {R.drawable.dots_1_selected, R.drawable.dots_2_selected, R.drawable.dots_3_selected, R.drawable.dots_4_selected};
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i);
            final int n = i;
            // The pager creates pages as it turns, so the test waits until the fragment for
            // position i exists under its tag, for example "android:switcher:" + pager id + ":2"
            // for the third page.
            AppStart.waitFor("page " + i, 30, () -> news.getChildFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.fragment_news + ":" + n) != null);
            // Only pages reached by a turn are checked against the indicator. The constant states
            // are compared because each getDrawable call returns a new object, while drawables
            // loaded from the same resource share one constant state.
            if (i > 0) {
                assertSame(main.getResources().getDrawable(dots[i]).getConstantState(), indicator.getDrawable().getConstantState());
            }
            View page = news.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.fragment_news + ":" + i).getView();
            // The tablet's image ids differ from the phone's, but they are passed in the same
            // news, author, review order so that each lines up with its colour.
            check(page, PAGES[i], R.id.news_page_left_top_right_image, R.id.news_page_left_bottom_left_image, R.id.news_page_right_bottom_image);
        }
    }

    @Test
    public void phonePagesComeBackOnceWhenRecreated() throws Exception {
        ActivityController<SideMenuActivity> main = AppStart.startMainController();
        AppStart.waitFor("four pages", 30, () -> ((ViewGroup) main.get().findViewById(R.id.news_page_fragment_container)).getChildCount() == 4);
        // recreate destroys and rebuilds the activity. The test waits for any child and then
        // requires exactly four, so pages that were restored and then added again would show up as
        // more than four.
        main.recreate();
        ViewGroup pages = main.get().findViewById(R.id.news_page_fragment_container);
        AppStart.waitFor("the pages again", 30, () -> pages.getChildCount() > 0);
        assertEquals(4, pages.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(i % 2 == 0 ? "E-BØGER" : "NETLYDBØGER", text(pages.getChildAt(i), R.id.news_page_header));
            assertTrue(text(pages.getChildAt(i), R.id.news_page_news_text).startsWith(PAGES[i][0] + "\n"));
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletPagesKeepTheirPlaceWhenRecreated() throws Exception {
        ActivityController<SideMenuActivity> main = AppStart.startMainController();
        // Visiting every page before the recreate makes all four fragments exist, so the recreate
        // must restore each one at its own position.
        for (int i = 0; i < 4; i++) page(main.get(), i);
        main.recreate();
        for (int i = 0; i < 4; i++) {
            assertTrue(text(page(main.get(), i), R.id.news_page_news_text).startsWith(PAGES[i][0] + "\n"));
        }
    }

    @Test
    public void phoneNewsOfAnUnknownSourceLeavesItsPageStanding() throws Exception {
        ViewGroup pages = startWithUnknownNewsSource().findViewById(R.id.news_page_fragment_container);
        AppStart.waitFor("four pages", 30, () -> pages.getChildCount() == 4);
        // Only the news item of page 1 is changed, so that page's author and the last page's news
        // must still appear.
        assertEquals(PAGES[1][1], text(pages.getChildAt(1), R.id.news_page_author_text).split("\n")[0]);
        assertTrue(text(pages.getChildAt(3), R.id.news_page_news_text).startsWith(PAGES[3][0] + "\n"));
    }

    @Test
    public void phoneNewsShowUnderATurkishLocale() throws Exception {
        // The default locale is global to the JVM, so it is put back in finally; otherwise later
        // tests would run under Turkish casing rules.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("tr", "TR"));   // upper-cases "i" to a dotted capital I
        try {
            ViewGroup pages = AppStart.startMain().findViewById(R.id.news_page_fragment_container);
            AppStart.waitFor("four pages", 30, () -> pages.getChildCount() == 4);
            AppStart.waitFor("the news", 30, () -> text(pages.getChildAt(0), R.id.news_page_news_text).startsWith(PAGES[0][0] + "\n"));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletAuthorOpensItsPortraitBesideNewsOfAnUnknownSource() throws Exception {
        SideMenuActivity main = startWithUnknownNewsSource();
        View page = page(main, 1);
        assertEquals(PAGES[1][1], text(page, R.id.news_page_author_text));
        // On the tablet the left-bottom-left image is the author's, and the portrait it opens must
        // carry no "client" extra.
        page.findViewById(R.id.news_page_left_bottom_left_image).performClick();
        Intent portrait = shadowOf(main).getNextStartedActivity();
        assertEquals(AuthorPortraitActivity.class.getName(), portrait.getComponent().getClassName());
        assertNull(portrait.getStringExtra("client"));
    }

    /** Starts the app with the newest audiobook news naming a source the app does not know. */
    private static SideMenuActivity startWithUnknownNewsSource() throws Exception {
        // The test steps in between the splash and the main screen. It waits until the splash has
        // started the next activity, edits the loaded news objects, and then follows, so the main
        // screen builds its pages from the edited objects.
        Activity splash = AppStart.launch();
        AppStart.waitFor("the main screen", 60, () -> shadowOf(splash).peekNextStartedActivity() != null);
        for (IGInfoObject news : ((ralmeLinApplication) splash.getApplication()).getNewsObjects()) {
            // Objects are matched by their Danish title, and every object with that title has its
            // Danish masterdata source rewritten in place.
            if (PAGES[1][0].equals(news.getFieldGroupValAsString("masterdata", "title", "da"))) {
                news.getFieldGroups().get("masterdata").get("source").put("da", "podcast");
            }
        }
        return AppStart.follow(splash, SideMenuActivity.class);
    }

    /** Turns the tablet pager to the page and answers its view. */
    private static View page(SideMenuActivity main, int i) throws InterruptedException {
        // The pager lives inside the news fragment, so the page fragments are in that fragment's
        // child fragment manager, not the activity's.
        Fragment news = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((VerticalViewPager) main.findViewById(R.id.fragment_news)).setCurrentItem(i);
        String tag = "android:switcher:" + R.id.fragment_news + ":" + i;
        // A page fragment can be found before its view exists, so both must be present before the
        // view is returned.
        AppStart.waitFor("page " + i, 30, () -> news.getChildFragmentManager().findFragmentByTag(tag) != null
                && news.getChildFragmentManager().findFragmentByTag(tag).getView() != null);
        return news.getChildFragmentManager().findFragmentByTag(tag).getView();
    }

    private static void check(View page, String[] expected, int... images) throws InterruptedException {
        // The actual text serves as the failure message. The news text must start with the title
        // and a newline, the author text's first line must be the name, and the review text must
        // start with the fixed heading lines and then the title and author.
        assertTrue(text(page, R.id.news_page_news_text), text(page, R.id.news_page_news_text).startsWith(expected[0] + "\n"));
        assertEquals(expected[1], text(page, R.id.news_page_author_text).split("\n")[0]);
        assertTrue(text(page, R.id.news_page_review_text), text(page, R.id.news_page_review_text).startsWith("VI ANMELDER\n-\n" + expected[2]));
        for (int k = 0; k < 3; k++) {
            ImageView image = page.findViewById(images[k]);
            // Covers load in the background, so each image is polled until the pixel at its
            // bitmap's centre equals the colour. For "#3a3a3a", parseColor gives the opaque ARGB
            // value 0xFF3A3A3A, which getPixel must match exactly.
            int colour = Color.parseColor(expected[3 + k]);
            AppStart.waitFor("cover " + expected[3 + k] + " in " + expected[0], 30, () -> centre(image.getDrawable()) == colour);
        }
    }

    private static int centre(Drawable drawable) {
        // A null drawable, or any drawable that is not a bitmap, gives 0; an opaque colour has
        // alpha 0xFF and is never 0, so a placeholder can never pass for a cover.
        if (!(drawable instanceof BitmapDrawable)) return 0;
        android.graphics.Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * The customer and id of the news gallery, used by the direct fetches and by the cache check
     * at the end.
     */
    private static final InfoGalleryId NEWS = new InfoGalleryId("ralmelin", "53a9c0de425a49b039784400");

    /** Starts a fetch of the news gallery's info objects; its first answer lands in got[0] (an error as its text). */
    private static void fetch(List<InfoGalleryId> ids, Object[] got) {
        // Only the first answer is kept, so a listener called a second time cannot overwrite it;
        // results are copied into a new list before they are stored.
        InfoGalleryManager.getInstance().fetchInfoObjects(ids, new IGInfoObjectResultListener() {
            public void getResult(List<IGInfoObject> result) { if (got[0] == null) got[0] = new ArrayList<>(result); }
            public void onError(String e) { if (got[0] == null) got[0] = e; }
        });
    }

    @Test
    public void fetchesAtOnceEachGetAllTheirObjects() throws Exception {
        // Clearing the cache makes both fetches go out at once; each listener must receive a full
        // answer of two objects and not a share of the other fetch's.
        InfoGalleryManager.getInstance().clearCache();
        Object[] first = new Object[1], second = new Object[1];
        fetch(Collections.nCopies(61, NEWS), first);  // two batches each
        fetch(Collections.nCopies(61, NEWS), second);
        AppStart.waitFor("both answers", 30, () -> first[0] != null && second[0] != null);
        assertEquals(2, ((List<?>) first[0]).size());
        assertEquals(2, ((List<?>) second[0]).size());
    }

    @Test
    public void fetchesAnswerForNoIdsAndForRefusedRequests() throws Exception {
        Object[] none = new Object[1], refused = new Object[1], channels = new Object[1];
        // An empty id list must still produce a callback, and that callback must carry an empty
        // list.
        fetch(new ArrayList<>(), none);
        AppStart.waitFor("the answer for no ids", 30, () -> none[0] != null);
        assertEquals(0, ((List<?>) none[0]).size());
        // The cache is cleared so that the channel fetch also has to make a request.
        InfoGalleryManager.getInstance().clearCache();
        InfoGalleryManager.getInstance().fetchChannels(new InfoGalleryChannelResultListener() {
            public void getResult(List<InfoGalleryChannel> result) { channels[0] = result; }
            public void onError(String e) { channels[0] = e; }
        });
        InfoGalleryManager.getInstance().setAuthenticationCookie("wrong");  // the gallery's request has its key already
        fetch(Collections.singletonList(new InfoGalleryId("ralmelin", "none")), refused);
        // Both the channel fetch and the fetch of an unknown id must end in onError, whose message
        // the listeners store as a String.
        AppStart.waitFor("the refusals", 30, () -> refused[0] instanceof String && channels[0] instanceof String);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void infoObjectKeepsItsMatchingIdsAndItsLettersInTheCache() throws Exception {
        Object[] got = new Object[1];
        fetch(Collections.singletonList(NEWS), got);
        AppStart.waitFor("the news item", 30, () -> got[0] != null);
        String letters = "ø".repeat(600) + "x" + "ø".repeat(600);  // splits a letter at a 1024-byte boundary
        // A real object's JSON gets a long thumbnail URL and one matching referenced id, and
        // parsing must turn that entry into an InfoGalleryId made of its customer and id.
        JSONObject json = new JSONObject(((List<IGInfoObject>) got[0]).get(0).getJsonString()).put("thumbnailUrl", letters)
                .put("matchingReferencedInfoObjectIds", new JSONArray("[{'id':'m','customerId':'ralmelin'}]"));
        assertEquals(Collections.singletonList(new InfoGalleryId("ralmelin", "m")),
                IGInfoObject.fromJsonObject(json).getMatchingReferencedInfoObjectIds());
        InfoGalleryCache.getInstance().put(NEWS.getLocalId(), json.toString());
        // The JSON stored under the gallery's local id must read back with exactly the same
        // thumbnail string.
        assertEquals(letters, InfoGalleryCache.getInstance().getInfoObject(NEWS).getThumbnailUrl());
    }

}
