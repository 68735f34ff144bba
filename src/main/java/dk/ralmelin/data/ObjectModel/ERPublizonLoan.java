/*
 * Models one borrowed title as a list-row item. It carries the loan data, fills a BookListItem
 * with it and follows offline downloads of its ISBN. populate keeps the activity and row, which
 * the download callbacks finished, failed and progress later use to update overlays on the UI
 * thread. populate (when the ISBN is already queued) or downloadStarted registers the loan as an
 * observer with EROfflineDownloadManager, and finished or failed removes it. The loan also passes
 * between activities as a Parcelable: the Parcel constructor reads fields in the exact order
 * writeToParcel writes them.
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

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import dk.ralmelin.R;
import dk.ralmelin.data.OfflineMode.EROfflineDownloadManager;
import dk.ralmelin.data.OfflineMode.EROfflineDownloader;
import dk.ralmelin.data.OfflineMode.EROfflineStorage;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.views.BookListItem;
import dk.ralmelin.views.ProfilePage.BookChosenActivity;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;
import dk.melnetix.lib.utils.ImageUrlUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class ERPublizonLoan implements ERPublizonResource, Parcelable, EROfflineDownloader.EROfflineDownloaderListener{

    private static final String TAG = ERPublizonLoan.class.toString();

    private int mOrderDate;

    /**
     * Expiry in seconds since the epoch; isExpired compares it with the current time divided by
     * 1000.
     */
    private int mExpireDate;

    private String mInternalOrderNumber;
    private String mIsbn;
    private String mPublisher;
    private String mRetailOrderNumber;
    private String mStatus;
    private String mTitle;
    private ERPublizonResource.Source mSource;
    private String[] mAuthors;
    private URL mThumbnailUrl;
    private URL mDownloadUrl;
    private boolean mSubscription;
    //Transient objects
    private transient BookListItem mBookListItem;
    /**
     * Neither transient field goes into the parcel: populate or downloadStarted sets them, and the
     * download callbacks read them and skip all work while no activity is stored.
     */
    private transient Activity mActivity;

    /**
     * Last percentage passed to the row; starting at -1 lets the first report through, even 0.
     */
    private int mLastPercentage = -1;

    public boolean isExpired(){

        // Current time in whole seconds, to match the expiry unit; e.g. 90,500 ms becomes 90. An
        // expiry equal to now still counts as not expired.
        long t = (new Date().getTime()) / 1000L;

        return t > getExpireDate();

    }

    /**
     * The subscription flag is not a parameter here; it stays false until setSubscription is
     * called.
     */
    public ERPublizonLoan(String mIsbn, String mRetailOrder, String mInternalOrder,
                          String mStatus, int mOrderDate, int mExpireDate, String mTitle,
                          String[] mAuthors, URL mDownloadUrl, String mPublisher, URL mThumbNail,
                          ERPublizonResource.Source source) {

        this.mIsbn = mIsbn;
        this.mRetailOrderNumber = mRetailOrder;
        this.mInternalOrderNumber = mInternalOrder;
        this.mStatus = mStatus;
        this.mOrderDate = mOrderDate;
        this.mExpireDate = mExpireDate;
        this.mTitle = mTitle;
        this.mAuthors = mAuthors;
        this.mDownloadUrl = mDownloadUrl;
        this.mPublisher = mPublisher;
        this.mThumbnailUrl = mThumbNail;
        this.mSource = source;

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
        // Kept so that finished, failed and progress can update this same row later.
        mActivity = activity;
        mBookListItem = bookListItem;

        bookListItem.setSource(getSource());
        bookListItem.setTitle(getTitle());
        bookListItem.setDisplaySourceOverlay(true);

        // Only the first author is shown; with an empty array the row's author text is left as it
        // was.
        if (mAuthors.length > 0) {
            bookListItem.setAuthor(mAuthors[0]);
        }

        if (weekOrLessLeft()) {
            bookListItem.enableExpirationOverlay(getExpirationString());
        } else {
            bookListItem.disableExpirationOverlay();
        }

        // The offline overlay shows whether storage holds the package for this ISBN and internal
        // order; if a download for the ISBN is already queued, the row shows progress and this
        // loan starts observing it.
        mBookListItem.displayOfflineOverlay(EROfflineStorage.getInstance(activity).isPackageAvailableOffline(getIsbn(), getInternalOrderNumber()));
        if (EROfflineDownloadManager.getInstance(activity).isInQueue(getIsbn())) {
            bookListItem.displayProgressOverlay();
            EROfflineDownloadManager.getInstance(activity).registerObserver(this.getIsbn(), this);
        }

        bookListItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedView) {
                Intent i = new Intent(clickedView.getContext(), BookChosenActivity.class);
                i.putExtra("dk.melnetix.ralmelin.ISBN", getIsbn());
                // The whole loan goes along as a Parcelable extra keyed by the class name, next to
                // the ISBN.
                i.putExtra(ERPublizonLoan.class.toString(), ERPublizonLoan.this);
                clickedView.getContext().startActivity(i);

            }
        });

        final ImageView coverImageView = bookListItem.getCoverImageView();

        if(getThumbnailUrl() != null){
            int height = activity.getResources().getDimensionPixelSize(R.dimen.book_list_thumbnail_height);
            int width = activity.getResources().getDimensionPixelSize(R.dimen.book_list_thumbnail_width);

            try {

                // Rewrites the thumbnail URL to ask for an image cropped to the row's thumbnail
                // size in pixels.
                final URL resizedUrl = ImageUrlUtils.getResizedImageUrl(getThumbnailUrl(), width, height, "crop", activity);
                // Tries Picasso's cache only (NetworkPolicy.OFFLINE) first; on a cache miss
                // onError repeats the load from the network with a placeholder that matches the
                // source.
                Picasso.with(activity)
                        .load(resizedUrl.toString())
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(coverImageView, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                // Try again online if cache failed
                                Picasso.with(activity)
                                        .load(resizedUrl.toString())
                                        .placeholder(getSource() == ERPublizonResource.Source.RALMELIN ?
                                                R.drawable.no_book_cover_ralmelin : R.drawable.no_book_cover_netlyd)
                                        .into(coverImageView);
                            }
                        });

            } catch (MalformedURLException e) {
                // A malformed resized URL is only logged, and the cover view keeps whatever it
                // showed.
                Log.e(TAG, e.getMessage());
            }

        } else {

            // Without a thumbnail the source placeholder is shown; any source other than RALMELIN
            // gets the netlyd image.
            Picasso.with(activity)
                    .load(getSource() == ERPublizonResource.Source.RALMELIN ?
                            R.drawable.no_book_cover_ralmelin : R.drawable.no_book_cover_netlyd)
                    .into(coverImageView);
        }

    }

    /**
     * True when fewer than 8 whole days remain; integer division truncates, so 7 days 23 hours
     * gives 7 (true) and 8 days 1 hour gives 8 (false). A past expiry gives 0 or a negative count
     * and also yields true.
     */
    private boolean weekOrLessLeft() {

        // The long literal makes the multiplication happen in long arithmetic, so a seconds value
        // near the int limit does not overflow when turned into milliseconds.
        long expireDateAsMillis = mExpireDate * 1000L;
        long now = new Date().getTime();
        long dif = expireDateAsMillis - now;

        int daysLeft = (int) (dif / (86400000L)); //86400000 = milliseconds in a day

        return daysLeft < 8;

    }

    /**
     * Builds the remaining-time label, with hours and days truncated: 5 hours gives "5 timer", 30
     * hours gives day count 1 and "1 dag", and 100 hours gives 4 and "4 dage". Any span under 24
     * hours falls into case 0 and is shown in hours.
     */
    private String getExpirationString() {

        long expireDateAsMillis = mExpireDate * 1000L;
        long now = new Date().getTime();
        long dif = expireDateAsMillis - now;

        int hoursLeft = (int) (dif / (3600000L)); //1 hour = 3600000 millis
        int daysLeft = hoursLeft / 24;

        switch (daysLeft) {
            case 0:
                return String.valueOf(hoursLeft) + " timer";
            case 1:
                return "1 dag";
            default:
                return String.valueOf(daysLeft) + " dage";
        }
    }

    public String getInternalOrderNumber() {
        return mInternalOrderNumber;
    }

    public URL getThumbnailUrl() {
        return mThumbnailUrl;
    }

    public int getExpireDate() {
        return mExpireDate;
    }

    public int getOrderDate() {
        return mOrderDate;
    }

    public String getPublisher() {
        return mPublisher;
    }

    public String getRetailerOrderNumber() {
        return mRetailOrderNumber;
    }

    public String getStatus() {
        return mStatus;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ERPublizonLoan> CREATOR = new Creator<ERPublizonLoan>() {
        public ERPublizonLoan createFromParcel(Parcel in) {
            return new ERPublizonLoan(in);
        }

        public ERPublizonLoan[] newArray(int size) {
            return new ERPublizonLoan[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them; changing one side without the
     * other shifts every later field.
     */
    public ERPublizonLoan(Parcel parcel){
        this.mOrderDate = parcel.readInt();
        this.mExpireDate = parcel.readInt();
        this.mInternalOrderNumber = parcel.readString();
        this.mIsbn = parcel.readString();
        this.mPublisher = parcel.readString();
        this.mRetailOrderNumber = parcel.readString();
        this.mStatus = parcel.readString();
        this.mTitle = parcel.readString();
        // The source name is written with toString and upper-cased here before valueOf, which
        // throws if it matches no Source constant.
        this.mSource = Source.valueOf(parcel.readString().toUpperCase());
        this.mAuthors = parcel.createStringArray();
        try {
            // A null URL is written as an empty string, which makes the URL constructor throw, so
            // the field stays null after the log entry.
            this.mThumbnailUrl = new URL(parcel.readString());
        } catch (MalformedURLException e) {
            Log.e(TAG, "Reading thumbnail URL from parcelable: " + e.getMessage());
        }
        try {
            this.mDownloadUrl = new URL(parcel.readString());
        } catch (MalformedURLException e) {
            Log.e(TAG, "Reading download URL from parcelable: " + e.getMessage());
        }
        // Written as 1 or 0; any nonzero value reads back as true.
        this.mSubscription = !(parcel.readInt() == 0);
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.mOrderDate);
        parcel.writeInt(this.mExpireDate);
        parcel.writeString(this.mInternalOrderNumber);
        parcel.writeString(this.mIsbn);
        parcel.writeString(this.mPublisher);
        parcel.writeString(this.mRetailOrderNumber);
        parcel.writeString(this.mStatus);
        parcel.writeString(this.mTitle);
        parcel.writeString(this.mSource.toString());
        parcel.writeStringArray(this.mAuthors);
        // Null URLs become empty strings, which the Parcel constructor turns back into null
        // fields.
        parcel.writeString(this.mThumbnailUrl == null ? "" : this.mThumbnailUrl.toString());
        parcel.writeString(this.mDownloadUrl != null ? this.mDownloadUrl.toString() : "");
        parcel.writeInt(this.mSubscription ? 1 : 0);
    }

    public String[] getAuthors() {
        return mAuthors;
    }

    public URL getDownloadUrl() {
        return mDownloadUrl;
    }

    @Override
    public void finished(String ean) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBookListItem != null) {
                        mBookListItem.hideProgressOverlay();

                        // The offline overlay is switched on only if storage now reports the
                        // package; otherwise it is left unchanged.
                        if (EROfflineStorage.getInstance(mActivity).isPackageAvailableOffline(mIsbn, getInternalOrderNumber())) {
                            mBookListItem.displayOfflineOverlay(true);
                        }
                    }

                    // Stops observing once the download ends, so later events for this ISBN no
                    // longer reach this loan.
                    EROfflineDownloadManager.getInstance(mActivity).removeObserver(getIsbn(), ERPublizonLoan.this);
                }

            });
        }
    }

    @Override
    public void failed(final String error) {
        if (mActivity != null) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mBookListItem != null) {
                        mBookListItem.hideProgressOverlay();

                        // A "CANCELLED" error, in any letter case, just hides the progress
                        // overlay; other errors also show a toast, whose message depends on
                        // whether the network is connected.
                        if (!error.equalsIgnoreCase("CANCELLED")) {
                            if (!NetworkHelper.isNetworkConnected(mActivity)) {
                                ralmeLinApplication.toast(mActivity.getResources().getString(R.string.downloading_failed_offline), Toast.LENGTH_SHORT);
                            } else {
                                ralmeLinApplication.toast(mActivity.getResources().getString(R.string.downloading_failed), Toast.LENGTH_SHORT);
                            }
                        }
                    }

                    // The observer is removed even when no row is bound.
                    EROfflineDownloadManager.getInstance(mActivity.getApplicationContext()).removeObserver(getIsbn(), ERPublizonLoan.this);
                }

            });
        }
    }

    @Override
    public void progress(int percent) {

        // Identical repeated percentages are dropped before the row is touched; the new value is
        // recorded even when no row is bound.
        if (percent == mLastPercentage) {
            return;
        }

        mLastPercentage = percent;
        if (mBookListItem != null) {
            mBookListItem.setProgressPercentage(percent);
        }
    }

    /**
     * Call when a download for this loan begins: it stores the activity for the callbacks,
     * registers as observer for the ISBN and shows progress on the row if populate has bound one.
     */
    public void downloadStarted(Activity activity) {

        mActivity = activity;

        EROfflineDownloadManager.getInstance(activity).registerObserver(this.getIsbn(), this);

        if (mBookListItem != null) {
            mBookListItem.displayProgressOverlay();
        }

    }

    /**
     * Clears the offline overlay after the local files are removed; does nothing before populate
     * has bound a row.
     */
    public void deletedLocalFiles() {
        if (mBookListItem != null) {
            mBookListItem.displayOfflineOverlay(false);
        }
    }

}
