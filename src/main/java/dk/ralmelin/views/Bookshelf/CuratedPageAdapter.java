/*
 * Supplies the rows of a vertical list in which each row is a BookList for one curated topic.
 * While mLoading is set, or when there are no topics, the list is one row showing a message. A
 * topic row fetches its books on its first bind: getBooks searches for the ISBNs of up to a page
 * of the topic's items, stores the records per row position in mResources, sorts them into curated
 * order and calls notifyItemChanged. That rebind then finds the cached list and shows it.
 */
package dk.ralmelin.views.Bookshelf;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonSearchResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonCuratedTopic;
import dk.ralmelin.data.ObjectModel.ERPublizonCuratedTopicItem;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchCollection;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchRecord;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchResult;
import dk.ralmelin.views.BookList.BookList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class CuratedPageAdapter
        extends RecyclerView.Adapter<CuratedPageAdapter.ViewHolder>
{
    private static final String TAG = "CuratedPageAdapter";

    private Activity mActivity;
    private ERPublizonResource.Source mSource;
    private List<ERPublizonCuratedTopic> mTopics;
    /**
     * Cache of fetched records keyed by row position. setTopics does not clear it, so entries
     * belong to positions rather than to topics.
     */
    private Map<Integer, List<ERPublizonSearchRecord>> mResources = new HashMap<>();
    /**
     * True while topics are awaited; setTopics clears it.
     */
    private boolean mLoading;

    public static CuratedPageAdapter newInstance(Activity activity,
                                                 ERPublizonResource.Source source,
                                                 @Nullable List<ERPublizonCuratedTopic> topics,
                                                 boolean loading)
    {
        CuratedPageAdapter adapter = new CuratedPageAdapter();
        adapter.mActivity = activity;
        adapter.mSource = source;
        adapter.mTopics = topics;
        adapter.mLoading = loading;

        return adapter;
    }

    /**
     * New topics end the loading state and redraw every row.
     */
    public void setTopics(@Nullable List<ERPublizonCuratedTopic> topics)
    {
        this.mTopics = topics;
        this.mLoading = false;
        notifyDataSetChanged();
    }

    @Override
    @NotNull
    public ViewHolder onCreateViewHolder(@NotNull final ViewGroup parent, final int viewType)
    {
        // Each row view is a new BookList built on the activity; viewType is not used.
        BookList bookList = new BookList(mActivity);
        return new ViewHolder(bookList);
    }

    @Override
    public void onBindViewHolder(@NotNull ViewHolder holder, final int position)
    {
        BookList bookList = holder.getBookList();
        // While loading, the single row only shows the loading text.
        if (mLoading)
        {
            bookList.setEmptyText(mActivity.getString(R.string.book_shelf_curated_loading));
            return;
        }

        // The single placeholder row shown when there are no topics
        if (mTopics == null || mTopics.isEmpty())
        {
            bookList.setEmptyText(mActivity.getString(R.string.error_getting_books));
            return;
        }

        ERPublizonCuratedTopic topic = mTopics.get(position);
        bookList.setTitle(mActivity.getString(R.string.category_menu_theme) + " | " + topic.getTitle());

        // Set before the books arrive so a topic whose search returns nothing still shows a
        // message.
        bookList.setEmptyText(mActivity.getString(R.string.error_getting_books));

        if (mResources.get(position) == null)
        {
            // A reused row shows it is loading, not the books of the topic it showed before.
            bookList.showLoading();
            getBooks(topic.getBooks(), position);
        }
        else
        {
            bookList.setResources(mResources.get(position));
        }
    }

    private void getBooks(List<ERPublizonCuratedTopicItem> bookRefs, final int topicIndex)
    {
        int limit = mActivity.getResources().getInteger(R.integer.page_size);
        // The request is capped at the page size, e.g. 30 items with a page size of 20 ask for the
        // first 20 ISBNs.
        final int size = bookRefs.size() < limit ? bookRefs.size() : limit;
        List<ERPublizonCuratedTopicItem> subList = bookRefs.subList(0, size);
        final List<String> isbn = new ArrayList<>(size);
        for (ERPublizonCuratedTopicItem item : subList)
        {
            isbn.add(item.getIsbn());
        }
        HashMap<String, List<String>> map = new HashMap<>(1);
        // The ISBNs go in as a single filter under the key "term.isbn"; the search below passes an
        // empty query, offset 0 and size as the count.
        map.put("term.isbn", isbn);

        ERPublizonSearchResultListener listener = new ERPublizonSearchResultListener()
        {
            @Override
            public void getResult(ERPublizonSearchResult result)
            {
                // Records from all returned collections are flattened into one list.
                List<ERPublizonSearchRecord> resources = new ArrayList<>(size);
                for (ERPublizonSearchCollection collection : result.getData())
                {
                    resources.addAll(collection.getSearchRecords());
                }
                // Stored under the position captured when the request was made.
                mResources.put(topicIndex, resources);

                sortBooks(topicIndex, isbn);

                // The rebind finds the cached list and takes the setResources branch.
                notifyItemChanged(topicIndex);
            }

            @Override
            public void getError(final int errorCode, final String errorMessage)
            {
                // Errors are only logged; the row is left showing its loading state.
                Log.e(TAG, "Error " + errorCode + " searching for curated books: " + errorMessage);
            }
        };

        ERPublizonDataSource.getInstance().search(listener, "", 0, size, map, null, null, mSource);
    }

    /**
     * Orders the fetched books to match the order of the requested ISBNs
     */
    private void sortBooks(final int topicIndex, final List<String> isbnList)
    {
        // Each record is ranked by the position of its ISBN in the request, e.g. requested [a, b,
        // c] and returned c, a give ranks 2 and 0, so a comes first. An ISBN not in the request
        // ranks -1 and sorts to the front.
        Collections.sort(mResources.get(topicIndex), (record, record2) ->
        {
            int r1Index = isbnList.indexOf(record.getIsbn());
            int r2Index = isbnList.indexOf(record2.getIsbn());
            return r1Index - r2Index;
        });
    }

    @Override
    public int getItemCount()
    {
        int count = mTopics == null ? 0 : mTopics.size();
        // At least one row is reported so the placeholder message has a place to show.
        count = count == 0 ? 1 : count;
        return count;
    }

    /**
     * Holds the BookList that serves as the row's item view.
     */
    public static class ViewHolder
            extends RecyclerView.ViewHolder
    {
        private final BookList mBookList;

        public ViewHolder(BookList bookList)
        {
            super(bookList);
            this.mBookList = bookList;
        }

        public BookList getBookList()
        {
            return mBookList;
        }
    }
}
