/*
 * Covers reserving an audiobook that is out, removing that reservation, and borrowing a
 * reservation that is ready, each from the book page opened off the audiobooks shelf. Reserving
 * first meets the missing-settings dialog; only after an e-mail is saved through the side menu's
 * settings does the reservation go through and show on the profile, after which the book page
 * offers removal. The open button's label tells when the page has settled into each state.
 */
package dk.ralmelin;

import static dk.ralmelin.AppStart.confirmOpen;
import static dk.ralmelin.AppStart.endsOnProfile;
import static dk.ralmelin.AppStart.logIn;
import static dk.ralmelin.AppStart.openFromShelf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;

import dk.ralmelin.views.AboutBook.AboutBookActivity;
import dk.ralmelin.views.SideMenu.SideMenuActivity;
import dk.ralmelin.views.UserSettings.UserSettingsActivity;

/** Reserving a title that is out, removing the reservation, borrowing a ready one. */
@RunWith(AppTestRunner.class)
public class ReserveTest {

    private static String text(AboutBookActivity page, int id) {
        TextView view = page.findViewById(id);
        // An absent view reads as empty, so the waits below can compare without a null check.
        return view == null ? "" : view.getText().toString();
    }

    private static void waitForOpenText(AboutBookActivity page, int label) throws Exception {
        // The expected label text doubles as the wait's description.
        AppStart.waitFor(page.getString(label), 30, () -> page.getString(label).equals(text(page, R.id.about_book_open_text)));
    }

    @Test
    public void reserveNeedsContactShowsOnProfileAndIsRemovedFromBookPage() throws Exception {
        ActivityController<SideMenuActivity> main = AppStart.startMainController();
        SideMenuActivity home = main.get();
        // The profile button comes before logIn, since the log-in follows from it.
        home.findViewById(R.id.profile_button).performClick();
        logIn(main, home, "Aarhus", "0101901234", "1234");
        AboutBookActivity page = openFromShelf(home, R.id.audio_books_button, "Den sidste sommer");
        waitForOpenText(page, R.string.cover_fragment_loan_text_reserve);
        assertEquals(page.getString(R.string.cover_fragment_status_text_unavailable_reservable), text(page, R.id.about_book_status_textview));

        page.findViewById(R.id.about_book_open_icon).performClick();
        Intent missing = shadowOf(page).getNextStartedActivity();
        // Without contact settings, the tap opens a dialog whose body names the missing user
        // settings.
        assertEquals(page.getString(R.string.user_settings_missing), AppStart.dialogBody(missing));

        ListView drawer = (ListView) home.getSupportFragmentManager().findFragmentById(R.id.side_menu_fragment).getView();
        // The third side-menu entry opens the user settings page.
        drawer.performItemClick(null, 2, 2);
        UserSettingsActivity settings = AppStart.follow(home, UserSettingsActivity.class);
        ((EditText) settings.findViewById(R.id.user_settings_email_field)).setText("anna@ralmelin.example");
        // Saving the e-mail is what lets the second tap on the book page reserve.
        settings.findViewById(R.id.user_settings_savebutton).performClick();

        page.findViewById(R.id.about_book_open_icon).performClick();
        // The reservation must end up on the profile's reserved shelf.
        endsOnProfile(main, page, R.id.reserved_loans_fragment, "Den sidste sommer");

        AboutBookActivity again = openFromShelf(home, R.id.audio_books_button, "Den sidste sommer");
        waitForOpenText(again, R.string.cover_fragment_loan_text_remove_reservation);
        // Some status text is shown for the reserved book; its wording is not checked.
        assertTrue(text(again, R.id.about_book_status_textview).length() > 0);
        again.findViewById(R.id.about_book_open_icon).performClick();
        // Tapping again removes the reservation, and the page returns to offering a reservation.
        waitForOpenText(again, R.string.cover_fragment_loan_text_reserve);
    }

    @Test
    public void readyReservationShowsDeadlineAndIsBorrowed() throws Exception {
        ActivityController<SideMenuActivity> main = AppStart.startMainController();
        main.get().findViewById(R.id.profile_button).performClick();
        logIn(main, main.get(), "Aarhus", "0505902222", "2222");
        AboutBookActivity page = openFromShelf(main.get(), R.id.audio_books_button, "Mørke vande");
        waitForOpenText(page, R.string.about_book_borrow);
        // A ready reservation states the hours left to borrow it, e.g. "Lån inden 48 timer".
        assertTrue(text(page, R.id.about_book_status_textview).matches("Lån inden \\d+ timer"));
        // Borrowing goes through a confirmation titled with the borrow label before the loan
        // appears on the profile.
        confirmOpen(main, page, page.getString(R.string.about_book_borrow));
        endsOnProfile(main, page, R.id.regular_loans_fragment, "Mørke vande");
    }
}
