package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import dk.ralmelin.views.SideMenu.SideMenuActivity;

/**
 * Job: on the next start the session is verified; where the server session is gone the stored
 * credentials log in again, and credentials the server refuses log the user out.
 */
@RunWith(AppTestRunner.class)
public class StayLoggedInTest {

    @Test
    public void nextStartKeepsOrEndsTheLogin() throws Exception {
        // What an earlier run stored after logging in; no server session exists.
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("ralmeLinAPP", Context.MODE_PRIVATE);
        stored.edit().putString("user", "0101901234").putString("pinCode", "1234").putInt("libraryId", 816).commit();
        String loggedIn = RuntimeEnvironment.getApplication().getString(R.string.side_menu_logged_in_name_prefix) + " 010190****";
        assertEquals(loggedIn, drawerStatusAfterStart());

        // The PIN has since changed at the library: the live session still counts.
        stored.edit().putString("pinCode", "9999").commit();
        assertEquals(loggedIn, drawerStatusAfterStart());

        // Once the server session is gone, the stored credentials are refused: logged out.
        AppStart.stubs("reset=1");
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.side_menu_not_logged_in), drawerStatusAfterStart());
        assertNull(stored.getString("user", null));
    }

    /** Starts the app from the launcher and returns the drawer's login status on the main screen. */
    private static String drawerStatusAfterStart() throws Exception {
        Activity splash = AppStart.launch();
        AppStart.waitFor("the main screen", 60, () -> shadowOf(splash).peekNextStartedActivity() != null);
        Activity main = AppStart.follow(splash, SideMenuActivity.class);
        return ((TextView) main.findViewById(R.id.side_menu_log_in_status)).getText().toString();
    }
}
