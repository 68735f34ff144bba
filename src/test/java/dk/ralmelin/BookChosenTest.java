package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.function.Predicate;

import dk.ralmelin.views.AboutBook.AboutBookActivity;
import dk.ralmelin.views.BookListItem;
import dk.ralmelin.views.LoginDialog.LogInActivity;
import dk.ralmelin.views.ProfilePage.BookChosenActivity;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

/** Issue 9, job 1: the book chosen page of a loan and of a ready reservation, opened from the profile. */
@RunWith(AppTestRunner.class)
public class BookChosenTest {

    @org.junit.Before
    public void fresh() throws Exception {
        BookChosenTest.freshOfflineSingletons();
    }

    @Test
    public void loanShowsBookAndOpensAboutPage() throws Exception {
        Activity main = logIn("Aarhus", "0101901234", "1234");
        BookChosenActivity chosen = open(main, "Mørke vande", "E-BOG", false);
        TextView title = chosen.findViewById(R.id.book_chosen_title);
        assertEquals("MØRKE VANDE\nAf Karen Holm", title.getText().toString().trim());
        String expires = ((TextView) chosen.findViewById(R.id.book_chosen_expires_text_view)).getText().toString();
        assertEquals("UDLØBER OM 26 DAGE", expires);
        assertEquals(chosen.getString(R.string.book_chosen_read_online),
                ((TextView) chosen.findViewById(R.id.book_chosen_read_online_text_view)).getText().toString());

        tap(chosen.findViewById(R.id.book_chosen_about_the_book));
        Intent about = shadowOf(chosen).getNextStartedActivity();
        assertEquals(AboutBookActivity.class.getName(), about.getComponent().getClassName());
        assertEquals("9788711000014", about.getStringExtra("dk.melnetix.ralmelin.isbn"));
        assertEquals("RALMELIN", about.getStringExtra("dk.melnetix.ralmelin.client"));
    }

    @Test
    public void readyReservationIsBorrowed() throws Exception {
        Activity main = logIn("København", "0202905678", "5678");
        BookChosenActivity chosen = open(main, "Stjerner og planeter", null, true);
        assertEquals("LÅN", text(chosen.getWindow().getDecorView(), R.id.book_chosen_download_borrow_text_view));
        assertEquals(View.GONE, chosen.findViewById(R.id.book_chosen_read_online).getVisibility());
        TextView expires = chosen.findViewById(R.id.book_chosen_expires_text_view);
        assertTrue(expires.getText().toString(), expires.getText().toString().startsWith("LÅN INDEN "));

        tap(chosen.findViewById(R.id.book_chosen_download_borrow));
        AppStart.waitFor("the loan", 30, chosen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(chosen).getResultCode());
        assertEquals(4, shadowOf(chosen).getResultIntent().getIntExtra("resultCodeTab", -1));
        AppStart.waitFor("the new loan", 30, () -> dk.ralmelin.data.ERPublizonDataSource.getInstance().getAllLoans().containsKey("9788765000077"));
    }

    /**
     * The offline singletons keep the context they were made with; Robolectric gives each test a new
     * application (and files), so they are made again for each test, as a new process would.
     */
    static void freshOfflineSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{dk.ralmelin.data.OfflineMode.EROfflineStorage.class, dk.ralmelin.data.OfflineMode.EROfflineDownloadManager.class,
                dk.ralmelin.data.OfflineMode.ERAudioStateManager.class, dk.ralmelin.data.OfflineMode.ERReadingStateManager.class,
                dk.ralmelin.data.OfflineMode.ERUrlScheme.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Logs in through the profile tab and the app's log-in screen; answers the main screen. */
    static Activity logIn(String library, String card, String pin) throws Exception {
        Activity splash = AppStart.launch();
        AppStart.waitFor("the main screen", 60, () -> shadowOf(splash).peekNextStartedActivity() != null);
        ActivityController<SideMenuActivity> c = Robolectric.buildActivity(SideMenuActivity.class,
                shadowOf(splash).getNextStartedActivity()).setup();
        Activity main = c.get();
        String files = dk.melnetix.lib.utils.FileManager.getAbsoluteFilesPath(main);
        AppStart.waitFor("the start's reader and player bundles", 30, () -> new java.io.File(files, "reader/index.htm").isFile()
                && new java.io.File(files, "player/index.htm").isFile());
        main.findViewById(R.id.profile_button).performClick();
        Intent loginIntent = shadowOf(main).peekNextStartedActivity();
        LogInActivity login = AppStart.follow(main, LogInActivity.class);
        c.pause().stop();
        AppStart.waitFor("the library list", 30, () -> ((android.widget.AutoCompleteTextView) login.findViewById(R.id.log_in_drop_down)).getAdapter() != null);
        ((TextView) login.findViewById(R.id.log_in_drop_down)).setText(library);
        ((EditText) login.findViewById(R.id.log_in_user)).setText(card);
        ((EditText) login.findViewById(R.id.log_in_password)).setText(pin);
        login.runLogin(login.findViewById(R.id.log_in_password));
        AppStart.waitFor("the log-in", 30, login::isFinishing);
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        c.restart().resume().postResume();
        return main;
    }

    /** Taps the profile row with the given title and source label and answers the book chosen page. */
    static BookChosenActivity open(Activity main, String title, String source, boolean cover) throws Exception {
        View[] row = new View[1];
        AppStart.waitFor("the profile row " + title, 30, () -> (row[0] = find(main.getWindow().getDecorView(), v -> v instanceof BookListItem
                && title.equals(text(v, R.id.book_list_item_title)) && (source == null || source.equals(text(v, R.id.book_list_item_source))))) != null);
        View tapped = cover ? ((BookListItem) row[0]).getCoverImageView() : row[0];
        AppStart.waitFor("the row's book", 30, tapped::hasOnClickListeners);
        tapped.performClick();
        BookChosenActivity chosen = AppStart.follow(main, BookChosenActivity.class);
        TextView shown = chosen.findViewById(R.id.book_chosen_title);
        AppStart.waitFor("the book's title", 30, () -> shown.getText().length() > 0);
        return chosen;
    }

    /** A finger's tap on the view: down and up at its middle. */
    static void tap(View v) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }
}
