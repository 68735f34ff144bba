/*
 * Shows the signed-in user's profile: four bookshelf child fragments for regular loans,
 * subscription loans, reservations and saved-for-later items, plus text for the loan and
 * reservation quotas. onCreateView inflates the layout, builds the shelves and wires two buttons.
 * onResume checks the session, adds the three list listeners as observers on the shared
 * ERPublizonDataSource singleton, and then either shows its cached lists or starts fetches;
 * onPause removes those observers again. Each listener's result or error ends in one of the
 * populate methods, which hand sorted or copied lists to the matching shelf. Quotas are cached in
 * the fragment itself and refetched at most once an hour while this instance lives.
 */
package dk.ralmelin.views.ProfilePage;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonFetchLoansResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchQuotaResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchReadingListItemResultListener;
import dk.ralmelin.data.Delegates.ERPublizonGetReservationsResultListener;
import dk.ralmelin.data.Delegates.ERPublizonSimpleResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonLoan;
import dk.ralmelin.data.ObjectModel.ERPublizonQuota;
import dk.ralmelin.data.ObjectModel.ERPublizonReadLaterListItem;
import dk.ralmelin.data.ObjectModel.ERPublizonReservation;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.helper.TextUtil;
import dk.ralmelin.views.BookList.BookListFragment;
import dk.ralmelin.views.SearchPage.SearchActivity;
import dk.ralmelin.views.SideMenu.SideMenuActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class ProfileFragment extends Fragment
{
	/**
	 * Class.toString yields "class " followed by the full class name, so that whole string is the
	 * log tag.
	 */
	private static final String TAG = ProfileFragment.class.toString();
	/**
	 * Listeners are created once per fragment instance, so the object removed in onPause is the
	 * same one added in onResume.
	 */
	private ProfileLoansResultListener   mLoansListener   = new ProfileLoansResultListener();
	private ProfileQuotaResultListener   mQuotaListener   = new ProfileQuotaResultListener();
	private ProfileReadingListResultListener mReadingListListener = new ProfileReadingListResultListener();
	private ProfileReservationResultListener mReservationListener = new ProfileReservationResultListener();
	private TextView                     mEBookQuotaTextView;
	private TextView                     mAudioBookQuotaTextView;
	private TextView                     mReservationQuotaTextView;
	private ScrollView                   mScrollView;
	private View                         mQuotaFrameLayout;
	/**
	 * Last quota result and when it was stored; both are set only in
	 * ProfileQuotaResultListener.getQuota, and onResume uses the cache only when both are
	 * non-null.
	 */
	private ERPublizonQuota              mCachedQuotas;
	private Calendar                     mQuotasUpdatedDate;

	/*
	 * Bookshelf list fragments
	 */
	private BookListFragment regularLoansBookShelfFragment;
	private BookListFragment subscriptionLoansBookShelfFragment;
	private BookListFragment reservedLoansBookShelfFragment;
	private BookListFragment savedForLaterBookShelfFragment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// attachToRoot is false because the fragment framework adds the returned view to the
		// container itself.
		View view = inflater.inflate(R.layout.fragment_profile, container, false);

		// Runs on every onCreateView, so a recreated view gets new shelf fragments that replace
		// any earlier ones in the same containers.
		createLists();

		// Set up quota text views
		mEBookQuotaTextView = (TextView)view.findViewById(R.id.ebookQuotaTextView);
		mAudioBookQuotaTextView = (TextView)view.findViewById(R.id.audiobookQuotaTextView);
		mReservationQuotaTextView = (TextView)view.findViewById(R.id.reservationQuotaTextView);
		mEBookQuotaTextView.setTypeface(TextUtil.getOpenSansRegular());
		mAudioBookQuotaTextView.setTypeface(TextUtil.getOpenSansRegular());
		mReservationQuotaTextView.setTypeface(TextUtil.getOpenSansRegular());

		// Set up show quota button.
		mScrollView = (ScrollView)view.findViewById(R.id.profileScrollView);
		mQuotaFrameLayout = view.findViewById(R.id.quotaFrameLayout);
		TextView qoutasTitleTextView = (TextView)view.findViewById(R.id.qoutasTitleTextView);
		qoutasTitleTextView.setTypeface(TextUtil.getOxygen700());
		TextView showButton = (TextView)view.findViewById(R.id.showQuotasButton);
		showButton.setTypeface(TextUtil.getOxygen700());
		showButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// getX and getY are the frame's position within its parent, truncated to whole
				// pixels, and become the scroll target.
				mScrollView.smoothScrollTo((int)mQuotaFrameLayout.getX(), (int)mQuotaFrameLayout.getY());
			}
		});

		TextView showSubscriptionsButton = (TextView)view.findViewById(R.id.showSubscriptionsButton);
		showSubscriptionsButton.setTypeface(TextUtil.getOxygenRegular());
		showSubscriptionsButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The true flag is passed to SearchActivity.launchSearch unchanged.
				SearchActivity.launchSearch(ProfileFragment.this.getActivity(), true);
			}
		});

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Refresh data source. Remove loans that have passed their expiration date.
		ERPublizonDataSource.getInstance().removeExpiredLoans();

		// Verify the session. If there is no user or verification fails, return to the news page.
		final SideMenuActivity sideMenuActivity = (SideMenuActivity) this.getActivity();
		// The cast requires the host activity to be a SideMenuActivity; any other host throws
		// ClassCastException here.
		ralmeLinApplication app = (ralmeLinApplication) sideMenuActivity.getApplication();
		// With no user name the method returns before adding observers or starting fetches;
		// onPause still calls the three remove methods afterwards.
		if (app.getUserName() == null)
		{
			sideMenuActivity.switchContent(sideMenuActivity.findViewById(R.id.news_button));
			return;
		}
		else
		{
			// onResume does not wait on this check: observers are added and fetches start below
			// whether or not the error callback later sends the user to the news page.
			app.verifySession(new ERPublizonSimpleResultListener()
			{
				@Override
				public void success()
				{
					// Nothing to do. Everything ok.
				}

				@Override
				public void error(int errorCode, String errorMessage)
				{
					Log.d(TAG, "Error " + errorCode + " verifying session: " + errorMessage);
					sideMenuActivity.switchContent(sideMenuActivity.findViewById(R.id.news_button));
				}
			});
		}

		// Observers go in before the state checks; for a list whose fetch is INPROGRESS no new
		// fetch starts, so this registration is the only link to that result.
		ERPublizonDataSource.getInstance().addLoanlistObserver(mLoansListener);
		ERPublizonDataSource.getInstance().addReservationlistObserver(mReservationListener);
		ERPublizonDataSource.getInstance().addReadinglistObserver(mReadingListListener);

		// Each list has three cases: COMPLETE shows the data source's cached map at once,
		// INPROGRESS does nothing, and any other state starts a fetch with this fragment's
		// listener.
		if (ERPublizonDataSource.getInstance().FETCHING_LOANS_STATE == ERPublizonDataSource.STATE.COMPLETE)
		{
			populateLoans(ERPublizonDataSource.getInstance().getRegularLoans().values(), ERPublizonDataSource.getInstance().getSubscriptionLoans().values());
		}
		else if (ERPublizonDataSource.getInstance().FETCHING_LOANS_STATE != ERPublizonDataSource.STATE.INPROGRESS)
		{
			ERPublizonDataSource.getInstance().fetchLoans(mLoansListener);
		}

		if (ERPublizonDataSource.getInstance().FETCHING_READINGLISTS_STATE == ERPublizonDataSource.STATE.COMPLETE)
		{
			populateReadLaterLists(ERPublizonDataSource.getInstance().getReadingList().values());
		}
		else if (ERPublizonDataSource.getInstance().FETCHING_READINGLISTS_STATE != ERPublizonDataSource.STATE.INPROGRESS)
		{
			ERPublizonDataSource.getInstance().fetchReadingList(mReadingListListener);
		}

		if (ERPublizonDataSource.getInstance().FETCHING_RESERVATIONS_STATE == ERPublizonDataSource.STATE.COMPLETE)
		{
			populateReservations(ERPublizonDataSource.getInstance().getReservations().values());
		}
		else if (ERPublizonDataSource.getInstance().FETCHING_RESERVATIONS_STATE != ERPublizonDataSource.STATE.INPROGRESS)
		{
			ERPublizonDataSource.getInstance().fetchReservations(mReservationListener);
		}

		// Quotas are refetched once the cache is over an hour old. Example: stored at 10:00 and
		// resumed at 11:30, the cutoff is 10:30, 10:00 is earlier, so a fetch starts; resumed at
		// 10:40, the cutoff is 9:40 and the cached quota is shown.
		if (mCachedQuotas != null && mQuotasUpdatedDate != null)
		{
			Calendar timeStamp = Calendar.getInstance();
			timeStamp.add(Calendar.HOUR, -1);
			if (mQuotasUpdatedDate.compareTo(timeStamp) < 0)
			{
				ERPublizonDataSource.getInstance().fetchQuotas(mQuotaListener);
			}
			else
			{
				// Showing the cache keeps the time of the last fetch.
				Calendar updated = mQuotasUpdatedDate;
				mQuotaListener.getQuota(mCachedQuotas);
				mQuotasUpdatedDate = updated;
			}
		}
		else
		{
			ERPublizonDataSource.getInstance().fetchQuotas(mQuotaListener);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Only the three list listeners were added as observers; the quota listener is passed to
		// single fetches, so there is nothing to remove for it.
		ERPublizonDataSource.getInstance().removeLoanlistObserver(mLoansListener);
		ERPublizonDataSource.getInstance().removeReservationlistObserver(mReservationListener);
		ERPublizonDataSource.getInstance().removeReadinglistObserver(mReadingListListener);
	}

	private void populateLoans(Collection<ERPublizonLoan> regularLoans, Collection<ERPublizonLoan> subscriptionLoans)
	{
		// Sort by date.
		ArrayList<ERPublizonLoan> regularLoanList = new ArrayList<>(regularLoans);
		ArrayList<ERPublizonLoan> subscriptionLoanList= new ArrayList<>(subscriptionLoans);

		Comparator<ERPublizonLoan> comparator = new Comparator<ERPublizonLoan>()
		{
			@Override
			public int compare(ERPublizonLoan loan1, ERPublizonLoan loan2)
			{
				// Ascending by order date: dates 3 and 5 give -2, so the loan dated 3 comes first.
				// Equal dates keep their copied order, since Collections.sort is stable.
				return loan1.getOrderDate() - loan2.getOrderDate();
			}
		};

		Collections.sort(regularLoanList, comparator);
		Collections.sort(subscriptionLoanList, comparator);

		/*
		 * Set new lists. bookshelves will take care of updating the list
		 * views.
		 */
		regularLoansBookShelfFragment.setResources(regularLoanList);
		// Each shelf receives its own sorted list.
		subscriptionLoansBookShelfFragment.setResources(subscriptionLoanList);
	}

	private void populateReadLaterLists(Collection<? extends ERPublizonResource> items)
	{
		// Items go in map iteration order without sorting; the new ArrayList gives setResources a
		// list separate from the data source's map.
		savedForLaterBookShelfFragment.setResources(new ArrayList<>(items));
	}

	private void populateReservations(Collection<? extends ERPublizonResource> reservations)
	{
		// Like the reading list, reservations are copied unsorted.
		reservedLoansBookShelfFragment.setResources(new ArrayList<>(reservations));
	}

	private void createLists()
	{
		/*
		 * Initialize all bookshelf fragments.
		 */
		regularLoansBookShelfFragment = BookListFragment.newInstance(getActivity(),
			getString(R.string.profile_loan_title_regular),
			getString(R.string.profile_no_regular_loans));
		// The regular, reservation and saved-for-later shelves call disableAvailability; the
		// subscription shelf calls forceSubscription instead.
		regularLoansBookShelfFragment.disableAvailability();

		// Each shelf replaces the content of its own container id, and each replace is committed
		// as a separate transaction.
		getChildFragmentManager()
			.beginTransaction()
			.replace(R.id.regular_loans_fragment, regularLoansBookShelfFragment)
			.commit();

		subscriptionLoansBookShelfFragment = BookListFragment.newInstance(getActivity(),
			getString(R.string.profile_loan_title_subscription),
			getString(R.string.profile_no_subscription_loans));
		subscriptionLoansBookShelfFragment.forceSubscription();

		getChildFragmentManager()
			.beginTransaction()
			.replace(R.id.subscription_loans_fragment, subscriptionLoansBookShelfFragment)
			.commit();

		reservedLoansBookShelfFragment = BookListFragment.newInstance(getActivity(),
			getString(R.string.profile_reservations_title),
			getString(R.string.profile_no_reservations));
		reservedLoansBookShelfFragment.disableAvailability();

		getChildFragmentManager()
			.beginTransaction()
			.replace(R.id.reserved_loans_fragment, reservedLoansBookShelfFragment)
			.commit();

		savedForLaterBookShelfFragment = BookListFragment.newInstance(getActivity(),
			getString(R.string.profile_wish_list_title),
			getString(R.string.profile_no_wish_items));
		savedForLaterBookShelfFragment.disableAvailability();

		getChildFragmentManager()
			.beginTransaction()
			.replace(R.id.wish_list_fragment, savedForLaterBookShelfFragment)
			.commit();
	}

	private class ProfileLoansResultListener implements ERPublizonFetchLoansResultListener
	{
		@Override
		public void getResult(HashMap<String, ERPublizonLoan> regularLoans, HashMap<String, ERPublizonLoan> subscriptionLoans)
		{
			// An empty result map falls back to the data source's map, so an empty fetch result
			// shows whatever the source holds rather than clearing the shelf; the regular and
			// subscription maps are checked independently.
			if (regularLoans.isEmpty())
				regularLoans = ERPublizonDataSource.getInstance().getRegularLoans();

			if (subscriptionLoans.isEmpty())
				subscriptionLoans = ERPublizonDataSource.getInstance().getSubscriptionLoans();

			populateLoans(regularLoans.values(), subscriptionLoans.values());
		}

		@Override
		public void getError(int errorCode, String errorMessage)
		{
			Log.e(TAG, "Error " + errorCode + " fetching loans: " + errorMessage);

			// A toast is shown only while attached to an activity and when the message contains
			// neither network-error string; if makeErrorToast returns null, a generic toast with
			// the error code is used instead.
			if (ProfileFragment.this.getActivity() != null
				&& !errorMessage.contains(getString(R.string.network_error_exception))
				&& !errorMessage.contains(getString(R.string.network_error_result_null)))
				if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMessage) == null)
					ralmeLinApplication.toast(errorCode + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);

			// After an error the shelves are still refilled from the data source's current maps.
			populateLoans(ERPublizonDataSource.getInstance().getRegularLoans().values(), ERPublizonDataSource.getInstance().getSubscriptionLoans().values());
		}
	}

	private class ProfileQuotaResultListener implements ERPublizonFetchQuotaResultListener
	{
		@Override
		public void getQuota(ERPublizonQuota quota)
		{
			// Cache and timestamp are stored before the getContext check, so a result that arrives
			// while detached is still kept for the next onResume.
			mCachedQuotas = quota;
			mQuotasUpdatedDate = Calendar.getInstance();

			if (getContext() == null)
				return;

			// ${BOOK_QUOTA} gets the count, and ${BOOK} gets the singular word only when the count
			// is exactly 1: a count of 1 gives e_book, while 0 or 2 give e_books.
			mEBookQuotaTextView.setText(getContext().getString(R.string.profile_loan_quota)
				.replace("${BOOK_QUOTA}", quota.getEbookLoans().toString())
				.replace("${BOOK}", quota.getEbookLoans() == 1 ? getContext().getString(R.string.e_book) : getContext().getString(R.string.e_books)));

			mAudioBookQuotaTextView.setText(getContext().getString(R.string.profile_loan_quota)
				.replace("${BOOK_QUOTA}", quota.getAudiobookLoans().toString())
				.replace("${BOOK}", quota.getAudiobookLoans() == 1 ? getContext().getString(R.string.audio_book) : getContext().getString(R.string.audio_books)));
			
			 // The reservation text has four placeholders, and the e-book and audiobook counts
			 // each pick their own singular or plural word.
			 mReservationQuotaTextView.setText(getContext().getString(R.string.profile_reserve_quota)
					 	.replace("${E_BOOK_QUOTA}", quota.getEbookReservations().toString())
					 	.replace("${E_BOOK}", quota.getEbookReservations() == 1 ? getContext().getString(R.string.e_book) : getContext().getString(R.string.e_books))
						 .replace("${AUDIO_BOOK_QUOTA}", quota.getAudioReservations().toString())
						 .replace("${AUDIO_BOOK}", quota.getAudioReservations() == 1 ? getContext().getString(R.string.audio_book) : getContext().getString(R.string.audio_books)));
		}

		@Override
		public void getError(int errorCode, String errorMessage)
		{
			Log.e(TAG, "Error " + errorCode + " fetching quotas: " + errorMessage);

			// A quota error leaves the cache, the timestamp and the shown text unchanged, so the
			// next onResume fetches again only if no cache exists or it is over an hour old.
			if (ProfileFragment.this.getActivity() == null)
				return;

			if (!errorMessage.contains(getString(R.string.network_error_exception))
				&& !errorMessage.contains(getString(R.string.network_error_result_null)))
				if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMessage) == null)
					ralmeLinApplication.toast(errorCode + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
		}
	}

	private class ProfileReadingListResultListener implements ERPublizonFetchReadingListItemResultListener
	{
		@Override
		public void getResult(HashMap<String, ERPublizonReadLaterListItem> readLaterItems)
		{
			// Same empty-result fallback as for loans: the data source's map is shown instead.
			if (readLaterItems.isEmpty())
				readLaterItems = ERPublizonDataSource.getInstance().getReadingList();

			populateReadLaterLists(readLaterItems.values());
		}

		@Override
		public void getError(int errorCode, String errorMessage)
		{
			Log.e(TAG, "Error " + errorCode + " fetching reading list: " + errorMessage);

			// Same toast guard as for loans.
			if (getActivity() != null
				&& !errorMessage.contains(getString(R.string.network_error_exception))
				&& !errorMessage.contains(getString(R.string.network_error_result_null)))
				if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMessage) == null)
					ralmeLinApplication.toast(errorCode + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);

			// The shelf is refilled from the data source's current reading list after an error.
			populateReadLaterLists(ERPublizonDataSource.getInstance().getReadingList().values());
		}
	}

	private class ProfileReservationResultListener implements ERPublizonGetReservationsResultListener
	{
		@Override
		public void getResult(Map<String, ERPublizonReservation> result)
		{

			// An empty result shows the data source's reservations instead of clearing the shelf.
			if (result.isEmpty())
				populateReservations(ERPublizonDataSource.getInstance().getReservations().values());
			else
				populateReservations(result.values());
		}

		@Override
		public void getError(int errorCode, String errorMessage)
		{
			Log.e(TAG, "Error " + errorCode + " fetching reservations: " + errorMessage);

			// Same toast guard as for loans.
			if (getActivity() != null
				&& !errorMessage.contains(getString(R.string.network_error_exception))
				&& !errorMessage.contains(getString(R.string.network_error_result_null)))
				if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMessage) == null)
					ralmeLinApplication.toast(errorCode + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);

			// The shelf is refilled from the data source's current reservations after an error.
			populateReservations(ERPublizonDataSource.getInstance().getReservations().values());
		}
	}
}
