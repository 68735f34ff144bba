package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import dk.ralmelin.views.LoginDialog.LogInActivity;
import dk.ralmelin.views.SearchPage.SearchActivity;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

/** Job 9: the top menu's tabs switch the main screen. */
@RunWith(AppTestRunner.class)
public class TopMenuTest {

    @Test
    public void tabsSwitchBetweenNewsShelvesProfileAfterLogInAndSearch() throws Exception {
        Activity splash = AppStart.launch();
        AppStart.waitFor("the main screen", 60, () -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityController<SideMenuActivity> controller =
                Robolectric.buildActivity(SideMenuActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        SideMenuActivity main = controller.get();

        main.findViewById(R.id.e_books_button).performClick();
        AppStart.waitFor("the e-book shelf", 30, () -> shows(main, "Tema | Sommerlæsning"));
        main.findViewById(R.id.audio_books_button).performClick();
        AppStart.waitFor("the audiobook shelf", 30, () -> shows(main, "Tema | Lyt i bilen") && !shows(main, "Tema | Sommerlæsning"));
        main.findViewById(R.id.news_button).performClick();
        AppStart.waitFor("the news", 30, () -> shows(main, "NETLYDBØGER") && !shows(main, "Tema | Lyt i bilen"));

        main.findViewById(R.id.profile_button).performClick();
        LogInActivity login = AppStart.follow(main, LogInActivity.class);
        AutoCompleteTextView library = login.findViewById(R.id.log_in_drop_down);
        AppStart.waitFor("the library list", 30, () -> library.getAdapter() != null);
        library.setText("Aarhus");
        ((EditText) login.findViewById(R.id.log_in_user)).setText("0101901234");
        ((EditText) login.findViewById(R.id.log_in_password)).setText("1234");
        login.runLogin(null);
        AppStart.waitFor("the log-in to close", 30, login::isFinishing);
        back(controller, login.getIntent(), shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        AppStart.waitFor("the profile with the loans", 30, () -> shows(main, "Skyggen i kirken") && !shows(main, "NETLYDBØGER"));

        main.findViewById(R.id.search_button).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        back(controller, search, Activity.RESULT_OK, new Intent().putExtra("resultCodeTab", 1));
        AppStart.waitFor("the e-book shelf from search", 30, () -> shows(main, "Tema | Sommerlæsning") && !shows(main, "Skyggen i kirken"));
        assertFalse(main.isFinishing());
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void tabletSearchFromTheNewsComesBackToTheAudiobookTab() throws Exception {
        Activity splash = AppStart.launch();
        AppStart.waitFor("the main screen", 60, () -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityController<SideMenuActivity> controller =
                Robolectric.buildActivity(SideMenuActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        SideMenuActivity main = controller.get();
        AppStart.waitFor("the news", 30, () -> shows(main, "KAREN HOLM"));

        main.findViewById(R.id.search_button).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // Android stops the main screen and saves its state while the search is in front.
        controller.pause().stop().saveInstanceState(new Bundle());
        shadowOf(main).receiveResult(search, Activity.RESULT_OK, new Intent().putExtra("resultCodeTab", 2));
        controller.restart().resume().postResume();
        AppStart.waitFor("the audiobook shelf", 30, () -> shows(main, "Tema | Lyt i bilen") && !shows(main, "KAREN HOLM"));
    }

    /** The main screen gets a started activity's result as it comes back to the front. */
    private static void back(ActivityController<SideMenuActivity> controller, Intent request, int code, Intent data) {
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(request, code, data);
        controller.restart().resume().postResume();
    }

    private static void dump(View v, String ind) {
        System.out.println(ind + v.getClass().getSimpleName() + " " + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    private static boolean shows(Activity activity, String text) {
        return find(activity.getWindow().getDecorView(), text);
    }

    private static boolean find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return false;
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (find(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
