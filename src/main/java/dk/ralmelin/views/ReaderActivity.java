/*
 * Shows an e-book in a full-screen WebView running a local reader page from the app's files, in
 * one of three modes: sample, offline package or online loan. onCreate restores the loan, product
 * and sample flag, closes the activity when a loan or the reader page is missing, and configures
 * the WebView. It then loads the page at once, waits for a reading-state sync callback, or checks
 * the session periodically before loading. When the page finishes, ReaderClient builds a
 * Reader.init script for the mode and waits for the page's Reader object before running it. URLs
 * starting with "reader" are handed to ERUrlScheme, and loan pruning stays paused from onCreate
 * until onDestroy.
 */
package dk.ralmelin.views;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonSimpleResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ERPublizonJSUpdater;
import dk.ralmelin.data.ObjectModel.ERPublizonLoan;
import dk.ralmelin.data.ObjectModel.ERPublizonProduct;
import dk.ralmelin.data.OfflineMode.EROfflineStorage;
import dk.ralmelin.data.OfflineMode.ERReadingStateManager;
import dk.ralmelin.data.OfflineMode.ERStateSynchronizer;
import dk.ralmelin.data.OfflineMode.ERUrlScheme;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.helper.PeriodicScheduler;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.utils.FileManager;

/**
 * Activitity for the reader.
 *
 */
public class ReaderActivity extends Activity implements ERStateSynchronizer.ERStateSynchronizerListener {

    static final String TAG = ReaderActivity.class.toString();

    /**
     * Bundle keys under which the launching intent passes the loan, product and sample flag;
     * onSaveInstanceState stores the same values under the same keys.
     */
    public static final String LOAN_KEY = "dk.melnetix.ralmelin.loan";
    public static final String PRODUCT_KEY = "dk.melnetix.ralmelin.product";
    public static final String SAMPLE_KEY = "dk.melnetix.ralmelin.sample";
    public static final String RETAILORDER_KEY = "dk.melnetix.ralmelin.retailorder";
    public static final String ISBN_KEY = "dk.melnetix.ralmelin.isbn";
    WebView mWebView;
    private ERPublizonProduct mProduct;
    private ERPublizonLoan mLoan;
    /**
     * Set by the first onPageFinished, so the init script is built and run at most once per
     * activity instance; later page loads skip it.
     */
    private boolean mReaderLoaded = false;
    private boolean mSample = false;
    /**
     * Created only in the online branch of onCreate; onPause and onResume test the same condition
     * before touching it.
     */
    private PeriodicScheduler mScheduler;
    /**
     * True when an offline package for the product's ISBN is available; selects the offline branch
     * in onCreate, the init script and onPause.
     */
    private boolean mHasOffline;
    /**
     * Set only in the offline branch and passed to the page as packageBasePath.
     */
    private String mPackageBasePath;
    /**
     * Keeps repeated successful session checks from reloading the reader page; only the first
     * success loads it.
     */
    boolean mWebViewLoaded = false;

    /**
     * Stays empty except for an online loan, where it holds the session-check URL with the
     * retailer order number filled in.
     */
    private String mSessionKeyUrl = "";

    /**
     * Saves the three values that onCreate reads back, so a recreated activity opens in the same
     * mode with the same loan and product.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(LOAN_KEY, mLoan);
        outState.putParcelable(PRODUCT_KEY, mProduct);
        outState.putBoolean(SAMPLE_KEY, mSample);

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ralmeLinApplication app = (ralmeLinApplication)getApplication();

        app.pausePruneLoan(); // Whilst in the reader, don't prune loans

        // Set full screen
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Clearing the force-not-fullscreen flag lets the fullscreen flag added above take effect.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        setContentView(R.layout.activity_reader);

        Bundle activityState;
        // Saved state takes precedence over the intent extras; on the first launch
        // savedInstanceState is null, so the extras are used.
        if (savedInstanceState != null) {
            activityState = savedInstanceState;
        } else {
            activityState = getIntent().getExtras();
        }

        // With neither bundle, mLoan stays null and mSample false, so the check below closes the
        // activity.
        if (activityState != null) {
            mLoan = activityState.getParcelable(LOAN_KEY);
            mProduct = activityState.getParcelable(PRODUCT_KEY);
            mSample = activityState.getBoolean(SAMPLE_KEY);
        }

        // A null product is only logged; mHasOffline then stays false.
        if (mProduct == null) {
            Log.e(TAG, "Product was null");
        }

        // Without a loan the online and offline branches below have nothing to open, so the
        // activity closes; the URL handlers and sync callbacks read mProduct.
        if (!mSample && mLoan == null) {
            Log.e(TAG, "Not sampling and loan is null!");
            ralmeLinApplication.toast("Lånet indlæses, vent venligst", Toast.LENGTH_SHORT);
            finish();
            return;
        }

        // The reader page must exist in the app files. When online, the READER updater is asked to
        // fetch a new copy and the user is told to retry; in both cases the activity closes.
        if (!FileManager.fileExistsAtRelativePath("reader/index.htm", this)) {
            if (NetworkHelper.isNetworkConnected(this)) {
                ralmeLinApplication.toast("Boglæseren kunne ikke findes, der hentes en ny. Prøv igen om 30 sek.", Toast.LENGTH_LONG);
                ((ralmeLinApplication) getApplication()).updateUpdater(ERPublizonJSUpdater.System.READER, true);
            } else {
                ralmeLinApplication.toast("Boglæseren kunne ikke findes. Forbind til internettet for at hente en ny læser.", Toast.LENGTH_LONG);
            }
            finish();
            return;
        }

        mHasOffline = false;
        if (mProduct != null) {
            mHasOffline = EROfflineStorage.getInstance(this).isEBookPackageAvailableOffline(mProduct.getIsbn());
        }

        mWebView = (WebView) findViewById(R.id.reader_webview);

        // Accept third-party cookies on Android >= LOLLIPOP.
        CookieSyncManager.createInstance(mWebView.getContext());
        // setAcceptThirdPartyCookies exists only from API 21.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true);
        }

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.setWebViewClient(new ReaderClient(mWebView));
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
        mWebView.setWebChromeClient(new WebChromeClient());

        // The session URL is needed only for an online loan. The production flag picks the host,
        // and the placeholder is replaced with the loan's order number; for example, order "123"
        // yields "...retailerordernumber=123".
        if(!mHasOffline && !mSample) {
            String sessionKeyUrl = AppConfiguration.getInstance().getProductionMode() ?
                    "https://backend.example/v5/checkauth.php?client=ralmelin&retailerordernumber=${RETAILORDERID}" :
                    "https://backend-staging.example/v5/checkauth.php?client=ralmelin&retailerordernumber=${RETAILORDERID}";
            sessionKeyUrl = sessionKeyUrl.replace("${RETAILORDERID}", mLoan.getRetailerOrderNumber());
            mSessionKeyUrl = sessionKeyUrl;
        }

        if(mSample) {
            // A sample needs the network; offline, only a toast is shown and no page is loaded.
            if (NetworkHelper.isNetworkConnected(this)) {
                mWebView.loadUrl("file://" + FileManager.getAbsoluteFilesPath(getApplicationContext()) + "reader/index.htm");
            } else {
                ralmeLinApplication.fancyToast(this, "Du skal være online for at prøve bøger.");
            }
        } else if (mHasOffline) {
            mPackageBasePath = "file://" + EROfflineStorage.getInstance(this).getOpenAbsolutePath();

            if (NetworkHelper.isNetworkConnected(this)) {
                // Passing this activity as the listener routes the sync outcome to failed or
                // finishedWithData, which load the page in the deferred case below.
                ERReadingStateManager.getInstance(this).sendDirtyStateToServer(this);
                // Without a pending reading state, load the reader now; otherwise the
                // ERStateSynchronizerListener callback loads the start page
                if (ERReadingStateManager.getInstance(this).getReadingStateForCVO(mLoan.getInternalOrderNumber()) == null) {
                    mWebView.loadUrl("file://" + FileManager.getAbsoluteFilesPath(getApplicationContext()) + "reader/index.htm");
                }
            } else {
                // Without a network the stored local reading state is used as is, so the page
                // loads immediately.
                mWebView.loadUrl("file://" + FileManager.getAbsoluteFilesPath(getApplicationContext()) + "reader/index.htm");
            }
        } else {
            // Periodically verify the session; the reader is loaded once it is valid
            Runnable toRun = () -> app.verifySession(new ERPublizonSimpleResultListener() {
                @Override
                public void success() {
                    // Only the first successful check loads the page; later checks only keep the
                    // session verified.
                    if(!mWebViewLoaded) {
                        mWebView.loadUrl("file://" + FileManager.getAbsoluteFilesPath(getApplicationContext()) + "reader/index.htm");
                        mWebViewLoaded = true;
                    }
                }

                @Override
                public void error(int errorCode, String message) {
                    Log.w(TAG, "Error " + errorCode + " checking authentification: " + message);
                    if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, message) == null) {
                        ralmeLinApplication.toast(errorCode + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                    }
                }
            });

            // Runs the session check with a period of 1140 as PeriodicScheduler interprets it;
            // onResume starts it and onPause stops it.
            mScheduler = new PeriodicScheduler(app, toRun, 1140);
        }
    }

    /**
     * The scheduler test matches the condition under which onCreate created it. In offline mode
     * the decrypted files are removed whenever the activity leaves the foreground, and dirty state
     * is sent without a listener.
     */
    @Override
    protected void onPause() {
        if (!mSample && !mHasOffline)
            mScheduler.stop();

        if (mHasOffline) {
            EROfflineStorage.getInstance(getApplicationContext()).removeDecryptedFiles();
            ERReadingStateManager.getInstance(this).sendDirtyStateToServer();
        }

        super.onPause();
    }

    /**
     * Restarts the session checks every time the activity returns to the foreground; the first
     * call follows onCreate and begins them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!mSample && !mHasOffline) {
            mScheduler.start();
        }
    }

    /**
     * Routes the page's "reader" URLs to ERUrlScheme and, once the page has loaded, initialises
     * the page's Reader with mode-specific options.
     */
    private class ReaderClient extends WebViewClient {

        private WebView mClientWebView;
        /**
         * Built in onPageFinished and read later by Delay, possibly after several deferred
         * retries.
         */
        private String mInitScript;

        public ReaderClient(WebView webView) {
            this.mClientWebView = webView;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Navigations to "reader" URLs go to ERUrlScheme with the product's ph id and ISBN;
            // returning true keeps the WebView from navigating itself.
            if (url.startsWith("reader")) {
                ERUrlScheme.getInstance(getApplicationContext()).handleRequest(
                        mClientWebView, url, mProduct.getPhId(), mProduct.getIsbn());
                return true;
            } else {
                return false;
            }
        }

        @Override
        public void onLoadResource(WebView view, String url) {
            // Resource loads with the same prefix also reach the handler; all others take the
            // default path.
            if (url.startsWith("reader")) {
                ERUrlScheme.getInstance(getApplicationContext()).handleRequest(
                        mClientWebView, url, mProduct.getPhId(), mProduct.getIsbn());
            } else {
                super.onLoadResource(view, url);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mReaderLoaded)
                return;

            mReaderLoaded = true;

            // Now init the reader:
            if (mSample) {
                // Sample:
                mInitScript = "Reader.init({" +
                              " isbn: '" + mProduct.getIsbn() + "'," +
                              " offlineMode: false" +
                              " });";
            } else if (!mHasOffline) {
                // Without a loan no init script is run, and since mReaderLoaded is already true,
                // later page loads do not retry.
                if (mLoan == null) {
                    Log.e(TAG, "Online loan null.");
                    return;
                }
                mInitScript = "Reader.init({ " +
                              "orderId: '" + mLoan.getRetailerOrderNumber() + "', " +
                              "sessionKeyUrl: '" + mSessionKeyUrl + "', " +
                              "offlineMode: false, " +
                              " });";
            } else {
                if (mLoan == null) {
                    Log.e(TAG, "Offline loan null.");
                    return;
                }
                mInitScript = "Reader.init({ " +
                        "orderId: '" + mLoan.getRetailerOrderNumber() + "'," +
                        " offlineMode: true, packageBasePath: '" + mPackageBasePath + "' });";
            }

            // Poll until the Reader script is available, then run the init script.
            new Delay().run();
        }

        /**
         * Waits for the page's Reader object before running mInitScript. From KitKat,
         * evaluateJavascript returns a JSON-encoded result, so an object shows up as "\"object\""
         * with quotes; anything else reposts this check after 200 ms, repeating until Reader
         * exists. Older versions wait a fixed 1000 ms and run the script once through a
         * javascript: URL.
         */
        private class Delay implements Runnable {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    mClientWebView.evaluateJavascript("typeof(Reader)", s -> {
                        if (s.equals("\"object\"")) {
                            mClientWebView.evaluateJavascript(mInitScript, null);
                        } else {
                            new Handler().postDelayed(new Delay(), 200);
                        }
                    });
                } else {
                    new Handler().postDelayed(() -> mClientWebView.loadUrl("javascript:" + mInitScript), 1000);
                }
            }
        }
    }

    /**
     * Lets the state manager record the failure first; the reader is opened only when the failed
     * sync belongs to this activity's book, and the WebView is touched on the UI thread.
     */
    @Override
    public void failed(String isbn, String internalOrderId, String phid, String error) {
        ERReadingStateManager.getInstance(this).failed(isbn, internalOrderId, phid, error);

        // Did it fail for this loan?
        if (phid.equals(mProduct.getPhId())) {
            runOnUiThread(() -> {
                ralmeLinApplication.toast("Kunne ikke synkronisere bogens tilstand", Toast.LENGTH_LONG);
                // Start reader using original reading state:
                mWebView.loadUrl("file://" + FileManager.getAbsoluteFilesPath(getApplicationContext()) + "reader/index.htm");
            });
        }
    }

    /**
     * The state manager stores the synced data before the page is loaded, and only a sync for this
     * activity's book triggers the load.
     */
    @Override
    public void finishedWithData(String isbn, String internalOrderNumber, String phId, String dataString) {
        ERReadingStateManager.getInstance(this).finishedWithData(isbn, internalOrderNumber, phId, dataString);

        // Is it for this loan?
        if (phId.equals(mProduct.getPhId())) {
            runOnUiThread(() -> mWebView.loadUrl("file://" + FileManager.getAbsoluteFilesPath(getApplicationContext()) + "reader/index.htm"));
        }
    }

    /**
     * Resumes the pruning paused in onCreate; this also runs when onCreate finished early, since
     * pausing happens before those checks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        ralmeLinApplication app = (ralmeLinApplication)getApplication();
        app.resumePruneLoan();
    }
}
