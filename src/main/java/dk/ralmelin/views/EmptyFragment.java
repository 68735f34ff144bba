/*
 * Shows a single message line in a fragment, with an optional font size. One of the two factory
 * methods packs the text, and the size if given, into the argument bundle. onCreate reads them
 * back into fields, and onCreateView applies them to the inflated text view.
 */
package dk.ralmelin.views;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import dk.ralmelin.R;
import dk.ralmelin.helper.TextUtil;

public class EmptyFragment extends Fragment {

    private static final String ERROR_TEXT = "errorText";
    private static final String ERROR_SIZE = "errorSize";

    private String mErrorText;
    /**
     * Stays 0 when no size was passed, because Bundle.getInt falls back to 0 for a missing key,
     * and 0 means keep the layout's size.
     */
    private int mFontSize;

    public static EmptyFragment newInstance(String errorText) {
        EmptyFragment fragment = new EmptyFragment();
        Bundle args = new Bundle();
        args.putString(ERROR_TEXT, errorText);
        fragment.setArguments(args);
        return fragment;
    }

    public static EmptyFragment newInstance(String errorText, int errorSize) {
        EmptyFragment fragment = new EmptyFragment();
        Bundle args = new Bundle();
        args.putString(ERROR_TEXT, errorText);
        args.putInt(ERROR_SIZE, errorSize);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mErrorText = getArguments().getString(ERROR_TEXT);
            // With the one-argument factory, ERROR_SIZE is absent, so this reads 0.
            mFontSize = getArguments().getInt(ERROR_SIZE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_empty, container, false);

        TextView errorText = (TextView) view.findViewById(R.id.empty_error_text);
        errorText.setTypeface(TextUtil.getOxygenRegular());
        errorText.setText(mErrorText);
        // setTextSize(float) reads the value as scaled pixels (sp), so 18 gives 18sp.
        if (mFontSize != 0) errorText.setTextSize(mFontSize);

        return view;
    }

}
