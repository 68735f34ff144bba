/*
 * Hosts the main screen: a navigation drawer, a top menu and one content container whose fragment
 * is swapped as the user picks the News, eBooks, Audio books or Profile tab, while Search opens as
 * a separate activity. Tab changes that come from other activities' results, restored state or
 * login changes are stored in newTabId and applied in onPostResume, and a sort result is held in
 * mSortIntent and forwarded there as well. mStateSaved is set in onSaveInstanceState and cleared
 * in onResume, and while it is set no fragment transaction is committed. onResume and onPause pair
 * the reservation observer with the update broadcast receiver, which keep the reservation badge
 * and the reader/player version labels current. On create the activity also reads a stored
 * end-of-life level and asks the data source for a new one, which may show a dialog leading to the
 * store.
 */
package dk.ralmelin.views.SideMenu;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonFetchReadingListItemResultListener;
import dk.ralmelin.data.Delegates.ERPublizonGetReservationsResultListener;
import dk.ralmelin.data.Delegates.ERPublizonRemoveFromReadLaterListResultListener;
import dk.ralmelin.data.Delegates.ERPublizonSimpleResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ERPublizonJSUpdater;
import dk.ralmelin.data.LogInChangeListener;
import dk.ralmelin.data.ObjectModel.ERPublizonReadLaterListItem;
import dk.ralmelin.data.ObjectModel.ERPublizonReservation;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.OfflineMode.ERAudioStateManager;
import dk.ralmelin.data.OfflineMode.ERReadingStateManager;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.helper.ralmeLinConfiguration;
import dk.ralmelin.views.Bookshelf.BookShelfFragment;
import dk.ralmelin.views.Bookshelf.SortMenu;
import dk.ralmelin.views.BrowserActivity;
import dk.ralmelin.views.ERDialogActivity;
import dk.ralmelin.views.NewsPage.NewsFragment;
import dk.ralmelin.views.NewsPage.PhoneNewsFragment;
import dk.ralmelin.views.ProfilePage.ProfileFragment;
import dk.ralmelin.views.SearchPage.SearchActivity;
import dk.ralmelin.views.TopMenu.TopMenuFragment;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;
import dk.melnetix.lib.utils.FileManager;

import java.util.HashMap;
import java.util.Map;

/**
 * The drawer callback is implemented only to hand the selected position back to the drawer
 * fragment.
 */
public class SideMenuActivity
        extends
        FragmentActivity
        implements
        NavigationDrawerFragment.NavigationDrawerCallbacks {

    /**
     * Bundle key under which onSaveInstanceState stores the id of the selected tab button;
     * onCreate reads it back into newTabId.
     */
    private static final String CURRENT_VIEW_KEY = "currentViewKey";
    /**
     * Debug Helper
     */
    private static final String TAG = SideMenuActivity.class.toString();
    /**
     * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
     */
    private NavigationDrawerFragment mNavigationDrawerFragment;
    /**
     * Handle to the top menu fragment
     */
    private TopMenuFragment mTopMenuFragment;
    /**
     * Handle to fragment that shows the news
     */
    private NewsFragment mNewsFragment;
    /**
     * Portrait counterpart of mNewsFragment. createFragments builds only the one that matches
     * R.bool.portrait, so the other stays null and switchContainerContent ignores it.
     */
    private PhoneNewsFragment mPhoneNewsFragment;
    /**
     * Handle to fragment showing EBooks
     */
    private BookShelfFragment mEbooksFragment;
    /**
     * Handle to fragment showing AudioBooks
     */
    private BookShelfFragment mAudioBookShelfFragment;
    /**
     * Handle to fragment showing the Profile
     */
    private ProfileFragment mProfileFragment;


    /**
     * Resource id of the selected tab button. switchContent returns early when the tapped id
     * equals it, so the login listener sets it to -1 to force the profile tab to be rebuilt.
     */
    private int mCurrentView;
    /**
     * Level read from preferences in onCreate; a later value from the data source is handled by
     * setEndOfLife instead.
     */
    private int mEndOfLife = 0;
    /**
     * Flag to ensure we do not commit fragments after onSaveInstanceState has been called.
     */
    private boolean mStateSaved = false;

    /**
     * Tab button id to show at the next onPostResume, or -1 when nothing is queued; it is reset to
     * -1 once applied.
     */
    private int newTabId = -1;

    /**
     * Length of the current run of quick taps for betaClick; mLastClickTime is when the previous
     * tap happened.
     */
    private int mBetaClicks = 0;
    private long mLastClickTime = SystemClock.elapsedRealtime();
    /**
     * Sort result waiting to be forwarded to a shelf fragment in onPostResume; null when none is
     * pending.
     */
    private Intent mSortIntent = null;

    /**
     * Registered in onResume and unregistered in onPause for ERPublizonJSUpdater.UPDATE
     * broadcasts, so the version labels refresh only while this screen is in front.
     */
    private UpdateBroadcastReceiver mUpdateBroadcastReceiver = new UpdateBroadcastReceiver();
    /**
     * Kept in a field so onDestroy removes the same instance that onCreate registered with the
     * application.
     */
    private LogInChangeListener mLogInChangeListener;

    /**
     * Takes a View so it can act as a click handler; opens the newsletter address from resources
     * in the in-app BrowserActivity rather than an external browser.
     */
    public void newsletter(View view) {
        Intent intent = new Intent(this, BrowserActivity.class);
        intent.putExtra(BrowserActivity.LINKarg, getString(R.string.newsletter_url));
        startActivity(intent);
    }

    /**
     * Every options item toggles the drawer, whichever item was chosen, and the event is always
     * reported as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (mNavigationDrawerFragment.isDrawerOpen()) {
            mNavigationDrawerFragment.closeDrawer();
        } else {
            mNavigationDrawerFragment.openDrawer();
        }
        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {

        // Most branches only record what to do (newTabId or mSortIntent) instead of switching
        // fragments here, because onActivityResult runs before onResume, while mStateSaved may
        // still be true and a commit would be skipped; onPostResume applies them.
        switch (requestCode) {
            // Search
            case TopMenuFragment.REQUEST_CODE_TAB:
                if (resultCode == RESULT_OK) {
                    // The extra holds a Tabs ordinal, defaulting to 0, which selects the first
                    // declared constant; an index outside the enum's range would throw
                    // ArrayIndexOutOfBoundsException.
                    int tabResult = data.getIntExtra(TopMenuFragment.RESULT_CODE_TAB, 0);
                    TopMenuFragment.Tabs selected = TopMenuFragment.Tabs.values()[tabResult];

                    switch (selected) {
                        case News:
                            newTabId = R.id.news_button;
                            break;
                        case eBooks:
                            newTabId = R.id.e_books_button;
                            break;
                        case AudioBooks:
                            newTabId = R.id.audio_books_button;
                            break;
                        case Search:
                            newTabId = R.id.search_button;
                            break;
                        case Profile:
                            newTabId = R.id.profile_button;
                            break;
                        default:
                            break;
                    }
                }
                break;
            // Log in
            case NavigationDrawerFragment.LOG_IN_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // A successful login queues the profile tab, which switchContent can now open
                    // because a user name exists.
                    newTabId = R.id.profile_button;
                }
                break;
            // Log out
            case NavigationDrawerFragment.LOG_OUT_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // On a confirmed logout the drawer resets its login state and the cached loan
                    // statuses are dropped so they are not shown for the next user.
                    mNavigationDrawerFragment.logout();
                    ERPublizonDataSource.getInstance().clearLoanStatusCache();
                }
                break;
            // Delete reservation
            case ERPublizonReservation.REMOVE_RESERVATION_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // The result Intent must carry the reservation as a parcelable under the
                    // class's simple name; the delete request then runs asynchronously.
                    deleteReservation(data.getParcelableExtra(ERPublizonReservation.class.getSimpleName()));
                }
                break;
            // Remove from read-later list
            case ERPublizonReadLaterListItem.REMOVE_READ_LATER_LIST_ITEM_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    deleteReadLaterListItem(data.getParcelableExtra(ERPublizonReadLaterListItem.class.getSimpleName()));
                }
                break;
            // Sort book items
            case SortMenu.REQUEST_CODE_SORT:
                // The sort result is kept, not applied, because the shelf fragment must receive it
                // after the activity has resumed.
                if (resultCode == RESULT_OK) {
                    // Update current shelf
                    mSortIntent = data;
                }
                break;
            // Go to Google Play
            case 666:
                // 666 is the same request code passed to ERDialogActivity.launchDialog in
                // setEndOfLife, so confirming that dialog opens the store page.
                if (resultCode == RESULT_OK) {
                    ralmeLinApplication.openGooglePlay(this);
                }
                break;
            default:
                // Other request codes go to the superclass, which is how FragmentActivity routes
                // results of requests started by its fragments back to them.
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen outright; none of the tab transactions here are added to a back
        // stack, so there is nothing to pop.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The stored level is read synchronously; the data source later reports a fresh one
        // through the callback, which goes to setEndOfLife.
        mEndOfLife = getEndOfLife();
        ERPublizonDataSource.getInstance().endOfLife(endOfLife -> setEndOfLife(endOfLife));

        // Start hiding status bar!
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Adding FLAG_FULLSCREEN and clearing FLAG_FORCE_NOT_FULLSCREEN together hide the status
        // bar for this window.
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        setContentView(R.layout.activity_side_menu);

        // The drawer fragment is declared in the layout, so it can only be looked up after
        // setContentView, and setUp needs the DrawerLayout from the same layout.
        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.side_menu_fragment);

        // Set up the drawer.
        mNavigationDrawerFragment.setUp(R.id.side_menu, (DrawerLayout) findViewById(R.id.drawer_layout));

        TextView versionTextView = (TextView) findViewById(R.id.side_menu_version_textview);
        // The revision text comes from an assets file; when it is empty only an error is logged
        // and the label keeps its layout text. Outside production mode line breaks are stripped
        // and a suffix added, e.g. app version 3.1 and revision text "42\n" give "Version: 3.1.42
        // (DEV)".
        String hgRevision = FileManager.readFileAsStringFromAssets("version.txt", this);
        if (hgRevision.isEmpty()) {
            Log.e(TAG, "Mercurial revision file could not be read.");
        } else {
            if (ralmeLinConfiguration.getInstance().getProductionMode()) {
                versionTextView.setText("Version: " + ralmeLinConfiguration.getAppVersion() + "." + hgRevision);
            } else {
                versionTextView.setText("Version: " + ralmeLinConfiguration.getAppVersion() + "." + hgRevision.replace("\n", "") + " (DEV)");
            }
        }

        // Fragments must exist before the initial transaction below and before any switchContent
        // call, which would otherwise hand null to switchContainerContent.
        createFragments();

        // Add Fragments
        if (getResources().getBoolean(R.bool.portrait)) {
            // Orientation is locked to whatever the portrait resource flag says, so the portrait
            // and landscape layout branches throughout this class never change during the
            // activity's life.
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        // News is current by default because the first transaction shows the news fragment; a
        // restored tab is applied later as a switch away from news.
        mCurrentView = R.id.news_button;
        if (savedInstanceState != null) {
            // After recreation the fragment manager restores the previously added fragments
            // itself, so no initial transaction is run; the saved tab is queued and onPostResume
            // switches to it unless it is news.
            this.newTabId = savedInstanceState.getInt(CURRENT_VIEW_KEY);
        } else {
            // Phone layouts get PhoneNewsFragment, others NewsFragment, matching which field
            // createFragments filled in.
            Fragment fragment = getResources().getBoolean(R.bool.portrait) ? mPhoneNewsFragment : mNewsFragment;

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.top_menu_fragment, mTopMenuFragment)
                    .add(R.id.fragment_container, fragment)
                    .commit();
        }

        // Draws the badge from the reservations already cached in the data source; onResume
        // refreshes it again and registers the observer for later changes.
        updateReservationNotification();
        mLogInChangeListener = (userName, loginStatus) -> {
            // A fresh ProfileFragment is made on every login change so the next profile view is
            // built for the new user. If the profile tab is showing, a logout queues news and a
            // login queues profile; no tab is current until then, so the switch shows the new one.
            mProfileFragment = new ProfileFragment();
            if (mCurrentView == R.id.profile_button) {
                if (userName == null) {
                    newTabId = R.id.news_button;
                } else {
                    newTabId = R.id.profile_button;
                    mCurrentView = -1;
                }
            }
        };
        ((ralmeLinApplication) getApplication()).addLoginChangeListener(mLogInChangeListener);
    }

    @Override
    protected void onDestroy() {
        // The listener is removed so the application does not keep calling into, and holding on
        // to, a destroyed activity.
        super.onDestroy();
        ((ralmeLinApplication) getApplication()).removeLoginChangeListener(mLogInChangeListener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The observer and receiver are removed while paused, so badge and label updates are not
        // made to a screen that is not in front; onResume re-adds both.
        ERPublizonDataSource.getInstance().removeReservationlistObserver(mReservationsResultListener);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mUpdateBroadcastReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Cleared here so fragment transactions are allowed again once the activity is back in
        // front.
        mStateSaved = false;
        // Paired with the removal in onPause, so the badge shows the reservations fetched while
        // another screen was in front and follows later changes.
        updateReservationNotification();
        setupReservationNotification();
        // Labels are refreshed now because any update broadcasts sent while paused were missed
        // with the receiver unregistered.
        setReaderPlayerVersions();
        LocalBroadcastManager.getInstance(this).registerReceiver(mUpdateBroadcastReceiver,
                new IntentFilter(ERPublizonJSUpdater.UPDATE));

        // Offline reading and listening state marked dirty is sent only when a network connection
        // exists; otherwise it waits for a later resume.
        if (NetworkHelper.isNetworkConnected(this)) {
            ERAudioStateManager.getInstance(this).sendDirtyStateToServer();
            ERReadingStateManager.getInstance(this).sendDirtyStateToServer();
        }
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Applies the tab queued by an activity result, restored state or a login change;
        // switchContent needs that button view to be in the current layout.
        if ((newTabId) != -1) {
            switchContent(findViewById(newTabId));
            newTabId = -1;
        }

        // The sort result reaches the shelf as if it had requested it itself: the eBook shelf when
        // its tab is current, the audio book shelf in any other case.
        if (mSortIntent != null) {
            if (mCurrentView == R.id.e_books_button) {
                mEbooksFragment.onActivityResult(SortMenu.REQUEST_CODE_SORT, RESULT_OK, mSortIntent);
            } else {
                mAudioBookShelfFragment.onActivityResult(SortMenu.REQUEST_CODE_SORT, RESULT_OK, mSortIntent);
            }
            mSortIntent = null;
        }
    }

    /**
     * Handles tab clicks and queued switches. Each tab branch highlights its own icon and label
     * and swaps the container fragment; afterwards the tapped view gets the selected background,
     * the previous tab is deselected and mCurrentView updated. Branches that return early (no
     * network, search, login needed) leave the selection as it was.
     */
    public void switchContent(View view) {
        // Click on current done
        if (view.getId() == mCurrentView) {
            return;
        }

        final int textColorSelected = getResources().getColor(R.color.top_menu_textColor_selected);
        final int backgroundSelected = getResources().getColor(R.color.top_menu_background_selected);

        // Figure out what to load
        switch (view.getId()) {
            case R.id.e_books_button:
                // Shelf tabs need a network connection; when offline a toast is shown and the
                // current tab stays selected.
                if (!NetworkHelper.isNetworkConnected(this)) {
                    noConnection();
                    return;
                }

                // Portrait layouts use the button itself as the icon, while landscape layouts have
                // a separate icon and a text label to recolour.
                if (getResources().getBoolean(R.bool.portrait)) {
                    ((ImageView) findViewById(R.id.e_books_button)).setImageResource(R.drawable.icon_e_book_selected);
                } else {
                    ((ImageView) findViewById(R.id.icon_e_book)).setImageResource(R.drawable.icon_e_book_selected);
                    ((TextView) findViewById(R.id.icon_e_book_text)).setTextColor(textColorSelected);
                }
                switchContainerContent(mEbooksFragment);
                break;
            case R.id.audio_books_button:
                if (!NetworkHelper.isNetworkConnected(this)) {
                    noConnection();
                    return;
                }

                if (getResources().getBoolean(R.bool.portrait)) {
                    ((ImageView) findViewById(R.id.audio_books_button)).setImageResource(R.drawable.icon_audio_book_selected);
                } else {
                    ((ImageView) findViewById(R.id.icon_audio_book)).setImageResource(R.drawable.icon_audio_book_selected);
                    ((TextView) findViewById(R.id.icon_audio_book_text)).setTextColor(textColorSelected);
                }
                switchContainerContent(mAudioBookShelfFragment);
                break;
            case R.id.news_button:
                // News is the only tab that opens without a connection check.
                if (getResources().getBoolean(R.bool.portrait)) {
                    ((ImageView) findViewById(R.id.news_button)).setImageResource(R.drawable.icon_news_selected);
                    switchContainerContent(mPhoneNewsFragment);
                    break;
                } else {
                    ((ImageView) findViewById(R.id.icon_news)).setImageResource(R.drawable.icon_news_selected);
                    ((TextView) findViewById(R.id.icon_news_text)).setTextColor(textColorSelected);
                    switchContainerContent(mNewsFragment);
                }
                break;
            case R.id.search_button:
                if (!NetworkHelper.isNetworkConnected(this)) {
                    noConnection();
                    return;
                }

                // Search is a separate activity; the selected tab is not changed here
                Intent intent = new Intent(this, SearchActivity.class);
                // The search result comes back through onActivityResult with REQUEST_CODE_TAB and
                // is turned into a queued tab switch there.
                startActivityForResult(intent, TopMenuFragment.REQUEST_CODE_TAB);
                return;
            case R.id.profile_button:
                // A null user name means nobody is logged in, so the drawer's login flow is
                // started instead; a successful login comes back as LOG_IN_REQUEST_CODE and queues
                // this tab.
                if (((ralmeLinApplication) getApplication()).getUserName() == null) {
                    if (!NetworkHelper.isNetworkConnected(this)) {
                        noConnection();
                    } else {
                        mNavigationDrawerFragment.runLogIn(true);
                    }
                    return;
                }
                if (getResources().getBoolean(R.bool.portrait)) {
                    findViewById(R.id.profile_button).setBackgroundResource(R.drawable.icon_profile_selected);
                    ((ImageView) findViewById(R.id.top_menu_profile_icon_imageview)).setImageResource(R.drawable.icon_profile_selected);
                } else {
                    ((ImageView) findViewById(R.id.icon_profile)).setImageResource(R.drawable.icon_profile_selected);
                    ((TextView) findViewById(R.id.icon_profile_text)).setTextColor(textColorSelected);
                }
                switchContainerContent(mProfileFragment);
                break;
            default:
                Log.e(TAG, "Case mismatch");
                break;
        }

        // Mark the view as active and deselect the current tab
        view.setBackgroundColor(backgroundSelected);
        // When mCurrentView is -1, findViewById returns null and no case matches, so deselecting
        // changes nothing.
        deselectButton(mCurrentView);
        // Mark current view as current
        mCurrentView = view.getId();
    }

    private void noConnection() {
        // Posted to the UI thread so it can be called from any thread. Connectivity is checked
        // again, and only a confirmed offline state gets the offline-mode message; otherwise the
        // general no-connection toast is shown.
        runOnUiThread(() -> {
            if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
                ralmeLinApplication.fancyToast(getApplicationContext(), getString(R.string.network_offline_mode));
            } else {
                ralmeLinApplication.toast(R.string.network_error_no_connection,
                        Toast.LENGTH_SHORT);
            }
        });
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // The drawer fragment both reports the selection and handles it, so the call is simply
        // sent back to it.
        mNavigationDrawerFragment.onNavigationDrawerItemSelected(position);
    }

    /**
     * Change content of content_fragment container
     *
     * @param fragment The fragment to show; ignored when null
     */
    private void switchContainerContent(Fragment fragment) {
        // A null fragment is possible, e.g. mNewsFragment in portrait where only
        // mPhoneNewsFragment is created.
        if (fragment == null)
            return;

        // Committing after onSaveInstanceState throws IllegalStateException, so in that window the
        // transaction is skipped and only logged.
        if (!mStateSaved) {
            //  if we've not already backgrounded an activity
            if (fragment.isAdded()) {
                // Adding a fragment that is already added would throw, so an already attached
                // fragment is left as is.
                Log.d(TAG, "Support: Fragment previously added");
            } else {
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                // Replace when the container already holds a fragment, add when it is empty;
                // replace removes the old fragment so only one is ever shown.
                if (getSupportFragmentManager().findFragmentById(R.id.fragment_container) != null) {
                    transaction.replace(R.id.fragment_container, fragment);
                } else {
                    transaction.add(R.id.fragment_container, fragment);
                }
                transaction.commit();
            }
        } else {
            Log.d(TAG, "Trying to perform fragment transaction after state is saved.");
        }
    }

    /**
     * Undoes the selection look of one tab button: the generic background reset applies to any id
     * that resolves to a view, and the icon and label reset follows per tab. Ids without a case,
     * such as -1, are skipped.
     */
    private void deselectButton(int id) {
        final int backgroundUnselected = getResources().getColor(R.color.top_menu_background_unselected);
        final int textColorUnselected = getResources().getColor(R.color.top_menu_textColor_unselected);

        View v = findViewById(id);

        if (v != null) {
            v.setBackgroundColor(backgroundUnselected);
        }

        switch (id) {
            case R.id.e_books_button:
                if (getResources().getBoolean(R.bool.portrait)) {
                    ((ImageView) findViewById(R.id.e_books_button)).setImageResource(R.drawable.icon_ebook_unselected);
                } else {
                    ((ImageView) findViewById(R.id.icon_e_book)).setImageResource(R.drawable.icon_ebook_unselected);
                    ((TextView) findViewById(R.id.icon_e_book_text)).setTextColor(textColorUnselected);
                }
                break;
            case R.id.audio_books_button:
                if (getResources().getBoolean(R.bool.portrait)) {
                    ((ImageView) findViewById(R.id.audio_books_button)).setImageResource(R.drawable.icon_audio_book_unselected);
                } else {
                    ((ImageView) findViewById(R.id.icon_audio_book)).setImageResource(R.drawable.icon_audio_book_unselected);
                    ((TextView) findViewById(R.id.icon_audio_book_text)).setTextColor(textColorUnselected);
                }
                break;
            case R.id.news_button:
                if (getResources().getBoolean(R.bool.portrait)) {
                    ((ImageView) findViewById(R.id.news_button)).setImageResource(R.drawable.icon_news_unselected);
                } else {
                    ((ImageView) findViewById(R.id.icon_news)).setImageResource(R.drawable.icon_news_unselected);
                    ((TextView) findViewById(R.id.icon_news_text)).setTextColor(textColorUnselected);
                }
                break;
            // The search icon is reset in both orientations, but only landscape layouts have its
            // text label.
            case R.id.search_button:
                ((ImageView) findViewById(R.id.search_button)).setImageResource(R.drawable.icon_search_unselected);
                if (!getResources().getBoolean(R.bool.portrait)) {
                    ((TextView) findViewById(R.id.icon_search_text)).setTextColor(textColorUnselected);
                }
                break;
            case R.id.profile_button:
                if (getResources().getBoolean(R.bool.portrait)) {
                    // Portrait profile uses a background drawable when selected, so the unselected
                    // colour is set on the button explicitly here.
                    findViewById(R.id.profile_button).setBackgroundColor(getResources().getColor(R.color.top_menu_background_unselected));
                    ((ImageView) findViewById(R.id.top_menu_profile_icon_imageview)).setImageResource(R.drawable.icon_profile_unselected);
                } else {
                    ((ImageView) findViewById(R.id.icon_profile)).setImageResource(R.drawable.icon_profile_unselected);
                    ((TextView) findViewById(R.id.icon_profile_text)).setTextColor(textColorUnselected);
                }
                break;
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The flag is set before the tab id is stored, and it blocks fragment transactions until
        // onResume clears it.
        mStateSaved = true;
        outState.putInt(CURRENT_VIEW_KEY, mCurrentView);
    }

    /**
     * Each label is shown only while its component is in beta, with the placeholder replaced by
     * the last stored version; the text reads as empty when no version was ever stored.
     */
    private void setReaderPlayerVersions() {
        TextView tv = (TextView) findViewById(R.id.side_menu_player);
        if (ralmeLinConfiguration.isPlayerInBeta()) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(getString(R.string.side_menu_player).replace("${PLAYER_VERSION}", getLastVersion(ERPublizonJSUpdater.System.PLAYER)));
        } else {
            tv.setVisibility(View.GONE);
        }

        tv = (TextView) findViewById(R.id.side_menu_reader);
        if (ralmeLinConfiguration.isReaderInBeta()) {
            tv.setVisibility(View.VISIBLE);
            tv.setText(getString(R.string.side_menu_reader).replace("${READER_VERSION}", getLastVersion(ERPublizonJSUpdater.System.READER)));
        } else {
            tv.setVisibility(View.GONE);
        }
    }

    /**
     * Returns "" when no version has been stored for that system.
     */
    private String getLastVersion(ERPublizonJSUpdater.System system) {
        // Reads from the same preference file name the JS updater uses; a System constant other
        // than READER or PLAYER leaves the result null.
        SharedPreferences preferences = getSharedPreferences("ERPublizonJSUpdater", MODE_PRIVATE);
        String lastVersion = null;
        switch (system) {
            case READER:
                lastVersion = preferences.getString("last_reader_version", "");
                break;
            case PLAYER:
                lastVersion = preferences.getString("last_player_version", "");
                break;
        }
        return lastVersion;
    }

    private class UpdateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so the labels can be updated
            // directly here.
            setReaderPlayerVersions();
        }
    }

    /**
     * Returns 0, the level that shows no dialog, when nothing has been stored yet.
     */
    private int getEndOfLife() {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.configuration_preferences), Context.MODE_PRIVATE);
        return sharedPref.getInt("endOfLife", 0);
    }

    /**
     * Each fragment is created only if its field is still null, so repeated calls keep existing
     * instances; only the news fragment for the current orientation is built.
     */
    private void createFragments() {
        if (mTopMenuFragment == null) {
            mTopMenuFragment = TopMenuFragment.newInstance(TopMenuFragment.Tabs.News);
        }

        // Figure out if we are top or side menu
        if (getResources().getBoolean(R.bool.portrait)) {
            if (mPhoneNewsFragment == null) {
                mPhoneNewsFragment = new PhoneNewsFragment();
            }
        } else {
            if (mNewsFragment == null) {
                mNewsFragment = new NewsFragment();
            }
        }

        if (mEbooksFragment == null) {
            // Both shelves use BookShelfFragment and differ only by the resource source passed in.
            mEbooksFragment = BookShelfFragment.newInstance(ERPublizonResource.Source.RALMELIN);
        }

        if (mAudioBookShelfFragment == null) {
            mAudioBookShelfFragment = BookShelfFragment.newInstance(ERPublizonResource.Source.NETLYDBOG);
        }

        if (mProfileFragment == null) {
            mProfileFragment = new ProfileFragment();
        }
    }

    /**
     * Called to update the number in the "reservations" menu
     * item.
     */
    private void updateReservationNotification() {
        // Counts reservations whose status is REDEEMABLE; every value in the data source map is
        // cast to ERPublizonReservation.
        int waiting_count = 0;
        for (ERPublizonResource reservation : ERPublizonDataSource.getInstance().getReservations().values()) {
            // Status 2: ready to be borrowed
            if (((ERPublizonReservation) reservation).getStatus() == ERPublizonReservation.REDEEMABLE) {
                waiting_count++;
            }
        }

        // Layouts without the badge view skip the update. Example: three reservations with two
        // redeemable show "2"; with none redeemable the badge turns INVISIBLE and keeps its space.
        TextView notification = (TextView) findViewById(R.id.top_menu_notification);
        if (notification != null) {
            if (waiting_count > 0) {
                notification.setText("" + waiting_count);
                notification.setVisibility(View.VISIBLE);
            } else {
                notification.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Registers the listener for ERPublizonDataSource reservationlist
     * updates, which updates the number in the notification indicator
     * of the "reservations" menu item.
     */
    private void setupReservationNotification() {
        // Paired with removeReservationlistObserver in onPause, so the listener is registered only
        // while the activity is resumed.
        ERPublizonDataSource.getInstance().addReservationlistObserver(mReservationsResultListener);
    }

    /**
     * -1 means the data source had no information, so the stored level is used. A level above 0
     * shows the update dialog: 1 offers a postpone button, 2 does not and passes true as the last
     * dialog argument. Example: stored 0, new 2 gives the dialog without postponing and stores 2;
     * stored 1, new -1 gives the dialog with postponing and writes nothing.
     */
    private void setEndOfLife(int endOfLife) {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.configuration_preferences), Context.MODE_PRIVATE);
        int oldEndOfLife = sharedPref.getInt("endOfLife", 0);

        if (endOfLife == -1) {
            // No information
            endOfLife = oldEndOfLife;
        }

        if (endOfLife > 0) {
            // With endOfLife 1 the user may postpone ("Ikke nu"); with 2 there is no such option.
            ERDialogActivity.launchDialog(this, "Hent den nye ralmeLin app", "Der er kommet en ny ralmeLin i Google Play. Den nye app giver dig et friskt design og en forbedret brugeroplevelse.", endOfLife == 1 ? "Ikke nu" : null, "Gå til Google Play", 666, endOfLife == 2);
        }

        // Only write if this is an update to the previous state.
        if (endOfLife != -1 && endOfLife != oldEndOfLife) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("endOfLife", endOfLife);
            editor.apply();
        }
    }

    /**
     * Called on any result when interacting with Reservations in the ERPublizonDataSource.
     * Updates the number in the notification indicator of the "reservations" menu item.
     */
    private ERPublizonGetReservationsResultListener mReservationsResultListener =
            new ERPublizonGetReservationsResultListener() {
                // Observer registered while resumed: any reservation list result refreshes the
                // badge from the data source cache, not from the list it receives.
                @Override
                public void getResult(Map<String, ERPublizonReservation> reservationList) {
                    updateReservationNotification();
                }

                @Override
                public void getError(int responseCode, String errorString) {
                    Log.e(TAG, errorString);
                    // makeErrorToast returning null means no specific message exists for the
                    // error, so a generic toast with the response code is shown instead.
                    Toast errorText = ERPublizonDataSource.getInstance().makeErrorToast(responseCode, errorString);
                    if (errorText == null) {
                        ralmeLinApplication.toast(responseCode + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                    }
                }
            };

    /**
     * Submit a request to remove a reservation.
     *
     * @param reservation The reservation to remove.
     */
    private void deleteReservation(ERPublizonReservation reservation) {
        // On success the reservations are fetched again so the data source's list no longer holds
        // the deleted one; failures are logged and reported with a toast.
        ERPublizonDataSource.getInstance().deleteReservation(
                new ERPublizonSimpleResultListener() {
                    @Override
                    public void success() {
                        refetchReservations();
                    }

                    @Override
                    public void error(int responseCode, String errorString) {
                        Log.e(TAG, "Error " + responseCode + " deleting reservation: " + errorString);
                        ralmeLinApplication.fancyToast(SideMenuActivity.this,
                                getString(R.string.error_removing_reservation));
                    }
                },
                reservation.getIsbn(),
                reservation.getSource().toString());
    }

    /**
     * Submit a request to remove an item form the "read-later" list.
     *
     * @param readLaterListItem The item to remove
     */
    private void deleteReadLaterListItem(ERPublizonReadLaterListItem readLaterListItem) {
        // Success refetches the read-later list; on error the generic removal message is shown
        // only when makeErrorToast gives no specific toast, and a warning is always logged.
        ERPublizonDataSource.getInstance().removeFromReadLaterList(
                new ERPublizonRemoveFromReadLaterListResultListener() {
                    @Override
                    public void getResult() {
                        refetchReadingList();
                    }

                    @Override
                    public void getError(int responseCode, String errorString) {
                        Toast errorText = ERPublizonDataSource.getInstance().makeErrorToast(responseCode, errorString);
                        if (errorText == null) {
                            ralmeLinApplication.fancyToast(SideMenuActivity.this,
                                    getString(R.string.error_removing_read_later_item));
                        }
                        Log.w(TAG, "Error removing book from read later list: " + errorString);
                    }
                },
                readLaterListItem.getIsbn(),
                readLaterListItem.getSource());
    }

    /**
     * Refetch reservations list. Does not update any visual or
     * data model parts of the application.
     */
    private void refetchReservations() {
        // The result is ignored here; the call exists to refresh the data source's reservation
        // list after a deletion.
        ERPublizonDataSource.getInstance().fetchReservations(new ERPublizonGetReservationsResultListener() {
            @Override
            public void getResult(Map<String, ERPublizonReservation> reservationList) {
                // This routine changes no rendering, so no need to do special work here.
            }

            @Override
            public void getError(int responseCode, String errorString) {
                Log.e(TAG, "Could not refetch reservations: " + errorString);
                Toast errorText = ERPublizonDataSource.getInstance().makeErrorToast(responseCode, errorString);
                if (errorText == null) {
                    ralmeLinApplication.toast(responseCode + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Reload the ralmeLin read-later list.
     */
    private void refetchReadingList() {
        // Same pattern as refetchReservations, for the read-later list after an item is removed.
        ERPublizonDataSource.getInstance().fetchReadingList(new ERPublizonFetchReadingListItemResultListener() {
            @Override
            public void getResult(HashMap<String, ERPublizonReadLaterListItem> reservationList) {
                // Changes no rendering, so no need to do anything here
            }

            @Override
            public void getError(int responseCode, String errorString) {
                Log.e(TAG, "Could not fetch reading list: " + errorString);
                Toast errorText = ERPublizonDataSource.getInstance().makeErrorToast(responseCode, errorString);
                if (errorText == null) {
                    ralmeLinApplication.toast(responseCode + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                }
            }
        });
    }

    /**
     * Forwards a shelf page click to both shelf fragments, whichever tab is current; each field is
     * checked for null first.
     */
    public void switchShelfPage(View view) {
        if (mEbooksFragment != null) {
            mEbooksFragment.switchShelfPage(view);
        }
        if (mAudioBookShelfFragment != null) {
            mAudioBookShelfFragment.switchShelfPage(view);
        }
    }

    public void frontPageSubscriptionClick(View view) {
        // Starts search through SearchActivity.launchSearch with its flag set to true, rather than
        // through the tab request code.
        SearchActivity.launchSearch(this, true);
    }

    public void frontPageGlobalClick(View view) {
        // Unlike newsletter, this opens the address in an external app through ACTION_VIEW.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.news_global_url))));
    }

    public void betaClick(View view) {
        // A tap within 1000 ms of the previous one extends the run, while a slower tap starts a
        // new run at 1. Example: taps at 0, 400, 800, 1200 and 1600 ms count 1 to 5, and the fifth
        // opens BackstageActivity and resets the count.
        if (mLastClickTime + 1000 > SystemClock.elapsedRealtime()) {
            mBetaClicks++;
        } else {
            mBetaClicks = 1;
        }

        mLastClickTime = SystemClock.elapsedRealtime();

        if (mBetaClicks > 4) {
            mBetaClicks = 0;
            startActivity(new Intent(this, BackstageActivity.class));
        }
    }
}
