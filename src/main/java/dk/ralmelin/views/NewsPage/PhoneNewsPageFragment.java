/*
 * Renders one phone news page from a map of info objects keyed "author", "news" and "review",
 * filling an author block, a news teaser and a review teaser in an inflated layout. onCreateView
 * restores saved state, builds the text appearance spans, applies audio-book styling on odd
 * positions and then calls fillData, which picks a list index from the position and hands one
 * entry to each fill method. Each fill method reads masterdata fields in the content language and
 * waits for its ImageView's first layout so the image URL can be resized to the view. It then
 * styles a SpannableString by character offsets and wires click listeners that start the author
 * portrait, read-news or about-book activity through the host activity with the shared tab request
 * code.
 */
package dk.ralmelin.views.NewsPage;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import dk.ralmelin.R;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.ObjectModel.ERPublizonReview;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.helper.TextUtil;
import dk.ralmelin.views.AboutBook.AboutBookActivity;
import dk.ralmelin.views.AuthorPortrait.AuthorPortraitActivity;
import dk.ralmelin.views.ReadNewsPage.NewsProduct;
import dk.ralmelin.views.ReadNewsPage.ReadNewsActivity;
import dk.ralmelin.views.TopMenu.TopMenuFragment;
import dk.melnetix.lib.infoobject.model.IGInfoObject;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.utils.ImageUrlUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Position does two jobs: its parity picks the regular or audio-book styling, and its size picks
 * which entry of each list is shown.
 */
public class PhoneNewsPageFragment extends Fragment {
    /**
     * Bundle keys used only by onSaveInstanceState and the restore step in onCreateView, so both
     * sides must keep using the same constants.
     */
    private static final String FIRST_LOAD = "firstLoad";
    private static final String INFO_OBJECTS_KEY = "infoObjectsKey";
    private static final String POSITION_KEY = "positionKey";
    private static final String TAG =NewsPageFragment.class.toString();

    /**
     * Read once when the fragment object is built and used as the language key for every field
     * lookup, including the raw JSON arrays for isbns and source.
     */
    private final String mContentLanguage = AppConfiguration.getInstance().getContentLanguage();
    /**
     * Set by fillAuthor and read later by runAuthorPortrait when the author image is clicked;
     * missing fields become empty strings.
     */
    private String mAuthorNameString;
    private String mAuthorImageURL;
    private String mAuthorDescription;
    private String mAuthorContentURL;
    /**
     * Only assigned when the source field exists; otherwise fillAuthor returns before the click
     * listener that reads it is attached.
     */
    private String mClient;
    /**
     * Created in onCreateView because a TextAppearanceSpan needs a context, and each is attached
     * to a single range by the fill methods.
     */
    private TextAppearanceSpan mAuthorNameSpan;
    private TextAppearanceSpan mAuthorPortrait;
    private TextAppearanceSpan mReview;
    private TextAppearanceSpan mReviewDash;
    private TextAppearanceSpan mReviewTitle;
    private TextAppearanceSpan mReviewAuthor;
    private TextAppearanceSpan mReviewLink;
    private TextAppearanceSpan mNewsLink;
    private TextAppearanceSpan mNewsBody;
    private TextAppearanceSpan mNewsTitle;
    /**
     * Written to and read from the saved state bundle so it survives recreation.
     */
    private boolean mFirstLoad = true;
    /**
     * Section name to list of entries; fillData reads index 0 or 1 of each list, and
     * onSaveInstanceState stores the whole map as a Serializable.
     */
    private Map<String, List<IGInfoObject>> mInfoObjects;
    private int mPosition;
    /**
     * The fill methods and replaceWatermark find their child views through this, so they can only
     * run after the inflate in onCreateView.
     */
    private ViewGroup mRootView = null;

    /**
     * Position and map are kept in fields rather than the arguments bundle. A fragment recreated
     * by the system gets them back from its saved state in onCreateView.
     */
    public static PhoneNewsPageFragment createInstance(int position, Map<String, List<IGInfoObject>> infoObjects) {
        // Fields are set directly on the new instance, so the fragment depends on saved state
        // rather than arguments to get them back after recreation.
        PhoneNewsPageFragment frag = new PhoneNewsPageFragment();
        frag.mPosition = position;
        frag.mInfoObjects = infoObjects;

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_news_page,container,false);

        // Restores the flag, position and map written in onSaveInstanceState.
        if (savedInstanceState != null) {
            mFirstLoad = savedInstanceState.getBoolean(FIRST_LOAD);
            mPosition = savedInstanceState.getInt(POSITION_KEY);
            mInfoObjects = (Map<String, List<IGInfoObject>>) savedInstanceState.getSerializable(INFO_OBJECTS_KEY);
        }

        // The spans must exist before fillData runs, because fillNews, fillReview and fillAuthor
        // attach these exact instances.
        mNewsTitle = new TextAppearanceSpan(getActivity(), R.style.news_page_news_title);
        mNewsBody = new TextAppearanceSpan(getActivity(), R.style.news_page_news_body);
        mNewsLink = new TextAppearanceSpan(getActivity(), R.style.news_page_news_link);
        mReviewTitle = new TextAppearanceSpan(getActivity(), R.style.news_page_review_title);
        mReviewAuthor = new TextAppearanceSpan(getActivity(), R.style.news_page_review_author);
        mReviewDash = new TextAppearanceSpan(getActivity(), R.style.news_page_review_dash);
        mReview = new TextAppearanceSpan(getActivity(), R.style.news_page_review_viAnmelder);
        mReviewLink = new TextAppearanceSpan(getActivity(), R.style.news_page_review_link);
        mAuthorNameSpan = new TextAppearanceSpan(getActivity(), R.style.news_page_author_name);
        mAuthorPortrait = new TextAppearanceSpan(getActivity(), R.style.news_page_author_forfatterportraet);

        // Odd positions, such as 1 and 3, get the audio-book watermark and header text; the same
        // parity test chooses the placeholder cover in fillNews and fillReview.
        if (mPosition % 2 != 0) {
            replaceWatermark((ImageView) mRootView.findViewById(R.id.news_page_top_watermark));
            replaceWatermark((ImageView) mRootView.findViewById(R.id.news_page_news_watermark));
            replaceWatermark((ImageView) mRootView.findViewById(R.id.news_page_review_watermark));
            ((TextView)mRootView.findViewById(R.id.news_page_header)).setText("NETLYDBØGER");
        }


        ((TextView)mRootView.findViewById(R.id.news_page_header)).setTypeface(TextUtil.getOpenSans600());
        // Runs after the header typeface is set and after any watermark swap, so fill failures
        // leave those settings in place.
        fillData();
        ((ImageView)mRootView.findViewById(R.id.news_page_top_watermark)).setColorFilter(getResources().getColor(R.color.ralmelin_light_grey));

        return mRootView;
    }

    /**
     * Swaps in the audio-book icon and invalidates the view so it is redrawn with the new
     * drawable.
     */
    private void replaceWatermark(ImageView imageView) {
        imageView.setImageResource(R.drawable.icon_audio_book_unselected);
        imageView.invalidate();
    }

    private void fillData() {
        // A null map, either never passed to createInstance or absent from saved state, leaves
        // every section with its layout defaults.
        if (mInfoObjects == null) {
            Log.e(TAG, "Info objects null");
            return;
        }

        // Positions 0 and 1 both show the first entry of each list and positions 2 and up show the
        // second; for example position 3 reads index 1 with audio-book styling.
        int index = (mPosition < 2) ? 0 : 1;


        // Each section is filled on its own and only when its list exists and is long enough, so a
        // short "author" list does not stop the news or review sections.
        if (mInfoObjects.get("author") != null && mInfoObjects.get("author").size() > index) {
            fillAuthor(mInfoObjects.get("author").get(index));
        }
        if (mInfoObjects.get("news") != null && mInfoObjects.get("news").size() > index) {
            fillNews(mInfoObjects.get("news").get(index));
        }
        if (mInfoObjects.get("review") != null && mInfoObjects.get("review").size() > index) {
            fillReview(mInfoObjects.get("review").get(index));
        }
    }

    /**
     * Reads the author fields with empty-string fallbacks; only the source field is required, and
     * without it the image, click handler and text are left unset.
     */
    private void fillAuthor(final IGInfoObject infoObject) {
        try {
            mAuthorNameString = infoObject.getFieldGroupValAsString("masterdata", "title", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            mAuthorNameString = "";
        }

        try {
            mAuthorDescription = infoObject.getFieldGroupValAsString("masterdata", "description", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            mAuthorDescription = "";
        }

        try {
            mAuthorImageURL = infoObject.getFieldGroupValAsString("masterdata", "thumbnailurl", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            mAuthorImageURL = "";
        }

        try {
            mAuthorContentURL = infoObject.getFieldGroupValAsString("masterdata", "contenturl", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            mAuthorContentURL = "";
        }

        // A missing source returns here, before any view in the author block is changed.
        try {
            mClient = infoObject.getFieldGroupValAsString("masterdata", "source", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            return;
        }

        final ImageView image = (ImageView) mRootView.findViewById(R.id.news_page_author_image);
        // Width and height are zero until layout, so the resize request waits for the first layout
        // callback, when real view dimensions are known.
        image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                String smallThumbNailUrl = null;

                URL url = null;
                try {
                    // A missing thumbnail leaves url null, and the empty string built from it is
                    // still passed to the resize helper.
                    url = infoObject.getFieldGroupValAsURL("masterdata", "thumbnailurl", mContentLanguage);
                } catch (IGInfoObject.FieldGroupException e) {
                    /* Do nothing */
                }

                String thumbnailUrl = (url == null) ? "" : url.toString();

                try {
                    // If the helper throws MalformedURLException, smallThumbNailUrl stays null and
                    // that null is what both Picasso loads below receive.
                    smallThumbNailUrl = ImageUrlUtils.getResizedImageUrl(thumbnailUrl, image.getWidth(), image.getHeight(), "crop", getActivity());
                } catch (MalformedURLException e) {
                    Log.e(TAG, e.getMessage());
                }

                // Copied into a final local so the anonymous Callback can capture it.
                final String finalResizedUrl = smallThumbNailUrl;

                // The first attempt reads only Picasso's cache; onError repeats the same load
                // without the offline policy so the network is used only after a cache miss.
                Picasso.with(getActivity())
                        .load(smallThumbNailUrl)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(image, new Callback() {

                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                Picasso.with(image.getContext())
                                        .load(finalResizedUrl)
                                        .into(image);
                            }
                        });
                // The listener removes itself after one run, so later relayouts do not start more
                // image loads.
                image.removeOnLayoutChangeListener(this);
            }
        });

        // The portrait activity gets the fields captured above, not a fresh read of the info
        // object.
        image.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                runAuthorPortrait();
            }
        });

        // The uppercased name is followed by a newline and the link label; for a name "Ana" the
        // name spans cover [0, 3) and the link spans cover [3, end), which includes the newline.
        SpannableString author = new SpannableString(mAuthorNameString.toUpperCase() + "\nForfatterportræt >");
        author.setSpan(TextUtil.getOpenSans300Span(), 0, mAuthorNameString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        author.setSpan(mAuthorNameSpan, 0, mAuthorNameString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        author.setSpan(mAuthorPortrait, mAuthorNameString.length(), author.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        author.setSpan(TextUtil.getOpenSansRegularSpan(), mAuthorNameString.length(), author.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        ((TextView)mRootView.findViewById(R.id.news_page_author_text)).setText(author);
        ((TextView)mRootView.findViewById(R.id.news_page_author_text)).setTypeface(TextUtil.getOpenSans300());
        ((TextView)mRootView.findViewById(R.id.news_page_subscription_titles)).setTypeface(TextUtil.getOpenSans300());
        ((TextView)mRootView.findViewById(R.id.news_page_global_text)).setTypeface(TextUtil.getOpenSans300());
    }

    /**
     * Builds the news teaser from title, a cropped description, the date and an ISBN list; a
     * missing or unknown source, or any JSON error, ends the method before the image, click or
     * text setup.
     */
    private void fillNews(final IGInfoObject infoObject) {

        String title;
        try {
            title = infoObject.getFieldGroupValAsString("masterdata", "title", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            title = "";
        }

        // Final copies exist so the click listener can capture the values.
        final String finalTitle = title;

        String body_temp;
        try {
            body_temp = infoObject.getFieldGroupValAsString("masterdata", "description", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            body_temp = "";
        }

        // The full description, newlines included, is kept for the read-news page; only the teaser
        // copy is flattened and cropped.
        final String body = body_temp;
        // Newlines are removed first so the teaser is one paragraph, then it is passed to
        // TextUtil.cropToLastSpace with a limit of 200.
        String body_cropped = body_temp;
        body_cropped = body_cropped.replaceAll("\n", "");
        body_cropped = TextUtil.cropToLastSpace(body_cropped, 200);
        String date_temp;
        try {
            date_temp = infoObject.getFieldGroupValAsString("masterdata", "date", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            date_temp = "";
        }

        final String date = date_temp;

        ERPublizonResource.Source source_temp;
        try {
            // A missing source, or one that matches no Source constant once uppercased, abandons
            // the news section before any view is touched.
            source_temp = ERPublizonResource.Source.valueOf(infoObject.getFieldGroupValAsString("masterdata", "source", mContentLanguage).toUpperCase(Locale.ROOT));
        } catch (IGInfoObject.FieldGroupException | IllegalArgumentException e) {
            return;
        }

        final ERPublizonResource.Source source = source_temp;

        // Each string in the isbns array for the content language becomes a NewsProduct using the
        // text after its last semicolon; an entry with no semicolon gives lastIndexOf -1, so the
        // whole string is used.
        final ArrayList<NewsProduct> newsProducts = new ArrayList<NewsProduct>();
        try {
            // A missing "fieldGroups" or "masterdata" object, or malformed JSON, throws
            // JSONException and ends the section; a missing "isbns" key only leaves the list
            // empty.
            JSONObject json = new JSONObject(infoObject.getJsonString()).getJSONObject("fieldGroups").getJSONObject("masterdata");

            if (json.has("isbns")) {
                // If "isbns" exists but has no array for the content language, this throws and the
                // news section is abandoned.
                JSONArray jsonArray = json.getJSONObject("isbns").getJSONArray(mContentLanguage);
                for (int j = 0; j < jsonArray.length(); j++) {

                    String tmp = jsonArray.getString(j);
                    int pos = tmp.lastIndexOf(";");
                    String isbn = tmp.substring(pos + 1);
                    // Every product is tagged with the data source's default library id, not the
                    // id the application reports at click time.
                    newsProducts.add(new NewsProduct(source, isbn, String.valueOf(ERPublizonDataSource.DEFAULT_LIBRARY_ID)));
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "Parsing news failed: " + e.getMessage());
            return;
        }

        final TextView newsTextView = (TextView) mRootView.findViewById(R.id.news_page_news_text);
        final ImageView image = (ImageView) mRootView.findViewById(R.id.news_page_news_image);

        // Same deferred, cache-first image load as the author block, plus a parity-based
        // placeholder for the network retry.
        image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                String smallThumbNailUrl = null;

                URL url = null;
                try {
                    url = infoObject.getFieldGroupValAsURL("masterdata", "thumbnailurl", mContentLanguage);
                } catch (IGInfoObject.FieldGroupException e) {
                    /* Do nothing */
                }

                String thumbnailUrl = (url == null) ? "" : url.toString();

                try {
                    smallThumbNailUrl = ImageUrlUtils.getResizedImageUrl(thumbnailUrl, image.getWidth(), image.getHeight(), "crop", getActivity());
                } catch (MalformedURLException e) {
                    Log.e(TAG, e.getMessage());
                }

                final String finalResizedUrl = smallThumbNailUrl;

                Picasso.with(getActivity())
                        .load(smallThumbNailUrl)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(image, new Callback() {

                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                Picasso.with(image.getContext())
                                        .load(finalResizedUrl)
                                        .placeholder((mPosition % 2 == 0) ? R.drawable.no_book_cover_ralmelin : R.drawable.no_book_cover_netlyd)
                                        .into(image);
                            }
                        });
                image.removeOnLayoutChangeListener(this);
            }
        });

        // One listener is shared by the whole news container and its image, so both open the same
        // read-news page.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                runReadNewsPage(body, date, finalTitle, newsProducts);
            }
        };

        View container = mRootView.findViewById(R.id.news_page_news);
        container.setOnClickListener(onClickListener);
        image.setOnClickListener(onClickListener);

        // The layout is title, newline, teaser, three newlines, link label; with title "Hi" and
        // teaser "abc" the text is "Hi\nabc\n\n\n" plus the label.
        SpannableString text = new SpannableString(title + "\n" + body_cropped + "\n\n\nLæs nyheden >");
        // The title spans cover [0, 2) in the "Hi"/"abc" example.
        text.setSpan(mNewsTitle, 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(TextUtil.getOpenSans300Span(), 0, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The body end is title + teaser + 2, so the body spans cover the leading newline, the
        // teaser and the first of the three newlines, which is [2, 7) in the example.
        text.setSpan(mNewsBody, title.length(), title.length() + body_cropped.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(TextUtil.getOxygenRegularSpan(), title.length(), title.length() + body_cropped.length() + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The link spans start at 7 in the example and take the last two newlines plus the label.
        text.setSpan(mNewsLink, title.length() + body_cropped.length() + 2, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(TextUtil.getOxygenRegularSpan(), title.length() + body_cropped.length() + 2, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        newsTextView.setText(text);
    }

    /**
     * Builds the review teaser; the text is always set, but the click handler is attached only if
     * both the ISBN and the source can be read from the raw JSON.
     */
    private void fillReview(final IGInfoObject infoObject) {

        String title;
        try {
            title = infoObject.getFieldGroupValAsString("masterdata", "title", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            title = "";
        }

        String author;
        try {
            // The author part always begins with a newline, even in the fallback, so the offsets
            // below always find the title ending just before it.
            author = "\nAf: " + infoObject.getFieldGroupValAsString("masterdata", "author", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            author = "\n";
        }

        String descriptionText;
        try {
            descriptionText = infoObject.getFieldGroupValAsString("masterdata", "description", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            descriptionText = "";
        }

        String contentUrl;
        try {
            contentUrl = infoObject.getFieldGroupValAsString("masterdata", "contenturl", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            contentUrl = "";
        }

        final TextView reviewTextView = (TextView) mRootView.findViewById(R.id.news_page_review_text);
        final ImageView image = (ImageView) mRootView.findViewById(R.id.news_page_review_image);

        image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                String smallThumbNailUrl = null;

                URL url = null;
                try {
                    url = infoObject.getFieldGroupValAsURL("masterdata", "thumbnailurl", mContentLanguage);
                } catch (IGInfoObject.FieldGroupException e) {
                    /* Do nothing */
                }

                String thumbnailUrl = (url == null) ? "" : url.toString();

                try {
                    smallThumbNailUrl = ImageUrlUtils.getResizedImageUrl(thumbnailUrl, image.getWidth(), image.getHeight(), "crop", getActivity());
                } catch (MalformedURLException e) {
                    Log.e(TAG, e.getMessage());
                }

                final String finalResizedUrl = smallThumbNailUrl;

                Picasso.with(getActivity())
                        .load(smallThumbNailUrl)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(image, new Callback() {

                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                Picasso.with(image.getContext())
                                        .load(finalResizedUrl)
                                        .placeholder((mPosition % 2 == 0) ? R.drawable.no_book_cover_ralmelin : R.drawable.no_book_cover_netlyd)
                                        .into(image);
                            }
                        });
                image.removeOnLayoutChangeListener(this);
            }
        });

        // The fixed prefix is 14 characters: an 11-character heading at [0, 11), then newline,
        // dash, newline at [11, 14); the title starts at 14.
        SpannableString text = new SpannableString("VI ANMELDER\n-\n" + title.toUpperCase() + author + "\n\n\nLæs anmeldelsen >");

        // Heading spans cover [0, 11).
        text.setSpan(mReview, 0, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(TextUtil.getOpenSans600Span(), 0, 11, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The dash spans cover [11, 14), the newline, dash and newline.
        text.setSpan(mReviewDash, 11, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(TextUtil.getOpenSans300Span(), 11, 14, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Title spans run from 14 for the title's length, so a 5-character title covers [14, 19).
        text.setSpan(mReviewTitle, 14, 14 + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(TextUtil.getOpenSans300Span(), 14, 14 + title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // The author spans include the leading newline and the "Af: " label, or only the newline
        // in the fallback.
        text.setSpan(mReviewAuthor, 14 + title.length(), (14 + title.length()) + author.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(TextUtil.getTitilliumRegularItalicSpan(), 14 + title.length(), (14 + title.length()) + author.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Everything after the author part, the three newlines and the link label, takes the link
        // style.
        text.setSpan(mReviewLink, (14 + title.length()) + author.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setSpan(TextUtil.getOxygenRegularSpan(), (14 + title.length()) + author.length(), text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The text is set before the JSON parsing below, so the teaser still shows when that
        // parsing fails and no click handler is attached.
        reviewTextView.setText(text);

        // Uses only the first entry of the isbns array, keeping the text after its last semicolon;
        // a missing key or empty array throws and returns.
        String isbn = "";
        try {
            JSONObject json = new JSONObject(infoObject.getJsonString()).getJSONObject("fieldGroups").getJSONObject("masterdata").getJSONObject("isbns");
            String tmp = json.getJSONArray(mContentLanguage).getString(0);
            int pos = tmp.lastIndexOf(";");
            isbn = tmp.substring(pos + 1);
        } catch (JSONException e) {
            Log.w(TAG, "Parsing review isbn failed: " + e.getMessage());
            return;
        }

        // The source is read from the raw JSON here, and a failure returns before any click
        // handler is attached.
        String sourceString = "";
        try {
            JSONObject json = new JSONObject(infoObject.getJsonString()).getJSONObject("fieldGroups").getJSONObject("masterdata").getJSONObject("source");
            sourceString = json.getString(mContentLanguage);
        } catch (JSONException e) {
            Log.w(TAG, "Parsing review source failed: " + e.getMessage());
            return;
        }

        final String isbnArg = isbn;
        // Uppercased with Locale.ROOT so the result does not depend on the device locale.
        final String sourceArg = sourceString.toUpperCase(Locale.ROOT);
        final ERPublizonReview review = new ERPublizonReview(title, descriptionText, contentUrl);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                // Connectivity is checked at click time; when offline a toast is shown and no
                // activity is started.
                if (NetworkHelper.isNetworkConnected(getActivity())) {
                    Intent intent = new Intent(getActivity(), AboutBookActivity.class);
                    intent.putExtra("dk.melnetix.ralmelin.client", sourceArg);
                    intent.putExtra("dk.melnetix.ralmelin.retailorder",
                            String.valueOf(((ralmeLinApplication) getActivity().getApplication()).getLibraryId()));
                    intent.putExtra("dk.melnetix.ralmelin.isbn", isbnArg);
                    intent.putExtra("startTabReview", true);
                    intent.putExtra(ERPublizonReview.class.toString(), review);
                    // Started on the host activity, so the result for REQUEST_CODE_TAB is
                    // delivered to the activity, not to this fragment.
                    getActivity().startActivityForResult(intent, TopMenuFragment.REQUEST_CODE_TAB);
                } else {
                    ralmeLinApplication.fancyToast(getActivity(), getString(R.string.network_offline_mode));
                }
            }
        };

        ((View)reviewTextView.getParent()).setOnClickListener(onClickListener);
        image.setOnClickListener(onClickListener);
    }

    /**
     * Sends the author fields set by the last fillAuthor call; it is only reachable through the
     * image listener that fillAuthor attaches.
     */
    private void runAuthorPortrait() {

        Intent intent = new Intent(getActivity(), AuthorPortraitActivity.class);
        intent.putExtra("contentURL", mAuthorContentURL);
        intent.putExtra("authorDescription", mAuthorDescription);
        intent.putExtra("authorName", mAuthorNameString);
        intent.putExtra("authorURL", mAuthorImageURL);
        intent.putExtra("client", mClient);

        getActivity().startActivityForResult(intent, TopMenuFragment.REQUEST_CODE_TAB);
    }

    /**
     * Receives the uncropped body and the ISBN list built in fillNews; the list travels as an
     * extra under "newsIsbns".
     */
    private void runReadNewsPage(
            final String body,
            final String date,
            final String title,
            final ArrayList<NewsProduct> newsProducts) {

        Intent intent = new Intent(getActivity(), ReadNewsActivity.class);
        intent.putExtra("newsBody", body);
        intent.putExtra("newsDate", date);
        intent.putExtra("newsIsbns", newsProducts);
        intent.putExtra("newsTitle", title);

        getActivity().startActivityForResult(intent, TopMenuFragment.REQUEST_CODE_TAB);
    }

    @Override
    public void onSaveInstanceState(Bundle outState){
        // Keeps the saved state bundle from being empty
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        // The placeholder key is written before super runs; this fragment's own keys are added
        // after it.
        super.onSaveInstanceState(outState);
        outState.putBoolean(FIRST_LOAD, mFirstLoad);
        outState.putInt(POSITION_KEY, mPosition);
        // The cast throws ClassCastException at save time if the map's runtime class is not
        // Serializable.
        outState.putSerializable(INFO_OBJECTS_KEY, (Serializable) mInfoObjects);
    }

    /**
     * Only updates the field; views already filled are not redrawn, so the new value is seen by a
     * later onCreateView, by the save step and by placeholder choices still pending.
     */
    public void setPosition(int position) {
        this.mPosition = position;
    }
}
