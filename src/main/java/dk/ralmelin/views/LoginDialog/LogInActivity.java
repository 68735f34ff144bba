package dk.ralmelin.views.LoginDialog;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonFetchLibraryListResultListener;
import dk.ralmelin.data.Delegates.ERPublizonPerformLoginResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ERPublizonLogin;
import dk.ralmelin.data.ralmeLinApplication;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;

import java.util.Collections;
import java.util.List;

/**
 * Login panel that slides in from the bottom. It finishes with RESULT_OK after a successful login
 * and RESULT_CANCELED when dismissed; the activity finishes only when the close animation ends.
 */
public class LogInActivity extends Activity {
	private static final String TAG = LogInActivity.class.getName();
	private List<String> mLibraryList;
	private AutoCompleteTextView actv;
	/**
	 * Used by CloseAnimationListener to finish this activity.
	 */
	public final Activity thisActivity = this;
	/**
	 * Set once the close animation starts; afterwards touches and back presses are ignored so the
	 * animation is not restarted.
	 */
	boolean closeAnimStarted = false;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		setContentView(R.layout.activity_log_in);

		actv = (AutoCompleteTextView) findViewById(R.id.log_in_drop_down);
		actv.setDropDownBackgroundDrawable(getResources().getDrawable(R.drawable.librarylist_item_bg));
		actv.setOnClickListener(view -> {
			actv.showDropDown(); // Shows dropdown when a field is clicked
		});
		// The adapter is attached asynchronously, so the dropdown stays empty until the library
		// list arrives.
		getLibraries();

		EditText pinEditText = (EditText) findViewById(R.id.log_in_password);
		pinEditText.setOnEditorActionListener((v, actionId, event) -> {
			// The key-down of a key event, such as a hardware enter key, or the GO action starts a
			// login. Returning true consumes every editor action, including other IME actions.
			if (event != null && event.getAction() == KeyEvent.ACTION_DOWN || actionId == EditorInfo.IME_ACTION_GO) {
				runLogin(v);
			}
			return true;
		});

		// Slide the login panel in from the bottom
		findViewById(R.id.log_in).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_from_bottom));
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		// Called when the embedded back button is pressed
		setResult(Activity.RESULT_CANCELED);
		startCloseAnimation();
		return true;
	}

	private void getLibraries() {
		ERPublizonDataSource.getInstance().fetchLibraryList(new ERPublizonFetchLibraryListResultListener() {
			@Override public void getLibraryList(final List<String> pLibraryList) {
				LogInActivity.this.mLibraryList = pLibraryList;
				// Sorts the received list in place to give alphabetical dropdown entries.
				Collections.sort(LogInActivity.this.mLibraryList);

				// The adapter is set through the main looper so the view is only touched on the UI
				// thread, whichever thread delivers the callback.
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(() -> {
					ArrayAdapter<String> mLibraryAdapter =
							new ArrayAdapter<>(getApplicationContext(), R.layout.activity_drop_down_suggestion, mLibraryList);
					actv.setAdapter(mLibraryAdapter);
				});
			}

			@Override public void getError(final int pErrorCode, final String pErrorMessage) {
				// Checks run in order: offline, then known network error texts, then the data
				// source's own toast. The generic failure toast appears only when makeErrorToast
				// returns null.
				if (!NetworkHelper.isNetworkConnected(getApplicationContext())) {
					ralmeLinApplication.toast(R.string.log_in_library_retrieval_failed_offline, Toast.LENGTH_SHORT);
				} else if (pErrorMessage.contains(getString(R.string.network_error_result_null))
						|| pErrorMessage.contains(getString(R.string.network_error_exception))) {
					ralmeLinApplication.toast(R.string.network_error_no_connection, Toast.LENGTH_LONG);
				} else {
					if (ERPublizonDataSource.getInstance().makeErrorToast(pErrorCode, pErrorMessage) == null) {
						Log.w(TAG, getString(R.string.log_in_library_retrieval_failed) + " " + pErrorMessage);
						ralmeLinApplication.toast(R.string.log_in_library_retrieval_failed, Toast.LENGTH_LONG);
					}
				}
			}
		});
	}

	/** Called when clicking the login button.*/
	public void runLogin(View view) {
		// Offline, the dialog closes as cancelled so the app carries on in offline mode.
		if (!NetworkHelper.isNetworkConnected(this)) {
			// If network is not connected run in offline mode
			ralmeLinApplication.fancyToast(getApplicationContext(), getString(R.string.network_offline_mode));
			setResult(Activity.RESULT_CANCELED);
			startCloseAnimation();
			return;
		}
		/*
		 * Check that the user has entered all information needed for the log in
		 */

		// Check if a library is selected
		String libraryName = actv.getText().toString();
		// If no library is selected, display an error message
		if (libraryName.isEmpty()) {
			ralmeLinApplication.toast(R.string.log_in_no_library, Toast.LENGTH_LONG);
			return;
		}

		// Check if library is found through the API
		final int libraryId = ERPublizonDataSource.getInstance().getLibraryId(libraryName);
		// If no library is found or the user has entered an incorrect library name, display an error message
		if (libraryId == -1) {
			ralmeLinApplication.toast(R.string.log_in_wrong_library, Toast.LENGTH_LONG);
			return;
		}

		// Check if user is entered
		final String user = ((EditText) findViewById(R.id.log_in_user)).getText().toString();
		// If no user is entered, display an error message
		if (user.isEmpty()) {
			ralmeLinApplication.toast(R.string.log_in_no_user, Toast.LENGTH_LONG);
			return;
		}

		// Check if pincode is entered
		final String pinCode = ((EditText) findViewById(R.id.log_in_password)).getText().toString();
		// If no pincode is entered, display an error message
		if (pinCode.isEmpty()) {
			ralmeLinApplication.toast(R.string.log_in_no_pincode, Toast.LENGTH_LONG);
			return;
		}

		ERPublizonDataSource.getInstance().authenticate(new ERPublizonPerformLoginResultListener() {
			@Override public void getLogin(final ERPublizonLogin pLogin) {
				// Save the login credentials if login is successful
				((ralmeLinApplication)getApplication()).loginStateChanged(user, pinCode, libraryId);
				ralmeLinApplication.toast(R.string.log_in_success, Toast.LENGTH_SHORT);
				LogInActivity.this.setResult(Activity.RESULT_OK);
				startCloseAnimation();
			}

			@Override public void getError(final int pErrorCode, final String pErrorMessage) {
				Log.w(TAG, "Log in failed with code " + pErrorCode + ", message: " + pErrorMessage);
				// Check if network exception occurred or no login response was received from the Publizon API
				if (pErrorMessage.contains(getString(R.string.network_error_exception)) ||
						pErrorMessage.contains(getString(R.string.network_error_result_null))) {
					ralmeLinApplication.toast(R.string.network_error_no_connection, Toast.LENGTH_LONG);
				} else if (ERPublizonDataSource.getInstance().makeErrorToast(pErrorCode, pErrorMessage) == null) {
					ralmeLinApplication.toast(pErrorCode + " - " +  getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
				}
			}
		}, libraryId, user, pinCode);
	}

	@Override public boolean onTouchEvent(MotionEvent event)
	{
		// While closing, every touch is consumed.
		if (closeAnimStarted) {
			return true;
		}
		//check if the event was outside the logInLayout and activity. If so close the activity
		if(event.getAction() == MotionEvent.ACTION_UP)
		{
			Rect outRect = new Rect(0, 0, 0, 0);
			View logIn = findViewById(R.id.log_in);
			logIn.getHitRect(outRect);
			// The hit rectangle is in the panel's parent coordinates and is compared directly with
			// the event position. A release outside the panel dismisses it like back.
			if (!outRect.contains((int)event.getX(), (int)event.getY())) {
				setResult(Activity.RESULT_CANCELED);
				startCloseAnimation();
				return true;
			}
		}
		return super.onTouchEvent( event );
	}

	@Override public void onBackPressed() {
		// Called when the hardware back button is pressed
		if (!closeAnimStarted) {
			setResult(Activity.RESULT_CANCELED);
			startCloseAnimation();
		}
	}

	/**
	 * finish() is deferred to onAnimationEnd. The flag is set here so later touches and back
	 * presses do not start a second animation.
	 */
	private void startCloseAnimation() {
		Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_bottom);
		animation.setAnimationListener(new CloseAnimationListener());
		findViewById(R.id.log_in).startAnimation(animation);
		closeAnimStarted = true;
	}

	public class CloseAnimationListener implements Animation.AnimationListener {
		@Override public void onAnimationStart(Animation animation) { }

		@Override public void onAnimationEnd(Animation animation) {
			thisActivity.finish();
			// Replaces the default window transition after finishing with a fade.
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
		}

		@Override public void onAnimationRepeat(Animation animation) { }
	}
}
