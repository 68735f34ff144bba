/*
 * Launches the app from its launcher intent in native graphics mode and waits until the splash
 * either starts the main screen or shows its error text. It then draws the resulting screen into
 * target/start.png. The splash is drawn when its error is visible; otherwise the followed main
 * activity is drawn.
 */
package dk.ralmelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import dk.ralmelin.views.SideMenu.SideMenuActivity;

/**
 * The start command (README): launches the app from the manifest's launcher intent, follows the
 * splash to the main screen and writes a PNG of what the screen shows.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Activity splash = AppStart.launch();
        View error = splash.findViewById(R.id.splash_error_text);
        AppStart.waitFor("the main screen or the splash's error text", 120,
                () -> shadowOf(splash).peekNextStartedActivity() != null || error.getVisibility() == View.VISIBLE);
        Activity shown = error.getVisibility() == View.VISIBLE
                ? splash : AppStart.follow(splash, SideMenuActivity.class);
        // Three more seconds of wall-clock time let late content arrive before drawing. The 10
        // passed to waitFor only bounds that wait.
        long settled = System.currentTimeMillis() + 3000;
        AppStart.waitFor("the screen to settle", 10, () -> System.currentTimeMillis() > settled);

        View screen = shown.getWindow().getDecorView();
        // The bitmap takes the laid-out size of the decor view. An unmeasured view would give a
        // width of 0, which createBitmap rejects.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start.png").getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("The app shows " + shown.getClass().getSimpleName() + "; its screen is in " + png);
    }
}
