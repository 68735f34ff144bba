package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.OfflineMode.EROfflineStorage;
import dk.ralmelin.views.BookListItem;
import dk.ralmelin.views.ERDialogActivity;
import dk.ralmelin.views.LoginDialog.LogInActivity;
import dk.ralmelin.views.ProfilePage.BookChosenActivity;
import dk.ralmelin.views.SearchPage.SearchActivity;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

/** The profile tab (issue 8): shelves, quotas, buttons, badge, removing, expiry, opening a loan. */
@RunWith(AppTestRunner.class)
public class ProfileTest {
    private ActivityController<SideMenuActivity> main;

    @Test
    public void profileShowsShelvesAndQuotasAndItsButtonsAndLoansWork() throws Exception {
        SideMenuActivity a = logIn("Aarhus", "0101901234", "1234");
        AppStart.waitFor("the shelves and quotas", 30, () -> items(a, R.id.wish_list_fragment).size() == 2
                && items(a, R.id.regular_loans_fragment).size() == 2 && items(a, R.id.reserved_loans_fragment).size() == 1
                && text(a, R.id.reservationQuotaTextView).length() > 0);
        assertEquals(List.of("Mørke vande LYDBOG", "Mørke vande E-BOG"), titles(a, R.id.regular_loans_fragment));
        assertEquals(List.of("Sommeren på Fanø E-BOG"), titles(a, R.id.subscription_loans_fragment));
        assertEquals(List.of("Skyggen i kirken E-BOG"), titles(a, R.id.reserved_loans_fragment));
        assertTrue(titles(a, R.id.wish_list_fragment).containsAll(List.of("Byen under isen E-BOG", "Vikingernes verden LYDBOG")));
        assertEquals("Du kan låne 2 e-bøger mere denne måned", text(a, R.id.ebookQuotaTextView));
        assertEquals("Du kan låne 1 lydbog mere denne måned", text(a, R.id.audiobookQuotaTextView));
        assertEquals("Du kan reservere 1 e-bog og 2 lydbøger mere", text(a, R.id.reservationQuotaTextView));

        ScrollView scroll = a.findViewById(R.id.profileScrollView);
        a.findViewById(R.id.showQuotasButton).performClick();
        // No frames are drawn here, so the test moves the scroll animation on as drawing would.
        AppStart.waitFor("the scroll to the quotas", 10, () -> { scroll.computeScroll(); return scroll.getScrollY() > 0; });

        a.findViewById(R.id.showSubscriptionsButton).performClick();
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("subscriptions", false));

        items(a, R.id.subscription_loans_fragment).get(0).performClick();
        Intent chosen = shadowOf(a).getNextStartedActivity();
        assertEquals(BookChosenActivity.class.getName(), chosen.getComponent().getClassName());
        assertEquals("9788711000021", chosen.getStringExtra("dk.melnetix.ralmelin.ISBN"));
    }

    @Test
    public void readyReservationBadgeFollowsRemovingTheReservation() throws Exception {
        SideMenuActivity a = logIn("København", "0202905678", "5678");
        TextView badge = a.findViewById(R.id.top_menu_notification);
        AppStart.waitFor("the badge", 30, () -> badge.getVisibility() == View.VISIBLE && items(a, R.id.reserved_loans_fragment).size() == 1);
        assertEquals("1", badge.getText().toString());

        remove(a, R.id.reserved_loans_fragment, "Stjerner og planeter", R.string.reservation_remove_confirmation);
        AppStart.waitFor("the reservation to go", 30, () -> items(a, R.id.reserved_loans_fragment).isEmpty());
        assertEquals(View.INVISIBLE, badge.getVisibility());
        assertEquals("Du har ingen reservationer", text(a.findViewById(R.id.reserved_loans_fragment), R.id.book_list_empty));
    }

    @Test
    public void readLaterItemIsRemovedAfterConfirmation() throws Exception {
        SideMenuActivity a = logIn("Aarhus", "0101901234", "1234");
        AppStart.waitFor("the read-later list", 30, () -> items(a, R.id.wish_list_fragment).size() == 2);
        remove(a, R.id.wish_list_fragment, "Byen under isen", R.string.read_later_list_item_remove_confirmation);
        AppStart.waitFor("the item to go", 30, () -> items(a, R.id.wish_list_fragment).size() == 1);
        assertEquals(List.of("Vikingernes verden LYDBOG"), titles(a, R.id.wish_list_fragment));
    }

    @Test
    public void loanNearItsEndShowsTheOverlayAndAnEndedLoanGoesWithItsFiles() throws Exception {
        AppStart.stubs("reset=1");   // the seed's loan times count from now
        SideMenuActivity a = logIn("København", "0202905678", "5678");
        AppStart.waitFor("the loans", 30, () -> items(a, R.id.subscription_loans_fragment).size() == 2
                && items(a, R.id.regular_loans_fragment).size() == 2);
        assertEquals(View.GONE, items(a, R.id.regular_loans_fragment).get(0).findViewById(R.id.book_list_item_expiration).getVisibility());
        TextView overlay = item(a, R.id.subscription_loans_fragment, "Drageøen").findViewById(R.id.book_list_item_expiration);
        assertTrue(overlay.isShown());
        assertEquals("4 dage", overlay.getText().toString());

        // The loan of "Kogebog for begyndere" ends 78 s after the reset; its files are on the device.
        File files = new File(EROfflineStorage.getInstance(a).getRalmelinAbsolutePath(), "9788711000090");
        assertTrue(files.mkdirs());
        long end = ERPublizonDataSource.getInstance().getSubscriptionLoans().get("9788711000090").getExpireDate() * 1000L;
        AppStart.waitFor("the end of the loan", 90, () -> System.currentTimeMillis() > end + 1000);
        a.findViewById(R.id.news_button).performClick();
        AppStart.waitFor("the news tab", 10, () -> a.findViewById(R.id.profileScrollView) == null);
        a.findViewById(R.id.profile_button).performClick();
        AppStart.waitFor("the profile again", 30, () -> titles(a, R.id.subscription_loans_fragment).size() == 1);
        assertEquals(List.of("Drageøen E-BOG"), titles(a, R.id.subscription_loans_fragment));
        assertTrue(!files.exists());
    }

    private static BookListItem item(Activity a, int shelf, String title) {
        for (BookListItem i : items(a, shelf)) if (title.equals(text(i, R.id.book_list_item_title))) return i;
        throw new AssertionError("No " + title);
    }

    /** Taps the remove button of the titled book and confirms in the dialog it opens. */
    private void remove(SideMenuActivity a, int shelf, String title, int question) {
        item(a, shelf, title).findViewById(R.id.book_list_item_remove_button).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        main.pause();
        ERDialogActivity dialog = Robolectric.buildActivity(ERDialogActivity.class, intent).setup().get();
        assertEquals(title, text(dialog, R.id.er_dialog_title));
        assertEquals(a.getString(question), text(dialog, R.id.er_dialog_body));
        dialog.findViewById(R.id.er_dialog_positive_button).performClick();
        assertTrue(dialog.isFinishing());
        shadowOf(a).receiveResult(intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        main.resume();
    }

    /** Starts the app and logs in as a user does: the profile tab opens the log-in screen. */
    private SideMenuActivity logIn(String library, String card, String pin) throws Exception {
        Activity splash = AppStart.launch();
        AppStart.waitFor("the main screen", 60, () -> shadowOf(splash).peekNextStartedActivity() != null);
        main = Robolectric.buildActivity(SideMenuActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        SideMenuActivity a = main.get();
        a.findViewById(R.id.profile_button).performClick();
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), intent.getComponent().getClassName());
        main.pause();
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class, intent).setup().get();
        TextView libraries = login.findViewById(R.id.log_in_drop_down);
        AppStart.waitFor("the library list", 30, () -> ((android.widget.AutoCompleteTextView) libraries).getAdapter() != null);
        libraries.setText(library);
        ((EditText) login.findViewById(R.id.log_in_user)).setText(card);
        ((EditText) login.findViewById(R.id.log_in_password)).setText(pin);
        find(login.findViewById(R.id.log_in), "LOG IND").performClick();
        AppStart.waitFor("the log-in", 30, login::isFinishing);
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null);
        main.resume();
        return a;
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private static List<BookListItem> items(Activity a, int shelf) {
        List<BookListItem> items = new ArrayList<>();
        collect(a.findViewById(shelf), items);
        return items;
    }

    private static void collect(View v, List<BookListItem> items) {
        if (v instanceof BookListItem && v.isShown()) items.add((BookListItem) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), items);
    }

    private static List<String> titles(Activity a, int shelf) {
        List<String> titles = new ArrayList<>();
        for (BookListItem item : items(a, shelf)) titles.add(text(item, R.id.book_list_item_title) + " " + text(item, R.id.book_list_item_source));
        return titles;
    }

    private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }
}
