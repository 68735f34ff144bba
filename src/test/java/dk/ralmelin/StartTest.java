/*
 * Checks the first start from the launcher. With every host down, the splash shows its
 * no-connection error and retries on a tap; with the stubs answering, the main screen shows the
 * news.
 */
package dk.ralmelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import dk.ralmelin.views.SplashActivity;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void launcherStartsSplashWhichOffersRetryWithoutServer() throws Exception {
        // All hosts the start contacts are marked down before launch, so no request can succeed.
        AppStart.stubs("down=api.example,publish.example,ralmelin-be.example,offline.api.streaming.pubhub.dk");
        Activity splash = AppStart.launch();
        assertTrue(splash instanceof SplashActivity);

        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = app.getSharedPreferences(
                app.getString(R.string.configuration_preferences), Context.MODE_PRIVATE);
        // Right after launch, the image service base URL from resources is already stored in the
        // configuration preferences.
        assertEquals(app.getString(R.string.images_web_service_base_url),
                prefs.getString(app.getString(R.string.prefs_images_web_service_base_url), null));

        TextView error = splash.findViewById(R.id.splash_error_text);
        AppStart.waitFor("the splash error text", 60, () -> error.getVisibility() == View.VISIBLE);
        assertEquals(app.getString(R.string.network_error_no_connection), error.getText().toString());

        error.performClick();
        // Right after the tap, the error is hidden and the progress bar is shown, until the retry
        // fails and the error returns.
        assertEquals(View.INVISIBLE, error.getVisibility());
        assertEquals(View.VISIBLE, splash.findViewById(R.id.splash_progress_bar).getVisibility());
        AppStart.waitFor("the error text after the retry", 60, () -> error.getVisibility() == View.VISIBLE);
    }

    @Test
    public void launcherOpensMainScreenWithNewsFromStubs() throws Exception {
        Activity main = AppStart.startMain();

        TextView news = main.findViewById(R.id.news_page_news_text);
        // The news is matched by its start only, with the full text as the failure message.
        assertTrue(news.getText().toString(), news.getText().toString().startsWith("Nye krimier i maj"));
    }
}
