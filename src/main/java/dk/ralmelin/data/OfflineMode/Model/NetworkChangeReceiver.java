/*
 * Broadcast receiver that pushes unsent audio and reading states to the server when connectivity
 * comes back. Static flags record whether the last broadcast found the device offline. They are
 * shared by every receiver instance in the process.
 */
package dk.ralmelin.data.OfflineMode.Model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import dk.ralmelin.data.OfflineMode.ERAudioStateManager;
import dk.ralmelin.data.OfflineMode.ERReadingStateManager;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;

public class NetworkChangeReceiver extends BroadcastReceiver {

    private static final String TAG = "NetworkChangeReceiver";

    /**
     * Starts true, but the first-run block overwrites it before it is read.
     */
    private static boolean mWasOffline = true;
    private static boolean mFirstRun = true;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        boolean isNetworkConnected = NetworkHelper.isNetworkConnected(context);

        // First run: send dirty states if connected and record the current offline state
        if (mFirstRun) {
            // On the first broadcast, a connected device sends at once and is marked online, so
            // the transition check below does not send a second time.
            if (isNetworkConnected) {
                ERAudioStateManager.getInstance(context).sendDirtyStateToServer();
                ERReadingStateManager.getInstance(context).sendDirtyStateToServer();

                mWasOffline = false;
            } else {
                mWasOffline = true;
            }

            mFirstRun = false;
        }

        // Sends only on an offline-to-online change: repeated online broadcasts do nothing, and
        // going offline only records the state.
        if (mWasOffline && isNetworkConnected) {
            ERAudioStateManager.getInstance(context).sendDirtyStateToServer();
            ERReadingStateManager.getInstance(context).sendDirtyStateToServer();

            mWasOffline = false;
        } else if (!mWasOffline && !isNetworkConnected) {
            mWasOffline = true;
        }
    }
}
