/*
 * Follows a logged-in user from a refused reservation, through the settings form in the drawer and
 * its validation messages, to a reservation that succeeds. The form is reopened after saving to
 * check that the values come back. The book page is built straight from an intent for one
 * audiobook. Dialog messages are read with AppStart.dialogBody from the intent each screen starts
 * next.
 */
package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import dk.ralmelin.views.AboutBook.AboutBookActivity;
import dk.ralmelin.views.SideMenu.SideMenuActivity;
import dk.ralmelin.views.UserSettings.UserSettingsActivity;

/**
 * The logged-in user's e-mail and phone, checked and saved from the drawer's settings; a
 * reservation needs and sends them.
 */
@RunWith(AppTestRunner.class)
public class UserSettingsTest {

    @Test
    public void settingsAreCheckedSavedAndShownAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.storeLogIn();
        SideMenuActivity side = AppStart.startMain();

        // Without an e-mail or phone a reservation cannot be sent.
        Activity book = reserveOnBookPage(side);
        // The refusal shows as the body of the dialog the book page starts next, the
        // user_settings_missing text.
        assertEquals(app.getString(R.string.user_settings_missing), AppStart.dialogBody(shadowOf(book).getNextStartedActivity()));

        UserSettingsActivity settings = openSettings(side);
        EditText email = settings.findViewById(R.id.user_settings_email_field);
        EditText phone = settings.findViewById(R.id.user_settings_phonenumber_field);
        assertEquals("", email.getText().toString());
        assertEquals("", phone.getText().toString());
        // Saving is checked one rule at a time: nothing entered, a malformed e-mail, then a phone
        // number of seven digits where eight are required.
        assertEquals("Indtast en mailaddresse eller telefonnummer.", save(settings));
        email.setText("anna@bib");
        assertEquals("E-mailadressen du angav er ikke gyldig.", save(settings));
        email.setText("anna@bib.dk");
        phone.setText("1234567");
        assertEquals("Mobilnummeret du angav er ikke gyldigt.\nNummeret skal bestå af 8 cifre uden landekode (eks. 12345678)",
                save(settings));
        phone.setText("87654321");
        // With valid values no dialog opens and success shows as a toast, so save() is not used
        // here.
        settings.findViewById(R.id.user_settings_savebutton).performClick();
        assertEquals("Brugerindstillingerne blev gemt", ShadowToast.getTextOfLatestToast());

        settings = openSettings(side);
        assertEquals("anna@bib.dk", ((TextView) settings.findViewById(R.id.user_settings_email_field)).getText().toString());
        assertEquals("87654321", ((TextView) settings.findViewById(R.id.user_settings_phonenumber_field)).getText().toString());

        // The reservation now goes through with them, and the book page hands over to the profile.
        Activity reserved = reserveOnBookPage(side);
        AppStart.waitFor("the reservation", 20, reserved::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(reserved).getResultCode());
        // The extra is read with -1 as the default, so a missing resultCodeTab fails as -1.
        assertEquals(4, shadowOf(reserved).getResultIntent().getIntExtra("resultCodeTab", -1));
    }

    private static UserSettingsActivity openSettings(SideMenuActivity side) {
        // Drawer item 2 opens the settings, which are then taken from the side activity with
        // follow.
        AppStart.clickDrawerItem(side, 2);
        return AppStart.follow(side, UserSettingsActivity.class);
    }

    /** Opens the page of an audiobook whose only copy is lent out and taps reserve. */
    private static Activity reserveOnBookPage(SideMenuActivity side) throws InterruptedException {
        // The page is built straight from an intent carrying a retailer id, an ISBN and a client
        // key, without opening it from a shelf.
        Intent intent = new Intent(side, AboutBookActivity.class).putExtra(AboutBookActivity.RETAILER_ID, "816")
                .putExtra(AboutBookActivity.ISBN_KEY, "9788765000060").putExtra(AboutBookActivity.CLIENT_KEY, "NETLYDBOG");
        Activity book = Robolectric.buildActivity(AboutBookActivity.class, intent).setup().get();
        String reserve = book.getString(R.string.cover_fragment_loan_text_reserve);
        // The icon is tapped only once the action text reads the reserve string, because that text
        // is set after setup; contentEquals compares it as a CharSequence.
        AppStart.waitFor("the reserve button", 30, () -> {
            TextView action = book.findViewById(R.id.about_book_open_text);
            return action != null && reserve.contentEquals(action.getText());
        });
        book.findViewById(R.id.about_book_open_icon).performClick();
        return book;
    }

    /** Taps save and returns the text of the message dialog it shows. */
    private static String save(Activity settings) {
        settings.findViewById(R.id.user_settings_savebutton).performClick();
        // getNextStartedActivity takes the dialog's intent off the queue, so each save reads only
        // its own message.
        return AppStart.dialogBody(shadowOf(settings).getNextStartedActivity());
    }

}
