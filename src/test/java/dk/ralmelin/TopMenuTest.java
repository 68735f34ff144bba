/*
 * Walks the top tabs of the main screen. After each switch it waits until the new page's text is
 * visible and the previous page's text is gone, found by a recursive search of visible text views.
 * Screens started from the main activity, log-in and search, are answered through back(). back()
 * stops the main activity with saved state, delivers the result and resumes it, so each result is
 * handled as after a return from the background.
 */
package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import dk.ralmelin.views.LoginDialog.LogInActivity;
import dk.ralmelin.views.SearchPage.SearchActivity;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

/** The top menu's tabs switch the main screen. */
@RunWith(AppTestRunner.class)
public class TopMenuTest {

    @Test
    public void tabsSwitchBetweenNewsShelvesProfileAfterLogInAndSearch() throws Exception {
        ActivityController<SideMenuActivity> controller = AppStart.startMainController();
        SideMenuActivity main = controller.get();

        main.findViewById(R.id.e_books_button).performClick();
        AppStart.waitFor("the e-book shelf", 30, () -> shows(main, "Tema | Sommerlæsning"));
        main.findViewById(R.id.audio_books_button).performClick();
        // Each wait also requires the previous tab's text to be gone. find skips views that are
        // not visible, so a hidden earlier page no longer counts.
        AppStart.waitFor("the audiobook shelf", 30, () -> shows(main, "Tema | Lyt i bilen") && !shows(main, "Tema | Sommerlæsning"));
        main.findViewById(R.id.news_button).performClick();
        AppStart.waitFor("the news", 30, () -> shows(main, "NETLYDBØGER") && !shows(main, "Tema | Lyt i bilen"));

        main.findViewById(R.id.profile_button).performClick();
        LogInActivity login = AppStart.follow(main, LogInActivity.class);
        AppStart.fillInLogIn(login, "Aarhus", "0101901234", "1234");
        find(login.getWindow().getDecorView(), "LOG IND").performClick();
        AppStart.waitFor("the log-in to close", 30, login::isFinishing);
        // The log-in activity's own result code and intent are replayed to the main screen as the
        // answer to the intent that started it.
        back(controller, login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        AppStart.waitFor("the profile with the loans", 30, () -> shows(main, "Skyggen i kirken") && !shows(main, "NETLYDBØGER"));

        main.findViewById(R.id.search_button).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The search is never run. The test answers its intent with RESULT_OK and resultCodeTab 1,
        // and expects the e-book shelf in place of the profile.
        back(controller, search, Activity.RESULT_OK, new Intent().putExtra("resultCodeTab", 1));
        AppStart.waitFor("the e-book shelf from search", 30, () -> shows(main, "Tema | Sommerlæsning") && !shows(main, "Skyggen i kirken"));
        assertFalse(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletSearchFromTheNewsComesBackToTheAudiobookTab() throws Exception {
        ActivityController<SideMenuActivity> controller = AppStart.startMainController();
        SideMenuActivity main = controller.get();
        AppStart.waitFor("the news", 30, () -> shows(main, "KAREN HOLM"));

        main.findViewById(R.id.search_button).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // Here resultCodeTab 2 is expected to bring up the audiobook shelf in place of the news.
        back(controller, search, Activity.RESULT_OK, new Intent().putExtra("resultCodeTab", 2));
        AppStart.waitFor("the audiobook shelf", 30, () -> shows(main, "Tema | Lyt i bilen") && !shows(main, "KAREN HOLM"));
    }

    /**
     * The main screen, stopped with its state saved while another screen is in front, gets that
     * screen's result as it comes back.
     */
    private static void back(ActivityController<SideMenuActivity> controller, Intent request, int code, Intent data) {
        // The result reaches the main activity between stop and restart, with its state already
        // saved, and postResume runs after resume.
        controller.pause().stop().saveInstanceState(new Bundle());
        shadowOf(controller.get()).receiveResult(request, code, data);
        controller.restart().resume().postResume();
    }

    private static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text) != null;
    }

    /** The visible text view showing the text. */
    private static View find(View view, String text) {
        // A view that is not visible hides its whole subtree, so the search stops there. Text must
        // match exactly, and the first match in depth-first order is returned.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
