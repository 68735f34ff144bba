package dk.ralmelin;

import static dk.ralmelin.BookChosenTest.logIn;
import static dk.ralmelin.BookChosenTest.open;
import static dk.ralmelin.BookChosenTest.tap;
import static dk.ralmelin.DownloadTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dk.ralmelin.views.PlayerActivity;
import dk.ralmelin.views.ProfilePage.BookChosenActivity;

/** Issue 9, job 4: listen to an audiobook loan, streamed or downloaded; the listening state reaches the server. */
@RunWith(AppTestRunner.class)
public class PlayerTest {

    @org.junit.Before
    public void fresh() throws Exception {
        BookChosenTest.freshOfflineSingletons();
    }

    @Test
    public void streamedLoanInitialisesPlayerWithOrder() throws Exception {
        BookChosenActivity chosen = open(logIn("Aarhus", "0101901234", "1234"), "Mørke vande", "LYDBOG", false);
        tap(chosen.findViewById(R.id.book_chosen_read_online));
        PlayerActivity player = AppStart.follow(chosen, PlayerActivity.class);
        assertEquals("Mørke vande", ((TextView) player.findViewById(R.id.player_booktitle)).getText().toString());
        String init = initScript(player);
        assertTrue(init, Pattern.compile("Player.init\\(\\{ orderId: 'IO\\d+', key: 'netlydbog-service-key', progressURL: "
                + "'player://persist\\?order=IO\\d+&isbn=9788765000015&data=', streamServer: 'https://audio.api.streaming.pubhub.dk/' \\}\\)").matcher(init).matches());
    }

    @Test
    public void downloadedLoanPlaysItsPartsAndSendsTheListeningState() throws Exception {
        BookChosenActivity chosen = open(logIn("Aarhus", "0101901234", "1234"), "Mørke vande", "LYDBOG", false);
        while (shadowOf(chosen).getNextStartedActivityForResult() != null) { }  // the profile's start of this page
        tap(chosen.findViewById(R.id.book_chosen_download_borrow));
        answer(chosen, R.string.book_chosen_warning_title);
        AppStart.waitFor("the size dialog", 30, () -> shadowOf(chosen).peekNextStartedActivityForResult() != null);
        answer(chosen, 0);
        View offline = chosen.findViewById(R.id.book_chosen_image_offline_icon);
        AppStart.waitFor("the download", 30, () -> offline.getVisibility() == View.VISIBLE);

        tap(chosen.findViewById(R.id.book_chosen_read_online));
        ActivityController<PlayerActivity> c = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(chosen).getNextStartedActivity()).setup();
        String init = initScript(c.get());
        Matcher m = Pattern.compile("Player.init\\(\\{ orderId: '(IO\\d+)', metadata: \\{ title: 'Mørke vande', artist: 'Karen Holm ', duration: \\d+ \\}, "
                + "tracks: (\\[.*\\]), state: \\{\"nightmode\":false,\"position\":0\\}, progressURL: 'player://persist\\?order=IO\\d+&isbn=9788765000015&data=', key: 'netlydbog-service-key' \\}\\);").matcher(init);
        assertTrue(init, m.matches());
        String tracks = m.group(2);
        assertEquals(tracks, 3, tracks.split("\"isDownloaded\":true").length - 1);
        assertTrue(tracks, tracks.contains("\"src\":\"file:///") && tracks.contains(".mp3\""));

        // The page reports where the listener is; leaving the player sends it to the server.
        WebView web = c.get().findViewById(R.id.player_webview);
        shadowOf(web).getWebViewClient().onLoadResource(web, "player://persist?order=" + m.group(1)
                + "&isbn=9788765000015&data=%7B%22nightmode%22%3Afalse%2C%22position%22%3A42%7D");
        c.pause();
        String order = m.group(1);
        AppStart.waitFor("the state on the server", 20, () -> state(order).contains("\"position\":42"));
    }

    private static String state(String order) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL("https://audio.api.streaming.pubhub.dk/v1/states/" + order).openConnection();
            c.setRequestProperty("x-service-key", "netlydbog-service-key");
            try (InputStream in = c.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Lets the player page load and finish, answers its "typeof(Player)" and answers the init script run. */
    private static String initScript(Activity player) throws Exception {
        WebView web = player.findViewById(R.id.player_webview);
        ShadowWebView page = shadowOf(web);
        AppStart.waitFor("the player page", 30, () -> page.getLastLoadedUrl() != null);
        assertTrue(page.getLastLoadedUrl(), page.getLastLoadedUrl().matches("file:///.*/player/index\\.htm"));
        page.getWebViewClient().onPageFinished(web, page.getLastLoadedUrl());
        AppStart.waitFor("the player check", 10, () -> "typeof(Player)".equals(page.getLastEvaluatedJavascript()));
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("\"object\"");
        return page.getLastEvaluatedJavascript();
    }
}
