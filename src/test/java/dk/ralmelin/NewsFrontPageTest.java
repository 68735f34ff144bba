package dk.ralmelin;

import static dk.ralmelin.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import dk.ralmelin.helper.VerticalViewPager;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

/** Job 3: the news front page, its four pages from both sources, with covers from the image service. */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsFrontPageTest {

    // Per page (newest first; even pages e-books, odd pages audiobooks): news, author, review and
    // the seed colours of their covers.
    private static final String[][] PAGES = {
            {"Nye krimier i maj", "KAREN HOLM", "BYEN UNDER ISEN\nAf: Birgit Lærke", "#3a3a3a", "#1f3b5c", "#87ceeb"},
            {"Nye lydbøger til sommeren", "LIS KROG", "HAVETS STEMME\nAf: Birgit Lærke", "#daa520", "#000080", "#20b2aa"},
            {"Sommerlæsning til alle", "ANDERS LUND", "DRAGEØEN\nAf: Karl Bog", "#e0a526", "#87ceeb", "#2e8b57"},
            {"Lyt og lær om vikingerne", "METTE BACH", "MØRKE VANDE\nAf: Karl Bog", "#8b4513", "#3cb371", "#24476b"}};

    @Test
    public void phoneShowsFourPagesOneBelowTheOther() throws Exception {
        SideMenuActivity main = AppStart.startMain();
        ViewGroup pages = main.findViewById(R.id.news_page_fragment_container);
        AppStart.waitFor("four pages", 30, () -> pages.getChildCount() == 4);
        for (int i = 0; i < 4; i++) {
            View page = pages.getChildAt(i);
            assertEquals(i % 2 == 0 ? "E-BØGER" : "NETLYDBØGER", text(page, R.id.news_page_header));
            check(page, PAGES[i], R.id.news_page_news_image, R.id.news_page_author_image, R.id.news_page_review_image);
        }
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletPagesTurnWithTheIndicator() throws Exception {
        SideMenuActivity main = AppStart.startMain();
        Fragment news = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        VerticalViewPager pager = main.findViewById(R.id.fragment_news);
        ImageView indicator = main.findViewById(R.id.news_page_page_indicator);
        int[] dots = {R.drawable.dots_1_selected, R.drawable.dots_2_selected, R.drawable.dots_3_selected, R.drawable.dots_4_selected};
        for (int i = 0; i < 4; i++) {
            pager.setCurrentItem(i);
            final int n = i;
            AppStart.waitFor("page " + i, 30, () -> news.getChildFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.fragment_news + ":" + n) != null);
            if (i > 0) {
                assertSame(main.getResources().getDrawable(dots[i]).getConstantState(), indicator.getDrawable().getConstantState());
            }
            View page = news.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.fragment_news + ":" + i).getView();
            check(page, PAGES[i], R.id.news_page_left_top_right_image, R.id.news_page_left_bottom_left_image, R.id.news_page_right_bottom_image);
        }
    }

    private static void check(View page, String[] expected, int... images) throws InterruptedException {
        assertTrue(text(page, R.id.news_page_news_text), text(page, R.id.news_page_news_text).startsWith(expected[0] + "\n"));
        assertEquals(expected[1], text(page, R.id.news_page_author_text).split("\n")[0]);
        assertTrue(text(page, R.id.news_page_review_text), text(page, R.id.news_page_review_text).startsWith("VI ANMELDER\n-\n" + expected[2]));
        for (int k = 0; k < 3; k++) {
            ImageView image = page.findViewById(images[k]);
            int colour = Color.parseColor(expected[3 + k]);
            AppStart.waitFor("cover " + expected[3 + k] + " in " + expected[0], 30, () -> centre(image.getDrawable()) == colour);
        }
    }

    private static int centre(Drawable drawable) {
        if (!(drawable instanceof BitmapDrawable)) return 0;
        android.graphics.Bitmap b = ((BitmapDrawable) drawable).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

}
