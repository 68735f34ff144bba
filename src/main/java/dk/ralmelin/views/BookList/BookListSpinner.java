package dk.ralmelin.views.BookList;

import android.app.Activity;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import dk.ralmelin.R;

/**
 * The last item of a BookList while more books can be fetched: a progress spinner in a slot the
 * size of a book cover. BookListAdapter asks for more books when it binds this item.
 */
public class BookListSpinner extends FrameLayout {

    public BookListSpinner(Activity activity) {
        super(activity);

        int width = activity.getResources().getDimensionPixelSize(R.dimen.book_list_thumbnail_width);
        int height = activity.getResources().getDimensionPixelSize(R.dimen.book_list_thumbnail_height);
        int margin = activity.getResources().getDimensionPixelSize(R.dimen.book_list_thumbnail_margin);
        // Same footprint as a BookListItem's cover with its margins.
        setMinimumWidth(width + 2 * margin);
        setMinimumHeight(height + 2 * margin);

        ProgressBar progressBar = new ProgressBar(activity);
        progressBar.setIndeterminate(true);
        progressBar.setContentDescription(activity.getString(R.string.book_list_spinner_loading));
        addView(progressBar, new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }
}
