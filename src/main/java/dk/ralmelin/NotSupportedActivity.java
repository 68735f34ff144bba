/*
 * Displays a message received on launch, with one action that opens a URL received alongside it
 * and one that closes the screen. onCreate locks the orientation from a resource flag and reads
 * both strings from the saved state, or else from the intent extras. onSaveInstanceState writes
 * them back under the same keys so a recreated activity restores them.
 */
package dk.ralmelin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;

public class NotSupportedActivity extends Activity {
    /**
     * Key for the URL in both the launch extras and the saved state; updateClick opens whatever
     * value is stored under it.
     */
    public static final String ANDROID_URL = "androidUrl";
    public static final String SUPPORTED_MESSAGE = "supportedMessage";

    private String mAndroidUrl;
    private String mSupportedMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_not_supported);

        ImageView image = (ImageView) findViewById(R.id.not_supported_title);
        // The portrait resource flag decides both the locked orientation and the title image
        // scale: 0.72 shrinks the image in portrait and 1.2 enlarges it in landscape.
        if(getResources().getBoolean(R.bool.portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            image.setScaleX(0.72f);
            image.setScaleY(0.72f);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            image.setScaleX(1.2f);
            image.setScaleY(1.2f);
        }
        final InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(image.getWindowToken(), 0);

        // A non-null saved state means the activity is being recreated, so the values written by
        // onSaveInstanceState are used instead of the original intent extras.
        Bundle extras = savedInstanceState;
        if(savedInstanceState == null) {
            extras = getIntent().getExtras();
        }
        mAndroidUrl = extras.getString(ANDROID_URL);
        mSupportedMessage = extras.getString(SUPPORTED_MESSAGE);

        TextView text = (TextView) findViewById(R.id.not_supported_text);
        text.setText(mSupportedMessage);
        if(getActionBar() != null)
            getActionBar().setDisplayHomeAsUpEnabled(false);
    }

    public void updateClick(View v) {
        // ACTION_VIEW lets the system pick an app able to open the stored URL.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mAndroidUrl));
        startActivity(intent);
    }

    /**
     * The public method with a single View parameter matches the signature Android requires for
     * click handlers named in a layout.
     */
    public void continueClick(View v) {
        finish();
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ANDROID_URL, mAndroidUrl);
        outState.putString(SUPPORTED_MESSAGE, mSupportedMessage);

    }
}
