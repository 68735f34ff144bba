/*
 * Adapts review strings to list rows inflated from the review_list_item layout. The List
 * constructor converts its values to an array, so both forms reach ArrayAdapter the same way.
 */
package dk.ralmelin.views.AboutBook;

import android.content.Context;
import android.widget.ArrayAdapter;

import dk.ralmelin.R;

import java.util.List;

public class ReviewListAdapter extends ArrayAdapter<String> {
    private final Context mContext = null;
    private final String[] mValues = null;

    public ReviewListAdapter(Context context, List<String> values) {
        super(context, R.layout.review_list_item, values.toArray(new String[values.size()]));
    }

    public ReviewListAdapter(Context context, String[] values) {
        super(context, R.layout.review_list_item, values);

    }
}
