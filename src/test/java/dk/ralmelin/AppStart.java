package dk.ralmelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Starts the app as Android does: the manifest's launcher intent names the first activity, and the
 * main looper is run while the app's background calls come back.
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
}
