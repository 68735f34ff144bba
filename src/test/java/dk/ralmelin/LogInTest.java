/*
 * Drives the login panel from the main screen's drawer and from its profile tab, and steps through
 * each check the panel makes before it reaches the server. It then checks the drawer's status text
 * and the panel's activity result. A second test reads the application's private login listener
 * list by reflection, to show that recreating the main screen leaves its size unchanged. Both
 * tests rely on AppStart to start the app, follow started activities and poll conditions with a
 * timeout, and on a server that lists five libraries and accepts one user and PIN.
 */
package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import dk.ralmelin.data.ralmeLinApplication;

import dk.ralmelin.views.LoginDialog.LogInActivity;
import dk.ralmelin.views.ProfilePage.ProfileFragment;

import dk.ralmelin.views.SideMenu.SideMenuActivity;

/** Log in from the drawer or the profile tab, with each of the login panel's checks. */
@RunWith(AppTestRunner.class)
public class LogInTest {

    @Test
    public void recreatedMainScreenLeavesNoLogInListenerBehind() throws Exception {
        ActivityController<SideMenuActivity> main = AppStart.startMainController();
        // The count is taken after the first start, so the comparison sees only what a recreate
        // adds; a listener left registered by the destroyed activity would raise it.
        int listeners = logInListeners().size();
        main.recreate();
        assertEquals(listeners, logInListeners().size());
    }

    private static List<?> logInListeners() throws Exception {
        // Reflection is needed because the list is private to the application; if the field is
        // renamed, getDeclaredField throws NoSuchFieldException instead of failing the assertion.
        Field field = ralmeLinApplication.class.getDeclaredField("mLogInChangeListeners");
        field.setAccessible(true);
        return (List<?>) field.get(RuntimeEnvironment.getApplication());
    }

    @Test
    public void logInFromDrawerOrProfileTab() throws Exception {
        ActivityController<SideMenuActivity> main = AppStart.startMainController();
        SideMenuActivity side = main.get();

        // From the drawer; offline, the panel says so and closes.
        AppStart.clickDrawerItem(side, 0);
        LogInActivity login = AppStart.follow(side, LogInActivity.class);
        // The active network is saved before it is cleared so that it can be restored after the
        // offline check; without the restore, the profile-tab half would run offline and never
        // reach the server.
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, the click must start a dialog activity whose body is the offline
        // text, and the panel must finish with RESULT_CANCELED.
        button(login).performClick();
        assertEquals(side.getString(R.string.network_offline_mode),
                AppStart.dialogBody(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        shadowOf(cm).setActiveNetworkInfo(network);

        // From the profile tab, which shows once logged in.
        side.findViewById(R.id.profile_button).performClick();
        // Peeking leaves the intent queued so that AppStart.follow can still pick it up, and the
        // saved request with code 4212 is replayed to the main screen at the end.
        ShadowActivity.IntentForResult started = shadowOf(side).peekNextStartedActivityForResult();
        assertEquals(4212, started.requestCode);
        login = AppStart.follow(side, LogInActivity.class);
        AutoCompleteTextView library = login.findViewById(R.id.log_in_drop_down);
        // The server's five libraries replace the built-in list.
        AppStart.waitFor("the server's libraries", 20,
                () -> library.getAdapter() != null && library.getAdapter().getCount() == 5);

        // Each click with one field still missing must give its own toast, in the order library,
        // user, PIN, so the latest toast always belongs to the step just taken.
        button(login).performClick();
        assertEquals(side.getString(R.string.log_in_no_library), ShadowToast.getTextOfLatestToast());
        library.setText("Atlantis");
        button(login).performClick();
        assertEquals(side.getString(R.string.log_in_wrong_library), ShadowToast.getTextOfLatestToast());

        // Typing a prefix filters the suggestions, so the test polls until exactly one remains,
        // "Aarhus" for "Aar", and then enters it as the full library name.
        library.setText("Aar");
        ListAdapter found = library.getAdapter();
        AppStart.waitFor("the completion", 10, () -> found.getCount() == 1);
        assertEquals("Aarhus", found.getItem(0));
        library.setText((String) found.getItem(0));
        button(login).performClick();
        assertEquals(side.getString(R.string.log_in_no_user), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.log_in_user)).setText("0101901234");
        button(login).performClick();
        assertEquals(side.getString(R.string.log_in_no_pincode), ShadowToast.getTextOfLatestToast());

        EditText pin = login.findViewById(R.id.log_in_password);
        pin.setText("9999");
        button(login).performClick();
        // The server's refusal of a wrong PIN comes back as an error code, and the expected toast
        // joins the code, " - " and that code's string resource.
        String wrong = "1133 - " + side.getString(R.string.error_code_text_1133);
        AppStart.waitFor("the wrong PIN toast", 20, () -> wrong.equals(ShadowToast.getTextOfLatestToast()));

        pin.setText("1234");
        button(login).performClick();
        AppStart.waitFor("the success toast", 20,
                () -> side.getString(R.string.log_in_success).equals(ShadowToast.getTextOfLatestToast()));
        TextView status = side.findViewById(R.id.side_menu_log_in_status);
        // The status masks the user id: for "0101901234" the first six characters stay and the
        // last four show as stars, after the logged-in prefix and a space.
        assertEquals(side.getString(R.string.side_menu_logged_in_name_prefix) + " 010190****", status.getText().toString());
        AppStart.waitFor("the panel to close", 5, login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // Pausing before receiveResult and resuming after follows Android's order, in which the
        // result handler runs before onResume; the profile fragment is expected only after that.
        main.pause();
        shadowOf(side).receiveResult(started.intent, Activity.RESULT_OK, null);
        main.resume();
        AppStart.waitFor("the profile tab", 10, () -> side.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof ProfileFragment);
    }

    private static View button(Activity login) {
        // findViewsWithText, with this flag, collects every view under the log_in view whose text
        // contains the given text, ignoring case, in traversal order; if nothing matches, get(-1)
        // throws.
        ArrayList<View> found = new ArrayList<>();
        login.findViewById(R.id.log_in).findViewsWithText(found, "LOG IND", View.FIND_VIEWS_WITH_TEXT);
        return found.get(found.size() - 1);   // the title above says "Log ind" too
    }

}
