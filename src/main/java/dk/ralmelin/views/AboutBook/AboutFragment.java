/*
 * Shows a product's details in a layout, together with an abstract fetched by a search on the
 * product's ISBN. The product arrives through the newInstance arguments. On first creation
 * onCreate reads it and starts the search, and keeps the first record returned in mSearchRecord.
 * The reply may come before or after onCreateView, so both the reply handler and onCreateView call
 * showSearch, which does nothing until the abstract view exists. Product and record are saved in
 * onSaveInstanceState and read back in onCreate, so a recreated fragment shows them without
 * searching again.
 */
package dk.ralmelin.views.AboutBook;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonSearchResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonProduct;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchCollection;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchRecord;
import dk.ralmelin.data.ObjectModel.ERPublizonSearchResult;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AboutFragment extends Fragment {

    private static final String TAG = AboutFragment.class.getName();

    public static AboutFragment newInstance(ERPublizonProduct product) {
        AboutFragment fragment = new AboutFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_PRODUCT, product);
        fragment.setArguments(args);
        return fragment;
    }


    private ERPublizonProduct mProduct;
    private static final String ARG_PRODUCT = "product";

    private static final String ARG_SEARCH = "search";
    /**
     * First record of the ISBN search. It is null until a result with at least one record arrives,
     * and it is saved with the instance state.
     */
    private ERPublizonSearchRecord mSearchRecord;
    /**
     * Abstract view. It stays null until onCreateView runs, which is how showSearch tells whether
     * there is a view to update.
     */
    private TextView mSearchText;


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A saved state wins over the arguments, and on that path no search is started.
        if (savedInstanceState != null) {
            // Restore last state
            mProduct = savedInstanceState.getParcelable(ARG_PRODUCT);
            mSearchRecord = savedInstanceState.getParcelable(ARG_SEARCH);
        } else if (getArguments() != null) {
            mProduct = getArguments().getParcelable(ARG_PRODUCT);

            // The ISBN is the only value under the "term.isbn" key, and it is sent with an empty
            // query string.
            List<String> isbnList = new ArrayList<String>(1);
            isbnList.add(mProduct.getIsbn());
            HashMap<String, List<String>> additionalParams = new HashMap<String, List<String>>(1);
            additionalParams.put("term.isbn", isbnList);
            ERPublizonDataSource.getInstance().search(new ERPublizonSearchResultListener() {
                @Override
                public void getResult(ERPublizonSearchResult result) {
                    // Only the first record of the first collection is used. A null or empty data
                    // list or record list leaves mSearchRecord and the view unchanged.
                    if (result.getData() != null && result.getData().size() > 0) {
                        if (result.getData().get(0).getSearchRecords() != null && result.getData().get(0).getSearchRecords().size() > 0) {
                            mSearchRecord = result.getData().get(0).getSearchRecords().get(0);
                            showSearch();
                        }
                    }
                }

                @Override
                public void getError(int errorCode, String errorMsg) {

                }
            }, "", 0, 1, additionalParams, null, null, mProduct.getSource());

        }

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_about, container, false);
        mSearchText = (TextView) v.findViewById(R.id.fragment_about_search);

        TextView contentTextView = (TextView) v.findViewById(R.id.fragment_about_content_text_view);


        // onCreateView reads mProduct directly, so the product must have come from the arguments
        // or the saved state.
        contentTextView.setText(mProduct.getDescription());

        TextView publishedTextView = (TextView) v.findViewById(R.id.fragment_about_published_textview);
        Calendar cal = Calendar.getInstance();
        // The first-published value is taken as seconds and scaled to milliseconds, with the
        // multiplication done in long after the cast.
        cal.setTimeInMillis(((long) mProduct.getFirstPublished()) * 1000);
        // Calendar months start at 0, hence the +1. There is no zero padding, so 86400 gives
        // "2.1.1970" when the default time zone is UTC.
        String date = cal.get(Calendar.DAY_OF_MONTH) + "." + (cal.get(Calendar.MONTH) + 1) + "." + cal.get(Calendar.YEAR);
        publishedTextView.setText(date);

        TextView publisherTextView = (TextView) v.findViewById(R.id.fragment_about_publisher_textview);
        publisherTextView.setText(mProduct.getPublisher());

        TextView ISBNTextView = (TextView) v.findViewById(R.id.fragment_about_isbn_textview);
        ISBNTextView.setText(mProduct.getIsbn());

        TextView AuthorTextView = (TextView) v.findViewById(R.id.fragment_about_author_textview);
        AuthorTextView.setText(mProduct.getAuthor());

        // Audiobook entries show duration and reader and hide the format caption. Every other
        // source shows the format and hides the duration and reader rows.
        if (mProduct.getSource() == ERPublizonResource.Source.NETLYDBOG) {
            // Duration is treated as seconds and split into hours and remaining minutes. For 5430,
            // minutes is 90, shown as 30, and hours is 1, so the text reads "1 t., 30 min.".
            long minutes = mProduct.getDuration() / 60;
            if (minutes >= 60) {
                minutes = minutes % 60;
            }
            long hours = (mProduct.getDuration() / 60) / 60;
            // Hours are also taken modulo 24, so 90000 seconds (25 hours) shows as 1 hour.
            if (hours >= 24) {
                hours = hours % 24;
            }
            TextView durationTextView = (TextView) v.findViewById(R.id.fragment_about_duration_textview);
            durationTextView.setText(hours + " t., " + minutes + " min.");

            TextView readerTextView = (TextView) v.findViewById(R.id.fragment_about_reader_textview);
            readerTextView.setText(mProduct.getReader());

            View formatCaptionView = v.findViewById(R.id.fragment_about_format);
            formatCaptionView.setVisibility(View.GONE);
        } else {
            TextView formatTextView = (TextView) v.findViewById(R.id.fragment_about_format_textview);
            formatTextView.setText(mProduct.getFormat());
            v.findViewById(R.id.fragment_about_duration).setVisibility(View.GONE);
            v.findViewById(R.id.fragment_about_reader).setVisibility(View.GONE);
        }


        TextView langTextView = (TextView) v.findViewById(R.id.fragment_about_language_textview);
        langTextView.setText(mProduct.getLanguage());
        showSearch(); // If search record have been set already, then show it.


        return v;
    }

    /**
     * Hides the abstract view when there is no record or when its abstract is null or empty.
     * Before onCreateView there is no view yet; onCreateView then shows the record.
     */
    private void showSearch() {
        if (mSearchText == null) {
            return;
        }
        if (mSearchRecord != null && mSearchRecord.getAbstract() != null && !mSearchRecord.getAbstract().equals("")) {
            mSearchText.setText(mSearchRecord.getAbstract());
            mSearchText.setVisibility(View.VISIBLE);
        } else {
            mSearchText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save current state
        outState.putParcelable(ARG_PRODUCT, mProduct);
        // Storing the record lets a recreated fragment show the abstract without a new search. A
        // null record is stored as null.
        outState.putParcelable(ARG_SEARCH, mSearchRecord);
    }

}
