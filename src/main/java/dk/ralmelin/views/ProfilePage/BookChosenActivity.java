/*
 * Shows a slide-up dialog for one book that the user has on loan or on reservation. From it the
 * user can read or listen, download the book for offline use, remove local files or cancel a
 * queued download, borrow a redeemable reservation, or open the book's details. onCreate resolves
 * the ISBN, then the reservation and loan from saved state, intent extras or the
 * ERPublizonDataSource caches, and sets mCurrentResource to whichever one is present. It then
 * wires the buttons and fills the layout from a product taken from saved state, extras or the
 * network. Downloads run through the EROfflineDownloadManager singleton, whose callbacks reach
 * MyDownloadListener and update the percentage and status views. Each confirmation is an
 * ERDialogActivity launch whose answer returns in onActivityResult, keyed by the REQUEST_CODE
 * constants.
 */
package dk.ralmelin.views.ProfilePage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonCreateLoanResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchLoansResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchProductResultListener;
import dk.ralmelin.data.Delegates.ERPublizonGetReservationsResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonLoan;
import dk.ralmelin.data.ObjectModel.ERPublizonProduct;
import dk.ralmelin.data.ObjectModel.ERPublizonReservation;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.OfflineMode.EROfflineDownloadManager;
import dk.ralmelin.data.OfflineMode.EROfflineDownloader;
import dk.ralmelin.data.OfflineMode.EROfflineStorage;
import dk.ralmelin.data.OfflineMode.Model.EROfflineAudioPlaylist;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.helper.TextUtil;
import dk.ralmelin.helper.ralmeLinConfiguration;
import dk.ralmelin.views.AboutBook.AboutBookActivity;
import dk.ralmelin.views.ERDialogActivity;
import dk.ralmelin.views.LoginDialog.LogInActivity;
import dk.ralmelin.views.PlayerActivity;
import dk.ralmelin.views.ReaderActivity;
import dk.ralmelin.views.SearchPage.SearchActivity;
import dk.ralmelin.views.TopMenu.TopMenuFragment;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;
import dk.melnetix.lib.utils.FileManager;
import dk.melnetix.lib.utils.ImageUrlUtils;

import java.net.MalformedURLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The launching intent must carry an extras bundle, because getLoan, getReservation and
 * getProductAndFillLayout read getIntent().getExtras() directly.
 */
public class BookChosenActivity extends Activity {
    /**
     * toString() on a Class yields "class " followed by the fully qualified name, so every log
     * line is tagged with that whole string.
     */
    private static final String TAG = BookChosenActivity.class.toString();
    /**
     * Key for the book's ISBN, used both as the launching intent extra and as the saved-state key.
     */
    public static final String ISBNarg = "dk.melnetix.ralmelin.ISBN";

    /**
     * Assigned in onCreate after the layout fill but before any download observer is registered,
     * because setBookIsDownloading and MyDownloadListener.progress write to it.
     */
    private TextView percentIndi;

    private String mIsbn;
    private ERPublizonLoan mLoan; //Either the mLoan or the mReservation will be set, not both.
    private ERPublizonReservation mReservation; //Either the mLoan or the mReservation will be set, not both.
    /**
     * Set by fillLayout and saved in onSaveInstanceState, so a recreated activity can skip the
     * network fetch.
     */
    private ERPublizonProduct mProduct;
    private ERPublizonResource mCurrentResource; // the loan or reservation the current book.

    //We need these to hack the way the bold and light texts look.
    private TextAppearanceSpan titleAppearanceSpan;
    /**
     * Built once in onCreate from styles and applied to the new SpannableString each time
     * fillLayout runs.
     */
    private TextAppearanceSpan authorAppearanceSpan;

    //Animations are run separately and this variable tell the touch-listener to ignore events while we are running an animation.
    private boolean closeAnimStarted = false;

    //Some request-codes which we will use to keep track of the dialogs.
    private static final int REQUEST_CODE_CAN_NOT_LOAN = 50256;
    private static final int REQUEST_CODE_DOWNLOAD_ON_MOBILE = 50257;
    private static final int REQUEST_CODE_DELETE_LOCAL_DATA = 50258;
    private static final int REQUEST_CODE_CANCEL_DOWNLOAD   = 50259;
    /**
     * Second confirmation in the audiobook path: when the user answers OK to the size dialog shown
     * after metadata is fetched, onActivityResult calls downloadBook.
     */
    private static final int REQUEST_CODE_DOWNLOAD_AUDIOBOOK= 50260;

    /**
     * Becomes true once the loan's package is stored locally, either found in fillLayout or
     * reported by a finished download. runReader and runPlayer then open the book even without a
     * network connection.
     */
    private boolean mAvailableOffline;

    /**
     * A single instance per activity, so the object registered in onCreate or passed to queue is
     * the same one removed again in onDestroy.
     */
    private MyDownloadListener myDownloadListener = new MyDownloadListener();
    /**
     * True while audiobook metadata is being fetched. runDownload ignores taps until
     * recolorDownloadButton clears the flag.
     */
    private boolean fetchingMetadata = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hides the status bar for this dialog-style screen, and clears the opposite flag in case
        // it was set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        setContentView(R.layout.activity_book_chosen);

        this.titleAppearanceSpan = new TextAppearanceSpan(this, R.style.book_chosen_title);
        this.authorAppearanceSpan = new TextAppearanceSpan(this, R.style.book_chosen_author);

        //Discover the isbn.
        if (savedInstanceState == null) {
            //Started normally.
            mIsbn = getIntent().getStringExtra(ISBNarg);
            // Only the reservation is resolved in this branch. The loan lookup below also serves
            // the restored-state branch whenever no loan was saved.
            mReservation = getReservation(mIsbn);
        } else {
            //Reloaded or turned around.
            mIsbn = savedInstanceState.getString(ISBNarg);
            mReservation = savedInstanceState.getParcelable(ERPublizonReservation.class.getSimpleName());
            mLoan = savedInstanceState.getParcelable(ERPublizonLoan.class.getSimpleName());
            mProduct = savedInstanceState.getParcelable(ERPublizonProduct.class.getSimpleName());
        }

        //So was it reservation or a mLoan?
        if (mLoan == null) //Could still be from the saved instance states.
            mLoan = getLoan(mIsbn);
        // The reservation wins when both are set. Later code calls mCurrentResource methods
        // directly, so either a loan or a reservation must be found for this ISBN.
        mCurrentResource = (mReservation == null)? mLoan : mReservation;
        // The buttons depend only on whether mLoan is set, so they are wired before the product is
        // known.
        setupButtons();

        if(mProduct == null) //Could be a state from the saved instance states.
            getProductAndFillLayout(mIsbn);
        else
            fillLayout(mProduct);

        // Looked up here so that setBookIsDownloading, two lines down, can use it.
        percentIndi = (TextView)findViewById(R.id.book_chosen_percentage_indicator);

        // If an earlier visit already queued this book, show the queued state and subscribe to its
        // progress so the percentage picks up again.
        if(EROfflineDownloadManager.getInstance(this).isInQueue(mCurrentResource.getIsbn())){
            setBookIsDownloading();
            EROfflineDownloadManager.getInstance(this).registerObserver(mCurrentResource.getIsbn(), myDownloadListener);
        }

        // The dialog slides up from the bottom on open, mirroring the slide-out used when closing.
        Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom);
        View dialog = findViewById(R.id.book_chosen_dialog);
        dialog.startAnimation(slideIn);

        // With the up arrow shown, onOptionsItemSelected closes the screen on any item.
        if(null != getActionBar())
            getActionBar().setDisplayHomeAsUpEnabled(true);
}

    /**
     * Returns the loan that belongs to the isbn based on the arguments or the dataSource.
     * @param isbn
     */
    private ERPublizonLoan getLoan(String isbn){
        // Extras are keyed by the class's toString(), unlike saved state, which uses
        // getSimpleName(). If the extra is absent, the cached loans are searched by ISBN, giving
        // null when the book has no loan.
        ERPublizonLoan aLoan = getIntent().getExtras().getParcelable(ERPublizonLoan.class.toString());

        if (aLoan != null)
            return aLoan;
        else
            return ERPublizonDataSource.getInstance().getAllLoans().get(isbn);
    }

    /**
     * Returns the reservation that belongs to the isbn based on the arguments or the dataSource.
     * @param isbn
     */
    private ERPublizonReservation getReservation(String isbn){
        // Same lookup order as getLoan: an extra keyed by the class's toString() first, then the
        // data source's cached reservations, giving null when neither has this ISBN.
        ERPublizonReservation aReservation = getIntent().getExtras().getParcelable(ERPublizonReservation.class.toString());

        if (aReservation != null)
            return aReservation;
        else
            return ERPublizonDataSource.getInstance().getReservations().get(isbn);
    }

    /**
     * Sets up the buttons so they know what to do.
     */
    private void setupButtons(){
        // A loan gets all three buttons. Each touch listener darkens its icon while pressed and
        // triggers the click on release.
        if (mLoan != null) {
            findViewById(R.id.book_chosen_read_online).setOnTouchListener(new MyOnTouchListener(R.id.book_chosen_read_online));
            findViewById(R.id.book_chosen_download_borrow).setOnTouchListener(new MyOnTouchListener(R.id.book_chosen_download_borrow));
            findViewById(R.id.book_chosen_about_the_book).setOnTouchListener(new MyOnTouchListener(R.id.book_chosen_about_the_book));
        } else {
            // A reservation cannot be read, so the read/listen button is removed from the layout.
            findViewById(R.id.book_chosen_read_online).setVisibility(View.GONE);

            //Reservations only get a borrow button..
            if(mReservation.getStatus() == ERPublizonReservation.REDEEMABLE){ // ..if they are loanable.
                // A redeemable reservation reuses the download button as a borrow button, with the
                // loan icon and the label "LÅN".
                findViewById(R.id.book_chosen_download_borrow).setOnTouchListener(new MyOnTouchListener(R.id.book_chosen_download_borrow));
                ((ImageView) findViewById(R.id.book_chosen_download_borrow_image)).setImageResource(R.drawable.about_book_loan);
                ((TextView) findViewById(R.id.book_chosen_download_borrow_text_view)).setText("LÅN");
            } else{
                // A reservation that cannot be redeemed yet offers no action besides the details
                // button.
                findViewById(R.id.book_chosen_download_borrow).setVisibility(View.GONE);
            }

            findViewById(R.id.book_chosen_about_the_book).setOnTouchListener(new MyOnTouchListener(R.id.book_chosen_about_the_book));
        }
    }

    /**
     * Fetches the product information. It is taken from the intent arguments if present,
     * otherwise it is fetched over the network.
     * @param isbn
     */
    private void getProductAndFillLayout(String isbn) {
        // Extras keyed by the class's toString() can carry the product, which avoids a network
        // round trip.
        ERPublizonProduct product = getIntent().getExtras().getParcelable(ERPublizonProduct.class.toString());
        if (product != null)
            fillLayout(product);
        else {
            // Asynchronous fetch. Until it answers, the layout keeps whatever loading state it
            // started with, and fillLayout runs from the callback.
            ERPublizonDataSource.getInstance().fetchProduct(new ERPublizonFetchProductResultListener() {
                @Override
                public void getResult(ERPublizonProduct product) {
                    fillLayout(product);
                }

                @Override
                public void getError(int errorNumber, String errorText) {
                    // Offline, there is nothing to show, so a toast explains this and the screen
                    // closes.
                    if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
                        ralmeLinApplication.fancyToast(getApplicationContext(), getString(R.string.network_offline_mode));
                        finish();
                        return;
                    }
                    Log.w(TAG, "Error " + errorNumber + " fetching product: " + errorText);
                    // When makeErrorToast returns null, a generic toast with the error number is
                    // shown instead. The screen stays open in either case.
                    if (ERPublizonDataSource.getInstance().makeErrorToast(errorNumber, errorText) == null)
                        ralmeLinApplication.toast(errorNumber + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                }
            }, String.valueOf(((ralmeLinApplication) getApplication()).getLibraryId()), isbn, mCurrentResource.getSource());
        }
    }

    /**
     * Shows a queued download: the percentage starts at 0%, the status reads queued, and the
     * download icon is greyed. The remove button is shown because removeBook also cancels a queued
     * download.
     */
    private void setBookIsDownloading(){
        percentIndi.setTypeface(TextUtil.getOpenSans600());
        percentIndi.setVisibility(View.VISIBLE);
        percentIndi.setText("0%");
        showLoading(getResources().getString(R.string.downloading_queued));
        findViewById(R.id.book_chosen_remove_button).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.book_chosen_download_borrow_image)).setColorFilter(getResources().getColor(R.color.ralmelin_not_that_light_grey));
    }
    /**
     * Uses the information available to fill the layout.
     * @param product
     */
    private void fillLayout(final ERPublizonProduct product){
        // Stored first, because the author line below and later actions such as runReader, the
        // downloads and onSaveInstanceState read mProduct.
        mProduct = product;
        // Handles the UI
        hideLoading();
        // Clears any earlier loading or status display. The offline check at the end may show the
        // status again.
        hideStatusText();

        TextView titleTextView = (TextView) findViewById(R.id.book_chosen_title);
        TextView readOnlineTextView = (TextView) findViewById(R.id.book_chosen_read_online_text_view);
        TextView downloadBorrowTextView = (TextView) findViewById(R.id.book_chosen_download_borrow_text_view);
        TextView aboutBookTextView = (TextView) findViewById(R.id.book_chosen_about_the_book_text_view);
        TextView expireTextView = (TextView) findViewById(R.id.book_chosen_expires_text_view);
        final ImageView bookChosenImage = (ImageView) findViewById(R.id.book_chosen_image);
        ImageView readOnlineImageView = (ImageView) findViewById(R.id.book_chosen_read_online_image);

        // mProduct is the product just assigned, so this matches product.getAuthor().
        String authorString = "Af "+mProduct.getAuthor();

        // Title upper-cased, a newline, then the author. For a title "Bog" the text is "BOG\nAf
        // …": the title spans take [0,3), the newline sits at index 3, and the author spans run
        // from 4 to the end.
        SpannableString forTextView = new SpannableString(product.getTitle().toUpperCase()+"\n"+authorString);
        int titleLength=product.getTitle().length();
        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge unstyled. Each range gets
        // both an appearance span and a font span.
        forTextView.setSpan(titleAppearanceSpan, 0, titleLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        forTextView.setSpan(TextUtil.getOpenSans300Span(),0,titleLength,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int spannableAuthorsStart = titleLength+1;
        int spannableAuthorsEnd = forTextView.length();
        forTextView.setSpan(authorAppearanceSpan, spannableAuthorsStart, spannableAuthorsEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        forTextView.setSpan(TextUtil.getOpenSansItalicSpan(),spannableAuthorsStart,spannableAuthorsEnd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        // Filling fields
        titleTextView.setText(forTextView);

        // The wording comes from expireText. Loans keep the view's default colour, while
        // reservations are coloured below.
        expireTextView.setText(expireText());
        expireTextView.setTypeface(TextUtil.getOpenSans600());
        // Queued reservations are shown in yellow, and redeemable ones in green.
        if(mReservation!=null) {
            if (mReservation.getStatus() == ERPublizonReservation.QUEUED) {
                expireTextView.setTextColor(getResources().getColor(R.color.availability_yellow));
            } else {
                expireTextView.setTextColor(getResources().getColor(R.color.availability_green));
            }
        }
        // For audiobooks the icon switches to the audiobook button. The label set here is replaced
        // again by setBookIsAvailableOffline or setBookIsNOTAvailableOffline at the end of this
        // method.
        if (product.getSource().equals(ERPublizonResource.Source.NETLYDBOG)){
            readOnlineTextView.setText(getString(R.string.book_chosen_listen_online));
            readOnlineImageView.setImageResource(R.drawable.dark_audiobook_button_2);
        }

        // And fonts
        readOnlineTextView.setTypeface(TextUtil.getOpenSansRegular());
        downloadBorrowTextView.setTypeface(TextUtil.getOpenSansRegular());
        aboutBookTextView.setTypeface(TextUtil.getOpenSansRegular());

        // Do some special stuff for cover art. NOTE: This will override the image in the "empty" splash view if loading is successful.
        if(product.getCover()!=null) {
            // Request the cover cropped to the size of the image view.
            int cropHeight = getResources().getDimensionPixelSize(R.dimen.book_chosen_cover_image_height);
            // The cover is requested at the image view's exact pixel size.
            int cropWidth = getResources().getDimensionPixelSize(R.dimen.book_chosen_cover_image_width);

            String resizedUrl = null;
            try {
                // resizedUrl stays null if the cover URL cannot be parsed. The error is logged and
                // loading continues.
                resizedUrl = ImageUrlUtils.getResizedImageUrl(
                        product.getCover(), cropWidth, cropHeight, "crop", this);
            } catch (MalformedURLException ex) {
                Log.e(TAG, ex.getMessage());
            }

            // Final copy so the anonymous Picasso callback can reference the URL.
            final String finalResizedUrl = resizedUrl;
            // Try the cache first, and fall back to the network if the cover is not cached.
            Picasso.with(this).load(resizedUrl).networkPolicy(NetworkPolicy.OFFLINE).into(bookChosenImage, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError() {
                    // The placeholder depends on the source: RALMELIN gets its own image, and
                    // every other source gets the netlyd one.
                    int placeholderResId = product.getSource() == ERPublizonResource.Source.RALMELIN ?
                            R.drawable.no_book_cover_ralmelin :
                            R.drawable.no_book_cover_netlyd;
                    Picasso.with(BookChosenActivity.this).load(finalResizedUrl).placeholder(placeholderResId).into(bookChosenImage);
                }
            });

        }else{
            // With no cover URL, the source's placeholder is drawn at the cover's dimensions.
            int src=product.getSource() == ERPublizonResource.Source.RALMELIN ? R.drawable.no_book_cover_ralmelin:R.drawable.no_book_cover_netlyd;

            Picasso.with(BookChosenActivity.this).
                   load(src).
                   resizeDimen(R.dimen.book_chosen_cover_image_width,R.dimen.book_chosen_cover_image_height).
                   into(bookChosenImage);
        }
        // If offline add the symbol.
        if(mLoan != null && EROfflineStorage.getInstance(this).isPackageAvailableOffline(mProduct.getIsbn(), mLoan.getInternalOrderNumber()))
            setBookIsAvailableOffline();
        else
            setBookIsNOTAvailableOffline();
    }

    /**
     * Shows the spinner, washes the cover with a semi-transparent white, and sets the status text.
     * It does not show the percentage, which only setBookIsDownloading does.
     */
    private void showLoading(String status){
        findViewById(R.id.book_chosen_progress_bar).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.book_chosen_image)).setColorFilter(getResources().getColor(R.color.semi_transparent_white));
        changeStatusText(status);
    }
    /**
     * Also hides the percentage and the remove button. Callers that need the remove button
     * afterwards, such as MyDownloadListener.finished, must call setBookIsAvailableOffline after
     * this.
     */
    private void hideLoading(){
        ((ImageView) findViewById(R.id.book_chosen_image)).setColorFilter(null);
        findViewById(R.id.book_chosen_progress_bar).setVisibility(View.INVISIBLE);
        findViewById(R.id.book_chosen_percentage_indicator).setVisibility(View.INVISIBLE);
        //Hiding this button here because we often call hideLoading() after the book has been downloaded.
        findViewById(R.id.book_chosen_remove_button).setVisibility(View.INVISIBLE);
    }
    /**
     * Only the status line is hidden. The spinner and tint are handled by hideLoading.
     */
    private void hideStatusText(){
        (findViewById(R.id.book_chosen_statusText)).setVisibility(View.INVISIBLE);
    }

    /**
     * If there is a Loan on the book the string will start with "UDLØBER". For a reservation it is either
     * the expected redeem date or, when it can be loaned, a string starting with "LÅN".
     * @return - The text to be set on the "UDLØBER OM" text view.
     */
    private String expireText(){
        // getExpireDate is compared with seconds since the epoch, and integer division truncates.
        // 100000 s left gives 1 day, so "UDLØBER OM 1 DAG". 36000 s gives 0 days and 10 hours, so
        // "UDLØBER OM 10 TIMER". 200000 s gives "UDLØBER OM 2 DAGE".
        if (mLoan != null){
            //Compute the numbers we need.
            long deltaSeconds = mLoan.getExpireDate() - (new Date().getTime()/1000);
            long deltaHours = deltaSeconds / (3600);
            long deltaDays = deltaSeconds / (3600 * 24);

            //Generate the string.
            if (deltaDays == 1) {
                return "UDLØBER OM " + "1 DAG";
            } else if (deltaDays == 0) {
                return "UDLØBER OM " + deltaHours + " TIMER";
            } else {
                return "UDLØBER OM " + deltaDays + " DAGE";
            }

        } else { //We have a preloan
            // A queued reservation shows its expected redeem date. A redeemable one shows the
            // deadline for borrowing it. Both are upper-cased.
            if (mReservation.getStatus() == ERPublizonReservation.QUEUED) //Not redeemable yet.
                return mReservation.getExpectedRedeemDateString().toUpperCase();
            else
                return ("Lån inden " + mReservation.getExpirationString()).toUpperCase();
        }
    }

    /**
     * Makes graphical changes so that the user now know that the book is available offline.
     */
    private void setBookIsAvailableOffline(){
        // The label switches from the online wording to plain read or listen, chosen by source.
        // The offline badge and remove button appear, the download icon is greyed, and the status
        // line hints that the book can be removed.
        mAvailableOffline = true;
        if (mCurrentResource.getSource() == ERPublizonResource.Source.RALMELIN){
            ((TextView) findViewById(R.id.book_chosen_read_online_text_view)).setText(getResources().getString(R.string.book_chosen_read));
        }else{
            ((TextView) findViewById(R.id.book_chosen_read_online_text_view)).setText(getResources().getString(R.string.book_chosen_listen));
        }

        findViewById(R.id.book_chosen_image_offline_icon).setVisibility(View.VISIBLE);
        findViewById(R.id.book_chosen_remove_button).setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.book_chosen_download_borrow_image)).setColorFilter(getResources().getColor(R.color.ralmelin_not_that_light_grey));
        changeStatusText(getResources().getString(R.string.downloading_remove));
    }

    /**
     * Reverses setBookIsAvailableOffline: online wording, no badge, no remove button, an untinted
     * download icon and no status line.
     */
    private void setBookIsNOTAvailableOffline(){
        mAvailableOffline = false;
        if (mCurrentResource.getSource() == ERPublizonResource.Source.RALMELIN){
            ((TextView) findViewById(R.id.book_chosen_read_online_text_view)).setText(getResources().getString(R.string.book_chosen_read_online));
        }else{
            ((TextView) findViewById(R.id.book_chosen_read_online_text_view)).setText(getResources().getString(R.string.book_chosen_listen_online));
        }

        findViewById(R.id.book_chosen_image_offline_icon).setVisibility(View.INVISIBLE);
        findViewById(R.id.book_chosen_remove_button).setVisibility(View.INVISIBLE);
        ((ImageView) findViewById(R.id.book_chosen_download_borrow_image)).setColorFilter(null);
        hideStatusText();
    }

    /**
     * Always leaves the status line visible in dark grey, using the 600-weight font.
     */
    private void changeStatusText(String status){
        TextView statusText = ((TextView) findViewById(R.id.book_chosen_statusText));
        statusText.setTextColor(getResources().getColor(R.color.ralmelin_dark_grey));
        statusText.setText(status);
        statusText.setVisibility(View.VISIBLE);
        ((TextView)findViewById(R.id.book_chosen_statusText)).setTypeface(TextUtil.getOpenSans600());
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Written under getSimpleName() keys, which onCreate reads back when restoring. mLoan and
        // mReservation may be null here, since only one of them is normally set.
        super.onSaveInstanceState(outState);
        //We need state that fetches the loan if the shit hits the fan
        outState.putString(ISBNarg, mIsbn);
        outState.putParcelable(ERPublizonReservation.class.getSimpleName(), mReservation);
        outState.putParcelable(ERPublizonProduct.class.getSimpleName(), mProduct);
        outState.putParcelable(ERPublizonLoan.class.getSimpleName(), mLoan);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the same listener instance, so the download manager stops calling into this
        // activity once it is gone.
        EROfflineDownloadManager.getInstance(BookChosenActivity.this).removeObserver(mCurrentResource.getIsbn(), myDownloadListener);
    }

    // ======================================= BACK BUTTONS ================================================
    //When pressing the back button we need to animate here.
    @Override
    public void onBackPressed()
    {

        // Back only starts the slide-out. finish() runs when the animation ends, and repeated
        // presses during the animation are ignored.
        if (!closeAnimStarted) {
            startCloseAnimation();
        }
    }

    /**
     * When pressing outside the dialog-box.
     * @param event the touch event
     * @return (was event handled)?
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        // Once closing has started, every touch is swallowed so nothing else reacts.
        if (closeAnimStarted) return true;
        if (action == MotionEvent.ACTION_UP) {
            // The dialog's hit rectangle is compared with the release point. A tap released
            // outside the dialog closes it with the same slide-out used by back.
            Rect outRect = new Rect(0, 0, 0, 0);
            View dialog = findViewById(R.id.book_chosen_dialog);
            dialog.getHitRect(outRect);
            if (!outRect.contains((int)event.getX(), (int)event.getY())) {
                Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
                slideOut.setAnimationListener(new CloseAnimationListener());
                dialog.startAnimation(slideOut);
                closeAnimStarted = true;
                return true;
            }
        }

        // Touches inside the dialog and all non-release actions get the default handling.
        return super.onTouchEvent(event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including home/up, closes the screen at once without the slide-out
        // animation.
        finish();
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The user accepted downloading over mobile data. An audiobook still goes through the
        // metadata fetch and the size dialog, while an e-book starts downloading straight away.
        if (requestCode == REQUEST_CODE_DOWNLOAD_ON_MOBILE){
            if (resultCode == Activity.RESULT_OK) {
                if (mLoan.getSource().equals(ERPublizonResource.Source.NETLYDBOG))
                    downloadAudiobook();
                else
                    downloadBook();
            }

        }else if(requestCode == REQUEST_CODE_CAN_NOT_LOAN) {
            if (resultCode == Activity.RESULT_OK) {
                // OK on the cannot-loan dialog opens a search across everything and closes this
                // screen.
                SearchActivity.launchSearch(this, true); //true -> search all
                finish();
            }
        } else if(requestCode == REQUEST_CODE_DOWNLOAD_AUDIOBOOK){
            // OK on the audiobook size dialog starts the queued download.
            if (resultCode == Activity.RESULT_OK)
                downloadBook();
        }else if(requestCode == REQUEST_CODE_DELETE_LOCAL_DATA){
            if (resultCode == Activity.RESULT_OK) {
                // removeBook reports success as a boolean. On success the UI returns to online
                // mode and the loan is told its files are gone. On failure a toast is shown and
                // the UI is unchanged.
                if(EROfflineStorage.getInstance(this).removeBook(mProduct.getIsbn(), mProduct.getSource())){
                    setBookIsNOTAvailableOffline();
                    mLoan.deletedLocalFiles();
                }else{
                    ralmeLinApplication.toast("Could not delete!", Toast.LENGTH_LONG);
                }
            }
        } else if (requestCode == REQUEST_CODE_CANCEL_DOWNLOAD){
            if (resultCode == Activity.RESULT_OK) {
                // Cancels by ISBN and hides the spinner, percentage and remove button.
                EROfflineDownloadManager.getInstance(this).cancel(mLoan.getIsbn());
                hideLoading();
            }
        }else {
            // Request codes not handled above go to the default handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * The flag is set together with starting the animation, so onBackPressed and onTouchEvent
     * ignore input until finish().
     */
    private void startCloseAnimation() {
        Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
        slideOut.setAnimationListener(new CloseAnimationListener());
        View dialog = findViewById(R.id.book_chosen_dialog);
        dialog.startAnimation(slideOut);
        closeAnimStarted = true;
    }

    /**
     * Closes the activity when the slide-out ends. The other callbacks do nothing.
     */
    private class CloseAnimationListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
        }
        @Override
        public void onAnimationEnd(Animation animation) {
            finish();
        }
        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    // ======================================= PRESSING THE BUTTONS ================================================
    public void runReader(View view) {
        // runReader is only reachable for loans, because setupButtons hides this button for
        // reservations, so mLoan is set here. Reading needs a network connection unless the book
        // is stored offline.
        if(!mAvailableOffline && !NetworkHelper.isNetworkConnected(this)) {
            ralmeLinApplication.fancyToast(this, getString(R.string.network_offline_mode));
            return;
        }

        // Audiobooks are handed to runPlayer, which repeats the same connectivity check.
        if (mLoan.getSource().equals(ERPublizonResource.Source.NETLYDBOG)){
            runPlayer(view);
        }else {
            Intent intent = new Intent(this, ReaderActivity.class);
            // The reader gets the loan and product, with the sample flag false for a full loan.
            intent.putExtra("dk.melnetix.ralmelin.loan", mLoan);
            intent.putExtra("dk.melnetix.ralmelin.product", mProduct);
            intent.putExtra("dk.melnetix.ralmelin.sample", false);
            startActivity(intent);
        }
    }

    private void runPlayer(View view) {
        if(!mAvailableOffline && !NetworkHelper.isNetworkConnected(this)) {
            ralmeLinApplication.fancyToast(this, getString(R.string.network_offline_mode));
            return;
        }
        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("dk.melnetix.ralmelin.loan", mLoan);
        intent.putExtra("dk.melnetix.ralmelin.product", mProduct);
        intent.putExtra("dk.melnetix.ralmelin.sample", false);
        startActivity(intent);
    }

    public void runAbout(View view) {
        // Book details always need a network connection, even when the book itself is offline.
        if(!NetworkHelper.isNetworkConnected(this)){
            ralmeLinApplication.fancyToast(this, getString(R.string.network_offline_mode));
            return;
        }
        Intent intent = new Intent(this, AboutBookActivity.class);
        // The library id, as a string, is sent as the retail order.
        intent.putExtra("dk.melnetix.ralmelin.retailorder", String.valueOf(((ralmeLinApplication) getApplication()).getLibraryId()));
        intent.putExtra("dk.melnetix.ralmelin.isbn", mCurrentResource.getIsbn());
        intent.putExtra("dk.melnetix.ralmelin.client", mCurrentResource.getSource().toString());
        // Both the loan and the reservation are passed under toString() keys; one of them is
        // normally null.
        intent.putExtra(ERPublizonLoan.class.toString(), mLoan);
        intent.putExtra(ERPublizonReservation.class.toString(), mReservation);
        // Started for a result, so the details page can return a tab selection through
        // onActivityResult.
        startActivityForResult(intent, TopMenuFragment.REQUEST_CODE_TAB);
    }

    public void runDownload(View view) {
        //If loan
        if (mLoan != null) {
            // Taps are ignored while audiobook metadata is still being fetched.
            if(fetchingMetadata) return;

            // A book already stored offline has nothing to download, so the tap does nothing.
            if(EROfflineStorage.getInstance(getApplicationContext()).isPackageAvailableOffline(mLoan.getIsbn(), mLoan.getInternalOrderNumber()))
                return;

            // On a mobile connection the user is asked first. The answer returns under
            // REQUEST_CODE_DOWNLOAD_ON_MOBILE.
            if (NetworkHelper.isMobileConnected(getApplicationContext())){
                ERDialogActivity.launchDialog(this, getResources().getString(R.string.book_chosen_warning_title),
                        getResources().getString(R.string.book_chosen_warning_body),
                        getResources().getString(R.string.book_chosen_warning_button_no),
                        getResources().getString(R.string.book_chosen_warning_button_yes),
                        REQUEST_CODE_DOWNLOAD_ON_MOBILE);
            }else if(mLoan.getSource() == ERPublizonResource.Source.NETLYDBOG && !EROfflineDownloadManager.getInstance(BookChosenActivity.this).isInQueue(mLoan.getIsbn())){
                // On any other connection, an audiobook that is not already queued fetches its
                // metadata first. A book that is already queued matches neither branch, and the
                // tap does nothing.
                downloadAudiobook();
            }else if(!EROfflineDownloadManager.getInstance(BookChosenActivity.this).isInQueue(mLoan.getIsbn())){
                // An e-book that is not yet queued starts downloading directly.
                downloadBook();
            }

        //else if reservation
        } else {
            // A reservation is turned into a loan, identified by the reservation's ISBN and
            // source.
            ERPublizonDataSource.getInstance().createLoan(new ERPublizonCreateLoanResultListener() {
                @Override
                public void getResult() {
                    // Both caches are refreshed in the background without waiting. The caller
                    // receives RESULT_OK with the Profile tab index, and the screen closes.
                    reloadLoans();
                    reloadReservations();

                    Intent intent = new Intent();
                    intent.putExtra(TopMenuFragment.RESULT_CODE_TAB, TopMenuFragment.Tabs.Profile.ordinal());
                    setResult(RESULT_OK, intent);
                    finish();
                }

                @Override
                public void getError(int errorNumber, String errorText) {
                    // An empty or null error text cannot be matched against anything below, so
                    // only a generic toast with the number is shown.
                    if (errorText == null || errorText.isEmpty()) {
                        ralmeLinApplication.toast(errorNumber + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                        return;
                    }
                    // A logged-out session opens the login screen with a fade, and this screen
                    // stays open.
                    if (ERPublizonDataSource.getInstance().loggedOut(errorNumber)) {
                        Intent login = new Intent(BookChosenActivity.this, LogInActivity.class);
                        startActivity(login);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        return;
                    }
                    // Recognised network-failure messages, matched by substring against string
                    // resources, give a no-connection toast.
                    if (errorText.contains(getString(R.string.network_error_result_null)) || errorText.contains(getString(R.string.network_error_exception))) {
                        ralmeLinApplication.toast(R.string.network_error_no_connection, Toast.LENGTH_LONG);
                        return;
                    }
                    // These error numbers open the cannot-loan dialog with the server's text. Its
                    // OK leads to a search through REQUEST_CODE_CAN_NOT_LOAN, and the last
                    // argument tells the dialog whether the book is an audiobook.
                    if (errorNumber == 1120 || errorNumber == 1125 || errorNumber == 1126 || errorNumber == 1143) {
                        ERDialogActivity.launchDialog(BookChosenActivity.this,
                                getString(R.string.error_cannot_loan_title),
                                errorText + " (#" + errorNumber + ")",
                                null, //negative
                                getString(R.string.close).toUpperCase(),
                                errorNumber,
                                REQUEST_CODE_CAN_NOT_LOAN,
                                mProduct.getSource() == ERPublizonResource.Source.NETLYDBOG);

                        return;
                    }
                    // Account-related codes, read from integer resources, log the user out, show
                    // the data source's toast and close the screen.
                    if (errorNumber == getResources().getInteger(R.integer.error_code_invalid_username_or_password)
                            || errorNumber == getResources().getInteger(R.integer.error_code_user_temp_blocked)
                            || errorNumber == getResources().getInteger(R.integer.error_code_card_temp_blocked)
                            || errorNumber == getResources().getInteger(R.integer.error_code_no_library_access)){
                        ((ralmeLinApplication) getApplication()).logout();
                        ERPublizonDataSource.getInstance().makeErrorToast(errorNumber, errorText);
                        finish();
                        return;
                    }
                    // Any other error is logged and shown as a generic toast with its number.
                    Log.w(TAG, "Error " + errorNumber + " creating loan. Message: " + errorText);
                    ralmeLinApplication.toast(errorNumber + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                }
            }, mReservation.getIsbn(), mReservation.getSource());
        }
    }

    /**
     * After the refetch, mLoan is looked up again in the refreshed cache by the product's ISBN. It
     * becomes null if no loan exists for that ISBN.
     */
    private void reloadLoans() {
        ERPublizonDataSource.getInstance().fetchLoans(new ERPublizonFetchLoansResultListener() {
            @Override
            public void getResult(HashMap<String, ERPublizonLoan> loans, HashMap<String, ERPublizonLoan> subscriptionLoans) {
                // Reads from the data source's getAllLoans() rather than from the maps passed to
                // the callback.
                mLoan = ERPublizonDataSource.getInstance().getAllLoans().get(mProduct.getIsbn());
            }

            @Override
            public void getError(int errorNumber, String errorText) {
                Log.w(TAG, "Error " + errorNumber + " fetching loans: " + errorText);
                if (ERPublizonDataSource.getInstance().makeErrorToast(errorNumber, errorText) == null)
                    ralmeLinApplication.toast(errorNumber + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
            }
        });
    }

    /**
     * Refetches reservations. The returned map is not used here, and only errors are reported.
     */
    private void reloadReservations() {
        ERPublizonDataSource.getInstance().fetchReservations(
                new ERPublizonGetReservationsResultListener() {
                    @Override
                    public void getResult(Map<String, ERPublizonReservation> reservations) {
                    }

                    @Override
                    public void getError(int errorNumber, String errorText) {
                        Log.w(TAG, "Error reloading reservations: " + errorText);
                        if (ERPublizonDataSource.getInstance().makeErrorToast(errorNumber, errorText) == null)
                            ralmeLinApplication.toast(errorNumber + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                    }
                });
    }

    /**
     * Fetches the audiobook's metadata and asks the user to confirm the download size. The
     * download itself starts later, from onActivityResult.
     */
    private void downloadAudiobook(){
        if(!NetworkHelper.isNetworkConnected(this)){
            ralmeLinApplication.fancyToast(this, getString(R.string.network_offline_mode));
            return;
        }

        // The flag blocks further runDownload taps, and the spinner and greyed icon show that the
        // fetch is running.
        fetchingMetadata = true;
        Log.d(TAG, "Fetching metadata");
        showLoading("Henter metadata...");
        ((ImageView) findViewById(R.id.book_chosen_download_borrow_image)).setColorFilter(getResources().getColor(R.color.ralmelin_not_that_light_grey));

        // The metadata callbacks may run off the UI thread, which is why the view updates in them
        // go through runOnUiThread.
        EROfflineDownloadManager.getInstance(this).getAudiobookMetadata(mLoan, mProduct, new EROfflineDownloadManager.AudiobookMetadataListener() {
            @Override
            public void finished(EROfflineAudioPlaylist playlist) {
                recolorDownloadButton();

                // Estimated size is the playlist duration times the configured megabytes per
                // second. For example, 36000 s at a rate of 0.02 would be 720 MB, shown truncated
                // to an int.
                float mb = playlist.duration*ralmeLinConfiguration.getEbookMbPerSecond();
                // Uses external storage when present, otherwise internal. The free-space figure is
                // multiplied by 1024 and truncated for display as MB.
                int availableMb = (int)((FileManager.hasExternalStorage() ? FileManager.getAvailableExternalDiskspace() : FileManager.getAvailableInternalDiskspace()) * 1024.0);
                // The size dialog's answer returns under REQUEST_CODE_DOWNLOAD_AUDIOBOOK, and OK
                // there calls downloadBook.
                ERDialogActivity.launchDialog(BookChosenActivity.this, "DOWNLOAD BOG",
                        "Denne bog fylder ca. " + (int)mb + " MB\nDu har " + availableMb + " MB ledig plads på din enhed.\n" +
                                "\nDu kan bruge app'en mens der downloades." +
                                "\nHvis du lukker app'en, vil downloadet muligvis ikke blive udført korrekt. Det kan bevirke, at downloadet skal startes forfra.",
                        getResources().getString(R.string.book_chosen_warning_button_no),
                        getResources().getString(R.string.book_chosen_warning_button_yes),
                        REQUEST_CODE_DOWNLOAD_AUDIOBOOK);

            }

            @Override
            public void failed(String message) {
                // The UI is reset first. The toast then depends on whether the device is offline
                // at the moment of failure.
                recolorDownloadButton();
                Log.e(TAG, "Audio metadata download failed: " + message);
                runOnUiThread(() -> {
                    if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
                        ralmeLinApplication.toast(R.string.downloading_failed_offline, Toast.LENGTH_SHORT);
                    } else {
                        ralmeLinApplication.toast(R.string.downloading_failed, Toast.LENGTH_SHORT);
                    }
                });
            }

            // Restores the idle look on the UI thread and clears fetchingMetadata so runDownload
            // accepts taps again.
            private void recolorDownloadButton(){
                runOnUiThread(() -> {
                    hideLoading();
                    hideStatusText();
                    fetchingMetadata = false;
                    ((ImageView) findViewById(R.id.book_chosen_download_borrow_image)).setColorFilter(null);
                });
            }
        });
    }

    /**
     * The remove button has two meanings. A stored book asks whether to delete its local data; a
     * queued download asks whether to cancel. Otherwise the tap does nothing.
     */
    public void removeBook(View view){
        if(EROfflineStorage.getInstance(this).isPackageAvailableOffline(mLoan.getIsbn(), mLoan.getInternalOrderNumber())){
            ERDialogActivity.launchDialog(this, getResources().getString(R.string.book_chosen_delete_local_title),
                    getResources().getString(R.string.book_chosen_delete_local_body),
                    getResources().getString(R.string.no),
                    getResources().getString(R.string.yes),
                    REQUEST_CODE_DELETE_LOCAL_DATA);
        }else if(EROfflineDownloadManager.getInstance(this).isInQueue(mCurrentResource.getIsbn())){
            ERDialogActivity.launchDialog(this, getResources().getString(R.string.book_chosen_cancel_download_title),
                    getResources().getString(R.string.book_chosen_cancel_download_body),
                    getResources().getString(R.string.no),
                    getResources().getString(R.string.yes),
                    REQUEST_CODE_CANCEL_DOWNLOAD);
        }
    }

    /**
     * Needs a network connection. The loan is marked as started and the queued look is shown, then
     * the loan and product are queued with this activity's listener.
     */
    private void downloadBook(){
        if(!NetworkHelper.isNetworkConnected(this)){
            ralmeLinApplication.fancyToast(this, getString(R.string.network_offline_mode));
            return;
        }

        mLoan.downloadStarted(this);
        setBookIsDownloading();
        EROfflineDownloadManager.getInstance(this).queue(mLoan, mProduct, myDownloadListener);
}

    // ======================================= PRESSING THE BUTTONS ================================================
    public class MyOnTouchListener implements View.OnTouchListener {
        /**
         * The id of the button view this listener serves, used to pick which icon to darken or
         * restore.
         */
        private int id;
        /**
         * Each of the three buttons gets its own instance carrying its view id.
         */
        MyOnTouchListener(int id) {
            this.id=id;
        }
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Returning true on ACTION_DOWN is required to receive the matching ACTION_UP. Other
            // actions return false. ACTION_UP performs the click.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // On press, the matching icon is tinted black as pressed feedback.
                switch (id) {
                    case R.id.book_chosen_read_online:
                        ((ImageView) v.findViewById(R.id.book_chosen_read_online_image)).setColorFilter(getResources().getColor(R.color.ralmelin_black));
                        break;
                    case R.id.book_chosen_download_borrow:
                        ((ImageView) v.findViewById(R.id.book_chosen_download_borrow_image)).setColorFilter(getResources().getColor(R.color.ralmelin_black));
                        break;
                    case R.id.book_chosen_about_the_book:
                        ((ImageView) v.findViewById(R.id.book_chosen_about_the_book_image)).setColorFilter(getResources().getColor(R.color.ralmelin_black));
                        break;
                }
                // Returning true on ACTION_DOWN is what lets the matching ACTION_UP arrive.
                return true;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                switch (id) {
                    case R.id.book_chosen_read_online:
                        ((ImageView) v.findViewById(R.id.book_chosen_read_online_image)).setColorFilter(null);
                        break;
                    case R.id.book_chosen_download_borrow:
                        // mLoan is null for reservations, whose icon is always untinted. For a
                        // loan, an offline package keeps the grey tint that
                        // setBookIsAvailableOffline applied.
                        if(mLoan == null || !EROfflineStorage.getInstance(getApplicationContext()).isPackageAvailableOffline(mLoan.getIsbn(), mLoan.getInternalOrderNumber())) //We do not want to uncolor this yet
                            ((ImageView) v.findViewById(R.id.book_chosen_download_borrow_image)).setColorFilter(null);
                        break;
                    case R.id.book_chosen_about_the_book:
                        ((ImageView) v.findViewById(R.id.book_chosen_about_the_book_image)).setColorFilter(null);
                        break;
                }
                // The touch is consumed here, so the click (android:onClick) is run from here.
                v.performClick();
                // The release is consumed here after the click has been performed.
                return true;
            }else {
                // Moves and any other actions are not handled here.
                return false;
            }
        }
    }

    /**
     * Turns download callbacks into UI updates. It remembers the last percent and audiobook part
     * so repeated callbacks do not redraw, and mDownloading switches the status from queued to
     * downloading on the first real progress.
     */
    private class MyDownloadListener implements EROfflineDownloader.EROfflineDownloaderListener{
        private boolean mDownloading = false;
        private int mOldProgress = -1;
        /**
         * -2 differs from -1, the part value used for non-audiobooks according to the check in
         * progress, so the first progress call always records the current part.
         */
        private int mOldPart = -2;

        @Override
        public void finished(String message) {
            mDownloading = false;
            mOldProgress = -1; // So we don't loose the old precent the first time. -1 is never used.
            mOldPart = -2; // So we don't loose the old precent the first time. -2 is never useds
            hideLoading();
            // The order matters: hideLoading hides the remove button, and
            // setBookIsAvailableOffline shows it again with the offline look.
            setBookIsAvailableOffline();
        }

        @Override
        public void failed(String errorMessage) {
            // Any failure, including a cancel, returns the UI to online mode on the UI thread.
            BookChosenActivity.this.runOnUiThread(()->{
                hideLoading();
                setBookIsNOTAvailableOffline();
            });

            // The "CANCELLED" message, compared ignoring case, skips the failure toast, so a
            // cancel the user asked for stays silent.
            if(!errorMessage.equalsIgnoreCase("CANCELLED"))
                BookChosenActivity.this.runOnUiThread(() -> {
                    if(!NetworkHelper.isNetworkConnected(getApplicationContext()))
                        ralmeLinApplication.toast(getResources().getString(R.string.downloading_failed_offline), Toast.LENGTH_SHORT);
                    else
                        ralmeLinApplication.toast(getResources().getString(R.string.downloading_failed), Toast.LENGTH_SHORT);
                });
        }

        @Override
        public void progress(int percent) {
            // Repeated reports of the same percent are dropped, so the views update only when the
            // value changes.
            if(percent == mOldProgress)
                return;
            mOldProgress = percent;

            percentIndi.setText(percent + "%");

            // The first progress after queueing replaces the queued status with the downloading
            // status.
            if(!mDownloading) {
                mDownloading = true;
                showLoading(getResources().getString(R.string.downloading_downloading));
            }

            EROfflineDownloader downloader = EROfflineDownloadManager.getInstance(getApplicationContext()).getActiveDownloader();
            // The status text is rewritten only when the active downloader moves to a different
            // audiobook part.
            if(downloader != null && mOldPart != downloader.getAudiobookpart()){ //The active part has changed.
                mOldPart = downloader.getAudiobookpart();


                if(downloader.getAudiobookpart() != -1){ //If this is a audiobook, we want to have a word describing how long we have gotten.
                    // Parts are counted from zero, so part index 0 of 3 reads "Henter del 1 af
                    // 3...".
                    String text = "Henter del " + (1+downloader.getAudiobookpart()) + " af "+ downloader.getNumOfAudiobookparts() + "...";
                    changeStatusText(text);
                }
            }
        }
    }
}
