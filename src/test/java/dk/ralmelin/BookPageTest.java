package dk.ralmelin;

import static dk.ralmelin.AppStart.find;
import static dk.ralmelin.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import dk.ralmelin.data.ObjectModel.ERPublizonProduct;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.views.AboutBook.AboutBookActivity;
import dk.ralmelin.views.BrowserActivity;

/** The book page, from a ralmelin: link (phone) and from a shelf (tablet). */
@RunWith(AppTestRunner.class)
public class BookPageTest {

    private static AboutBookActivity link(String isbn) {
        // The link names the type ebook and passes the ISBN as a query parameter.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("ralmelin://book?type=ebook&isbn=" + isbn));
        // The package restriction keeps the view intent inside the app.
        intent.setPackage(org.robolectric.RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(AboutBookActivity.class, intent).setup().get();
    }

    private static String browsed(Activity a) {
        // getNextStartedActivity removes the intent it returns, so successive calls see successive
        // browser starts.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), next.getComponent().getClassName());
        // This returns the link passed as an extra, not a URL the browser loaded.
        return next.getStringExtra("dk.melnetix.eroelen.LINKarg");
    }

    @Test
    public void linkOpensBookPageWithItsTabs() throws Exception {
        AboutBookActivity page = link("9788711000014");
        // The cover view is only added once the product has loaded, so its presence marks a loaded
        // page.
        AppStart.waitFor("the cover", 30, () -> page.findViewById(R.id.about_book_cover) != null);
        // Nobody is logged in here, so the status line shows the log-in prompt.
        assertEquals(page.getString(R.string.cover_fragment_status_text_log_in), text(page, R.id.about_book_status_textview));

        page.findViewById(R.id.about_book_about_button).performClick();
        // The abstract view can exist before it is shown, so both conditions are checked.
        AppStart.waitFor("the abstract", 30, () -> page.findViewById(R.id.fragment_about_search) != null
                && page.findViewById(R.id.fragment_about_search).getVisibility() == View.VISIBLE);
        assertEquals("Karen Holm", text(page, R.id.fragment_about_author_textview).trim());
        assertEquals("Forlaget Fjord", text(page, R.id.fragment_about_publisher_textview));
        assertEquals("14.3.2019", text(page, R.id.fragment_about_published_textview));
        assertEquals("9788711000014", text(page, R.id.fragment_about_isbn_textview));
        assertEquals("dan", text(page, R.id.fragment_about_language_textview));
        // Only the format text's presence is checked, not its wording.
        assertTrue(text(page, R.id.fragment_about_format_textview).length() > 0);
        assertTrue(text(page, R.id.fragment_about_search).startsWith("Kriminalassistent Sara Vind"));

        // The author tab is tapped only after it accepts clicks, and the review tab gets the same
        // wait below.
        AppStart.waitFor("the author tab", 30, () -> page.findViewById(R.id.about_book_author_button).isClickable());
        page.findViewById(R.id.about_book_author_button).performClick();
        AppStart.waitFor("the author", 10, () -> page.findViewById(R.id.about_book_author_name) != null);
        assertEquals("Karen Holm", text(page, R.id.about_book_author_name));
        WebView content = page.findViewById(R.id.about_book_author_content);
        // The biography is loaded into the WebView as data with a base URL, so the check reads the
        // data of the last such load.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("uddannet journalist"));
        // The two author links are found by their leading text, and find takes the first match
        // depth first.
        find(page.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("Læs mere om")).performClick();
        assertEquals("https://ralmelin.example/forfatter/karen-holm", browsed(page));
        find(page.getWindow().getDecorView(), v -> v instanceof TextView
                && ((TextView) v).getText().toString().startsWith("Forfatterweb")).performClick();
        // This link comes from the app's own string resource, not from the author data.
        assertEquals(page.getString(R.string.about_book_forfatterweb_url), browsed(page));

        AppStart.waitFor("the review tab", 30, () -> page.findViewById(R.id.about_book_review_button).isClickable());
        page.findViewById(R.id.about_book_review_button).performClick();
        AppStart.waitFor("the review", 10, () -> page.findViewById(R.id.fragment_review_content_textview) != null);
        assertTrue(text(page, R.id.fragment_review_content_textview).startsWith("Karen Holm skriver tæt"));
        page.findViewById(R.id.fragment_review_link_review).performClick();
        // The review link ends with the book's ISBN.
        assertEquals("https://ralmelin.example/anmeldelse/9788711000014", browsed(page));
    }

    @Test
    public void linkWithoutTypeAndProductWithoutAuthorOpenTheirPages() throws Exception {
        // This link has neither a type parameter nor a package restriction, and the page must
        // still load.
        AboutBookActivity page = Robolectric.buildActivity(AboutBookActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("ralmelin://book?isbn=9788711000014"))).setup().get();
        AppStart.waitFor("the cover", 30, () -> page.findViewById(R.id.about_book_cover) != null);

        // The product is built in the test and put into the intent under a key made from the
        // class's toString.
        ERPublizonProduct product = new ERPublizonProduct("ebook", "Uden forfatter", "Forlaget Fjord", 0, 0, 0, null, null,
                new ArrayList<>(), "", "9788711000014", "PH9788711000014", 0, "dan", ERPublizonResource.Source.RALMELIN);
        Intent intent = new Intent(page, AboutBookActivity.class).putExtra(ERPublizonProduct.class.toString(), product)
                .putExtra(AboutBookActivity.CLIENT_KEY, "RALMELIN");
        AboutBookActivity unsigned = Robolectric.buildActivity(AboutBookActivity.class, intent).setup().get();
        // There is no wait here: with the product in the intent, the cover is present as soon as
        // setup returns.
        assertTrue(unsigned.findViewById(R.id.about_book_cover) != null);
        unsigned.findViewById(R.id.about_book_about_button).performClick();
        // The about tab must still open for this product.
        AppStart.waitFor("the about tab", 10, () -> unsigned.findViewById(R.id.fragment_about_author_textview) != null);
    }

    @Test
    public void recreatedPageKeepsItsAuthorAndReviewTabs() throws Exception {
        Activity main = AppStart.startMain();
        main.findViewById(R.id.e_books_button).performClick();
        AppStart.waitFor("the cover on the shelf", 30, () -> AppStart.cover(main, R.id.fragment_container, "Mørke vande") != null);
        AppStart.cover(main, R.id.fragment_container, "Mørke vande").performClick();
        // The controller is kept so the page can be recreated later.
        ActivityController<AboutBookActivity> c = Robolectric.buildActivity(AboutBookActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        // Both progress bars must stop showing, meaning the author and review data have settled
        // before the page is recreated.
        AppStart.waitFor("author and review", 30, () -> !c.get().findViewById(R.id.about_book_author_button_progress_bar).isShown()
                && !c.get().findViewById(R.id.about_book_review_button_progress_bar).isShown());
        // recreate rebuilds the activity the way a configuration change does, so the new instance
        // is used from here on.
        AboutBookActivity page = c.recreate().get();
        page.findViewById(R.id.about_book_author_button).performClick();
        AppStart.waitFor("the author", 10, () -> page.findViewById(R.id.about_book_author_name) != null);
        page.findViewById(R.id.about_book_review_button).performClick();
        AppStart.waitFor("the review", 10, () -> page.findViewById(R.id.fragment_review_content_textview) != null);
    }

    @Test
    public void linkToUnknownProductSaysSoAndCloses() throws Exception {
        // The stubs do not know this ISBN.
        AboutBookActivity page = link("9780000000000");
        AppStart.waitFor("the page to close", 30, page::isFinishing);
        // The toast is only checked after the page finishes, since the not-found message comes
        // with the close.
        assertEquals(page.getString(R.string.product_not_found_error_message_shown), ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void shelfCoverOpensAudiobookPageWithCoverBesideTabs() throws Exception {
        Activity main = AppStart.startMain();
        main.findViewById(R.id.audio_books_button).performClick();
        // The cover is matched by its content description anywhere in the window, since the shelf
        // view has no id used here.
        AppStart.waitFor("a cover on the shelf", 30, () -> find(main.getWindow().getDecorView(),
                v -> "Havets stemme".contentEquals(String.valueOf(v.getContentDescription()))) != null);
        find(main.getWindow().getDecorView(), v -> "Havets stemme".contentEquals(String.valueOf(v.getContentDescription()))).performClick();
        AboutBookActivity page = AppStart.follow(main, AboutBookActivity.class);

        AppStart.waitFor("the details", 30, () -> page.findViewById(R.id.fragment_about_reader_textview) != null);
        assertEquals("Hanne Strand", text(page, R.id.fragment_about_reader_textview).trim());
        assertTrue(text(page, R.id.fragment_about_duration_textview).endsWith(" min."));
        // For an audiobook, the reader and duration rows are shown and the format row is hidden.
        assertEquals(View.GONE, page.findViewById(R.id.fragment_about_format).getVisibility());
        AppStart.waitFor("the cover", 30, () -> page.findViewById(R.id.about_book_cover) != null);
        // Finding the cover inside fragment_about_book_cover shows that this layout places it
        // within the about fragment.
        assertTrue(find(page.findViewById(R.id.fragment_about_book_cover), v -> v.getId() == R.id.about_book_cover) != null);
    }
}
