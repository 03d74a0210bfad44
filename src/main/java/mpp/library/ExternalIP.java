package mpp.library;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Calendar;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Retrieve external ip address.
 */
public class ExternalIP
{
	private static String lastIp;
	private static long time;
	private static ExecutorService executor = Executors.newSingleThreadExecutor();

	/**
	 * Gets current ip.
	 * 
	 * @return Current ip address.
	 * @throws IOException
	 *             on connection reset, host down, or internet access disabled.
	 */
	public static String getIp() throws IOException
	{
		// The service answers with the address as a single line of text.
		URL whatismyip = new URL("http://checkip.amazonaws.com");

		BufferedReader in = null;
		try
		{
			in = new BufferedReader(new InputStreamReader(whatismyip.openStream()));

			// readLine returns null on an empty response. lastIp then becomes null while time is
			// still updated.
			lastIp = in.readLine();
			time = System.currentTimeMillis();
		}
		finally
		{
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				// do nothing
			}
		}

		return lastIp;
	}

	/**
	 * Retrieves our ip address and returns it to the specified callback.
	 * 
	 * @param callback
	 *            Callback to return the value to.
	 * @param hoursAgeLimit
	 *            Age limit of last checked ip address.
	 */
	public static void getIp(final Callback callback, final int hoursAgeLimit)
	{
		// A single thread, so requests run in order and callbacks are made on that thread.
		executor.submit(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					callback.externalIp(getLastIp(hoursAgeLimit));
				}
				catch (Exception ex)
				{
					// Lookup failures, including IOException, go to error instead of externalIp.
					callback.error(ex);
				}
			}
		});
	}

	/**
	 * Gets ip address from last check.
	 * 
	 * @return Last known ip address.
	 */
	public static String getLastIp()
	{
		return lastIp;
	}

	/**
	 * Gets ip address based on the age.
	 * 
	 * @param hours
	 *            Maximum age (in hours) of the last known ip address before it is checked again.
	 * @return Last known ip address or whatismyip.
	 * @throws IOException
	 *             on connection reset, host down, or internet access disabled.
	 */
	public static String getLastIp(int hours) throws IOException
	{
		// Cutoff is now minus hours. For example, with hours 2 at 14:00, a value fetched before
		// 12:00 is fetched again. time starts at 0, so the first call always fetches.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.HOUR_OF_DAY, -hours);

		if (cal.getTimeInMillis() > time)
		{
			getIp();
		}

		return lastIp;
	}

	/**
	 * Main method for testing. Args are not used.
	 * 
	 * @param args
	 *            None used.
	 */
	public static final void main(String[] args)
	{
		try
		{
			System.out.println("CurrentIP: " + getIp());
		}
		catch (Throwable e)
		{
			e.printStackTrace(System.err);
		}
	}

	/**
	 * Interface used on callback for ip address.
	 */
	public interface Callback
	{
		/**
		 * Called when ip address is retrieved or an error occurs.
		 * 
		 * @param ip
		 *            Ip address.
		 */
		void externalIp(String ip);

		/**
		 * Called on an error getting external ip.
		 * 
		 * @param e
		 *            The error exception.
		 */
		void error(Exception e);
	}
}
