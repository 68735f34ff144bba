package dk.melnetix.lib.utils;

import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import dk.melnetix.lib.utils.log.ErrorReport;

/**
 * All projects must implement and register this class in the Manifest file
 */
public class AppApplication extends Application implements
		Thread.UncaughtExceptionHandler {

	/**
	 * Stays null until setApplicationContext is called, and both toast methods pass it to
	 * Toast.makeText.
	 */
	private static Context context;

	/**
	 * The default handler before this one is installed; uncaught exceptions are handed on to it.
	 */
	private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	/**
	 * Caches the given context for global use
	 * 
	 * @param context
	 */
	public static void setApplicationContext(Context context) {
		AppApplication.context = context;
	}

	/**
	 * Retrieves a global context that can be used when no context is available
	 * 
	 * @return Context
	 */
	public static Context getAppContext() {
		return AppApplication.context;
	}

	/**
	 * Convenience method for showing toast from background threads. Context
	 * must be set first using setApplicationContext.
	 * 
	 * @param messageId
	 *            String id as defined in the strings xml file.
	 * @param length
	 *            Duration of the toast.
	 * @return Toast. Also already shown.
	 */
	public static Toast toast(int messageId, int length) {
		// Any length other than LENGTH_LONG is shown as LENGTH_SHORT.
		Toast toast = Toast.makeText(context, messageId,
				length == Toast.LENGTH_LONG ? Toast.LENGTH_LONG
						: Toast.LENGTH_SHORT);
		toast.show();
		return toast;
	}

	/**
	 * Convenience method for showing toast from background threads.
	 * 
	 * @param message
	 *            Text to show.
	 * @param length
	 *            Duration of the toast.
	 * @return Toast. Also already shown.
	 */
	public static Toast toast(String message, int length) {
		// Same length mapping as the resource-id variant.
		Toast toast = Toast.makeText(context, message,
				length == Toast.LENGTH_LONG ? Toast.LENGTH_LONG
						: Toast.LENGTH_SHORT);
		toast.show();
		return toast;
	}

	/**
	 * This method is called when an uncaught exception occurs.
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable tr) {
		// The report carries the throwable, an empty email and a description built from the app
		// version plus the exception class. That description is shown as a long toast, then the
		// exception goes on to the previous default handler.
		try {
			ErrorReport report = new ErrorReport();
			report.setException(tr);
			report.setEmail("");
			report.setDescription(VersionUtils.getVersion()
					+ ". Uncaught exception " + tr.getClass().toString());
			toast(report.getDescription(), Toast.LENGTH_LONG);
		} finally {
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(thread, tr);
			}
		}
	}

}
