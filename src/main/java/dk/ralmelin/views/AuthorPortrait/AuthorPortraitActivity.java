/*
 * Builds an author portrait screen from intent extras: a styled name, a description, a resized
 * image, and a BookListFragment filled by a search on the author's name. onCreate reads the extras
 * and builds the view in setupView, which creates the book list fragment. Only then does it call
 * doSearch, whose handlers fill that fragment through populateBooks. The back key and every
 * options item, home-as-up included, finish the activity. A RESULT_OK coming back from a
 * TopMenuFragment tab request is passed on to this activity's caller.
 */
package dk.ralmelin.views.AuthorPortrait;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonSearchResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchCollection;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchRecord;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchResult;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.helper.TextUtil;
import dk.ralmelin.views.BookList.BookListFragment;
import dk.ralmelin.views.BrowserActivity;
import dk.ralmelin.views.TopMenu.TopMenuFragment;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;
import dk.melnetix.lib.utils.ImageUrlUtils;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AuthorPortraitActivity extends FragmentActivity {
    private final static String TAG = AuthorPortraitActivity.class.toString();
    /**
     * Extra keys a caller fills in. ARG_CLIENT holds a source name, which is upper-cased before it
     * is matched against ERPublizonResource.Source.
     */
    public static final String ARG_CLIENT = "client";
    public static final String ARG_AUTHOR_CONTENT_URL = "contentURL";
    public static final String ARG_AUTHOR_DESCRIPTION = "authorDescription";
    public static final String ARG_AUTHOR_IMAGE_URL = "authorURL";
    public static final String ARG_AUTHOR_NAME = "authorName";

    /**
     * Size argument of the author search.
     */
    private final static int SEARCH_SIZE = 50;


    private String mAuthorContentURL;
    private String mAuthorDescription;
    private String mAuthorImageURL;
    private String mAuthorName;
    /**
     * Collects the records of every collection in a search result. This code appends to it and
     * never clears it.
     */
    private List<ERPublizonSearchRecord> mBooks = new ArrayList<ERPublizonSearchRecord>();
    private BookListFragment mBookListFragment;
    /**
     * Stays null when the intent has no client extra, and is then passed to the search as null.
     */
    private ERPublizonResource.Source mClient;


    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // These reads need the intent to carry extras. setupView takes the name's length, so the
        // name extra must be present.
        mAuthorContentURL = getIntent().getExtras().getString(ARG_AUTHOR_CONTENT_URL);
        mAuthorDescription = getIntent().getExtras().getString(ARG_AUTHOR_DESCRIPTION);

        mAuthorImageURL = getIntent().getExtras().getString(ARG_AUTHOR_IMAGE_URL);
        // A missing image URL becomes an empty string before it reaches the image resizer.
        if (mAuthorImageURL == null) {
            mAuthorImageURL = "";
        }

        mAuthorName = getIntent().getExtras().getString(ARG_AUTHOR_NAME);


        if (getIntent() != null && getIntent().getExtras() != null && getIntent().getExtras().getString(ARG_CLIENT) != null) {
            // Locale.ROOT keeps upper-casing independent of the device language, so a lower-case
            // name still maps to its constant. valueOf throws IllegalArgumentException for a name
            // with no constant.
            mClient = ERPublizonResource.Source.valueOf(getIntent().getExtras().getString(ARG_CLIENT).toUpperCase(Locale.ROOT));
        }


        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        //Instantiating the parent layout
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.activity_author_portrait, null);
        setContentView(root);


        setupView(root);


        // The portrait boolean resource decides which orientation is locked, and only in portrait
        // is the down arrow tinted grey.
        if (getResources().getBoolean(R.bool.portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            ((ImageView) root.findViewById(R.id.author_portrait_arrow_down)).setColorFilter(getResources().getColor(R.color.ralmelin_just_light_enough_grey));
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        doSearch();

        getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK from the tab request is forwarded, and this activity then closes so the
        // result reaches its own caller. A tab request with any other result code is ignored.
        if (requestCode == TopMenuFragment.REQUEST_CODE_TAB) {
            if (resultCode == RESULT_OK) {
                setResult(resultCode, data);
                finish();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }

    /**
     * ************************************************************************
     * Search
     */
    private void doSearch() {
        ERPublizonDataSource.getInstance().search(new ERPublizonSearchResultListener() {
            @Override
            public void getResult(ERPublizonSearchResult result) {
                // Records of all collections are appended in order, and the list is filled once
                // afterwards.
                for (ERPublizonSearchCollection entry : result.getData()) {
                    mBooks.addAll(entry.getSearchRecords());
                }
                populateBooks();
            }

            @Override
            public void getError(int errorCode, String errorMsg) {
                // The list is filled on error too, so the fragment still gets its empty text.
                populateBooks();

                // An error whose message contains either network-error string causes no toast or
                // log. For any other error makeErrorToast is asked for a toast, and if it returns
                // null a generic toast with the error code is shown instead.
                if (!errorMsg.contains(getString(R.string.network_error_exception)) &&
                        !errorMsg.contains(getString(R.string.network_error_result_null))) {
                    Toast info = ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMsg);
                    if (info == null) {
                        ralmeLinApplication.toast(errorCode + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                    }
                    Log.w(TAG, "Error searching: " + errorMsg);
                }
            }
        }, mAuthorName, 0, SEARCH_SIZE, null, null, null, mClient);

    }

    private void populateBooks() {
        // When no books were found, null goes to the fragment and the empty text depends on
        // connectivity: an offline message or the general error message.
        if (!mBooks.isEmpty()) {
            mBookListFragment.setResources(mBooks);
        } else {
            mBookListFragment.setResources(null);
            if (!NetworkHelper.isNetworkConnected(this)) {
                mBookListFragment.setEmptyText(getString(R.string.error_getting_books_offline));
            } else {
                mBookListFragment.setEmptyText(getString(R.string.error_getting_books));
            }
        }
        // Runs after every fill, as it also does when setupView creates the fragment.
        mBookListFragment.disableAvailability();


    }

    /**
     * ************************************************************************
     * Set view
     */

    private void setupView(View v) {
        TextAppearanceSpan nameSpan = new TextAppearanceSpan(this, R.style.about_book_author_name);
        SpannableString s = new SpannableString(mAuthorName);
        s.setSpan(nameSpan, 0, mAuthorName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The OpenSans 600 span, like the name style, covers all of the name.
        s.setSpan(TextUtil.getOpenSans600Span(), 0, mAuthorName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView) v.findViewById(R.id.author_portrait_name)).setText(s);


        ((TextView) v.findViewById(R.id.author_portrait_description)).setText(mAuthorDescription);

        final ImageView imageView = ((ImageView) v.findViewById(R.id.author_portrait_image));

        int resizeHeight = getResources().getDimensionPixelSize(R.dimen.about_author_image_height);
        int resizeWidth = getResources().getDimensionPixelSize(R.dimen.about_author_image_width);
        try {
            // The URL is rewritten for the image dimensions from resources in "crop" mode. A
            // MalformedURLException skips the image and is only logged.
            final String resizedUrl = ImageUrlUtils.getResizedImageUrl(mAuthorImageURL, resizeWidth, resizeHeight, "crop", this);
            // The first load comes only from Picasso's cache (NetworkPolicy.OFFLINE). On failure,
            // onError loads the same URL again with the network allowed.
            Picasso.with(this)
                    .load(resizedUrl)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(imageView, new com.squareup.picasso.Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {
                            Picasso.with(AuthorPortraitActivity.this)
                                    .load(resizedUrl)
                                    .into(imageView);
                        }
                    });
        } catch (MalformedURLException e) {
            Log.e(TAG, e.getMessage());
        }


        mBookListFragment = BookListFragment.newInstance(this, getString(R.string.author_portrait_book_list), getString(R.string.error_getting_books));
        mBookListFragment.disableAvailability();

        // replace puts the list into the author_portrait_book_list container and removes any
        // fragment already there.
        getSupportFragmentManager().beginTransaction().replace(R.id.author_portrait_book_list, mBookListFragment).commit();


    }


    /**
     * Opens the in-app browser on the fixed about_book_forfatterweb_url address. The View
     * parameter is not used.
     */
    public void runForfatterweb(View v) {
        Intent browserintent = new Intent(this, BrowserActivity.class);
        browserintent.putExtra("dk.melnetix.eroelen.LINKarg", getResources().getString(R.string.about_book_forfatterweb_url));
        startActivity(browserintent);
    }

    /**
     * Uses the content URL extra as given. It is null if the caller did not set it.
     */
    public void runForfatterwebAuthor(View v) {
        Intent browserintent = new Intent(this, BrowserActivity.class);
        browserintent.putExtra("dk.melnetix.eroelen.LINKarg", mAuthorContentURL);
        startActivity(browserintent);
    }

}
