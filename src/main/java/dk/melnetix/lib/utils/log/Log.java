/*
 * Thin wrappers around Android logcat that forward debug, warning and error messages only while
 * the shared configuration reports production mode. Each forwarded message is also passed to a
 * file logging hook.
 */
package dk.melnetix.lib.utils.log;

import dk.melnetix.lib.utils.AppConfiguration;

import java.io.FileWriter;

public class Log {
    public static final boolean fileLoggingEnabled = false;
    public static FileWriter writer;

    public static void d(String tag, String msg) {
        // When production mode is off, the message is dropped here, before reaching logcat or the
        // file hook.
        if (AppConfiguration.getInstance().getProductionMode()) {
            android.util.Log.d(tag, msg);
            fileLog(tag, msg);
        }
    }

    public static void w(String tag, String msg) {
        if (AppConfiguration.getInstance().getProductionMode()) {
            android.util.Log.w(tag, msg);
            fileLog(tag, msg);
        }
    }

    public static void e(String tag, String msg) {
        if (AppConfiguration.getInstance().getProductionMode()) {
            android.util.Log.e(tag, msg);
            fileLog(tag, msg);
        }
    }

    private static void fileLog(String tag, String msg) {
    }
}
