/*
 * Robolectric test of the end-of-life check: a status is set through AppStart.stubs, the main
 * screen is started, and the dialog it starts is checked. Status 1 offers a "not now" button and
 * status 2 does not; the positive button's result, handed back to the main screen, opens the app's
 * store page. A final run with the backend host down expects the earlier status 2 to still apply.
 */
package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

import dk.ralmelin.views.ERDialogActivity;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

/** The end-of-life status of the stubs shows the new-app dialog on the main screen. */
@RunWith(AppTestRunner.class)
public class EndOfLifeTest {

    @Test
    public void statusOneOffersNotNowTwoDoesNotOkOpensStoreAndStatusIsKeptOffline() throws Exception {
        AppStart.stubs("set=endOfLife:1");
        SideMenuActivity main = AppStart.startMain();
        ERDialogActivity dialog = dialog(main);
        TextView notNow = dialog.findViewById(R.id.er_dialog_negative_button);
        assertEquals(View.VISIBLE, notNow.getVisibility());
        assertEquals("Ikke nu", notNow.getText().toString());

        dialog.findViewById(R.id.er_dialog_positive_button).performClick();
        assertEquals(true, dialog.isFinishing());
        // The dialog's result is delivered to the main screen by hand, since Robolectric does not
        // do it; this is what makes the main screen start the store intent.
        shadowOf(main).receiveResult(dialog.getIntent(), shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=dk.melnetix.ralmeLin", store.getDataString());

        AppStart.stubs("set=endOfLife:2");
        dialog = dialog(Robolectric.buildActivity(SideMenuActivity.class).setup().get());
        assertEquals(View.GONE, dialog.findViewById(R.id.er_dialog_negative_button).getVisibility());

        // With the backend host reported as down, the dialog still hides "not now", so the status
        // stored from the run before is what is used.
        AppStart.stubs("down=ralmelin-be.example");
        dialog = dialog(Robolectric.buildActivity(SideMenuActivity.class).setup().get());
        assertEquals(View.GONE, dialog.findViewById(R.id.er_dialog_negative_button).getVisibility());
    }

    /**
     * The check runs after start, so the test waits until the main screen has started an activity
     * and then follows it to the dialog.
     */
    private static ERDialogActivity dialog(Activity main) throws InterruptedException {
        AppStart.waitFor("the new-app dialog", 30, () -> shadowOf(main).peekNextStartedActivity() != null);
        return AppStart.follow(main, ERDialogActivity.class);
    }
}
