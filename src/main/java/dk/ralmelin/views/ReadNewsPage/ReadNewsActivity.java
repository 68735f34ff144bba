/*
 * Shows one news item (title, body, date) and, when the item refers to books, a list of those
 * books. In onCreate the fields come from saved state or from the intent extras. If there are
 * NewsProducts, a BookListFragment is created and either given the saved products or filled by
 * getProducts. getProducts fetches each product asynchronously and passes every result or failure
 * to addBookToBookList. Tapping a book opens AboutBookActivity, and an OK result from it is passed
 * back to this activity's caller before this activity finishes. onSaveInstanceState writes the
 * same keys that onCreate reads.
 */
package dk.ralmelin.views.ReadNewsPage;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonFetchProductResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonProduct;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.helper.DateHelper;
import dk.ralmelin.helper.TextUtil;
import dk.ralmelin.views.AboutBook.AboutBookActivity;
import dk.ralmelin.views.BookList.BookListFragment;
import dk.ralmelin.views.TopMenu.TopMenuFragment;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ReadNewsActivity extends FragmentActivity {
	private static final String TAG = ReadNewsActivity.class.toString();
	public static final String ARG_NEWS_BODY = "newsBody";
	public static final String ARG_NEWS_DATE = "newsDate";
	/**
	 * Despite the key name, the value under it is a list of NewsProduct objects, not plain ISBN
	 * strings.
	 */
	public static final String ARG_NEWS_ISBNS = "newsIsbns";
	public static final String ARG_NEWS_TITLE = "newsTitle";
	private String mNewsBody;
	private String mNewsDate;
	private ArrayList<NewsProduct> mNewsProducts;
	private String mNewsTitle;
	private BookListFragment bookListFragment;
	/**
	 * Holds only successfully fetched products; it is null until getProducts runs or saved state
	 * restores it.
	 */
	private ArrayList<ERPublizonProduct> mProducts = null;
	/**
	 * Holds the last error toast, so the next error can cancel it instead of stacking toasts.
	 */
	private Toast mToast = null;

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		// A boolean resource fixes the orientation, so this screen never rotates freely.
		if (getResources().getBoolean(R.bool.portrait)) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		if (savedInstanceState != null) {
			mNewsBody = savedInstanceState.getString(ARG_NEWS_BODY);
			mNewsDate = savedInstanceState.getString(ARG_NEWS_DATE);
			mNewsProducts = savedInstanceState.getParcelableArrayList(ARG_NEWS_ISBNS);
			mNewsTitle = savedInstanceState.getString(ARG_NEWS_TITLE);
			mProducts = savedInstanceState.getParcelableArrayList(ERPublizonProduct.class.toString());
		} else {
			// With no saved state, the intent must carry extras, or getExtras() returns null here.
			mNewsBody = this.getIntent().getExtras().getString(ARG_NEWS_BODY);
			mNewsDate = this.getIntent().getExtras().getString(ARG_NEWS_DATE);
			mNewsProducts = this.getIntent().getExtras().getParcelableArrayList(ARG_NEWS_ISBNS);
			mNewsTitle = this.getIntent().getExtras().getString(ARG_NEWS_TITLE);

		}
		setContentView(R.layout.activity_read_news);
		// With no referenced books, no fragment is created and bookListFragment stays null.
		if (mNewsProducts != null && mNewsProducts.size() > 0) {
			createBookList();
			// Saved products are reused only if every fetch had succeeded. For example, with 3
			// news products but 2 saved products, all 3 are fetched again.
			if (mProducts != null && mProducts.size() == mNewsProducts.size()) {

				//Set the resources for the fragment
				bookListFragment.setResources(mProducts);
			} else {
				getProducts();
			}
		}
		setupView();
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}

	/**
	 * Creates a new BookListFragment.
	 */
	private void createBookList() {
		//Set up the book list, and disable availability check.
		bookListFragment = BookListFragment.newInstance(this, getString(R.string.read_news_book_list_title), "");
		bookListFragment.disableAvailability();
		//Start it up!
		getSupportFragmentManager().beginTransaction().replace(R.id.read_news_book_list, bookListFragment).commit();
	}

	/**
	 * This requests the ERPublizonProducts from the ERPublizonDataSource, using the isbns in mNewsProducts.
	 */
	private void getProducts() {
		// Starting with a fresh list means a refetch after restore does not duplicate entries.
		mProducts = new ArrayList<ERPublizonProduct>();
		for (NewsProduct product : mNewsProducts) {
			// One request is sent per NewsProduct, and mProducts grows in the order the callbacks
			// run.
			ERPublizonDataSource.getInstance().fetchProduct(new ERPublizonFetchProductResultListener() {
				@Override
				public void getResult(final ERPublizonProduct result) {
					result.setCustomClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent aboutBookIntent = new Intent(ReadNewsActivity.this, AboutBookActivity.class);
							// These extras give AboutBookActivity the library id, ISBN and source
							// string, plus the whole product.
							aboutBookIntent.putExtra("dk.melnetix.ralmelin.retailorder", String.valueOf(((ralmeLinApplication) getApplication()).getLibraryId()));
							aboutBookIntent.putExtra("dk.melnetix.ralmelin.isbn", result.getIsbn());
							aboutBookIntent.putExtra("dk.melnetix.ralmelin.client", result.getSource().toString());
							aboutBookIntent.putExtra(ERPublizonProduct.class.toString(), result);

							// This request code is what onActivityResult matches on to forward the
							// result.
							ReadNewsActivity.this.startActivityForResult(aboutBookIntent, TopMenuFragment.REQUEST_CODE_TAB);
						}
					});
					addBookToBookList(result);
				}

				@Override
				public void getError(int errorCode, String message) {
					// Passing null marks a failed fetch, so the list shows an error text and keeps
					// the products already fetched.
					addBookToBookList(null);
					//Display an error toast, and print the error message.
					ERPublizonDataSource.getInstance().makeErrorToast(errorCode, message);
					Log.e(TAG, "Error " + errorCode + " fetching product: " + message);
				}
			}, product.getRetailerId(), product.getIsbn(), product.getSource());
		}
	}

	private void setupView() {
		TextAppearanceSpan span_title = new TextAppearanceSpan(this, R.style.read_news_title);
		SpannableString titleText = new SpannableString(mNewsTitle);
		titleText.setSpan(span_title, 0, mNewsTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		titleText.setSpan(TextUtil.getOpenSans600Span(), 0, mNewsTitle.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		((TextView) findViewById(R.id.read_news_title)).setText(titleText);

		TextAppearanceSpan span = new TextAppearanceSpan(this, R.style.read_news_body);
		SpannableString bodyText = new SpannableString(mNewsBody);
		bodyText.setSpan(span, 0, mNewsBody.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		bodyText.setSpan(TextUtil.getOxygenRegularSpan(), 0, mNewsBody.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		TextView textview = (TextView) findViewById(R.id.read_news_body);
		textview.setText(bodyText);
		textview.setMovementMethod(new ScrollingMovementMethod());
		Date date = null;
		try {
			// If the date does not parse, a warning is logged and the method returns, leaving the
			// date view unset. The title and body are already shown by then.
			date = DateHelper.parseDate(mNewsDate);
		} catch (ParseException e) {
			Log.w(TAG, e.getMessage());
			return;
		}
		// Gives the date as two-digit day, month and year, separated by dashes.
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yy");
		String formattedDate = format.format(date);

		TextAppearanceSpan span_date = new TextAppearanceSpan(this, R.style.read_news_body);
		SpannableString dateText = new SpannableString(formattedDate);
		dateText.setSpan(span_date, 0, formattedDate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		dateText.setSpan(TextUtil.getOxygenRegularSpan(), 0, formattedDate.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		((TextView) findViewById(R.id.read_news_date_text)).setText(dateText);
	}

	/**
	 * This adds a book to the BookList.
	 * @param product the product to add. Can be null, in which case an error text is shown.
	 */
	private void addBookToBookList(ERPublizonProduct product) {
		if (product != null) {
			mProducts.add(product);
		} else {
			//If the product is null, then try to provide a useful error
			if (!NetworkHelper.isNetworkConnected(this)) {
				bookListFragment.setEmptyText(getString(R.string.error_getting_books_offline));
			}
			else {
				bookListFragment.setEmptyText(getString(R.string.error_getting_books));

				//Cancel the previous toast, if any.
				if (mToast != null)
					mToast.cancel();

				mToast = ralmeLinApplication.toast(R.string.error_unexpected, Toast.LENGTH_SHORT);

			}
		}
		// The fragment gets the whole list on every callback, including failures, so it always
		// shows everything fetched so far.
		bookListFragment.setResources(mProducts);
		// Called again after setResources, just as in createBookList.
		bookListFragment.disableAvailability();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones onCreate reads from savedInstanceState.
		outState.putParcelableArrayList(ARG_NEWS_ISBNS, mNewsProducts);
		outState.putParcelableArrayList(ERPublizonProduct.class.toString(), mProducts);
		outState.putString(ARG_NEWS_BODY, mNewsBody);
		outState.putString(ARG_NEWS_DATE, mNewsDate);
		outState.putString(ARG_NEWS_TITLE, mNewsTitle);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Every menu item, including the home-up arrow, just closes this screen.
		this.finish();
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		//forward the request.
		switch (requestCode) {
			case TopMenuFragment.REQUEST_CODE_TAB:
				//If the resultcode is ok, pass it on to the calling activity.
				if (resultCode == RESULT_OK) {
					setResult(resultCode, intent);
					//Finish this activity.
					finish();
				}
				break;
			default:
				super.onActivityResult(requestCode, resultCode, intent);
				break;
		}
	}
}
