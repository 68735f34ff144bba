/*
 * Holds one entry of the read-later list and fills a list row with its title, source overlay and
 * cover, plus two click handlers. Instances are built from JSON by Gson or rebuilt from a Parcel.
 * populate keeps the activity for the cover click. The remove button hands a parcelled copy of the
 * entry to a yes/no dialog, and a tap on the cover opens the book's detail screen.
 */
package dk.ralmelin.data.ObjectModel;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import dk.ralmelin.R;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.views.AboutBook.AboutBookActivity;
import dk.ralmelin.views.BookListItem;
import dk.ralmelin.views.ERDialogActivity;
import dk.ralmelin.views.TopMenu.TopMenuFragment;
import dk.melnetix.lib.utils.ImageUrlUtils;

import java.net.MalformedURLException;
import java.util.Locale;

/**
 * Class representation of an item on the read later list.
 */
public class ERPublizonReadLaterListItem implements Parcelable, ERPublizonResource {

    public static final Creator<ERPublizonReadLaterListItem> CREATOR = new Creator<ERPublizonReadLaterListItem>() {
        @Override
        public ERPublizonReadLaterListItem createFromParcel(Parcel in) {
            return new ERPublizonReadLaterListItem(in);
        }

        @Override
        public ERPublizonReadLaterListItem[] newArray(int size) {
            return new ERPublizonReadLaterListItem[size];
        }
    };

    private static final String TAG = ERPublizonReadLaterListItem.class.getName();

    /**
     * Request code sent with the remove confirmation dialog, so the result of that prompt can be
     * told apart from other activity results.
     */
    public static final int REMOVE_READ_LATER_LIST_ITEM_REQUEST_CODE = 1213;
    private int creationdateutc;
    private String title;
    private String isbn;
    private int loanstatus;
    private String cover;
    private Source mSource;
    private boolean mSubscription;

    /**
     * Gson skips this field because it is transient, and it is not written to the parcel either.
     * It stays null until populate runs.
     */
    private transient Activity mActivity;

    /**
     * Reads the fields in exactly the order writeToParcel writes them. The source is stored as the
     * enum constant's name, so valueOf restores it directly.
     */
    private ERPublizonReadLaterListItem(Parcel in) {
        this.creationdateutc = in.readInt();
        this.title = in.readString();
        this.isbn = in.readString();
        this.loanstatus = in.readInt();
        this.cover = in.readString();
        this.mSource = Source.valueOf(in.readString());
        this.mSubscription = in.readInt() != 0;
    }

    /**
     * Gson fills fields by their declared names, so only keys named like the fields (for example
     * "cover", "isbn", "mSource") are picked up. The transient activity is ignored.
     */
    public static ERPublizonReadLaterListItem fromJson(String jsonString) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        return gson.fromJson(jsonString, ERPublizonReadLaterListItem.class);
    }

    @Override
    public boolean isSubscription() {
        return mSubscription;
    }

    @Override
    public void setSubscription(boolean subscription) {
        mSubscription = subscription;
    }

    @Override
    public String getIsbn() {
        return this.isbn;
    }

    @Override
    public String getTitle() {
        return this.title;
    }

    @Override
    public Source getSource() {
        return this.mSource;
    }

    public void setSource(String source) {
        // Upper-cased so that "ralmelin" or "Netlydbog" map to the constants. Any other name throws
        // IllegalArgumentException.
        this.mSource = Source.valueOf(source.toUpperCase(Locale.ROOT));
    }

    @Override
    public void populate(BookListItem bookListItem, final Activity activity) {
        mActivity = activity;
        bookListItem.setSource(getSource());
        bookListItem.setTitle(this.getTitle());

        bookListItem.setDisplaySourceOverlay(true);
        // The dialog receives this item parcelled inside an Intent under the class's simple name,
        // together with request code 1213.
        bookListItem.enableRemoveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra(ERPublizonReadLaterListItem.class.getSimpleName(), ERPublizonReadLaterListItem.this);

                ERDialogActivity.launchDialog(activity, ERPublizonReadLaterListItem.this.getTitle(), activity.getString(R.string.read_later_list_item_remove_confirmation), activity.getString(R.string.no), activity.getString(R.string.yes), REMOVE_READ_LATER_LIST_ITEM_REQUEST_CODE, i);
            }
        });

        final ImageView coverView = bookListItem.getCoverImageView();
        // A null cover URL goes straight to the source's no-cover drawable. Otherwise the URL is
        // rewritten for the thumbnail's pixel size.
        if (this.getCoverUrl() != null) {
            final int thumbnailHeight = activity.getResources().getDimensionPixelSize(R.dimen.book_list_thumbnail_height);
            final int thumbnailWidth = activity.getResources().getDimensionPixelSize(R.dimen.book_list_thumbnail_width);

            String resizedCoverUrl = null;
            try {
                resizedCoverUrl = ImageUrlUtils.getResizedImageUrl(this.getCoverUrl(), thumbnailWidth, thumbnailHeight, "crop", activity);
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage());
            }

            final String finalResizedCoverUrl = resizedCoverUrl;
            // The first attempt uses only cached copies (NetworkPolicy.OFFLINE). The network is
            // tried only if that fails, in onError.
            Picasso.with(activity)
                    .load(resizedCoverUrl)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(coverView, new Callback() {
                        @Override
                        public void onSuccess() {
                        }

                        @Override
                        public void onError() {
                            // The second attempt drops the offline policy and shows the source's
                            // no-cover drawable while loading. Any source other than RALMELIN gets
                            // the Netlydbog drawable.
                            Picasso.with(activity)
                                    .load(finalResizedCoverUrl)
                                    .placeholder(getSource() == Source.RALMELIN ? R.drawable.no_book_cover_ralmelin : R.drawable.no_book_cover_netlyd)
                                    .into(coverView);
                        }
                    });
        } else {
            Picasso.with(activity)
                    .load(getSource() == Source.RALMELIN ? R.drawable.no_book_cover_ralmelin : R.drawable.no_book_cover_netlyd)
                    .into(coverView);
        }

        coverView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // mActivity is read at click time, so this uses the activity from the most recent
                // populate call. The library id is sent as a string and the source as its constant
                // name.
                Intent bookIntent = new Intent(mActivity, AboutBookActivity.class);
                bookIntent.putExtra("dk.melnetix.ralmelin.retailorder", String.valueOf(((ralmeLinApplication) mActivity.getApplication()).getLibraryId()));
                bookIntent.putExtra("dk.melnetix.ralmelin.isbn", getIsbn());
                bookIntent.putExtra("dk.melnetix.ralmelin.client", getSource().toString());

                mActivity.startActivityForResult(bookIntent, TopMenuFragment.REQUEST_CODE_TAB);
            }
        });
    }

    public String getCoverUrl() {
        return this.cover;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor. mSource must be set because its name is
     * written with toString, and the boolean is written as 1 or 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.creationdateutc);
        dest.writeString(this.title);
        dest.writeString(this.isbn);
        dest.writeInt(this.loanstatus);
        dest.writeString(this.cover);
        dest.writeString(this.mSource.toString());
        dest.writeInt(this.mSubscription ? 1 : 0);
    }
}
