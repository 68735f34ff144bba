package dk.ralmelin.views.AboutBook;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonAddToReadLaterListResultListener;
import dk.ralmelin.data.Delegates.ERPublizonCreateLoanResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchLoansResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchReadingListItemResultListener;
import dk.ralmelin.data.Delegates.ERPublizonGetLinkForFacebookResultListener;
import dk.ralmelin.data.Delegates.ERPublizonGetProductLoanStatusResultListener;
import dk.ralmelin.data.Delegates.ERPublizonGetReservationsResultListener;
import dk.ralmelin.data.Delegates.ERPublizonRemoveFromReadLaterListResultListener;
import dk.ralmelin.data.Delegates.ERPublizonSimpleResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonLoan;
import dk.ralmelin.data.ObjectModel.ERPublizonProduct;
import dk.ralmelin.data.ObjectModel.ERPublizonProductLoanStatus;
import dk.ralmelin.data.ObjectModel.ERPublizonReadLaterListItem;
import dk.ralmelin.data.ObjectModel.ERPublizonReservation;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.data.OfflineMode.EROfflineStorage;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.views.ERDialogActivity;
import dk.ralmelin.views.LoginDialog.LogInActivity;
import dk.ralmelin.views.PlayerActivity;
import dk.ralmelin.views.ReaderActivity;
import dk.ralmelin.views.SearchPage.SearchActivity;
import dk.ralmelin.views.TopMenu.TopMenuFragment;
import dk.ralmelin.views.UserSettings.User;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;
import dk.melnetix.lib.utils.ImageUrlUtils;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

/**
 * This fragment shows a product's cover with open or borrow, reserve, remember and share actions.
 * mProduct and mLoan come from the arguments. mLoanStatus is cached after the first fetch.
 */
public class CoverFragment extends Fragment {

    private static final String TAG = CoverFragment.class.toString();
    /**
     * The two dialog request codes and the login code 4212 must all differ, because
     * onActivityResult dispatches on them. Any other code goes to super.
     */
    private static final int CAN_NOT_LOAN_DIALOG_REQUEST_CODE = 452;
    private static final int LOAN_DIALOG_REQUEST_CODE = 451;

    private static final String ARG_LOAN = "loan";
    private static final String ARG_PRODUCT = "product";

    private TextView mStatusTextView;
    private TextView mLoanTextView;
    private ERPublizonProductLoanStatus mLoanStatus = null;
    private ERPublizonLoan mLoan;
    private ERPublizonProduct mProduct;
    private ImageView mLoanImageView;
    private int mInactiveColour;

    public CoverFragment() { }

    /**
     * The loan may be null. runOpen then asks to borrow instead of opening the book.
     */
    public static CoverFragment newInstance(ERPublizonProduct product, @Nullable ERPublizonLoan loan) {
        CoverFragment fragment = new CoverFragment();

        Bundle args = new Bundle();
        args.putParcelable(ARG_LOAN, loan);
        args.putParcelable(ARG_PRODUCT, product);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * First every action is reset to inactive grey with a no-op listener. This replaces any
     * listener from an earlier pass, because refetchReservations runs setup again on the same
     * view. After the reset, the actions are enabled according to login state.
     */
    private void setup(final View rootview) {
        TextView openText = (TextView) rootview.findViewById(R.id.about_book_open_text);
        ImageView openIcon = (ImageView) rootview.findViewById(R.id.about_book_open_icon);

        TextView rememberText = (TextView) rootview.findViewById(R.id.about_book_remember_text);
        ImageView rememberIcon = (ImageView) rootview.findViewById(R.id.about_book_remember_icon);

        TextView statusTextView = (TextView) rootview.findViewById(R.id.about_book_status_textview);

        int iconDefaultColour = getResources().getColor(R.color.ralmelin_just_lighter_than_medium_grey);
        openIcon.setColorFilter(iconDefaultColour);
        rememberText.setTextColor(iconDefaultColour);
        rememberIcon.setColorFilter(iconDefaultColour);
        openIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {}
        });
        rememberIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {}
        });

        openText.setText("");

        // A null user name is treated as logged out. Only sharing and a login prompt are offered
        // then.
        String userName = ((ralmeLinApplication)getActivity().getApplication()).getUserName();

        if (userName != null) {

            rememberIcon.setColorFilter(null);
            rememberText.setTextColor(getResources().getColor(R.color.ralmelin_black));
            rememberIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    runRememberToggle(rootview);
                }
            });
            statusTextView.setVisibility(View.INVISIBLE);

            setupButtons(rootview);

            setRememberState(rootview);
        }
        else {
            setupFacebookButton(rootview);
            statusTextView.setText(R.string.cover_fragment_status_text_log_in);

            statusTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // 4212 is the login request code handled in onActivityResult
                    startActivityForResult(new Intent(getActivity(), LogInActivity.class), 4212);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        }
    }

    /**
     * Precedence is a cached reservation for this ISBN first, then the cached loan status, then a
     * network fetch. Both text fields and the icon are held in members so the asynchronous
     * handleLoanStatus can update them.
     */
    private void setupLoggedInLicense(final View view) {
        mStatusTextView = (TextView) view.findViewById(R.id.about_book_status_textview);
        mLoanTextView = (TextView) view.findViewById(R.id.about_book_open_text);
        mLoanImageView = (ImageView) view.findViewById(R.id.about_book_open_icon);

        mStatusTextView.setText("");

        ERPublizonReservation loanReservation = ERPublizonDataSource.getInstance().getReservations().get(mProduct.getIsbn());

        if (loanReservation != null) {
            // Only reservation status 2 offers borrowing, through runOpen. Every other status
            // offers removing the reservation instead.
            if (loanReservation.getStatus() == 2) {
                mStatusTextView.setTextColor(getResources().getColor(R.color.availability_green));
                mStatusTextView.setText("Lån inden " + loanReservation.getExpirationString());
                mStatusTextView.setVisibility(View.VISIBLE);
                mLoanTextView.setText(getString(R.string.about_book_borrow));
                mLoanImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        runOpen(view);
                    }
                });
            } else {
                mStatusTextView.setText(loanReservation.getExpectedRedeemDateString());
                mStatusTextView.setTextColor(getResources().getColor(R.color.availability_yellow));
                mStatusTextView.setVisibility(View.VISIBLE);
                mLoanTextView.setText(R.string.cover_fragment_loan_text_remove_reservation);
                mLoanImageView.setColorFilter(null);
                mLoanImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        deleteReservation(v);
                    }
                });
            }

        } else if (mLoanStatus == null) {

            // The status is fetched at most once per fragment. Later passes through
            // setupLoggedInLicense, such as after a reservation refetch, reuse the cached
            // mLoanStatus without another request.
            ERPublizonDataSource.getInstance().getProductLoanStatus(new ERPublizonGetProductLoanStatusResultListener() {
                @Override
                public void getResult(final ERPublizonProductLoanStatus result) {
                    mLoanStatus = result;
                    handleLoanStatus(view);
                }

                @Override
                public void getError(int errorCode, final String errorMessage) {
                    // This handler reports anything itself only when makeErrorToast returns null.
                    if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMessage) == null) {
                        // Network failures are recognised by substrings in the message and stay
                        // silent here. So does a result that arrives after the fragment has lost
                        // its activity.
                        if (getActivity() != null && !errorMessage.contains(getString(R.string.network_error_exception)) && !errorMessage.contains(getString(R.string.network_error_result_null))) {
                            ralmeLinApplication app = (ralmeLinApplication) getActivity().getApplication();
                            // On a no-session error while a user name is still stored, the session
                            // is verified and the whole method runs again on success. If
                            // verification fails, nothing is shown.
                            if (errorCode == getResources().getInteger(R.integer.error_code_no_session) && app.getUserName() != null) {
                                app.verifySession(new ERPublizonSimpleResultListener() {
                                    @Override
                                    public void success() {
                                        setupLoggedInLicense(view);
                                    }

                                    @Override
                                    public void error(int i, String s) {

                                    }
                                });
                            } else {
                                Log.w(TAG, "Error " + errorCode + " getting product loan status: " + errorMessage);
                                ralmeLinApplication.toast(R.string.error_unexpected, Toast.LENGTH_SHORT);
                            }
                        }

                    }

                }
            }, mProduct.getIsbn(), mProduct.getSource());

        }
        else {
            handleLoanStatus(view);
        }
    }

    /**
     * Callbacks may arrive after the fragment is detached, hence the activity check. Statuses 2
     * and 3 leave the open button as setup left it: grey with a no-op listener.
     */
    private void handleLoanStatus(View view) {
        if (getActivity() == null || mLoanStatus == null) { return; }

        int loanStatus = mLoanStatus.getLoanstatus();

        switch (loanStatus) {

            case 4:
                mLoanTextView.setText(getString(R.string.about_book_borrow));
                mLoanImageView.setColorFilter(null);
                mLoanImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        runOpen(view);
                    }
                });
                mStatusTextView.setText("");
                break;

            // This keeps the current label and status text. The label is empty when coming from
            // setup.
            case 1:
                mLoanImageView.setColorFilter(null);
                mLoanImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // runOpen never reads its view argument, so passing the clicked view here
                        // instead of the root view behaves the same.
                        runOpen(v);
                    }
                });
                break;

            case 5:
                mLoanTextView.setText(R.string.cover_fragment_loan_text_reserve);
                mLoanImageView.setColorFilter(null);
                mLoanImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        reserveBook(view);
                    }
                });
                mStatusTextView.setText(R.string.cover_fragment_status_text_unavailable_reservable);
                mStatusTextView.setVisibility(View.VISIBLE);
                break;

            case 0:
                mLoanImageView.setColorFilter(mInactiveColour);
                mLoanTextView.setText("");
                mStatusTextView.setText(R.string.cover_fragment_status_text_not_available);
                mStatusTextView.setVisibility(View.VISIBLE);
                mLoanImageView.setOnClickListener(null);
                break;

            case 2:
            case 3:
                // Nothing to update for these statuses
                break;

            default:
                Log.e(TAG, "unhandled ProductLoanStatus");
                break;
        }
    }


    /**
     * A loan for this ISBN in the data source's cached all-loans map means read or listen.
     * Otherwise availability is worked out by setupLoggedInLicense. The share button is set up in
     * both cases.
     */
    private void setupButtons(View view) {
        // check if book has been loaned
        ImageView openIcon = (ImageView) view.findViewById(R.id.about_book_open_icon);
        TextView openText = (TextView) view.findViewById(R.id.about_book_open_text);

        if (ERPublizonDataSource.getInstance().getAllLoans().containsKey(mProduct.getIsbn())) {

            openIcon.setColorFilter(null);
            openIcon.setScaleType(ImageView.ScaleType.CENTER);
            openIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    runOpen(view);
                }
            });
            // A loan the arguments lacked, e.g. one that came with a log-in, is taken from the map,
            // so runOpen opens it. Offline availability only chooses the label.
            if (mLoan == null) {
                mLoan = ERPublizonDataSource.getInstance().getAllLoans().get(mProduct.getIsbn());
            }
            boolean offlineAvailable = EROfflineStorage.getInstance(getContext()).isPackageAvailableOffline(mLoan.getIsbn(), mLoan.getInternalOrderNumber());
            // RALMELIN is treated as ebook. Every other source gets the audio icon and labels.
            if (mProduct.getSource() == ERPublizonResource.Source.RALMELIN) {
                openIcon.setImageResource(R.drawable.about_book_ebook_read);
                openText.setText(getString(offlineAvailable ? R.string.about_book_read_offline : R.string.about_book_read_online));
            }
            else {
                openIcon.setImageResource(R.drawable.about_book_audio_listen);
                openText.setText(getString(offlineAvailable ? R.string.about_book_listen_offline : R.string.about_book_listen_online));
            }

        }
        else {
            setupLoggedInLicense(view);
        }

        setupFacebookButton(view);
    }

    /**
     * The button stays tinted and has no listener until the share link arrives. After an error it
     * stays that way.
     */
    private void setupFacebookButton(View view) {
        final ImageView facebookButton = (ImageView) view.findViewById(R.id.about_book_facebookImage);
        facebookButton.setColorFilter(getResources().getColor(R.color.semi_transparent_white));
        ERPublizonDataSource.getInstance().getLinkForFacebook(new ERPublizonGetLinkForFacebookResultListener() {
            @Override
            public void getResult(final String facebookLink) {
                facebookButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        ShareLinkContent content = new ShareLinkContent.Builder()
                                .setContentTitle(mProduct.getTitle())
                                .setContentDescription(mProduct.getAuthor())
                                .setImageUrl(Uri.parse(mProduct.getCover()))
                                .setContentUrl(Uri.parse(facebookLink))
                                .build();
                        // The dialog is bound to the fragment so its result is delivered here.
                        ShareDialog shareDialog = new ShareDialog(CoverFragment.this);
                        if (shareDialog.canShow(content)) {
                            shareDialog.show(content);
                        } else {
                            Log.d(TAG, "Error showing share dialog.");
                        }
                    }
                });
                facebookButton.setColorFilter(null);
            }

            @Override
            public void getError(int errorCode, String errorMessage) {
                Log.d(TAG, "Error " + errorCode + " getting link for facebook: " + errorMessage);
            }
        }, mProduct.getIsbn(), mProduct.getSource());
    }

    /**
     * The sample path needs mProduct but no loan. Ebook samples start without a network check,
     * while audio samples require a connection.
     */
    public void runTry(final View view) {
        if (mProduct == null)
        {
            ralmeLinApplication.toast(R.string.about_book_product_not_loaded_yet, Toast.LENGTH_LONG);
        }
        else if (mProduct.getSource() == ERPublizonResource.Source.RALMELIN) {
            Intent intent = new Intent(getActivity(), ReaderActivity.class);
            intent.putExtra("dk.melnetix.ralmelin.isbn", mProduct.getIsbn());
            // A sample has no retailer order, so an empty string is passed.
            intent.putExtra("dk.melnetix.ralmelin.retailorder", "");
            intent.putExtra("dk.melnetix.ralmelin.sample", true);
            intent.putExtra("dk.melnetix.ralmelin.product", mProduct);
            startActivity(intent);
        }
        else {
            if (NetworkHelper.isNetworkConnected(getActivity())) {
                Intent intent = new Intent(getActivity(), PlayerActivity.class);
                intent.putExtra("dk.melnetix.ralmelin.product", mProduct);
                intent.putExtra("dk.melnetix.ralmelin.sample", true);
                startActivity(intent);
            }
            else {
                ralmeLinApplication.fancyToast(getActivity(), getString(R.string.network_offline_mode));
            }
        }
    }


    /**
     * mLoan decides between opening the book and asking to borrow it. The confirmation comes back
     * through onActivityResult with LOAN_DIALOG_REQUEST_CODE, and only RESULT_OK creates the loan.
     */
    public void runOpen(final View view) {

        if (mProduct == null) {
            ralmeLinApplication.toast(R.string.about_book_product_not_loaded_yet, Toast.LENGTH_LONG);
            return;
        }

        if (getActivity() == null) {
            Log.e(TAG, "Get activity returned null");
            return;
        }

        if (mLoan != null) { // The book is loaned, show the book

            Intent intent;
            if (mProduct.getSource() == ERPublizonResource.Source.RALMELIN) {
                intent = new Intent(getActivity(), ReaderActivity.class);
                intent.putExtra("dk.melnetix.ralmelin.isbn", mProduct.getIsbn());
                intent.putExtra("dk.melnetix.ralmelin.retailorder", mLoan.getRetailerOrderNumber());
                intent.putExtra("dk.melnetix.ralmelin.sample", false);
                intent.putExtra("dk.melnetix.ralmelin.product", mProduct);
                intent.putExtra("dk.melnetix.ralmelin.loan", mLoan);
            }
            else {
                intent = new Intent(getActivity(), PlayerActivity.class);
                intent.putExtra("dk.melnetix.ralmelin.loan", mLoan);
                intent.putExtra("dk.melnetix.ralmelin.product", mProduct);
                intent.putExtra("dk.melnetix.ralmelin.sample", false);
            }
            startActivity(intent);
        }
        else { // Loan the book
            ERDialogActivity.launchDialog(this, getString(R.string.about_book_borrow_confirmation_title), getString(R.string.about_book_borrow_confirmation_body), getString(R.string.about_book_borrow_confirmation_negative), getString(R.string.about_book_borrow_confirmation_positive), LOAN_DIALOG_REQUEST_CODE);
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == LOAN_DIALOG_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                createLoan();
            }
        } else if (requestCode == CAN_NOT_LOAN_DIALOG_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                if (getActivity() != null) {
                    // Take the user to the search page.
                    SearchActivity.launchSearch(getActivity(), true);
                }
            }
        } else if (requestCode == 4212) {
            if (resultCode == Activity.RESULT_OK) {
                View view = getView();
                if (view != null) {
                    // Only the buttons are rebuilt after login. The remember button keeps the
                    // state setup gave it before login.
                    setupButtons(view);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * onCreateView calls mProduct.getCover() without a null check, so newInstance must always be
     * given a product.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mLoan = getArguments().getParcelable(ARG_LOAN);
            mProduct = getArguments().getParcelable(ARG_PRODUCT);
        }
        mInactiveColour = getResources().getColor(R.color.ralmelin_just_lighter_than_medium_grey);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_cover, container, false);

        final ImageView bookCover = (ImageView) view.findViewById(R.id.about_book_cover);

        // Prepare book cover image
        int coverWidth = getResources().getDimensionPixelSize(R.dimen.about_book_cover_width);
        int coverHeight = getResources().getDimensionPixelSize(R.dimen.about_book_cover_height);

        // Only Picasso's cache is tried first, because of NetworkPolicy.OFFLINE. On a miss,
        // onError loads the same URL from the network with a source-specific placeholder.
        if (mProduct.getCover() != null) {
            try {
                final String imageUrl = ImageUrlUtils.getResizedImageUrl(mProduct.getCover(), coverWidth, coverHeight, "crop", getActivity());
                Picasso.with(getActivity())
                        .load(imageUrl)
                        .networkPolicy(NetworkPolicy.OFFLINE)
                        .into(bookCover, new Callback() {
                            @Override
                            public void onSuccess() {
                            }

                            @Override
                            public void onError() {
                                Picasso.with(getActivity()).load(imageUrl).placeholder(mProduct.getSource() == ERPublizonResource.Source.RALMELIN ? R.drawable.no_book_cover_ralmelin : R.drawable.no_book_cover_netlyd).into(bookCover);
                            }
                        });
            } catch (MalformedURLException e) {
                Log.e(TAG, e.getMessage());
                // An unusable cover URL falls back to the local placeholder, cropped to the cover
                // size.
                Picasso.with(getActivity()).load(mProduct.getSource() == ERPublizonResource.Source.RALMELIN ? R.drawable.no_book_cover_ralmelin : R.drawable.no_book_cover_netlyd).resize(coverWidth, coverHeight).centerCrop().into(bookCover);
            }
        } else {
            Picasso.with(getActivity()).load(mProduct.getSource() == ERPublizonResource.Source.RALMELIN ? R.drawable.no_book_cover_ralmelin : R.drawable.no_book_cover_netlyd).resize(coverWidth, coverHeight).centerCrop().into(bookCover);
        }

        // Restore the loan only when the arguments carried none, using the same key
        // onSaveInstanceState writes. This must run before setup, because setupButtons and runOpen
        // read mLoan. A loan picked up later by refetchLoans would otherwise be lost on
        // re-creation.
        if (mLoan == null && savedInstanceState != null) {
            mLoan = savedInstanceState.getParcelable(ERPublizonLoan.class.getSimpleName());
        }

        setup(view);
        return view;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a non-null loan is saved. On restore, a missing key means no loan.
        if (mLoan != null) {
            outState.putParcelable(ERPublizonLoan.class.getSimpleName(), mLoan);
        }
    }

    /**
     * The progress bar is used only when the view exists, so every callback checks it for null.
     */
    private void createLoan() {
        final ProgressBar progressBar;

        if (getView() != null) {
            progressBar = (ProgressBar) getView().findViewById(R.id.about_book_loan_button_progress_bar);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar = null;
        }

        ERPublizonDataSource.getInstance().createLoan(new ERPublizonCreateLoanResultListener() {
            @Override
            public void getResult() {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                // Loans are refetched before the host finishes. Its callback updates mLoan and
                // rebuilds the buttons only if the view still exists.
                refetchLoans();
                Intent resultIntent = new Intent();
                // The receiver gets the ordinal of the Profile tab. Reordering
                // TopMenuFragment.Tabs changes which tab this selects.
                resultIntent.putExtra("resultCodeTab", TopMenuFragment.Tabs.Profile.ordinal());
                // A result after the user has left the screen has no host to finish.
                if (getActivity() == null) { return; }
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
            }

            @Override
            public void getError(final int errorCode, final String errorResponseBodyString) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }

                // Every branch below uses getActivity() without checking it again.
                if (getActivity() == null) { return; }

                // A logged-out error is checked first, so it wins over the specific codes below.
                if (ERPublizonDataSource.getInstance().loggedOut(errorCode)) {
                    startActivity(new Intent(getActivity(), LogInActivity.class));
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                } else if (errorCode == 1120
                        || errorCode == 1125
                        || errorCode == 1126
                        || errorCode == 1143) {
                    // A positive result from this dialog sends the user to search, as handled in
                    // onActivityResult. The server message is shown with its code appended, for
                    // example "message (#1120)".
                    ERDialogActivity.launchDialog(CoverFragment.this, getString(R.string.error_cannot_loan_title).toUpperCase(),
                            errorResponseBodyString + " (#" + errorCode + ")", null, getString(R.string.close).toUpperCase(), errorCode, CAN_NOT_LOAN_DIALOG_REQUEST_CODE, mProduct.getSource() == ERPublizonResource.Source.NETLYDBOG);
                } else if (errorCode == getResources().getInteger(R.integer.error_code_invalid_username_or_password)
                        || errorCode == getResources().getInteger(R.integer.error_code_user_temp_blocked)
                        || errorCode == getResources().getInteger(R.integer.error_code_card_temp_blocked)
                        || errorCode == getResources().getInteger(R.integer.error_code_no_library_access)) {
                    ((ralmeLinApplication) getActivity().getApplication()).logout();
                    // The user is logged out before the toast, and the host is closed afterwards.
                    ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorResponseBodyString);
                    getActivity().finish();
                } else if (errorResponseBodyString != null && !errorResponseBodyString.isEmpty()) {
                    // Messages containing the network error markers get the no-connection toast.
                    // Any other message is logged and shown as "code - unexpected error".
                    if (!errorResponseBodyString.contains(getString(R.string.network_error_result_null)) && !errorResponseBodyString.contains(getString(R.string.network_error_exception))) {
                        Log.w(TAG, "Error " + errorCode + " creating loan. Message: " + errorResponseBodyString);
                        ralmeLinApplication.toast(String.valueOf(errorCode) + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                    } else {
                        ralmeLinApplication.toast(R.string.network_error_no_connection, Toast.LENGTH_LONG);
                    }
                } else {
                    Log.w(TAG, "Error " + errorCode + " creating loan. No message.");
                    ralmeLinApplication.toast(String.valueOf(errorCode) + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                }
            }
        }, mProduct.getIsbn(), mProduct.getSource());
    }

    /**
     * mLoan becomes null when the refreshed map lacks this ISBN.
     */
    private void refetchLoans() {
        ERPublizonDataSource.getInstance().fetchLoans(new ERPublizonFetchLoansResultListener() {
            @Override
            public void getResult(HashMap<String, ERPublizonLoan> loans, HashMap<String, ERPublizonLoan> ebooklibraryLoans) {
                mLoan = ERPublizonDataSource.getInstance().getAllLoans().get(mProduct.getIsbn());
                if (getView() != null) {// if the fragment is visible.
                    setupButtons(getView());
                }
            }

            @Override
            public void getError(final int errorCode, final String errorMessage) {
                Log.w(TAG, "Error fetching loans: " + errorMessage);
                if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMessage) == null) {
                    if (getActivity() != null) {
                        ralmeLinApplication.toast(String.valueOf(errorCode) + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                    }
                }

            }
        });
    }

    /**
     * Success runs the whole setup again so the reservation state is re-evaluated from the
     * refreshed data.
     */
    private void refetchReservations(final ProgressBar progressBar) {
        ERPublizonDataSource.getInstance().fetchReservations(new ERPublizonGetReservationsResultListener() {
            @Override
            public void getResult(Map<String, ERPublizonReservation> reservations) {
                progressBar.setVisibility(View.INVISIBLE);
                if (getView() != null) {// if the fragment is visible.
                    setup(getView());
                }
            }

            @Override
            public void getError(final int errorCode, final String errorMessage) {
                Log.w(TAG, "Error refetching reservations: " + errorMessage);
                if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMessage) == null) {
                    if (getActivity() != null) {
                        ralmeLinApplication.toast(String.valueOf(errorCode) + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                    }
                }
            }
        });
    }

    /**
     * The progress bar is shown before validation and hidden again on every early exit.
     */
    private void reserveBook(final View view) {

        if (mProduct == null) {
            ralmeLinApplication.toast(R.string.about_book_product_not_loaded_yet, Toast.LENGTH_SHORT);
            return;
        }

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.about_book_loan_button_progress_bar);
        progressBar.setVisibility(View.VISIBLE);

        User user = ((ralmeLinApplication)getActivity().getApplication()).getCurrentUser();
        // A user needs either a non-empty mail or a phone. A phone value of -1 counts as no phone.
        if (user == null || ((user.getMail() == null || user.getMail().isEmpty()) && user.getPhone() == -1)) {
            ralmeLinApplication.fancyToast(getActivity(), getString(R.string.user_settings_missing));
            progressBar.setVisibility(View.INVISIBLE);
            return;
        }

        // On success, reservations are refetched and the host finishes with the Profile tab
        // selected, the same way createLoan does.
        ERPublizonDataSource.getInstance().addReservation(new ERPublizonSimpleResultListener() {
            @Override
            public void success() {
                refetchReservations(progressBar);
                Intent resultIntent = new Intent();
                resultIntent.putExtra("resultCodeTab", TopMenuFragment.Tabs.Profile.ordinal());
                if (getActivity() == null) { return; }
                getActivity().setResult(Activity.RESULT_OK, resultIntent);
                getActivity().finish();
            }

            @Override
            public void error(int errorCode, String errorMessage) {
                progressBar.setVisibility(View.INVISIBLE);
                if (getActivity() != null) {
                    // fancyToast needs an activity, so a plain toast is used as the fallback.
                    ralmeLinApplication.fancyToast(getActivity(), "Reservationen fejlede.\n" + errorCode + ": " + errorMessage);
                } else {
                    ralmeLinApplication.toast("Reservationen fejlede.\n" + errorCode + ": " + errorMessage, Toast.LENGTH_SHORT);
                }
            }
        }, mProduct.getIsbn(), user.getMail(), user.getPhone(), mProduct.getSource().toString());
    }

    /**
     * The view is the tapped icon. It is made unclickable while the request runs and made
     * clickable again on every outcome.
     */
    private void deleteReservation(final View view) {

        final ProgressBar progressBar;

        if (getView() != null) {
            progressBar = (ProgressBar) getView().findViewById(R.id.about_book_loan_button_progress_bar);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar = null;
        }

        view.setClickable(false);

        ERPublizonDataSource.getInstance().deleteReservation(new ERPublizonSimpleResultListener() {
            @Override
            public void success() {
                // Reservations are fetched here and then once more inside refetchReservations,
                // which also reruns setup.
                ERPublizonDataSource.getInstance().fetchReservations(new ERPublizonGetReservationsResultListener() {
                    @Override
                    public void getResult(Map<String, ERPublizonReservation> reservations) {
                        if (getView() != null) { // if the fragment is visible.
                            refetchReservations(progressBar);
                        }
                        view.setClickable(true);
                    }
                    @Override
                    public void getError(final int errorCode, final String errorMessage) {
                        Log.w(TAG, "Error fetching reservations: " + errorMessage);
                        if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMessage) == null) {
                            if (getActivity() != null) {
                                ralmeLinApplication.toast(String.valueOf(errorCode) + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                            }
                        }
                        if (progressBar != null) {
                            progressBar.setVisibility(View.INVISIBLE);
                        }
                        view.setClickable(true);
                    }
                });
            }

            @Override
            public void error(int errorCode, String errorMessage) {
                ralmeLinApplication.toast(String.valueOf(errorCode) + " - " + errorMessage, Toast.LENGTH_LONG);
                if (progressBar != null) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                view.setClickable(true);
            }
        }, mProduct.getIsbn(), mProduct.getSource().toString());
    }

    /**
     * The remember state comes from the cached reading list, keyed by ISBN.
     */
    private void setRememberState(final View view) {
        setRememberState(view, ERPublizonDataSource.getInstance().getReadingList().containsKey(mProduct.getIsbn()));
    }

    /**
     * This makes the view clickable again after runRememberToggle disabled it. The icon and text
     * show the action the next tap performs: forget when the book is listed, remember when it is
     * not.
     */
    private void setRememberState(final View view, final boolean rememberState) {
        view.setClickable(true);

        ImageView rememberButton = (ImageView) view.findViewById(R.id.about_book_remember_icon);
        rememberButton.setImageResource(rememberState ? R.drawable.about_book_forget : R.drawable.about_book_remember);

        TextView rememberText = (TextView) view.findViewById(R.id.about_book_remember_text);
        rememberText.setText(rememberState ? R.string.about_book_forget : R.string.about_book_remember);
    }

    /**
     * The view here is the root view from setup. It stays unclickable until setRememberState runs.
     * The cached reading list decides whether to add or remove.
     */
    public void runRememberToggle(final View view) {
        if (mProduct == null) {
            ralmeLinApplication.toast(R.string.about_book_product_not_loaded_yet, Toast.LENGTH_LONG);
            return;
        }

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.about_book_remember_button_progress_bar);
        progressBar.setVisibility(View.VISIBLE);
        view.setClickable(false);

        if (!ERPublizonDataSource.getInstance().getReadingList().containsKey(mProduct.getIsbn())) {
            ERPublizonDataSource.getInstance().addToReadLaterList(new ERPublizonAddToReadLaterListResultListener() {
                @Override
                public void getResult() {
                    reloadReadingList(view, progressBar, true);
                }

                @Override
                public void getError(int errorCode, String errorMessage) {
                    progressBar.setVisibility(View.INVISIBLE);
                    if (ERPublizonDataSource.getInstance().loggedOut(errorCode) && getActivity() != null) {
                        startActivity(new Intent(getActivity(), LogInActivity.class));
                        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    } else if (getActivity() != null && (errorMessage.contains(getString(R.string.network_error_result_null)) || errorMessage.contains(getString(R.string.network_error_exception)))) {
                        ralmeLinApplication.toast(R.string.network_error_no_connection, Toast.LENGTH_LONG);
                    } else if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMessage) == null) {
                        if (getActivity() != null) {
                            Log.w(TAG, errorMessage);
                            ralmeLinApplication.toast(String.valueOf(errorCode) + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                        }
                    }
                }
            }, mProduct.getIsbn(), mProduct.getSource());
        } else {
            ERPublizonDataSource.getInstance().removeFromReadLaterList(
                    new ERPublizonRemoveFromReadLaterListResultListener() {
                        @Override
                        public void getResult() {
                            reloadReadingList(view, progressBar, false);
                        }

                        @Override
                        public void getError(final int errorCode, final String errorMessage) {
                            Log.w(TAG, "Error removing book from read later list: " + errorMessage);
                            progressBar.setVisibility(View.INVISIBLE);
                            if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMessage) == null) {
                                if (getActivity() != null) {
                                    ralmeLinApplication.toast(String.valueOf(errorCode) + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                                }
                            }
                        }
                    }, mProduct.getIsbn(), mProduct.getSource());
        }
    }

    /**
     * The UI is set from the rememberState argument rather than from the fetched items.
     */
    private void reloadReadingList(final View view, final ProgressBar progressBar, final boolean rememberState) {
        ERPublizonDataSource.getInstance().fetchReadingList(new ERPublizonFetchReadingListItemResultListener() {
            @Override
            public void getResult(HashMap<String, ERPublizonReadLaterListItem> items) {
                progressBar.setVisibility(View.INVISIBLE);
                setRememberState(view, rememberState);
            }

            @Override
            public void getError(final int errorCode, final String errorMessage) {
                Log.w(TAG, "Error reloading reading list: " + errorMessage);
                if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, errorMessage) == null) {
                    if (getActivity() != null) {
                        ralmeLinApplication.toast(String.valueOf(errorCode) + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                    }
                }
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

}
