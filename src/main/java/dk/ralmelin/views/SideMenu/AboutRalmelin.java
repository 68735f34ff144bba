/*
 * Shows an about page whose body text and three links come from the application's info objects,
 * and keeps them across recreation. onCreate either loads the data (the application's cached list,
 * or a network fetch when that list is null and a connection exists) or restores the four strings
 * from the saved Bundle. populate reads the values from each object of type "about", and fillData
 * draws the body. The three click handlers open BrowserActivity with the matching link, so they
 * depend on populate or the restore having set those fields first.
 */
package dk.ralmelin.views.SideMenu;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import dk.ralmelin.R;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.views.BrowserActivity;
import dk.melnetix.lib.infoobject.model.IGInfoObject;
import dk.melnetix.lib.infoobject.model.IGInfoObjectResultListener;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;
import dk.melnetix.lib.utils.AppConfiguration;

import java.util.List;

public class AboutRalmelin extends Activity {

    private static final String TAG = AboutRalmelin.class.getSimpleName();

    private static final String BIB_LINK_KEY = "bibLinkKey";
    private static final String FOR_LINK_EREOL_KEY = "forLinkEreolKey";
    private static final String FOR_LINK_NETLYD_KEY = "forLinkNetlydKey";
    private static final String ABOUT_BODY_KEY = "aboutBodyKey";

    /**
     * Read once when the instance is constructed, then passed as the language argument to every
     * field lookup in populate.
     */
    private String contentLanguage = AppConfiguration.getInstance().getContentLanguage();

    /**
     * These fields stay null until populate or the Bundle restore sets them. When a field is
     * missing, bibLink falls back to an empty string and the other three fall back to string
     * resources.
     */
    private String bibLink;
    private String forLinkEreol;
    private String forLinkNetlyd;
    private String about_body;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null values are stored as well. onCreate treats a null body as a sign that nothing was
        // loaded, and fetches again.
        outState.putString(BIB_LINK_KEY, bibLink);
        outState.putString(FOR_LINK_EREOL_KEY, forLinkEreol);
        outState.putString(FOR_LINK_NETLYD_KEY, forLinkNetlyd);
        outState.putString(ABOUT_BODY_KEY, about_body);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);

        // The requested orientation is locked from a boolean resource, which can differ between
        // resource qualifiers such as screen sizes.
        boolean orientationPortrait = getResources().getBoolean(R.bool.portrait);
        if (orientationPortrait) {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(R.layout.activity_om_ralmelin);
        // Data is fetched on first creation, and on recreation when no body had been saved.
        // Otherwise the values saved in onSaveInstanceState are restored and drawn directly.
        if(savedInstanceState == null || savedInstanceState.getString(ABOUT_BODY_KEY) == null) {
            fetchData();
        }
        else{
            bibLink = savedInstanceState.getString(BIB_LINK_KEY);
            forLinkEreol = savedInstanceState.getString(FOR_LINK_EREOL_KEY);
            forLinkNetlyd = savedInstanceState.getString(FOR_LINK_NETLYD_KEY);
            about_body = savedInstanceState.getString(ABOUT_BODY_KEY);
            fillData();
        }
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any option item closes the activity, including the home/up arrow enabled in onCreate.
        finish();
        return true;
    }

    //region Event handlers
    public void openBibLinkInBrowser(View view) {
        Intent linkIntent = new Intent(this, BrowserActivity.class);
        // BrowserActivity reads the URL under this extra key. NavigationDrawerFragment.runHelp
        // uses the same key.
        linkIntent.putExtra(BrowserActivity.LINKarg, bibLink);
        startActivity(linkIntent);
    }

    public void openForLinkEreolInBrowser(View view) {
        Intent linkIntent = new Intent(this, BrowserActivity.class);
        linkIntent.putExtra(BrowserActivity.LINKarg, forLinkEreol);
        startActivity(linkIntent);
    }

    public void openForLinkNetlydInBrowser(View view) {
        Intent linkIntent = new Intent(this, BrowserActivity.class);
        linkIntent.putExtra(BrowserActivity.LINKarg, forLinkNetlyd);
        startActivity(linkIntent);
    }
    //endregion

    private void fetchData() {
        if (getApplication() == null) return;
        final ralmeLinApplication application = (ralmeLinApplication)getApplication();

        // A non-null list is data the application already holds, and it is used without the
        // network. A null list triggers a fetch only when a connection exists. Offline, nothing is
        // fetched and the body stays unset.
        List<IGInfoObject> data = application.getInfoObjects();
        if (data == null) {
            if (NetworkHelper.isNetworkConnected(this) ) {
                // On success the listener hands the list to populate. On error it shows a long
                // toast, logs the message and finishes the activity rather than leaving the page
                // without content.
                application.fetchData(new IGInfoObjectResultListener() {
                    @Override
                    public void getResult(List<IGInfoObject> infoObjects) {
                        populate(infoObjects);
                    }

                    @Override
                    public void onError(String exceptionMessage) {
                        ralmeLinApplication.toast("Indlæsning af siden fejlede", Toast.LENGTH_LONG);
                        Log.e(TAG, "Error fetching about data: "+exceptionMessage);
                        AboutRalmelin.this.finish();
                    }
                });
            }
        } else {
            populate(data);
        }
    }

    private void populate(List<IGInfoObject> infoObjects) {
        // Every object of type "about" is processed. Each one overwrites the four fields and
        // redraws, so when there are several, the last one wins.
        for (final IGInfoObject infoObject : infoObjects) {
            if (infoObject.getType().equals("about")){
                try {
                    // Each value is read from the "masterdata" group in contentLanguage. A
                    // FieldGroupException sets only that one field to its fallback and leaves the
                    // other lookups unaffected.
                    bibLink = infoObject.getFieldGroupValAsString("masterdata", "libraries-link", contentLanguage);
                } catch (IGInfoObject.FieldGroupException ex) {
                    bibLink = "";
                }

                try {
                    forLinkEreol = infoObject.getFieldGroupValAsString("masterdata", "publishers-link-ereol", contentLanguage);
                } catch (IGInfoObject.FieldGroupException ex) {
                    forLinkEreol = getString(R.string.about_ralmelin_placeholder_link_ereol);
                }

                try {
                    forLinkNetlyd = infoObject.getFieldGroupValAsString("masterdata", "publishers-link-netlydbog", contentLanguage);
                } catch (IGInfoObject.FieldGroupException ex) {
                    forLinkNetlyd = getString(R.string.about_ralmelin_placeholder_link_netlyd);
                }

                try {
                    about_body = infoObject.getFieldGroupValAsString("masterdata", "body", contentLanguage);
                } catch (IGInfoObject.FieldGroupException ex) {
                    about_body = getString(R.string.about_ralmelin_placeholder_body);
                }
                fillData();
            }
        }
    }

    private void fillData() {
        final TextView body = (TextView)findViewById(R.id.om_ralmelin_body);

        // Posting to the body view runs setText on the UI thread, whichever thread reached
        // fillData, including the fetch listener.
        body.post(new Runnable() {
            @Override
            public void run() {
                // Html.fromHtml parses the body's markup, and toString keeps only the plain text.
                // Styling and links are dropped, while entities such as &amp; become characters.
                body.setText(Html.fromHtml(about_body).toString());
            }
        });
    }
}
