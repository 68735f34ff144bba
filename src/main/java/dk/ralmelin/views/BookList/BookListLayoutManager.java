/*
 * A horizontal LinearLayoutManager that sizes the RecyclerView from dimension resources instead of
 * measuring its children. The width is the item count times the thumbnail width, plus two margins,
 * minus two times the remove margin. The height is the list height resource. In each direction,
 * EXACTLY keeps the given size, AT_MOST uses the computed size when it is not larger than the
 * limit, and UNSPECIFIED uses the computed size.
 */
package dk.ralmelin.views.BookList;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import dk.ralmelin.R;

/**
 * Class that manage where to put children of a RecyclerView. Measures the list from the book item size.
 */
public class BookListLayoutManager
        extends LinearLayoutManager {
    private int mBookListItemHeight;
    private int mBookListItemWidth;
    private int mBookListItemRemoveMargin;
    private int mBookListItemMargin;

    public BookListLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);

        mBookListItemHeight = context.getResources().getDimensionPixelSize(R.dimen.book_list_height);
        mBookListItemWidth = context.getResources()
                                    .getDimensionPixelSize(R.dimen.book_list_thumbnail_width);
        mBookListItemMargin = context.getResources().getDimensionPixelSize(R.dimen.book_list_thumbnail_margin);
        // Stored negated, so it shrinks the width of each item in calcBookListWidth.
        mBookListItemRemoveMargin = -context.getResources()
                                            .getDimensionPixelSize(R.dimen.book_list_item_remove_margin);
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler,
                          RecyclerView.State state,
                          int widthSpec,
                          int heightSpec) {
        int wMode = View.MeasureSpec.getMode(widthSpec);
        int hMode = View.MeasureSpec.getMode(heightSpec);
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);

        switch (wMode) {
            case View.MeasureSpec.EXACTLY:
                // keep the exact width
                break;
            case View.MeasureSpec.AT_MOST:
                // Example: thumbnail 100, margin 8 and remove margin 4 give 100 + 16 - 8 = 108 per
                // item. With 5 items that is 540, so an AT_MOST limit of 400 keeps 400.
                int newWidth = calcBookListWidth(state);
                if (newWidth <= width) {
                    width = newWidth;
                }
                break;
            case View.MeasureSpec.UNSPECIFIED:
                width = calcBookListWidth(state);
                break;
            default:
                width = 0;
                break;
        }

        switch (hMode) {
            case View.MeasureSpec.EXACTLY:
                // keep the exact height
                break;
            case View.MeasureSpec.AT_MOST:
                int newHeight = calcBookListHeight();
                if (newHeight <= height) {
                    height = newHeight;
                }
                break;
            case View.MeasureSpec.UNSPECIFIED:
                height = calcBookListHeight();
                break;
            default:
                height = 0;
                break;
        }

        setMeasuredDimension(width, height);
    }

    private int calcBookListWidth(RecyclerView.State state) {
        // The state's item count includes the spinner cell when the adapter shows one.
        return state.getItemCount() * (mBookListItemWidth + 2 * mBookListItemMargin + 2 * mBookListItemRemoveMargin);
    }

    /**
     * Does not depend on the item count; every row has the same height.
     */
    private int calcBookListHeight() {
        return mBookListItemHeight;
    }
}
