/*
 * Represents a user's reservation of a book, built from JSON by Gson or rebuilt from a Parcel, and
 * able to fill a list row. populate sets the title, source, remove button and, for a redeemable
 * reservation, an overlay showing the hours left to borrow. Author and cover need the product,
 * which is fetched from ERPublizonDataSource once, then kept in mProduct and carried through the
 * parcel. populateFromProduct relies on the row and activity that populate stored, so it must only
 * run after populate.
 */
package dk.ralmelin.data.ObjectModel;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonFetchProductResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.views.BookListItem;
import dk.ralmelin.views.ERDialogActivity;
import dk.ralmelin.views.ProfilePage.BookChosenActivity;
import dk.ralmelin.views.TopMenu.TopMenuFragment;
import dk.melnetix.lib.utils.ImageUrlUtils;

import java.net.MalformedURLException;
import java.util.Date;

/**
 * Class for reservations.
 */
public class ERPublizonReservation implements ERPublizonResource, Parcelable {

    /**
     * Request code sent with the remove confirmation dialog. It differs from the read-later list's
     * 1213.
     */
    public static final int REMOVE_RESERVATION_REQUEST_CODE = 1212;

    private static final String TAG = ERPublizonReservation.class.getName();

    public static final Creator<ERPublizonReservation> CREATOR = new Creator<ERPublizonReservation>() {
        @Override
        public ERPublizonReservation createFromParcel(Parcel in) {
            return new ERPublizonReservation(in);
        }

        @Override
        public ERPublizonReservation[] newArray(int size) {
            return new ERPublizonReservation[size];
        }
    };
    /**
     * Transient row set by populate. populateFromProduct writes the author into it.
     */
    private transient BookListItem mBookListItem;

    /**
     * Representing a status. The identifiers are defined below.
     */
    public static final int QUEUED = 1;
    /**
     * Only REDEEMABLE changes what populate shows; no other status value is tested in this class.
     */
    public static final int REDEEMABLE = 2;
    public static final int REDEEMED = 3;
    public static final int CANCELLED = 4;
    public static final int EXPIRED = 5;
    /**
     * Id of this reservation.
     */
    private String bookid;

    /**
     * The ISBN of the reservation.
     */
    private String isbn;

    /**
     * Creation date in UTC format.
     */
    private int createdutc;

    /**
     * The title of the reservations book.
     */
    private String title;

    /**
     * One of the enumerated status values defined above.
     */
    private int status;

    /**
     * UTC of expiration.
     */
    private int expireutc;

    /**
     * UTC of expected/actual redemption.
     */
    private int expectedredeemdateutc;

    private ERPublizonResource.Source mSource;

    private boolean mSubscription;
    private transient Activity mActivity;

    /**
     * Product details for the book, null until fetched or read from a parcel. Once set, populate
     * reuses it instead of fetching again.
     */
    private ERPublizonProduct mProduct;

    /**
     * The read order mirrors writeToParcel. The source name is upper-cased before valueOf, and the
     * product is read with its own class loader, so a null product written by writeParcelable
     * comes back as null.
     */
    private ERPublizonReservation(Parcel in) {
        this.bookid = in.readString();
        this.isbn = in.readString();
        this.createdutc = in.readInt();
        this.title = in.readString();
        this.status = in.readInt();
        this.expireutc = in.readInt();
        this.expectedredeemdateutc = in.readInt();
        this.mSource = ERPublizonResource.Source.valueOf(in.readString().toUpperCase());
        this.mSubscription = in.readInt() != 0;
        this.mProduct = in.readParcelable(ERPublizonProduct.class.getClassLoader());
    }

    /**
     * Gson fills fields by their declared names and skips the transient row and activity.
     */
    public static ERPublizonReservation fromJson(String jsonString) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        Gson gson = gsonBuilder.create();

        return gson.fromJson(jsonString, ERPublizonReservation.class);
    }

    @Override
    public boolean isSubscription() {
        return this.mSubscription;
    }

    @Override
    public void setSubscription(boolean subscription) {
        this.mSubscription = subscription;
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

    public void setSource(Source source) {
        this.mSource = source;
    }

    @Override
    public void populate(final BookListItem bookListItem, final Activity activity) {
        mBookListItem = bookListItem;
        mActivity = activity;
        bookListItem.setSource(this.getSource());
        bookListItem.setTitle(this.getTitle());
        bookListItem.setDisplaySourceOverlay(true);
        bookListItem.enableRemoveButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.putExtra(ERPublizonReservation.class.getSimpleName(), ERPublizonReservation.this);

                ERDialogActivity.launchDialog(activity, ERPublizonReservation.this.getTitle(), activity.getString(R.string.reservation_remove_confirmation), activity.getString(R.string.no), activity.getString(R.string.yes), REMOVE_RESERVATION_REQUEST_CODE, i);
            }
        });

        // Example: with expireutc 48.5 hours ahead, the overlay reads "Lån inden\n48 timer". Every
        // other status turns the overlay off.
        if (this.status == REDEEMABLE) {
            bookListItem.enableExpirationOverlay("Lån inden\n" + getExpirationString());
        } else {
            bookListItem.disableExpirationOverlay();
        }

        if (mProduct != null) {
            populateFromProduct(bookListItem.getCoverImageView(), mActivity);
        } else {
            // The callback stores the product on this instance, so later populate calls skip the
            // fetch. The request names the library id as a string, the ISBN and the source.
            ERPublizonDataSource.getInstance().fetchProduct(new ERPublizonFetchProductResultListener() {
                @Override
                public void getResult(ERPublizonProduct product) {
                    mProduct = product;
                    // The cover view comes from the row passed to this populate call, while the
                    // author goes to mBookListItem, the row from the latest populate.
                    populateFromProduct(bookListItem.getCoverImageView(), mActivity);
                }

                @Override
                public void getError(int statusCode, String result) {
                    Log.w(TAG, "Error " + statusCode + " fetching product: " + result);

                    // A null return from makeErrorToast is treated as no specific message, so a
                    // generic unexpected-error toast with the status code is shown instead.
                    if (ERPublizonDataSource.getInstance().makeErrorToast(statusCode, result) == null) {
                        ralmeLinApplication.toast(statusCode + " - " + activity.getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                    }
                }
            }, String.valueOf(((ralmeLinApplication) mActivity.getApplication()).getLibraryId()), this.isbn, this.getSource());
        }
    }

    /**
     * Long division truncates the hours toward zero. Example: 90 minutes left gives 5,400,000 /
     * 3,600,000 = 1, so "1 time". Anything from just under an hour left to just under an hour past
     * expiry gives 0. Further past, the negative count falls to the default case, for example 2.5
     * hours past gives "-2 timer".
     */
    public String getExpirationString() {
        // expireutc is in seconds. Multiplying by 1000L makes the value a long, so it cannot
        // overflow an int before the current time in milliseconds is subtracted.
        long hours = (expireutc * 1000L - (new Date().getTime())) / (1000L * 60 * 60);

        switch ((int) hours) {
            case 0:
                return "mindre end 1 time";
            case 1:
                return "1 time";
            default:
                return String.valueOf(hours) + " timer";
        }
    }

    private void populateFromProduct(ImageView coverView, final Activity activity) {
        mBookListItem.setAuthor(mProduct.getAuthor());

        // With no cover view, only the author is set; no click handler or image load happens.
        if (coverView != null) {
            coverView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the book's detail screen with the ISBN, this reservation and its
                    // product as extras. The reservation and product keys are the classes'
                    // toString values.
                    Intent bookIntent = new Intent(activity, BookChosenActivity.class);
                    bookIntent.putExtra("dk.melnetix.ralmelin.ISBN", getIsbn());
                    bookIntent.putExtra(ERPublizonReservation.class.toString(), ERPublizonReservation.this);
                    bookIntent.putExtra(ERPublizonProduct.class.toString(), getProduct());

                    activity.startActivityForResult(bookIntent, TopMenuFragment.REQUEST_CODE_TAB);
                }
            });
            if (mProduct.getCover() != null) {
                final int thumbnailHeight = activity.getResources().getDimensionPixelSize(R.dimen.book_list_thumbnail_height);
                final int thumbnailWidth = activity.getResources().getDimensionPixelSize(R.dimen.book_list_thumbnail_width);

                String resizedCoverUrl = null;
                // Everything up to and including the Picasso call sits inside the try, so if
                // resizing throws, nothing is loaded and the view keeps its current image. Picasso
                // first tries cached copies only, then falls back to the network in onError with a
                // no-cover placeholder chosen by source.
                try {
                    resizedCoverUrl = ImageUrlUtils.getResizedImageUrl(mProduct.getCover(), thumbnailWidth, thumbnailHeight, "crop", activity);
                    final String finalResizedCoverUrl = resizedCoverUrl;
                    Picasso.with(activity)
                            .load(resizedCoverUrl)
                            .networkPolicy(NetworkPolicy.OFFLINE)
                            .into(coverView, new Callback() {
                                @Override
                                public void onSuccess() {
                                }

                                @Override
                                public void onError() {
                                    Picasso.with(activity)
                                            .load(finalResizedCoverUrl)
                                            .placeholder(getSource() == Source.RALMELIN ? R.drawable.no_book_cover_ralmelin : R.drawable.no_book_cover_netlyd)
                                            .into(coverView);
                                }
                            });
                } catch (MalformedURLException e) {
                    Log.e(TAG, e.getMessage());
                }
            } else {
                Picasso.with(activity)
                        .load(getSource() == Source.RALMELIN ? R.drawable.no_book_cover_ralmelin : R.drawable.no_book_cover_netlyd)
                        .into(coverView);
            }

        }
    }

    public ERPublizonProduct getProduct() {
        return mProduct;
    }

    public int getExpireutc() {
        return expireutc;
    }

    public int getStatus() {
        return status;
    }

    public String getExpectedRedeemDateString() {
        String retString;

        // An expected date of 0 shows the queue message instead of a countdown.
        if(expectedredeemdateutc == 0)
            retString = "Du står i reservationskø";
        else {
            // Days are truncated toward zero. Example: 36 hours ahead gives 129,600,000 /
            // 86,400,000 = 1, so "ca. 1 dag"; 10.5 days ahead gives "ca. 10 dage".
            long days = (expectedredeemdateutc * 1000L - (new Date().getTime())) / (1000L * 60 * 60 * 24);

            switch ((int) days) {
                case 0:
                    retString = "Kan lånes om mindre end 1 dag";
                    break;
                case 1:
                    retString = "Kan lånes om ca. 1 dag";
                    break;
                default:
                    retString = "Kan lånes om ca. " + String.valueOf(days) + " dage";
            }
        }
        return retString;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor. mSource must be non-null because its
     * toString is written; mProduct may be null.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.bookid);
        dest.writeString(this.isbn);
        dest.writeInt(this.createdutc);
        dest.writeString(this.title);
        dest.writeInt(this.status);
        dest.writeInt(this.expireutc);
        dest.writeInt(this.expectedredeemdateutc);
        dest.writeString(this.mSource.toString());
        dest.writeInt(this.mSubscription ? 1 : 0);
        dest.writeParcelable(this.mProduct, flags);
    }
}
