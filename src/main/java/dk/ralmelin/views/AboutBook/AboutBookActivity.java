/*
 * Shows one product's details in tabs that the user switches between, filled from saved state or
 * from asynchronous fetches. onCreate takes one of two paths. For a "ralmelin" link it first
 * passes a support check and a session check, then takes the client and ISBN from the link's
 * query. Otherwise initFirst reads the extras or the saved state. Both paths end in initSecond,
 * which fetches the product if none is held; initProduct then builds the about and cover fragments
 * and fetches the author and the review by a name taken from the first contributor. Tab buttons
 * call switchContent, which swaps the container fragment and tracks mSelectedView so the selected
 * and inactive button images stay in step.
 */
package dk.ralmelin.views.AboutBook;

import android.app.ActionBar;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import dk.ralmelin.NotSupportedActivity;
import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonFetchAboutAuthorResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchProductResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchReviewResultListener;
import dk.ralmelin.data.Delegates.ERPublizonSimpleResultListener;
import dk.ralmelin.data.Delegates.ERPublizonSupportedListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonAuthor;
import dk.ralmelin.data.ObjectModel.ERPublizonLoan;
import dk.ralmelin.data.ObjectModel.ERPublizonProduct;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.ObjectModel.ERPublizonReview;
import dk.ralmelin.data.ObjectModel.ERPublizonSupported;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.views.SideMenu.SideMenuActivity;
import dk.ralmelin.views.TopMenu.TopMenuFragment;
import dk.melnetix.lib.infoobject.model.IGInfoObject;
import dk.melnetix.lib.infoobject.model.IGInfoObjectResultListener;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;

import java.util.List;

/**
 * Shows one product in four tabs: about, author, review and cover. It starts from intent extras,
 * from saved state, or from an "ralmelin" scheme link that is checked and resolved first.
 */
public class AboutBookActivity extends FragmentActivity {
  
  /**
   * These keys are shared by the launching intent's extras and the saved-state bundle, so
   * initFirst reads both sources the same way.
   */
  public static final String START_TAB_REVIEW = "startTabReview";
  public static final String RETAILER_ID = "dk.melnetix.ralmelin.retailorder";
  public static final String ISBN_KEY = "dk.melnetix.ralmelin.isbn";
  public static final String CLIENT_KEY = "dk.melnetix.ralmelin.client";
  
  private static final String TAG = AboutBookActivity.class.toString();
  private AboutFragment mAboutFragment;
  private AuthorFragment mAuthorFragment;
  /**
   * Null means setReview has not built the fragment yet; setReview creates it on the first call
   * and only updates it on later calls.
   */
  private ReviewFragment mReviewFragment = null;
  private CoverFragment mCoverFragment;
  private boolean mStartOnReview;
  private boolean mNewsReady = false; // set when news is finished loading
  private boolean mFetchingNews = false; // set while news is loading
  /**
   * Id of the button whose tab is shown. It stays 0 until a tab is selected, so the first
   * switchContent never matches it, and deselectButton returns early because no view has id 0.
   */
  private int mSelectedView = 0;
  
  /**
   * Passed with every product and review fetch; it is saved as its enum name, or as "" when null.
   */
  private ERPublizonResource.Source mClient;
  private String mIsbn;
  private String mRetailerId;
  
  /**
   * A null value means not loaded yet; initSecond and initProduct fetch only the values that are
   * still null.
   */
  private ERPublizonProduct mProduct = null;
  private ERPublizonAuthor mAuthor = null;
  private ERPublizonReview mReview = null;
  private ERPublizonLoan mLoan = null;
  
  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    // Stores the same keys initFirst reads, so a recreated activity restores loaded objects
    // instead of fetching them again.
    savedInstanceState.putBoolean(START_TAB_REVIEW, mStartOnReview);
    savedInstanceState.putParcelable(ERPublizonProduct.class.toString(), mProduct);
    savedInstanceState.putParcelable(ERPublizonAuthor.class.toString(), mAuthor);
    savedInstanceState.putParcelable(ERPublizonReview.class.toString(), mReview);
    savedInstanceState.putParcelable(ERPublizonLoan.class.toString(), mLoan);
    savedInstanceState.putString(ISBN_KEY, mIsbn);
    savedInstanceState.putString(RETAILER_ID, mRetailerId);
    savedInstanceState.putString(CLIENT_KEY, (mClient == null ? "" : mClient.toString()));
    super.onSaveInstanceState(savedInstanceState);
  }
  
  @Override
  public void onBackPressed() {
    // Back closes the activity at once; fragment swaps are never put on the back stack, so there
    // is nothing to pop.
    finish();
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    
    setContentView(R.layout.activity_about_book);
    
    // The same resource flag later decides whether the cover is a tab (portrait) or a fixed side
    // pane (landscape).
    if (getResources().getBoolean(R.bool.portrait))
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    else
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    
    // A link with the "ralmelin" scheme goes through the support and session checks before
    // anything loads. Any other intent, including one with no data, starts from the extras or the
    // saved state.
    Uri link = getIntent().getData();
    if (link != null && link.getScheme().equals("ralmelin"))
      isSupported(link);
    else {
      // Saved state takes precedence over the extras, so a recreated activity keeps what was
      // already loaded.
      initFirst(savedInstanceState == null
          ? getIntent().getExtras()
          : savedInstanceState);
      initSecond();
    }
    
  }
  
  /**
   * Values absent from the bundle come back null, which makes initSecond and initProduct fetch
   * them.
   */
  private void initFirst(Bundle bundle) {
    
    mStartOnReview = bundle.getBoolean(START_TAB_REVIEW, false);
    mProduct = bundle.getParcelable(ERPublizonProduct.class.toString());
    mAuthor = bundle.getParcelable(ERPublizonAuthor.class.toString());
    mReview = bundle.getParcelable(ERPublizonReview.class.toString());
    mLoan = bundle.getParcelable(ERPublizonLoan.class.toString());
    mClient = ERPublizonResource.Source.valueOf(bundle.getString(CLIENT_KEY));
    mIsbn = bundle.getString(ISBN_KEY);
    mRetailerId = bundle.getString(RETAILER_ID);
    
  }
  
  /**
   * Order matters. If the review tab is requested, its fragment is shown first, built with
   * whatever review is held (possibly null) and filled in later by setReview. The loan then comes
   * from the cached loans keyed by ISBN, and the product is either fetched or used directly.
   */
  private void initSecond() {
    if (mStartOnReview) {
      setReview();
      switchContainerContent(mReviewFragment);
      selectButton(mSelectedView = R.id.about_book_review_button);
    }
    
    if (mLoan == null)
      mLoan = ERPublizonDataSource.getInstance().getAllLoans().get(mIsbn);
    if (mProduct == null)
      fetchProduct();
    else
      initProduct();
    
    // Enables the Up affordance that onOptionsItemSelected handles.
    if (getActionBar() != null)
      getActionBar().setDisplayHomeAsUpEnabled(true);
  }
  
  /**
   * Asks the data source whether the app is supported. On success it continues with the link.
   * Otherwise it opens NotSupportedActivity with the redirect URL and the user message, and closes
   * this activity.
   */
  private void isSupported(final Uri aDLink) {
    ERPublizonDataSource.getInstance().isSupported(new ERPublizonSupportedListener() {
      
      @Override
      public void success() {
        startApp(aDLink);
      }
      
      @Override
      public void error(ERPublizonSupported supported) {
        Intent aDIntent = new Intent(AboutBookActivity.this, NotSupportedActivity.class);
        aDIntent.putExtra("androidUrl", supported.getAndroidRedirectUrl());
        aDIntent.putExtra("supportedMessage", supported.getUserMessage());
        startActivity(aDIntent);
        finish();
      }
    });
  }
  
  /**
   * Both outcomes of the session check continue into initFromLink, so a failed verification does
   * not block the page. The news fetch starts alongside without waiting for the session.
   */
  private void startApp(final Uri link) {
    final ralmeLinApplication application = (ralmeLinApplication) getApplication();
    application.verifySession(new ERPublizonSimpleResultListener() {
      @Override
      public void success() {
        initFromLink(link, application);
      }
      
      @Override
      public void error(int code, String message) {
        initFromLink(link, application);
      }
    });
    
    fetchNews(application);
    
  }
  
  /**
   * mFetchingNews prevents a second concurrent fetch from onOptionsItemSelected. mNewsReady is set
   * only on success, so after a failure the next Up press starts a new fetch.
   */
  private void fetchNews(final ralmeLinApplication application) {
    mFetchingNews = true;
    application.fetchData(new IGInfoObjectResultListener() {
      
      @Override
      public void getResult(List<IGInfoObject> list) {
        mNewsReady = true;
        mFetchingNews = false;
      }
      
      @Override
      public void onError(String msg) {
        ralmeLinApplication.toast(R.string.about_book_news_fail, Toast.LENGTH_SHORT);
        mFetchingNews = false;
      }
    });
  }
  
  private void initFromLink(Uri link, final ralmeLinApplication application) {
    // Only type "audiobook" gives NETLYDBOG. Any other value, for example "ebook", or none gives
    // RALMELIN.
    mClient = "audiobook".equals(link.getQueryParameter("type"))
        ? ERPublizonResource.Source.NETLYDBOG
        : ERPublizonResource.Source.RALMELIN;
    // A link without an isbn parameter leaves mIsbn null.
    mIsbn = link.getQueryParameter("isbn");
    // A link always opens on the default tab.
    mStartOnReview = false;
    // The retailer id is the application's library id as a string, for example 42 gives "42".
    mRetailerId = String.valueOf(application.getLibraryId());
    initSecond();
  }
  
  /**
   * Runs once mProduct exists, either from state or from fetchProduct's success.
   */
  private void initProduct() {
    initAboutAndCover();
    // The author is the first two entries of the first contributor joined by a space, for example
    // ["A", "B"] gives "A B"; a contributor with one entry gives that entry, and none gives "".
    List<List<String>> contributors = mProduct.getContributors();
    String authorName = contributors.isEmpty() ? "" : contributors.get(0).get(0)
        + (contributors.get(0).size() > 1 ? " " + contributors.get(0).get(1) : "");
    // Author and review kept from saved state get their fragments here, as a fetch would give.
    if (mAuthor == null)
      fetchAboutAuthor(authorName);
    else {
      mAuthorFragment = AuthorFragment.newInstance(mAuthor);
      findViewById(R.id.about_book_author_button_progress_bar).setVisibility(View.INVISIBLE);
      ImageView authorButton = (ImageView) findViewById(R.id.about_book_author_button);
      authorButton.setImageResource(R.drawable.about_book_author_inactive);
      authorButton.setClickable(true);
    }
    // A review with an empty description counts as missing, so it is fetched again.
    if (mReview == null || mReview.getDescription().isEmpty())
      fetchReview(authorName);
    else
      setReview();
  }
  
  /**
   * Handles every menu item, including Up. When this activity is the task root, Up opens
   * SideMenuActivity, but only after news has loaded. Until then it shows a toast, starts a fetch
   * if none is running, and consumes the press.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (isTaskRoot()) { // started as task root
      if (!mNewsReady) {
        ralmeLinApplication.toast(R.string.about_book_news_fetching,
            Toast.LENGTH_SHORT);
        if (!mFetchingNews)
          fetchNews((ralmeLinApplication) getApplication());
        return true;
      }
      // start a new SideMenuActivity
      startActivity(new Intent(AboutBookActivity.this, SideMenuActivity.class));
      finish();
      return true;
    }
    
    // "home" button "pressed", go back to the calling activity
    setResult(RESULT_CANCELED);
    finish();
    return true;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A result from a top-menu tab request is passed straight back to this activity's caller, and
    // this activity closes.
    if (requestCode == TopMenuFragment.REQUEST_CODE_TAB) {
      setResult(resultCode, data);
      finish();
    } else
      super.onActivityResult(requestCode, resultCode, data);
  }// onActivityResult
  
  /**
   * On success the product drives initProduct. On error a message is chosen by checks in this
   * order: offline, then the backend's not-found text in the reason, then the two network-error
   * texts, then makeErrorToast. All spinners are then hidden and the activity closes, since no tab
   * works without a product.
   */
  private void fetchProduct() {
    ERPublizonDataSource.getInstance().fetchProduct(new ERPublizonFetchProductResultListener() {
      
      @Override
      public void getResult(ERPublizonProduct product) {
        mProduct = product;
        initProduct();
      }
      
      @Override
      public void getError(int code, String reason) {
        
        if (!NetworkHelper.isNetworkConnected(getApplicationContext()))
          ralmeLinApplication.toast(getString(R.string.network_offline_mode),
              Toast.LENGTH_SHORT);
        else if (reason.contains(getString(R.string.product_not_found_error_message_backend)))
          ralmeLinApplication.toast(R.string.product_not_found_error_message_shown,
              Toast.LENGTH_LONG);
        else if (reason.contains(getString(R.string.network_error_exception))
            || reason.contains(getString(R.string.network_error_result_null)))
          ralmeLinApplication.toast(R.string.network_error_no_connection, Toast.LENGTH_LONG);
        else {
          // More generic error, print in log
          Toast errorMsg = ERPublizonDataSource.getInstance().makeErrorToast(code, reason);
          // Only a null result from makeErrorToast leads to logging and a code-prefixed message;
          // for example, code 500 gives "500 - " followed by the unexpected-error text.
          if (errorMsg == null) {
            Log.w(TAG, "Error " + code + " fetching product: " + reason);
            ralmeLinApplication.toast(
                code + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
          }
        }
        
        findViewById(R.id.about_book_about_button_progress_bar).setVisibility(View.INVISIBLE);
        findViewById(R.id.about_book_review_button_progress_bar).setVisibility(View.INVISIBLE);
        findViewById(R.id.about_book_author_button_progress_bar).setVisibility(View.INVISIBLE);
        finish();
      }
      
    }, mRetailerId, mIsbn, mClient);
  }
  
  /**
   * In portrait the cover is a tab with its own button and is the default tab. In landscape the
   * cover always sits in its own pane and the about tab is the default.
   */
  private void initAboutAndCover() {
    if (getActionBar() != null) {
      ActionBar actionBar = getActionBar();
      // A transparent colour resource stands in for the icon, leaving only the product title
      // visible.
      actionBar.setIcon(R.color.transparent);
      actionBar.setTitle(mProduct.getTitle());
    }
    
    findViewById(R.id.about_book_about_button_progress_bar).setVisibility(View.INVISIBLE);
    ((ImageView) findViewById(R.id.about_book_about_button)).setClickable(true);
    if (getResources().getBoolean(R.bool.portrait)) {
      findViewById(R.id.about_book_cover_button_progress_bar).setVisibility(View.INVISIBLE);
      ((ImageView) findViewById(R.id.about_book_cover_button)).setClickable(true);
    }
    mAboutFragment = AboutFragment.newInstance(mProduct);
    mCoverFragment = CoverFragment.newInstance(mProduct, mLoan);
    if (!getResources().getBoolean(R.bool.portrait)) {
      getSupportFragmentManager().beginTransaction().replace(R.id.fragment_about_book_cover, mCoverFragment).setTransition(FragmentTransaction.TRANSIT_NONE).commit();
    }
    // When opening on the review tab, initSecond has already shown it, so the about and cover
    // buttons only need their inactive images.
    if (mStartOnReview) {
      deselectButton(R.id.about_book_about_button);
      deselectButton(R.id.about_book_cover_button);
      
    } else if (getResources().getBoolean(R.bool.portrait)) { // landscape cover
                                                             // already set
                                                             // on launch
      switchContainerContent(mCoverFragment);
      selectButton(mSelectedView = R.id.about_book_cover_button);
      deselectButton(R.id.about_book_about_button);
      
    } else {
      switchContainerContent(mAboutFragment);
      selectButton(mSelectedView = R.id.about_book_about_button);
      deselectButton(R.id.about_book_cover_button);
    }
  }
  
  /**
   * Searches by author name and title. On success it fills or builds the review fragment. On error
   * it acts only when the activity opened on the review tab and still holds no review: it falls
   * back to the about tab, disables the review button, and shows a message that depends on the
   * network state.
   */
  private void fetchReview(String authorName) {
    ERPublizonDataSource.getInstance().fetchReview(new ERPublizonFetchReviewResultListener() {
      
      @Override
      public void getResult(ERPublizonReview review) {
        mReview = review;
        setReview();
        deselectButton(R.id.about_book_review_button);
        
      }
      
      @Override
      public void getError(int code, String reason) {
        Log.d(TAG, "Error " + code + " in fetchReview: " + reason);
        AboutBookActivity.this.findViewById(R.id.about_book_review_button_progress_bar).setVisibility(View.INVISIBLE);
        
        if (mStartOnReview && mReview == null) {
          if (!NetworkHelper.isNetworkConnected(getApplicationContext()) || reason.contains(getString(R.string.network_error_exception))
              || reason.contains(getString(R.string.network_error_result_null)))
            ralmeLinApplication.toast(R.string.network_error_no_connection, Toast.LENGTH_LONG);
          else
            ralmeLinApplication.toast(R.string.about_book_review_missing, Toast.LENGTH_LONG);
          switchContainerContent(mAboutFragment);
          selectButton(mSelectedView = R.id.about_book_about_button);
          disableButton(R.id.about_book_review_button);
        }
      }
    }, authorName, mProduct.getTitle(), mClient);
  }
  
  /**
   * On the first call it builds the fragment, hides the spinner and enables the button. When
   * opening on the review tab it skips the inactive image, because initSecond selects the button
   * right afterwards.
   */
  private void setReview() {
    if (mReviewFragment != null) {
      mReviewFragment.setReview(mReview);
    } else {
      mReviewFragment = ReviewFragment.newInstance(mReview);
      findViewById(R.id.about_book_review_button_progress_bar).setVisibility(View.INVISIBLE);
      ImageView reviewButton = (ImageView) findViewById(R.id.about_book_review_button);
      if (!mStartOnReview) {
        reviewButton.setImageResource(R.drawable.about_book_review_inactive);
      }
      reviewButton.setClickable(true);
    }
  }
  
  /**
   * Follows the same build-or-update pattern as setReview: the first author result creates the
   * fragment and enables the button, and later results update it.
   */
  private void fetchAboutAuthor(String authorName) {
    final AboutBookActivity thisActivity = this;
    ERPublizonDataSource.getInstance().fetchAboutAuthor(new ERPublizonFetchAboutAuthorResultListener() {
      
      @Override
      public void getAboutAuthor(ERPublizonAuthor author) {
        mAuthor = author;
        if (mAuthorFragment != null) {
          mAuthorFragment.setAuthor(mAuthor);
        } else {
          mAuthorFragment = AuthorFragment.newInstance(mAuthor);
          findViewById(R.id.about_book_author_button_progress_bar).setVisibility(View.INVISIBLE);
          ImageView authorButton = (ImageView) findViewById(R.id.about_book_author_button);
          authorButton.setImageResource(R.drawable.about_book_author_inactive);
          authorButton.setClickable(true);
        }
      }
      
      @Override
      public void getError(int code, String reason) {
        ((ProgressBar) findViewById(R.id.about_book_author_button_progress_bar)).setVisibility(View.INVISIBLE);
        // Code 163 or the reason "No author found" ends quietly with only the spinner hidden.
        // Otherwise an offline device is also quiet, and an online one logs the error and falls
        // back to a generic message when makeErrorToast returns null.
        if (code != 163 && !reason.equals("No author found"))
          if (!NetworkHelper.isNetworkConnected(thisActivity))
            return;
          else {
            Log.w(TAG, "Fetch author error " + code + " - " + reason);
            Toast errorMsg = ERPublizonDataSource.getInstance().makeErrorToast(code, reason);
            if (errorMsg == null) {
              ralmeLinApplication.toast(
                  code + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
            }
          }
        
      }
      
    }, authorName);
  }
  
  /**
   * Takes the clicked tab button and clears mStartOnReview. Tapping the current tab does nothing,
   * and taps on author or review are ignored until those objects are loaded, so the selection
   * stays unchanged.
   */
  public void switchContent(View v) {
    mStartOnReview = false;
    if (v.getId() == mSelectedView) {
      return;
    }
    switch (v.getId()) {
      case R.id.about_book_about_button:
        switchContainerContent(mAboutFragment);
        break;
      
      case R.id.about_book_author_button:
        if (mAuthor == null) {
          return;
        }
        switchContainerContent(mAuthorFragment);
        break;
      
      case R.id.about_book_review_button:
        if (mReview == null) {
          return;
        }
        switchContainerContent(mReviewFragment);
        break;
      
      case R.id.about_book_cover_button:
        switchContainerContent(mCoverFragment);
        break;
      
    }
    // The new button is selected before the old one is deselected, and mSelectedView is updated
    // last so that deselectButton still receives the previous id.
    selectButton(v.getId());
    deselectButton(mSelectedView);
    mSelectedView = v.getId();
  }
  
  /**
   * A null fragment is ignored. The first fragment is added to the empty container; later ones
   * replace it, without a back-stack entry.
   */
  private void switchContainerContent(Fragment fragment) {
    if (fragment == null) {
      return;
    }
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
      transaction.replace(R.id.fragment_container, fragment);
    } else {
      transaction.add(R.id.fragment_container, fragment);
    }
    transaction.commit();
  }
  
  /**
   * The about button's image depends on the product source: RALMELIN gets the e-book image and any
   * other source gets the audio-book image, so mProduct must be set for that case.
   */
  private void selectButton(int buttonId) {
    ImageView button = ((ImageView) findViewById(buttonId));
    button.setBackgroundColor(getResources().getColor(R.color.about_book_menu_selected));
    
    switch (buttonId) {
      case R.id.about_book_about_button:
        if (mProduct.getSource() == ERPublizonResource.Source.RALMELIN)
          button.setImageResource(R.drawable.about_book_e_book_selected);
        else
          button.setImageResource(R.drawable.about_book_audio_book_selected);
        break;
      case R.id.about_book_review_button:
        button.setImageResource(R.drawable.about_book_review_selected);
        break;
      case R.id.about_book_author_button:
        button.setImageResource(R.drawable.about_book_author_selected);
        break;
      case R.id.about_book_cover_button:
        button.setImageResource(R.drawable.about_book_cover_selected);
        break;
    }
  }
  
  /**
   * The null check covers mSelectedView still being 0, where findViewById finds no view.
   */
  private void deselectButton(int buttonId) {
    ImageView button = ((ImageView) findViewById(buttonId));
    if (button == null)
      return;
    button.setBackgroundColor(getResources().getColor(R.color.about_book_menu_deselected));
    
    switch (buttonId) {
      case R.id.about_book_about_button:
        if (mProduct.getSource() == ERPublizonResource.Source.RALMELIN)
          button.setImageResource(R.drawable.about_book_e_book_inactive);
        else
          button.setImageResource(R.drawable.about_book_audio_book_inactive);
        break;
      case R.id.about_book_review_button:
        button.setImageResource(R.drawable.about_book_review_inactive);
        break;
      case R.id.about_book_author_button:
        button.setImageResource(R.drawable.about_book_author_inactive);
        break;
      case R.id.about_book_cover_button:
        button.setImageResource(R.drawable.about_book_cover_inactive);
        break;
    }
  }
  
  /**
   * Used when the review fetch fails, marking the review tab as unavailable rather than merely
   * inactive.
   */
  private void disableButton(int buttonId) {
    ImageView button = ((ImageView) findViewById(buttonId));
    button.setBackgroundColor(getResources().getColor(R.color.about_book_menu_deselected));
    
    switch (buttonId) {
      case R.id.about_book_about_button:
        if (mProduct.getSource() == ERPublizonResource.Source.RALMELIN)
          button.setImageResource(R.drawable.about_book_e_book_disabled);
        else
          button.setImageResource(R.drawable.about_book_audio_book_disabled);
        break;
      case R.id.about_book_review_button:
        button.setImageResource(R.drawable.about_book_review_disabled);
        break;
      case R.id.about_book_author_button:
        button.setImageResource(R.drawable.about_book_author_disabled);
        break;
      case R.id.about_book_cover_button:
        button.setImageResource(R.drawable.about_book_cover_disabled);
        break;
    }
  }
  
  /**
   * These handlers forward view clicks to the fragment that owns the control, so that fragment
   * must already be built.
   */
  public void runTry(View V) {
    mCoverFragment.runTry(V);
  }
  
  public void runOpen(View V) {
    mCoverFragment.runOpen(V);
  }
  
  public void runRememberToggle(View V) {
    mCoverFragment.runRememberToggle(V);
  }
  
  public void runForfatterwebAuthor(View V) {
    mAuthorFragment.runForfatterwebAuthor(V);
  }
  
  public void runForfatterweb(View V) {
    mAuthorFragment.runForfatterweb(V);
  }
  
  public void runLitteratursiden(View V) {
    mReviewFragment.runLitteratursiden(V);
  }
}
