/*
 * Exercises the shelves behind the e-book and audiobook tabs of the main screen, where each row
 * reads as a topic, a colon and its titles. Rows are awaited with a containment check, so other
 * rows may appear in any order around the expected ones. The sort tests open SortMenu from the
 * shelf's sort button, follow it, click an order and hand its result back to the main controller
 * before waiting. One test calls ShelfPageAdapter.setSort directly to send sorts faster than the
 * menu can.
 */
package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import dk.ralmelin.views.Bookshelf.ShelfPageAdapter;
import dk.ralmelin.views.Bookshelf.SortMenu;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

/** The e-book and audiobook shelves of the top menu, their sort menu and the availability marks. */
@RunWith(AppTestRunner.class)
public class ShelfTest {

    private static void waitRows(Activity a, String... expected) throws InterruptedException {
        List<String> want = Arrays.asList(expected);
        // containsAll ignores order and extra rows, so only the listed rows must be present, each
        // with exactly this text.
        AppStart.waitRows(a, want, rows -> rows.containsAll(want));
    }

    @Test
    public void shelvesShowCuratedTopicsAndTopicRowsThatLoadMore() throws Exception {
        Activity main = AppStart.startMainController().get();
        main.findViewById(R.id.e_books_button).performClick();
        waitRows(main, "Tema | Sommerlæsning: Sommeren på Fanø Byen under isen Mørke vande",
                "Tema | Til de små: Drageøen Ulven og månen Hemmeligheden i skolen");

        // With a page size of 1, the adult and nonfiction rows of two or three titles can only
        // fill by loading further pages.
        AppStart.stubs("set=maxPageSize:1");
        main.findViewById(R.id.book_shelf_adult_textview).performClick();
        waitRows(main, "Krimi: Mørke vande Skyggen i kirken", "Romaner: Mørke vande Sommeren på Fanø Byen under isen");
        main.findViewById(R.id.book_shelf_nonfiction_textview).performClick();
        waitRows(main, "Natur: Danmarks fugle", "Mad: Brød og bagning Kogebog for begyndere");

        // The page size is set to 0 before switching to audiobooks, and the curated topic row is
        // still expected with its three titles.
        AppStart.stubs("set=maxPageSize:0");
        main.findViewById(R.id.audio_books_button).performClick();
        waitRows(main, "Tema | Lyt i bilen: Mørke vande Havets stemme Den sidste sommer");
    }

    @Test
    public void sortMenuRefetchesTheRowsInEachOrderAndMarksIt() throws Exception {
        ActivityController<SideMenuActivity> controller = AppStart.startMainController();
        Activity main = controller.get();
        main.findViewById(R.id.e_books_button).performClick();
        // The adult tab is clicked only once the shelf has put it in the view tree; before that,
        // findViewById returns null.
        AppStart.waitFor("the shelf", 10, () -> main.findViewById(R.id.book_shelf_adult_textview) != null);
        main.findViewById(R.id.book_shelf_adult_textview).performClick();
        waitRows(main, "Romaner: Mørke vande Sommeren på Fanø Byen under isen");

        // Each pair holds a SortMenu row to click and the checkmark that must be visible the next
        // time the menu opens.
        int[][] orders = {
                {R.id.sort_menu_authorAsc_tablerow, R.id.sort_menu_authorAsc_checkmark},
                {R.id.sort_menu_authorDesc_tablerow, R.id.sort_menu_authorDesc_checkmark},
                {R.id.sort_menu_dateDesc_tablerow, R.id.sort_menu_dateDesc_checkmark},
                {R.id.sort_menu_dateAsc_tablerow, R.id.sort_menu_dateAsc_checkmark},
                {R.id.sort_menu_titleAsc_tablerow, R.id.sort_menu_titleAsc_checkmark},
                {R.id.sort_menu_titleDesc_tablerow, R.id.sort_menu_titleDesc_checkmark},
                {R.id.sort_menu_no_order_tablerow, R.id.sort_menu_no_order_checkmark}};
        // shown[i] and krimi[i] are the expected Romaner and Krimi rows after clicking orders[i].
        // The last entry, no order, gives back the starting Romaner row.
        String[] shown = {
                "Mørke vande Byen under isen Sommeren på Fanø", "Byen under isen Sommeren på Fanø Mørke vande",
                "Byen under isen Sommeren på Fanø Mørke vande", "Mørke vande Sommeren på Fanø Byen under isen",
                "Byen under isen Mørke vande Sommeren på Fanø", "Sommeren på Fanø Mørke vande Byen under isen",
                "Mørke vande Sommeren på Fanø Byen under isen"};
        String[] krimi = {"Mørke vande Skyggen i kirken", "Mørke vande Skyggen i kirken", "Skyggen i kirken Mørke vande",
                "Mørke vande Skyggen i kirken", "Mørke vande Skyggen i kirken", "Skyggen i kirken Mørke vande",
                "Mørke vande Skyggen i kirken"};
        // Before any sort the no-order checkmark is visible. After each pass, marked moves to the
        // order just chosen, so on the second pass the authorAsc checkmark must show.
        int marked = R.id.sort_menu_no_order_checkmark;
        for (int i = 0; i < orders.length; i++) {
            main.findViewById(R.id.shelf_page_sort_button).performClick();
            Intent started = shadowOf(main).peekNextStartedActivity();
            SortMenu menu = AppStart.follow(main, SortMenu.class);
            assertEquals(View.VISIBLE, menu.findViewById(marked).getVisibility());
            menu.findViewById(orders[i][0]).performClick();
            AppStart.handBack(controller, started, menu);
            waitRows(main, "Romaner: " + shown[i], "Krimi: " + krimi[i]);
            marked = orders[i][1];
        }
    }

    @Test
    public void aNewSortShowsOnlyItsOwnPages() throws Exception {
        Activity main = AppStart.startMainController().get();
        main.findViewById(R.id.e_books_button).performClick();
        AppStart.waitFor("the shelf", 10, () -> main.findViewById(R.id.book_shelf_adult_textview) != null);
        main.findViewById(R.id.book_shelf_adult_textview).performClick();
        waitRows(main, "Romaner: Mørke vande Sommeren på Fanø Byen under isen");
        // The adapter is taken from the recycler view so that sorts can be set without going
        // through SortMenu.
        ShelfPageAdapter shelf = (ShelfPageAdapter) ((RecyclerView) main.findViewById(R.id.shelf_page_recycler_view)).getAdapter();
        // Two sorts in a row: the pages of the first, still on their way, are not shown.
        shelf.setSort(main.getString(R.string.sort_title_ascending));
        shelf.setSort(main.getString(R.string.sort_title_descending));
        // The expected rows are the descending title order, the same as the sixth entry of the
        // sort-menu test, so only the second sort counts.
        waitRows(main, "Romaner: Sommeren på Fanø Mørke vande Byen under isen", "Krimi: Skyggen i kirken Mørke vande");
        // Until its pages come, a new sort shows no books of the last one.
        AppStart.stubs("down=api.example");
        shelf.setSort(main.getString(R.string.sort_author_ascending));
        // The expected rows end at the colon, and containsAll passes only when each row shows its
        // topic with no titles.
        waitRows(main, "Romaner:", "Krimi:");
    }

    @Test
    public void bookItemsMarkWhetherTheTitleCanBeBorrowed() throws Exception {
        // Anna logged in before: she has Mørke vande on loan and queues for Skyggen i kirken, whose
        // one copy Bo has borrowed.
        AppStart.storeLogIn();
        Activity main = AppStart.startMainController().get();
        main.findViewById(R.id.e_books_button).performClick();
        AppStart.waitFor("the shelf", 10, () -> main.findViewById(R.id.book_shelf_adult_textview) != null);
        main.findViewById(R.id.book_shelf_adult_textview).performClick();
        // Marks are compared through their string resources and appear in brackets after each
        // title in a row.
        String now = main.getString(R.string.book_list_item_availability_available);
        String notNow = main.getString(R.string.book_list_item_availability_unavailable);
        String subscription = main.getString(R.string.book_list_item_availability_subscription);
        // Sommeren på Fanø carries the subscription mark while its neighbours are available or
        // not, so each item's mark follows its own title.
        waitRows(main, "Krimi: Mørke vande [" + now + "] Skyggen i kirken [" + notNow + "]",
                "Romaner: Mørke vande [" + now + "] Sommeren på Fanø [" + subscription + "] Byen under isen [" + now + "]");
    }
}
