/*
 * Shows the page named by the LINKarg extra in a WebView, with a progress bar, and closes at once
 * when offline. Up, pausing, or pressing back on the first page all end in finish, which detaches
 * the WebView, clears its history and cache, and loads a blank page.
 */
package dk.ralmelin.views;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import dk.ralmelin.R;
import dk.ralmelin.data.ralmeLinApplication;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;

public class YoutubeActivity extends Activity {

  public static final String LINKarg = "dk.melnetix.eroelen.LINKarg";

  private WebView mWebView;
  private FrameLayout mWebViewContainer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Offline, it shows a toast and finishes.
    if (!NetworkHelper.isNetworkConnected(this)) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ralmeLinApplication.fancyToast(getApplicationContext(),
                  getString(R.string.network_offline_mode));
        }
      });
      finish();
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

    if (getResources().getBoolean(R.bool.portrait))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    else
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    setContentView(R.layout.activity_browser);
    final ProgressBar progressBar = (ProgressBar) findViewById(R.id.browser_progressbar);

    progressBar.setProgress(0);
    progressBar.setMax(100);
    Intent in = getIntent();
    String link = in.getStringExtra(LINKarg);

    mWebViewContainer = (FrameLayout) findViewById(R.id.webViewContainer);
    // The WebView is built with the application context and added to the container in code, so
    // finish can detach it with removeAllViews.
    mWebView = new WebView(getApplicationContext());
    mWebViewContainer.addView(mWebView);
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        // Makes the bar visible again only if it was GONE; it is never hidden here.
        if (progress < 100 && progressBar.getVisibility() == View.GONE) {
          progressBar.setVisibility(View.VISIBLE);
        }
        progressBar.setProgress(progress);
      }
    });
    WebViewClient aWebViewClient = new WebViewClient();
    mWebView.setWebViewClient(aWebViewClient);
    aWebViewClient.shouldOverrideUrlLoading(mWebView, link);
    mWebView.loadUrl(link);
    if (getActionBar() != null)
      getActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    finish();
    return true;
  }

  @Override
  public void onBackPressed() {
    // Back first walks the page history and leaves the activity only when there is nothing to go
    // back to.
    if (mWebView.canGoBack()) {
      mWebView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  public void finish() {
    if (mWebViewContainer != null)
      mWebViewContainer.removeAllViews();
    if (mWebView != null) {
      mWebView.clearHistory();
      mWebView.clearCache(true);
      mWebView.loadUrl("about:blank"); // clears video even when playing in
                                       // background
    }
    super.finish();
  }

  /**
   * Leaving the screen always ends the activity, so finish stops any video still playing.
   */
  @Override
  protected void onPause() {
    super.onPause();
    finish();
  }

}
