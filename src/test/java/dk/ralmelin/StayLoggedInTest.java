package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.SharedPreferences;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;


/**
 * On the next start the session is verified; where the server session is gone the stored
 * credentials log in again, and credentials the server refuses log the user out.
 */
@RunWith(AppTestRunner.class)
public class StayLoggedInTest {

    @Test
    public void nextStartKeepsOrEndsTheLogin() throws Exception {
        // What an earlier run stored after logging in; no server session exists.
        SharedPreferences stored = AppStart.storeLogIn();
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

    @Test
    public void aShortStoredCardNumberIsShownWhole() throws Exception {
        AppStart.storeLogIn().edit().putString("user", "12345").commit();
        AppStart.stubs("down=api.example");   // the stored user stays logged in
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.side_menu_logged_in_name_prefix) + " 12345****",
                drawerStatusAfterStart());
    }

    /** Starts the app from the launcher and returns the drawer's login status on the main screen. */
    private static String drawerStatusAfterStart() throws Exception {
        Activity main = AppStart.startMain();
        return ((TextView) main.findViewById(R.id.side_menu_log_in_status)).getText().toString();
    }
}
