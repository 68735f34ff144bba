/*
 * Models a catalogue title with contributors, cover and metadata; it can fill a BookListItem and
 * pass between activities as a Parcelable. populate writes author, source and title into the row,
 * loads the cover through Picasso and sets a click on the cover to either a custom listener or the
 * opening of AboutBookActivity with this product attached. Author and reader names come from the
 * contributor lists, each ending in a role. The Parcel constructor reads fields in the order
 * writeToParcel writes them, creation timestamp included, so a copy taken through a parcel keeps
 * the original timestamp.
 */
package dk.ralmelin.data.ObjectModel;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import dk.ralmelin.R;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.views.AboutBook.AboutBookActivity;
import dk.ralmelin.views.BookListItem;
import dk.ralmelin.views.TopMenu.TopMenuFragment;
import dk.melnetix.lib.utils.ImageUrlUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ERPublizonProduct implements ERPublizonResource, Parcelable {

    /**
     * Once setCustomClickListener is called, this listener replaces the default about-book
     * listener in every later populate; the flag is only ever set to true.
     */
    private View.OnClickListener mCustomClickListener;
    /**
     * Neither click field goes into the parcel, so a copy taken through a parcel uses the default
     * listener.
     */
    private boolean mUseCustomClickListener;

    private int mCreatedData;
    private int mFirstPublished;
    private int mUpdatedData;
    /**
     * Milliseconds since the epoch at construction from data; the parcel carries it over
     * unchanged.
     */
    private long mTimeStamp;

    private String mLanguage;

    /**
     * Each inner list holds name parts followed by a role as its last element; getAuthor and
     * getReader both rely on this layout.
     */
    private List<List<String>> mContributors;
    private String mDescription;
    private String mIsbn;
    private String mPhId;
    private String mPublisher;
    private String mTitle;
    private ERPublizonResource.Source mSource;
    private String mCover;
    private URL mThumbnailUrl;
    private String mFormat;
    private int mDuration;

    private boolean mSubscription;

    /**
     * The subscription flag starts false, and the timestamp is taken from the clock.
     */
    public ERPublizonProduct(String format, String title, String Publisher, int createdDate,int duration,
                             int updatedDate, String cover, URL thumbnailUrl,
                             List<List<String>> contributors, String theDescription,
                             String isbn, String phId,
                             int firstPublished, String theLanguage, Source source) {

        this.mFormat = format;
        this.mTitle = title;
        this.mPublisher = Publisher;
        this.mCreatedData = createdDate;
        this.mDuration = duration;
        this.mUpdatedData = updatedDate;
        this.mCover = cover;
        this.mThumbnailUrl = thumbnailUrl;
        this.mContributors = contributors;
        this.mDescription = theDescription;
        this.mIsbn = isbn;
        this.mPhId = phId;
        this.mFirstPublished = firstPublished;
        this.mLanguage = theLanguage;
        this.mSource = source;
        this.mTimeStamp = new Date().getTime();

    }

    public void setCustomClickListener(View.OnClickListener listener) {
        mCustomClickListener = listener;
        mUseCustomClickListener = true;
    }

    @Override
    public boolean isSubscription() {
        return mSubscription;
    }

    @Override
    public void setSubscription(boolean subscription) {
        this.mSubscription = subscription;
    }


    @Override
    public String getIsbn() {
        return mIsbn;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public Source getSource() {
        return mSource;
    }

    @Override
    public void populate(BookListItem bookListItem, final Activity activity) {

        // Text fields are set before the cover check, so a row without a cover view still shows
        // them but gets no click listener.
        bookListItem.setAuthor(getAuthor());
        bookListItem.setSource(getSource());
        bookListItem.setTitle(getTitle());

        ImageView coverImageView = bookListItem.getCoverImageView();
        if (coverImageView == null) {
            return;
        }

        // The cover string, not mThumbnailUrl, drives the image: it becomes a URL cropped to the
        // row's thumbnail size and loads with a placeholder for the source.
        if(getCover() != null){
            int height = activity.getResources().getDimensionPixelSize(R.dimen.book_list_thumbnail_height);
            int width = activity.getResources().getDimensionPixelSize(R.dimen.book_list_thumbnail_width);

            try {
                String thumbnailUrl = ImageUrlUtils.getResizedImageUrl(getCover(), width, height, "crop", activity);

                Picasso.with(activity)
                        .load(thumbnailUrl)
                        .placeholder(getSource() != ERPublizonResource.Source.RALMELIN ? R.drawable.no_book_cover_netlyd : R.drawable.no_book_cover_ralmelin)
                        .into(coverImageView);


            } catch (MalformedURLException e) {
                // A malformed cover URL is only logged; the click listener below is still
                // attached.
                Log.e(TAG, e.getMessage());
            }

        } else {
            Picasso.with(activity)
                    .load(getSource() == ERPublizonResource.Source.RALMELIN ? R.drawable.no_book_cover_ralmelin : R.drawable.no_book_cover_netlyd)
                    .into(coverImageView);
        }

        if (mUseCustomClickListener) {
            coverImageView.setOnClickListener(mCustomClickListener);
        } else {
            coverImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent aboutBookIntent = new Intent(activity, AboutBookActivity.class);
                    // The library id from the application object goes under the retailorder key as
                    // a string, together with ISBN, source name and the whole product; the result
                    // returns with TopMenuFragment.REQUEST_CODE_TAB.
                    aboutBookIntent.putExtra("dk.melnetix.ralmelin.retailorder",
                            String.valueOf(((ralmeLinApplication) activity.getApplication()).getLibraryId()));
                    aboutBookIntent.putExtra("dk.melnetix.ralmelin.isbn", ERPublizonProduct.this.getIsbn());
                    aboutBookIntent.putExtra("dk.melnetix.ralmelin.client", ERPublizonProduct.this.getSource().toString());
                    aboutBookIntent.putExtra(ERPublizonProduct.class.toString(), ERPublizonProduct.this);
                    activity.startActivityForResult(aboutBookIntent, TopMenuFragment.REQUEST_CODE_TAB);
                }
            });
        }
    }




    /**
     * Each contributor list holds name parts followed by a role as its last element. For example,
     * ["A", "B", "by (author)"] gives "A B " with a trailing space. The role match ignores case,
     * and the first contributor is the fallback; without contributors the author is "".
     */
    public String getAuthor() {
        for (List<String> s :
                getContributors()) {
            if (s.get(s.size() - 1).equalsIgnoreCase("by (author)")) {

                String result = "";
                for (int i = 0; i < s.size() - 1; i++) {
                    result += s.get(i) + " ";
                }
                return result;
            }
        }

        String result = "";
        // The isEmpty test runs on every pass and keeps get(0) from being called when there are no
        // contributors.
        for (int i = 0; !getContributors().isEmpty() && i < getContributors().get(0).size() - 1; i++) {
            result += getContributors().get(0).get(i) + " ";
        }

        return result;
    }


    public String getCover() {
        return mCover;
    }

    public List<List<String>> getContributors() {
        return mContributors;
    }

    public URL getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public int getCreatedData() {
        return mCreatedData;
    }

    public int getFirstPublished() {
        return mFirstPublished;
    }

    public int getUpdatedData() {
        return mUpdatedData;
    }


    public String getDescription() {
        return mDescription;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getPhId() {
        return mPhId;
    }

    public String getPublisher() {
        return mPublisher;
    }

    public int getDuration() { return mDuration; }

    public String getFormat() {
        return mFormat;
    }

    public long getTimeStamp() {
        return mTimeStamp;
    }

    /**
     * Joins the name parts of the first contributor whose role is exactly "read by", each followed
     * by a space; unlike getAuthor the match is case-sensitive. E.g. ["C", "D", "read by"] gives
     * "C D ". No match gives "", with no fallback.
     */
    @NonNull
    public String getReader() {
        for(int i = 0; i < getContributors().size(); i++) {
            List<String> contributor = getContributors().get(i);
            if (contributor.get(contributor.size() - 1).equals("read by")) {
                String reader = "";
                for (int j = 0; j < contributor.size() - 1; j++) {
                    reader += contributor.get(j) + " ";
                }
                return reader;
            }
        }
        return "";
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ERPublizonProduct> CREATOR = new Parcelable.Creator<ERPublizonProduct>() {
        @Override
        public ERPublizonProduct createFromParcel(Parcel parcel) {
            return new ERPublizonProduct(parcel);
        }

        @Override
        public ERPublizonProduct[] newArray(int i) {
            return new ERPublizonProduct[i];
        }
    };

    /**
     * Must read in the order writeToParcel writes; the contributors arrive as a count followed by
     * that many string lists.
     */
    public ERPublizonProduct(Parcel parcel){
        this.mCreatedData = parcel.readInt();
        this.mFirstPublished = parcel.readInt();
        this.mUpdatedData = parcel.readInt();
        this.mContributors = new ArrayList<>();
        int size = parcel.readInt();
        for (int i = 0; i < size; i++) {
            mContributors.add(parcel.createStringArrayList());
        }
        this.mDescription = parcel.readString();
        this.mIsbn = parcel.readString();
        this.mLanguage = parcel.readString();
        this.mPhId = parcel.readString();
        this.mPublisher = parcel.readString();
        this.mTitle = parcel.readString();
        // The source name is written with toString and upper-cased before valueOf, which throws
        // for a name matching no Source constant.
        this.mSource = Source.valueOf(parcel.readString().toUpperCase());
        // Read back exactly as written, so a null cover stays null.
        this.mCover = parcel.readString();
        try {
            // A null thumbnail URL was written as an empty string, which makes the URL constructor
            // throw, leaving the field null.
            this.mThumbnailUrl = new URL(parcel.readString());
        } catch (MalformedURLException e) {
            Log.e(TAG, "Reading from parcelable: " + e.getMessage());
        }
        this.mFormat = parcel.readString();
        this.mDuration = parcel.readInt();
        // Restored rather than renewed, so it still marks when the object was first built from
        // data.
        this.mTimeStamp = parcel.readLong();
        this.mSubscription = !(parcel.readInt() == 0);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.mCreatedData);
        parcel.writeInt(this.mFirstPublished);
        parcel.writeInt(this.mUpdatedData);
        // The count goes first so the reader knows how many string lists follow.
        parcel.writeInt(this.mContributors.size());
        for (List<String> list: this.mContributors) {
            parcel.writeStringList(list);
        }
        parcel.writeString(this.mDescription);
        parcel.writeString(this.mIsbn);
        parcel.writeString(this.mLanguage);
        parcel.writeString(this.mPhId);
        parcel.writeString(this.mPublisher);
        parcel.writeString(this.mTitle);
        parcel.writeString(this.mSource.toString());
        parcel.writeString(this.mCover);
        parcel.writeString(this.mThumbnailUrl == null ? "" : this.mThumbnailUrl.toString());
        parcel.writeString(this.mFormat);
        parcel.writeInt(this.mDuration);
        parcel.writeLong(this.mTimeStamp);
        parcel.writeInt(this.mSubscription ? 1 : 0);
    }

    private static final String TAG = ERPublizonProduct.class.toString();
}
