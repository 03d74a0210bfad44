package mpp.library;

import android.content.Context;
import android.os.Build;

/**
 * Uncaught exception handler that emails the entire UserLog
 */
public class EmailUncaughtException implements Thread.UncaughtExceptionHandler
{
	private Context context;

	private Thread.UncaughtExceptionHandler defaultHandler;

	private String appTitle;

	/**
	 * Handler for uncaught exceptions.
	 *
	 * @param context Context object.
	 */
	public EmailUncaughtException(Context context)
	{
		// Captures whatever default handler is installed when this is constructed. That handler is
		// the one the exception is passed on to afterwards.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		// The application context is kept so no Activity is held by this handler.
		this.context = context.getApplicationContext();
		this.appTitle = AndroidUtil.getApplicationTitle(context);
	}

	/**
	 * Returns the description of the exception.
	 *
	 * @param label Optional label placed before the description.
	 * @param e Exception to get the message for.
	 * @return String containing the stack trace.
	 */
	private String getExceptionStack(String label, Throwable e)
	{
		StringBuilder sb = new StringBuilder();
		if (label != null)
		{
			sb.append(label).append('\n');
		}
		sb.append("Message: ").append(e.getMessage()).append("\n");
		sb.append("Exception: ").append(e).append("\n");

		StackTraceElement[] elements = e.getStackTrace();
		for (StackTraceElement trace : elements)
		{
			sb.append(trace.toString()).append("\n");
		}

		if (e.getCause() != null)
		{
			// Causes are appended recursively, so the whole cause chain appears, each part under
			// its own label.
			sb.append(getExceptionStack("Caused by...\n", e.getCause()));
		}

		return sb.toString();
	}

	/**
	 * Rethrows the specified exception to the default handler.
	 *
	 * @param thread  Thread that encountered an uncaught error.
	 * @param ex Exception to throw.
	 */
	public void rethrowException(Thread thread, Throwable ex)
	{
		if (defaultHandler != null)
		{
			// re-throw critical exception further to the os (important)
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * Event called when we have a uncaught exption. This will log it to storage and email the user log.
	 *
	 * @param thread  Thread that reported the exception.
	 * @param ex Exception to handle.
	 * @see java.lang.Thread.UncaughtExceptionHandler#uncaughtException(java.lang.Thread, java.lang.Throwable)
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		// The exception is written to the user log first so the emailed log includes it.
		UserLog.writeException("Uncaught Exception!", ex);

		final int sdkver = Build.VERSION.SDK_INT;
		final String brand = Build.BRAND;
		final String manufacturer = Build.MANUFACTURER;
		final String model = Build.MODEL;
		String uex = getExceptionStack("Uncaught exception...\n", ex);

		String msg = "Exception for " + appTitle + "\n" + "On android: " + sdkver + "\n" + "Device: " + brand + "/"
				+ manufacturer + "/" + model + "\n" + uex;

		AndroidUtil.emailUserLog(context, appTitle + " " + ex.toString(), msg);

		// Passed on after the email is prepared so the previous handler's normal crash handling
		// still runs.
		rethrowException(thread, ex);
	}

}
