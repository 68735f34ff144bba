/*
 * Plays an audiobook loan, or a sample of a product, in a WebView that loads a locally stored HTML
 * player and starts it with an injected Player.init script. onCreate checks that the player file
 * exists and reads the loan, product and sample flag. It then picks between a streaming setup and
 * an offline setup, where the offline setup uses downloaded tracks and a saved listening state. In
 * offline mode with a network, loading waits for the ERStateSynchronizer callbacks, so the player
 * starts from the synced state. In streaming mode, a PeriodicScheduler re-verifies the session
 * while the activity is resumed. PlayerClient builds the init script once the page has finished
 * and runs it as soon as the page's Player object exists.
 */
package dk.ralmelin.views;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import dk.ralmelin.R;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ERPublizonJSUpdater;
import dk.ralmelin.data.ObjectModel.ERPublizonLoan;
import dk.ralmelin.data.ObjectModel.ERPublizonProduct;
import dk.ralmelin.data.Delegates.ERPublizonSimpleResultListener;
import dk.ralmelin.data.OfflineMode.ERAudioStateManager;
import dk.ralmelin.data.OfflineMode.EROfflineStorage;
import dk.ralmelin.data.OfflineMode.ERStateSynchronizer;
import dk.ralmelin.data.OfflineMode.ERUrlScheme;
import dk.ralmelin.data.OfflineMode.Model.ERAudioState;
import dk.ralmelin.data.OfflineMode.Model.EROfflineAudioPart;
import dk.ralmelin.data.OfflineMode.Model.EROfflineAudioPlaylist;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.helper.PeriodicScheduler;
import dk.ralmelin.helper.TextUtil;
import dk.ralmelin.helper.ralmeLinConfiguration;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;
import dk.melnetix.lib.utils.FileManager;
import dk.melnetix.lib.utils.ImageUrlUtils;

import java.net.MalformedURLException;

public class PlayerActivity extends Activity implements ERStateSynchronizer.ERStateSynchronizerListener {
    static final String TAG = PlayerActivity.class.toString();

    public static final String LOAN_KEY = "dk.melnetix.ralmelin.loan";
    public static final String PRODUCT_KEY = "dk.melnetix.ralmelin.product";
    public static final String SAMPLE_KEY = "dk.melnetix.ralmelin.sample";

    private ERPublizonLoan mLoan;
    private ERPublizonProduct mProduct;
    /**
     * Saved listening position for offline playback, or null. It is read in onCreate and replaced
     * by finishedWithData, and it is serialized into the init script.
     */
    private ERAudioState.EPubAudioState mState;
    private PeriodicScheduler mScheduler;

    /**
     * Fixed in onCreate. It decides between streaming and offline for the scheduler, for onPause
     * and for the init script.
     */
    private boolean mUsingOfflinePlayer = false;
    /**
     * Set by the first onPageFinished, so the init script is built and injected only once even if
     * the page reports finished again.
     */
    private boolean mPlayerLoaded = false;
    private boolean mSample = false;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Stores the same three values that onCreate reads back, so a recreated activity comes
        // back to the same loan.
        outState.putParcelable(LOAN_KEY, mLoan);
        outState.putParcelable(PRODUCT_KEY, mProduct);
        outState.putBoolean(SAMPLE_KEY, mSample);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final ralmeLinApplication app = (ralmeLinApplication)getApplication();
        // Paired with resumePruneLoan in onDestroy. onDestroy also runs after each early finish()
        // below, so the pair stays balanced.
        app.pausePruneLoan();

        // The success branch does nothing. On error, the data source's toast is shown, or a
        // generic message with the code if makeErrorToast returns null.
        Runnable run = () -> app.verifySession(new ERPublizonSimpleResultListener() {
            @Override
            public void success() {

            }

            @Override
            public void error(int errorCode, String errorMessage) {
                Log.d(TAG, "Error " + errorCode + " verifying session: " + errorMessage);
                if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMessage) == null) {
                    ralmeLinApplication.toast(errorCode + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                }
            }
        });
        // The scheduler only runs between onResume and onPause, and only for streamed, non-sample
        // loans.
        mScheduler = new PeriodicScheduler(app, run, 19 * 60);

        // Set up full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // The orientation is locked from a resource boolean, so configurations can choose portrait
        // or landscape.
        if (getResources().getBoolean(R.bool.portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        setContentView(R.layout.activity_player);

        // Without the local player page nothing can play. With a network, a player update is
        // requested before finishing; without one, the user is only told to connect.
        if (!FileManager.fileExistsAtRelativePath("player/index.htm", this)) {
            if (NetworkHelper.isNetworkConnected(this)) {
                ralmeLinApplication.toast("Lydafspilleren kunne ikke findes, der hentes en ny. Prøv igen om 30 sek.", Toast.LENGTH_LONG);
                ((ralmeLinApplication)getApplication()).updateUpdater(ERPublizonJSUpdater.System.PLAYER, true);
            } else {
                ralmeLinApplication.toast("Lydafspilleren kunne ikke findes. Forbind til internettet for at hente en ny afspiller.", Toast.LENGTH_LONG);
            }
            finish();
            return;
        }

        final Bundle b;
        // A saved state wins over the intent extras, so a recreated activity keeps the loan it
        // showed rather than reading the launch intent again.
        if (savedInstanceState != null) b = savedInstanceState;
        else b = getIntent().getExtras();

        if ( b == null ) {
            Log.e(TAG, "Bundle null!");
            ralmeLinApplication.toast("Lånet indlæses. Prøv igen.", Toast.LENGTH_LONG);
            this.finish();
            return;
        }

        mLoan = b.getParcelable(LOAN_KEY);
        mProduct = b.getParcelable(PRODUCT_KEY);
        mSample = b.getBoolean(SAMPLE_KEY);

        // A sample needs only a product. A full loan needs both a loan and a product.
        if ( ((mLoan == null) && !mSample) || (mProduct == null) ) {
            Log.w(TAG, "Product or loan is null.");
            ralmeLinApplication.toast("Lånet indlæses. Prøv igen.", Toast.LENGTH_LONG);
            this.finish();
            return;
        }

        this.fillLayout();

        // Check if offline player is available
        mUsingOfflinePlayer = !mSample && (EROfflineStorage.getInstance(this).isPackageAvailableOffline(mProduct.getIsbn(), mLoan.getInternalOrderNumber()));

        // The !mSample check comes first and short-circuits, so mLoan, which may be null for
        // samples, is dereferenced only for real loans.
        if (mUsingOfflinePlayer) {
            mState = ERAudioStateManager.getInstance(this).getEpubAudioStateForCVO(mLoan.getInternalOrderNumber());

            // Send any data about the state to the server first
            if (NetworkHelper.isNetworkConnected(this)) {
                // This listener overload reports back through failed() or finishedWithData(). The
                // deferred loadPlayer below depends on those callbacks.
                ERAudioStateManager.getInstance(this).sendDirtyStateToServer(this);
            }
        }

        // Offline and connected: loading is deferred until failed() or finishedWithData() reports
        // the sync started above for this loan, so the player starts from the merged server
        // state. Offline without network, or without a local state to sync, loads at once with
        // the local mState.
        if ( !mUsingOfflinePlayer || !NetworkHelper.isNetworkConnected(this) || mState == null) {
            this.loadPlayer();
        }

        if ( getActionBar() != null ) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Streaming loans keep the session alive through the periodic check. Offline and sample
        // playback skip it.
        if (!mUsingOfflinePlayer && !mSample) mScheduler.start();
    }

    @Override
    protected void onPause() {
        if (mUsingOfflinePlayer) {
            // In offline mode the local state is pushed again on pause. This overload takes no
            // listener, so no callback reloads the player.
            ERAudioStateManager.getInstance(this).sendDirtyStateToServer();
        } else if (!mSample) {
            mScheduler.stop();
        }

        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The WebView is torn down before finishing, which also stops any audio it is playing.
        safeDestroyWebView();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, including the home-as-up arrow enabled in onCreate, closes the player.
        safeDestroyWebView();
        finish();
        return true;
    }

    /**
     * Fills the title, author and cover views from the product. It runs before the player loads,
     * so the header shows while the WebView is still hidden.
     */
    private void fillLayout() {
        final TextView player_booktitle = (TextView) this.findViewById(R.id.player_booktitle);
        final TextView player_bookauthor = (TextView) this.findViewById(R.id.player_bookauthor);
        final ImageView player_bookcover = (ImageView) this.findViewById(R.id.player_bookcover);

        player_booktitle.setTypeface(TextUtil.getOpenSans300());
        player_bookauthor.setTypeface(TextUtil.getOpenSansItalic());

        player_booktitle.setText(mProduct.getTitle());
        player_bookauthor.setText(mProduct.getAuthor());

        if (this.getCover() != null) {
            int height = this.getResources().getDimensionPixelSize(R.dimen.player_cover_image_height);
            int width = this.getResources().getDimensionPixelSize(R.dimen.player_cover_image_width);

            try {
                final String resizedUrl =  ImageUrlUtils.getResizedImageUrl(this.getCover(), width, height, "crop", this);
                // The cover is first taken only from Picasso's cache (NetworkPolicy.OFFLINE). If
                // that fails, onError loads the same resized URL again with network access
                // allowed.
                Picasso.with(this).load(resizedUrl).networkPolicy(NetworkPolicy.OFFLINE).into(player_bookcover, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {
                        Picasso.with(PlayerActivity.this).load(resizedUrl).into(player_bookcover);
                    }
                });
            } catch (MalformedURLException e) {
                // A malformed cover URL is only logged, and the cover view stays empty.
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Reveals and sets up the WebView, then loads the player page from the app's files directory.
     * Script injection happens later in PlayerClient.onPageFinished.
     */
    private void loadPlayer() {
        final ProgressBar progressbar = (ProgressBar) this.findViewById(R.id.player_progressbar);
        final WebView player_webview = (WebView) this.findViewById(R.id.player_webview);
        if (player_webview == null) {
            Log.e(TAG, "Unable to find web view");
            finish();
            return;
        }

        player_webview.setVisibility(View.VISIBLE);
        player_webview.getSettings().setJavaScriptEnabled(true);
        player_webview.setWebViewClient(new PlayerClient(player_webview));

        player_webview.getSettings().setAllowUniversalAccessFromFileURLs(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API 17, the page's script may start audio without a tap, so Player.init can
            // begin playback itself.
            player_webview.getSettings().setMediaPlaybackRequiresUserGesture(false);
        }

        final WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The spinner hides only at 100 percent, so it stays up if loading stalls.
                if(newProgress == 100) {
                    progressbar.setVisibility(View.INVISIBLE);
                }
            }
        };
        player_webview.setWebChromeClient(chromeClient);
        player_webview.loadUrl("file://" + FileManager.getAbsoluteFilesPath(this.getApplicationContext()) + "player/index.htm");
    }

    private String getTracksAsJson(EROfflineAudioPart[] tracks) {
        Gson gson = new GsonBuilder().create();

        // Gson serializes by the array's runtime class, which produces a JSON array of track
        // objects that goes straight into the init script.
        return gson.toJson(tracks, tracks.getClass());
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are doubled first, so the backslashes added before quotes are not doubled
        // again. For example, O'Brien becomes O\'Brien.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Cover source in priority order: the product's cover, then the loan thumbnail (skipped for
     * samples, where mLoan may be null), then the product thumbnail. Null when none is set.
     */
    @Nullable
    private String getCover() {
        if (mProduct.getCover() != null) {
            return mProduct.getCover();
        } else if (!mSample && mLoan.getThumbnailUrl() != null) {
            return mLoan.getThumbnailUrl().toString();
        } else if (mProduct.getThumbnailUrl() != null) {
            return mProduct.getThumbnailUrl().toString();
        }

        return null;
    }

    private void safeDestroyWebView() {
        WebView wv = (WebView) this.findViewById(R.id.player_webview);

        // The view is detached from its FrameLayout parent before destroy(). The cast assumes that
        // parent type in the layout.
        if (wv != null) {
            ((FrameLayout)wv.getParent()).removeView(wv);

            wv.destroy();
        }
    }

    @Override
    public void failed(String isbn, String cvo, String phid, final String reason) {
        // The state manager records the outcome before this activity decides whether to start
        // playing.
        ERAudioStateManager.getInstance(this).failed(isbn, cvo, phid, reason);

        // Callbacks come for every stored order; only this loan's loads the player.
        // "Not dirty" and "Empty response" mean there was nothing to sync. Other failures warn.
        if ( !( reason.equals(ERAudioStateManager.NOT_DIRTY) || reason.equals(ERStateSynchronizer.EMPTY_RESPONSE)) ) {
            if ( (cvo != null) && cvo.equals(mLoan.getInternalOrderNumber()) ) {
                ralmeLinApplication.toast("Kunne ikke synkronisere bogens tilstand", Toast.LENGTH_LONG);

                this.loadPlayer();
            }
        } else if ( (cvo != null) && cvo.equals(mLoan.getInternalOrderNumber()) ) {
            this.loadPlayer();
        }
    }

    @Override
    public void finishedWithData(String isbn, String cvo, String phid, String data) {
        // The manager stores the synced data first, so the getEpubAudioStateForCVO call below
        // reads the merged state.
        ERAudioStateManager.getInstance(this).finishedWithData(isbn, cvo, phid, data);

        // Callbacks may arrive for other orders; only this loan's result starts the player, from
        // the state the sync stored.
        if (cvo.equals(mLoan.getInternalOrderNumber())) {
            mState = ERAudioStateManager.getInstance(this).getEpubAudioStateForCVO(cvo);
            this.loadPlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ((ralmeLinApplication)getApplication()).resumePruneLoan();
    }

    /**
     * Handles the player page. Requests with the custom scheme are routed to local handling, and
     * the init script runs once the page is ready.
     */
    private class PlayerClient extends WebViewClient {
        /**
         * Built in onPageFinished and read later by Delay, which can run after several retries.
         */
        private String mInitScript;
        private WebView mWebView;

        public PlayerClient(WebView webView) {
            mWebView = webView;
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Player-scheme requests, such as the persist progress URL passed in the init script,
            // are handled by ERUrlScheme using the product's phId and ISBN.
            if (url.startsWith("player")) {
                ERUrlScheme.getInstance(getApplicationContext()).handleRequest(view, url, mProduct.getPhId(), mProduct.getIsbn());
            } else {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if ( mPlayerLoaded ) return;

            mPlayerLoaded = true;
            String progressURL;

            // Real loans get a persist URL carrying the order number and ISBN, ending in an empty
            // data parameter. Samples get an empty string, which their init script never uses.
            if (mSample) progressURL = "";
            else progressURL = "player://persist?order=" + mLoan.getInternalOrderNumber() + "&isbn=" + mLoan.getIsbn() + "&data=";

            // The streaming init uses a sample ISBN, or an order id, key and stream server. The
            // offline init adds metadata, the local track list, and the saved state when there is
            // one.
            if ( !mUsingOfflinePlayer ) {
                if (mSample) {
                    mInitScript = "Player.init({ isbn: '" + escapeJs(mProduct.getIsbn()) + "' });";
                } else {
                    mInitScript = "Player.init({ orderId: '" + escapeJs(mLoan.getInternalOrderNumber()) + "', key: '" + ralmeLinConfiguration.getNetlydbogKey() + "', progressURL: '" + escapeJs(progressURL) + "', streamServer: 'https://audio.api.streaming.pubhub.dk/' })";
                }
            } else {
                // Duration is inserted as a bare JavaScript number, while text values are quoted
                // and escaped.
                String metadata = "{ title: '" + escapeJs(mLoan.getTitle()) + "', artist: '" + escapeJs(mProduct.getAuthor()) + "', duration: " + mProduct.getDuration() + " }";
                EROfflineAudioPlaylist playlist = EROfflineAudioPlaylist.loadFromDisk(PlayerActivity.this, mLoan.getInternalOrderNumber());

                if (playlist == null) {
                    Log.d(TAG, "Unable to load playlist");
                    // With no playlist on disk, no init script is set and Delay is never started.
                    // mPlayerLoaded is already true, so this page load does not retry.
                    return;
                }

                String json = getTracksAsJson(playlist.tracks);

                if (mState == null) {
                    mInitScript = "Player.init({ orderId: '" + escapeJs(mLoan.getInternalOrderNumber()) + "', metadata: " + metadata + ", tracks: " + json + ", progressURL: '" + escapeJs(progressURL) + "', key: '" + ralmeLinConfiguration.getNetlydbogKey() + "' });";
                } else {
                    mInitScript = "Player.init({ orderId: '" + escapeJs(mLoan.getInternalOrderNumber()) + "', metadata: " + metadata + ", tracks: " + json + ", state: " + mState.toJson() + ", progressURL: '" + escapeJs(progressURL) + "', key: '" + ralmeLinConfiguration.getNetlydbogKey() + "' });";
                }
            }
            new Delay().run();
        }

        /**
         * Runs mInitScript once the page script has defined Player. Before API 19, it simply waits
         * a fixed delay.
         */
        private class Delay implements Runnable {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mWebView.evaluateJavascript("typeof(Player)", s -> {
                        // evaluateJavascript returns its result JSON-encoded, so typeof gives the
                        // quoted text "object". Until then, the check repeats every 200 ms.
                        if (s.equals("\"object\"")) {
                            mWebView.evaluateJavascript(mInitScript, null);
                        } else {
                            new Handler().postDelayed(new Delay(), 200);
                        }
                    });
                } else {
                    // Before API 19 there is no way to read a result back, so the script runs once
                    // after 1000 ms, whether or not Player exists by then.
                    new Handler().postDelayed(() -> mWebView.loadUrl("javascript:" + mInitScript), 1000);
                }
            }
        }
    }
}
