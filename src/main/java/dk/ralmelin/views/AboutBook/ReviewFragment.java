/*
 * Shows one review: its HTML description as styled text, plus a "read whole review" link that
 * opens the review's link in BrowserActivity. The review comes from the newInstance arguments in
 * onCreate and must be present when onCreateView runs. runLitteratursiden opens a fixed address
 * taken from resources.
 */
package dk.ralmelin.views.AboutBook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.ralmelin.R;
import dk.ralmelin.data.ObjectModel.ERPublizonReview;
import dk.ralmelin.views.BrowserActivity;

public class ReviewFragment extends Fragment {

    private final static String TAG = "dk.ralmelin.views.AboutBook.ReviewFragment";

    public static ReviewFragment newInstance(ERPublizonReview review) {
        ReviewFragment fragment = new ReviewFragment();
        Bundle args = new Bundle();
        args.putParcelable(ARG_REVIEW, review);
        fragment.setArguments(args);
        return fragment;
    }

    private static final String ARG_REVIEW = "review";
    private ERPublizonReview mReview;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mReview = getArguments().getParcelable(ARG_REVIEW);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_review, container, false);
        TextView contentTextView = (TextView) v.findViewById(R.id.fragment_review_content_textview);
        contentTextView.setText(Html.fromHtml(mReview.getDescription()));

        TextView linkViewReview = (TextView) v.findViewById(R.id.fragment_review_link_review);
        // The anchor only styles the text as a link. The click listener below is what starts the
        // in-app browser on a tap.
        linkViewReview.setText(
                Html.fromHtml(
                        "<a href=\"" + mReview.getLink() + "\">" + getResources().getString(R.string.about_book_review_read_whole_review) + "</a>"
                )
        );
        linkViewReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserintent = new Intent(getActivity(), BrowserActivity.class);
                // mReview is read at click time, so after setReview the click opens the new
                // review's link.
                browserintent.putExtra("dk.melnetix.eroelen.LINKarg", mReview.getLink());
                startActivity(browserintent);
            }
        });

        return v;
    }

    public void runLitteratursiden(View v) {
        Intent browserintent = new Intent(getActivity(), BrowserActivity.class);
        browserintent.putExtra("dk.melnetix.eroelen.LINKarg", getString(R.string.about_book_review_link_litteratursiden));
        startActivity(browserintent);
    }

    /**
     * Later reads of mReview, such as the link click, see the new review. invalidate only redraws,
     * so the description and link text stay as onCreateView built them.
     */
    public void setReview(ERPublizonReview review) {
        this.mReview = review;
        if (getView() != null) {
            getView().invalidate();
        }
    }

}
