package dk.ralmelin.views.BookList;

import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.ralmelin.R;
import dk.ralmelin.data.LogInChangeListener;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.helper.TextUtil;

import java.util.List;

/**
 * BookList view
 */
public class BookList extends RelativeLayout
        implements LogInChangeListener {
    private static final String TAG = BookList.class.getSimpleName();
    private boolean mIsEmpty = true;
    private boolean mResourcesLoaded = false;
    private ProgressBar mProgressBar;
    private TextView mTitleView;
    private TextView mEmptyView;
    private BookListAdapter mBookListAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView mRecyclerView;

    /**
     * Builds the whole list view in code. It starts in the loading state, showing the progress
     * bar, until setResources is called.
     */
    public BookList(Activity activity) {
        super(activity);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.book_list, this, true);

        mProgressBar = (ProgressBar) findViewById(R.id.book_list_progress_bar);
        mTitleView = (TextView) findViewById(R.id.book_list_title);
        mTitleView.setTypeface(TextUtil.getOxygen700());
        mEmptyView = (TextView) findViewById(R.id.book_list_empty);
        mEmptyView.setTypeface(TextUtil.getOxygenRegular());

        // init recycler view (list of books)
        ralmeLinApplication application = (ralmeLinApplication) activity.getApplication();
        mBookListAdapter = new BookListAdapter(activity);
        // The user name may be null when nobody is logged in. The adapter only requests loan
        // status once a name is set.
        mBookListAdapter.setUserName(application.getUserName());

        // create layout manager and set orientation to horizontal
        mLayoutManager = new BookListLayoutManager(activity, LinearLayoutManager.HORIZONTAL, false);

        mRecyclerView = (RecyclerView) findViewById(R.id.book_list_recycler_view);
        // optimization - if all elements always have the same size.
        mRecyclerView.setHasFixedSize(true);

        mRecyclerView.setAdapter(mBookListAdapter);
        mRecyclerView.setLayoutManager(mLayoutManager);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // check if we are at end of scrolling in x direction
                if (!mRecyclerView.canScrollHorizontally(1)) {
                    mBookListAdapter.loadMore();
                }
            }
        });

        updateVisibility();
    }

    public Parcelable getLayoutManagerState() {
        return mLayoutManager.onSaveInstanceState();
    }

    public void setLayoutManagerState(Parcelable parcelable) {
        // With no saved state, jump to the start so a reused view does not keep an old scroll
        // offset.
        if (null == parcelable) {
            mLayoutManager.scrollToPosition(0);
        } else {
            mLayoutManager.onRestoreInstanceState(parcelable);
        }
    }

    public void setEmptyText(String text) {
        mEmptyView.setText(text);
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
    }

    public void disableAvailability() {
        mBookListAdapter.disableAvailability();
    }

    public void forceSubscription() {
        mBookListAdapter.forceSubscription();
    }

    public void setHasMore(boolean hasMore) {
        mBookListAdapter.showSpinner(hasMore);
    }

    public void setOnLoadMoreListener(BookListFragment.OnLoadMoreListener listener) {
        mBookListAdapter.setOnLoadMoreListener(listener);
    }

    public void setResources(List<? extends ERPublizonResource> resources) {
        mBookListAdapter.setResources(resources);
        mResourcesLoaded = true;
        // A null list and an empty list both count as empty. Once resources have been set, the
        // progress bar is shown again only by showLoading.
        mIsEmpty = resources == null || resources.size() == 0;
        updateVisibility();
    }

    /**
     * Back to the loading state of a new list: no books, no load-more, the progress bar shown.
     */
    public void showLoading() {
        mBookListAdapter.setResources(null);
        mBookListAdapter.setOnLoadMoreListener(null);
        mBookListAdapter.showSpinner(false);
        mResourcesLoaded = false;
        updateVisibility();
    }

    public void setViewPool(RecyclerView.RecycledViewPool pool) {
        mRecyclerView.setRecycledViewPool(pool);
    }

    /**
     * Update the visibility of our children views (progress bar, empty view and recycler view).
     *
     * Mutual exclusive we show:
     * progress bar when loading resources
     * empty text if resources where loaded but list was empty
     * recycler view if resources where loaded and not empty
     */
    private void updateVisibility() {

        if (!mResourcesLoaded) {
            mEmptyView.setVisibility(GONE);
            mProgressBar.setVisibility(VISIBLE);
            // INVISIBLE, not GONE, so the list keeps its space while loading. When the list is
            // empty it is removed from layout instead.
            mRecyclerView.setVisibility(INVISIBLE);
        } else if (mIsEmpty) {
            mEmptyView.setVisibility(VISIBLE);
            mProgressBar.setVisibility(GONE);
            mRecyclerView.setVisibility(GONE);
        } else {
            mEmptyView.setVisibility(GONE);
            mProgressBar.setVisibility(GONE);
            mRecyclerView.setVisibility(VISIBLE);
        }
    }

    /**
     * The type argument is ignored. setUserName does nothing when the name is unchanged.
     */
    @Override
    public void callback(final String userName, final int type) {
        // update chosen userName.
        mBookListAdapter.setUserName(userName);
    }
}
