package dk.ralmelin.data;

/**
 * Callback that passes the logged-in user name (null after logout) together with the library id.
 */
public interface LogInChangeListener {
    void callback(String userName, int libraryId);
}
