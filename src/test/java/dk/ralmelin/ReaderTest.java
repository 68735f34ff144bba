/*
 * Checks opening e-book loans in ReaderActivity. The online path matches the init script for the
 * order and session-key URL, then calls that URL with the log-in's cookie to see the server accept
 * the session. The offline path borrows a download through the confirmation dialog and expects the
 * package base path to be the storage's open folder. Other tests cover removing a decrypted file
 * by its path, sending a bookmark note with Danish letters through ERStateSynchronizer, and a
 * reader started without a loan finishing at once. Each test starts from reset offline singletons.
 */
package dk.ralmelin;

import static dk.ralmelin.AppStart.initScript;
import static dk.ralmelin.AppStart.logIn;
import static dk.ralmelin.AppStart.open;
import static dk.ralmelin.AppStart.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.OfflineMode.EROfflineStorage;
import dk.ralmelin.data.OfflineMode.ERStateSynchronizer;
import dk.ralmelin.views.ERDialogActivity;
import dk.ralmelin.views.ProfilePage.BookChosenActivity;
import dk.ralmelin.views.ReaderActivity;

/** Read an e-book loan in the reader page of the fetched reader bundle. */
@RunWith(AppTestRunner.class)
public class ReaderTest {

    @org.junit.Before
    public void fresh() throws Exception {
        AppStart.freshOfflineSingletons();
    }

    @Test
    public void onlineLoanOpensReaderWithOrderAndSessionCheck() throws Exception {
        BookChosenActivity chosen = open(logIn("Aarhus", "0101901234", "1234"), "Sommeren på Fanø", "E-BOG", false);
        tap(chosen.findViewById(R.id.book_chosen_read_online));
        ReaderActivity reader = AppStart.follow(chosen, ReaderActivity.class);
        String init = initScript(reader.findViewById(R.id.reader_webview), "Reader");
        // Group 1 is the order id and group 2 the session key URL the page would call.
        Matcher m = Pattern.compile("orderId: '(RO\\d+)', sessionKeyUrl: '([^']+)', offlineMode: false").matcher(init);
        assertTrue(init, m.find());
        // The page asks the session key URL with the app's session (the log-in's cookie).
        HttpURLConnection c = (HttpURLConnection) new URL(m.group(2)).openConnection();
        // The cookie the log-in stored for the API host is sent, as the page's own request would
        // carry it.
        c.setRequestProperty("Cookie", CookieManager.getInstance().getCookie("https://api.example/v5/rpc.php"));
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            String auth = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            // The answer ties the session to this order and the book's ISBN.
            assertTrue(auth, auth.contains("\"authenticated\":true") && auth.contains("\"retailerordernumber\":\"" + m.group(1) + "\"")
                    && auth.contains("\"isbn\":\"9788711000021\""));
        }
    }

    @Test
    public void decryptedFileIsRemovedByThePathItWasWrittenTo() throws Exception {
        EROfflineStorage storage = EROfflineStorage.getInstance(RuntimeEnvironment.getApplication());
        // The file name is appended straight to the open path string, and that same string is
        // passed for removal.
        File decrypted = new File(storage.getOpenAbsolutePath() + "metadata.xml");
        assertTrue(decrypted.createNewFile());
        assertTrue(storage.removeDecryptedFile(storage.getOpenAbsolutePath() + "metadata.xml"));
        assertFalse(decrypted.exists());
    }

    @Test
    public void bookmarkNoteReachesTheServerWithItsLetters() throws Exception {
        logIn("Aarhus", "0101901234", "1234");
        // The order number comes from the loaded regular loans, so the test waits for this ISBN to
        // appear.
        AppStart.waitFor("the loans", 30, () -> ERPublizonDataSource.getInstance().getRegularLoans().containsKey("9788711000014"));
        String order = ERPublizonDataSource.getInstance().getRegularLoans().get("9788711000014").getInternalOrderNumber();
        String[] answer = new String[1];
        new ERStateSynchronizer("9788711000014", "", order, new ERStateSynchronizer.ERStateSynchronizerListener() {
            // Either callback fills the answer; a failure is marked with a prefix so the assertion
            // message shows it.
            public void failed(String isbn, String cvo, String phid, String result) { answer[0] = "failed: " + result; }
            public void finishedWithData(String isbn, String cvo, String phid, String data) { answer[0] = data; }
        }).synchronizeEbookStateWithServer("[{\"id\":\"m1\",\"type\":\"bookmark\",\"message\":\"Blåbær på færgen\"}]");
        // The server call runs in the background; the wait ends when either callback has fired.
        AppStart.waitFor("the server's answer", 20, () -> answer[0] != null);
        // The note's letters æ and å must come back from the server unchanged.
        assertTrue(answer[0], answer[0].contains("\"message\":\"Blåbær på færgen\""));
    }

    @Test
    public void downloadedLoanOpensOfflineReaderWithItsOrder() throws Exception {
        BookChosenActivity chosen = open(logIn("Aarhus", "0101901234", "1234"), "Mørke vande", "E-BOG", false);
        tap(chosen.findViewById(R.id.book_chosen_download_borrow));
        // The borrow asks for confirmation in a dialog started for a result, so the test reads
        // that request.
        Intent dialog = shadowOf(chosen).getNextStartedActivityForResult().intent;
        assertEquals(ERDialogActivity.class.getName(), dialog.getComponent().getClassName());
        // RESULT_OK with an empty intent confirms the dialog, which starts the download.
        shadowOf(chosen).receiveResult(dialog, Activity.RESULT_OK, new Intent());
        View offline = chosen.findViewById(R.id.book_chosen_image_offline_icon);
        // The offline icon turning visible marks the download as finished.
        AppStart.waitFor("the download", 30, () -> offline.getVisibility() == View.VISIBLE);
        tap(chosen.findViewById(R.id.book_chosen_read_online));
        ReaderActivity reader = AppStart.follow(chosen, ReaderActivity.class);
        String init = initScript(reader.findViewById(R.id.reader_webview), "Reader");
        String open = "file://" + EROfflineStorage.getInstance(reader).getOpenAbsolutePath();
        assertTrue(init, Pattern.compile("orderId: 'RO\\d+', offlineMode: true, packageBasePath: '").matcher(init).find());
        // The base path must be exactly the open folder as a file URL, ending the script.
        assertTrue(init, init.endsWith("packageBasePath: '" + open + "' });"));
        // The page's requests (reader://book/indexes, ...) need the package's files decrypted with the
        // key the code hides: with none derived, ERUrlScheme cannot answer them.
    }

    @Test
    public void readerOpenedWithoutLoanCloses() throws Exception {
        Activity main = AppStart.startMain();
        // The reader bundle must be on disk first, so the missing loan is the only reason left for
        // the reader to close.
        AppStart.waitFor("the reader bundle", 30, () -> dk.melnetix.lib.utils.FileManager.fileExistsAtRelativePath("reader/index.htm", main));
        // Only create runs; the reader is expected to finish during it.
        ReaderActivity reader = org.robolectric.Robolectric.buildActivity(ReaderActivity.class, new Intent(main, ReaderActivity.class)).create().get();
        assertTrue(reader.isFinishing());
    }
}
