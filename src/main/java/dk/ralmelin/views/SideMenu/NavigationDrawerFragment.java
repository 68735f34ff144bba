/*
 * Runs the side-menu drawer: a four-row list (log in/out, about, user settings, help) and the
 * screen or action each row starts. A tap goes through selectItem, which closes the drawer and
 * reports the position to the host through NavigationDrawerCallbacks;
 * onNavigationDrawerItemSelected maps a position to its run method. The host activity must
 * implement the callbacks and call setUp before isDrawerOpen, openDrawer or closeDrawer, because
 * those use the layout and container view that setUp stores. A login listener, registered with the
 * application in onCreate and removed in onDestroy, keeps the first row and the shown user name
 * current.
 */
package dk.ralmelin.views.SideMenu;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonLogoutResultListener;
import dk.ralmelin.data.ERPublizonDataSource;
import dk.ralmelin.data.LogInChangeListener;
import dk.ralmelin.data.ralmeLinApplication;
import dk.ralmelin.views.BrowserActivity;
import dk.ralmelin.views.ERDialogActivity;
import dk.ralmelin.views.LoginDialog.LogInActivity;
import dk.ralmelin.views.UserSettings.UserSettingsActivity;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */

public class NavigationDrawerFragment extends Fragment {

    /**
     * Distinct request codes for the log-out confirmation dialog and the login screen, so the two
     * results can be told apart when they return to the activity.
     */
    public static final int LOG_OUT_REQUEST_CODE = 4211;
    public static final int LOG_IN_REQUEST_CODE = 4212;

    private static final String TAG = NavigationDrawerFragment.class.toString();

    /**
     * Remember the position of the selected item.
     */
    private static final String STATE_SELECTED_POSITION = "selected_navigation_drawer_position";

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerListView;
    private View mFragmentContainerView;

    /**
     * Set by selectItem, saved in onSaveInstanceState and restored in onCreate.
     */
    private int mCurrentSelectedPosition = 0;

    /**
     * Always four rows, indexed by drawer position. The same array is shared by every adapter
     * built in setLoginState.
     */
    private SideMenuListItem[] mSideMenuListItems;
    private LogInChangeListener mLogInChangeListener;

    public NavigationDrawerFragment() {
        mSideMenuListItems = new SideMenuListItem[4];
    }

    /**
     * Takes the id of the view holding this fragment and the host's DrawerLayout. The container
     * view found here is what the open, close and isDrawerOpen methods act on. If the fragment is
     * not attached, the method returns without setting anything.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        if (getActivity() == null) {
            Log.e(TAG,"Activity null in setup");
            return;
        }
        mFragmentContainerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        // ActionBarDrawerToggle ties together the the proper interactions
        // between the sliding drawer and the action bar app icon
        mDrawerToggle = new ActionBarDrawerToggle(
                getActivity(),                    /* host Activity */
                mDrawerLayout,                    /* DrawerLayout object */
                R.drawable.ic_drawer,             /* nav drawer image to replace 'Up' caret */
                R.string.navigation_drawer_open,  /* "open drawer" description for accessibility */
                R.string.navigation_drawer_close  /* "close drawer" description for accessibility */
        ) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
            }
        };

        // Defer code dependent on restoration of previous instance state.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        // Registering the toggle as the drawer listener keeps the drawer icon in step while the
        // drawer slides.
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Shows the current user name straight away. Later changes arrive through the login
        // listener registered in onCreate.
        setUserName(((ralmeLinApplication) getActivity().getApplication()).getUserName());
    }

    private ActionBar getActionBar() {
        return getActivity().getActionBar();
    }

    /**
     * Only the first six characters are shown, followed by four asterisks: "1234567890" becomes
     * "123456****", and a shorter name is shown whole. A null or empty name shows the
     * not-logged-in text instead.
     */
    public void setUserName(String userName) {
        if (getActivity() == null) {
            Log.e(TAG,"Activity null in setUserName");
            return;
        }

        // The status text is looked up in the activity's view tree, not in this fragment's list.
        TextView textView = (TextView) getActivity().findViewById(R.id.side_menu_log_in_status);
        if(userName != null && !userName.isEmpty()) {
            String userHiddenName = userName.substring(0, Math.min(6, userName.length())) + "****";
            textView.setText(getResources().getString(R.string.side_menu_logged_in_name_prefix) + " " + userHiddenName);
        } else {
            textView.setText(getResources().getString(R.string.side_menu_not_logged_in));
        }
    }

    /**
     * Positions follow the slot order of mSideMenuListItems, and any other position does nothing.
     * A drawer tap starts login as a plain activity, not for a result.
     */
    public void onNavigationDrawerItemSelected(int position) {
        switch (position) {
            case 0:
                runLogIn(false);
                break;
            case 1:
                runAboutRalmelin();
                break;
            case 2:
                runUserSettings();
                break;
            case 3:
                runHelp();
                break;
            default:
                break;
        }
    }

    public void runLogIn(boolean forResult) {
        if (getActivity() == null) {
            Log.e(TAG,"Activity null in runLogIn");
            return;
        }

        // Any non-null user name counts as logged in here, even an empty one, and opens the
        // log-out confirmation dialog. setUserName and runUserSettings, by contrast, treat an
        // empty name as logged out.
        if (((ralmeLinApplication)getActivity().getApplication()).getUserName() != null) {
            ERDialogActivity.launchDialog(getActivity(), getString(R.string.log_out_confirmation_title),
                    getString(R.string.log_out_confirmation_body),
                    getString(R.string.log_out_confirmation_negative),
                    getString(R.string.log_out_confirmation_positive), LOG_OUT_REQUEST_CODE);
        } else {
            if (NetworkHelper.isNetworkConnected(getActivity())) {
                // With forResult, the login screen is started from the activity. Its result
                // therefore returns to the activity with LOG_IN_REQUEST_CODE, not to this
                // fragment.
                if(forResult) {
                    Intent loginIntent = new Intent(getActivity(), LogInActivity.class);
                    getActivity().startActivityForResult(loginIntent, LOG_IN_REQUEST_CODE);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
                else{
                    Intent loginIntent = new Intent(getActivity(), LogInActivity.class);
                    startActivity(loginIntent);
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            } else {
                // When offline, only a toast is shown and no login screen opens.
                ralmeLinApplication.fancyToast(getActivity(), getString(R.string.network_offline_mode));
            }
        }
    }

    public void runAboutRalmelin() {
        if (getActivity() == null) {
            Log.e(TAG,"Activity null in runAboutRalmelin");
            return;
        }

        Intent aboutIntent = new Intent(getActivity(), AboutRalmelin.class);
        startActivity(aboutIntent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void runUserSettings() {
        if (getActivity() == null) {
            Log.e(TAG,"Activity null in runUserSettings");
            return;
        }

        String username = ((ralmeLinApplication)getActivity().getApplication()).getUserName();
        // A null or empty name shows a long toast asking the user to log in, and the settings
        // screen is not opened.
        if(username == null || username.isEmpty()) {
            ralmeLinApplication.toast(R.string.user_settings_log_in, Toast.LENGTH_LONG);
            return;
        }
        Intent settingsIntent = new Intent(getActivity(), UserSettingsActivity.class);
        startActivity(settingsIntent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public void runHelp() {
        if (getActivity() == null) {
            Log.e(TAG,"Activity null in runHelp");
            return;
        }

        // When offline, the toast is posted through runOnUiThread and the method returns before
        // any intent is built.
        if (!NetworkHelper.isNetworkConnected(getActivity())) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ralmeLinApplication.fancyToast(getActivity(), getString(R.string.network_offline_mode));
                }
            });
            return;
        }

        Intent helpIntent = new Intent(getActivity(), BrowserActivity.class);
        // The help address comes from a string resource and opens in BrowserActivity under the
        // same extra key the about page uses.
        helpIntent.putExtra(BrowserActivity.LINKarg, getString(R.string.side_menu_help_url));
        startActivity(helpIntent);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }


    /**
     * The local logout comes first and happens whatever the network state: the application's user
     * state and all loans are cleared. The server deauthentication runs only when connected, and
     * only its success opens LogInActivity.
     */
    public void logout() {
        if (getActivity() == null) {
            Log.e(TAG,"Activity null in logout");
            return;
        }
        ((ralmeLinApplication) getActivity().getApplication()).logout();
        ERPublizonDataSource.getInstance().clearAllLoans();
        if (NetworkHelper.isNetworkConnected(getActivity())) {
            ERPublizonDataSource.getInstance().deAuthenticate(new ERPublizonLogoutResultListener() {
                @Override
                public void getLogout() {
                    if (getActivity() == null) {
                        Log.e(TAG,"Activity null in getLogout");
                        return;
                    }
                    getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    startActivity(new Intent(getActivity(), LogInActivity.class));
                }

                @Override
                public void getError(int errorCode, String error) {
                    // Errors whose text contains either network-error string are ignored silently.
                    // Other errors go to makeErrorToast, and only when it returns null are a
                    // warning logged and a short toast shown, for example code 500 gives "500 - "
                    // followed by the unexpected-error text.
                    if (error.contains(getString(R.string.network_error_result_null)) || error.contains(
                            getString(R.string.network_error_exception))) return;

                    if (ERPublizonDataSource.getInstance().makeErrorToast(errorCode, error) == null) {
                        Log.w(TAG, "Error deauthenticating: " + error);
                        ralmeLinApplication.toast(errorCode + " - " + getString(R.string.error_unexpected), Toast.LENGTH_SHORT);
                    }
                }
            });
        }
    }

    /**
     * Needs setUp to have run, since both the layout and the container view come from there.
     */
    public boolean isDrawerOpen() {
        return mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void openDrawer() {
        mDrawerLayout.openDrawer(mFragmentContainerView);
    }

    public void closeDrawer() {
        mDrawerLayout.closeDrawer(mFragmentContainerView);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement NavigationDrawerCallbacks. If it does not,
            // attaching fails with a ClassCastException that names the interface.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the position saved in onSaveInstanceState. On first creation it stays 0.
        if (savedInstanceState != null) {
            mCurrentSelectedPosition = savedInstanceState.getInt(STATE_SELECTED_POSITION);
        }

        if (getActivity() == null) {
            Log.e(TAG,"Activity null in onCreate");
            return;
        }

        // The listener treats any non-null username as logged in, then rebuilds the list's first
        // row and updates the name text.
        mLogInChangeListener = new LogInChangeListener() {
            @Override
            public void callback(String username, int code) {
                setLoginState(username != null);
                setUserName(username);
            }
        };
        ((ralmeLinApplication) getActivity().getApplication()).addLoginChangeListener(mLogInChangeListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removed again so a destroyed fragment is no longer called or kept by the application.
        ((ralmeLinApplication) getActivity().getApplication()).removeLoginChangeListener(mLogInChangeListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated layout root is the ListView itself, and it is returned as the fragment's
        // view.
        mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        mDrawerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        // Fixed menu items; slot 0 (log in / log out) is filled in by setLoginState
        mSideMenuListItems[1] = new SideMenuListItem(R.string.side_menu_about_ralmelin, R.drawable.icon_about);
        mSideMenuListItems[2] = new SideMenuListItem(R.string.user_settings, R.drawable.icon_user_settings);
        mSideMenuListItems[3] = new SideMenuListItem(R.string.side_menu_help, R.drawable.icon_help);

        // Filling slot 0 here from the current login state gives the list all four rows when it is
        // first shown.
        if (getActivity() != null) {
            boolean loggedIn = ((ralmeLinApplication)getActivity().getApplication()).getUserName() != null;
            setLoginState(loggedIn);
        } else {
            Log.e(TAG, "Activity null in onCreateView");
        }

        return mDrawerListView;
    }

    private void selectItem(int position) {
        // The steps run in a fixed order: record the position, check the row, close the drawer,
        // then notify the host. Each step is skipped when its object is null, for example before
        // setUp or after onDetach.
        mCurrentSelectedPosition = position;
        if (mDrawerListView != null) {
            mDrawerListView.setItemChecked(position, true);
        }

        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }

        if (mCallbacks != null) {
            mCallbacks.onNavigationDrawerItemSelected(position);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_SELECTED_POSITION, mCurrentSelectedPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes to the toggle, so setUp must already have created it.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that taps after detaching do not reach the old activity. selectItem checks
        // for null before calling it.
        mCallbacks = null;
    }

    public interface NavigationDrawerCallbacks {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * Both branches replace slot 0 and set a new adapter over the same array, which redraws the
     * list with the new first row. mDrawerListView must already exist, which onCreateView ensures.
     */
    private void setLoginState(boolean loggedIn) {
        if (getActivity() == null) {
            Log.e(TAG,"Activity null in setLoginState");
            return;
        }

        if (loggedIn) {
            mSideMenuListItems[0] = new SideMenuListItem(R.string.side_menu_log_out, R.drawable.icon_log_in);
            mDrawerListView.setAdapter(new SideMenuListAdapter(getActivity().getApplicationContext(), mSideMenuListItems));
        } else {
            mSideMenuListItems[0] = new SideMenuListItem(R.string.side_menu_log_in, R.drawable.icon_log_in);
            mDrawerListView.setAdapter(new SideMenuListAdapter(getActivity().getApplicationContext(), mSideMenuListItems));
        }
    }
}
