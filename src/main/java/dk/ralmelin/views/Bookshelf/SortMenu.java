/*
 * A full-screen overlay activity that lists sort orders as table rows, checks the row matching the
 * sort it was given, and returns the sort string of the row the user taps. Each row has a
 * checkmark and a text view: selectView shows the checkmark and sets the bold Oxygen700 typeface,
 * and deselectView hides it and sets Oxygen300. mSelectedId records the checked row, so
 * registerClick can clear it before checking the tapped row and finishing with RESULT_OK. Back, a
 * tap outside the menu or an options item closes it without a sort.
 */
package dk.ralmelin.views.Bookshelf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import dk.ralmelin.R;
import dk.ralmelin.helper.TextUtil;

public class SortMenu extends Activity {

    private static final String TAG = SortMenu.class.toString();
    public static final String ARG_SELECTION = "selection";

    public static final String ARG_X_POS = "xPos";
    public static final String ARG_Y_POS = "yPos";
    /**
     * The caller passes this code to startActivityForResult and checks for it in onActivityResult.
     */
    public static final int REQUEST_CODE_SORT = 10282;
    /**
     * Result extra holding the chosen sort string; an empty string for the no-order row.
     */
    public static final String RESULT_SORT = "resultSort";
    /**
     * Starts at the no-order row so that the first deselectView call gets one of the known row
     * ids.
     */
    private int mSelectedId = R.id.sort_menu_no_order_tablerow;
    private float mXOffset;
    private float mYOffset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        setContentView(R.layout.activity_sort_menu);

        // Outside portrait, place the menu next to the sort button
        if (!getResources().getBoolean(R.bool.portrait)) {
            // If the caller sent no coordinates, 100 is used for each, before the dimension
            // offsets are added.
            mXOffset = getIntent().getFloatExtra(ARG_X_POS, 100f);
            mYOffset = getIntent().getFloatExtra(ARG_Y_POS, 100f);
            findViewById(R.id.sort_menu).setX(mXOffset + getResources().getDimensionPixelSize(R.dimen.sort_menu_x_offset));
            findViewById(R.id.sort_menu).setY(mYOffset + getResources().getDimensionPixelSize(R.dimen.sort_menu_y_offset));
        }

        // Clears the no-order row, because mSelectedId still holds its id at this point.
        deselectView(mSelectedId);

        String selection = getIntent().getStringExtra(ARG_SELECTION);
        // A null selection or the no-sort string checks the no-order row. A string that matches
        // none of the six sorts checks no row, and mSelectedId stays at the no-order row.
        if(selection != null && !selection.equals(getString(R.string.sort_no_sort))) {
            if (selection.equals(getString(R.string.sort_author_ascending))) {
                selectView(findViewById(R.id.sort_menu_authorAsc_tablerow));
            } else if (selection.equals(getString(R.string.sort_author_descending))) {
                selectView(findViewById(R.id.sort_menu_authorDesc_tablerow));
            } else if (selection.equals(getString(R.string.sort_date_ascending))) {
                selectView(findViewById(R.id.sort_menu_dateAsc_tablerow));
            } else if (selection.equals(getString(R.string.sort_date_descending))) {
                selectView(findViewById(R.id.sort_menu_dateDesc_tablerow));
            } else if (selection.equals(getString(R.string.sort_title_ascending))) {
                selectView(findViewById(R.id.sort_menu_titleAsc_tablerow));
            } else if (selection.equals(getString(R.string.sort_title_descending))) {
                selectView(findViewById(R.id.sort_menu_titleDesc_tablerow));
            }
        } else {
            selectView(findViewById(R.id.sort_menu_no_order_tablerow));
        }

        // Up navigation goes to onOptionsItemSelected, which closes the menu without setting a
        // result.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Takes one of the seven row ids, hides that row's checkmark and sets its text to the light
     * typeface; any other id only logs an error.
     */
    private void deselectView(int id) {
        View selectedView = findViewById(id);
        switch (id) {
            case R.id.sort_menu_authorAsc_tablerow :
                selectedView.findViewById(R.id.sort_menu_authorAsc_checkmark).setVisibility(View.INVISIBLE);
                ((TextView) selectedView.findViewById(R.id.sort_menu_authorAsc_textview)).setTypeface(TextUtil.getOxygen300());
                break;
            case R.id.sort_menu_authorDesc_tablerow :
                selectedView.findViewById(R.id.sort_menu_authorDesc_checkmark).setVisibility(View.INVISIBLE);
                ((TextView) selectedView.findViewById(R.id.sort_menu_authorDesc_textview)).setTypeface(TextUtil.getOxygen300());
                break;
            case R.id.sort_menu_dateAsc_tablerow :
                selectedView.findViewById(R.id.sort_menu_dateAsc_checkmark).setVisibility(View.INVISIBLE);
                ((TextView) selectedView.findViewById(R.id.sort_menu_dateAsc_textview)).setTypeface(TextUtil.getOxygen300());
                break;
            case R.id.sort_menu_dateDesc_tablerow :
                selectedView.findViewById(R.id.sort_menu_dateDesc_checkmark).setVisibility(View.INVISIBLE);
                ((TextView) selectedView.findViewById(R.id.sort_menu_dateDesc_textview)).setTypeface(TextUtil.getOxygen300());
                break;
            case R.id.sort_menu_no_order_tablerow :
                selectedView.findViewById(R.id.sort_menu_no_order_checkmark).setVisibility(View.INVISIBLE);
                ((TextView) selectedView.findViewById(R.id.sort_menu_no_order_textview)).setTypeface(TextUtil.getOxygen300());
                break;
            case R.id.sort_menu_titleAsc_tablerow :
                selectedView.findViewById(R.id.sort_menu_titleAsc_checkmark).setVisibility(View.INVISIBLE);
                ((TextView) selectedView.findViewById(R.id.sort_menu_titleAsc_textview)).setTypeface(TextUtil.getOxygen300());
                break;
            case R.id.sort_menu_titleDesc_tablerow :
                selectedView.findViewById(R.id.sort_menu_titleDesc_checkmark).setVisibility(View.INVISIBLE);
                ((TextView) selectedView.findViewById(R.id.sort_menu_titleDesc_textview)).setTypeface(TextUtil.getOxygen300());
                break;
            default :
                Log.e(TAG, "Should not happen!");
                break;
        }
    }

    /**
     * Records the row id before the switch, so mSelectedId changes even for a view that is not a
     * sort row. The return value is the sort string sent back to the caller.
     */
    private String selectView(View selectedView) {
        mSelectedId = selectedView.getId();
        switch (mSelectedId) {
            case R.id.sort_menu_authorAsc_tablerow :
                selectedView.findViewById(R.id.sort_menu_authorAsc_checkmark).setVisibility(View.VISIBLE);
                ((TextView) selectedView.findViewById(R.id.sort_menu_authorAsc_textview)).setTypeface(TextUtil.getOxygen700());
                return getString(R.string.sort_author_ascending);
            case R.id.sort_menu_authorDesc_tablerow :
                selectedView.findViewById(R.id.sort_menu_authorDesc_checkmark).setVisibility(View.VISIBLE);
                ((TextView) selectedView.findViewById(R.id.sort_menu_authorDesc_textview)).setTypeface(TextUtil.getOxygen700());
                return getString(R.string.sort_author_descending);
            case R.id.sort_menu_dateAsc_tablerow :
                selectedView.findViewById(R.id.sort_menu_dateAsc_checkmark).setVisibility(View.VISIBLE);
                ((TextView) selectedView.findViewById(R.id.sort_menu_dateAsc_textview)).setTypeface(TextUtil.getOxygen700());
                return getString(R.string.sort_date_ascending);
            case R.id.sort_menu_dateDesc_tablerow :
                selectedView.findViewById(R.id.sort_menu_dateDesc_checkmark).setVisibility(View.VISIBLE);
                ((TextView) selectedView.findViewById(R.id.sort_menu_dateDesc_textview)).setTypeface(TextUtil.getOxygen700());
                return getString(R.string.sort_date_descending);
            case R.id.sort_menu_no_order_tablerow :
                selectedView.findViewById(R.id.sort_menu_no_order_checkmark).setVisibility(View.VISIBLE);
                ((TextView) selectedView.findViewById(R.id.sort_menu_no_order_textview)).setTypeface(TextUtil.getOxygen700());
                // Returns an empty string here, not the sort_no_sort resource string that onCreate
                // compares against.
                return "";
            case R.id.sort_menu_titleAsc_tablerow :
                selectedView.findViewById(R.id.sort_menu_titleAsc_checkmark).setVisibility(View.VISIBLE);
                ((TextView) selectedView.findViewById(R.id.sort_menu_titleAsc_textview)).setTypeface(TextUtil.getOxygen700());
                return getString(R.string.sort_title_ascending);
            case R.id.sort_menu_titleDesc_tablerow :
                selectedView.findViewById(R.id.sort_menu_titleDesc_checkmark).setVisibility(View.VISIBLE);
                ((TextView) selectedView.findViewById(R.id.sort_menu_titleDesc_textview)).setTypeface(TextUtil.getOxygen700());
                return getString(R.string.sort_title_descending);
            default :
                Log.w(TAG, "Should not happen!");
                return "";
        }
    }

    @Override
    public void onBackPressed() {
        finishCancel();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_UP) {

            // getHitRect fills the rectangle with the menu's bounds in its parent's coordinates.
            Rect sortMenuRect = new Rect(0, 0, 0, 0);
            findViewById(R.id.sort_menu).getHitRect(sortMenuRect);

            // Only a touch released outside the menu closes it; a touch released inside falls
            // through to the default handling.
            if (!sortMenuRect.contains((int) event.getX(), (int) event.getY())) {
                finishCancel();
                return true;
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The result is never set here, so the caller gets Activity's default RESULT_CANCELED, and
        // no fade transition is applied as it is in finishCancel.
        finish();
        return true;
    }

    private void finishCancel() {
        // An empty intent with RESULT_CANCELED, which the fragment ignores.
        setResult(Activity.RESULT_CANCELED, new Intent());
        finish();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void registerClick(View v) {
        // The old row must be cleared before selectView overwrites mSelectedId. For example, with
        // author ascending checked, tapping the title descending row hides the author checkmark,
        // checks title descending and returns the title descending sort string.
        deselectView(mSelectedId);
        String selection = selectView(v);
        finishSuccess(selection);
    }

    private void finishSuccess(String selection) {
        Intent intent = new Intent();
        intent.putExtra(RESULT_SORT, selection);
        setResult(RESULT_OK, intent);
        finish();
        // Called after finish so that the closing animation is a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
