/*
 * Exercises the profile tab after a log-in driven as a user would drive it. The profile button on
 * the main screen starts LogInActivity; the test builds it from that intent, fills it in, submits,
 * and feeds RESULT_OK back to the main screen. The main controller lives in a field because the
 * log-in, removal and account-switch steps pause it while another activity is in front and resume
 * it afterwards. Shelves are read by walking the shelf's view tree for shown BookListItem views,
 * so checks compare title-plus-source strings. Covered are shelf contents and quota texts, the
 * ready-reservation badge, the expiry overlay, ended loans leaving with their files, and switching
 * accounts.
 */
package dk.ralmelin;

import static dk.ralmelin.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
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

@RunWith(AppTestRunner.class)
public class ProfileTest {
    /**
     * Set by logIn; remove and the account-switch test pause and resume it, so a logIn call must
     * come first.
     */
    private ActivityController<SideMenuActivity> main;

    @Test
    public void profileShowsShelvesAndQuotasAndItsButtonsAndLoansWork() throws Exception {
        SideMenuActivity a = logIn("Aarhus", "0101901234", "1234");
        // The condition spans several parts of the page so the assertions below don't run against
        // a half-filled profile.
        AppStart.waitFor("the shelves and quotas", 30, () -> titles(a, R.id.wish_list_fragment).size() == 2
                && titles(a, R.id.regular_loans_fragment).size() == 2 && text(a, R.id.reservationQuotaTextView).length() > 0);
        // Each entry is title, a space and the source label, e.g. "Mørke vande E-BOG" for the
        // e-book loan.
        assertEquals(List.of("Mørke vande E-BOG", "Mørke vande LYDBOG"), titles(a, R.id.regular_loans_fragment));
        assertEquals(List.of("Sommeren på Fanø E-BOG"), titles(a, R.id.subscription_loans_fragment));
        assertEquals(List.of("Skyggen i kirken E-BOG"), titles(a, R.id.reserved_loans_fragment));
        // containsAll leaves the read-later shelf's order and any further entries unchecked.
        assertTrue(titles(a, R.id.wish_list_fragment).containsAll(List.of("Byen under isen E-BOG", "Vikingernes verden LYDBOG")));
        assertEquals("Du kan låne 2 e-bøger mere denne måned", text(a, R.id.ebookQuotaTextView));
        assertEquals("Du kan låne 1 lydbog mere denne måned", text(a, R.id.audiobookQuotaTextView));
        assertEquals("Du kan reservere 1 e-bog og 2 lydbøger mere", text(a, R.id.reservationQuotaTextView));

        ScrollView scroll = a.findViewById(R.id.profileScrollView);
        a.findViewById(R.id.showQuotasButton).performClick();
        // No frames are drawn here, so the test moves the scroll animation on as drawing would.
        AppStart.waitFor("the scroll to the quotas", 10, () -> { scroll.computeScroll(); return scroll.getScrollY() > 0; });

        a.findViewById(R.id.showSubscriptionsButton).performClick();
        // started fails unless the next started activity is SearchActivity, then its intent is
        // checked for the subscriptions flag.
        assertTrue(started(a, SearchActivity.class).getBooleanExtra("subscriptions", false));

        item(a, R.id.subscription_loans_fragment, "Sommeren på Fanø").performClick();
        // The subscription loan opens its book page with the book's ISBN passed under this extra
        // key.
        assertEquals("9788711000021", started(a, BookChosenActivity.class).getStringExtra("dk.melnetix.ralmelin.ISBN"));
    }

    @Test
    public void readyReservationBadgeFollowsRemovalsAfterConfirmation() throws Exception {
        SideMenuActivity a = logIn("København", "0202905678", "5678");
        TextView badge = a.findViewById(R.id.top_menu_notification);
        // Waiting on the read-later shelf as well ensures the profile has loaded before the badge
        // count is read.
        AppStart.waitFor("the badge", 30, () -> badge.isShown() && titles(a, R.id.wish_list_fragment).size() == 1);
        assertEquals("1", badge.getText().toString());

        remove(a, R.id.reserved_loans_fragment, "Stjerner og planeter", R.string.reservation_remove_confirmation);
        AppStart.waitFor("the reservation to go", 30, () -> titles(a, R.id.reserved_loans_fragment).isEmpty());
        // With no ready reservation left, the badge is hidden as INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, badge.getVisibility());
        remove(a, R.id.wish_list_fragment, "Ulven og månen", R.string.read_later_list_item_remove_confirmation);
        AppStart.waitFor("the read-later item to go", 30, () -> titles(a, R.id.wish_list_fragment).isEmpty());
        // The empty text is looked up inside the read-later shelf's own view.
        assertEquals("Din huskeliste er tom", text(a.findViewById(R.id.wish_list_fragment), R.id.book_list_empty));
    }

    @Test
    public void loanNearItsEndShowsTheOverlayAndAnEndedLoanGoesWithItsFiles() throws Exception {
        AppStart.stubs("reset=1");   // the seed's loan times count from now
        SideMenuActivity a = logIn("København", "0202905678", "5678");
        AppStart.waitFor("the loans", 30, () -> titles(a, R.id.subscription_loans_fragment).size() == 2);
        // The overlay is checked per item: this regular loan has none while the subscription loan
        // below shows one.
        assertFalse(item(a, R.id.regular_loans_fragment, "Skyggen i kirken").findViewById(R.id.book_list_item_expiration).isShown());
        TextView overlay = item(a, R.id.subscription_loans_fragment, "Drageøen").findViewById(R.id.book_list_item_expiration);
        assertTrue(overlay.isShown());
        // Four days are left on this seeded loan after the reset.
        assertEquals("4 dage", overlay.getText().toString());

        // The loan of "Kogebog for begyndere" ends 78 s after the reset; its files are on the device.
        File files = new File(EROfflineStorage.getInstance(a).getRalmelinAbsolutePath(), "9788711000090");
        assertTrue(files.mkdirs());
        // The expire date is in seconds, hence times 1000 to compare it with currentTimeMillis.
        long end = ERPublizonDataSource.getInstance().getSubscriptionLoans().get("9788711000090").getExpireDate() * 1000L;
        // One second past the end makes sure the loan has ended; the 90 s limit covers the 78 s
        // loan time.
        AppStart.waitFor("the end of the loan", 90, () -> System.currentTimeMillis() > end + 1000);
        // Leaving for the news tab and coming back makes the profile load its loans again, when
        // the ended loan is dropped.
        a.findViewById(R.id.news_button).performClick();
        AppStart.waitFor("the news tab", 10, () -> a.findViewById(R.id.profileScrollView) == null);
        a.findViewById(R.id.profile_button).performClick();
        AppStart.waitFor("the profile again", 30, () -> titles(a, R.id.subscription_loans_fragment).size() == 1);
        assertEquals(List.of("Drageøen E-BOG"), titles(a, R.id.subscription_loans_fragment));
        // The ended loan's folder goes with it.
        assertFalse(files.exists());
    }

    @Test
    public void logInToAnotherAccountOnTheProfileShowsTheirProfile() throws Exception {
        SideMenuActivity a = logIn("Aarhus", "0101901234", "1234");
        AppStart.waitFor("Anna's quotas", 30, () -> text(a, R.id.ebookQuotaTextView).length() > 0);
        // Paused as it would be with the log-in screen in front of it.
        main.pause();
        // The log-in a book page opens, e.g. when the session has run out.
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class).setup().get();
        AppStart.fillInLogIn(login, "København", "0202905678", "5678");
        // Submits the form by calling the log-in method directly, passing no view.
        login.runLogin(null);
        AppStart.waitFor("the log-in", 30, login::isFinishing);
        // Resuming is when the profile picks up the other account's shelves and quotas.
        main.resume();
        AppStart.waitFor("Bo's profile", 30, () -> titles(a, R.id.reserved_loans_fragment).equals(List.of("Stjerner og planeter LYDBOG"))
                && text(a, R.id.ebookQuotaTextView).equals("Du kan låne 0 e-bøger mere denne måned"));
    }

    /** Taps the remove button of the titled book and confirms in the dialog it opens. */
    private void remove(SideMenuActivity a, int shelf, String title, int question) {
        // The remove button inside the titled item opens a confirmation dialog.
        item(a, shelf, title).findViewById(R.id.book_list_item_remove_button).performClick();
        Intent intent = started(a, ERDialogActivity.class);
        main.pause();
        // The dialog is built from the started intent so its title, body and buttons can be
        // checked and clicked.
        ERDialogActivity dialog = Robolectric.buildActivity(ERDialogActivity.class, intent).setup().get();
        assertEquals(title, text(dialog, R.id.er_dialog_title));
        assertEquals(a.getString(question), text(dialog, R.id.er_dialog_body));
        dialog.findViewById(R.id.er_dialog_positive_button).performClick();
        // Robolectric does not pass results between separately built activities, so the dialog's
        // result is handed to the profile by hand.
        shadowOf(a).receiveResult(intent, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        main.resume();
    }

    /** Starts the app and logs in as a user does: the profile tab, logged out, opens the log-in screen. */
    private SideMenuActivity logIn(String library, String card, String pin) throws Exception {
        main = AppStart.startMainController();
        SideMenuActivity a = main.get();
        // While logged out, the profile button starts the log-in screen instead of showing the
        // profile.
        a.findViewById(R.id.profile_button).performClick();
        Intent intent = started(a, LogInActivity.class);
        main.pause();
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class, intent).setup().get();
        AppStart.fillInLogIn(login, library, card, pin);
        ViewGroup panel = login.findViewById(R.id.log_in);
        // The panel's last child is the submit button, so clicking it logs in as a tap would.
        panel.getChildAt(panel.getChildCount() - 1).performClick();   // LOG IND
        AppStart.waitFor("the log-in", 30, login::isFinishing);
        // The log-in result reaches the main screen as RESULT_OK with no data.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null);
        main.resume();
        return a;
    }

    private static Intent started(Activity a, Class<?> expected) {
        Intent intent = shadowOf(a).getNextStartedActivity();
        // Compares class names, so the wrong activity fails here before its extras are read.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The shown books of a shelf. */
    private static List<BookListItem> items(View v, List<BookListItem> items) {
        // Collects only shown items and does not search inside a BookListItem; hidden items and
        // their children are skipped.
        if (v instanceof BookListItem && v.isShown()) items.add((BookListItem) v);
        else if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) items(((ViewGroup) v).getChildAt(i), items);
        return items;
    }

    private static BookListItem item(Activity a, int shelf, String title) {
        // Returns the first shown item whose title matches exactly, ignoring the source label.
        for (BookListItem i : items(a.findViewById(shelf), new ArrayList<>())) if (title.equals(text(i, R.id.book_list_item_title))) return i;
        throw new AssertionError("No " + title);
    }

    /** Title and source label of each shown book of a shelf. */
    private static List<String> titles(Activity a, int shelf) {
        List<String> titles = new ArrayList<>();
        // Builds the same title-plus-label strings the assertions compare with.
        for (BookListItem i : items(a.findViewById(shelf), new ArrayList<>())) titles.add(text(i, R.id.book_list_item_title) + " " + text(i, R.id.book_list_item_source));
        return titles;
    }

}
