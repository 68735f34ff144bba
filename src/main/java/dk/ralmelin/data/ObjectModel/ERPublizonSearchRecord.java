/*
 * Holds the fields of one search hit, travels between Android components as a Parcelable, and
 * fills a BookListItem row. The direct constructor maps a source string to a Source constant, and
 * the Parcel constructor reads the fields back in the exact order writeToParcel wrote them.
 * populate puts the first creator, the source and the title into the row. It then loads a resized
 * cover or a placeholder chosen by source into the row's image view, and makes a tap on the cover
 * open AboutBookActivity for this ISBN.
 */
package dk.ralmelin.data.ObjectModel;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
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
import java.util.List;
import java.util.Locale;

public class ERPublizonSearchRecord implements ERPublizonResource, Parcelable {

    private List<String> mCreators;
    private String mType;
    private String mPublisher;
    private String mYear;
    private String mEdition;
    private String mLanguage;
    private String mAbstract;
    private String mDescription;
    private List<String> mSubjects;
    private boolean mSubscription;

    private String mCoverUrl;

    private String mIsbn;
    private String mTitle;
    private Source mSource;
    private static final String TAG = ERPublizonSearchRecord.class.toString();

    /**
     * Android uses CREATOR to rebuild records from a Parcel: createFromParcel hands over to the
     * Parcel constructor, and newArray only allocates an array of nulls.
     */
    public static final Parcelable.Creator<ERPublizonSearchRecord> CREATOR = new Parcelable.Creator<ERPublizonSearchRecord>() {
        @Override
        public ERPublizonSearchRecord createFromParcel(Parcel in) {
            return new ERPublizonSearchRecord(in);
        }

        @Override
        public ERPublizonSearchRecord[] newArray(int size) {
            return new ERPublizonSearchRecord[size];
        }
    };

    /**
     * Both lists are stored as the references passed in, so later changes the caller makes to them
     * show through getCreators and getSubjects.
     */
    public ERPublizonSearchRecord(String title, List<String> creators, String isbn, String type, String source, String publisher, String year,
                                  String edition, String language, String anAbstract, String description, List<String> subjects,
                                  String coverURL, boolean subscription) {
        mAbstract = anAbstract;
        mCoverUrl = coverURL;
        mCreators = creators;
        mDescription = description;
        mEdition = edition;
        mIsbn = isbn;
        mLanguage = language;
        mPublisher = publisher;
        // The source name is upper-cased before the enum lookup, so "ralmelin" and "RALMELIN" both
        // map to the same constant. A value that matches no constant throws, and so does a null
        // source.
        mSource = Source.valueOf(source.toUpperCase(Locale.ROOT));
        mSubjects = subjects;
        mSubscription = subscription;
        mTitle = title;
        mType = type;
        mYear = year;
    }

    /**
     * Fields are read in the order writeToParcel writes them: title, creators, isbn, type, source,
     * publisher, year, edition, language, abstract, description, subjects, subscription flag,
     * cover URL. Adding or moving a field means changing both methods together, or every later
     * field is read into the wrong slot.
     */
    public ERPublizonSearchRecord(Parcel in) {

        mTitle = in.readString();
        mCreators = in.readArrayList(String.class.getClassLoader());
        mIsbn = in.readString();

        mType = in.readString();

        // The string written from mSource is upper-cased before valueOf, so it must name an
        // existing Source constant or valueOf throws.
        mSource = Source.valueOf(in.readString().toUpperCase());

        mPublisher = in.readString();
        mYear = in.readString();
        mEdition = in.readString();
        mLanguage = in.readString();

        mAbstract = in.readString();
        mDescription = in.readString();

        mSubjects = in.readArrayList(String.class.getClassLoader());
        // The boolean travels as an int, 1 for true and 0 for false, and any non-zero value reads
        // back as true.
        mSubscription = in.readInt() != 0;
        mCoverUrl = in.readString();

    }

    public List<String> getCreators() {
        return mCreators;
    }


    public String getType() {
        return mType;
    }



    public String getPublisher() {
        return mPublisher;
    }



    public String getYear() {
        return mYear;
    }



    public String getEdition() {
        return mEdition;
    }



    public String getLanguage() {
        return mLanguage;
    }



    public String getAbstract() {
        return mAbstract;
    }



    public String getDescription() {
        return mDescription;
    }



    public List<String> getSubjects() {
        return mSubjects;
    }

    /**
     * mSource must be non-null here because toString is called on it, and the write order must
     * match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(mTitle);
        dest.writeList(mCreators);
        dest.writeString(mIsbn);

        dest.writeString(mType);

        dest.writeString(mSource.toString());

        dest.writeString(mPublisher);
        dest.writeString(mYear);
        dest.writeString(mEdition);
        dest.writeString(mLanguage);

        dest.writeString(mAbstract);
        dest.writeString(mDescription);

        dest.writeList(mSubjects);
        dest.writeInt(mSubscription ? 1 : 0);
        dest.writeString(mCoverUrl);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }


    @Override
    public boolean isSubscription() {
        return mSubscription;
    }

    @Override
    public void setSubscription( boolean value ) {
        this.mSubscription = value;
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

    /**
     * A new URL is built from the cover string on each call. A string that fails to parse is
     * logged and yields null, and populate treats null as having no cover.
     */
    public URL getThumbnailUrl() {
        try {
            return new URL(mCoverUrl);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Could not parse CoverURL");
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void populate(BookListItem item, final Activity activity) {
        // Only the first creator is shown, and an empty list gives an empty author string.
        item.setAuthor((mCreators.isEmpty()) ? "" : mCreators.get(0));
        item.setSource(getSource());
        item.setTitle(getTitle());

        ImageView iv = item.getCoverImageView();
        // A row without a cover view stops here, so it gets neither an image nor the click
        // handler.
        if (iv == null) {
            return;
        }

        final int placeHolderImageId = R.drawable.no_book_cover_ralmelin;

        URL thumbnailUrl = getThumbnailUrl();
        if (thumbnailUrl != null) {
            // The thumbnail size comes in pixels from dimension resources, and the resized image
            // URL is asked for at that width and height with "crop".
            int desiredHeight = activity.getResources().getDimensionPixelSize(R.dimen.book_list_thumbnail_height);
            int desiredWidth = activity.getResources().getDimensionPixelSize(R.dimen.book_list_thumbnail_width);
            try {
                // If building the resized URL throws MalformedURLException, the message is logged
                // and no image is loaded, but the view still gets the click handler below.
                URL resizedImage = ImageUrlUtils.getResizedImageUrl(getThumbnailUrl(), desiredWidth, desiredHeight, "crop", activity);
                // The placeholder is chosen by source. RALMELIN uses the ralmeLin image, and every
                // other source gets the netlyd image.
                Picasso.with(activity).load(resizedImage.toString()).placeholder((getSource() == Source.RALMELIN) ? placeHolderImageId : R.drawable.no_book_cover_netlyd).into(iv);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage());
            }
        } else {
            // With no parsable cover URL, the source's placeholder drawable is loaded as the image
            // itself.
            Picasso.with(activity).load((getSource() == Source.RALMELIN) ? placeHolderImageId : R.drawable.no_book_cover_netlyd).into(iv);
        }

        // The handler keeps the activity and this record. Its extras carry the application's
        // library id as a string, the ISBN and the source name, and the activity starts for a
        // result with the top menu's tab request code.
        iv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the about-book activity
                Intent intent = new Intent(activity, AboutBookActivity.class);
                // Add details about the book
                intent.putExtra("dk.melnetix.ralmelin.retailorder",  String.valueOf( ((ralmeLinApplication) activity.getApplication()).getLibraryId()) );
                intent.putExtra("dk.melnetix.ralmelin.isbn",  getIsbn() );
                intent.putExtra("dk.melnetix.ralmelin.client",  getSource().toString() );

                activity.startActivityForResult(intent, TopMenuFragment.REQUEST_CODE_TAB);

            }
        });
    }


}
