package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import dk.ralmelin.views.AboutBook.AboutBookActivity;
import dk.ralmelin.views.ERDialogActivity;
import dk.ralmelin.views.LoginDialog.LogInActivity;
import dk.ralmelin.views.SearchPage.SearchActivity;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

/** Job 2: borrowing from the book page. */
@RunWith(AppTestRunner.class)
public class BorrowTest {

    /** Starts the app and follows the splash to the main screen, kept as a controller. */
    static ActivityController<SideMenuActivity> startMain() throws Exception {
        Activity splash = AppStart.launch();
        AppStart.waitFor("the main screen", 60, () -> shadowOf(splash).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(SideMenuActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    /** Fills in the log-in screen `from` started (library, card, PIN) and hands its result back. */
    static void logIn(ActivityController<SideMenuActivity> main, Activity from, String library, String card, String pin) throws Exception {
        Intent request = shadowOf(from).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), request.getComponent().getClassName());
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class, request).setup().get();
        AppStart.waitFor("the libraries", 30, () -> ((AutoCompleteTextView) login.findViewById(R.id.log_in_drop_down)).getAdapter() != null);
        ((EditText) login.findViewById(R.id.log_in_drop_down)).setText(library);
        ((EditText) login.findViewById(R.id.log_in_user)).setText(card);
        ((EditText) login.findViewById(R.id.log_in_password)).setText(pin);
        login.runLogin(null);
        AppStart.waitFor("the log-in", 30, login::isFinishing);
        result(main, from, request, login);
    }

    /** Hands `from`'s result to `to`; the main screen is paused meanwhile, as Android does. */
    static void result(ActivityController<SideMenuActivity> main, Activity to, Intent request, Activity from) {
        boolean isMain = to == main.get();
        if (isMain) main.pause();
        shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        if (isMain) main.resume();
    }

    static View cover(Activity a, int container, String title) {
        return BookPageTest.find(a.findViewById(container), v -> title.contentEquals(String.valueOf(v.getContentDescription())));
    }

    static AboutBookActivity openFromShelf(Activity home, int shelf, String title) throws Exception {
        home.findViewById(shelf).performClick();
        AppStart.waitFor(title + " on the shelf", 30, () -> cover(home, R.id.fragment_container, title) != null);
        cover(home, R.id.fragment_container, title).performClick();
        return AppStart.follow(home, AboutBookActivity.class);
    }

    /** Waits for the open button's text, taps it, and confirms the dialog it opens. */
    static void confirmOpen(ActivityController<SideMenuActivity> main, AboutBookActivity page, String label) throws Exception {
        TextView open = page.findViewById(R.id.about_book_open_text);
        AppStart.waitFor(label, 30, () -> label.contentEquals(open.getText()));
        page.findViewById(R.id.about_book_open_icon).performClick();
        Intent dialog = shadowOf(page).getNextStartedActivity();
        assertEquals(ERDialogActivity.class.getName(), dialog.getComponent().getClassName());
        ERDialogActivity confirm = Robolectric.buildActivity(ERDialogActivity.class, dialog).setup().get();
        confirm.findViewById(R.id.er_dialog_positive_button).performClick();
        result(main, page, dialog, confirm);
    }

    /** The page closes with the profile tab as its answer, and the main screen shows it with the title under `list`. */
    static void endsOnProfile(ActivityController<SideMenuActivity> main, AboutBookActivity page, int list, String title) throws Exception {
        AppStart.waitFor("the page to close", 30, page::isFinishing);
        result(main, main.get(), page.getIntent(), page);
        AppStart.waitFor(title + " on the profile", 30, () -> main.get().findViewById(list) != null
                && cover(main.get(), list, title) != null);
    }

    @Test
    public void loggedOutStatusLeadsToLogInThenBorrowEndsOnProfile() throws Exception {
        ActivityController<SideMenuActivity> main = startMain();
        AboutBookActivity page = openFromShelf(main.get(), R.id.e_books_button, "Byen under isen");
        TextView status = page.findViewById(R.id.about_book_status_textview);
        AppStart.waitFor("the status", 30, () -> page.getString(R.string.cover_fragment_status_text_log_in).contentEquals(status.getText()));
        status.performClick();
        logIn(main, page, "Aarhus", "0101901234", "1234");

        confirmOpen(main, page, page.getString(R.string.about_book_borrow));
        endsOnProfile(main, page, R.id.regular_loans_fragment, "Byen under isen");
    }

    @Test
    public void refusedLoanOpensCannotBorrowThenSubscriptionSearch() throws Exception {
        ActivityController<SideMenuActivity> main = startMain();
        main.get().findViewById(R.id.profile_button).performClick();
        logIn(main, main.get(), "København", "0202905678", "5678");
        AboutBookActivity page = openFromShelf(main.get(), R.id.e_books_button, "Byen under isen");
        confirmOpen(main, page, page.getString(R.string.about_book_borrow));

        AppStart.waitFor("the cannot-borrow dialog", 30, () -> shadowOf(page).peekNextStartedActivity() != null);
        Intent dialog = shadowOf(page).getNextStartedActivity();
        ERDialogActivity refusal = Robolectric.buildActivity(ERDialogActivity.class, dialog).setup().get();
        assertEquals(page.getString(R.string.error_cannot_loan_title).toUpperCase(),
                ((TextView) refusal.findViewById(R.id.er_dialog_title)).getText().toString());
        assertTrue(((TextView) refusal.findViewById(R.id.er_dialog_body)).getText().toString().endsWith("(#1120)"));
        refusal.findViewById(R.id.er_dialog_positive_button).performClick();
        result(main, page, dialog, refusal);
        Intent search = shadowOf(page).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertTrue(search.getBooleanExtra("subscriptions", false));
    }
}
