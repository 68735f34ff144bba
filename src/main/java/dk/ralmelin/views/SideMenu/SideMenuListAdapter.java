/*
 * Turns the SideMenuListItem array into drawer rows, each showing the item's label string and
 * icon. ArrayAdapter takes its row count from the array given to the constructor, and getView
 * reads that same array by position.
 */
package dk.ralmelin.views.SideMenu;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import dk.ralmelin.R;

public class SideMenuListAdapter extends ArrayAdapter<SideMenuListItem> {

    private final Context mContext;
    /**
     * The same array the superclass holds, so the index into it matches the row position.
     */
    private SideMenuListItem[] mContent;

    public SideMenuListAdapter(Context context, SideMenuListItem[] content)
    {
        super(context, R.layout.side_menu_list_item, R.id.side_menu_list_item, content);
        mContext = context;
        mContent = content;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is ignored, so rows are never
        // reused.
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.side_menu_list_item, parent, false);
        TextView textView = (TextView) rowView.findViewById(R.id.side_menu_text);
        ImageView imageView = (ImageView) rowView.findViewById(R.id.side_menu_icon);
        textView.setText(mContent[position].getText());

        imageView.setImageResource(mContent[position].getImageResource());

        return rowView;
    }
}
