/*
 * Drives the search screen under Robolectric. Each test opens it from a view on the main screen,
 * submits queries through the SearchView in the options menu, and polls the two result rows,
 * e-books and then audiobooks, until they equal the expected texts. Lifecycle tests recreate, stop
 * or restart the activity through its ActivityController between a submit and the wait, so
 * results, pending searches and error texts must outlast those transitions. Sort and category
 * choices open a second activity. The test first reads it with AppStart.follow and then returns
 * its result with AppStart.handBack.
 */
package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SearchView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dk.ralmelin.views.Bookshelf.SortMenu;
import dk.ralmelin.views.SearchPage.SearchActivity;
import dk.ralmelin.views.SearchPage.SearchCategoryActivity;

/** The search screen: text search, subscription filter, categories and sorting. */
@RunWith(AppTestRunner.class)
public class SearchTest {

    /** Starts the app, opens the search from the main screen by the given view and returns its controller. */
    private static ActivityController<SearchActivity> search(int opener) throws Exception {
        Activity main = AppStart.startMain();
        // The opener is polled until it exists and is shown, since clicking before the main screen
        // has placed it would find null.
        AppStart.waitFor("the opener", 30, () -> main.findViewById(opener) != null && main.findViewById(opener).isShown());
        main.findViewById(opener).performClick();
        // The click only records the intent on the shadow of the main activity. The search
        // activity is then built from that intent, which getNextStartedActivity takes off the
        // queue, and setup runs it up to resumed.
        return Robolectric.buildActivity(SearchActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    /**
     * Calling setQuery with submit true on the action_search SearchView submits the query as if
     * the user confirmed it, so no key events are needed.
     */
    private static void submit(Activity search, String text) {
        ((SearchView) shadowOf(search).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(text, true);
    }

    /**
     * Passes AppStart.waitRows an exact, ordered matcher, unlike the one in ShelfTest, which only
     * needs the rows to be contained.
     */
    private static void waitRows(Activity a, String... expected) throws InterruptedException {
        List<String> want = Arrays.asList(expected);
        AppStart.waitRows(a, want, rows -> matches(rows, want));
    }

    /** Rows equal to the expected ones; an expected row ending in "..." need only start the row. */
    private static boolean matches(List<String> rows, List<String> want) {
        // A different number of rows fails at once, so two expected rows never match three shown
        // ones.
        if (rows.size() != want.size()) return false;
        for (int i = 0; i < rows.size(); i++) {
            String w = want.get(i);
            // For "E-bøger (10):..." the three dots are cut off, leaving "E-bøger (10):", which
            // the shown row need only start with. Any other expected row must equal the row at the
            // same position exactly.
            if (!(w.endsWith("...") ? rows.get(i).startsWith(w.substring(0, w.length() - 3)) : rows.get(i).equals(w))) return false;
        }
        return true;
    }

    @Test
    public void textSearchListsEBooksAndAudiobooksWithCountsLoadingMore() throws Exception {
        Activity search = search(R.id.search_button).get();
        // The page-size stub is set after opening the search and before submitting, so this query
        // is answered one item per page. The two-title e-book row therefore needs more than one
        // page to appear.
        AppStart.stubs("set=maxPageSize:1");
        submit(search, "holm");
        waitRows(search, "E-bøger (2): Mørke vande Skyggen i kirken", "Lydbøger (1): Mørke vande");
        // A query with no hits must still list both categories, each with count 0 and its own
        // empty text, replacing the earlier rows.
        submit(search, "xyzzy");
        waitRows(search, "E-bøger (0): Ingen e-bøger fundet", "Lydbøger (0): Ingen lydbøger fundet");
    }

    @Test
    public void resultsAndPendingSearchesSurviveRecreation() throws Exception {
        ActivityController<SearchActivity> controller = search(R.id.search_button);
        AppStart.stubs("set=maxPageSize:1");
        submit(controller.get(), "holm");
        // Recreating right after the submit, before any rows are awaited, checks that a search
        // still on its way is not lost. The second recreation checks that finished results are
        // restored.
        controller.recreate();
        waitRows(controller.get(), "E-bøger (2): Mørke vande Skyggen i kirken", "Lydbøger (1): Mørke vande");
        controller.recreate();
        waitRows(controller.get(), "E-bøger (2): Mørke vande Skyggen i kirken", "Lydbøger (1): Mørke vande");
    }

    @Test
    public void searchAnsweredInTheBackgroundShowsOnReturn() throws Exception {
        ActivityController<SearchActivity> controller = search(R.id.search_button);
        Activity search = controller.get();
        submit(search, "lund");
        waitRows(search, "E-bøger (2): Sommeren på Fanø Byen under isen", "Lydbøger (1): Havets stemme");
        submit(search, "holm");
        // Pausing, stopping and saving state right after a submit puts the search in the
        // background while its answer arrives. The rows are then awaited on the same stopped
        // instance.
        controller.pause().stop().saveInstanceState(new Bundle());
        waitRows(search, "E-bøger (2): Mørke vande Skyggen i kirken", "Lydbøger (1): Mørke vande");
        // With the API host down, the next search on the restarted screen fails for both lists.
        // Stopping again before the errors appear checks that failures arriving in the background
        // are shown too.
        AppStart.stubs("down=api.example");
        controller.restart().resume();
        submit(search, "lund");
        controller.pause().stop().saveInstanceState(new Bundle());
        AppStart.waitFor("the errors", 30, () -> errors(search).size() == 2);
    }

    @Test
    public void failuresSurviveRecreationUntilASortSucceeds() throws Exception {
        ActivityController<SearchActivity> controller = search(R.id.search_button);
        submit(controller.get(), "lund");
        waitRows(controller.get(), "E-bøger (2): Sommeren på Fanø Byen under isen", "Lydbøger (1): Havets stemme");
        AppStart.stubs("down=api.example");
        submit(controller.get(), "holm");
        AppStart.waitFor("the errors", 30, () -> errors(controller.get()).size() == 2);
        // The error texts are captured before recreation and must reappear unchanged in the new
        // instance.
        List<String> errors = errors(controller.get());
        controller.recreate();
        AppStart.waitFor("the errors again", 30, () -> errors.equals(errors(controller.get())));

        AppStart.stubs("up=api.example");
        Activity search = controller.get();
        // With the API back up, a sort rather than a new submit reruns the last query, "holm", and
        // its success replaces the errors. The final recreation checks that they stay gone.
        sortByTitle(controller);
        waitRows(search, "E-bøger (2): Mørke vande Skyggen i kirken", "Lydbøger (1): Mørke vande");
        controller.recreate();
        waitRows(controller.get(), "E-bøger (2): Mørke vande Skyggen i kirken", "Lydbøger (1): Mørke vande");
    }

    /** Chooses title order on the sort menu and hands its result back to the search. */
    private static void sortByTitle(ActivityController<SearchActivity> controller) {
        Activity search = controller.get();
        search.findViewById(R.id.search_page_sort_button).performClick();
        // Peeking leaves the intent queued for AppStart.follow and keeps it as the request that
        // handBack answers.
        Intent started = shadowOf(search).peekNextStartedActivity();
        SortMenu menu = AppStart.follow(search, SortMenu.class);
        menu.findViewById(R.id.sort_menu_titleAsc_tablerow).performClick();
        AppStart.handBack(controller, started, menu);
    }

    /** The error texts shown in place of result lists. */
    private static List<String> errors(Activity a) {
        List<String> out = new ArrayList<>();
        // The lists are checked in a fixed order, e-books first, so two returned lists compare
        // equal only when the same texts show in the same places.
        for (int list : new int[]{R.id.search_page_e_books, R.id.search_page_audio_books}) {
            View container = a.findViewById(list);
            // A missing container, a missing error view or a hidden one adds nothing, so the size
            // is the number of lists currently in error, from 0 to 2.
            View error = container == null ? null : container.findViewById(R.id.empty_error_text);
            if (error != null && error.isShown()) out.add(((TextView) error).getText().toString());
        }
        return out;
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void subscriptionLinkAndDotFilterTheSearch() throws Exception {
        // Opened from the subscription titles on the news page, the search starts filtered and
        // lists results without any submit.
        Activity search = search(R.id.news_page_subscription_titles).get();
        waitRows(search, "E-bøger (3): Sommeren på Fanø Drageøen Kogebog for begyndere", "Lydbøger (2): Havets stemme Drageøen");
        MenuItem dot = shadowOf(search).getOptionsMenu().findItem(R.id.action_dot_button);
        // getCreatedFromResId names the drawable resource the icon came from, so the check is on
        // the icon actually set.
        assertEquals(R.drawable.circle_subscription_titles, shadowOf(dot.getIcon()).getCreatedFromResId());

        // Tapping the dot switches to all titles. It toasts the search_all_titles text, swaps the
        // icon and reruns the search, whose rows are matched by prefix so that only the counts are
        // fixed.
        shadowOf(search).getOptionsMenu().performIdentifierAction(R.id.action_dot_button, 0);
        assertEquals(search.getString(R.string.search_all_titles), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.circle_all_titles, shadowOf(dot.getIcon()).getCreatedFromResId());
        waitRows(search, "E-bøger (10):...", "Lydbøger (7):...");
    }

    @Test
    public void categoryTabsSearchTheChosenCategory() throws Exception {
        ActivityController<SearchActivity> controller = search(R.id.search_button);
        Activity search = controller.get();
        submit(search, "lund");
        waitRows(search, "E-bøger (2): Sommeren på Fanø Byen under isen", "Lydbøger (1): Havets stemme");

        View adult = search.findViewById(R.id.book_shelf_adult_textview);
        // The first tap on the adult tab leaves the "lund" results as they were. The second tap
        // opens the category chooser, whose intent is peeked so it can be answered later.
        adult.performClick();
        waitRows(search, "E-bøger (2): Sommeren på Fanø Byen under isen", "Lydbøger (1): Havets stemme");
        adult.performClick();
        Intent started = shadowOf(search).peekNextStartedActivity();
        SearchCategoryActivity categories = AppStart.follow(search, SearchCategoryActivity.class);
        List<String> titles = new ArrayList<>();
        ViewGroup group = categories.findViewById(R.id.search_category_activity);
        for (int i = 0; i < group.getChildCount(); i++) titles.add(((TextView) group.getChildAt(i)).getText().toString());
        // The chooser's entries are the direct children of search_category_activity in this order,
        // so child 3 is "Science fiction".
        assertEquals(Arrays.asList("Alle titler", "Krimi", "Romaner", "Science fiction"), titles);
        group.getChildAt(3).performClick();
        AppStart.handBack(controller, started, categories);
        // Once the result is back, the same query is limited to that category: one e-book and no
        // audiobooks.
        waitRows(search, "E-bøger (1): Byen under isen", "Lydbøger (0): Ingen lydbøger fundet");
    }

    @Test
    public void sortMenuSortsTheSearchResults() throws Exception {
        ActivityController<SearchActivity> controller = search(R.id.search_button);
        Activity search = controller.get();
        submit(search, "lund");
        waitRows(search, "E-bøger (2): Sommeren på Fanø Byen under isen", "Lydbøger (1): Havets stemme");

        sortByTitle(controller);
        // Title order swaps the two e-books, while the single audiobook row stays the same.
        waitRows(search, "E-bøger (2): Byen under isen Sommeren på Fanø", "Lydbøger (1): Havets stemme");
    }
}
