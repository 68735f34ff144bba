/*
 * Feeds a RecyclerView with one BookListItem per resource and, while the spinner flag is on, one
 * extra spinner cell at the end whose binding asks the load-more listener for more. Changing the
 * user name, the resource list or the spinner flag calls updateAvailability and then
 * notifyDataSetChanged. updateAvailability fetches loan status through ERPublizonDataSource only
 * when a user is set, availability is shown, subscription is not forced and the list is not empty.
 * The answers fill a per-user map that showAvailability reads each time a row is bound.
 * disableAvailability and forceSubscription only flip flags, which take effect at the next fetch
 * and the next bind; they do not refresh the list themselves.
 */
package dk.ralmelin.views.BookList;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import dk.ralmelin.data.Delegates.ERPublizonGetProductLoanStatusListResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonProductLoanStatus;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.views.BookListItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * BookList adapter
 */
public class BookListAdapter
        extends RecyclerView.Adapter<BookListAdapter.ViewHolder> {
    private static final String TAG = BookListAdapter.class.getSimpleName();
    private Activity mActivity;
    /**
     * When false, showAvailability leaves every item untouched and updateAvailability never
     * fetches.
     */
    private boolean mShowAvailability = true;
    /**
     * When true, getItemCount adds one position at the end, and getItemViewType marks that
     * position as the spinner.
     */
    private boolean mShowSpinner = false;
    /**
     * When true, every row of a logged-in user shows SUBSCRIPTION and no loan status is fetched.
     */
    private boolean mForceSubscription = false;
    /**
     * Null is treated as an empty list by getItemCount and updateAvailability.
     */
    private List<? extends ERPublizonResource> mResources = null;
    /**
     * Loan status for the current user, written by the fetch callbacks and read by
     * showAvailability; rows with no entry show UNKNOWN.
     */
    private Map<String, ERPublizonResource.Availability> mAvailabilityMap = new HashMap<>();
    private BookListFragment.OnLoadMoreListener mOnLoadMoreListener = null;
    /**
     * Null means no user is logged in, so every row shows UNKNOWN and nothing is fetched.
     */
    private String mUserName = null;

    public BookListAdapter(@NonNull Activity activity) {
        mActivity = activity;
    }

    public void disableAvailability() {
        mShowAvailability = false;
    }

    public void forceSubscription() {
        mForceSubscription = true;
    }

    /**
     * Passes the current list, which may be null, to the listener. It is reached from BookList's
     * scroll listener when the list cannot scroll further right, and also from binding the
     * spinner, so one listener can be called more than once for the same list.
     */
    public void loadMore() {
        if (null != mOnLoadMoreListener) {
            mOnLoadMoreListener.onLoadMore(mResources);
        }
    }

    /**
     * Null turns loading more off; BookList.showLoading passes null.
     */
    public void setOnLoadMoreListener(BookListFragment.OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public void setUserName(@Nullable String userName) {
        // Do nothing if both old and new userName is null or if old and new userName is equal
        if (((null != mUserName) || (null != userName))
                && ((null == mUserName) || (!mUserName.equals(userName)))) {
            // The map is replaced rather than cleared, so callbacks still running for the old user
            // write into the old map. For example, going from "a" to null resets the map and
            // fetches nothing, so all rows show UNKNOWN; going from "a" to "a" does nothing.
            mAvailabilityMap = new HashMap<>();
            mUserName = userName;
            updateAvailability();
            notifyDataSetChanged();
        }
    }

    public void setResources(@Nullable List<? extends ERPublizonResource> resources) {
        // Existing map entries are kept, so books already looked up keep their status while the
        // new request for the whole list runs.
        mResources = resources;
        updateAvailability();
        notifyDataSetChanged();
    }

    public void showSpinner(boolean show) {
        mShowSpinner = show;
        // This also starts a new loan status request for the whole current list, not only for new
        // items.
        updateAvailability();
        notifyDataSetChanged();
    }


    /**
     * Check e-books loan status. This is done in two requests.
     * First check e-books. Second, check audio books.
     * When a request has finished: signal that data set have changed.
     *
     * Only retrieve updated loan status if:
     * - user is logged in.
     * - not all e-books are subscription e-books
     * - availability is shown
     */
    private void updateAvailability() {
        // go through all e-books and retrieve loan status
        if ((null != mUserName) && (!mForceSubscription) && (mShowAvailability) && (null != mResources) && (mResources.size() > 0)) {
            // Statuses go to the map of the user they were asked for; setUserName replaces it, so
            // a late answer for the previous user is not shown.
            final Map<String, ERPublizonResource.Availability> availabilityMap = mAvailabilityMap;
            // collect all ean numbers.
            final List<String> ralmelinIsbns = new ArrayList<>();
            // Collects every resource whose source is not RALMELIN; each list becomes its own
            // request.
            final List<String> netlydIsbns = new ArrayList<>();

            // Any source other than RALMELIN is queried as NETLYDBOG.
            for (ERPublizonResource resource : mResources) {
                if (resource.getSource() == ERPublizonResource.Source.RALMELIN) {
                    ralmelinIsbns.add(resource.getIsbn());
                } else {
                    netlydIsbns.add(resource.getIsbn());
                }
            }

            // e-books can be loaned - both subscription and ppu.
            if (ralmelinIsbns.size() > 0) {
                // Go get availability from api
                ERPublizonDataSource.getInstance()
                                    .getProductLoanStatusList(new ERPublizonGetProductLoanStatusListResultListener() {
                                        @Override
                                        public void getResult(List<ERPublizonProductLoanStatus> status) {
                                            // Codes map as follows: 1, 3 and 4 give AVAILABLE; 0,
                                            // 2 and 5 give UNAVAILABLE; anything else gives
                                            // UNKNOWN.
                                            for (ERPublizonProductLoanStatus erPublizonProductLoanStatus :
                                                    status) {
                                                ERPublizonResource.Availability availability;
                                                switch (erPublizonProductLoanStatus.getLoanstatus()) {
                                                    case 0:
                                                        availability = ERPublizonResource.Availability.UNAVAILABLE;
                                                        break;
                                                    case 1:
                                                        availability = ERPublizonResource.Availability.AVAILABLE;
                                                        break;
                                                    case 3:
                                                        // fall through intended
                                                    case 4:
                                                        availability = ERPublizonResource.Availability.AVAILABLE;
                                                        break;
                                                    case 2:
                                                        // fall through intended
                                                    case 5:
                                                        availability = ERPublizonResource.Availability.UNAVAILABLE;
                                                        break;
                                                    default:
                                                        availability = ERPublizonResource.Availability.UNKNOWN;
                                                }

                                                // Writes into the map captured when the request
                                                // started, which may no longer be the current one
                                                // after a user change.
                                                availabilityMap.put(erPublizonProductLoanStatus.getEbookid(),
                                                                    availability);
                                            }

                                            // Rebinds the rows so that showAvailability reads the
                                            // new entries.
                                            notifyDataSetChanged();
                                        }

                                        @Override
                                        public void getError(int errorcode, String errordescription) {
                                            Log.w(TAG, "Error " + errorcode + " getting product loan status list for e-books: " + errordescription);
                                            // Refreshes even on error; rows without an entry keep
                                            // showing UNKNOWN.
                                            notifyDataSetChanged();
                                        }
                                    }, ralmelinIsbns.toArray(new String[ralmelinIsbns.size()]), ERPublizonResource.Source.RALMELIN);
            }

            // Auditory books can be loaned - both subscription and ppu
            if (netlydIsbns.size() > 0) {
                // Go get availability from api
                ERPublizonDataSource.getInstance()
                                    .getProductLoanStatusList(new ERPublizonGetProductLoanStatusListResultListener() {
                                        @Override
                                        public void getResult(List<ERPublizonProductLoanStatus> status) {
                                            for (ERPublizonProductLoanStatus erPublizonProductLoanStatus :
                                                    status) {
                                                ERPublizonResource.Availability availability;
                                                // Same mapping as the e-book callback above.
                                                switch (erPublizonProductLoanStatus.getLoanstatus()) {
                                                    case 0:
                                                        availability = ERPublizonResource.Availability.UNAVAILABLE;
                                                        break;
                                                    case 1:
                                                        availability = ERPublizonResource.Availability.AVAILABLE;
                                                        break;
                                                    case 3:
                                                        // fall through intended
                                                    case 4:
                                                        availability = ERPublizonResource.Availability.AVAILABLE;
                                                        break;
                                                    case 2:
                                                        // fall through intended
                                                    case 5:
                                                        availability = ERPublizonResource.Availability.UNAVAILABLE;
                                                        break;
                                                    default:
                                                        availability = ERPublizonResource.Availability.UNKNOWN;
                                                }

                                                availabilityMap.put(erPublizonProductLoanStatus.getEbookid(),
                                                                    availability);
                                            }

                                            notifyDataSetChanged();
                                        }

                                        @Override
                                        public void getError(int errorcode, String errordescription) {
                                            Log.w(TAG, "Error " + errorcode + " getting product loan status list for audio books: " + errordescription);
                                            // As with e-books, a failed request leaves audio book
                                            // rows at UNKNOWN.
                                            notifyDataSetChanged();
                                        }
                                    }, netlydIsbns.toArray(new String[netlydIsbns.size()]), ERPublizonResource.Source.NETLYDBOG);
            }
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder vh;

        // Any view type other than Spinner gets a BookListItem.
        switch (viewType) {
            case VIEW_TYPE.Spinner:
                vh = new ViewHolder(new BookListSpinner(mActivity));
                break;
            default:
                vh = new ViewHolder(new BookListItem(parent.getContext()));
        }

        return vh;
    }

    @Override
    public int getItemViewType(int position) {
        // Example: with 5 resources and the spinner on, getItemCount is 6, so position 5 is the
        // spinner and positions 0 to 4 are books.
        return (mShowSpinner && (position == (getItemCount() - 1))) ? VIEW_TYPE.Spinner : VIEW_TYPE.Normal;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (getItemViewType(position) != VIEW_TYPE.Spinner) {
            // Safe to index because only the last position can be the spinner when the spinner is
            // on.
            ERPublizonResource resource = mResources.get(position);
            BookListItem bookListItem = holder.getBookListItem();

            // Sets availability before populate fills in the rest of the item.
            showAvailability(bookListItem, resource);
            resource.populate(bookListItem, mActivity);
        } else {
            // we have reached the spinner at the end of the list. Load more...
            loadMore();
        }
    }

    /**
     * The checks run in order of precedence: no user gives UNKNOWN, then a forced or subscription
     * book gives SUBSCRIPTION, then the map entry is used, with UNKNOWN while no entry exists.
     */
    private void showAvailability(BookListItem bookListItem, ERPublizonResource resource) {
        if (!mShowAvailability) {
            return;
        }

        if (null == mUserName) {
            // User is not logged in. e-Book availability is unknown.
            bookListItem.enableAvailability(ERPublizonResource.Availability.UNKNOWN, mActivity);
        } else if ((mForceSubscription) || (resource.isSubscription())) {
            // e-Book is subscription. Loan status is irrelevant.
            bookListItem.enableAvailability(ERPublizonResource.Availability.SUBSCRIPTION, mActivity);
        } else {
            // check loan status list
            if (mAvailabilityMap.containsKey(resource.getIsbn())) {
                bookListItem.enableAvailability(mAvailabilityMap.get(resource.getIsbn()), mActivity);
            } else {
                // Loan status list have not arrived yet - show as unknown for now
                bookListItem.enableAvailability(ERPublizonResource.Availability.UNKNOWN, mActivity);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Example: a null list with the spinner on gives 1, a spinner alone.
        int resourcesSize = (null == mResources) ? 0 : mResources.size();
        return mShowSpinner ? resourcesSize + 1 : resourcesSize;
    }

    // Define View holder. We only use it's book list item
    public static class ViewHolder
            extends RecyclerView.ViewHolder {
        /**
         * Null for spinner holders, so getBookListItem is only used for Normal rows.
         */
        private final BookListItem mBookListItem;

        // Either have a book list item holder
        public ViewHolder(BookListItem bookListItem) {
            super(bookListItem);
            mBookListItem = bookListItem;
        }

        // or a spinner holder
        public ViewHolder(FrameLayout frameLayout) {
            super(frameLayout);
            mBookListItem = null;
        }

        public BookListItem getBookListItem() {
            return mBookListItem;
        }
    }

    /**
     * Normal and Spinner are the only two values that getItemViewType returns.
     */
    private class VIEW_TYPE {
        public static final int Normal = 1;
        public static final int Spinner = 2;
    }
}
