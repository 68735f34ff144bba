package dk.ralmelin.views;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import dk.ralmelin.R;
import dk.ralmelin.data.ralmeLinApplication;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;

/**
 * In-app browser that loads the link passed under LINKarg (help, newsletter, author and review
 * pages). Links followed on the page open in the same view, and back walks the page history
 * before leaving.
 */
public class BrowserActivity extends Activity {

  public static final String LINKarg = "dk.melnetix.eroelen.LINKarg";

  private WebView mWebView;
  private FrameLayout mWebViewContainer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent in = getIntent();
    String link = in.getStringExtra(LINKarg);
    if (!NetworkHelper.isNetworkConnected(this)) {
      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          ralmeLinApplication.fancyToast(getApplicationContext(),
                  getString(R.string.network_offline_mode));
        }
      });
      finish();
      return;
    }
    if (link == null || link.isEmpty()) {
      finish();
      return;
    }

    if (getResources().getBoolean(R.bool.portrait))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    else
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

    setContentView(R.layout.activity_browser);
    final ProgressBar progressBar = (ProgressBar) findViewById(R.id.browser_progressbar);

    progressBar.setProgress(0);
    progressBar.setMax(100);

    mWebViewContainer = (FrameLayout) findViewById(R.id.webViewContainer);
    // The view is created on the application context and added at runtime, so that onDestroy can
    // detach it by emptying the container.
    mWebView = new WebView(getApplicationContext());
    mWebViewContainer.addView(mWebView);
    mWebView.getSettings().setJavaScriptEnabled(true);
    mWebView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int progress) {
        // The bar shows while a page loads and hides once it has loaded.
        progressBar.setVisibility(progress < 100 ? View.VISIBLE : View.GONE);
        progressBar.setProgress(progress);
      }
    });
    // A WebViewClient keeps followed links inside this view instead of handing them to another
    // browser.
    mWebView.setWebViewClient(new WebViewClient());
    mWebView.loadUrl(link);
    if (getActionBar() != null)
      getActionBar().setDisplayHomeAsUpEnabled(true);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every menu item, including home/up, closes the activity.
    finish();
    return true;
  }

  @Override
  public void onBackPressed() {
    // Back first walks the web view's own history and leaves the activity only when that history
    // is empty.
    if (mWebView != null && mWebView.canGoBack()) {
      mWebView.goBack();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (mWebView != null)
      mWebView.onPause();
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (mWebView != null)
      mWebView.onResume();
  }

  @Override
  protected void onDestroy() {
    if (mWebViewContainer != null)
      mWebViewContainer.removeAllViews();
    if (mWebView != null) {
      mWebView.destroy();
      mWebView = null;
    }
    super.onDestroy();
  }

}
