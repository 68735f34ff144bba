/*
 * Holds a supported flag, a redirect URL and a user message, with getters only; nothing in the
 * class assigns the fields, so they stay false and null unless filled by reflection.
 */
package dk.ralmelin.data.ObjectModel;

public class ERPublizonSupported {
    private boolean isSupported;
    private String androidRedirectUrl;
    private String userMessage;

    public ERPublizonSupported() {
    }

    public boolean getIsSupported() {
        return isSupported;
    }

    public String getAndroidRedirectUrl() {
        return androidRedirectUrl;
    }

    public String getUserMessage() {
        return userMessage;
    }
}
