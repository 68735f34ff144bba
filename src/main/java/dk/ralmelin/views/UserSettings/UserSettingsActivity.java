package dk.ralmelin.views.UserSettings;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import dk.ralmelin.R;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.helper.TextUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserSettingsActivity extends Activity {

    TextView  topTitle, topDecription, emailTitle, phoneTitle, saveButton;
    EditText emailField, phoneField;
    /**
     * Used with matches(), so the whole input must be exactly 8 digits. 99999999 fits in an int,
     * so parseInt below cannot overflow.
     */
    private final String phoneREGEX = "\\d{8}";
    private final String emailREGEX = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_settings);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // Lock the orientation to the one the layout is made for.
        setContentView(R.layout.activity_user_settings);
        // R.bool.portrait decides the locked orientation and also which layout branch the code
        // expects.
        if (getResources().getBoolean(R.bool.portrait)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Show back button in action bar
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Bind view items
        topTitle = ((TextView) findViewById(R.id.user_settings_title));
        topDecription = ((TextView) findViewById(R.id.user_settings_description));
        emailTitle = ((TextView) findViewById(R.id.user_settings_email_title));
        emailField = ((EditText) findViewById(R.id.user_settings_email_field));
        phoneTitle = ((TextView) findViewById(R.id.user_settings_phonenumber_title));
        phoneField = ((EditText) findViewById(R.id.user_settings_phonenumber_field));
        // The numeric keyboard only eases entry; the digits are still checked on save.
        phoneField.setInputType(InputType.TYPE_CLASS_NUMBER);

        saveButton = (TextView) findViewById(R.id.user_settings_savebutton);

        // Set font to items
        topTitle.setTypeface(TextUtil.getOxygen700());
        topDecription.setTypeface(TextUtil.getOxygenRegular());
        emailTitle.setTypeface(TextUtil.getOxygenRegular());
        emailField.setTypeface(TextUtil.getOxygenRegular());
        phoneTitle.setTypeface(TextUtil.getOxygenRegular());
        phoneField.setTypeface(TextUtil.getOxygenRegular());
        saveButton.setTypeface(TextUtil.getOpenSansRegular());

        // Save the user on ENTER KEY
        phoneField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The key-down of a key event saves, as does the Go action. Returning true
                // consumes every editor action, including those that save nothing.
                if (keyEvent != null && keyEvent.getAction() == KeyEvent.ACTION_DOWN || actionId == EditorInfo.IME_ACTION_GO) {
                    // saveUserSettings never reads its view parameter, so passing null is fine.
                    saveUserSettings(null);
                }
                return true;
            }
        });

        // Load the stored user, if any.
        User user = ((ralmeLinApplication) getApplication()).getCurrentUser();
        if(user != null){
            // Fill in mail, and phone unless it is -1 (not entered).
            emailField.setText(user.getMail());
            // -1 is the no-phone marker also used by saveUserSettings.
            if(user.getPhone() != -1) {
                phoneField.setText(String.valueOf(user.getPhone()));
            }
        }
    }

    /**
     * Called whenever an item in the ActionBar-view is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Close this activity.
        this.finish();

        // Every menu item, including the Up button, closes the screen.
        return true;
    }

    /**
     * An empty field is skipped, but a non-empty invalid field aborts with a toast before anything
     * is saved. At least one valid field is required. The signature fits a layout onClick handler.
     */
    public void saveUserSettings(View view) {
        String email = emailField.getText().toString();
        String phone = phoneField.getText().toString();
        // Stays -1 when no phone is entered; the loading code treats -1 as absent.
        int phoneNumber = -1;
        boolean hasEmail = false;
        boolean hasPhone = false;

        if(!email.isEmpty()){
            // Select email Regex
            Pattern pattern = Pattern.compile(this.emailREGEX);
            Matcher matcher = pattern.matcher(email);

            // Show toast on invalid matching and exit
            if (!matcher.matches()) {
                this.emailValidationFailed();
                return;
            }
            // Email is valid - mark boolean  and continue
            hasEmail = true;
        }

        // Select phone Regex
        Pattern pattern = Pattern.compile(this.phoneREGEX);
        if(!phone.isEmpty()){
            Matcher matcher = pattern.matcher(phone);


            // Show toast on invalid matching and exit
            if (!matcher.matches()) {
                this.phoneValidationFailed();
                return;
            }
            // Phone number is valid - mark boolean and continue
            hasPhone = true;
            // Only reached after the 8-digit match, so this cannot throw.
            phoneNumber = Integer.parseInt(phone);
        }

        // If neither eMail or Phone number is provided, show suitable toast and exit. Else save.
        if(!hasEmail && !hasPhone) {
            this.validationFailed();
            return;
        }else {
            // Show success toast
            ralmeLinApplication.toast("Brugerindstillingerne blev gemt", 0);

            // Save and exit
            ralmeLinApplication app = (ralmeLinApplication) this.getApplication();
            // The email is passed even when empty, and the phone as -1 when empty.
            app.setUser(phoneNumber, email);
        }
    }

    private void validationFailed() {
        ralmeLinApplication.fancyToast(this, "Indtast en mailaddresse eller telefonnummer.");
    }

    private void phoneValidationFailed() {
        ralmeLinApplication.fancyToast(this, "Mobilnummeret du angav er ikke gyldigt.\nNummeret skal bestå af 8 cifre uden landekode (eks. 12345678)");
    }

    private void emailValidationFailed() {
        ralmeLinApplication.fancyToast(this, "E-mailadressen du angav er ikke gyldig.");
    }
}
