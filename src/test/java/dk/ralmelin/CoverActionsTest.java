package dk.ralmelin;

import static dk.ralmelin.AppStart.logIn;
import static dk.ralmelin.AppStart.openFromShelf;
import static dk.ralmelin.AppStart.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import dk.ralmelin.data.ObjectModel.ERPublizonProduct;
import dk.ralmelin.views.AboutBook.AboutBookActivity;
import dk.ralmelin.views.PlayerActivity;
import dk.ralmelin.views.ReaderActivity;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

/** On the book page: remember for later, share, try a sample. */
@RunWith(AppTestRunner.class)
public class CoverActionsTest {

    /**
     * Builds the page from a view intent whose URI carries the product type and ISBN as query
     * parameters; the page loads after setup, so the cover view is polled for before the page is
     * returned.
     */
    private static AboutBookActivity link(String type, String isbn) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("ralmelin://book?type=" + type + "&isbn=" + isbn));
        AboutBookActivity page = Robolectric.buildActivity(AboutBookActivity.class, intent).setup().get();
        AppStart.waitFor("the cover", 30, () -> page.findViewById(R.id.about_book_cover) != null);
        return page;
    }

    /**
     * The sample control is found by its visible label "PRØV" and its parent is clicked rather
     * than the label; the intent the page then started is returned for the caller to check.
     */
    private static Intent trySample(AboutBookActivity page) {
        ((View) withText(page.getWindow().getDecorView(), "PRØV").getParent()).performClick();
        return shadowOf(page).getNextStartedActivity();
    }

    /**
     * Both the label and the icon must match before the wait ends; the icon is compared by the
     * drawable resource it was created from, read through Robolectric's shadow.
     */
    private static void waitForRemember(AboutBookActivity page, int text, int icon) throws Exception {
        TextView label = page.findViewById(R.id.about_book_remember_text);
        ImageView image = page.findViewById(R.id.about_book_remember_icon);
        AppStart.waitFor(page.getString(text), 30, () -> page.getString(text).contentEquals(label.getText())
                && shadowOf(image.getDrawable()).getCreatedFromResId() == icon);
    }

    /**
     * Waiting for the title on the wish list first means the page opens with the title already
     * remembered, so it starts in the forget state and each click flips it.
     */
    @Test
    public void rememberToggleRemovesAndAddsTheTitle() throws Exception {
        ActivityController<SideMenuActivity> main = AppStart.startMainController();
        main.get().findViewById(R.id.profile_button).performClick();
        logIn(main, main.get(), "Aarhus", "0101901234", "1234");
        AppStart.waitFor("the wish list", 30, () -> AppStart.cover(main.get(), R.id.wish_list_fragment, "Byen under isen") != null);
        AboutBookActivity page = openFromShelf(main.get(), R.id.e_books_button, "Byen under isen");
        View toggle = page.findViewById(R.id.about_book_remember_icon);
        waitForRemember(page, R.string.about_book_forget, R.drawable.about_book_forget);

        toggle.performClick();
        waitForRemember(page, R.string.about_book_remember, R.drawable.about_book_remember);
        toggle.performClick();
        waitForRemember(page, R.string.about_book_forget, R.drawable.about_book_forget);
    }

    @Test
    public void ebookSharesServerLinkAndSampleOpensReader() throws Exception {
        AboutBookActivity page = link("ebook", "9788711000014");
        View share = page.findViewById(R.id.about_book_facebookImage);
        // The share view is only wired up once the link has loaded, so the test polls for a click
        // listener before clicking.
        AppStart.waitFor("the share link", 30, share::hasOnClickListeners);
        share.performClick();
        Intent send = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is a web link built from the book's ISBN.
        assertEquals("https://ralmelin.example/bog/9788711000014", send.getStringExtra(Intent.EXTRA_TEXT));

        Intent reader = trySample(page);
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        // For an e-book the sample opens the reader with the sample flag and the ISBN as extras.
        assertTrue(reader.getBooleanExtra("dk.melnetix.ralmelin.sample", false));
        assertEquals("9788711000014", reader.getStringExtra("dk.melnetix.ralmelin.isbn"));
    }

    @Test
    public void audiobookSampleOpensPlayer() throws Exception {
        AboutBookActivity page = link("audiobook", "9788765000022");
        Intent player = trySample(page);
        assertEquals(PlayerActivity.class.getName(), player.getComponent().getClassName());
        assertTrue(player.getBooleanExtra("dk.melnetix.ralmelin.sample", false));
        // An audiobook sample goes to the player instead, carrying the whole product as a
        // parcelable extra rather than the ISBN alone.
        assertEquals("9788765000022", ((ERPublizonProduct) player.getParcelableExtra("dk.melnetix.ralmelin.product")).getIsbn());
    }
}
