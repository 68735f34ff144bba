package dk.ralmelin.data;

/**
 * Callback that passes an order token together with an integer status.
 */
public interface LogInChangeListener {
    void callback(String orderToken, int status);
}
