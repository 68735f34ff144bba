/*
 * Tests starting the app without a network in Robolectric, after each test resets the offline
 * singletons. A test either cuts the network or writes truncated stored files, then creates the
 * data source and starts the main screen. Cutting the network does two things: it passes a stub
 * setting that marks every server host as down, and it clears the active network in the shadow
 * ConnectivityManager. So both the app's connectivity check and any request it still sends fail.
 * The checks cover the splash's offline message, stored news, loans and a downloaded audiobook
 * still working, and cut-off stored JSON not stopping the start.
 */
package dk.ralmelin;

import static dk.ralmelin.AppStart.open;
import static dk.ralmelin.AppStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Files;
import java.nio.file.Paths;

import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.OfflineMode.EROfflineStorage;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.views.PlayerActivity;
import dk.ralmelin.views.ProfilePage.BookChosenActivity;

/** Starting without a network. */
@RunWith(AppTestRunner.class)
public class OfflineStartTest {

    @Before
    public void fresh() throws Exception {
        // Runs before each test so that nothing an earlier test left in memory carries over into
        // this one.
        AppStart.freshOfflineSingletons();
    }

    @Test
    public void withNothingStoredTheSplashSaysOffline() throws Exception {
        noNetwork();
        Activity splash = AppStart.launch();
        TextView error = splash.findViewById(R.id.splash_error_text);
        // The error text only turns visible once the start has given up reaching the servers, so
        // the test waits for it rather than reading it at once.
        AppStart.waitFor("the splash error text", 60, () -> error.getVisibility() == View.VISIBLE);
        assertEquals(splash.getString(R.string.network_offline_mode), error.getText().toString());
    }

    @Test
    public void laterStartWithoutNetworkShowsStoredNewsLoansAndPlaysDownloadedAudiobook() throws Exception {
        // This first start runs with the network and leaves the audiobook's files and the loans
        // stored on the device.
        BookChosenActivity chosen = AppStart.downloadedAudiobook();

        // A later start without a network: what the app holds in memory is gone, what it stored is not.
        noNetwork();
        // Resetting the singletons and building the data source again from the application mimics
        // a new process, while the stored files stay on disk.
        AppStart.freshOfflineSingletons();
        ERPublizonDataSource.createInstance((ralmeLinApplication) RuntimeEnvironment.getApplication());
        // Empties the queue of activities started from the first start's book page, so none of
        // them is mistaken for one this start opens.
        while (shadowOf(chosen).getNextStartedActivity() != null) { }  // what the first start opened
        Activity main = AppStart.startMain();
        TextView news = main.findViewById(R.id.news_page_news_text);
        // The actual text is the assertion message, so a failure shows what the news page held
        // instead.
        assertTrue(news.getText().toString(), news.getText().toString().startsWith("Nye krimier i maj"));

        main.findViewById(R.id.profile_button).performClick();
        BookChosenActivity again = open(main, "Mørke vande", "LYDBOG", false);
        TextView listen = again.findViewById(R.id.book_chosen_read_online_text_view);
        // The button shows the listen label only once the loan's details have been loaded, and
        // tapping earlier would not start the player.
        AppStart.waitFor("the book", 30, () -> again.getString(R.string.book_chosen_listen).contentEquals(listen.getText()));
        tap(again.findViewById(R.id.book_chosen_read_online));
        PlayerActivity player = AppStart.follow(again, PlayerActivity.class);
        WebView web = player.findViewById(R.id.player_webview);
        ShadowWebView page = shadowOf(web);
        AppStart.waitFor("the player page", 30, () -> page.getLastLoadedUrl() != null);
        // A Robolectric WebView loads no page, so the test reports the finished load itself; that
        // is what makes the player ask whether Player exists.
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        AppStart.waitFor("the player check", 10, () -> "typeof(Player)".equals(page.getLastEvaluatedJavascript()));
        // Answers the typeof check with a JSON-encoded string, as a real page would, after which
        // the player evaluates its init script.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"object\"");
        String init = page.getLastEvaluatedJavascript();
        // Counting by split: three markers cut the script into four pieces, so the piece count
        // minus one gives 3 downloaded parts.
        assertEquals(init, 3, init.split("\"isDownloaded\":true").length - 1);
    }

    @Test
    public void cutShortStoredLoansAndListeningStatesDoNotStopTheStart() throws Exception {
        ralmeLinApplication app = (ralmeLinApplication) RuntimeEnvironment.getApplication();
        // Gives the folders the app reads its stored loans and listening states from.
        EROfflineStorage storage = EROfflineStorage.getInstance(app);
        // As an interrupted write leaves them.
        Files.writeString(Paths.get(storage.getOfflineAbsolutePath(), app.getString(R.string.data_source_regular_loans_file_name) + ".json"), "{\"9788711000014\":{\"mIsbn\":");
        // A listening-state file in the audiobook folder, cut off in the same way; its name is
        // used as it stands.
        Files.writeString(Paths.get(storage.getNetlydbogAbsolutePath(), "90h8u245tg0h78u9g24590-8q3r2kj-0m892qxcd7"), "{\"IO1\":{");
        // The data source is created only after both broken files are in place, so the start meets
        // them.
        ERPublizonDataSource.createInstance(app);
        Activity main = AppStart.startMain();
        TextView news = main.findViewById(R.id.news_page_news_text);
        // Reaching the stored news shows the start carried on past both broken files.
        assertTrue(news.getText().toString(), news.getText().toString().startsWith("Nye krimier i maj"));
    }

    /** No network on the device, and the servers cannot be reached. */
    private static void noNetwork() throws Exception {
        // Each listed host, the API, image and streaming servers included, is marked as down for
        // the stub servers.
        AppStart.stubs("down=api.example,publish.example,ralmelin-be.example,offline.api.streaming.pubhub.dk,audio.api.streaming.pubhub.dk,images.example");
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how ConnectivityManager reports that the device has no
        // connection.
        shadowOf(cm).setActiveNetworkInfo(null);
    }
}
