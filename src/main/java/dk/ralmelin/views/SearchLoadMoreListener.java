/*
 * Fetches the next page of search results when the book list asks for more, and appends them to
 * the collection it is given. The query, filters, category, sorting, page size and source are
 * fixed at construction; the offset is the collection's current size. mSearching blocks a second
 * request while one is outstanding, and each response or error updates the list's has-more flag.
 */
package dk.ralmelin.views;

import android.support.annotation.Nullable;
import android.util.Log;

import dk.ralmelin.data.Delegates.ERPublizonSearchResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchCollection;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchResult;
import dk.ralmelin.views.BookList.BookList;
import dk.ralmelin.views.BookList.BookListFragment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class SearchLoadMoreListener implements BookListFragment.OnLoadMoreListener {

    private static final String TAG = SearchLoadMoreListener.class.toString();
    /**
     * True while a search request is outstanding; calls to onLoadMore in that time are ignored.
     */
    private boolean mSearching = false;

    private String mQuery;
    private BookList mBookList;
    private Map<String, List<String>> mFilters;
    private String mCategory;
    private String mSorting;
    private int mPageSize;
    private ERPublizonResource.Source mSource;

    /**
     * filters, category and sorting may be null and are passed to the search unchanged.
     */
    public SearchLoadMoreListener(BookList bookList, String query, @Nullable Map<String, List<String>> filters,
                                  @Nullable String category, @Nullable String sorting, int pageSize,
                                  ERPublizonResource.Source source) {
        this.mBookList = bookList;
        this.mPageSize = pageSize;
        this.mQuery = query;
        this.mFilters = filters;
        this.mCategory = category;
        this.mSorting = sorting;
        this.mSource = source;
    }

    @Override
    public void onLoadMore(Collection<? extends ERPublizonResource> resources) {
        if (!mSearching) {
            mSearching = true;

            // The collection's size is the offset. For example, with 20 items and a page size of
            // 20, the request starts at 20, and a full page brings the size to 40 for the next
            // call.
            ERPublizonDataSource.getInstance().search(new ERPublizonSearchResultListener() {
                @Override
                public void getResult(ERPublizonSearchResult data) {
                    // Flattens the records of every returned collection into one list, keeping
                    // their order.
                    List searchList = new ArrayList<>();
                    for (ERPublizonSearchCollection searchCollection : data.getData()) {
                        searchList.addAll(searchCollection.getSearchRecords());
                    }

                    // Add search items
                    resources.addAll(searchList);

                    mSearching = false;
                    // The server's "more" flag decides whether the list keeps asking for pages.
                    mBookList.setHasMore(data.isMore());
                }

                @Override
                public void getError(int errorCode, String message) {

                    Log.d(TAG, "Error " + errorCode + " - " + message);

                    ERPublizonDataSource.getInstance().makeErrorToast(errorCode, message);

                    mSearching = false;
                    // After an error, has-more is set to true and the guard is cleared, so the
                    // list can ask for the same page again.
                    mBookList.setHasMore(true);
                }
            }, mQuery, resources.size(), mPageSize, mFilters, mCategory, mSorting, mSource);
        }
    }
}
