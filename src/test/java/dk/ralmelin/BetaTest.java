/*
 * Drives the hidden beta screen from the main screen and checks what happens to the reader and
 * player bundles and their side-menu labels. Each test starts the app, reaches the beta screen
 * through choose, and then waits on the main looper for bundle files, labels or update broadcasts
 * to change. The tests cover three cases: a switch to beta and back, a beta fetch the server
 * cannot serve, and a beta choice made after the stored versions were cleared and the bundle host
 * was reported down through the stubs.
 */
package dk.ralmelin;

import static dk.ralmelin.AppStart.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import dk.melnetix.lib.utils.FileManager;
import dk.ralmelin.data.ERPublizonJSUpdater;
import dk.ralmelin.views.SideMenu.BackstageActivity;
import dk.ralmelin.views.SideMenu.BetaActivity;

/** The hidden beta menu switches the reader and player bundles. */
@RunWith(AppTestRunner.class)
public class BetaTest {

    @Test
    public void betaAndReleaseChoicesFetchTheirBundles() throws Exception {
        Activity main = AppStart.startMain();
        TextView reader = main.findViewById(R.id.side_menu_reader);
        TextView player = main.findViewById(R.id.side_menu_player);
        File page = new File(FileManager.getAbsoluteFilesPath(main), "reader/index.htm");
        // The trailing dot matters: "Version 1.0.0." does not match "Version 1.0.0-beta.", because
        // a dash follows "1.0.0" there, so this only passes once the released page is installed.
        AppStart.waitFor("the released reader", 30, () -> read(page).contains("Version 1.0.0."));
        // While the released bundles are in use, the version labels stay hidden.
        assertEquals(View.GONE, reader.getVisibility());

        choose(main, "Brug beta-versioner");
        // The wait covers both the beta download and the label refresh, and both labels must
        // change before the checks below run.
        AppStart.waitFor("the beta labels", 30, () -> "Læser: 1.0.0-beta".equals(reader.getText().toString())
                && "Afspiller: 1.0.0-beta".equals(player.getText().toString()));
        assertEquals(View.VISIBLE, reader.getVisibility());
        assertEquals(View.VISIBLE, player.getVisibility());
        // The index file on disk is replaced too, not only the label text.
        assertTrue(read(page).contains("Version 1.0.0-beta."));
        assertTrue(read(new File(FileManager.getAbsoluteFilesPath(main), "player/index.htm")).contains("Version 1.0.0-beta."));

        choose(main, "Brug udgivne versioner");
        // Choosing released versions again must put the released page back and hide both labels.
        AppStart.waitFor("the released reader again", 30, () -> read(page).contains("Version 1.0.0."));
        assertEquals(View.GONE, reader.getVisibility());
        assertEquals(View.GONE, player.getVisibility());
    }

    @Test
    public void failedBundleDownloadKeepsTheInstalledVersion() throws Exception {
        // A one-element array lets the anonymous receiver bump a count that the lambdas below can
        // read.
        int[] updates = {0};
        // The receiver is registered before startMain, so the broadcasts sent during start-up are
        // counted.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updates[0]++;
            }
        }, new IntentFilter(ERPublizonJSUpdater.UPDATE));
        Activity main = AppStart.startMain();
        // Waiting for exactly two broadcasts fixes the count before the version is changed, so the
        // beta step below can be measured from it.
        AppStart.waitFor("the start's two updates", 30, () -> updates[0] == 2);
        AppStart.stubs("set=readerVersion:2.0~x");   // a bundle the server does not have
        choose(main, "Brug beta-versioner");
        // The beta choice sends two more broadcasts, making four, even though the reader download
        // fails.
        AppStart.waitFor("the two beta updates", 30, () -> updates[0] == 4);
        // The label keeps the installed released version, not the version set on the stubs.
        assertEquals("Læser: 1.0.0", ((TextView) main.findViewById(R.id.side_menu_reader)).getText().toString());
    }

    @Test
    public void betaChosenWithoutAStoredVersionShowsNone() throws Exception {
        Activity main = AppStart.startMain();
        // The updater stores the last installed versions under last_reader_version and
        // last_player_version in this preferences file.
        SharedPreferences versions = main.getSharedPreferences("ERPublizonJSUpdater", Context.MODE_PRIVATE);
        // The wait lets start-up finish writing both keys, so the clear below is not overwritten
        // by a late write.
        AppStart.waitFor("the start's bundles", 30, () -> versions.contains("last_reader_version") && versions.contains("last_player_version"));
        // As on a fresh install whose first updates failed: no version stored, the server still away.
        versions.edit().clear().commit();
        AppStart.stubs("down=offline.api.streaming.pubhub.dk");
        choose(main, "Brug beta-versioner");
        // With no version stored and no fetch possible, each label shows only its prefix followed
        // by an empty version.
        AppStart.waitFor("the beta labels", 30, () -> "Læser: ".equals(AppStart.text(main, R.id.side_menu_reader))
                && "Afspiller: ".equals(AppStart.text(main, R.id.side_menu_player)));
        choose(main, "Brug udgivne versioner");
    }

    /** Five quick taps on the version label, the passcode, then the given choice on the beta screen. */
    private static void choose(Activity main, String choice) {
        // The fifth click on the version label opens the backstage screen.
        View version = main.findViewById(R.id.side_menu_version_textview);
        for (int i = 0; i < 5; i++) {
            version.performClick();
            // SystemClock.sleep moves Robolectric's clock on, spacing the taps 100 ms apart.
            SystemClock.sleep(100);
        }
        // follow fails unless the backstage screen is the activity that was started last.
        BackstageActivity backstage = AppStart.follow(main, BackstageActivity.class);
        ((EditText) backstage.findViewById(R.id.backstage_edit_text)).setText("davinci");
        // The log-in button is found by its shown text, not by an id.
        withText(backstage.getWindow().getDecorView(), "Log ind").performClick();
        BetaActivity beta = AppStart.follow(backstage, BetaActivity.class);
        withText(beta.getWindow().getDecorView(), choice).performClick();
        // The beta screen finishes itself once a choice is tapped, so this shows the choice was
        // taken.
        assertTrue(beta.isFinishing());
    }

    /**
     * A missing file reads as "", so the waits keep polling instead of failing, and an IOException
     * becomes a test failure.
     */
    private static String read(File f) {
        try {
            return f.isFile() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
