package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import dk.melnetix.lib.utils.FileManager;
import dk.ralmelin.data.OfflineMode.ERAudioStateManager;
import dk.ralmelin.data.OfflineMode.EROfflineDownloadManager;
import dk.ralmelin.data.OfflineMode.EROfflineStorage;
import dk.ralmelin.data.OfflineMode.ERReadingStateManager;
import dk.ralmelin.data.OfflineMode.ERUrlScheme;
import dk.ralmelin.views.AboutBook.AboutBookActivity;
import dk.ralmelin.views.BookList.BookList;
import dk.ralmelin.views.BookListItem;
import dk.ralmelin.views.BrowserActivity;
import dk.ralmelin.views.ERDialogActivity;
import dk.ralmelin.views.LoginDialog.LogInActivity;
import dk.ralmelin.views.ProfilePage.BookChosenActivity;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

/**
 * Starts the app as Android does: the manifest's launcher intent names the first activity, and the
 * main looper is run while the app's background calls come back. Also the helpers the tests share.
 */
public final class AppStart {
    private AppStart() {
    }

    /** Resolves the launcher intent from the manifest and creates, starts and resumes its activity. */
    public static Activity launch() throws ClassNotFoundException {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> activity =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Tells the stand-in servers something through their control hook (stubs/server), e.g.
     * "down=publish.example" or "set=endOfLife:2".
     */
    public static void stubs(String query) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL("https://stubs.example/control?" + query).openConnection();
        if (connection.getResponseCode() != 200) {
            throw new IOException("The stubs refused " + query);
        }
        connection.getInputStream().close();
    }

    /**
     * Runs the main looper, its clock moving on as the wall clock does (animations run), until the
     * condition holds; fails after the given seconds.
     */
    public static void waitFor(String what, int seconds, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** The activity the given one started last, created, started and resumed. */
    public static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null || !next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("Expected " + expected.getSimpleName() + " to start, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Waits until the splash starts the next screen and follows it to the main screen. */
    public static SideMenuActivity followToMainScreen(Activity splash) throws InterruptedException {
        waitFor("the main screen", 60, () -> shadowOf(splash).peekNextStartedActivity() != null);
        return follow(splash, SideMenuActivity.class);
    }

    /** Launches the app and follows the splash to the main screen. */
    public static SideMenuActivity startMain() throws Exception {
        return followToMainScreen(launch());
    }

    /** Launches the app and follows the splash to the main screen, kept as a controller. */
    public static ActivityController<SideMenuActivity> startMainController() throws Exception {
        Activity splash = launch();
        waitFor("the main screen", 60, () -> shadowOf(splash).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(SideMenuActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
    }

    /** Stores Anna's card, PIN and library as an earlier run's log-in did; answers the stored preferences. */
    public static SharedPreferences storeLogIn() {
        SharedPreferences stored = RuntimeEnvironment.getApplication().getSharedPreferences("ralmeLinAPP", Context.MODE_PRIVATE);
        stored.edit().putString("user", "0101901234").putString("pinCode", "1234").putInt("libraryId", 816).commit();
        return stored;
    }

    /**
     * The offline singletons keep the context they were made with; Robolectric gives each test a new
     * application (and files), so they are made again for each test, as a new process would.
     */
    public static void freshOfflineSingletons() throws Exception {
        for (Class<?> c : new Class<?>[]{EROfflineStorage.class, EROfflineDownloadManager.class,
                ERAudioStateManager.class, ERReadingStateManager.class, ERUrlScheme.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Waits for the log-in screen's library list, then fills in library, card and PIN. */
    public static void fillInLogIn(LogInActivity login, String library, String card, String pin) throws InterruptedException {
        AutoCompleteTextView libraries = login.findViewById(R.id.log_in_drop_down);
        waitFor("the library list", 30, () -> libraries.getAdapter() != null);
        libraries.setText(library);
        ((EditText) login.findViewById(R.id.log_in_user)).setText(card);
        ((EditText) login.findViewById(R.id.log_in_password)).setText(pin);
    }

    /** Logs in through the profile tab and the app's log-in screen; answers the main screen. */
    public static Activity logIn(String library, String card, String pin) throws Exception {
        ActivityController<SideMenuActivity> c = startMainController();
        Activity main = c.get();
        String files = FileManager.getAbsoluteFilesPath(main);
        waitFor("the start's reader and player bundles", 30, () -> new File(files, "reader/index.htm").isFile()
                && new File(files, "player/index.htm").isFile());
        main.findViewById(R.id.profile_button).performClick();
        Intent loginIntent = shadowOf(main).peekNextStartedActivity();
        LogInActivity login = follow(main, LogInActivity.class);
        c.pause().stop();
        fillInLogIn(login, library, card, pin);
        login.runLogin(login.findViewById(R.id.log_in_password));
        waitFor("the log-in", 30, login::isFinishing);
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        c.restart().resume().postResume();
        return main;
    }

    /** Fills in the log-in screen `from` started (library, card, PIN) and hands its result back. */
    public static void logIn(ActivityController<SideMenuActivity> main, Activity from, String library, String card, String pin) throws Exception {
        Intent request = shadowOf(from).getNextStartedActivity();
        assertEquals(LogInActivity.class.getName(), request.getComponent().getClassName());
        LogInActivity login = Robolectric.buildActivity(LogInActivity.class, request).setup().get();
        fillInLogIn(login, library, card, pin);
        login.runLogin(null);
        waitFor("the log-in", 30, login::isFinishing);
        result(main, from, request, login);
    }

    /** Hands `from`'s result to `to`; the main screen is paused meanwhile, as Android does. */
    public static void result(ActivityController<SideMenuActivity> main, Activity to, Intent request, Activity from) {
        if (to == main.get()) {
            handBack(main, request, from);
        } else {
            shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        }
    }

    /** Hands the finished screen's result to the screen of the controller, paused meanwhile as Android does. */
    public static void handBack(ActivityController<?> host, Intent request, Activity from) {
        host.pause();
        shadowOf(host.get()).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        host.resume();
    }

    /** Taps the drawer's item at the given position. */
    public static void clickDrawerItem(SideMenuActivity side, int position) {
        ListView drawer = (ListView) side.getSupportFragmentManager().findFragmentById(R.id.side_menu_fragment).getView();
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
    }

    /** The body text of the message dialog the given intent starts. */
    public static String dialogBody(Intent started) {
        ERDialogActivity dialog = Robolectric.buildActivity(ERDialogActivity.class, started).setup().get();
        return text(dialog, R.id.er_dialog_body);
    }

    /** Answers yes to the dialog the activity opened (checking its title unless 0). */
    public static void answer(Activity activity, int title) {
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ERDialogActivity.class.getName(), dialog.getComponent().getClassName());
        if (title != 0) assertEquals(activity.getString(title), dialog.getStringExtra("dk.melnetix.eroelen.ERDialog.TITLEarg"));
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, new Intent());
    }

    /** The URL the browser screen, started last by the given activity, loads. */
    public static String browsedUrl(Activity from) {
        BrowserActivity browser = follow(from, BrowserActivity.class);
        return shadowOf((WebView) ((ViewGroup) browser.findViewById(R.id.webViewContainer)).getChildAt(0)).getLastLoadedUrl();
    }

    /** Taps the profile row with the given title and source label and answers the book chosen page. */
    public static BookChosenActivity open(Activity main, String title, String source, boolean cover) throws Exception {
        View[] row = new View[1];
        waitFor("the profile row " + title, 30, () -> (row[0] = find(main.getWindow().getDecorView(), v -> v instanceof BookListItem
                && title.equals(text(v, R.id.book_list_item_title)) && (source == null || source.equals(text(v, R.id.book_list_item_source))))) != null);
        View tapped = cover ? ((BookListItem) row[0]).getCoverImageView() : row[0];
        waitFor("the row's book", 30, tapped::hasOnClickListeners);
        tapped.performClick();
        BookChosenActivity chosen = follow(main, BookChosenActivity.class);
        TextView shown = chosen.findViewById(R.id.book_chosen_title);
        waitFor("the book's title", 30, () -> shown.getText().length() > 0);
        return chosen;
    }

    /** Logs Anna in, opens her audiobook loan "Mørke vande" and downloads it; answers its book chosen page. */
    public static BookChosenActivity downloadedAudiobook() throws Exception {
        BookChosenActivity chosen = open(logIn("Aarhus", "0101901234", "1234"), "Mørke vande", "LYDBOG", false);
        while (shadowOf(chosen).getNextStartedActivityForResult() != null) { }  // the profile's start of this page
        tap(chosen.findViewById(R.id.book_chosen_download_borrow));
        answer(chosen, R.string.book_chosen_warning_title);
        waitFor("the size dialog", 30, () -> shadowOf(chosen).peekNextStartedActivityForResult() != null);
        answer(chosen, 0);
        View offline = chosen.findViewById(R.id.book_chosen_image_offline_icon);
        waitFor("the download", 30, () -> offline.getVisibility() == View.VISIBLE);
        return chosen;
    }

    /** A cover on the shelves under the container whose content description is the title. */
    public static View cover(Activity a, int container, String title) {
        return find(a.findViewById(container), v -> title.contentEquals(String.valueOf(v.getContentDescription())));
    }

    /** Taps the shelf's tab, then the title's cover; answers the book page it opens. */
    public static AboutBookActivity openFromShelf(Activity home, int shelf, String title) throws Exception {
        home.findViewById(shelf).performClick();
        waitFor(title + " on the shelf", 30, () -> cover(home, R.id.fragment_container, title) != null);
        cover(home, R.id.fragment_container, title).performClick();
        return follow(home, AboutBookActivity.class);
    }

    /** Waits for the open button's text, taps it, and confirms the dialog it opens. */
    public static void confirmOpen(ActivityController<SideMenuActivity> main, AboutBookActivity page, String label) throws Exception {
        TextView open = page.findViewById(R.id.about_book_open_text);
        waitFor(label, 30, () -> label.contentEquals(open.getText()));
        page.findViewById(R.id.about_book_open_icon).performClick();
        Intent dialog = shadowOf(page).getNextStartedActivity();
        assertEquals(ERDialogActivity.class.getName(), dialog.getComponent().getClassName());
        ERDialogActivity confirm = Robolectric.buildActivity(ERDialogActivity.class, dialog).setup().get();
        confirm.findViewById(R.id.er_dialog_positive_button).performClick();
        result(main, page, dialog, confirm);
    }

    /** The page closes with the profile tab as its answer, and the main screen shows it with the title under `list`. */
    public static void endsOnProfile(ActivityController<SideMenuActivity> main, AboutBookActivity page, int list, String title) throws Exception {
        waitFor("the page to close", 30, page::isFinishing);
        result(main, main.get(), page.getIntent(), page);
        waitFor(title + " on the profile", 30, () -> main.get().findViewById(list) != null
                && cover(main.get(), list, title) != null);
    }

    /** Lets the page of "Reader" or "Player" load and finish, answers its type check and answers its init script. */
    public static String initScript(WebView web, String object) throws Exception {
        String name = object.toLowerCase();
        ShadowWebView page = shadowOf(web);
        waitFor("the " + name + " page", 30, () -> page.getLastLoadedUrl() != null);
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().matches("file:///.*/" + name + "/index\\.htm"));
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        waitFor("the " + name + " check", 10, () -> ("typeof(" + object + ")").equals(page.getLastEvaluatedJavascript()));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"object\"");
        return page.getLastEvaluatedJavascript();
    }

    /** A finger's tap on the view: down and up at its middle. */
    public static void tap(View v) {
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the text view with the given id under the view. */
    public static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The text of the text view with the given id in the activity. */
    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first view, depth first from the given one, that the predicate accepts; null if none. */
    public static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    /** The first text view, depth first from the given view, showing exactly the text; null if none. */
    public static View withText(View view, String text) {
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    /**
     * Each BookList on screen as "title: book book ...": a book followed by its availability mark
     * if shown, an empty list by its shown empty text.
     */
    public static List<String> rows(View v, List<String> out, StringBuilder row) {
        if (v instanceof BookList && v.isShown()) {
            row = new StringBuilder(((TextView) v.findViewById(R.id.book_list_title)).getText()).append(":");
            out.add(null);
        } else if (v instanceof BookListItem) {
            row.append(' ').append(((TextView) v.findViewById(R.id.book_list_item_title)).getText());
            View mark = v.findViewById(R.id.book_list_item_availability);
            if (mark.isShown()) row.append(" [").append(mark.getContentDescription()).append(']');
        } else if (v.getId() == R.id.book_list_empty && v.isShown()) {
            row.append(' ').append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rows(((ViewGroup) v).getChildAt(i), out, row);
        if (v instanceof BookList && v.isShown()) out.set(out.lastIndexOf(null), row.toString());
        return out;
    }

    /** Waits until the rows on screen pass the check; a failure names the rows shown. */
    public static void waitRows(Activity a, List<String> want, Predicate<List<String>> check) throws InterruptedException {
        View root = a.getWindow().getDecorView();
        try {
            waitFor("rows " + want, 30, () -> check.test(rows(root, new ArrayList<>(), null)));
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", shown: " + rows(root, new ArrayList<>(), null));
        }
    }
}
