/*
 * Hosts a full-screen search screen. A search view in the action bar submits a filtered query,
 * which builds one results fragment for all titles and one for each of three category shelves, and
 * the selected shelf's fragment is shown in the search_results container. The per-shelf category
 * query lists arrive asynchronously from a topics feed. Until they arrive, a submitted search is
 * only marked pending, and the feed callback runs it later. Tapping the already selected shelf
 * opens a category picker, and fragment swaps caused by its result are deferred to onPostResume.
 * Choosing another tab finishes this activity with that tab as the result, and the query, flags
 * and lists are kept across recreation in the saved-state bundle.
 */
package dk.ralmelin.views.SearchPage;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonFetchTopicFeedResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonQuery;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.ObjectModel.ERPublizonTopic;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.helper.TextUtil;
import dk.ralmelin.views.Bookshelf.SortMenu;
import dk.ralmelin.views.SideMenu.NavigationDrawerFragment;
import dk.ralmelin.views.TopMenu.TopMenuFragment;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;
import dk.melnetix.lib.utils.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Serves as its own query listener for the search view and as the drawer callback target, which
 * hands drawer selections back to the drawer fragment.
 */
public class SearchActivity extends FragmentActivity
        implements SearchView.OnQueryTextListener,
        NavigationDrawerFragment.NavigationDrawerCallbacks
{


    /**
     * Request codes for the three category pickers started by showCategory; onActivityResult uses
     * them to tell which shelf's selection came back.
     */
    private static final int REQUEST_CODE_ADULT = 9265;
    private static final int REQUEST_CODE_YOUTH = 7940;
    private static final int REQUEST_CODE_NON_FICTION = 5715;

    /**
     * Keys for intent extras and saved state; SUBSCRIPTIONS and SUBSCRIPTIONS_START are read from
     * the launch intent on a fresh start and from the bundle after recreation.
     */
    private final static String QUERY = "query";
    private final static String ADULT_QUERIES = "adultQueries";
    private final static String YOUTH_QUERIES = "youthQueries";
    private final static String NON_FICTION_QUERIES = "nonFictionQueries";
    private final static String SUBSCRIPTIONS = "subscriptions";
    private final static String DID_SEARCH = "didSearch";
    private final static String SORTING = "sorting";
    private final static String SUBSCRIPTIONS_START = "subscriptionsStart";


    /**
     * For each shelf there is a result fragment, a category query list whose index 0 is the entry
     * prepended by fetchEBookTopics, and the selected index into that list, which is sent to the
     * category picker and comes back from it.
     */
    private SearchPageFragment mAdult;
    ArrayList<ERPublizonQuery> mAdultQueriesEBook;
    private int mCurrentAdultQuery = 0;


    private SearchPageFragment mYouth;
    ArrayList<ERPublizonQuery> mYouthQueriesEBook;
    private int mCurrentYouthQuery = 0;


    private SearchPageFragment mNonFiction;
    ArrayList<ERPublizonQuery> mNonFictionQueriesEBook;
    private int mCurrentNonFictionQuery = 0;


    /**
     * View id of the shelf tab whose fragment is shown; it starts on the all-categories tab, which
     * has no category picker.
     */
    private int mSelectedView = R.id.ebooks_search_textview;

    /**
     * mQueriesEBookLoaded gates performSearch, and mQueryPending records a search requested before
     * the lists arrived so that the feed callback can run it.
     */
    private boolean mQueriesEBookLoaded = false;
    private boolean mQueryPending = false;
    private SearchPageFragment mSearch;


    private NavigationDrawerFragment mNavigationDrawerFragment;
    private TopMenuFragment mTopMenuFragment;
    private SearchView mSearchView;
    /**
     * mFirstStart lets onCreateOptionsMenu open the search field only once, and it keeps onResume
     * from clearing focus before the search view exists.
     */
    private boolean mFirstStart = true;
    private String mQuery;
    private boolean mDidSearch = false;
    private String mSorting;
    /**
     * Filter passed to result fragments only while mSubscriptionsOnly is set; onCreate fills it
     * with one key mapped to a one-element list.
     */
    private final HashMap<String, List<String>> mSubscriptionFilter = new HashMap<>(1);
    private static final String TAG = SearchActivity.class.toString();
    private boolean mSubscriptionsOnly = false;
    private boolean mSubscriptionsStart = false;
    private boolean mMenuCreated = false;
    /**
     * Fragment chosen in onActivityResult, held until onPostResume commits it, because
     * onActivityResult runs before the activity has resumed and a commit there could come after
     * its state was saved.
     */
    private Fragment mTempFragment = null;
    /**
     * Last toast shown by toggleSubscription, cancelled before the next one so that quick toggles
     * don't queue up messages.
     */
    private Toast mOldToast = null;


    /**
     * Starts the search screen for a result under the tab request code. The flag is written as
     * both the subscriptions filter and the subscriptions-start mode, so a subscriptions launch
     * also runs a wildcard search as soon as the lists load.
     */
    public static void launchSearch(final Activity context, final boolean subscriptions) {
        final Intent searchPageIntent = new Intent(context, SearchActivity.class);
        searchPageIntent.putExtra(SUBSCRIPTIONS, subscriptions);
        searchPageIntent.putExtra(SUBSCRIPTIONS_START, subscriptions);
        context.startActivityForResult(searchPageIntent, TopMenuFragment.REQUEST_CODE_TAB);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subscription filter is built from string resources on each creation; the map is
        // final, so a repeated put replaces the same key.
        final List<String> item = new ArrayList<>(1);
        item.add(getString(R.string.search_subscriptions_map_key));
        mSubscriptionFilter.put(getString(R.string.search_subscriptions_map_value), item);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // Portrait is a boolean resource, so the orientation is locked to whichever one the
        // current resource configuration selects.
        if (getResources().getBoolean(R.bool.portrait)) {
            final ActionBar actionBar = getActionBar();

            if (actionBar != null) {
                actionBar.setIcon(R.color.transparent);
            }

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // A fresh start reads the launch intent. A subscriptions start presets the wildcard query
        // and marks it pending, so that it runs once the topic lists arrive.
        if (savedInstanceState == null) {
            mSubscriptionsOnly = getIntent().getBooleanExtra(SUBSCRIPTIONS, false);
            mSubscriptionsStart = getIntent().getBooleanExtra(SUBSCRIPTIONS_START, false);
            if (mSubscriptionsStart) {
                mQuery = "*";
                mQueryPending = true;
            }

            fetchEBookTopics();
        }
        else {
            // Restored state skips the network fetch only when the query and all three lists
            // survived. A null in any of them forces a refetch. For example, a screen recreated
            // before any search has a null mQuery, so it fetches again.
            mDidSearch = savedInstanceState.getBoolean(DID_SEARCH);
            mSorting = savedInstanceState.getString(SORTING);
            mSubscriptionsOnly = savedInstanceState.getBoolean(SUBSCRIPTIONS);
            mSubscriptionsStart = savedInstanceState.getBoolean(SUBSCRIPTIONS_START);
            mQuery = savedInstanceState.getString(QUERY);
            mAdultQueriesEBook = savedInstanceState
                    .getParcelableArrayList(ADULT_QUERIES);

            mYouthQueriesEBook = savedInstanceState
                    .getParcelableArrayList(YOUTH_QUERIES);

            mNonFictionQueriesEBook = savedInstanceState
                    .getParcelableArrayList(NON_FICTION_QUERIES);


            if (mQuery == null || mAdultQueriesEBook == null || mYouthQueriesEBook == null || mNonFictionQueriesEBook == null) {
                fetchEBookTopics();
            }
            else {
                mQueriesEBookLoaded = true;
            }
        }

        // The layout must be set before the tabs are styled and the drawer fragment is looked up,
        // since both steps depend on views from it.
        setContentView(R.layout.activity_search);

        // All three category tabs start with the light typeface; the all-categories tab keeps its
        // layout style as the first selection.
        styleDeselectedTextView(findViewById(R.id.book_shelf_adult_textview));
        styleDeselectedTextView(findViewById(R.id.book_shelf_youth_textview));
        styleDeselectedTextView(findViewById(R.id.book_shelf_nonfiction_textview));

        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getSupportFragmentManager().findFragmentById(R.id.side_menu_fragment);

        mNavigationDrawerFragment.setUp(
                R.id.side_menu,
                (DrawerLayout) findViewById(R.id.drawer_layout));

        // The top menu fragment is created here, but showMenus only attaches it on the first
        // search or on a subscriptions start.
        mTopMenuFragment = TopMenuFragment.newInstance(TopMenuFragment.Tabs.Search);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the first resume because onCreateOptionsMenu sets up mSearchView later and
        // requests focus itself.
        if (!mFirstStart) {
            searchClearFocus();
        }
    }

    /**
     * Moves focus from the search view to the results container, so the focus listener collapses
     * the field and hides the keyboard. It does nothing before the options menu exists.
     */
    private void searchClearFocus() {
        if (mSearchView == null) {
            return;
        }

        mSearchView.clearFocus();
        findViewById(R.id.search_results).requestFocus();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Applies a fragment chosen in onActivityResult, then a tab switch asked for by a
        // returning activity; each is cleared so that it runs only once.
        if (mTempFragment != null) {
            switchContainerContent(mTempFragment);
            mTempFragment = null;
        }
        if (newTabId != -1) {
            switchContent(findViewById(newTabId));
            newTabId = -1;
        }
    }

    private void switchContainerContent(final Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.search_results, fragment)
                .commit();
    }

    /**
     * View id of a tab button picked in a child activity. onActivityResult stores it and
     * onPostResume acts on it; -1 means there is no pending switch.
     */
    private int newTabId = -1;

    /**
     * Maps a tab button id to its TopMenuFragment.Tabs ordinal and finishes with that ordinal as
     * the result, so the caller changes tabs. For example, profile_button sends
     * Tabs.Profile.ordinal(). The search button returns early because this screen is already
     * search, and an unlisted id sends -1.
     */
    public void switchContent(final View view) {
        int tabId = -1;
        switch (view.getId()) {
            case R.id.e_books_button:
                tabId = TopMenuFragment.Tabs.eBooks.ordinal();
                break;
            case R.id.audio_books_button:
                tabId = TopMenuFragment.Tabs.AudioBooks.ordinal();
                break;
            case R.id.news_button:
                tabId = TopMenuFragment.Tabs.News.ordinal();
                break;
            case R.id.profile_button:
                tabId = TopMenuFragment.Tabs.Profile.ordinal();
                break;
            case R.id.search_button:
                return;
        }

        final Intent intent = new Intent();
        intent.putExtra(TopMenuFragment.RESULT_CODE_TAB, tabId);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onSaveInstanceState(@NonNull final Bundle outState) {
        // Only flags, query, sorting and the three lists are stored. The selected shelf and the
        // category indexes revert to their field defaults on recreation.
        super.onSaveInstanceState(outState);
        outState.putBoolean(DID_SEARCH, mDidSearch);
        outState.putString(SORTING, mSorting);
        outState.putBoolean(SUBSCRIPTIONS, mSubscriptionsOnly);
        outState.putBoolean(SUBSCRIPTIONS_START, mSubscriptionsStart);
        outState.putString(QUERY, mQuery);
        outState.putParcelableArrayList(ADULT_QUERIES, mAdultQueriesEBook);
        outState.putParcelableArrayList(YOUTH_QUERIES, mYouthQueriesEBook);
        outState.putParcelableArrayList(NON_FICTION_QUERIES, mNonFictionQueriesEBook);
    }

    @Override
    public void onBackPressed() {
        // After a search, or when launched in subscriptions mode, back first sends the user to the
        // home screen and then finishes with a cancelled result.
        if (mDidSearch || mSubscriptionsStart) {
            final Intent goToHome = new Intent(Intent.ACTION_MAIN);
            goToHome.addCategory(Intent.CATEGORY_HOME);
            goToHome.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(goToHome);
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        super.onCreateOptionsMenu(menu);
        // The menu holds a dot button that toggles the subscription filter and a collapsible
        // search view that this activity listens to.
        getMenuInflater().inflate(R.menu.search_menu, menu);
        final MenuItem dotButton = menu.findItem(R.id.action_dot_button);
        dotButton.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                toggleSubscription(item);
                return true;
            }
        });
        // In subscriptions-start mode the dot icon starts in its subscriptions state, matching
        // mSubscriptionsOnly as set from the same launch flag.
        if (mSubscriptionsStart) {
            dotButton.setIcon(getResources().getDrawable(R.drawable.circle_subscription_titles));
        }

        final MenuItem searchItem = menu.findItem(R.id.action_search);

        mSearchView = (SearchView) searchItem.getActionView();
        mSearchView.setIconifiedByDefault(true);
        mSearchView.setOnQueryTextListener(this);
        mSearchView.setQueryHint(getResources().getString(R.string.search_query_hint));
        mSearchView.setBackgroundColor(getResources().getColor(R.color.transparent));
        mSearchView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_EDIT_TEXT);
        mSearchView.setMaxWidth(getResources().getDimensionPixelOffset(R.dimen.search_max_width));

        // Focus controls both the soft keyboard and the collapsed state, which is what lets
        // searchClearFocus collapse the field.
        mSearchView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(final View v, final boolean hasFocus) {
                showKeyboard(hasFocus);
                mSearchView.setIconified(!hasFocus);
            }
        });


        // Only on the first menu creation. A normal launch opens the search field with focus for
        // typing, while a subscriptions launch shows the result menus at once because its wildcard
        // search is already pending.
        if (mFirstStart) {
            if (!mSubscriptionsStart) {
                mSearchView.setIconified(false);
                mSearchView.requestFocus();
            }
            else {
                showMenus();
            }
            mFirstStart = false;
        }


        // Makes the underline of the search view's edit field transparent.
        final int searchPlateId = mSearchView.getContext()
                .getResources().getIdentifier("android:id/search_plate", null, null);
        final View searchPlateView = mSearchView.findViewById(searchPlateId);
        // getIdentifier returns 0 for an unknown name, so the lookup may give null, and then the
        // styling is skipped.
        if (searchPlateView != null) {
            searchPlateView.setBackgroundColor(getResources().getColor(R.color.transparent));
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // Any item that reaches here hides the keyboard. Before any search it leaves the screen;
        // after a search it toggles the side drawer.
        showKeyboard(false);
        if (mDidSearch) {
            if (mNavigationDrawerFragment.isDrawerOpen()) {
                mNavigationDrawerFragment.closeDrawer();
            }
            else {
                mNavigationDrawerFragment.openDrawer();
            }
        }
        else {
            finish();
        }

        return true;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A category pick rebuilds that shelf's fragment with the returned index and defers its
        // display to onPostResume. A missing index defaults to 0, the prepended entry.
        switch (requestCode) {
            case REQUEST_CODE_ADULT:
                if (resultCode == RESULT_OK) {
                    mCurrentAdultQuery = data.getIntExtra(SearchCategoryActivity.CATEGORY_RESULT, 0);
                    // The selected category's query string is passed as both of the fragment's
                    // category arguments.
                    mAdult = SearchPageFragment.newInstance(mQuery, mSubscriptionsOnly ? mSubscriptionFilter : null, mAdultQueriesEBook.get(mCurrentAdultQuery).getQuery(), mAdultQueriesEBook.get(mCurrentAdultQuery).getQuery(), mSorting);
                    mTempFragment = mAdult;
                }
                break;
            case REQUEST_CODE_YOUTH:
                if (resultCode == RESULT_OK) {
                    mCurrentYouthQuery = data.getIntExtra(SearchCategoryActivity.CATEGORY_RESULT, 0);
                    mYouth = SearchPageFragment.newInstance(mQuery, mSubscriptionsOnly ? mSubscriptionFilter : null, mYouthQueriesEBook.get(mCurrentYouthQuery).getQuery(), mYouthQueriesEBook.get(mCurrentYouthQuery).getQuery(), mSorting);
                    mTempFragment = mYouth;

                }
                break;
            case REQUEST_CODE_NON_FICTION:
                if (resultCode == RESULT_OK) {
                    mCurrentNonFictionQuery = data.getIntExtra(SearchCategoryActivity.CATEGORY_RESULT, 0);
                    mNonFiction = SearchPageFragment.newInstance(mQuery, mSubscriptionsOnly ? mSubscriptionFilter : null, mNonFictionQueriesEBook.get(mCurrentNonFictionQuery).getQuery(), mNonFictionQueriesEBook.get(mCurrentNonFictionQuery).getQuery(), mSorting);
                    mTempFragment = mNonFiction;
                }

                break;
            case TopMenuFragment.REQUEST_CODE_TAB:
                if (resultCode == RESULT_OK) {
                    // Converts the returned ordinal back to a tab and then to its button id, which
                    // onPostResume passes to switchContent. For example, Tabs.Search maps to
                    // search_button, which switchContent ignores, so the screen stays open.
                    final int tabNumber = data.getIntExtra(TopMenuFragment.RESULT_CODE_TAB, 0);
                    final TopMenuFragment.Tabs tab = TopMenuFragment.Tabs.values()[tabNumber];
                    switch (tab) {
                        case eBooks:
                            newTabId = R.id.e_books_button;
                            break;
                        case AudioBooks:
                            newTabId = R.id.audio_books_button;
                            break;
                        case News:
                            newTabId = R.id.news_button;
                            break;
                        case Search:
                            newTabId = R.id.search_button;
                            break;
                        case Profile:
                            newTabId = R.id.profile_button;
                            break;
                    }
                }
                break;
            case SortMenu.REQUEST_CODE_SORT:
                if (resultCode == RESULT_OK) {
                    // The new sorting affects only fragments built afterwards, by the next search
                    // or category pick.
                    mSorting = data.getStringExtra(SortMenu.RESULT_SORT);
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case NavigationDrawerFragment.LOG_OUT_REQUEST_CODE:
                if (resultCode == RESULT_OK) {
                    // A confirmed logout result is handed to the drawer fragment.
                    mNavigationDrawerFragment.logout();
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Flips the filter, swaps the dot icon and shows the new mode, then resubmits the current
     * search text so that the results follow the filter. Empty text becomes a wildcard search, and
     * this also counts as a search for the back and menu handling.
     */
    public void toggleSubscription(final MenuItem item) {
        mSubscriptionsOnly = !mSubscriptionsOnly;

        if (mOldToast != null) {
            mOldToast.cancel();
        }
        if (mSubscriptionsOnly) {
            item.setIcon(getResources().getDrawable(R.drawable.circle_subscription_titles));
            mOldToast = ralmeLinApplication.toast(getString(R.string.search_subscriptions_only), Toast.LENGTH_SHORT);
        }
        else {
            item.setIcon(getResources().getDrawable(R.drawable.circle_all_titles));
            mOldToast = ralmeLinApplication.toast(getString(R.string.search_all_titles), Toast.LENGTH_SHORT);
        }
        onQueryTextSubmit(mSearchView.getQuery().toString());
    }

    /**
     * Showing toggles the soft input with SHOW_FORCED, so it depends on the keyboard being hidden
     * beforehand; hiding uses the search view's window token.
     */
    private void showKeyboard(final boolean show) {
        final InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);

        if (show) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
        else {
            imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
        }
    }


    /**
     * Attaches the top menu and reveals the category tabs once; mMenuCreated stops the same
     * fragment instance from being added twice.
     */
    private void showMenus() {
        if (mMenuCreated) {
            return;
        }
        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.search_results_top_menu, mTopMenuFragment)
                .commit();
        findViewById(R.id.search_results_category_menu)
                .setVisibility(View.VISIBLE);
        mMenuCreated = true;
    }

    @Override
    public boolean onQueryTextSubmit(final String s) {
        // The cleaned text is written back before the wildcard swap, and with submit false, so the
        // field never shows the wildcard and no second submit fires. If StringUtils.filterString
        // returns an empty string, the query becomes "*".
        mQuery = StringUtils.filterString(s);

        mSearchView.setQuery(mQuery, false);

        if (mQuery.isEmpty()) {
            mQuery = "*";
        }

        findViewById(R.id.search_activity).setBackgroundColor(getResources()
                .getColor(R.color.ralmelin_almost_near_white));

        showMenus();
        performSearch();
        mDidSearch = true;
        return true;
    }

    /**
     * Rebuilds all four result fragments from the current query, filter, sorting and each shelf's
     * selected category, then shows the selected shelf. A shelf whose list is null gets an empty
     * fragment. If the lists haven't loaded, it only marks the search pending.
     */
    private void performSearch() {
        searchClearFocus();
        if (mQueriesEBookLoaded) {
            mSearch = (mQuery != null) ? SearchPageFragment.newInstance(mQuery,
                    mSubscriptionsOnly ? mSubscriptionFilter : null, null,
                    null, mSorting) : SearchPageFragment.emptyInstance();
            mAdult = mAdultQueriesEBook != null ? SearchPageFragment
                    .newInstance(mQuery, mSubscriptionsOnly ? mSubscriptionFilter : null,
                            mAdultQueriesEBook.get(mCurrentAdultQuery).getQuery(),
                            mAdultQueriesEBook.get(mCurrentAdultQuery).getQuery(), mSorting) : SearchPageFragment.emptyInstance();
            mYouth = mYouthQueriesEBook != null ?
                    SearchPageFragment.newInstance(mQuery, mSubscriptionsOnly ? mSubscriptionFilter : null,
                            mYouthQueriesEBook.get(mCurrentYouthQuery).getQuery(),
                            mYouthQueriesEBook.get(mCurrentYouthQuery).getQuery(), mSorting) : SearchPageFragment.emptyInstance();
            mNonFiction = mNonFictionQueriesEBook != null ?
                    SearchPageFragment.newInstance(mQuery, mSubscriptionsOnly ? mSubscriptionFilter : null,
                            mNonFictionQueriesEBook.get(mCurrentNonFictionQuery).getQuery(),
                            mNonFictionQueriesEBook.get(mCurrentNonFictionQuery).getQuery(), mSorting) : SearchPageFragment.emptyInstance();
            replaceShelfPage(mSelectedView);

        }
        else {
            mQueryPending = true;
        }
    }

    /**
     * Looks up the fragment for a tab id and swaps it into the results container. A null fragment,
     * which is the case before any search, or an unknown id leaves the container as it is.
     */
    private void replaceShelfPage(final int id) {
        SearchPageFragment view = null;
        switch (id) {
            case R.id.ebooks_search_textview:
                if (mSearch == null) {
                    Log.w(TAG, "All categories fragment null");
                    return;
                }
                view = mSearch;
                break;
            case R.id.book_shelf_adult_textview:
                if (mAdult == null) {
                    Log.w(TAG, "Adult fragment null");
                    return;
                }
                view = mAdult;
                break;
            case R.id.book_shelf_youth_textview:
                if (mYouth == null) {
                    Log.w(TAG, "Youth fragment null");
                    return;
                }
                view = mYouth;
                break;
            case R.id.book_shelf_nonfiction_textview:
                if (mNonFiction == null) {
                    Log.w(TAG, "Non fiction fragment null");
                    return;
                }
                view = mNonFiction;
                break;
            default:
                return;
        }

        switchContainerContent(view);
    }

    /**
     * Requests the topics feed and fills each shelf's query list from the topic whose title
     * matches exactly. Unmatched titles are ignored, so a missing topic leaves that list as it
     * was, possibly null.
     */
    private void fetchEBookTopics() {
        mQueriesEBookLoaded = false;

        ERPublizonDataSource.getInstance().fetchTopicsFeed(new ERPublizonFetchTopicFeedResultListener() {
            @Override
            public void getResult(final List<ERPublizonTopic> categories) {
                for (final ERPublizonTopic category : categories) {
                    switch (category.getTitle()) {
                        case "Voksen":
                            mAdultQueriesEBook = category.getQueries();
                            // Each list is sorted first and then given a new entry at index 0
                            // built from the shelf's query resource, so the default index 0
                            // selects that entry.
                            Collections.sort(mAdultQueriesEBook);
                            mAdultQueriesEBook
                                    .add(0, new ERPublizonQuery("Alle titler", getString(R.string.search_query_adult_string)));
                            break;
                        case "B\u00f8rn og unge":
                            mYouthQueriesEBook = category.getQueries();
                            Collections.sort(mYouthQueriesEBook);
                            mYouthQueriesEBook
                                    .add(0, new ERPublizonQuery("Alle titler", getString(R.string.search_query_youth_string)));
                            break;

                        case "Faglitteratur":
                            mNonFictionQueriesEBook = category.getQueries();
                            Collections.sort(mNonFictionQueriesEBook);
                            mNonFictionQueriesEBook
                                    .add(0, new ERPublizonQuery("Alle titler", getString(R.string.search_query_non_fiction_string)));
                            break;


                    }
                }
                // Runs a search submitted while loading; the pending flag is cleared only after
                // that run.
                mQueriesEBookLoaded = true;
                if (mQueryPending) {
                    performSearch();
                    mQueryPending = false;
                }
            }

            @Override
            public void getError(final int errorCode, final String errorMessage) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
                            ralmeLinApplication.fancyToast(getApplicationContext(),
                                    getString(R.string.network_offline_mode));
                        }
                        else if (errorMessage
                                .contains(getString(R.string.network_error_result_null)) ||
                                errorMessage.contains(getString(R.string.network_error_exception))) {

                            ralmeLinApplication
                                    .toast(R.string.network_error_no_connection, Toast.LENGTH_SHORT);
                        }
                        else {
                            final Toast toast = ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMessage);
                            if (toast == null) {
                                Log.w(TAG, "Fetching topics failed: " + errorMessage);
                                ralmeLinApplication.toast(
                                        errorCode + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                            }
                        }
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
            }
        }, ERPublizonResource.Source.RALMELIN, false, false);
    }

    /**
     * Tapping the selected tab opens its category picker. Tapping another tab restyles both tabs,
     * shows that shelf's fragment and makes it the selection.
     */
    public void switchShelfPage(final View view) {
        if (view.getId() == mSelectedView) {
            showCategory(view);
        }
        else {
            styleDeselectedTextView(findViewById(mSelectedView));
            replaceShelfPage(view.getId());
            styleSelectedTextView(view);
            mSelectedView = view.getId();
        }
    }

    /**
     * Sends the tab's x position, the shelf's query list and its current index to the picker, with
     * a shelf-specific request code for onActivityResult. The all-categories tab has no picker,
     * and an unknown id is logged and ignored.
     */
    private void showCategory(final View view) {

        final Intent categoryIntent = new Intent(SearchActivity.this, SearchCategoryActivity.class);
        categoryIntent.putExtra(SearchCategoryActivity.ARG_POSITION, view.getX());
        int requestCode = -1;
        switch (view.getId()) {
            case R.id.book_shelf_adult_textview:
                categoryIntent.putExtra(SearchCategoryActivity.ARG_QUERIES, mAdultQueriesEBook);
                categoryIntent.putExtra(SearchCategoryActivity.ARG_SELECTION, mCurrentAdultQuery);
                requestCode = REQUEST_CODE_ADULT;
                break;
            case R.id.book_shelf_youth_textview:
                categoryIntent.putExtra(SearchCategoryActivity.ARG_QUERIES, mYouthQueriesEBook);
                categoryIntent.putExtra(SearchCategoryActivity.ARG_SELECTION, mCurrentYouthQuery);
                requestCode = REQUEST_CODE_YOUTH;
                break;
            case R.id.book_shelf_nonfiction_textview:
                categoryIntent.putExtra(SearchCategoryActivity.ARG_QUERIES, mNonFictionQueriesEBook);
                categoryIntent.putExtra(SearchCategoryActivity.ARG_SELECTION, mCurrentNonFictionQuery);
                requestCode = REQUEST_CODE_NON_FICTION;
                break;
            case R.id.ebooks_search_textview:
                return;
            default:
                Log.w(TAG, "Error 89: Category outside allowed parameters.");
                return;
        }

        startActivityForResult(categoryIntent, requestCode);
    }


    /**
     * Deselected tabs use the light typeface and selected tabs the heavier one; both helpers cast
     * the view, so only TextView ids may be passed.
     */
    private void styleDeselectedTextView(View view) {
        final TextView textView = (TextView) view;
        textView.setTypeface(TextUtil.getOpenSans300());
    }

    private void styleSelectedTextView(View view) {
        final TextView textView = (TextView) view;
        textView.setTypeface(TextUtil.getOpenSans600());
    }

    /**
     * Drawer selections go straight back to the drawer fragment.
     */
    @Override
    public void onNavigationDrawerItemSelected(int position) {
        mNavigationDrawerFragment.onNavigationDrawerItemSelected(position);
    }


    /**
     * Returning false leaves text changes to the default handling; searches run only on submit.
     */
    @Override
    public boolean onQueryTextChange(String s) {
        return false;
    }
}
