/*
 * Logs a user in through the profile, opens one of its rows with AppStart.open, and checks the
 * book chosen page. One test checks a loan's title, expiry and read-online label, plus the
 * about-page intent started by the about button. The other borrows a ready reservation and waits
 * until the data source lists the new loan. The offline singletons are reset before each test, so
 * they bind to that test's application.
 */
package dk.ralmelin;

import static dk.ralmelin.AppStart.logIn;
import static dk.ralmelin.AppStart.open;
import static dk.ralmelin.AppStart.tap;
import static dk.ralmelin.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import dk.ralmelin.views.AboutBook.AboutBookActivity;
import dk.ralmelin.views.ProfilePage.BookChosenActivity;

/** The book chosen page of a loan and of a ready reservation, opened from the profile. */
@RunWith(AppTestRunner.class)
public class BookChosenTest {

    @org.junit.Before
    public void fresh() throws Exception {
        AppStart.freshOfflineSingletons();
    }

    @Test
    public void loanShowsBookAndOpensAboutPage() throws Exception {
        Activity main = logIn("Aarhus", "0101901234", "1234");
        // The source label "E-BOG" selects the e-book row of this title, and passing false taps
        // the row itself rather than its cover.
        BookChosenActivity chosen = open(main, "Mørke vande", "E-BOG", false);
        TextView title = chosen.findViewById(R.id.book_chosen_title);
        assertEquals("MØRKE VANDE\nAf Karen Holm", title.getText().toString().trim());
        String expires = ((TextView) chosen.findViewById(R.id.book_chosen_expires_text_view)).getText().toString();
        assertEquals("UDLØBER OM 26 DAGE", expires);
        assertEquals(chosen.getString(R.string.book_chosen_read_online),
                ((TextView) chosen.findViewById(R.id.book_chosen_read_online_text_view)).getText().toString());

        // tap sends real down and up touch events at the view's middle instead of calling
        // performClick.
        tap(chosen.findViewById(R.id.book_chosen_about_the_book));
        Intent about = shadowOf(chosen).getNextStartedActivity();
        assertEquals(AboutBookActivity.class.getName(), about.getComponent().getClassName());
        // The about page gets the book through extras: the ISBN and the client name.
        assertEquals("9788711000014", about.getStringExtra("dk.melnetix.ralmelin.isbn"));
        assertEquals("RALMELIN", about.getStringExtra("dk.melnetix.ralmelin.client"));
    }

    @Test
    public void readyReservationIsBorrowed() throws Exception {
        Activity main = logIn("København", "0202905678", "5678");
        // A null source accepts any row with this title, and true taps the row's cover image.
        BookChosenActivity chosen = open(main, "Stjerner og planeter", null, true);
        assertEquals("LÅN", text(chosen.getWindow().getDecorView(), R.id.book_chosen_download_borrow_text_view));
        // Reading online is hidden while the reservation is not yet borrowed.
        assertEquals(View.GONE, chosen.findViewById(R.id.book_chosen_read_online).getVisibility());
        TextView expires = chosen.findViewById(R.id.book_chosen_expires_text_view);
        assertTrue(expires.getText().toString(), expires.getText().toString().startsWith("LÅN INDEN "));

        tap(chosen.findViewById(R.id.book_chosen_download_borrow));
        // After the borrow succeeds, the page finishes itself.
        AppStart.waitFor("the loan", 30, chosen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chosen).getResultCode());
        // -1 is only the fallback, so this fails if the resultCodeTab extra is missing.
        assertEquals(4, shadowOf(chosen).getResultIntent().getIntExtra("resultCodeTab", -1));
        // The data source keys loans by ISBN, and the new loan can arrive after the page has
        // closed, hence the wait.
        AppStart.waitFor("the new loan", 30, () -> dk.ralmelin.data.ERPublizonDataSource.getInstance().getAllLoans().containsKey("9788765000077"));
    }
}
