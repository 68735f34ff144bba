package dk.ralmelin.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import dk.ralmelin.R;

/**
 * A confirmation or message dialog shown as its own activity, with a title, a body, an optional
 * negative button and a positive button.
 * <p>
 * The positive button finishes with RESULT_OK. When the dialog was launched with a data Intent,
 * that Intent comes back as the result data, so its extras reach onActivityResult unchanged. The
 * negative button, back and a touch outside the dialog finish with RESULT_CANCELED. A null
 * negative label hides the negative button.
 */
public class ERDialogActivity extends Activity {

    private static final String TITLEarg = "dk.melnetix.eroelen.ERDialog.TITLEarg";
    private static final String BODYarg = "dk.melnetix.eroelen.ERDialog.BODYarg";
    private static final String NEGATIVEarg = "dk.melnetix.eroelen.ERDialog.NEGATIVEarg";
    private static final String POSITIVEarg = "dk.melnetix.eroelen.ERDialog.POSITIVEarg";
    /**
     * When true the dialog can only be left through its buttons: back and touches outside it are
     * ignored.
     */
    private static final String NOT_CANCELABLEarg = "dk.melnetix.eroelen.ERDialog.NOT_CANCELABLEarg";
    /**
     * The Intent handed back as result data on RESULT_OK.
     */
    private static final String DATAarg = "dk.melnetix.eroelen.ERDialog.DATAarg";

    private boolean mCancelable = true;

    /**
     * Shows a message without waiting for a result. A context that is not an Activity (such as the
     * application context) gets FLAG_ACTIVITY_NEW_TASK, which starting from it requires.
     */
    public static void launchDialog(Context context, String title, String body, String negative, String positive) {
        Intent intent = createIntent(context, title, body, negative, positive);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * The answer arrives in activity.onActivityResult under requestCode.
     */
    public static void launchDialog(Activity activity, String title, String body, String negative, String positive, int requestCode) {
        activity.startActivityForResult(createIntent(activity, title, body, negative, positive), requestCode);
    }

    /**
     * @param notCancelable true when the user may not postpone the dialog: back and touches
     *                      outside it then do nothing, so only the buttons close it.
     */
    public static void launchDialog(Activity activity, String title, String body, String negative, String positive, int requestCode, boolean notCancelable) {
        Intent intent = createIntent(activity, title, body, negative, positive);
        intent.putExtra(NOT_CANCELABLEarg, notCancelable);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * @param data handed back as the result data on RESULT_OK, with all its extras.
     */
    public static void launchDialog(Activity activity, String title, String body, String negative, String positive, int requestCode, Intent data) {
        Intent intent = createIntent(activity, title, body, negative, positive);
        intent.putExtra(DATAarg, data);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The "cannot loan" dialog: the texts shown are the title and body given by the caller, so the
     * error code and the audio flag change nothing here.
     */
    public static void launchDialog(Activity activity, String title, String body, String negative, String positive, int errorCode, int requestCode, boolean isAudio) {
        launchDialog(activity, title, body, negative, positive, requestCode);
    }

    /**
     * The answer arrives in fragment.onActivityResult under requestCode.
     */
    public static void launchDialog(Fragment fragment, String title, String body, String negative, String positive, int requestCode) {
        fragment.startActivityForResult(createIntent(fragment.getActivity(), title, body, negative, positive), requestCode);
    }

    public static void launchDialog(Fragment fragment, String title, String body, String negative, String positive, int errorCode, int requestCode, boolean isAudio) {
        launchDialog(fragment, title, body, negative, positive, requestCode);
    }

    private static Intent createIntent(Context context, String title, String body, String negative, String positive) {
        Intent intent = new Intent(context, ERDialogActivity.class);
        intent.putExtra(TITLEarg, title);
        intent.putExtra(BODYarg, body);
        intent.putExtra(NEGATIVEarg, negative);
        intent.putExtra(POSITIVEarg, positive);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_er_dialog);

        Intent in = getIntent();
        mCancelable = !in.getBooleanExtra(NOT_CANCELABLEarg, false);
        setFinishOnTouchOutside(mCancelable);

        // Leaving by any other way than the positive button counts as a cancel.
        setResult(RESULT_CANCELED);

        TextView titleView = (TextView) findViewById(R.id.er_dialog_title);
        String title = in.getStringExtra(TITLEarg);
        titleView.setText(title);
        titleView.setVisibility(title == null || title.isEmpty() ? View.GONE : View.VISIBLE);

        TextView bodyView = (TextView) findViewById(R.id.er_dialog_body);
        bodyView.setText(in.getStringExtra(BODYarg));

        Button negativeButton = (Button) findViewById(R.id.er_dialog_negative_button);
        String negative = in.getStringExtra(NEGATIVEarg);
        if (negative == null) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negative);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(RESULT_CANCELED);
                    finish();
                }
            });
        }

        Button positiveButton = (Button) findViewById(R.id.er_dialog_positive_button);
        positiveButton.setText(in.getStringExtra(POSITIVEarg));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent data = getIntent().getParcelableExtra(DATAarg);
                if (data != null) {
                    setResult(RESULT_OK, data);
                } else {
                    setResult(RESULT_OK);
                }
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // A dialog that may not be postponed stays until one of its buttons is pressed.
        if (mCancelable) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
        }
    }
}
