/*
 * Collects the pieces of a user error report: a description, an email, a default message, a
 * throwable and free-form extra text. The constructor gathers a block of device and app details
 * once. It reads the application context, the configuration singleton, the version info, the
 * active network, the interface addresses and the display size. getExtra appends that block to the
 * caller's extra text.
 */
package dk.melnetix.lib.utils.log;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;

import dk.melnetix.lib.utils.AppApplication;
import dk.melnetix.lib.utils.AppConfiguration;
import dk.melnetix.lib.utils.VersionUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class ErrorReport {
    private String extra;
    private String description;
    private String email;
    private String defaultMessage;
    private Throwable exception;
    private String autoExtras;

    public ErrorReport() {
        final DisplayMetrics displayMetrics = AppApplication.getAppContext().getResources().getDisplayMetrics();
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) AppApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);

        // The block is built only once, here, so later network or configuration changes are not
        // reflected in a report object that already exists.
        autoExtras = "Automatic extras:\n";
        autoExtras += "Customer id: " + AppConfiguration.getInstance().getCustomerId() + "\n";
        autoExtras += "Gallery id: " + AppConfiguration.getInstance().getGalleryId() + "\n";
        autoExtras += "App version: " + VersionUtils.getVersion() + "(" + VersionUtils.getVersionNickName() + ")\n";
        // The network type line is left out entirely when there is no connectivity service or no
        // active network, for example when the device is offline.
        if (connectivityManager != null) {
            final NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetworkInfo != null) {
                autoExtras += "Network type: " + activeNetworkInfo.getTypeName() + "\n";
            }
        }
        // This can be an empty string when every address is loopback or interface listing fails.
        autoExtras += "Device IP addresses: " + getLocalIpAddresses() + "\n";
        if (displayMetrics != null) {
            autoExtras += "Display size: " + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels + "\n";
        }
        autoExtras += "Phone model: " + android.os.Build.MODEL + "\n";
        autoExtras += "Phone manufacturer: " + android.os.Build.MANUFACTURER + "\n";
        // The trailing blank line separates the automatic block from anything appended after it.
        autoExtras += "\n";
    }

    public String getExtra() {
        // The two strings are joined with no separator. If setExtra was never called, Java string
        // concatenation turns the null into the text "null" in front of the automatic block.
        return extra + autoExtras;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getDefaultMessage() {
        return defaultMessage;
    }

    public void setDefaultMessage(String defaultMessage) {
        this.defaultMessage = defaultMessage;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }

    /**
     * Walks every network interface and each of its addresses, skipping loopback ones. Each kept
     * address gets ", " after it, so two addresses give "A, B, " with a trailing separator.
     */
    private String getLocalIpAddresses() {
        String ret = "";
        try {
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress()) {
                        ret += inetAddress.getHostAddress() + ", ";
                    }
                }
            }
        } catch (SocketException ex) {
            // The error is only printed, and whatever addresses were collected before the failure
            // are still returned.
            ex.printStackTrace();
        }

        return ret;
    }
}
