/*
 * Offers a hidden screen where a code is typed in. When the code matches a fixed string,
 * BetaActivity is opened. The screen closes in every case, and cancel just closes it.
 */
package dk.ralmelin.views.SideMenu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import dk.ralmelin.R;

public class BackstageActivity extends Activity {

    @SuppressWarnings("unused")
    private static final String TAG = BackstageActivity.class.getSimpleName();
    private EditText mEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backstage);
        mEditText = (EditText) findViewById(R.id.backstage_edit_text);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    }

    public void cancel(View view) {
        finish();
    }

    public void login(View view) {
        // The match is exact and case sensitive. A wrong code gives no message and only finishes
        // the screen.
        if (mEditText.getText().toString().equals("davinci")) {
            Intent betaActivity = new Intent(this, BetaActivity.class);
            startActivity(betaActivity);
        }
        finish();
    }
}
