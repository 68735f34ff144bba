/*
 * Shows curated topics as a vertical RecyclerView of BookList rows, filled by CuratedPageAdapter.
 * Topics passed in the arguments go straight to the adapter. With a null list the adapter starts
 * in its loading state, and the fragment fetches the curated feed itself and hands the result to
 * setTopics. The source is carried as the enum's string in both the arguments and the saved state.
 */
package dk.ralmelin.views.Bookshelf;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonFetchCuratedFeedResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonCuratedTopic;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment to display a curated page in the book shelf
 */
public class CuratedPageFragment
        extends Fragment
{
    private static final String TAG = CuratedPageFragment.class.toString();
    /**
     * Key under which the source is stored in the arguments and in the saved state.
     */
    private static final String SOURCE_KEY = "sourceKey";

    private CuratedPageAdapter mAdapter;
    private ERPublizonResource.Source mSource;


    /**
     * A null topic list is stored as null, which makes onCreate take the fetch path.
     */
    public static CuratedPageFragment newInstance(ArrayList<ERPublizonCuratedTopic> resources,
                                                  ERPublizonResource.Source source)
    {
        CuratedPageFragment fragment = new CuratedPageFragment();
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(ERPublizonCuratedTopic.class.toString(), resources);
        // onCreate parses this with valueOf, which works only while the enum's toString returns
        // the constant's name.
        bundle.putString(SOURCE_KEY, source.toString());
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Saved state is preferred for the source; the arguments are used only on a first
        // creation.
        Bundle bundle = savedInstanceState == null ? getArguments() : savedInstanceState;

        if (bundle != null)
        {
            // valueOf throws if the key is missing or holds a name that is not a constant.
            mSource = ERPublizonResource.Source.valueOf(bundle.getString(SOURCE_KEY));
        }

        // The topics are read only from the arguments, never from saved state.
        if (getArguments() != null && getArguments().getParcelableArrayList(ERPublizonCuratedTopic.class.toString()) != null)
        {
            ArrayList<ERPublizonCuratedTopic> resources = getArguments().getParcelableArrayList(ERPublizonCuratedTopic.class.toString());
            mAdapter = CuratedPageAdapter.newInstance(getActivity(), mSource, resources, false);
        }
        else
        {
            // Starts in loading state until the feed result reaches setTopics.
            mAdapter = CuratedPageAdapter.newInstance(getActivity(), mSource, null, true);

            ERPublizonFetchCuratedFeedResultListener listener = new ERPublizonFetchCuratedFeedResultListener()
            {
                @Override
                public void getResult(List<ERPublizonCuratedTopic> result)
                {
                    // A result arriving after the fragment left its activity is dropped.
                    if (getActivity() == null)
                    {
                        Log.d(TAG, "Activity null");
                        return;
                    }

                    mAdapter.setTopics(result);
                }

                @Override
                public void getError(final int errorCode, final String errorMessage)
                {
                    // Errors are only logged, so the adapter keeps showing its loading text.
                    Log.e(TAG, "Error fetching products");
                }
            };

            ERPublizonDataSource.getInstance().fetchCuratedProductFeed(listener, mSource);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.curated_shelf_page, container, false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.curated_shelf_page);

        // The adapter is created in onCreate and kept, so a recreated view reuses it together with
        // its cached books.
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        return view;
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Stored so onCreate can read the source back after the fragment is recreated.
        outState.putString(SOURCE_KEY, mSource.toString());
    }


}
