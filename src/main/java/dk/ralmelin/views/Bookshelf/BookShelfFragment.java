/*
 * Shows a book shelf whose container holds one of four pages, chosen by touching header text
 * views; the selected header gets the heavier typeface. onCreate reads the source, starts a
 * curated-feed fetch and a topics-feed fetch, and assigns placeholder pages built with null data.
 * When a feed answers, its listener builds a new page from the data and puts it in the container
 * only if that page's header is still selected. switchShelfPage restyles the headers and passes
 * the page to switchContainerContent, which records it in mCurrentFragment. Feed errors fill the
 * container with an EmptyFragment message.
 */
package dk.ralmelin.views.Bookshelf;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonFetchCuratedFeedResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchTopicFeedResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonCuratedTopic;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.ObjectModel.ERPublizonTopic;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.helper.TextUtil;
import dk.ralmelin.views.EmptyFragment;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The Book Shelf
 * Fragment to show the various lists of books in the user's book shelf
 */
public class BookShelfFragment
        extends Fragment
{
    /**
     * Class.toString yields "class " followed by the full class name, so log lines carry that
     * prefix.
     */
    private static final String TAG = BookShelfFragment.class.toString();

    /**
     * The four page fields start as placeholders in onCreate and are replaced by new instances
     * when the topics or curated feed answers, so a field can point at a different instance from
     * the one on screen.
     */
    private ShelfPageFragment mAdult;
    private ShelfPageFragment mNonFiction;
    private CuratedPageFragment mTheme;
    private ShelfPageFragment mYouth;

    /**
     * Used when the fragment has no arguments.
     */
    private ERPublizonResource.Source mSource = ERPublizonResource.Source.RALMELIN;
    /**
     * Id of the header now selected. switchShelfPage compares touched views against it, and the
     * feed listeners check it to decide whether a freshly built page is shown at once.
     */
    private int mSelectedView = R.id.book_shelf_theme_textview;

    /**
     * Set only by switchContainerContent; a theme page committed by the curated listener's own
     * transaction does not update it.
     */
    private Fragment mCurrentFragment = null;

    /**
     * Passed to every EmptyFragment used for error messages.
     */
    private static final int ERROR_FONT_SIZE = 15;

    public static BookShelfFragment newInstance(@NotNull final ERPublizonResource.Source source)
    {
        BookShelfFragment fragment = new BookShelfFragment();
        Bundle bundle = new Bundle();
        // Only the ordinal is stored, and onCreate turns it back by indexing Source.values(), so
        // the enum's constant order decides what a stored value maps to.
        bundle.putInt(ERPublizonResource.Source.class.toString(), source.ordinal());
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Switches the {@link ShelfPageFragment} based on what the user chose in the presentation
     */
    public void switchShelfPage(final View buttonView)
    {
        // Touching the header that is already selected leaves the page and the typefaces as they
        // are.
        if (buttonView.getId() == mSelectedView)
        {
            return;
        }

        // Without the inflated view there are no header views to restyle.
        if (getView() == null)
        {
            return;
        }

        // The previous header is made light before the new page goes in.
        styleDeselectedTextView(getView().findViewById(mSelectedView));

        switch (buttonView.getId())
        {
            case R.id.book_shelf_adult_textview:
                switchContainerContent(mAdult);
                break;
            case R.id.book_shelf_nonfiction_textview:
                switchContainerContent(mNonFiction);
                break;
            case R.id.book_shelf_theme_textview:
                switchContainerContent(mTheme);
                break;
            case R.id.book_shelf_youth_textview:
                switchContainerContent(mYouth);
                break;
            // An unknown id is only logged, but the touched view is still styled and recorded as
            // selected below.
            default:
                Log.e(TAG, "Something went wrong: " + buttonView.toString());
                break;
        }
        styleSelectedTextView(buttonView);
        // Recorded after the switch so later touches and feed callbacks compare against the new
        // header.
        mSelectedView = buttonView.getId();
    }

    /**
     * Transitions from one list to another when user touches header
     *
     * @param fragment The new fragment
     */
    private void switchContainerContent(Fragment fragment)
    {
        // The spinner is hidden whenever any page is requested, error pages included, even if the
        // guard below returns.
        hideSpinner();

        // Once detached there is no usable FragmentManager, and the request is dropped.
        if (!isAdded() || getActivity() == null || getFragmentManager() == null)
        {
            return;
        }

        // A page that is already added may still have queued transactions, so they are run first
        // and findFragmentById below sees the settled state.
        if (fragment.isAdded())
        {
            getFragmentManager().executePendingTransactions();
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        // The first page goes in with add; after that each page replaces the one in the container.
        Fragment oldFragment = getFragmentManager().findFragmentById(R.id.book_shelf_fragment_container);
        if (oldFragment == null)
        {
            transaction.add(R.id.book_shelf_fragment_container, fragment);
        }
        else
        {
            // getId gives the id of the container a fragment was placed in; when the target
            // reports the same id as the current page, nothing is committed and mCurrentFragment
            // keeps its old value.
            if (oldFragment.getId() == fragment.getId())
            {
                return;
            }

            transaction.replace(R.id.book_shelf_fragment_container, fragment);
        }

        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        transaction.commit();
        // Recorded so onActivityResult can forward results to this page.
        mCurrentFragment = fragment;
    }

    /**
     * The casts in both styling methods require the header views to be TextViews.
     */
    private void styleSelectedTextView(View buttonView)
    {
        ((TextView) buttonView).setTypeface(TextUtil.getOpenSans600());
    }

    private void styleDeselectedTextView(View buttonView)
    {
        ((TextView) buttonView).setTypeface(TextUtil.getOpenSans300());
    }

    @Override
    public View onCreateView(@NotNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Only the theme header starts in the heavy typeface, matching the mSelectedView value
        // that onCreate sets.
        View view = inflater.inflate(R.layout.fragment_book_shelf, container, false);

        TextView themeTextView = (TextView) view.findViewById(R.id.book_shelf_theme_textview);
        themeTextView.setTypeface(TextUtil.getOpenSans600());

        TextView adultTextView = (TextView) view.findViewById(R.id.book_shelf_adult_textview);
        adultTextView.setTypeface(TextUtil.getOpenSans300());

        TextView youthTextView = (TextView) view.findViewById(R.id.book_shelf_youth_textview);
        youthTextView.setTypeface(TextUtil.getOpenSans300());

        TextView nonFictionTextView = (TextView) view.findViewById(R.id.book_shelf_nonfiction_textview);
        nonFictionTextView.setTypeface(TextUtil.getOpenSans300());

        return view;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        // Results are passed on to the page last set by switchContainerContent; while that is
        // null, only the superclass sees them.
        super.onActivityResult(requestCode, resultCode, data);

        if (mCurrentFragment != null)
        {
            mCurrentFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
        {
            // Without arguments the source stays at the RALMELIN default.
            mSource = ERPublizonResource.Source.values()[getArguments().getInt(ERPublizonResource.Source.class.toString())];
        }

        // Builds the theme page once the curated feed answers and shows it if the theme header is
        // still selected.
        final ERPublizonFetchCuratedFeedResultListener listener = new ERPublizonFetchCuratedFeedResultListener()
        {
            @Override
            public void getResult(List<ERPublizonCuratedTopic> result)
            {
                hideSpinner();

                // The page is rebuilt even when another header is selected, so a later switch to
                // the theme shows the fetched data. The cast needs the data source to deliver an
                // ArrayList.
                mTheme = CuratedPageFragment.newInstance((ArrayList<ERPublizonCuratedTopic>) result, mSource);

                if (mSelectedView != R.id.book_shelf_theme_textview)
                {
                    return;
                }

                // The guards need the fragment attached and the new page not yet added anywhere.
                if (!isAdded() || mTheme.isAdded() || getFragmentManager() == null)
                {
                    return;
                }

                FragmentTransaction transaction = getFragmentManager().beginTransaction();

                Fragment oldFragment = getFragmentManager().findFragmentById(R.id.book_shelf_fragment_container);
                if (oldFragment == null)
                {
                    transaction.add(R.id.book_shelf_fragment_container, mTheme);
                }
                else
                {
                    if (oldFragment.getId() == mTheme.getId())
                    {
                        return;
                    }

                    // Unlike switchContainerContent, this commit sets no transition and leaves
                    // mCurrentFragment unchanged.
                    transaction.replace(R.id.book_shelf_fragment_container, mTheme);
                }

                transaction.commit();
            }

            @Override
            public void getError(final int errorCode, final String errorMessage)
            {
                Log.w(TAG, "Error fetching curated product feed: " + errorMessage);
                // getString needs an attached fragment, so a detached one only logs.
                if (getActivity() == null)
                {
                    return;
                }

                // A message holding the network-error text gets a no-connection toast and an error
                // page. Otherwise the error goes to makeErrorToast, and only a null return from it
                // replaces the container with the unknown-error page.
                if (errorMessage != null && errorMessage.contains(getString(R.string.network_error_exception)))
                {
                    ralmeLinApplication.toast(R.string.network_error_no_connection, Toast.LENGTH_LONG);
                    switchContainerContent(EmptyFragment.newInstance(getString(R.string.book_shelf_curated_fetch_error), ERROR_FONT_SIZE));
                }
                else if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMessage) == null)
                {
                    switchContainerContent(EmptyFragment.newInstance(getString(R.string.book_shelf_curated_unknown_error), ERROR_FONT_SIZE));
                }
            }
        };

        // The fetch starts before the placeholders below are assigned.
        ERPublizonDataSource.getInstance().fetchCuratedProductFeed(listener, mSource);

        // Topics are matched to pages by exact title; any other title is ignored, and if a title
        // appears twice the later topic wins.
        final ERPublizonFetchTopicFeedResultListener topicListener = new ERPublizonFetchTopicFeedResultListener()
        {
            @Override
            public void getResult(final List<ERPublizonTopic> result)
            {
                for (ERPublizonTopic topic : result)
                {
                    if (topic.getTitle().equals("Voksen"))
                    {
                        mAdult = ShelfPageFragment.newInstance(topic.getQueries(), mSource);
                        if (mSelectedView == R.id.book_shelf_adult_textview)
                        {
                            switchContainerContent(mAdult);
                        }
                    }

                    if (topic.getTitle().equals("B\u00f8rn og unge"))
                    {
                        mYouth = ShelfPageFragment.newInstance(topic.getQueries(), mSource);
                        if (mSelectedView == R.id.book_shelf_youth_textview)
                        {
                            switchContainerContent(mYouth);
                        }
                    }

                    if (topic.getTitle().equals("Faglitteratur"))
                    {
                        mNonFiction = ShelfPageFragment.newInstance(topic.getQueries(), mSource);
                        if (mSelectedView == R.id.book_shelf_nonfiction_textview)
                        {
                            switchContainerContent(mNonFiction);
                        }
                    }
                }
            }

            @Override
            public void getError(final int errorCode, final String errorMessage)
            {
                // As in the curated feed, a null message skips the substring checks and goes
                // straight to makeErrorToast.
                Log.w(TAG, "Error fetching topics: " + (errorMessage == null ? "" : errorMessage));
                if (getActivity() == null)
                {
                    return;
                }

                // Unlike the curated listener, the result-null text is also treated as a network
                // failure.
                if (errorMessage != null && (errorMessage.contains(getString(R.string.network_error_exception)) ||
                        errorMessage.contains(getString(R.string.network_error_result_null))))
                {
                    ralmeLinApplication.toast(R.string.network_error_no_connection, Toast.LENGTH_LONG);
                    switchContainerContent(EmptyFragment.newInstance(getString(R.string.book_shelf_topic_fetch_error), ERROR_FONT_SIZE));
                }
                else if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMessage) == null)
                {
                    switchContainerContent(EmptyFragment.newInstance(getString(R.string.book_shelf_topic_unknown_error), ERROR_FONT_SIZE));
                }
            }
        };

        ERPublizonDataSource.getInstance().fetchTopicsFeed(topicListener, mSource, false, false);

        // Placeholders with null data let the header switches work before the feeds answer; each
        // onCreate also resets the selection to the theme header.
        mTheme = CuratedPageFragment.newInstance(null, mSource);
        mAdult = ShelfPageFragment.newInstance(null, mSource);
        mYouth = ShelfPageFragment.newInstance(null, mSource);
        mNonFiction = ShelfPageFragment.newInstance(null, mSource);
        mSelectedView = R.id.book_shelf_theme_textview;
    }

    private void hideSpinner()
    {
        if (getView() != null)
        {
            // INVISIBLE keeps the space the spinner takes in the layout.
            getView().findViewById(R.id.book_shelf_progressbar).setVisibility(View.INVISIBLE);
        }
    }
}
