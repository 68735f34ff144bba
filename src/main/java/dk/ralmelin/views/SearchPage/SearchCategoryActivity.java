/*
 * Shows a popup list of search categories, one radio button per ERPublizonQuery passed in the
 * starting intent, and returns the tapped button's index to the caller under CATEGORY_RESULT with
 * RESULT_OK. A tap on the activity outside the list closes it with RESULT_CANCELED. Any menu item,
 * such as the home/up arrow, closes it without setting a result. In landscape the list and its
 * pointer triangle are shifted horizontally by the position the caller passes.
 */
package dk.ralmelin.views.SearchPage;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import dk.ralmelin.R;
import dk.ralmelin.data.ObjectModel.ERPublizonQuery;

import java.util.List;

public class SearchCategoryActivity extends Activity
{
    public static final String ARG_POSITION = "xOffset";
    public static final String ARG_SELECTION = "currentSelection";
    /**
     * The key is the class's toString() value, so the caller must put the query list under this
     * same constant rather than a literal string.
     */
    public static final String ARG_QUERIES = ERPublizonQuery.class.toString();
    public static final String CATEGORY_RESULT = "categoryIndex";
    
    private static final String TAG = SearchCategoryActivity.class.toString();
    
    private float mOffset = -1;
    private List<ERPublizonQuery> mQueries;
    private int mCurrentSelection = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        
        // getParcelableArrayList returns null when the key is absent; populateCategories then adds
        // no buttons.
        mQueries = getIntent().getExtras().getParcelableArrayList(ARG_QUERIES);
        // Falls back to 100 when the caller passes no position. The dimension is then added, so a
        // position of 40 with a dimension of 16 px gives 56.
        mOffset = getIntent().getFloatExtra(ARG_POSITION, 100);
        mOffset += this.getResources().getDimension(R.dimen.search_category_offset);
        mCurrentSelection = getIntent().getIntExtra(ARG_SELECTION, 0);
        
        setContentView(R.layout.activity_search_category);

        // In landscape the popup is placed under the button that opened it
        if (!this.getResources().getBoolean(R.bool.portrait))
        {
            this.findViewById(R.id.search_category_activity).setX(mOffset);
            // The triangle uses the same base offset plus its own dimension, so it stays lined up
            // under the list.
            this.findViewById(R.id.search_category_activity_triangle)
                .setX(mOffset + getResources().getDimension(R.dimen.search_category_triangle_offset));
        }
        
        populateCategories();

        if (this.getActionBar() != null)
            this.getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // No setResult is called here, so the caller receives the activity's default result,
        // RESULT_CANCELED.
        finish();
        
        return true;
    }

    private void populateCategories()
    {
        if (mQueries == null)
            return;
        
        RadioGroup group = (RadioGroup)this.findViewById(R.id.search_category_activity);
        
        for (int i = 0; i < mQueries.size(); i++)
        {
            RadioButton button = new RadioButton(this);
            // Each button reuses the group's own layout params object instead of creating new
            // params.
            button.setLayoutParams(group.getLayoutParams());
            button.setText(mQueries.get(i).getTitle());
            button.setTextColor(getResources().getColor(R.color.ralmelin_dark_grey));
            button.setBackgroundColor(getResources().getColor(R.color.transparent));
            button.setButtonDrawable(R.drawable.apptheme_btn_radio_holo_light);
            button.setGravity(Gravity.CENTER_VERTICAL);
            // The button id is the index of its query
            button.setId(i);
            // runRadioButton reads the id back as the index, so ids and list positions must stay
            // in step.
            button.setOnClickListener(SearchCategoryActivity.this::runRadioButton);
            
            // If the passed selection is outside 0..size-1, no button starts checked.
            if (i == mCurrentSelection)
                button.setChecked(true);
            
            group.addView(button);
        }
    }
    
    private void runRadioButton(View view)
    {
        // The id is the position in mQueries; the caller maps it back into the list it supplied.
        mCurrentSelection = view.getId();
        Intent data = new Intent();
        data.putExtra(CATEGORY_RESULT, mCurrentSelection);
        setResult(RESULT_OK, data);
        finish();
    }
    
    // A tap outside the category list closes the popup without a selection
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Only the release is tested, so the popup closes when the finger lifts, not when it first
        // touches down.
        if (event.getAction() == MotionEvent.ACTION_UP)
        {
            Rect bounds = new Rect(0, 0, 0, 0);
            this.findViewById(R.id.search_category_activity).getHitRect(bounds);
            
            // The event coordinates are truncated to int and checked against the list's hit
            // rectangle, which getHitRect gives in its parent's coordinates.
            if (!bounds.contains((int)event.getX(), (int)event.getY()))
            {
                Intent result = new Intent();
                setResult(RESULT_CANCELED, result);
                finish();
                return true;
            }
        }
    
        return super.onTouchEvent(event);
    }
}
