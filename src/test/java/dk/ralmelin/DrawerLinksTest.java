/*
 * Robolectric tests of the drawer's about and help items, the newsletter link and the news page's
 * global link. Each test starts the main screen, waits for the news page, clicks a drawer row by
 * position or a view by its text, and checks the URL the activity then browsed to or started.
 */
package dk.ralmelin;

import static dk.ralmelin.AppStart.browsedUrl;
import static dk.ralmelin.AppStart.withText;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import dk.ralmelin.views.SideMenu.AboutRalmelin;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

/** The drawer's about and help items, the newsletter link and the front page's global link. */
@RunWith(AppTestRunner.class)
public class DrawerLinksTest {

    /**
     * The news page loads after start, so its global text is polled for; onOptionsItemSelected is
     * then called with a null item before any drawer row is clicked.
     */
    private static SideMenuActivity main() throws Exception {
        SideMenuActivity main = AppStart.startMain();
        AppStart.waitFor("the news", 20, () -> main.findViewById(R.id.news_page_global_text) != null);
        main.onOptionsItemSelected(null);
        return main;
    }

    /**
     * Clicks a drawer row through the ListView, passing the position as both the position and the
     * id; the row must already be laid out, since getChildAt is used.
     */
    private static void drawerItem(Activity main, int position) {
        ListView list = main.findViewById(R.id.side_menu_fragment);
        list.performItemClick(list.getChildAt(position), position, position);
    }

    @Test
    public void aboutShowsTheBodyAndOpensItsThreeLinks() throws Exception {
        SideMenuActivity main = main();
        // Row 1 opens the about page, which is followed to its activity.
        drawerItem(main, 1);
        AboutRalmelin about = AppStart.follow(main, AboutRalmelin.class);
        TextView body = about.findViewById(R.id.om_ralmelin_body);
        // The about text is fetched after the page opens, so the body is polled until it is not
        // empty.
        AppStart.waitFor("the about text", 20, () -> body.length() > 0);
        assertEquals("ralmeLin er bibliotekernes app til e-bøger og lydbøger. Log ind med dit lånerkort"
                + " og din pinkode fra dit bibliotek.", body.getText().toString());
        View screen = about.getWindow().getDecorView();
        withText(screen, "Deltagende biblioteker ›").performClick();
        assertEquals("https://ralmelin.example/biblioteker", browsedUrl(about));
        withText(screen, "Forlag på e-bøger ›").performClick();
        assertEquals("https://ralmelin.example/ereol", browsedUrl(about));
        withText(screen, "Forlag på lydbøger ›").performClick();
        assertEquals("https://ralmelin.example/netlydbog", browsedUrl(about));
    }

    /**
     * Building the about page with a saved-state bundle takes it through the restore path, and its
     * text must still arrive.
     */
    @Test
    public void aboutRecreatedBeforeItsTextCameFetchesIt() throws Exception {
        AppStart.startMain();
        AboutRalmelin about = Robolectric.buildActivity(AboutRalmelin.class).setup(new Bundle()).get();
        TextView body = about.findViewById(R.id.om_ralmelin_body);
        AppStart.waitFor("the about text", 20, () -> body.length() > 0);
    }

    @Test
    public void helpNewsletterAndGlobalLinkOpenTheirPages() throws Exception {
        SideMenuActivity main = main();
        // Row 3 browses straight to the help URL from the main screen.
        drawerItem(main, 3);
        assertEquals(main.getString(R.string.side_menu_help_url), browsedUrl(main));
        withText(main.getWindow().getDecorView(), "Tilmeld nyhedsbrev").performClick();
        assertEquals(main.getString(R.string.newsletter_url), browsedUrl(main));
        main.findViewById(R.id.news_page_global_text).performClick();
        Intent outside = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        // The global link is checked as a plain view intent carrying the configured URL.
        assertEquals(main.getString(R.string.news_global_url), outside.getDataString());
    }
}
