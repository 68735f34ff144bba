/*
 * Checks that confirming log-out from the drawer clears the loans and resets the drawer's status
 * and first item, and that the app then offers the login panel and stays logged out on a fresh
 * start. A stored login comes first, and the test waits for loans to load so that their clearing
 * is visible. The confirmation dialog is built from the intent the main screen started, and its
 * result is handed back through AppStart.
 */
package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.views.ERDialogActivity;
import dk.ralmelin.views.LoginDialog.LogInActivity;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

/** Log out from the drawer, confirmed, ends the server session and clears the loans. */
@RunWith(AppTestRunner.class)
public class LogOutTest {

    @Test
    public void drawerLogOutAfterConfirmation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // storeLogIn runs before the main screen starts, so that the first drawer item reads log
        // out rather than log in.
        AppStart.storeLogIn();
        ActivityController<SideMenuActivity> main = AppStart.startMainController();
        SideMenuActivity side = main.get();
        // The wait makes sure the loan list was filled first; otherwise an empty list after
        // log-out would prove nothing.
        AppStart.waitFor("the loans", 20, () -> !ERPublizonDataSource.getInstance().getRegularLoans().isEmpty());
        assertEquals(app.getString(R.string.side_menu_log_out), drawerItem(side, 0).getText().toString());

        AppStart.clickDrawerItem(side, 0);
        // Taking the intent with get rather than peek removes it from the queue, so the later peek
        // for the login panel sees only what log-out starts next.
        ShadowActivity.IntentForResult confirm = shadowOf(side).getNextStartedActivityForResult();
        // The dialog is built from the started intent itself, so it gets the extras the main
        // screen sent, and setup takes it through create, start and resume.
        ERDialogActivity dialog = Robolectric.buildActivity(ERDialogActivity.class, confirm.intent).setup().get();
        assertEquals(app.getString(R.string.log_out_confirmation_body),
                ((TextView) dialog.findViewById(R.id.er_dialog_body)).getText().toString());
        dialog.findViewById(R.id.er_dialog_positive_button).performClick();
        assertTrue(dialog.isFinishing());

        // The assertions right after handBack expect the loans and the drawer to be cleared
        // without waiting.
        AppStart.handBack(main, confirm.intent, dialog);
        assertTrue(ERPublizonDataSource.getInstance().getRegularLoans().isEmpty());
        assertEquals(app.getString(R.string.side_menu_not_logged_in),
                ((TextView) side.findViewById(R.id.side_menu_log_in_status)).getText().toString());
        assertEquals(app.getString(R.string.side_menu_log_in), drawerItem(side, 0).getText().toString());
        // The server confirms the log-out, and the login panel is offered.
        AppStart.waitFor("the login panel", 20, () -> {
            Intent next = shadowOf(side).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(LogInActivity.class.getName());
        });

        // The server session has ended: the next start is logged out too.
        SideMenuActivity again = AppStart.startMainController().get();
        assertEquals(app.getString(R.string.side_menu_not_logged_in),
                ((TextView) again.findViewById(R.id.side_menu_log_in_status)).getText().toString());
    }

    private static TextView drawerItem(SideMenuActivity side, int position) {
        // The drawer fragment's root view must be the ListView, or the cast fails; the row is
        // built from the adapter, so the label follows the adapter's current data even if the list
        // has not been redrawn.
        ListView drawer = (ListView) side.getSupportFragmentManager().findFragmentById(R.id.side_menu_fragment).getView();
        View row = drawer.getAdapter().getView(position, null, drawer);
        return row.findViewById(R.id.side_menu_text);
    }
}
