/*
 * Builds one page of the news pager from a map of info-object lists keyed "author", "news" and
 * "review". onCreateView inflates the layout, builds the text-appearance spans and swaps the
 * watermark on odd positions, then fillData picks one entry per list and hands it to fillAuthor,
 * fillNews and fillReview. Each filler reads masterdata fields in the configured content language,
 * waits for the first layout pass so the thumbnail is requested at the view's measured size, and
 * wires click handlers that start other activities for result. mClient is shared: fillNews sets it
 * and the author image's click handler reads it later. The map and position are saved with the
 * instance state so a recreated page rebuilds the same content.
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

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One page of the news pager. The host must call setPosition and setInfoObjects before the view is
 * created. Even positions are ralmeLin pages and odd positions are audio-book pages, as the
 * watermark and placeholders show.
 */
public class NewsPageFragment extends Fragment {
    /**
     * Bundle keys used by onSaveInstanceState to write these values and by onCreateView to read
     * them back.
     */
    private static final String INFO_OBJECTS_KEY = "infoObjectsKey";
    private static final String FIRST_LOAD = "firstLoad";
    private static final String POSITION_KEY = "positionKey";
    private static final String TAG = NewsPageFragment.class.toString();

    /**
     * Set by onCreateView; every filler looks its views up in this tree, so fillData must not run
     * before inflation.
     */
    private ViewGroup mRootView = null;

    /**
     * Author fields filled by fillAuthor, each an empty string when its masterdata field is
     * missing; runAuthorPortrait sends all four as extras.
     */
    private String mAuthorImageURL;
    private String mAuthorContentURL;
    private String mAuthorDescription;
    private String mAuthorNameString;
    /**
     * Source of the shown news item, parsed in fillNews and read only when the author image is
     * tapped.
     */
    private ERPublizonResource.Source mClient;

    /**
     * Page index in the pager; its parity picks watermark and placeholder images, and values above
     * 1 select the second entry of each list.
     */
    private int mPosition;

    /**
     * Spans are rebuilt on each onCreateView from activity styles and each is applied to one
     * SpannableString in fillNews or fillReview.
     */
    private TextAppearanceSpan mNewsBody;
    private TextAppearanceSpan mNewsLink;
    private TextAppearanceSpan mNewsTitle;

    /**
     * Read once when the fragment is constructed; every field lookup and the language key of the
     * raw JSON arrays use it.
     */
    private final String mContentLanguage = AppConfiguration.getInstance().getContentLanguage();
    private boolean mFirstLoad = true;

    private TextAppearanceSpan mReview;
    private TextAppearanceSpan mReviewAuthor;
    private TextAppearanceSpan mReviewDash;
    private TextAppearanceSpan mReviewLink;
    private TextAppearanceSpan mReviewTitle;

    /**
     * Lists keyed "author", "news" and "review"; because the map is put into the saved bundle, the
     * lists and their objects must be serializable for saving to succeed.
     */
    private HashMap<String, List<IGInfoObject>> mInfoObjects;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Not attached here; the container attaches the returned view.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_news_page, container, false);
        // A restored map and position replace whatever setInfoObjects and setPosition gave this
        // instance.
        if (savedInstanceState != null) {
            mFirstLoad = savedInstanceState.getBoolean(FIRST_LOAD);
            mPosition = savedInstanceState.getInt(POSITION_KEY);
            // Unchecked cast of the map that onSaveInstanceState stored under the same key.
            mInfoObjects = (HashMap<String, List<IGInfoObject>>) savedInstanceState
                    .getSerializable(INFO_OBJECTS_KEY);
        }
        // Styles are resolved against the activity, so this needs the fragment to be attached,
        // which holds during onCreateView.
        mNewsTitle = new TextAppearanceSpan(getActivity(), R.style.news_page_news_title);
        mNewsBody = new TextAppearanceSpan(getActivity(), R.style.news_page_news_body);
        mNewsLink = new TextAppearanceSpan(getActivity(), R.style.news_page_news_link);

        mReviewTitle = new TextAppearanceSpan(getActivity(), R.style.news_page_review_title);
        mReviewAuthor = new TextAppearanceSpan(getActivity(), R.style.news_page_review_author);
        mReviewDash = new TextAppearanceSpan(getActivity(), R.style.news_page_review_dash);
        mReview = new TextAppearanceSpan(getActivity(), R.style.news_page_review_viAnmelder);
        mReviewLink = new TextAppearanceSpan(getActivity(), R.style.news_page_review_link);

        // Odd positions get the audio-book watermark; even positions keep the layout's own image.
        // For example position 3 gives 3 % 2 = 1 and switches it.
        if (mPosition % 2 != 0) {
            ImageView watermark = (ImageView) mRootView.findViewById(R.id.news_page_watermark);
            watermark.setImageResource(R.drawable.watermark_audio_book);
            watermark.invalidate();
        }


        // Runs after the spans exist because fillNews and fillReview apply them.
        fillData();
        return mRootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
        outState.putBoolean(FIRST_LOAD, mFirstLoad);
        // Stored so a recreated fragment can rebuild its content without the host calling
        // setInfoObjects and setPosition again.
        outState.putSerializable(INFO_OBJECTS_KEY, mInfoObjects);
        outState.putInt(POSITION_KEY, mPosition);
    }

    private void fillData() {
        // Null when neither setInfoObjects nor a saved bundle supplied a map; the page then stays
        // as the bare inflated layout.
        if (mInfoObjects == null) {
            Log.e(TAG, "Info objects null");
            return;
        }

        // Maps the pager position to a list index: positions 0 and 1 read entry 0, any position
        // above 1 reads entry 1. For example position 2 reads entry 1 of each list.
        int position = 0;
        if (mPosition > 1) {
            position = 1;
        }

        // A missing key or a list too short for the index skips that section, leaving its views
        // untouched.
        if (mInfoObjects.get("author") != null && mInfoObjects.get("author").size() > position) {
            fillAuthor(mInfoObjects.get("author").get(position));
        }

        if (mInfoObjects.get("news") != null && mInfoObjects.get("news").size() > position) {
            fillNews(mInfoObjects.get("news").get(position));
        }

        if (mInfoObjects.get("review") != null && mInfoObjects.get("review").size() > position) {
            fillReview(mInfoObjects.get("review").get(position));
        }
    }

    /**
     * Reads four author fields with empty fallbacks, schedules the thumbnail load, sets the tap
     * target and applies text and typefaces.
     */
    private void fillAuthor(final IGInfoObject infoObject) {
        try {
            mAuthorNameString = infoObject.getFieldGroupValAsString("masterdata",
                    "title", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            // The empty fallback keeps the upper-casing below and the portrait extras from failing
            // on a missing field.
            mAuthorNameString = "";
        }

        try {
            mAuthorDescription = infoObject.getFieldGroupValAsString("masterdata",
                    "description", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            mAuthorDescription = "";
        }

        try {
            mAuthorImageURL = infoObject.getFieldGroupValAsString("masterdata",
                    "thumbnailurl", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            mAuthorImageURL = "";
        }

        try {
            mAuthorContentURL = infoObject.getFieldGroupValAsString("masterdata", "contenturl",
                    mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            mAuthorContentURL = "";
        }

        final ImageView image = (ImageView) mRootView.findViewById(R.id.news_page_left_bottom_left_image);

        // Before layout the view's width and height are zero, so the resized URL is built only
        // once a layout has given the view its size.
        image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                URL urlUrl = null;
                try {
                    // The URL is read again here instead of using mAuthorImageURL; a missing field
                    // leaves an empty string for getResizedImageUrl.
                    urlUrl = infoObject.getFieldGroupValAsURL("masterdata", "thumbnailurl", mContentLanguage);
                } catch (IGInfoObject.FieldGroupException e) {
                }
                String urlString = urlUrl == null ? "" : urlUrl.toString();
                try {
                    final String url = ImageUrlUtils.getResizedImageUrl(urlString, image.getWidth(),
                            image.getHeight(), "crop",
                            getActivity());
                    // Tries the local cache first; only when that misses does onError load the
                    // same URL again with the network allowed.
                    Picasso.with(getActivity())
                            .load(url)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .into(image, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {
                                    // Uses the view's context rather than getActivity, which
                                    // returns null once the fragment is detached.
                                    Picasso.with(image.getContext())
                                            .load(url)
                                            .into(image);

                                }
                            });
                } catch (MalformedURLException e) {
                    // When the resized URL cannot be built the image stays empty, but the listener
                    // below is still removed.
                    Log.e(TAG, e.getMessage());
                }
                // Removing itself means later layout passes never trigger another load.
                image.removeOnLayoutChangeListener(this);
            }
        });

        // runAuthorPortrait reads mClient, which only fillNews sets; it may still be null.
        image.setOnClickListener(v -> runAuthorPortrait());

        TextView author = (TextView) mRootView.findViewById(R.id.news_page_author_text);
        // Upper-cased with the default locale, unlike the source values below, which use
        // Locale.ROOT.
        author.setText(mAuthorNameString.toUpperCase());
        author.setTypeface(TextUtil.getOpenSans300());

        ((TextView) mRootView.findViewById(R.id.news_page_author_text_link)).setTypeface(TextUtil.getOpenSansRegular());
        ((TextView) mRootView.findViewById(R.id.news_page_subscription_titles)).setTypeface(TextUtil.getOpenSans300());
        ((TextView) mRootView.findViewById(R.id.news_page_subscription_titles_2)).setTypeface(TextUtil.getOpenSansRegular());
        ((TextView) mRootView.findViewById(R.id.news_page_global_text)).setTypeface(TextUtil.getOpenSans300());
    }

    /**
     * Reads title, body, date and source, collects the linked ISBNs from the raw JSON, then
     * schedules the thumbnail, sets the tap target and builds the styled teaser text.
     */
    private void fillNews(final IGInfoObject infoObject) {
        // Each field falls back to an empty string when missing, so the text below still builds.
        String newsTitle = "";
        try {
            newsTitle = infoObject.getFieldGroupValAsString("masterdata",
                    "title", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
        }
        String newsBody = "";
        try {
            newsBody = infoObject.getFieldGroupValAsString("masterdata",
                    "description", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
        }
        // Only large tablets show a short excerpt of the news body
        final String newsBodyShort = getResources().getBoolean(R.bool.large_tablet) ? TextUtil.cropToLastSpace(newsBody.replaceAll("\n", ""), 200) : "";

        String newsDate = "";
        try {
            newsDate = infoObject.getFieldGroupValAsString("masterdata",
                    "date", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
        }
        try {
            // The source value, upper-cased, must equal a Source constant name. If the field is
            // missing or names no constant, the news image, text and click target are never set up.
            mClient = ERPublizonResource.Source.valueOf(infoObject.getFieldGroupValAsString("masterdata",
                    "source", mContentLanguage).toUpperCase(Locale.ROOT));
        } catch (IGInfoObject.FieldGroupException | IllegalArgumentException e) {
            // Leaves mClient as it was, null on a first build, and skips image, text and tap
            // setup.
            return;
        }
        ArrayList<NewsProduct> isbns = new ArrayList<>();
        try {
            // The ISBN list is not read through the field-group accessor but straight from
            // fieldGroups.masterdata in the object's JSON.
            final JSONObject jsonObject = new JSONObject(infoObject.getJsonString()).getJSONObject("fieldGroups").getJSONObject("masterdata");
            if (jsonObject.has("isbns")) {
                // The isbns object is keyed by language; a missing language key throws
                // JSONException and the method returns before any view is set up.
                final JSONArray jsonArray = jsonObject.getJSONObject("isbns").getJSONArray(mContentLanguage);
                for (int index = 0; index < jsonArray.length(); index++) {
                    String isbnString = jsonArray.getString(index);
                    // Keeps the text after the last semicolon, or the whole string when there is
                    // none, since lastIndexOf gives -1 and substring(0) returns it all. For
                    // example "a;b;123" becomes "123".
                    isbnString = isbnString.substring(isbnString.lastIndexOf(";") + 1);
                    // Every product carries DEFAULT_LIBRARY_ID, whereas the review tap sends the
                    // application's current library id.
                    isbns.add(new NewsProduct(mClient, isbnString, String.valueOf(ERPublizonDataSource.DEFAULT_LIBRARY_ID)));
                }
            }
        } catch (JSONException e) {
            Log.w(TAG, "Parsing news failed: " + e.getMessage());
            return;
        }


        final TextView newsTextView = (TextView) mRootView.findViewById(R.id.news_page_news_text);
        final ImageView image = (ImageView) mRootView.findViewById(R.id.news_page_left_top_right_image);
        // Same deferred load as the author image, but the network retry also shows a placeholder
        // chosen by page parity.
        image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                URL urlUrl = null;
                try {
                    urlUrl = infoObject.getFieldGroupValAsURL("masterdata", "thumbnailurl", mContentLanguage);
                } catch (IGInfoObject.FieldGroupException e) {
                }
                String urlString = urlUrl == null ? "" : urlUrl.toString();
                try {
                    final String resizedImageUrl = ImageUrlUtils.getResizedImageUrl(urlString,
                            image.getWidth(), image.getHeight(), "crop", getActivity());

                    Picasso.with(getActivity())
                            .load(resizedImageUrl)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .into(image, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {

                                    Picasso.with(image.getContext())
                                            .load(resizedImageUrl)
                                            .placeholder(mPosition % 2 == 0 ?
                                            R.drawable.no_book_cover_ralmelin
                                            : R.drawable.no_book_cover_netlyd)
                                            .into(image);

                                }
                            });
                } catch (java.net.MalformedURLException mal) {
                    mal.printStackTrace();
                }
                image.removeOnLayoutChangeListener(this);
            }
        });

        // newsBody, newsTitle and newsDate are reassigned inside try blocks, so they are not
        // effectively final and the lambda needs these copies.
        final String finalNewsBody = newsBody;
        final String finalNewsTitle = newsTitle;
        final String finalNewsDate = newsDate;
        final ArrayList<NewsProduct> finalIsbns = isbns;
        // The whole top-left area opens the full article and receives the full body, not the short
        // excerpt.
        mRootView.findViewById(R.id.news_page_left_top).setOnClickListener(v -> runReadNewsPage(finalNewsBody, finalNewsDate, finalNewsTitle, finalIsbns));

        // Layout is title, newline, excerpt, three newlines, link text. With title "Nyt" and an
        // empty excerpt this gives "Nyt\n\n\n\nLæs nyheden >".
        final SpannableString sb = new SpannableString(newsTitle + "\n" + newsBodyShort + "\n\n\n" + "Læs nyheden >");
        final int newsTitleEnd = newsTitle.length();
        sb.setSpan(mNewsTitle, 0, newsTitleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(TextUtil.getOpenSans300Span(), 0, newsTitleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final int newsBodyStart = newsTitleEnd;
        // The body span starts at the newline after the title and the +2 covers that newline plus
        // the first of the three. For a 5-char title and 10-char excerpt it spans 5..17, and the
        // link span 17..32 takes the last two newlines and the link text.
        final int newsBodyEnd = newsBodyStart + newsBodyShort.length() + 2;
        sb.setSpan(mNewsBody, newsBodyStart, newsBodyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(TextUtil.getOxygenRegularSpan(), newsBodyStart, newsBodyEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final int newsLinkStart = newsBodyEnd;
        final int newsLinkEnd = sb.length();
        sb.setSpan(mNewsLink, newsLinkStart, newsLinkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(TextUtil.getOxygenRegularSpan(), newsLinkStart, newsLinkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        newsTextView.setText(sb);

    }

    /**
     * Reads the review fields, schedules its thumbnail and builds the styled teaser, then parses
     * the first ISBN and the source; only when both parse is the tap target set.
     */
    private void fillReview(final IGInfoObject infoObject) {
        String reviewTitle = "";
        try {
            reviewTitle = infoObject.getFieldGroupValAsString("masterdata", "title", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException ignore) {
        }

        // The default keeps a line break after the title; with an author it becomes "\nAf: " plus
        // the name.
        String reviewAuthor = "\n";
        try {
            reviewAuthor = "\nAf: " + infoObject.getFieldGroupValAsString("masterdata", "author", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException ignore) {
        }

        String reviewContent;
        try {
            reviewContent = infoObject.getFieldGroupValAsString("masterdata", "description", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException e) {
            reviewContent = "";
        }

        String urlString = "";
        try {
            urlString = infoObject.getFieldGroupValAsString("masterdata", "contenturl", mContentLanguage);
        } catch (IGInfoObject.FieldGroupException ignore) {
        }

        // Passed whole to AboutBookActivity as an extra when the review is tapped.
        final ERPublizonReview review = new ERPublizonReview(reviewTitle, reviewContent, urlString);


        final TextView reviewTextView = (TextView) mRootView.findViewById(R.id.news_page_review_text);

        ImageView image = (ImageView) mRootView.findViewById(R.id.news_page_right_bottom_image);
        // Same deferred, cache-then-network load with parity placeholder as the news image.
        image.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                URL urlUrl = null;
                try {
                    urlUrl = infoObject.getFieldGroupValAsURL("masterdata", "thumbnailurl", mContentLanguage);
                } catch (IGInfoObject.FieldGroupException e) {
                }
                String urlString = urlUrl == null ? "" : urlUrl.toString();
                try {
                    final String resizedImageUrl = ImageUrlUtils.getResizedImageUrl(urlString,
                            image.getWidth(), image.getHeight(), "crop", getActivity());
                    Picasso.with(getActivity())
                            .load(resizedImageUrl)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .into(image, new Callback() {
                                @Override
                                public void onSuccess() {

                                }

                                @Override
                                public void onError() {

                                    Picasso.with(image.getContext())
                                            .load(resizedImageUrl)
                                            .placeholder(mPosition % 2 == 0 ?
                                                    R.drawable.no_book_cover_ralmelin
                                                    : R.drawable.no_book_cover_netlyd)
                                            .into(image);

                                }
                            });
                } catch (java.net.MalformedURLException mal) {
                    Log.e(TAG, mal.getMessage());
                }
                image.removeOnLayoutChangeListener(this);
            }
        });


        final String strVIANMELDER = "VI ANMELDER";
        final String strReviewTitle = reviewTitle.toUpperCase();
        final String strAuthor = reviewAuthor;
        final String strLink = "Læs anmeldelsen >";
        // Layout is the heading, newline, dash, newline, upper-cased title, author part, five
        // newlines and the link text.
        final SpannableString sb = new SpannableString(strVIANMELDER + "\n" + "-" + "\n" + strReviewTitle + strAuthor + "\n\n\n\n\n" + strLink);
        final int reviewViAnmelderEnd = strVIANMELDER.length();
        sb.setSpan(mReview, 0, reviewViAnmelderEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(TextUtil.getOpenSans600Span(), 0, reviewViAnmelderEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final int reviewDashStart = reviewViAnmelderEnd;
        // The heading is 11 characters, so the dash span covers 11..14: the newline before the
        // dash, the dash and the newline after it.
        final int reviewDashEnd = reviewDashStart + 1 + 2; //To include linebrakes
        sb.setSpan(mReviewDash, reviewDashStart, reviewDashEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(TextUtil.getOpenSans300Span(), reviewDashStart, reviewDashEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final int reviewTitleStart = reviewDashEnd;
        final int reviewTitleEnd = reviewTitleStart + strReviewTitle.length();
        sb.setSpan(mReviewTitle, reviewTitleStart, reviewTitleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(TextUtil.getOpenSans300Span(), reviewTitleStart, reviewTitleEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        final int reviewAuthorStart = reviewTitleEnd;
        // The author span includes its leading newline, so it covers the "Af:" line or just the
        // bare break.
        final int reviewAuthorEnd = reviewAuthorStart + strAuthor.length();
        sb.setSpan(mReviewAuthor, reviewAuthorStart, reviewAuthorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(TextUtil.getTitilliumRegularItalicSpan(), reviewAuthorStart, reviewAuthorEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The link span takes the five newlines as well as the link text, up to the end.
        final int reviewLinkStart = reviewAuthorEnd;
        final int reviewLinkEnd = sb.length();
        sb.setSpan(mReviewLink, reviewLinkStart, reviewLinkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sb.setSpan(TextUtil.getOxygenRegularSpan(), reviewLinkStart, reviewLinkEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The text is set before the ISBN and source parsing, so it shows even when those fail and
        // no tap target is added.
        reviewTextView.setText(sb);


        String isbnString;
        try {
            // Only the first ISBN is used; a missing path or an empty array throws JSONException
            // and the page gets no tap handler.
            String isbn = new JSONObject(infoObject.getJsonString()).getJSONObject("fieldGroups").getJSONObject("masterdata").getJSONObject("isbns").getJSONArray(mContentLanguage).getString(0);
            isbnString = isbn.substring(isbn.lastIndexOf(";") + 1);
        } catch (JSONException e) {
            Log.w(TAG, "Parsing review failed: " + e.getMessage());
            return;
        }

        String clientString;
        try {
            // The source comes straight from the JSON here and, unlike in fillNews, is not checked
            // against the Source constants.
            clientString = new JSONObject(infoObject.getJsonString()).getJSONObject("fieldGroups").getJSONObject("masterdata").getJSONObject("source").getString(mContentLanguage);
        } catch (JSONException e) {
            Log.w(TAG, "Parsing review failed: " + e.getMessage());
            return;
        }
        final String client = clientString.toUpperCase(Locale.ROOT);
        final String isbn = isbnString;
        ((View) reviewTextView.getParent()).setOnClickListener(v -> {
            // Connectivity is checked at tap time; offline, a toast replaces the navigation.
            if (!NetworkHelper.isNetworkConnected(getActivity())) {
                ralmeLinApplication.fancyToast(getActivity(), getString(R.string.network_offline_mode));
            } else {
                final Intent intent = new Intent(getActivity(), AboutBookActivity.class);
                intent.putExtra("dk.melnetix.ralmelin.client", client);
                intent.putExtra("dk.melnetix.ralmelin.retailorder", String.valueOf(((ralmeLinApplication) getActivity().getApplication()).getLibraryId()));
                intent.putExtra("dk.melnetix.ralmelin.isbn", isbn);
                intent.putExtra("startTabReview", true);
                intent.putExtra(ERPublizonReview.class.toString(), review);
                // Started on the activity, so the result goes to the activity and not to this
                // fragment.
                getActivity().startActivityForResult(intent, TopMenuFragment.REQUEST_CODE_TAB);
            }
        });


    }

    /**
     * Opens the author portrait with the fields fillAuthor stored; empty strings pass through
     * unchanged.
     */
    private void runAuthorPortrait() {
        final Intent intent = new Intent(getActivity(), AuthorPortraitActivity.class);
        intent.putExtra("contentURL", mAuthorContentURL);
        intent.putExtra("authorDescription", mAuthorDescription);
        intent.putExtra("authorName", mAuthorNameString);
        intent.putExtra("authorURL", mAuthorImageURL);
        // No client when fillNews never set mClient, for example when the news list is missing or
        // has no source; the portrait then searches without a source.
        intent.putExtra("client", mClient == null ? null : mClient.toString());

        getActivity().startActivityForResult(intent, TopMenuFragment.REQUEST_CODE_TAB);
    }

    /**
     * Sends the news fields and products to the reading screen; the ArrayList goes through the
     * Serializable extra overload, so NewsProduct must be serializable for the intent to be
     * written.
     */
    private void runReadNewsPage(final String newsBody, final String newsDate, final String newsTitle
            , final ArrayList<NewsProduct> isbns) {
        final Intent intent = new Intent(getActivity(), ReadNewsActivity.class);
        intent.putExtra("newsBody", newsBody);
        intent.putExtra("newsDate", newsDate);
        intent.putExtra("newsIsbns", isbns);
        intent.putExtra("newsTitle", newsTitle);
        getActivity().startActivityForResult(intent, TopMenuFragment.REQUEST_CODE_TAB);
    }

    /**
     * Must be called before onCreateView; a saved bundle overrides it on recreation.
     */
    public void setPosition(final int position) {
        mPosition = position;
    }

    /**
     * Stored by reference and read only when fillData runs during onCreateView.
     */
    public void setInfoObjects(HashMap<String, List<IGInfoObject>> objects) {
        mInfoObjects = objects;
    }
}
