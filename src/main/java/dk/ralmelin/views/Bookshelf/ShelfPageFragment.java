/*
 * Shows one book list per topic query in a vertical RecyclerView backed by a ShelfPageAdapter,
 * plus a sort button that opens SortMenu for a result. The queries and source come in as arguments
 * from newInstance and are written back in onSaveInstanceState, so onCreate can rebuild them from
 * either bundle. onCreate builds the adapter, which starts fetching at once, before onCreateView
 * attaches it to the list. A RESULT_OK from the sort menu goes through sort to the adapter, which
 * clears its rows and fetches again with the new order.
 */
package dk.ralmelin.views.Bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.ralmelin.R;
import dk.ralmelin.data.ObjectModel.ERPublizonQuery;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.helper.TextUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a sort button and a RecyclerView with an adapter of BookLists, one for each topic query.
 * Changing the sort order makes the adapter fetch the books again.
 */
public class ShelfPageFragment extends Fragment {

    private static final String TAG = ShelfPageFragment.class.toString();

    /**
     * Null when onCreate found no bundle; onCreateView then shows only a loading text and never
     * touches mAdapter, which is also null in that case.
     */
    private List<ERPublizonQuery> mTopicQueries;

    /**
     * Sent to SortMenu so it can check the current row. It is reset to the no-sort string in every
     * onCreate, because onSaveInstanceState does not store it.
     */
    private String mCurrentSort;

    /**
     * The source is stored under this key as its toString text, which valueOf must be able to read
     * back as a constant name.
     */
    private static final String SOURCE_KEY = "sourceKey";

    private ERPublizonResource.Source mSource;

    /**
     * Created once in onCreate and reused each time the view is rebuilt, so fetched books and
     * saved scroll states outlive the view.
     */
    private ShelfPageAdapter mAdapter;

    public static ShelfPageFragment newInstance(ArrayList<ERPublizonQuery> queries, ERPublizonResource.Source source) {
        ShelfPageFragment shelfPageFragment = new ShelfPageFragment();

        Bundle args = new Bundle();
        // The queries are keyed by the ERPublizonQuery class name; onCreate and
        // onSaveInstanceState use the same key.
        args.putParcelableArrayList(ERPublizonQuery.class.toString(), queries);
        args.putString(SOURCE_KEY, source.toString());
        shelfPageFragment.setArguments(args);

        return shelfPageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();

        // A saved state takes the place of the arguments; it holds the same two keys, written in
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            args = savedInstanceState;
        }

        if (args != null) {
            mCurrentSort = getString(R.string.sort_no_sort);
            mTopicQueries = args.getParcelableArrayList(ERPublizonQuery.class.toString());
            // valueOf throws IllegalArgumentException if the stored text is not exactly a constant
            // name.
            mSource = ERPublizonResource.Source.valueOf(args.getString(SOURCE_KEY));
            mAdapter = ShelfPageAdapter.newInstance(getActivity(), mSource, mTopicQueries);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Without topic queries, only show a loading text
        if (mTopicQueries == null) {
            // The cast below requires fragment_empty to have a TextView as its root.
            View loadingView = inflater.inflate(R.layout.fragment_empty, container, false);
            final TextView textView = (TextView) loadingView;
            textView.setText(getString(R.string.book_shelf_topic_loading));
            textView.setTypeface(TextUtil.getOpenSansRegular());
            return loadingView;
        }

        View pagerView = inflater.inflate(R.layout.shelf_page, container, false);

        drawSortButton(pagerView);
        drawTopicQueries(pagerView);

        return pagerView;
    }

    private void drawSortButton(View view) {

        final View sortBtn = view.findViewById(R.id.shelf_page_sort_button);

        sortBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent sortMenu = new Intent(getActivity(), SortMenu.class);
                // Centres the menu on the button horizontally: a button at x 200 with width 80
                // gives 240. Both values are relative to the button's parent.
                sortMenu.putExtra(SortMenu.ARG_X_POS, v.getX() + v.getWidth()*.5f);
                sortMenu.putExtra(SortMenu.ARG_Y_POS, v.getY());
                sortMenu.putExtra(SortMenu.ARG_SELECTION, mCurrentSort);
                // Started from the hosting activity with REQUEST_CODE_SORT; onActivityResult
                // matches that code.
                getActivity().startActivityForResult(sortMenu, SortMenu.REQUEST_CODE_SORT);
                getActivity().overridePendingTransition(android.R.anim.fade_in,
                        android.R.anim.fade_out);
            }
        });
    }

    /**
     * Sets up the RecyclerView with the book lists of the topics.
     */
    private void drawTopicQueries(final View view) {

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.shelf_page_recycler_view);
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapter);
        // Up to 15 rows that scroll off stay bound in the cache and are not passed to the recycler
        // listener, so their scroll state is kept in the view itself.
        recyclerView.setItemViewCacheSize(15);
        recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL, false));
        // When the RecyclerView encounters a View that should be recycled, i.e. that is not
        // needed to be drawn, this should record the state of its booklist
        recyclerView.setRecyclerListener(new RecyclerView.RecyclerListener() {
            @Override
            public void onViewRecycled(RecyclerView.ViewHolder holder) {
                // The cast holds because the adapter only creates ShelfPageAdapter.ViewHolder.
                ShelfPageAdapter.ViewHolder vh = (ShelfPageAdapter.ViewHolder) holder;
                Parcelable state = vh.getBookList().getLayoutManagerState();
                // The state is stored by adapter position, and onBindViewHolder reads it back for
                // the same position once that query's books are loaded.
                mAdapter.setState(holder.getAdapterPosition(), state);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == SortMenu.REQUEST_CODE_SORT) {
            // A cancelled menu returns RESULT_CANCELED and leaves the sort unchanged; with
            // RESULT_OK, SortMenu always sets RESULT_SORT.
            if (resultCode == Activity.RESULT_OK) {
                String sort = data.getStringExtra(SortMenu.RESULT_SORT);
                sort(sort);
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because mTopicQueries came from getParcelableArrayList, which returns an
        // ArrayList.
        outState.putParcelableArrayList(ERPublizonQuery.class.toString(), (ArrayList<ERPublizonQuery>) mTopicQueries);
        outState.putString(SOURCE_KEY, mSource.toString());
    }

    private void sort(String sort) {
        // Kept here so that the next opening of SortMenu checks this row; the adapter itself
        // returns early when the sort is the same.
        mCurrentSort = sort;
        mAdapter.setSort(sort);
    }
}
