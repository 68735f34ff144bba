package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;

import dk.ralmelin.views.BrowserActivity;
import dk.ralmelin.views.SideMenu.AboutRalmelin;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

/** The drawer's about and help items, the newsletter link and the front page's global link (jobs 7, 8). */
@RunWith(AppTestRunner.class)
public class DrawerLinksTest {

    private static SideMenuActivity main() throws Exception {
        Activity splash = AppStart.launch();
        AppStart.waitFor("the main screen", 60, () -> shadowOf(splash).peekNextStartedActivity() != null);
        SideMenuActivity main = AppStart.follow(splash, SideMenuActivity.class);
        AppStart.waitFor("the news", 20, () -> main.findViewById(R.id.news_page_global_text) != null);
        main.onOptionsItemSelected(null);
        return main;
    }

    private static void drawerItem(Activity main, int position) {
        ListView list = main.findViewById(R.id.side_menu_fragment);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    private static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String browsed(Activity from) {
        BrowserActivity browser = AppStart.follow(from, BrowserActivity.class);
        return shadowOf((WebView) ((ViewGroup) browser.findViewById(R.id.webViewContainer)).getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void aboutShowsTheBodyAndOpensItsThreeLinks() throws Exception {
        SideMenuActivity main = main();
        drawerItem(main, 1);
        AboutRalmelin about = AppStart.follow(main, AboutRalmelin.class);
        TextView body = about.findViewById(R.id.om_ralmelin_body);
        AppStart.waitFor("the about text", 20, () -> body.length() > 0);
        assertEquals("ralmeLin er bibliotekernes app til e-bøger og lydbøger. Log ind med dit lånerkort"
                + " og din pinkode fra dit bibliotek.", body.getText().toString());
        View screen = about.getWindow().getDecorView();
        withText(screen, "Deltagende biblioteker ›").performClick();
        assertEquals("https://ralmelin.example/biblioteker", browsed(about));
        withText(screen, "Forlag på e-bøger ›").performClick();
        assertEquals("https://ralmelin.example/ereol", browsed(about));
        withText(screen, "Forlag på lydbøger ›").performClick();
        assertEquals("https://ralmelin.example/netlydbog", browsed(about));
    }

    @Test
    public void helpNewsletterAndGlobalLinkOpenTheirPages() throws Exception {
        SideMenuActivity main = main();
        drawerItem(main, 3);
        assertEquals(main.getString(R.string.side_menu_help_url), browsed(main));
        withText(main.getWindow().getDecorView(), "Tilmeld nyhedsbrev").performClick();
        assertEquals(main.getString(R.string.newsletter_url), browsed(main));
        main.findViewById(R.id.news_page_global_text).performClick();
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(main.getString(R.string.news_global_url), outside.getDataString());
    }
}
