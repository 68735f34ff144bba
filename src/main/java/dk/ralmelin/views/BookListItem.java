package dk.ralmelin.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.ralmelin.R;
import dk.ralmelin.data.ObjectModel.ERPublizonResource;
import dk.ralmelin.helper.TextUtil;

/**
 * One book in a horizontal BookList: the cover with its overlays, and the title and author below
 * it. The resources fill it in ERPublizonResource.populate.
 * <p>
 * The RecyclerView reuses items for other books, so every setter sets its whole part of the view,
 * hiding what an earlier book may have shown there.
 */
public class BookListItem extends FrameLayout {

    private final ImageView mCoverImageView;
    private final TextView mTitleView;
    private final TextView mAuthorView;
    private final TextView mSourceView;
    private final TextView mExpirationView;
    private final TextView mOfflineView;
    private final View mProgressOverlay;
    private final ProgressBar mProgressBar;
    private final TextView mProgressText;
    private final View mAvailabilityView;
    private final TextView mRemoveButton;

    public BookListItem(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.book_list_item, this, true);

        mCoverImageView = (ImageView) findViewById(R.id.book_list_item_cover);
        mTitleView = (TextView) findViewById(R.id.book_list_item_title);
        mTitleView.setTypeface(TextUtil.getOxygen700());
        mAuthorView = (TextView) findViewById(R.id.book_list_item_author);
        mAuthorView.setTypeface(TextUtil.getOxygenRegular());
        mSourceView = (TextView) findViewById(R.id.book_list_item_source);
        mExpirationView = (TextView) findViewById(R.id.book_list_item_expiration);
        mOfflineView = (TextView) findViewById(R.id.book_list_item_offline);
        mProgressOverlay = findViewById(R.id.book_list_item_progress_overlay);
        mProgressBar = (ProgressBar) findViewById(R.id.book_list_item_progress_bar);
        mProgressText = (TextView) findViewById(R.id.book_list_item_progress_text);
        mAvailabilityView = findViewById(R.id.book_list_item_availability);
        mRemoveButton = (TextView) findViewById(R.id.book_list_item_remove_button);

        GradientDrawable removeBackground = new GradientDrawable();
        removeBackground.setShape(GradientDrawable.OVAL);
        removeBackground.setColor(getResources().getColor(R.color.book_list_item_remove_button_background));
        mRemoveButton.setBackground(removeBackground);
    }

    /**
     * The cover, sized book_list_thumbnail_width x book_list_thumbnail_height. Never null.
     */
    public ImageView getCoverImageView() {
        return mCoverImageView;
    }

    public void setTitle(String title) {
        mTitleView.setText(title);
        mCoverImageView.setContentDescription(title);
    }

    public void setAuthor(String author) {
        mAuthorView.setText(author);
    }

    /**
     * Sets the source label (e-book or audio book). It is shown only after
     * setDisplaySourceOverlay(true).
     */
    public void setSource(ERPublizonResource.Source source) {
        if (source == ERPublizonResource.Source.NETLYDBOG) {
            mSourceView.setText(R.string.book_list_item_source_netlydbog);
        } else if (source == ERPublizonResource.Source.RALMELIN) {
            mSourceView.setText(R.string.book_list_item_source_ralmelin);
        } else {
            mSourceView.setText(null);
        }
    }

    public void setDisplaySourceOverlay(boolean display) {
        mSourceView.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows a small round remove button over the cover's corner. A null listener hides it again.
     */
    public void enableRemoveButton(View.OnClickListener listener) {
        mRemoveButton.setOnClickListener(listener);
        mRemoveButton.setVisibility(listener != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows text (such as the last day of a loan) in a strip across the bottom of the cover.
     */
    public void enableExpirationOverlay(String text) {
        mExpirationView.setText(text);
        mExpirationView.setVisibility(View.VISIBLE);
    }

    public void disableExpirationOverlay() {
        mExpirationView.setText(null);
        mExpirationView.setVisibility(View.GONE);
    }

    /**
     * Marks the book as downloaded for offline use.
     */
    public void displayOfflineOverlay(boolean display) {
        mOfflineView.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    /**
     * Covers the cover with a download progress bar. Until the first setProgressPercentage the bar
     * is indeterminate, so a reused item shows no percentage of an earlier download.
     */
    public void displayProgressOverlay() {
        mProgressBar.setIndeterminate(true);
        mProgressText.setText(null);
        mProgressOverlay.setVisibility(View.VISIBLE);
    }

    public void hideProgressOverlay() {
        mProgressOverlay.setVisibility(View.GONE);
        mProgressBar.setIndeterminate(true);
        mProgressText.setText(null);
    }

    /**
     * Updates the progress bar to percent (0-100). It does not show the overlay by itself.
     */
    public void setProgressPercentage(int percent) {
        int clamped = Math.max(0, Math.min(100, percent));
        mProgressBar.setIndeterminate(false);
        mProgressBar.setProgress(clamped);
        mProgressText.setText(clamped + " %");
    }

    /**
     * Shows a small dot in the cover's corner: green for AVAILABLE, a green ring for SUBSCRIPTION,
     * yellow for UNAVAILABLE, and nothing for UNKNOWN (or null).
     */
    public void enableAvailability(ERPublizonResource.Availability availability, Activity activity) {
        if (availability == null || availability == ERPublizonResource.Availability.UNKNOWN) {
            mAvailabilityView.setVisibility(View.GONE);
            mAvailabilityView.setBackground(null);
            mAvailabilityView.setContentDescription(null);
            return;
        }

        int green = activity.getResources().getColor(R.color.availability_green);
        int yellow = activity.getResources().getColor(R.color.availability_yellow);
        int border = activity.getResources().getColor(R.color.book_list_item_availability_border);
        int strokeWidth = activity.getResources().getDimensionPixelSize(R.dimen.book_list_item_availability_stroke);

        GradientDrawable mark = new GradientDrawable();
        mark.setShape(GradientDrawable.OVAL);
        int description;
        switch (availability) {
            case AVAILABLE:
                mark.setColor(green);
                mark.setStroke(strokeWidth, border);
                description = R.string.book_list_item_availability_available;
                break;
            case SUBSCRIPTION:
                mark.setColor(border);
                mark.setStroke(strokeWidth, green);
                description = R.string.book_list_item_availability_subscription;
                break;
            case UNAVAILABLE:
            default:
                mark.setColor(yellow);
                mark.setStroke(strokeWidth, border);
                description = R.string.book_list_item_availability_unavailable;
                break;
        }
        mAvailabilityView.setBackground(mark);
        mAvailabilityView.setContentDescription(activity.getString(description));
        mAvailabilityView.setVisibility(View.VISIBLE);
    }
}
