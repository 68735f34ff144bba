/*
 * Keeps two downloadable script bundles on disk up to date, one for the reader and one for the
 * player. For the chosen bundle, update builds the version-check URL, uses a busy flag to block a
 * second run, and starts a PublizonUpdater unless the last check was less than a day ago. The task
 * asks the server for the newest version and downloads and unpacks the zip when that version
 * differs. It then unpacks bundled images beside it and records the time, version and beta state
 * in shared preferences; onPostExecute broadcasts UPDATE and clears the busy flag.
 */
package dk.ralmelin.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.util.Log;

import dk.ralmelin.helper.ralmeLinConfiguration;
import dk.melnetix.lib.jsonrpc.processing.ManagedAsyncTask;
import dk.melnetix.lib.utils.FileManager;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public class ERPublizonJSUpdater {

    /**
     * Selects which bundle, preference keys and zip file name each operation uses.
     */
    public enum System {READER, PLAYER}

    public static final String PREFERENCES_FILE = "ERPublizonJSUpdater";
    /**
     * Local broadcast action sent after every finished update task, whether or not anything was
     * downloaded.
     */
    public static final String UPDATE = ERPublizonJSUpdater.class.getSimpleName() + "Update";

    private ralmeLinApplication mApplication;
    private static final String TAG = ERPublizonJSUpdater.class.toString();
    private static final String JSUpdateUrl = "https://offline.api.streaming.pubhub.dk/v2/patch/?platform=android&platformVersion=${VERSION}&applicationid=YOUR_APPLICATION_ID&applicationVersion=${APPVERSION}&softwareProduct=${PRODUCT}";
    private static final String JSUpdateBetaUrl = "https://offline.api.streaming.pubhub.dk/v2/patch/?platform=android&platformVersion=${VERSION}&applicationid=YOUR_BETA_APPLICATION_ID&applicationVersion=${APPVERSION}&softwareProduct=${PRODUCT}";

    /**
     * Header carrying the service key, set only on the version-check request; the zip download is
     * sent without it.
     */
    private static final String JSUpdaterHeaderName = "x-service-key";
    private static final String JSUpdaterServiceKey = ralmeLinConfiguration.getNetlydbogKey();

    /**
     * One busy flag per bundle, set in update and cleared either there when no task starts or in
     * onPostExecute; while a flag is set, further update calls for that bundle return at once.
     */
    private boolean mUpdatingReader = false;
    private boolean mUpdatingPlayer = false;

    public ERPublizonJSUpdater(ralmeLinApplication application) {
        mApplication = application;
    }

    /**
     * When forced, or when the configured beta state differs from the one last saved, update
     * starts a task with no known version, so the bundle is downloaded whatever the server
     * reports. Otherwise it passes the stored version, and the task downloads only when the
     * server's version differs.
     */
    public synchronized void update(System system, boolean force) {
        String product;
        boolean useBeta;
        String updateUrl;
        if(system == System.PLAYER) {
            if(mUpdatingPlayer)
                return;
            mUpdatingPlayer = true;
            product  = "jsplayer";
            useBeta = ralmeLinConfiguration.isPlayerInBeta();
            updateUrl = useBeta ? JSUpdateBetaUrl : JSUpdateUrl;
        } else {
            if(mUpdatingReader)
                return;
            mUpdatingReader = true;
            product = "jsreader";
            updateUrl = ralmeLinConfiguration.isReaderInBeta() ? JSUpdateBetaUrl : JSUpdateUrl;
            useBeta = ralmeLinConfiguration.isReaderInBeta();
        }
        String url = makeUrl(((ralmeLinConfiguration)ralmeLinConfiguration.getInstance()).getPlatformVersion(), ralmeLinConfiguration.getAppVersion(), product, updateUrl);
        // Example: the reader was last saved with beta off and the configuration now says beta on,
        // so useBeta is true and isInBeta is false, which starts a fresh download from the beta
        // URL.
        if(force || useBeta != isInBeta(system)) {
            new PublizonUpdater(system).execute(url, null);
        } else {
            // The stored time defaults to -1, so a bundle that was never updated always passes the
            // one-day check.
            long lastUpdated = getLastUpdated(system);
            // Check for updates at most once a day
            if (new Date().getTime() > lastUpdated + DateUtils.DAY_IN_MILLIS) {
                new PublizonUpdater(system).execute(url, getLastVersion(system));
            } else if (system == System.PLAYER) {
                // No task starts in this branch, so the busy flag must be cleared here; otherwise
                // later updates for this bundle would be ignored.
                mUpdatingPlayer = false;
            } else {
                mUpdatingReader = false;
            }
        }
    }


    /**
     * Fills the three placeholders by plain text replacement, which works the same for the normal
     * and beta templates.
     */
    private String makeUrl(String platformVersion, String appVersion, String product, @NotNull String url) {
        return url
                .replace("${VERSION}", platformVersion)
                .replace("${APPVERSION}", appVersion)
                .replace("${PRODUCT}", product);

    }
    /**
     * Called only after a download and unpack, so the timestamp marks the last real update and the
     * beta flag records which channel it came from, for the comparison in update.
     */
    private void saveLastUpdated(@NotNull System system, String version) {
        SharedPreferences preferences = mApplication.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        switch (system) {
            case PLAYER:
                editor.putLong("last_player_update", new Date().getTime());
                editor.putString("last_player_version", version);
                editor.putBoolean("hasPlayerBeta", ralmeLinConfiguration.isPlayerInBeta());
                break;
            case READER:
                editor.putLong("last_reader_update", new Date().getTime());
                editor.putString("last_reader_version", version);
                editor.putBoolean("hasReaderBeta", ralmeLinConfiguration.isReaderInBeta());
                break;
        }
        editor.apply();
    }

    /**
     * Defaults to false, so a bundle that was never saved counts as non-beta.
     */
    private boolean isInBeta(System system) {
        SharedPreferences preferences = mApplication.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        return preferences.getBoolean(system == System.PLAYER ? "hasPlayerBeta" : "hasReaderBeta", false);
    }

    private long getLastUpdated(@NotNull System system) {
        SharedPreferences preferences = mApplication.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        long result = -1;
        switch (system) {
            case PLAYER:
                result = preferences.getLong("last_player_update", -1);
                break;
            case READER:
                result = preferences.getLong("last_reader_update", -1);
                break;
        }
        return result;
    }

    /**
     * Returns null when no version was saved, which makes the task skip its version comparison and
     * download.
     */
    private String getLastVersion(@NotNull System system) {
        SharedPreferences preferences = mApplication.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String result = null;
        switch (system) {
            case PLAYER:
                result = preferences.getString("last_player_version", null);
                break;
            case READER:
                result = preferences.getString("last_reader_version", null);
                break;
        }
        return result;
    }

    private class PublizonUpdater extends ManagedAsyncTask<String, Void, Void> {

        private String mFileName;
        private String mPath;
        private String mVersion;
        private System mSystem;

        public PublizonUpdater(System system) {
            // The zip is written to and unpacked in the app's files directory, under the name
            // /reader.zip or /player.zip.
            mPath = FileManager.getAbsoluteFilesPath(mApplication.getApplicationContext());
            mFileName = system == System.READER ? "/reader.zip" : "/player.zip";
            mSystem = system;
        }

        @Override
        protected Void doInBackground(String... params) {
            String url = params[0];
            // version is null on forced updates; when it matches the server's version nothing is
            // downloaded and saveLastUpdated is not reached, so the stored time stays unchanged.
            String version = params[1];
            try {
                String loadData = checkForUpdates(url);
                // A failed check request gives null, which ends the task without saving anything.
                if (loadData == null) return null;
                JSONObject jsonObject = new JSONObject(loadData);

                // The response must contain uri and version strings; a missing key throws
                // JSONException, which is logged and ends the task.
                String downloadUrl = jsonObject.getString("uri");
                mVersion = jsonObject.getString("version");
                if (version != null && version.equals(mVersion)) {
                    return null;
                }

                if (!downloadZip(downloadUrl)) return null;

                FileManager.unpackZip(mPath + mFileName, mPath);
                // The bundled images go into the folder named after the zip: /reader.zip becomes
                // mPath followed by /reader/.
                FileManager.unpackZipFromAssets("files/melnetix-images.zip", mPath + mFileName.replace(".zip", "/"), mApplication.getAssets());

                saveLastUpdated(mSystem, mVersion);

            } catch (JSONException e) {
                Log.e(TAG, "JSONException " + e.getMessage());
            }
            return null;
        }

        private boolean downloadZip(String urlString) {
            URL url;
            HttpURLConnection urlConnection = null;
            try {
                url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                // Copies the whole response body in 1024-byte chunks, writing over any existing
                // zip of the same name.
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                OutputStream out = new FileOutputStream(mPath + mFileName);
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1)
                    out.write(buffer, 0, bytesRead);
                out.close();
                in.close();
                return true;
            } catch (IOException e) {
                Log.e(TAG, "Exception downloading " + urlString + " - " + e.toString());
                return false;
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }

        }

        @Nullable
        private String checkForUpdates(String urlString) {
            URL url;
            HttpURLConnection urlConnection = null;
            String loadData = null;
            try {
                url = new URL(urlString);
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestProperty(JSUpdaterHeaderName, JSUpdaterServiceKey);

                BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());

                loadData = FileManager.readStream(in);
            } catch (IOException e) {
                Log.e(TAG, "Exception updating " + urlString + " - " + e.toString());
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return loadData;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Runs after every task, including ones that stopped early, so a receiver of UPDATE
            // cannot assume new files exist.
            LocalBroadcastManager.getInstance(mApplication).sendBroadcast(new Intent(UPDATE));
            if(mSystem == System.PLAYER) {
                mUpdatingPlayer = false;
            } else {
                mUpdatingReader = false;
            }
        }
    }
}
