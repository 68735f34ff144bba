/*
 * Robolectric tests of borrowing from the book page: each test starts the main screen, reaches an
 * AboutBookActivity (from the e-book shelf or the profile), drives log-in or the borrow
 * confirmation through AppStart's helpers, and checks the screen or the loans that follow. Started
 * activities are not launched by Robolectric, so each test takes the next started intent from the
 * shadow, builds that activity itself, and hands its result back with AppStart.result. The loan
 * checks go through the ERPublizonDataSource singleton's loan map, keyed by ISBN.
 */
package dk.ralmelin;

import static dk.ralmelin.AppStart.confirmOpen;
import static dk.ralmelin.AppStart.endsOnProfile;
import static dk.ralmelin.AppStart.logIn;
import static dk.ralmelin.AppStart.openFromShelf;
import static dk.ralmelin.AppStart.result;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.views.AboutBook.AboutBookActivity;
import dk.ralmelin.views.ERDialogActivity;
import dk.ralmelin.views.LoginDialog.LogInActivity;
import dk.ralmelin.views.ReaderActivity;
import dk.ralmelin.views.SearchPage.SearchActivity;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

/** Borrowing from the book page. */
@RunWith(AppTestRunner.class)
public class BorrowTest {

    /**
     * A logged-out borrow has to pass through log-in first; after log-in the same page is expected
     * to offer borrowing, and confirming it must land on the profile's regular loans with the
     * title shown.
     */
    @Test
    public void loggedOutStatusLeadsToLogInThenBorrowEndsOnProfile() throws Exception {
        ActivityController<SideMenuActivity> main = AppStart.startMainController();
        AboutBookActivity page = tapLogInStatus(main.get(), "Byen under isen");
        logIn(main, page, "Aarhus", "0101901234", "1234");

        confirmOpen(main, page, page.getString(R.string.about_book_borrow));
        endsOnProfile(main, page, R.id.regular_loans_fragment, "Byen under isen");
    }

    /**
     * Here the title is one the test user already has on loan, so after log-in the page should
     * offer reading instead of borrowing.
     */
    @Test
    public void logInOnThePageOfABorrowedBookOffersToReadIt() throws Exception {
        ActivityController<SideMenuActivity> main = AppStart.startMainController();
        AboutBookActivity page = tapLogInStatus(main.get(), "Mørke vande");
        // The tap on the status started log-in for a result; that request is built by hand so its
        // result can later be delivered to the page.
        Intent request = shadowOf(page).getNextStartedActivity();
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class, request).setup().get();
        AppStart.fillInLogIn(login, "Aarhus", "0101901234", "1234");
        login.runLogin(null);
        // Both conditions are needed: the log-in activity must have finished so its result exists,
        // and the loan under this ISBN must have arrived, or the page could still show the borrow
        // text.
        AppStart.waitFor("the log-in and its loans", 30, () -> login.isFinishing()
                && ERPublizonDataSource.getInstance().getAllLoans().containsKey("9788711000014"));
        result(main, page, request, login);

        assertEquals(page.getString(R.string.about_book_read_online), AppStart.text(page, R.id.about_book_open_text));
        // Opening a loaned e-book must start the reader with the loan attached as an extra.
        page.findViewById(R.id.about_book_open_icon).performClick();
        Intent reader = shadowOf(page).getNextStartedActivity();
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.hasExtra("dk.melnetix.ralmelin.loan"));
    }

    /**
     * The page is torn down right after the borrow is confirmed, so the test checks that the loan
     * still reaches the data source once its page is gone.
     */
    @Test
    public void loanMadeAfterLeavingThePageStillComes() throws Exception {
        ActivityController<SideMenuActivity> main = AppStart.startMainController();
        main.get().findViewById(R.id.profile_button).performClick();
        logIn(main, main.get(), "Aarhus", "0101901234", "1234");
        main.get().findViewById(R.id.e_books_button).performClick();
        // The shelf fills in after log-in, so the cover is polled for before it is clicked.
        AppStart.waitFor("the cover on the shelf", 30, () -> AppStart.cover(main.get(), R.id.fragment_container, "Byen under isen") != null);
        AppStart.cover(main.get(), R.id.fragment_container, "Byen under isen").performClick();
        ActivityController<AboutBookActivity> page = Robolectric.buildActivity(AboutBookActivity.class,
                shadowOf(main.get()).getNextStartedActivity()).setup();
        confirmOpen(main, page.get(), page.get().getString(R.string.about_book_borrow));
        // Pausing, stopping and destroying in this order follows the normal activity lifecycle
        // before the loan has come back.
        page.pause().stop().destroy();
        AppStart.waitFor("the loan", 30, () -> ERPublizonDataSource.getInstance().getAllLoans().containsKey("9788711000083"));
    }

    /** Opens the e-book from the shelf, logged out, and taps its log-in status. */
    private static AboutBookActivity tapLogInStatus(Activity main, String title) throws Exception {
        AboutBookActivity page = openFromShelf(main, R.id.e_books_button, title);
        TextView status = page.findViewById(R.id.about_book_status_textview);
        AppStart.waitFor("the status", 30, () -> page.getString(R.string.cover_fragment_status_text_log_in).contentEquals(status.getText()));
        status.performClick();
        return page;
    }

    /**
     * This user's borrow is refused, so the page must open the cannot-borrow dialog and its
     * positive button must lead to a search limited to subscriptions.
     */
    @Test
    public void refusedLoanOpensCannotBorrowThenSubscriptionSearch() throws Exception {
        ActivityController<SideMenuActivity> main = AppStart.startMainController();
        main.get().findViewById(R.id.profile_button).performClick();
        logIn(main, main.get(), "København", "0202905678", "5678");
        AboutBookActivity page = openFromShelf(main.get(), R.id.e_books_button, "Byen under isen");
        confirmOpen(main, page, page.getString(R.string.about_book_borrow));

        // The refusal arrives after the confirmation, so the test waits until the page has started
        // an activity before taking it.
        AppStart.waitFor("the cannot-borrow dialog", 30, () -> shadowOf(page).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(page).getNextStartedActivity();
        ERDialogActivity refusal = Robolectric.buildActivity(ERDialogActivity.class, dialog).setup().get();
        // The dialog shows its title in upper case, so the expected string is upper-cased before
        // comparing.
        assertEquals(page.getString(R.string.error_cannot_loan_title).toUpperCase(),
                ((TextView) refusal.findViewById(R.id.er_dialog_title)).getText().toString());
        // Only the code at the end of the body is checked, not the whole message.
        assertTrue(((TextView) refusal.findViewById(R.id.er_dialog_body)).getText().toString().endsWith("(#1120)"));
        refusal.findViewById(R.id.er_dialog_positive_button).performClick();
        // The dialog's result is handed back to the page, which is what makes the page start the
        // search.
        result(main, page, dialog, refusal);
        Intent search = shadowOf(page).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("subscriptions", false));
    }
}
