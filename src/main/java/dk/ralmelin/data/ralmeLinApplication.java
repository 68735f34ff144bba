/*
 * Boots the app process and holds the signed-in session for the rest of the app. onCreate runs
 * once: it reads the previously stored app version and cleans up old downloads, copies
 * configuration into preferences, and sets up cookies, configuration singletons, the data source
 * and the cache. It then starts the script updaters when online, an hourly loan-pruning scheduler,
 * a connectivity receiver and analytics. The current user name and library id live in fields that
 * loginStateChanged alone changes, persisting them and notifying registered listeners.
 * verifySession first asks the server for an active session and otherwise falls back to the
 * credentials stored by loginStateChanged.
 */
package dk.ralmelin.data;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.webtrekk.webtrekksdk.Webtrekk;

import dk.ralmelin.R;
import dk.ralmelin.data.Delegates.ERPublizonFetchLibraryListResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchLoansResultListener;
import dk.ralmelin.data.Delegates.ERPublizonFetchReadingListItemResultListener;
import dk.ralmelin.data.Delegates.ERPublizonGetReservationsResultListener;
import dk.ralmelin.data.Delegates.ERPublizonPerformLoginResultListener;
import dk.ralmelin.data.Delegates.ERPublizonSimpleResultListener;
import dk.ralmelin.data.ObjectModel.ERPublizonLoan;
import dk.ralmelin.data.ObjectModel.ERPublizonReadLaterListItem;
import dk.ralmelin.data.ObjectModel.ERPublizonReservation;
import dk.ralmelin.data.OfflineMode.EROfflineStorage;
import dk.ralmelin.data.OfflineMode.ERReadingStateManager;
import dk.ralmelin.data.OfflineMode.Model.NetworkChangeReceiver;
import dk.ralmelin.helper.PeriodicScheduler;
import dk.ralmelin.helper.TextUtil;
import dk.ralmelin.helper.WebkitCookieManagerProxy;
import dk.ralmelin.helper.ralmeLinCacheConfiguration;
import dk.ralmelin.helper.ralmeLinConfiguration;
import dk.ralmelin.views.ERDialogActivity;
import dk.ralmelin.views.UserSettings.User;
import dk.melnetix.lib.infoobject.InfoGalleryManager;
import dk.melnetix.lib.infoobject.model.IGInfoObject;
import dk.melnetix.lib.infoobject.model.IGInfoObjectResultListener;
import dk.melnetix.lib.infoobject.model.cache.CacheConfiguration;
import dk.melnetix.lib.infoobject.model.helper.NetworkHelper;
import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.AppConfiguration;

import io.fabric.sdk.android.Fabric;

import java.lang.reflect.Type;
import java.net.CookieHandler;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ralmeLinApplication extends AppApplication {
    /**
     * The name of the preferences file. This should contain no spaces or special chars.
     */
    public static final String PREFERENCES_FILE = "ralmeLinAPP";
    /**
     * Class.toString() prefixes the name with "class ", so log lines are tagged with that prefix
     * plus the fully qualified name.
     */
    private static final String TAG = ralmeLinApplication.class.toString();
    /**
     * Shared manager for info objects; onCreate gives it the app configuration and caching before
     * fetchData uses it.
     */
    private InfoGalleryManager mgr = InfoGalleryManager.getInstance();
    /**
     * Stays null until the first fetchData result arrives; getNewsObjects copes with that by
     * returning an empty list.
     */
    private List<IGInfoObject> mInfoObjects;
    /**
     * Plain list with no duplicate check, so a listener added twice is called twice on each login
     * change.
     */
    private List<LogInChangeListener> mLogInChangeListeners = new ArrayList<>();
    /**
     * Compared together with mUserName in loginStateChanged to decide whether anything changed.
     */
    private int mLibraryId = ERPublizonDataSource.DEFAULT_LIBRARY_ID;
    /**
     * Null means logged out; it is also the key into mUsers, so settings saved while logged out go
     * under a null key.
     */
    private String mUserName = null;
    private ERPublizonJSUpdater mUpdater;
    /**
     * Created in onCreate, so pausePruneLoan and resumePruneLoan must not be called before
     * onCreate has run.
     */
    private PeriodicScheduler mScheduler;
    /**
     * Map from user name to per-user settings, stored as JSON in preferences and loaded lazily
     * when first needed.
     */
    private Map<String, User> mUsers;

    public ralmeLinApplication() {
        super();
        // The updater is built in the constructor, before onCreate, so updateUpdater can delegate
        // to it at any later point.
        mUpdater = new ERPublizonJSUpdater(this);
    }

    /**
     * Shows an error dialog with a fixed title and a single OK button rather than an actual toast.
     */
    public static void fancyToast(Context context, String text) {
        ERDialogActivity.launchDialog(context, "Hovsa..!", text, null, "OK");
    }

    /**
     * Looks for an activity that handles the market: link and belongs to the Play Store package,
     * then launches it explicitly; if none matches, it opens the store's web page instead.
     */
    public static void openGooglePlay(Context context) {
        final String appPackageName = "dk.melnetix.ralmeLin";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
        PackageManager manager = context.getPackageManager();
        boolean opened = false;
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        for (ResolveInfo info : infos) {
            // The split literal joins to the Play Store package name; activities from any other
            // package are skipped.
            if (!info.activityInfo.applicationInfo.packageName.equals("com.android" +
                    ".vending"))
                continue;
            ActivityInfo activity = info.activityInfo;
            ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity
                    .name);
            // NEW_TASK is needed because the context may not be an Activity; the other two flags
            // reuse and clear an existing store task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setComponent(name);
            context.startActivity(intent);
            opened = true;
            break;
        }
        // Runs only when no installed store activity resolved, such as on devices without the
        // store, so the browser handles the https link.
        if (!opened)
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google" +
                    ".com/store/apps/details?id=" + appPackageName)));
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Crash reporting is set up first so that failures in the rest of onCreate are reported.
        Fabric.with(this, new Crashlytics());

        SharedPreferences prefs = getSharedPreferences(getString(R.string
                .configuration_preferences), Context.MODE_PRIVATE);

        //check for upgrades
        int major_prev = prefs.getInt(getString(R.string.ralmelin_major_version_key), 0);
        int minor_prev = prefs.getInt(getString(R.string.ralmelin_minor_version_key), 0);
        int revision_prev = prefs.getInt(getString(R.string.ralmelin_revision_key), 0);

        // Must run before the new version numbers are written below; otherwise it would compare
        // against the current version and never clean up.
        upgrade(major_prev, minor_prev, revision_prev);

        // Copy the configuration from the resource files into the prefs
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(getString(R.string.prefs_images_web_service_base_url),
                getString(R.string
                        .images_web_service_base_url));
        editor.putString(getString(R.string.prefs_developer_mode_server_url), getString(R.string
                .developer_mode_server_url));
        editor.putString(getString(R.string.prefs_production_mode_server_url), getString(R
                .string.production_mode_server_url));
        editor.putString(getString(R.string.prefs_melnetix_api_key), getString(R.string
                .melnetix_api_key));

        // Store this version
        editor.putInt(getString(R.string.ralmelin_major_version_key), 2);
        editor.putInt(getString(R.string.ralmelin_minor_version_key), 3);
        editor.putInt(getString(R.string.ralmelin_revision_key), 14);

        editor.apply();

        // setup cookies
        CookieSyncManager.createInstance(this);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieHandler.setDefault(new WebkitCookieManagerProxy(null, CookiePolicy.ACCEPT_ALL));

        // Update App Configuration Singleton
        AppApplication.setApplicationContext(this);
        ralmeLinConfiguration config = new ralmeLinConfiguration();
        config.setPlatformVersion(Build.VERSION.RELEASE);
        config.setProductionMode(true);
        AppConfiguration.setAppConfiguration(config);

        // Initialize Publizon data source class
        ERPublizonDataSource.createInstance(this);

        // Update Cache Configuration Singleton
        CacheConfiguration.setCacheConfiguration(new ralmeLinCacheConfiguration());
        CacheConfiguration.getInstance().setContext(this);

        // In beta?
        ralmeLinConfiguration.setReaderInBeta(false);
        ralmeLinConfiguration.setPlayerInBeta(false);

        // Updaters only run with connectivity and without force; offline starts keep whatever
        // scripts are already present.
        if (NetworkHelper.isNetworkConnected(this)) {
            updateUpdater(ERPublizonJSUpdater.System.READER, false);
            updateUpdater(ERPublizonJSUpdater.System.PLAYER, false);
        }

        // Set the string resources
        TextUtil.setContext(this);

        // Clean up downloads
        EROfflineStorage.getInstance(this).removeDecryptedFiles();

        mgr.setAppConfiguration(AppConfiguration.getInstance(), this);
        mgr.enableCaching(ralmeLinCacheConfiguration.getInstance());

        // Prunes expired loans every 3600 seconds; the scheduler can be stopped and restarted
        // through pausePruneLoan and resumePruneLoan.
        Runnable pruneTask = () -> ERPublizonDataSource.getInstance().removeExpiredLoans();
        mScheduler = new PeriodicScheduler(this, pruneTask, 60*60); // Once every hour.
        mScheduler.start();

        // Sends the stored reading and listening states when the network comes back.
        registerReceiver(new NetworkChangeReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // Analytics tracking is initialized last, after the rest of the app setup.
        Webtrekk webtrekk = Webtrekk.getInstance();
        webtrekk.initWebtrekk(this);
    }

    /**
     * Removes all downloads when the previous version was below 2.3.1. For example, 1.9.x removes
     * them (major < 2), 2.2.5 removes them (minor < 3), 2.3.0 removes them (revision < 1), while
     * 2.3.1 and any 3.x version leave them untouched.
     */
    private void upgrade(int major, int minor, int revision) {
        if (major < 2) {
            //upgrading from versions < 2.x
            //remove all previous downloads
            EROfflineStorage.getInstance(this).removeAllDownloads();

        } else if (major == 2) {
            if (minor < 3) {
                //upgrading from versions < 2.3
                //remove all previous downloads
                EROfflineStorage.getInstance(this).removeAllDownloads();

            } else if (minor == 3) {
                if (revision < 1) {
                    //upgrading from versions < 2.3rev1
                    //remove all previous downloads
                    EROfflineStorage.getInstance(this).removeAllDownloads();
                }
            }

        }
    }

    /**
     * Delegates to the updater built in the constructor; force is passed through unchanged.
     */
    public void updateUpdater(ERPublizonJSUpdater.System system, boolean force) {
        mUpdater.update(system, force);
    }

    /**
     * Takes a resultlistener as input, typically from a splash screen. When the listener is
     * called, it means that all feeds are completed, and all data is in memory.
     */
    public void fetchData(IGInfoObjectResultListener resultListener) {
        // Starts two independent asynchronous fetches; only the info-object fetch reports to
        // resultListener, and its result is kept for getInfoObjects and getNewsObjects.
        mgr.fetchAllInfoObjects(new IGInfoObjectResultListener() {
            @Override
            public void getResult(List<IGInfoObject> objectlist) {
                // Keep the objects and pass them on
                mInfoObjects = objectlist;
                resultListener.getResult(objectlist);
            }

            @Override
            public void onError(String s) {
                resultListener.onError(s);
            }
        });

        // Prefetch the library list
        ERPublizonDataSource.getInstance().fetchLibraryList(new
                ERPublizonFetchLibraryListResultListener() {
            @Override
            public void getError(int code, String msg) {
            }

            @Override
            public void getLibraryList(List<String> libraryIdList) {
            }
        });
        // Runs on the calling thread right after both fetches start, so it may finish before
        // either callback.
        mUsers = loadUserSettings();
    }

    @NonNull
    public Map<String, User> loadUserSettings() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String serializedUsers = prefs.getString(User.USERS_KEY, null);
        Type type = new TypeToken<HashMap<String, User>>() {
        }.getType();
        Map<String, User> map = new Gson().fromJson(serializedUsers, type);
        if (map == null) {
            map = new HashMap<>();
        }
        return map;
    }

    public List<IGInfoObject> getInfoObjects() {
        return mInfoObjects;
    }

    /**
     * Builds a new list on each call with only objects whose type is exactly "newsitem", in their
     * fetched order; it is empty before the first fetch completes.
     */
    public List<IGInfoObject> getNewsObjects() {
        List<IGInfoObject> newslist = new ArrayList<IGInfoObject>();

        if (mInfoObjects != null) {
            // Add all news objects to the newslist - for later paging of the news.
            for (IGInfoObject obj : mInfoObjects) {
                if (obj.getType() != null && obj.getType().equals("newsitem")) {
                    newslist.add(obj);
                }
            }
        } else {
            Log.e(TAG, "mInfoObjects was null");
        }
        return newslist;
    }

    public void addLoginChangeListener(LogInChangeListener listener) {
        mLogInChangeListeners.add(listener);
    }

    public void removeLoginChangeListener(LogInChangeListener listener) {
        mLogInChangeListeners.remove(listener);
    }

    public int getLibraryId() {
        return mLibraryId;
    }

    public String getUserName() {
        return mUserName;
    }

    /**
     * Returns null when no settings have been saved under the current user name.
     */
    @Nullable
    public User getCurrentUser() {
        if (mUsers == null) {
            mUsers = loadUserSettings();
        }
        return mUsers.get(mUserName);
    }

    /**
     * Replaces any existing entry for the current user name, even when that name is null, and
     * persists the whole map at once.
     */
    public void setUser(int phone, String mail) {
        if (mUsers == null) {
            mUsers = loadUserSettings();
        }
        mUsers.put(mUserName, new User(mUserName, phone, mail));
        saveUserSettings();
    }

    /**
     * Serializes the whole map; if mUsers is still null, Gson writes "null", which
     * loadUserSettings later reads back as an empty map.
     */
    public void saveUserSettings() {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Gson gson = new Gson();
        String serializedUsers = gson.toJson(mUsers);
        editor.putString(User.USERS_KEY, serializedUsers);
        editor.apply();
    }

    /**
     * Reports success when the server still holds a session or when a stored-credential login is
     * accepted; it reports an error only when that fallback login fails.
     */
    public void verifySession(ERPublizonSimpleResultListener resultListener) {
        ERPublizonDataSource.getInstance().isAuthenticated(new
                ERPublizonPerformLoginResultListener() {
            // The two-argument overload keeps the stored pin code and uses the card number as the
            // user name and the retailer id as the library id.
            @Override
            public void getLogin(ERPublizonLogin login) {
                // Session still active on server
                loginStateChanged(login.getCardNumber(), login.getRetailerId());
                resultListener.success();
            }

            // Any error from the session check, not just an expired session, leads to a fresh
            // login with the stored credentials.
            @Override
            public void getError(int code, String msg) {
                // No active session; log in again with the stored credentials
                loginWithPersistedCredentials(new ERPublizonPerformLoginResultListener() {
                    @Override
                    public void getLogin(ERPublizonLogin login) {
                        // Login succeeded
                        resultListener.success();
                    }

                    @Override
                    public void getError(int code, String msg) {
                        // Login failed
                        resultListener.error(code, msg);
                    }
                });
            }
        });
    }

    /**
     * Has three outcomes: a server login when online, an unverified local login when offline, or a
     * logout with error code -1 when the user name or pin code is missing.
     */
    private void loginWithPersistedCredentials(final ERPublizonPerformLoginResultListener
                                                       listener) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        final int libraryId = prefs.getInt("libraryId", ERPublizonDataSource.DEFAULT_LIBRARY_ID);
        final String user = prefs.getString("user", null);
        final String pinCode = prefs.getString("pinCode", null);

        if (user != null && pinCode != null) {
            if (NetworkHelper.isNetworkConnected(this)) {
                ERPublizonDataSource.getInstance().authenticate(new
                                ERPublizonPerformLoginResultListener() {
                                    @Override
                                    public void getLogin(ERPublizonLogin publizonLogin) {
                                        loginStateChanged(user, pinCode, libraryId);
                                        listener.getLogin(publizonLogin);
                                    }

                                    @Override
                                    public void getError(int code, String msg) {
                                        Log.d(TAG, "Error " + code + " authenticating: " + msg);
                                        // These four codes mean the account itself was rejected,
                                        // so the session is cleared; any other error code is
                                        // treated as a successful login with the stored values.
                                        if (code == getResources().getInteger(R.integer
                                                .error_code_invalid_username_or_password) ||
                                                code == getResources().getInteger(R.integer
                                                        .error_code_user_temp_blocked) ||
                                                code == getResources().getInteger(R.integer
                                                        .error_code_card_temp_blocked) ||
                                                code == getResources().getInteger(R.integer
                                                        .error_code_no_library_access)
                                                ) {
                                            logout();
                                            listener.getError(code, msg);
                                        } else {
                                            // Other errors: keep the stored user logged in
                                            loginStateChanged(user, pinCode, libraryId);
                                            // Builds a login result locally from the stored
                                            // library id and user name, because the server
                                            // returned none.
                                            listener.getLogin(new ERPublizonLogin(true, true,
                                                    libraryId, user));
                                        }
                                    }
                                },
                        libraryId, user, pinCode);
            } else {
                // No connectivity - hope for the best
                Log.d(TAG, "No network access!");
                // Offline, the stored credentials are accepted without any server check, so the
                // app stays usable without a connection.
                loginStateChanged(user, pinCode, libraryId);
                listener.getLogin(new ERPublizonLogin(true, true, libraryId, user));
            }
        } else {
            // logout clears the stored user and pin code, so later calls also end up here until
            // the user logs in again.
            logout();
            listener.getError(-1, getString(R.string.log_in_credentials_unavailable));
        }
    }

    /**
     * Stores a null user and pin code and the default library; does nothing if already logged out
     * with the default library.
     */
    public void logout() {
        loginStateChanged(null, null, ERPublizonDataSource.DEFAULT_LIBRARY_ID);
    }

    /**
     * Used when the server confirms a session but supplies no pin code, so the stored one is
     * written back unchanged.
     */
    private void loginStateChanged(String aUsername, int aLibraryId) {
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String pinCode = prefs.getString("pinCode", null);
        loginStateChanged(aUsername, pinCode, aLibraryId);
    }

    /**
     * Order matters: it saves the credentials, sends pending reading state, updates the fields,
     * notifies listeners, and then prefetches data for a logged-in user.
     */
    public void loginStateChanged(String aUsername, String aPinCode, int aLibraryId) {
        // Comparison is null-safe. For example, with "a" and library 5 current, a call with "a"
        // and 5 returns early even if the pin code differs, so a new pin code alone is not saved;
        // a call with "a" and 6 proceeds.
        if ((aUsername == null && mUserName == null || (aUsername != null && aUsername.equals
                (mUserName))) && aLibraryId == mLibraryId) {
            /** Same user is logged in ie. No change */
            return;
        }
        /** Saved the given credentials */
        SharedPreferences prefs = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("user", aUsername);
        editor.putString("pinCode", aPinCode);
        editor.putInt("libraryId", aLibraryId);
        editor.apply();

        // Called before mUserName and mLibraryId change, so the state is sent while the previous
        // user is still recorded here.
        ERReadingStateManager.getInstance(this).sendDirtyStateToServer();

        mUserName = aUsername;
        mLibraryId = aLibraryId;
        // The fields are already updated, so listeners calling getUserName or getLibraryId see the
        // new values.
        for (LogInChangeListener listener : mLogInChangeListeners) {
            listener.callback(aUsername, aLibraryId);
        }

        // Download loans, reading list and reservations
        if (getUserName() != null) {
            // These three requests ignore their results; they only fill the data source with the
            // new user's loans, reading list and reservations.
            preFetchLoans();
            preFetchReadingList();
            preFetchReservations();
        }
    }

    private void preFetchReservations() {
        ERPublizonDataSource.getInstance().fetchReservations(new
                ERPublizonGetReservationsResultListener() {
            @Override
            public void getResult(Map<String, ERPublizonReservation> reservationMap) {
            }

            @Override
            public void getError(int code, String msg) {
                // Expected failures while logged out or offline are dropped silently; only other
                // errors are logged.
                if (notLoggedInOrNoConnection(msg)) {
                    return;
                }
                Log.e(TAG, "Fetch reservations failed: " + code + " - " + msg);
            }
        });
    }

    private void preFetchReadingList() {
        ERPublizonDataSource.getInstance().fetchReadingList(new
                ERPublizonFetchReadingListItemResultListener() {
            @Override
            public void getResult(HashMap<String, ERPublizonReadLaterListItem> result) {
            }

            @Override
            public void getError(int code, String msg) {
                if (notLoggedInOrNoConnection(msg)) {
                    return;
                }
                Log.e(TAG, "Fetch reading list failed: " + code + " - " + msg);
            }
        });
    }

    private void preFetchLoans() {
        ERPublizonDataSource.getInstance().fetchLoans(new
                ERPublizonFetchLoansResultListener() {
            @Override
            public void getResult(HashMap<String, ERPublizonLoan> regularLoans, HashMap<String,
                    ERPublizonLoan> subscriptionLoans) {
            }

            @Override
            public void getError(int code, String msg) {
                if (notLoggedInOrNoConnection(msg)) {
                    return;
                }
                Log.e(TAG, "Fetch loans failed: " + code + " - " + msg);
            }
        });
    }

    /**
     * Returns true and neutralizes the error if we are not logged in or the error is due to the
     * lack of network.
     *
     * @param msg The message
     * @return true if neutralized
     */
    private boolean notLoggedInOrNoConnection(String msg) {
        // Returns true when no user is logged in, when the device is offline, or when the message
        // contains either network error string. For example, a message containing the network
        // exception text is suppressed even while online.
        return (getUserName() == null
                || !NetworkHelper.isNetworkConnected(this)
                || msg.contains(getString(R.string.network_error_exception))
                || msg.contains(getString(R.string.network_error_result_null)));
    }

    public void pausePruneLoan() {
        // Stops the hourly loan pruning until resumePruneLoan starts the same scheduler again.
        mScheduler.stop();
    }

    public void resumePruneLoan() {
        mScheduler.start();
    }
}
