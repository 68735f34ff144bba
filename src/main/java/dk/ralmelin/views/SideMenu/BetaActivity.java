/*
 * Switches the player and the reader together between beta and release through
 * ralmeLinConfiguration, driven by the buttons on this screen. beta and release apply their choice
 * and then finish the activity, while cancel finishes it and leaves both settings as they are.
 */
package dk.ralmelin.views.SideMenu;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import dk.ralmelin.R;
import dk.ralmelin.data.ERPublizonJSUpdater;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.helper.ralmeLinConfiguration;

public class BetaActivity extends Activity {

    public static final String TAG = "BetaActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_beta);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    public void beta(View view) {
        setBeta(true);
        finish();
    }

    public void cancel(View view) {
        finish();
    }

    public void release(View view) {
        setBeta(false);
        finish();
    }

    public void setBeta(boolean beta) {
        ralmeLinApplication application = (ralmeLinApplication) getApplication();

        // Only a system whose flag actually changes has its updater refreshed, with true passed to
        // updateUpdater. Choosing the current mode again therefore triggers no update. Player and
        // reader are checked separately, so a mixed state becomes uniform.
        if (ralmeLinConfiguration.isPlayerInBeta() != beta) {
            ralmeLinConfiguration.setPlayerInBeta(beta);
            application.updateUpdater(ERPublizonJSUpdater.System.PLAYER, true);
        }

        if (ralmeLinConfiguration.isReaderInBeta() != beta) {
            ralmeLinConfiguration.setReaderInBeta(beta);
            application.updateUpdater(ERPublizonJSUpdater.System.READER, true);
        }
    }
}
