/*
 * Robolectric tests of offline downloads: an e-book loan is queued, cancelled, downloaded and
 * deleted from its chosen-book page, and an audiobook loan is downloaded after its size dialog.
 * Each step taps a control, answers the dialog it opens through AppStart.answer, and then checks
 * the status text, the percentage and offline icons, and the files under EROfflineStorage's
 * folders. The offline singletons are reset before every test so that no test sees another's
 * downloads.
 */
package dk.ralmelin;

import static dk.ralmelin.AppStart.answer;
import static dk.ralmelin.AppStart.logIn;
import static dk.ralmelin.AppStart.open;
import static dk.ralmelin.AppStart.tap;
import static dk.ralmelin.AppStart.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import dk.ralmelin.data.ObjectModel.ERPublizonLoan;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.OfflineMode.EROfflineDownloader;
import dk.ralmelin.data.OfflineMode.EROfflineStorage;
import dk.ralmelin.views.ProfilePage.BookChosenActivity;

/** Download a loan for offline use, cancel it, delete it again. */
@RunWith(AppTestRunner.class)
public class DownloadTest {

    /**
     * Runs before each test so the offline downloader and storage start empty.
     */
    @org.junit.Before
    public void fresh() throws Exception {
        AppStart.freshOfflineSingletons();
    }

    @Test
    public void ebookIsCancelledDownloadedAndDeleted() throws Exception {
        BookChosenActivity chosen = open(logIn("Aarhus", "0101901234", "1234"), "Mørke vande", "E-BOG", false);
        View remove = chosen.findViewById(R.id.book_chosen_remove_button);
        TextView status = chosen.findViewById(R.id.book_chosen_statusText);
        TextView percent = chosen.findViewById(R.id.book_chosen_percentage_indicator);
        tap(chosen.findViewById(R.id.book_chosen_download_borrow));
        answer(chosen, R.string.book_chosen_warning_title);       // Robolectric's network is mobile data
        // Right after the warning is accepted the download is only queued, and the percentage
        // already shows.
        assertEquals(chosen.getString(R.string.downloading_queued), status.getText().toString());
        assertEquals(View.VISIBLE, percent.getVisibility());
        remove.performClick();
        answer(chosen, R.string.book_chosen_cancel_download_title);
        // Cancelling hides the percentage at once, but the download work may still be running.
        assertEquals(View.INVISIBLE, percent.getVisibility());
        // The condition only becomes true once two seconds of wall time have passed, giving the
        // cancelled download time to end before the next start.
        long settled = System.currentTimeMillis() + 2000;
        AppStart.waitFor("the cancelled download to end", 10, () -> System.currentTimeMillis() > settled);

        tap(chosen.findViewById(R.id.book_chosen_download_borrow));
        answer(chosen, R.string.book_chosen_warning_title);
        View offline = chosen.findViewById(R.id.book_chosen_image_offline_icon);
        // The download ends when the offline icon shows; the status then offers removal and the
        // read button reads from the device.
        AppStart.waitFor("the download", 30, () -> offline.getVisibility() == View.VISIBLE);
        assertEquals(chosen.getString(R.string.downloading_remove), status.getText().toString());
        assertEquals(chosen.getString(R.string.book_chosen_read), text(chosen, R.id.book_chosen_read_online_text_view));
        // An e-book is stored in a folder named by its ISBN under the ralmelin path, with its
        // files kept under a .spkgi suffix.
        File book = new File(EROfflineStorage.getInstance(chosen).getRalmelinAbsolutePath(), "9788711000014");
        assertTrue(new File(book, "metadata.xml.spkgi").isFile());
        assertTrue(new File(book, "ch2.xhtml.spkgi").isFile());

        remove.performClick();
        answer(chosen, R.string.book_chosen_delete_local_title);
        // Deleting removes the whole folder and the page goes back to reading online.
        assertFalse(book.exists());
        assertEquals(View.INVISIBLE, offline.getVisibility());
        assertEquals(chosen.getString(R.string.book_chosen_read_online), text(chosen, R.id.book_chosen_read_online_text_view));
    }

    /**
     * A loan built without an order number must make start() return false and report "No orderId"
     * through the listener's failed callback.
     */
    @Test
    public void loanWithoutOrderNumberFailsItsDownload() {
        ERPublizonLoan loan = new ERPublizonLoan("9788711000014", "RO1", null, "", 0, 0, "Mørke vande", new String[0], null, "", null, ERPublizonResource.Source.RALMELIN);
        // A one-element array lets the anonymous listener store the message where the test can
        // read it.
        String[] failed = new String[1];
        assertFalse(EROfflineDownloader.downloaderForEbookOrder(loan, null, RuntimeEnvironment.getApplication(), new EROfflineDownloader.EROfflineDownloaderListener() {
            public void progress(int i) { }
            public void finished(String bookId) { }
            public void failed(String message) { failed[0] = message; }
        }).start());
        assertEquals("No orderId", failed[0]);
    }

    @Test
    public void audiobookShowsSizeAndDownloadsItsParts() throws Exception {
        BookChosenActivity chosen = open(logIn("Aarhus", "0101901234", "1234"), "Mørke vande", "LYDBOG", false);
        // Drains the started-for-result queue, so that the next entry the test waits for is the
        // size dialog and not the profile's own start of this page.
        while (shadowOf(chosen).getNextStartedActivityForResult() != null) { }  // the profile's start of this page
        tap(chosen.findViewById(R.id.book_chosen_download_borrow));
        answer(chosen, R.string.book_chosen_warning_title);
        AppStart.waitFor("the size dialog", 30, () -> shadowOf(chosen).peekNextStartedActivityForResult() != null);
        Intent size = shadowOf(chosen).peekNextStartedActivityForResult().intent;
        // The expected size is 80 times the configured megabytes-per-second factor, truncated to
        // an int; the body is also passed as the assertion message so a mismatch shows the full
        // text.
        assertTrue(size.getStringExtra("dk.melnetix.eroelen.ERDialog.BODYarg"), size.getStringExtra("dk.melnetix.eroelen.ERDialog.BODYarg")
                .startsWith("Denne bog fylder ca. " + (int) (80 * dk.ralmelin.helper.ralmeLinConfiguration.getEbookMbPerSecond()) + " MB"));
        answer(chosen, 0);
        View offline = chosen.findViewById(R.id.book_chosen_image_offline_icon);
        AppStart.waitFor("the download", 30, () -> offline.getVisibility() == View.VISIBLE);
        assertEquals(chosen.getString(R.string.book_chosen_listen), text(chosen, R.id.book_chosen_read_online_text_view));
        // Audiobook parts are stored under the netlydbog path in a folder named by the audiobook's
        // ISBN, and three non-empty .mp3 files are expected there.
        File[] parts = new File(EROfflineStorage.getInstance(chosen).getNetlydbogAbsolutePath(), "9788765000015").listFiles();
        assertEquals(3, parts.length);
        for (File part : parts) assertTrue(part.getName(), part.getName().endsWith(".mp3") && part.length() > 0);
    }
}
