/*
 * Opens each item of the first news page from the main screen and checks the screen it leads to.
 * The author portrait shows a name, a description, a picture, titles and two links. The review
 * opens the book page with the review shown. The news item shows a title, a date, a body and a
 * title list whose first cover opens that book's page. Each test starts from main(), which waits
 * until the first news text has loaded.
 */
package dk.ralmelin;

import static dk.ralmelin.AppStart.browsedUrl;
import static dk.ralmelin.AppStart.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

import dk.ralmelin.views.AboutBook.AboutBookActivity;
import dk.ralmelin.views.AuthorPortrait.AuthorPortraitActivity;
import dk.ralmelin.views.ReadNewsPage.ReadNewsActivity;

/** The news front page's items: a news item, an author portrait and a review. */
@RunWith(AppTestRunner.class)
public class NewsItemsTest {

    private static Activity main() throws Exception {
        Activity main = AppStart.startMain();
        // The news text view exists before its text arrives, so the test waits for a non-empty
        // text; findViewById returns the first match, which is the first page's view.
        AppStart.waitFor("the news", 20, () -> main.findViewById(R.id.news_page_news_text) != null
                && ((TextView) main.findViewById(R.id.news_page_news_text)).length() > 0);
        return main;
    }

    private static List<String> texts(View view, List<String> into) {
        // The visibility check applies only to the TextView itself, so text inside a hidden parent
        // is still collected. The list passed in is returned, so a call can feed contains
        // directly.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            into.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), into);
            }
        }
        return into;
    }

    @Test
    public void authorPortraitShowsTheAuthorAndTitlesAndOpensItsLinks() throws Exception {
        Activity main = main();
        main.findViewById(R.id.news_page_author_image).performClick();
        AuthorPortraitActivity portrait = AppStart.follow(main, AuthorPortraitActivity.class);
        View screen = portrait.getWindow().getDecorView();
        assertEquals("Karen Holm", ((TextView) portrait.findViewById(R.id.author_portrait_name)).getText().toString());
        assertTrue(((TextView) portrait.findViewById(R.id.author_portrait_description)).getText().toString().startsWith("Mød Karen Holm"));
        ImageView image = portrait.findViewById(R.id.author_portrait_image);
        AppStart.waitFor("the portrait", 20, () -> image.getDrawable() != null);
        // The titles load after the portrait, so the first title is polled for, and the second is
        // expected to be present by then.
        AppStart.waitFor("the author's titles", 20, () -> texts(screen, new ArrayList<>()).contains("Skyggen i kirken"));
        assertTrue(texts(screen, new ArrayList<>()).contains("Mørke vande"));

        withText(screen, "Læs hele portrættet ›").performClick();
        assertEquals("https://ralmelin.example/nyheder/3", browsedUrl(portrait));
        withText(screen, "Forfatterweb ›").performClick();
        // The second link's address comes from a string resource rather than from the portrait
        // data.
        assertEquals(portrait.getString(R.string.about_book_forfatterweb_url), browsedUrl(portrait));
    }

    @Test
    public void reviewOpensTheBookPageOnTheReviewTab() throws Exception {
        Activity main = main();
        main.findViewById(R.id.news_page_review_image).performClick();
        AboutBookActivity book = AppStart.follow(main, AboutBookActivity.class);
        // The book page is opened with the reviewed title's ISBN as an extra; the test then waits
        // until the review view is both present and shown.
        assertEquals("9788711000083", book.getIntent().getStringExtra("dk.melnetix.ralmelin.isbn"));
        AppStart.waitFor("the review", 20, () -> book.findViewById(R.id.fragment_review_content_textview) != null
                && book.findViewById(R.id.fragment_review_content_textview).isShown());
        assertEquals("En spændende fremtidsroman, der stiller store spørgsmål.",
                ((TextView) book.findViewById(R.id.fragment_review_content_textview)).getText().toString());
        // The action bar title is set once the book's data has loaded. Checking isShown again
        // afterwards confirms that the loaded book left the review tab selected.
        AppStart.waitFor("the book", 20, () -> "Byen under isen".equals(String.valueOf(book.getActionBar().getTitle())));
        assertTrue(book.findViewById(R.id.fragment_review_content_textview).isShown());
    }

    @Test
    public void newsItemShowsItsTitlesAndOpensTheirBookPage() throws Exception {
        Activity main = main();
        main.findViewById(R.id.news_page_news).performClick();
        ReadNewsActivity news = AppStart.follow(main, ReadNewsActivity.class);
        assertEquals("Nye krimier i maj", ((TextView) news.findViewById(R.id.read_news_title)).getText().toString());
        assertEquals("02-05-24", ((TextView) news.findViewById(R.id.read_news_date_text)).getText().toString());
        assertTrue(((TextView) news.findViewById(R.id.read_news_body)).getText().toString().contains("Skyggen i kirken"));
        RecyclerView list = news.findViewById(R.id.book_list_recycler_view);
        AppStart.waitFor("the news item's titles", 20, () -> list.getChildCount() > 0);
        // The collected row texts serve as the failure message, so a missing title shows what the
        // list held.
        assertTrue(texts(list, new ArrayList<>()).toString(), texts(list, new ArrayList<>()).contains("Skyggen i kirken"));
        // The first row's cover must open the book page with the ISBN asserted below, and that
        // page is polled until its view tree holds the title.
        list.getChildAt(0).findViewById(R.id.book_list_item_cover).performClick();
        AboutBookActivity book = AppStart.follow(news, AboutBookActivity.class);
        assertEquals("9788711000038", book.getIntent().getStringExtra("dk.melnetix.ralmelin.isbn"));
        View page = book.getWindow().getDecorView();
        AppStart.waitFor("the book page", 20, () -> texts(page, new ArrayList<>()).contains("Skyggen i kirken"));
    }
}
