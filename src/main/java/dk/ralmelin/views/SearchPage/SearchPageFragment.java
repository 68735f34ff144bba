/*
 * Runs a book search and shows the results in two independent lists: e-books searched from source
 * RALMELIN and audio books from NETLYDBOG. newInstance stores the query, filter, per-list
 * categories and sorting as arguments; emptyInstance builds a placeholder page that runs no
 * search. onCreate loads these values, from saved state if there is any, otherwise from the
 * arguments, and starts doSearch. Each search callback stores records, count and a has-more flag,
 * or a failure message, and swaps a child fragment into that list's container when a view exists.
 * onCreateView rebuilds both containers from the stored fields, and a result from the sort menu
 * reruns both searches.
 */
package dk.ralmelin.views.SearchPage;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonSearchResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchCollection;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchRecord;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchResult;
import dk.ralmelin.helper.TextUtil;
import dk.ralmelin.views.BookList.BookList;
import dk.ralmelin.views.BookList.BookListFragment;
import dk.ralmelin.views.Bookshelf.SortMenu;
import dk.ralmelin.views.EmptyFragment;
import dk.ralmelin.views.SearchLoadMoreListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SearchPageFragment extends Fragment
{
    private static final String TAG = SearchPageFragment.class.toString();
    
    /**
     * These keys are shared by the argument bundle and the saved-state bundle.
     */
    private static final String QUERY = "query";
    private static final String FILTER = "filter";
    private static final String E_BOOK_CATEGORY = "eBookCategory";
    private static final String AUDIO_BOOK_CATEGORY = "audioBookCategory";
    private static final String NO_TOPIC = "noTopic";
    private static final String SORTING = "sorting";
    private static final String E_BOOKS_FAILED = "eBooksFailed";
    private static final String AUDIO_BOOKS_FAILED = "audioBooksFailed";
    private static final String E_BOOKS_FAILED_MESSAGE = "eBooksFailedMessage";
    private static final String AUDIO_BOOKS_FAILED_MESSAGE = "audioBooksFailedMessage";
    private static final String E_BOOK_COUNT = "eBookCount";
    private static final String AUDIO_BOOK_COUNT = "audioBookCount";
    private static final String HAS_MORE_E_BOOKS = "hasMoreEBooks";
    private static final String HAS_MORE_AUDIO_BOOKS = "hasMoreAudioBooks";
    
    /**
     * Page size: the first request asks for records 0 to 49, and the load-more listeners use the
     * same size.
     */
    private static final int SEARCH_SIZE = 50;
    private static final int ERROR_FONT_SIZE = 15;
    
    private String mCurrentQuery = "";
    private HashMap<String, List<String>> mCurrentFilter;
    private String mCurrentEBookCategory;
    private String mCurrentAudioBookCategory;
    private String mCurrentSorting;
    
    /**
     * Null means no result has arrived yet; an empty list means the search returned zero records.
     */
    private List<ERPublizonSearchRecord> mEBooks = null;
    private List<ERPublizonSearchRecord> mAudioBooks = null;
    private boolean mHasMoreEbooks;
    private boolean mHasMoreAudioBooks;
    private BookList mEBookList;
    private BookListFragment mEBookListFragment;
    private BookList mAudioBookList;
    private BookListFragment mAudioBookListFragment;
    
    private boolean mNoTopic = false;
    /**
     * Makes the arguments be read and the search started only once per instance, even if onCreate
     * runs again without saved state.
     */
    private boolean mFirstRun = true;
    private boolean mEBooksFailed = false;
    private String mEBooksFailedMessage;
    private boolean mAudioBooksFailed = false;
    private String mAudioBooksFailedMessage;
    
    /**
     * Stays -1 until a search result supplies the count.
     */
    private int mAudioBookCount = -1;
    
    private int mEBookCount = -1;
    
    public static SearchPageFragment newInstance(String query,
                                                 @Nullable HashMap<String, List<String>> filter,
                                                 @Nullable String eBookCategory,
                                                 @Nullable String audioBookCategory,
                                                 @Nullable String sorting)
    {
        
        SearchPageFragment f = new SearchPageFragment();
        Bundle args = new Bundle();
        args.putString(QUERY, query);
        // The filter may be null; it is stored as a Serializable and cast back to a HashMap when
        // read.
        args.putSerializable(FILTER, filter);
        args.putString(E_BOOK_CATEGORY, eBookCategory);
        args.putString(AUDIO_BOOK_CATEGORY, audioBookCategory);
        args.putString(SORTING, sorting);
        f.setArguments(args);
        return f;
    }
    
    public static SearchPageFragment emptyInstance()
    {
        SearchPageFragment f = new SearchPageFragment();
        Bundle args = new Bundle();
        // Only the no-topic flag is set, so onCreate returns before reading or searching anything.
        args.putBoolean(NO_TOPIC, true);
        f.setArguments(args);
        return f;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Result of the sort menu
        if (requestCode == SortMenu.REQUEST_CODE_SORT)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                // The sort value is read only on RESULT_OK; a cancelled sort menu leaves the
                // current results untouched.
                sort(data.getStringExtra(SortMenu.RESULT_SORT));
            }
        }
        else
            super.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        // Restored state takes precedence over the arguments. The lists are rebuilt from the saved
        // records, or failures, in onCreateView; a search still pending when the state was saved
        // starts again here.
        if (savedInstanceState != null)
        {
            mNoTopic = savedInstanceState.getBoolean(NO_TOPIC);
            
            if (mNoTopic)
                return;
            
            // The key is the record class's toString() plus the category constant and must match
            // the one used in onSaveInstanceState.
            mEBooks = savedInstanceState.getParcelableArrayList(ERPublizonSearchRecord.class.toString() + E_BOOK_CATEGORY);
            mAudioBooks = savedInstanceState.getParcelableArrayList(ERPublizonSearchRecord.class.toString() + AUDIO_BOOK_CATEGORY);
            mCurrentQuery = savedInstanceState.getString(QUERY);
            mCurrentFilter = (HashMap<String, List<String>>)savedInstanceState.getSerializable(FILTER);
            mCurrentEBookCategory = savedInstanceState.getString(E_BOOK_CATEGORY);
            mCurrentAudioBookCategory = savedInstanceState.getString(AUDIO_BOOK_CATEGORY);
            mCurrentSorting = savedInstanceState.getString(SORTING);
            mEBooksFailed = savedInstanceState.getBoolean(E_BOOKS_FAILED);
            mAudioBooksFailed = savedInstanceState.getBoolean(AUDIO_BOOKS_FAILED);
            mEBooksFailedMessage = savedInstanceState.getString(E_BOOKS_FAILED_MESSAGE);
            mAudioBooksFailedMessage = savedInstanceState.getString(AUDIO_BOOKS_FAILED_MESSAGE);
            mEBookCount = savedInstanceState.getInt(E_BOOK_COUNT);
            mAudioBookCount = savedInstanceState.getInt(AUDIO_BOOK_COUNT);
            mHasMoreEbooks = savedInstanceState.getBoolean(HAS_MORE_E_BOOKS);
            mHasMoreAudioBooks = savedInstanceState.getBoolean(HAS_MORE_AUDIO_BOOKS);
            // && binds tighter than ||, so a search runs when either list has neither records nor
            // a failure. doSearch then reruns both searches, and the list that was already loaded
            // is replaced when its new result arrives.
            if (mEBooks == null && !mEBooksFailed || mAudioBooks == null && !mAudioBooksFailed)
                doSearch();
        }
        else if (mFirstRun && getArguments() != null)
        {
            mFirstRun = false;
            mNoTopic = getArguments().getBoolean(NO_TOPIC);
            
            if (mNoTopic)
                return;

            mCurrentQuery = getArguments().getString(QUERY);
            mCurrentFilter = (HashMap<String, List<String>>)getArguments().getSerializable(FILTER);
            mCurrentEBookCategory = getArguments().getString(E_BOOK_CATEGORY);
            mCurrentAudioBookCategory = getArguments().getString(AUDIO_BOOK_CATEGORY);
            mCurrentSorting = getArguments().getString(SORTING);
            // newInstance never puts the failure flags, so for its arguments getBoolean yields the
            // default false.
            mEBooksFailed = getArguments().getBoolean(E_BOOKS_FAILED);
            mAudioBooksFailed = getArguments().getBoolean(AUDIO_BOOKS_FAILED);
            doSearch();
        }
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        if (mNoTopic)
        {
            // The placeholder page has no sort button or lists.
            View v = inflater.inflate(R.layout.fragment_search_page_no_topic, container, false);
            TextView text = v.findViewById(R.id.search_page_fragment_root);
            text.setTypeface(TextUtil.getOpenSans300());
            return v;
        }
        
        View v = inflater.inflate(R.layout.fragment_search_page, container, false);

        final View sortButton = v.findViewById(R.id.search_page_sort_button);
        sortButton.setOnClickListener(v1 -> {
            // The button's position and the current sorting go to the menu; because the fragment
            // starts it, the result comes back to this fragment's onActivityResult.
            Intent i = new Intent(SearchPageFragment.this.getActivity(), SortMenu.class);
            i.putExtra(SortMenu.ARG_X_POS, sortButton.getX());
            i.putExtra(SortMenu.ARG_Y_POS, sortButton.getY());
            i.putExtra(SortMenu.ARG_SELECTION, mCurrentSorting);
            SearchPageFragment.this.startActivityForResult(i, SortMenu.REQUEST_CODE_SORT);
            SearchPageFragment.this.getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        });

        if (mEBooksFailed)
        {
            // A failure that was stored before, for example in restored state, is shown again as
            // an error message instead of a list.
            getChildFragmentManager().beginTransaction()
                .replace(R.id.search_page_e_books,
                         EmptyFragment.newInstance(mEBooksFailedMessage, ERROR_FONT_SIZE)).commit();
        }
        else
        {
            // An empty list is installed even while its records are still pending; the search
            // callback later replaces it with a new, filled list.
            createEBookList();
            
            if (mEBooks != null)
                populateEBooks();
        }
        
        if (mAudioBooksFailed)
        {
            getChildFragmentManager().beginTransaction()
                .replace(R.id.search_page_audio_books,
                         EmptyFragment.newInstance(mAudioBooksFailedMessage, ERROR_FONT_SIZE)).commit();
        }
        else
        {
            createAudioBookList();
            
            if (mAudioBooks != null)
                populateAudioBooks();
        }
        
        return v;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The cast needs an ArrayList; getRecords builds one and getParcelableArrayList returns
        // one, and null is stored as-is.
        outState.putParcelableArrayList(ERPublizonSearchRecord.class.toString() + E_BOOK_CATEGORY, (ArrayList<? extends Parcelable>)mEBooks);
        outState.putParcelableArrayList(ERPublizonSearchRecord.class.toString() + AUDIO_BOOK_CATEGORY, (ArrayList<? extends Parcelable>)mAudioBooks);
        outState.putBoolean(NO_TOPIC, mNoTopic);
        outState.putString(QUERY, mCurrentQuery);
        outState.putSerializable(FILTER, mCurrentFilter);
        outState.putString(E_BOOK_CATEGORY, mCurrentEBookCategory);
        outState.putString(AUDIO_BOOK_CATEGORY, mCurrentAudioBookCategory);
        outState.putString(SORTING, mCurrentSorting);
        outState.putBoolean(E_BOOKS_FAILED, mEBooksFailed);
        outState.putBoolean(AUDIO_BOOKS_FAILED, mAudioBooksFailed);
        outState.putString(E_BOOKS_FAILED_MESSAGE, mEBooksFailedMessage);
        outState.putString(AUDIO_BOOKS_FAILED_MESSAGE, mAudioBooksFailedMessage);
        outState.putInt(E_BOOK_COUNT, mEBookCount);
        outState.putInt(AUDIO_BOOK_COUNT, mAudioBookCount);
        outState.putBoolean(HAS_MORE_E_BOOKS, mHasMoreEbooks);
        outState.putBoolean(HAS_MORE_AUDIO_BOOKS, mHasMoreAudioBooks);
    }

    private void sort(String desc)
    {
        // Choosing the sorting already in use does nothing, so no second search runs.
        if (desc.equals(mCurrentSorting))
            return;
        
        mCurrentSorting = desc;
        doSearch();
    }

    // Searches e-books and audio books separately
    private void doSearch()
    {
        // The two searches are started together and answer independently, so neither callback
        // depends on the other having arrived.
        ERPublizonDataSource.getInstance().search(new ERPublizonSearchResultListener()
        {
            @Override
            public void getResult(ERPublizonSearchResult result)
            {
                // Results are stored even without a view, so a later onCreateView can build the
                // list from these fields.
                mEBooks = getRecords(result);
                mEBookCount = result.getCount();
                mHasMoreEbooks = result.isMore();
                mEBooksFailed = false;
                
                // createEBookList must run before populateEBooks, because populating uses the
                // fragment it creates.
                if (getView() != null)
                {
                    createEBookList();
                    populateEBooks();
                }
            }

            @Override
            public void getError(int code, String message)
            {
                Log.w(TAG, "Error searching e-books:\n" + message);

                // Without a view the error is only logged; the failure flag and message keep their
                // previous values.
                if (getView() == null)
                    return;
                
                // A message containing either network error string becomes the no-connection text;
                // any other error is turned into text by the data source, and a null from it falls
                // back to the generic unexpected error.
                if (message.contains(getString(R.string.network_error_result_null))
                    || message.contains(getString(R.string.network_error_exception)))
                {
                    mEBooksFailedMessage = getString(R.string.network_error_no_connection_e_books);
                }
                else
                    mEBooksFailedMessage = ERPublizonDataSource.getInstance().createErrorMessage(code, message);

                if (mEBooksFailedMessage == null)
                    mEBooksFailedMessage = getString(R.string.error_unexpected);
                
                mEBooksFailed = true;
                // The callback can arrive after the state was saved, so state loss is allowed on
                // this commit.
                getChildFragmentManager().beginTransaction()
                    .replace(R.id.search_page_e_books, 
                             EmptyFragment.newInstance(mEBooksFailedMessage, ERROR_FONT_SIZE)).commitAllowingStateLoss();
            }
        }, mCurrentQuery, 0, SEARCH_SIZE, mCurrentFilter, mCurrentEBookCategory, mCurrentSorting, ERPublizonResource.Source.RALMELIN);
        
        ERPublizonDataSource.getInstance().search(new ERPublizonSearchResultListener()
        {
            @Override
            public void getResult(ERPublizonSearchResult result)
            {
                mAudioBooks = getRecords(result);
                mAudioBookCount = result.getCount();
                mHasMoreAudioBooks = result.isMore();
                mAudioBooksFailed = false;

                // As with e-books, the fields are updated before the view check so onCreateView
                // can use them later.
                if (getView() == null)
                    return;
                
                createAudioBookList();
                populateAudioBooks();
            }

            @Override
            public void getError(int code, String message)
            {
                Log.w(TAG, "Error searching audio books:\n" + message);

                // Besides a missing view, this also skips the error display when the fragment is
                // detached or being removed.
                if (getView() == null || isDetached() || isRemoving())
                    return;
                
                if (message.contains(getString(R.string.network_error_result_null))
                    || message.contains(getString(R.string.network_error_exception)))
                {
                    mAudioBooksFailedMessage = getString(R.string.network_error_no_connection_audio_books);
                }
                else
                    mAudioBooksFailedMessage = ERPublizonDataSource.getInstance().createErrorMessage(code, message);

                if (mAudioBooksFailedMessage == null)
                    mAudioBooksFailedMessage = getString(R.string.error_unexpected);
                
                mAudioBooksFailed = true;
                getChildFragmentManager().beginTransaction()
                    .replace(R.id.search_page_audio_books, 
                             EmptyFragment.newInstance(mAudioBooksFailedMessage, ERROR_FONT_SIZE)).commitAllowingStateLoss();
            }
        }, mCurrentQuery, 0, SEARCH_SIZE, mCurrentFilter, mCurrentAudioBookCategory, mCurrentSorting,
           ERPublizonResource.Source.NETLYDBOG);
    }
    
    /**
     * Flattens every collection in the result into one list in order: collections holding 3 and 2
     * records give 5 records. Each resource is cast to ERPublizonSearchRecord.
     */
    private List<ERPublizonSearchRecord> getRecords(ERPublizonSearchResult searchResult)
    {
        List<ERPublizonSearchRecord> records = new ArrayList<>();
        
        for (ERPublizonSearchCollection searchCollection : searchResult.getData())
        {
            for (ERPublizonResource resource : searchCollection.getSearchRecords())
            {
                records.add((ERPublizonSearchRecord)resource);
            }
        }
        
        return records;
    }

    private void createEBookList()
    {
        // Replaces whatever list or error view the container held, so each new result starts with
        // a fresh list. A result may arrive after the state was saved, hence the state loss.
        mEBookList = new BookList(getActivity());
        // The title set here has no count; populateEBooks replaces it with one.
        mEBookList.setTitle(getString(R.string.search_query_e_books));
        mEBookList.setEmptyText(getString(R.string.search_no_e_books));
        mEBookListFragment = BookListFragment.newInstance(mEBookList, getActivity());
        getChildFragmentManager().beginTransaction().replace(R.id.search_page_e_books, mEBookListFragment).commitAllowingStateLoss();
    }

    private void populateEBooks()
    {
        mEBookListFragment.setResources(mEBooks);
        mEBookListFragment.setHasMore(mHasMoreEbooks);
        // The listener captures the query, filter, category and sorting as they are now; a new
        // sort reaches it only because each search result builds a new listener here.
        mEBookListFragment.setOnLoadMoreListener(new SearchLoadMoreListener(mEBookList, mCurrentQuery,
                                                                         mCurrentFilter, mCurrentEBookCategory,
                                                                         mCurrentSorting, SEARCH_SIZE, ERPublizonResource.Source.RALMELIN));
        // The count comes from the result, so a count of 120 shows "(120)" even though at most 50
        // records were requested.
        mEBookListFragment.setTitle(getString(R.string.search_query_e_books) + " (" + mEBookCount + ")");
    }

    private void createAudioBookList()
    {
        mAudioBookList = new BookList(getActivity());
        mAudioBookList.setTitle(getString(R.string.search_query_audio_books));
        mAudioBookList.setEmptyText(getString(R.string.search_no_audio_books));
        mAudioBookListFragment = BookListFragment.newInstance(mAudioBookList, getActivity());
        // Like the e-book list, this replaces any error or earlier list in the audio book
        // container.
        getChildFragmentManager().beginTransaction().replace(R.id.search_page_audio_books, mAudioBookListFragment).commitAllowingStateLoss();
    }

    private void populateAudioBooks()
    {
        // Needs createAudioBookList to have run first, because it uses mAudioBookListFragment.
        mAudioBookListFragment.setResources(mAudioBooks);
        mAudioBookListFragment.setHasMore(mHasMoreAudioBooks);
        mAudioBookListFragment.setOnLoadMoreListener(new SearchLoadMoreListener(mAudioBookList, mCurrentQuery,
                                                                      mCurrentFilter, mCurrentAudioBookCategory,
                                                                      mCurrentSorting, SEARCH_SIZE, ERPublizonResource.Source.NETLYDBOG));
        // Shows the result's count in the title, which can be larger than the number of records
        // loaded so far.
        mAudioBookListFragment.setTitle(getString(R.string.search_query_audio_books) + " (" + mAudioBookCount + ")");
    }
}
