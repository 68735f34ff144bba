/*
 * Launch screen: checks that the app version is supported, verifies the session, fetches data,
 * then animates the logo and opens SideMenuActivity. Control runs onCreate, isSupported, startApp,
 * verifySession, fetchNews, animateLogo, then the progress-bar fade, then the four logo animators;
 * the end of the scaleX animator starts the side menu. An unsupported result opens
 * NotSupportedActivity and sets mNotSupportedContinue, so onResume calls startApp when the user
 * returns. The four animators target this activity through the getter and setter pairs at the end,
 * which forward to the logo view.
 */
package dk.ralmelin.views;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.ralmelin.NotSupportedActivity;
import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonSimpleResultListener;
import dk.ralmelin.data.Delegates.ERPublizonSupportedListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.ObjectModel.ERPublizonSupported;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.views.SideMenu.SideMenuActivity;
import dk.melnetix.lib.infoobject.model.IGInfoObject;
import dk.melnetix.lib.infoobject.model.IGInfoObjectResultListener;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;

import java.util.List;

/**
 * Splash view for ralmeLin.
 *
 */
public class SplashActivity extends Activity implements Animator.AnimatorListener {

    private static final String TAG = SplashActivity.class.toString();

    /**
     * Each animator targets a property name on this activity (scaleX, scaleY, translateX,
     * translateY), resolved to the matching accessors below.
     */
    ObjectAnimator scaleXAnimator;
    ObjectAnimator scaleYAnimator;
    ObjectAnimator translateXAnimator;
    ObjectAnimator translateYAnimator;

    private ImageView logo;

    /**
     * The logo starts at the start scale and animates to the end scale: 1.2 to 1.0 in the portrait
     * layout, and 1.2 to 0.6 otherwise.
     */
    public static final float ANIMATION_START_SCALE = 1.2f;
    public static final float ANIMATION_START_SCALE_PHONE = 1.2f;
    private static final float ANIMATION_END_SCALE = 0.6f;
    private static final float ANIMATION_END_SCALE_PHONE = 1.0f;
    /**
     * Shared by all four animators in milliseconds, so they finish together.
     */
    private static final int ANIMATION_DURATION = 900;
    /**
     * Set after NotSupportedActivity is opened; onResume then runs startApp.
     */
    private boolean mNotSupportedContinue = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (! isTaskRoot()) {
            // Only continue when started as the root of the task
            Log.w(TAG, "App wrongly restarted. Pop splash activity from stack and return to previous activity.");
            // finish() followed by return skips all setup, so only the activity below it in the
            // task remains.
            finish();
            return;
        }

        setContentView(R.layout.activity_splash);

        // The portrait resource flag selects both the locked orientation and the scale pair below.
        if (getResources().getBoolean(R.bool.portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The screen size in pixels sets the translation targets.
        int width = size.x;
        int height = size.y;

        logo = (ImageView)findViewById(R.id.splash_title);

        if (getResources().getBoolean(R.bool.portrait)) {
            logo.setScaleX(ANIMATION_START_SCALE_PHONE);
            logo.setScaleY(ANIMATION_START_SCALE_PHONE);
            // Given only an end value, each animator starts from the value its getter returns,
            // which is the start scale set just above.
            scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", ANIMATION_END_SCALE_PHONE);
            scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", ANIMATION_END_SCALE_PHONE);
        } else {
            logo.setScaleX(ANIMATION_START_SCALE);
            logo.setScaleY(ANIMATION_START_SCALE);
            scaleXAnimator = ObjectAnimator.ofFloat(this, "scaleX", ANIMATION_END_SCALE);
            scaleYAnimator = ObjectAnimator.ofFloat(this, "scaleY", ANIMATION_END_SCALE);
        }

        // Moves the logo left by half the screen width plus an offset; for example, a width of
        // 1080 and an offset of 40 px gives -540 + 40 = -500 px.
        translateXAnimator = ObjectAnimator.ofFloat(this, "translateX",
                -width * 0.5f + getResources().getDimension(R.dimen.splash_logo_x_offset));
        translateYAnimator = ObjectAnimator.ofFloat(this, "translateY",
                -height * 0.5f + getResources().getDimension(R.dimen.splash_logo_y_offset));

        scaleXAnimator.setDuration(ANIMATION_DURATION);
        scaleYAnimator.setDuration(ANIMATION_DURATION);
        translateXAnimator.setDuration(ANIMATION_DURATION);
        translateYAnimator.setDuration(ANIMATION_DURATION);
        // Only scaleX has a listener; since all four share one duration, its end marks the end of
        // the animation.
        scaleXAnimator.addListener(this);

        // Collapse keyboard, if any
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.hideSoftInputFromWindow(logo.getWindowToken(), 0);

        if (!mNotSupportedContinue) {
            ERPublizonDataSource.getInstance().isSupported(new ERPublizonSupportedListener() {
                @Override
                public void success() {
                    startApp();
                }

                // Passes the redirect URL and user message to NotSupportedActivity; the splash
                // stays on the stack beneath it.
                @Override
                public void error(ERPublizonSupported result) {
                    Intent intent = new Intent(SplashActivity.this, NotSupportedActivity.class);
                    intent.putExtra("androidUrl", result.getAndroidRedirectUrl());
                    intent.putExtra("supportedMessage", result.getUserMessage());

                    startActivity(intent);
                    mNotSupportedContinue = true;
                }
            });
        }
    }

    /**
     * Both outcomes of the session check lead to fetchNews; a failed check first clears all
     * locally stored loans.
     */
    private void startApp() {
        ralmeLinApplication app = (ralmeLinApplication)getApplication();
        // Verify session on launch
        app.verifySession(new ERPublizonSimpleResultListener() {
            @Override
            public void success() {
                fetchNews();
            }

            @Override
            public void error(int errorCode, String message) {
                Log.d(TAG, "Session fail " + errorCode + " - " + message);

                // Clear local loans and continue
                ERPublizonDataSource.getInstance().clearAllLoans();

                fetchNews();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only true after the not-supported screen; on a normal launch the isSupported callback
        // calls startApp instead.
        if (mNotSupportedContinue) {
            startApp();
        }
    }

    /**
     * Success starts the logo animation. An error replaces the progress bar with a message chosen
     * by connectivity: network_error_no_connection when connected, network_offline_mode otherwise.
     */
    private void fetchNews() {
        ((ralmeLinApplication)getApplication()).fetchData(new IGInfoObjectResultListener() {
            @Override
            public void getResult(List<IGInfoObject> infoObjects) {
                animateLogo();
            }

            @Override
            public void onError(String error) {
                String errorTxt =  NetworkHelper.isNetworkConnected(getApplicationContext()) ? getString(R.string.network_error_no_connection) : getString(R.string.network_offline_mode);

                // Switch Progress bar to error message with retry button:
                final ProgressBar bar = (ProgressBar)findViewById(R.id.splash_progress_bar);
                bar.setVisibility(View.INVISIBLE);

                final TextView errorTextView = (TextView)findViewById(R.id.splash_error_text);
                errorTextView.setText(errorTxt);
                errorTextView.setVisibility(View.VISIBLE);

                // Set onclick listeners
                View.OnClickListener retryListener = view -> {
                    // Reset UI
                    bar.setVisibility(View.VISIBLE);
                    errorTextView.setVisibility(View.INVISIBLE);
                    // Retry data fetch
                    fetchNews();
                };

                // Tapping the message, root, logo or background view (each if present) shows the
                // progress bar again and calls fetchNews, which can repeat any number of times.
                errorTextView.setOnClickListener(retryListener);

                View rootSplashView = findViewById(R.id.splash_root);
                if (rootSplashView != null) {
                    rootSplashView.setOnClickListener(retryListener);
                }

                View logoView = findViewById(R.id.splash_title);
                if (logoView != null) {
                    logoView.setOnClickListener(retryListener);
                }

                View backgroundView = findViewById(R.id.splash_background);
                if (backgroundView != null) {
                    backgroundView.setOnClickListener(retryListener);
                }
            }
        });
    }

    /**
     * Runs on the UI thread because the fetch callback may arrive on another thread. The progress
     * bar fades out over 300 ms after a 300 ms delay, and fill-after keeps it hidden; when the
     * fade ends, the four logo animators start.
     */
    private void animateLogo() {
        runOnUiThread(() -> {
            ProgressBar bar = (ProgressBar)findViewById(R.id.splash_progress_bar);

            final Animation anim = new AlphaAnimation(1.0f, 0.0f);
            anim.setInterpolator(new AccelerateInterpolator());
            anim.setStartOffset(300);
            anim.setDuration(300);

            AnimationSet set = new AnimationSet(false);
            set.addAnimation(anim);
            set.setFillAfter(true);
            set.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {

                    // Start animations
                    scaleXAnimator.start();
                    scaleYAnimator.start();
                    translateXAnimator.start();
                    translateYAnimator.start();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {}
            });

            bar.startAnimation(set);
        });
    }

    @Override
    public void onAnimationStart(Animator animator) { }

    /**
     * Called only for the scaleX animator. It opens the side menu with a fade transition and
     * finishes the splash screen, so Back does not return to it.
     */
    @Override
    public void onAnimationEnd(Animator animator) {
        startActivity(new Intent(SplashActivity.this, SideMenuActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    @Override
    public void onAnimationCancel(Animator animator) { }

    @Override
    public void onAnimationRepeat(Animator animator) { }

    /**
     * These accessor pairs are the properties ObjectAnimator drives by name; "translateX" and
     * "translateY" map to the logo's translation, and "scaleX" and "scaleY" to its scale.
     */
    public float getScaleX() {
        return logo.getScaleX();
    }

    public void setScaleX(float value) {
       logo.setScaleX(value);
    }

    public float getScaleY() {
        return logo.getScaleY();
    }

    public void setScaleY(float value) {
        logo.setScaleY(value);
    }

    public float getTranslateX() {
        return logo.getTranslationX();
    }

    public void setTranslateX(float value) {
        logo.setTranslationX(value);
    }

    public float getTranslateY() {
        return logo.getTranslationY();
    }

    public void setTranslateY(float value) {
        logo.setTranslationY(value);
    }
}
