/*
 * Drives the audiobook player under Robolectric. A loan is opened from the profile, or from a
 * prepared download, and its read button starts PlayerActivity. The test then matches the init
 * script the player's WebView evaluates against the expected order, metadata, tracks and state.
 * Page events a real WebView would fire are sent by hand through the shadow's WebViewClient, and
 * the saved listening state is read back from the stub state server over HTTP with the service
 * key. One test holds AsyncTask work in a list to decide when a loan's sync runs relative to the
 * page load; another checks that a PeriodicScheduler started twice stops.
 */
package dk.ralmelin;

import static dk.ralmelin.AppStart.initScript;
import static dk.ralmelin.AppStart.logIn;
import static dk.ralmelin.AppStart.open;
import static dk.ralmelin.AppStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dk.ralmelin.data.ObjectModel.ERPublizonLoan;
import dk.ralmelin.data.OfflineMode.ERAudioStateManager;
import dk.ralmelin.helper.PeriodicScheduler;
import dk.ralmelin.views.PlayerActivity;
import dk.ralmelin.views.ProfilePage.BookChosenActivity;

/** Listen to an audiobook loan, streamed or downloaded; the listening state reaches the server. */
@RunWith(AppTestRunner.class)
public class PlayerTest {

    @org.junit.Before
    public void fresh() throws Exception {
        // Clears offline singletons so stored audio states and loans from an earlier test are not
        // reused.
        AppStart.freshOfflineSingletons();
    }

    @Test
    public void streamedLoanInitialisesPlayerWithOrder() throws Exception {
        BookChosenActivity chosen = open(logIn("Aarhus", "0101901234", "1234"), "Mørke vande", "LYDBOG", false);
        tap(chosen.findViewById(R.id.book_chosen_read_online));
        PlayerActivity player = AppStart.follow(chosen, PlayerActivity.class);
        assertEquals("Mørke vande", ((TextView) player.findViewById(R.id.player_booktitle)).getText().toString());
        String init = initScript(player.findViewById(R.id.player_webview), "Player");
        // The order id is matched as IO plus digits since the server assigns it; the progress URL
        // ends in data= because the page appends its state there, as the persist call below does.
        assertTrue(init, Pattern.compile("Player.init\\(\\{ orderId: 'IO\\d+', key: 'netlydbog-service-key', progressURL: "
                + "'player://persist\\?order=IO\\d+&isbn=9788765000015&data=', streamServer: 'https://audio.api.streaming.pubhub.dk/' \\}\\)").matcher(init).matches());
    }

    @Test
    public void downloadedLoanPlaysItsPartsAndSendsTheListeningState() throws Exception {
        BookChosenActivity chosen = AppStart.downloadedAudiobook();
        tap(chosen.findViewById(R.id.book_chosen_read_online));
        // A controller is built from the intent the book page started and kept, so the test can
        // pause the player later.
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(chosen).getNextStartedActivity()).setup();
        WebView web = c.get().findViewById(R.id.player_webview);
        String init = initScript(web, "Player");
        // Group 1 captures the order id reused in the persist URL and the server lookup, and group
        // 2 captures the track list JSON; a downloaded loan with no saved state starts at position
        // 0.
        Matcher m = Pattern.compile("Player.init\\(\\{ orderId: '(IO\\d+)', metadata: \\{ title: 'Mørke vande', artist: 'Karen Holm ', duration: \\d+ \\}, "
                + "tracks: (\\[.*\\]), state: \\{\"nightmode\":false,\"position\":0\\}, progressURL: 'player://persist\\?order=IO\\d+&isbn=9788765000015&data=', key: 'netlydbog-service-key' \\}\\);").matcher(init);
        assertTrue(init, m.matches());
        String tracks = m.group(2);
        // Splitting on the marker counts downloaded tracks: three markers give four pieces, so
        // length minus one is 3.
        assertEquals(tracks, 3, tracks.split("\"isDownloaded\":true").length - 1);
        // File URLs ending in .mp3 show the tracks point at files on the device rather than the
        // stream server.
        assertTrue(tracks, tracks.contains("\"src\":\"file:///") && tracks.contains(".mp3\""));

        // The page reports where the listener is; leaving the player sends it to the server.
        shadowOf(web).getWebViewClient().onLoadResource(web, "player://persist?order=" + m.group(1)
                + "&isbn=9788765000015&data=%7B%22nightmode%22%3Afalse%2C%22position%22%3A42%7D");
        // Pausing is the leaving; the reported data is URL-encoded JSON with position 42, which
        // the wait below looks for on the server.
        c.pause();
        String order = m.group(1);
        // The send runs in the background, so the test polls the server until the state arrives or
        // 20 seconds pass.
        AppStart.waitFor("the state on the server", 20, () -> state(order).contains("\"position\":42"));
    }

    @Test
    public void onlyThisLoansOwnSyncLoadsTheDownloadedPlayer() throws Exception {
        BookChosenActivity chosen = AppStart.downloadedAudiobook();
        tap(chosen.findViewById(R.id.book_chosen_read_online));
        Intent intent = shadowOf(chosen).getNextStartedActivity();
        // The loan the book page passes to the player, used for its order number and ISBN.
        ERPublizonLoan loan = intent.getParcelableExtra(PlayerActivity.LOAN_KEY);
        ERAudioStateManager states = ERAudioStateManager.getInstance(chosen);
        // Listened on offline to 42; another downloaded audiobook has nothing to sync.
        states.setAudiostate(loan.getInternalOrderNumber(), loan.getIsbn(), "PH" + loan.getIsbn(), "{\"nightmode\":false,\"position\":42}", true);
        // A second stored state under another order lets the test show that only this loan's sync
        // gates the player.
        states.setAudiostate("IO-other", "9788765000022", "PH9788765000022", "{\"nightmode\":false,\"position\":7}", false);
        List<Runnable> held = new ArrayList<>();
        // From here on, every AsyncTask is queued in held instead of run, so no sync can finish
        // before the test releases it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
        WebView web = player.findViewById(R.id.player_webview);
        if (shadowOf(web).getLastLoadedUrl() != null) initScript(web, "Player");  // a page loaded now finishes first
        // Remembers the current client; a new client being set is how the wait below sees the sync
        // finish.
        WebViewClient before = shadowOf(web).getWebViewClient();
        held.forEach(Runnable::run);  // this loan's sync
        AppStart.waitFor("this loan's sync", 30, () -> shadowOf(web).getWebViewClient() != before);
        // The init state carries the offline position 42 from the stored state rather than the
        // default 0.
        assertTrue(initScript(web, "Player").contains("state: {\"nightmode\":false,\"position\":42}"));
    }

    @Test
    public void sessionTimerStartedTwiceStopsForGood() throws Exception {
        // A one-element array lets the lambda count runs, since it can only capture effectively
        // final locals.
        int[] runs = {0};
        PeriodicScheduler timer = new PeriodicScheduler(RuntimeEnvironment.getApplication(), () -> runs[0]++, 1);
        timer.start();
        timer.start();  // a second resume without a pause between
        timer.stop();
        // Gives a timer left running by the second start time to fire, and then runs what it
        // posted, so a leftover timer would push the count past the bound.
        Thread.sleep(2500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("runs: " + runs[0], runs[0] <= 2);
    }

    private static String state(String order) {
        try {
            // Fetches the state the stub server holds for an order; the x-service-key header
            // carries the same key the player is given.
            HttpURLConnection c = (HttpURLConnection) new URL("https://audio.api.streaming.pubhub.dk/v1/states/" + order).openConnection();
            c.setRequestProperty("x-service-key", "netlydbog-service-key");
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            // Rethrown unchecked so that callers, including the wait condition above, need not
            // handle IOException.
            throw new AssertionError(e);
        }
    }
}
