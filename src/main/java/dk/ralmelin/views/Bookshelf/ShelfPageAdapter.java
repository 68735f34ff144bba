package dk.ralmelin.views.Bookshelf;

import android.app.Activity;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonSearchResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonQuery;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchCollection;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchResult;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.views.BookList.BookList;
import dk.ralmelin.views.SearchLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A RecyclerView adapter showing one BookList per topic query.
 */
public class ShelfPageAdapter extends RecyclerView.Adapter<ShelfPageAdapter.ViewHolder> {

    /**
     * Log tag; the shelf adapter's warnings for failed fetches are written under it.
     */
    private static final String TAG = ShelfPageAdapter.class.getSimpleName();

    private Activity mActivity;
    private String mCurrentSort;
    /**
     * Rows whose query has no entry here have not received their first page yet, so binding shows
     * their book list as loading.
     */
    private Map<ERPublizonQuery, List<ERPublizonResource>> mResources = new HashMap<>();
    private Map<ERPublizonQuery, Boolean> mHasMore;
    private ERPublizonResource.Source mSource;

    /**
     * Saved layout manager states of the book lists, by adapter position.
     */
    private Map<Integer, Parcelable> mListOffsets = new HashMap<>();

    private List<ERPublizonQuery> mTopicQueries;

    private RecyclerView.RecycledViewPool mViewPool = new RecyclerView.RecycledViewPool();

    /**
     * Fetching starts here, before any view is attached. With null queries nothing is fetched and
     * the adapter has no rows.
     */
    public static ShelfPageAdapter newInstance(Activity activity,
                                               ERPublizonResource.Source source,
                                               @Nullable List<ERPublizonQuery> queries) {
        ShelfPageAdapter shelfPageAdapter = new ShelfPageAdapter();
        shelfPageAdapter.mActivity = activity;
        shelfPageAdapter.mCurrentSort = activity.getString(R.string.sort_no_sort);
        shelfPageAdapter.mHasMore = new HashMap<>();
        shelfPageAdapter.mSource = source;
        shelfPageAdapter.mTopicQueries = queries;
        shelfPageAdapter.fetchResources();
        return shelfPageAdapter;
    }

    /**
     * Gets the first page of Books for each topic, and notifies the adapter
     * so that the BookLists will be redrawn
     */
    private void fetchResources() {
        if(mTopicQueries == null) {
            return;
        }

        // Pages go to the maps of this sort; setSort replaces them, so a page of an earlier sort
        // that arrives late is not shown.
        final Map<ERPublizonQuery, List<ERPublizonResource>> resources = mResources;
        final Map<ERPublizonQuery, Boolean> hasMore = mHasMore;
        for (final ERPublizonQuery query : mTopicQueries) {
            ERPublizonDataSource.getInstance().search(new ERPublizonSearchResultListener() {
                @Override
                public void getResult(ERPublizonSearchResult result) {
                    // Each query's result arrives separately and in any order, so the row is found
                    // again by the query's index rather than by request order.
                    hasMore.put(query, result.isMore());
                    List<ERPublizonResource> books = new ArrayList<>();
                    for (ERPublizonSearchCollection collection : result.getData()) {
                        books.addAll(collection.getSearchRecords());
                    }
                    // A page for a query that already has books is appended to its list instead of
                    // replacing it.
                    if(resources.containsKey(query)) {
                        resources.get(query).addAll(books);
                    } else {
                        resources.put(query, books);
                    }

                    notifyItemChanged(mTopicQueries.indexOf(query));
                }

                @Override
                public void getError(int statusCode, String message) {
                    Log.w(TAG, "Could not fetch books: " + statusCode + " - " + message);

                    //Show a toast describing the error.
                    if(ERPublizonDataSource.getInstance().makeErrorToast(statusCode, message) == null) {
                        if (!message.contains(mActivity.getString(R.string.network_error_exception))
                                && !message.contains(mActivity.getString(R.string.network_error_result_null))) {
                            ralmeLinApplication.toast(statusCode + " - " + mActivity.getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                        }
                    }
                }
            },
            // The topic query is the category, as in the load-more listener below.
            "", 0,
            mActivity.getResources().getInteger(R.integer.page_size),
            null, query.getQuery(), mCurrentSort, mSource);
        }
    }

    /**
     * Called from the fragment's recycler listener; the key is the same adapter position that
     * onBindViewHolder looks up.
     */
    public void setState(int index, Parcelable state) {
        mListOffsets.put(index, state);
    }

    public void setSort(String newSort) {
        // Choosing the current sort again keeps the loaded pages and sends no new requests.
        if (mCurrentSort.equals(newSort)) {
            return;
        }

        mCurrentSort = newSort;
        mResources = new HashMap<>();
        mHasMore = new HashMap<>();

        // First clear the lists and notify that they changed
        notifyDataSetChanged();
        // Runs after notifyDataSetChanged, so the rows are rebound against the emptied maps before
        // any new page arrives.
        fetchResources();
    }

    public ShelfPageAdapter() {
        super();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BookList bookList = new BookList(mActivity);
        // One pool is shared by every BookList, so book views can move between rows.
        bookList.setViewPool(mViewPool);
        return new ViewHolder(bookList);
    }

    @Override
    public void onBindViewHolder(final ViewHolder viewHolder, final int position) {
        final ERPublizonQuery currentQuery = mTopicQueries.get(position);
        final BookList bookList = viewHolder.getBookList();
        bookList.setTitle(currentQuery.getTitle());
        bookList.setEmptyText(mActivity.getString(R.string.error_getting_books));

        // Title and empty text are always set. Books, the load-more listener and the saved scroll
        // state are set only once this query's first page exists; until then the row shows it is
        // loading, not the books it showed before.
        if (mResources != null && mResources.get(currentQuery) != null) {
            bookList.setResources(mResources.get(currentQuery));
            // A missing more flag counts as no more pages.
            bookList.setHasMore(mHasMore.get(currentQuery) == null ? false : mHasMore.get(currentQuery));
            bookList.setOnLoadMoreListener(new SearchLoadMoreListener(bookList, "",
                    null, currentQuery.getQuery(),
                    mCurrentSort,
                    mActivity.getResources().getInteger(R.integer.page_size),
                    mSource));
            // Gets null when no state was saved for this position.
            bookList.setLayoutManagerState(mListOffsets.get(position));
        } else {
            bookList.showLoading();
        }
    }

    @Override
    public int getItemCount() {
        if (mTopicQueries == null)
            return 0;
        return mTopicQueries.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private final BookList mBookList;

        public ViewHolder(BookList bookList) {
            super(bookList);
            mBookList = bookList;
        }

        public BookList getBookList() {
            return mBookList;
        }
    }
}
