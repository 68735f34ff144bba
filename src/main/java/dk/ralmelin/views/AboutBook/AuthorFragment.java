/*
 * Shows one author: the name as a styled span and the abstract as HTML in a WebView. Two methods
 * open BrowserActivity, one on a fixed site address and one on the author's own URL. The author
 * comes from the newInstance arguments in onCreate, and onCreateView reads it without a null
 * check, so it must be set before the view is built. setAuthor can replace it later.
 */
package dk.ralmelin.views.AboutBook;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import dk.ralmelin.R;
import dk.ralmelin.data.ObjectModel.ERPublizonAuthor;
import dk.ralmelin.helper.TextUtil;
import dk.ralmelin.views.BrowserActivity;

public class AuthorFragment extends Fragment {

    private static final String TAG = AuthorFragment.class.toString();

    public static AuthorFragment newInstance(ERPublizonAuthor author) {
        AuthorFragment fragment = new AuthorFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_AUTHOR, author);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set from the arguments in onCreate or by setAuthor, and null until then.
     */
    private ERPublizonAuthor mAuthor = null;
    private static final String ARG_AUTHOR = "author";

    /**
     * The system recreates fragments through a no-argument constructor, and the arguments bundle
     * then restores the author.
     */
    public AuthorFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mAuthor = getArguments().getParcelable(ARG_AUTHOR);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_author, container, false);

        // The name gets the author-name text style and the OpenSans 600 span over its full length.
        TextAppearanceSpan nameSpan = new TextAppearanceSpan(getActivity(), R.style.about_book_author_name);
        SpannableString s = new SpannableString(mAuthor.getName());
        s.setSpan(nameSpan, 0, mAuthor.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        s.setSpan(TextUtil.getOpenSans600Span(), 0, mAuthor.getName().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView) v.findViewById(R.id.about_book_author_name)).setText(s);


        WebView content = (WebView) v.findViewById(R.id.about_book_author_content);
        content.setBackgroundColor(Color.TRANSPARENT);
        // The abstract is loaded as HTML text as it is (not URL-encoded), in UTF-8, so percent and
        // hash signs and non-ASCII characters display correctly.
        content.loadDataWithBaseURL(null, mAuthor.getAbstract(), "text/html; charset=UTF-8", "UTF-8", null);

        return v;
    }

    /**
     * Opens the in-app browser on the fixed about_book_forfatterweb_url string resource. The View
     * parameter is not used.
     */
    public void runForfatterweb(View v) {
        Intent browserintent = new Intent(getActivity(), BrowserActivity.class);
        browserintent.putExtra("dk.melnetix.eroelen.LINKarg", getResources().getString(R.string.about_book_forfatterweb_url));
        startActivity(browserintent);
    }

    /**
     * Passes the author's URL as a string under the same extra key, so mAuthor and its URL must be
     * non-null when this is called.
     */
    public void runForfatterwebAuthor(View v) {
        Intent browserintent = new Intent(getActivity(), BrowserActivity.class);
        browserintent.putExtra("dk.melnetix.eroelen.LINKarg", mAuthor.getUrl().toString());
        startActivity(browserintent);
    }


    /**
     * Later calls such as runForfatterwebAuthor use the new author. A view that exists is built
     * again, so name and abstract show the new author.
     */
    public void setAuthor(ERPublizonAuthor author) {
        this.mAuthor = author;
        if (getView() != null) {
            // commitAllowingStateLoss lets the detach and attach run even after the host has saved
            // its state, where commit would throw.
            getFragmentManager().beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }
    }
}
