/*
 * Covers the start before the main screen: a version check answered as not supported, the splash's
 * error text and retry, and a stored login restored at start. Each test sets the stubs before
 * launching, because these checks run as the app starts. Screens reached from the splash are taken
 * with AppStart.follow, and the main screen with AppStart.followToMainScreen or startMain.
 */
package dk.ralmelin;

import static dk.ralmelin.AppStart.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import dk.ralmelin.views.SideMenu.SideMenuActivity;

/** The start's version check, and the splash's retry when the news server is away. */
@RunWith(AppTestRunner.class)
public class SplashStartTest {

    @Test
    public void notSupportedShowsMessageUpdateOpensRedirectAndContinueGoesOn() throws Exception {
        AppStart.stubs("set=isSupported:false");
        // %20 is URL encoding for a space, which is why the text shown is "Hent den nye version".
        AppStart.stubs("set=userMessage:Hent%20den%20nye%20version");
        // The class to start is read from the launcher intent in the manifest, so the test follows
        // whichever activity the launcher names.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        Activity splash = controller.get();
        AppStart.waitFor("the not-supported screen", 60, () -> shadowOf(splash).peekNextStartedActivity() != null);
        NotSupportedActivity notSupported = AppStart.follow(splash, NotSupportedActivity.class);
        // The splash is paused and stopped while the not-supported screen covers it. It is
        // restarted after Fortsæt finishes that screen.
        controller.pause().stop();
        assertEquals("Hent den nye version",
                ((TextView) notSupported.findViewById(R.id.not_supported_text)).getText().toString());

        button(notSupported, "Opdatér app").performClick();
        // The update button hands its address to another app through an ACTION_VIEW intent.
        Intent update = shadowOf(notSupported).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("https://ralmelin.example/app", update.getDataString());

        button(notSupported, "Fortsæt").performClick();
        assertTrue(notSupported.isFinishing());
        controller.restart().resume();
        AppStart.followToMainScreen(splash);
    }

    @Test
    public void tapOnErrorTextRetriesOnceTheNewsServerIsBack() throws Exception {
        AppStart.stubs("down=publish.example");
        Activity splash = AppStart.launch();
        TextView error = splash.findViewById(R.id.splash_error_text);
        AppStart.waitFor("the splash error text", 60, () -> error.getVisibility() == View.VISIBLE);

        AppStart.stubs("up=publish.example");
        // The stub is brought back up before the tap, so the retry succeeds, hands over to the
        // main screen and finishes the splash.
        error.performClick();
        AppStart.followToMainScreen(splash);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void sessionCheckLogsTheStoredCardInAgainAtStart() throws Exception {
        AppStart.storeLogIn();
        SideMenuActivity main = AppStart.startMain();
        TextView status = main.findViewById(R.id.side_menu_log_in_status);
        // Only the end of the status is compared, because its prefix comes from a string resource.
        // The message argument prints the whole text on failure.
        assertTrue(status.getText().toString(), status.getText().toString().endsWith(" 010190****"));

        main.findViewById(R.id.profile_button).performClick();
        // With the login restored, the profile tab starts no log-in activity, and the loans then
        // appear on the main screen.
        assertNull(shadowOf(main).getNextStartedActivity());
        AppStart.waitFor("the profile", 30, () -> withText(main.getWindow().getDecorView(), "Skyggen i kirken") != null);
    }

    private static View button(Activity activity, String text) {
        // withText searches the window's whole view tree. A missing button fails as an
        // AssertionError that names the text.
        View found = withText(activity.getWindow().getDecorView(), text);
        if (found == null) throw new AssertionError("No button " + text);
        return found;
    }

}
