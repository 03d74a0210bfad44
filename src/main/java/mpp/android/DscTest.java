/*
 * Diagnoses the link between the phone and an envisalink device, using the address and password
 * passed in the launching intent. When the activity is created, and on each Test click, it
 * disables the test and email buttons and runs on a background thread. The first check is an HTTP
 * request with Basic authentication to the device's web page. The second is a TCP session on port
 * 4025 that exchanges CR LF terminated lines, each ending in a two-digit hex checksum. Every step
 * appends a timestamped line to the results view, and the email button later gathers those lines
 * into a send intent.
 */
package mpp.android;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import mpp.library.AndroidUtil;
import mpp.library.Util;

/**
 * DSC Test - helps to verify the correct address/password
 * and check the network connection from the phone's perspective
 */
public class DscTest extends AppCompatActivity 
{
    /**
     * Milliseconds, used both as the TPI connect timeout and as the socket read timeout, so a
     * silent device makes a blocking read fail with SocketTimeoutException after 10 seconds.
     */
    private final static int TIME_OUT = 10000;
    
    /**
     * Set to true only in receive() when a 615 line arrives, reset at the start of each TPI run
     * and read afterwards to pick the final result line.
     */
    private boolean completed = false;
    /**
     * Held in a field so the cleanup after receive() can shut down and close whichever socket the
     * current TPI run opened.
     */
    private Socket socket = null;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super .onCreate(savedInstanceState);
		setContentView(mpp.dsc.R.layout.activity_dsc_test );

		findViewById(mpp.dsc.R.id.testButton).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Both buttons stay disabled until the end of runTpiTest re-enables them on the UI
				// thread, so a second run cannot start while the network work is in progress.
				findViewById(mpp.dsc.R.id.testButton).setEnabled(false);
				findViewById(mpp.dsc.R.id.emailButton).setEnabled(false);
				new Thread(new Runnable()
				{
					@Override
					public void run() 
					{
						// Network I/O must stay off the UI thread; runTest posts its output back
						// through addResult and showMessageDialog.
						runTest();
					}
				}).start();
			}
		});
		
		findViewById(mpp.dsc.R.id.emailButton).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
			    try
			    {
				    Intent email = new Intent(android.content.Intent.ACTION_SEND);
				    email.setType("text/html");
				    email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "results@dsc-test.example" });
					email.putExtra(android.content.Intent.EXTRA_SUBJECT, "DscTest Results from " + Util.formatDateTime(System.currentTimeMillis()));
					StringBuilder body = new StringBuilder();
					ViewGroup results = findViewById(mpp.dsc.R.id.results);
					// Every child of the results view was added by addResult as a TextView, which
					// makes the cast safe; each line becomes one line of the mail body.
					for (int i = 0; i < results.getChildCount(); i++)
					{
					    body.append(((TextView)results.getChildAt(i)).getText());
					    body.append('\n');
					}
					email.putExtra(android.content.Intent.EXTRA_TEXT, body.toString());
				    startActivity(Intent.createChooser(email, "Send Email"));
			    }
			    catch (Exception ex)
			    {
			        // Any failure while building or starting the chooser is reported in a dialog
			        // instead of ending the click handler with an exception.
			        showMessageDialog("Could not send email", ex.toString());
			    }
			}
		});
		
		findViewById(mpp.dsc.R.id.faqPageButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AndroidUtil.startWebActivity(DscTest.this, "http://dsckeypad.example/faq");
			} 
		});

		findViewById(mpp.dsc.R.id.deviceWebButton).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Opens the device's own web page with user 'user' and the entered password placed
				// in the user-info part of the URL, so the browser can log in without a prompt.
				AndroidUtil.startWebActivity(DscTest.this, "http://user:" + getPassword() + "@" + getAddress());
			} 
		});
		
		// The test starts as soon as the screen is created, with the same button handling as a
		// manual Test click.
		findViewById(mpp.dsc.R.id.testButton).setEnabled(false);
		findViewById(mpp.dsc.R.id.emailButton).setEnabled(false);
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				runTest();
			}
		}).start();		
	}
	
	@Override
	protected void onResume() 
	{
		Util.Log.d(Util.getLogClass(this), "Entering DscTest mode");
		// Each time the activity resumes, DscService is told to disconnect and stop, so this
		// test's socket is not competing with the service for the device.
		DscService.sendDisconnectIntent(this);
		DscService.stopService(this);

		super.onResume();
	}
	@Override
	protected void onPause()
	{
		Util.Log.d(Util.getLogClass(this), "Leaving DscTest mode");
		super.onPause();
	}
	
	private void addResult(final String msg)
	{
		// Results are produced on background threads, but views may only be changed on the UI
		// thread, so the new TextView is added from a posted runnable.
		runOnUiThread(new Runnable()
		{
			@Override
			public void run() 
			{
				TextView text = new TextView(DscTest.this);
				text.setText(Util.formatDateTime(System.currentTimeMillis()) + " " + msg);
				((ViewGroup) findViewById(mpp.dsc.R.id.results)).addView(text);
			}
		});
	}
	
	private void addException(Throwable ex)
	{
		addResult("Exception: " + ex.toString());
	}
	
	/**
	 * Turns known network failures into an explanatory dialog and ignores every other exception.
	 * ConnectException is a subclass of SocketException, so it must be tested first or it would
	 * get the generic reset message. The 401 case matches the IOException text built by
	 * fetchResponse, for example "401 Unauthorized".
	 */
	private void checkException(Throwable ex)
	{
    	String title;
    	String message; 
        if (ex instanceof SocketTimeoutException)
        {
        	title = ex.toString();
        	message = "A timeout occurred attempting to contact the device at " + getAddress() + "  Is this the correct device address?  Use a web browser to verify that you can access it's web page at that address.  Caused by: " + ex.toString();
        }
        else if (ex instanceof ConnectException)
        {
       		title = ex.toString();
       		message = "A connection with the device at " + getAddress() + " could not be established.  Is this the correct device address?  Use the 'Device Web Page' to verify that you can access the device at that address.  If it is correct, try resetting the device from the it's network page (use the Device Web Page button) (link on the top right, then reset on the bottom left) and try again.  Caused by: " + ex.toString();        		
        }
        else if (ex instanceof SocketException)
        {
        	title = ex.toString();
        	message = "A connection with the device at " + getAddress() + " could not be established.  An ECONNRESET usually indicates that another device is alread connected to the envislink which can only accept one connection at a time.  You may need the DscServer app (from Google Play) to support more than one connection.  Occasionally this is can happen when the phone drops it's connection to the envisalink and the  envisalink has not noticed.  Open the device's web page and try resetting it from the network page (use the Device Web Page button) (link on the top right, then reset on the bottom left) and try again.  Caused by: " + ex.toString();		        	
        } 
        else if (ex.toString().contains("401"))
        {
        	showMessageDialog("Invalid Password", "The envisalink card did not accept the provided password.  Check the password and try again.");
        	return;
        }
        else
        	return;

        showMessageDialog(title, message); 
	}
	
	/** attempt to connect to the device with the provided address, username 'user' and the provided password */
	private void runTest()
	{
		// Runs on a background thread. It performs the HTTP check, then always calls runTpiTest,
		// even if the web check failed, so both results appear in the log.
		addResult(AndroidUtil.getApplicationTitle(this));
		addResult("Starting test, android: " + Build.VERSION.SDK_INT + ", phone: " + Build.BRAND + "/" + Build.MANUFACTURER + "/" + Build.MODEL + "...");
		addResult("Current IP " + AndroidUtil.getIpAddress(this));
		
	    HttpURLConnection connection = null;

	    try
	    {
	    	// The URL has no port, so the device's web server is reached on the default HTTP port.
	    	connection = (HttpURLConnection) new URL("http://" + getAddress()).openConnection();
	    	connection.setConnectTimeout(5000);	    	
	    	connection.setReadTimeout(10000);
		    // Basic authentication: "user:" plus the password, Base64 encoded. NO_WRAP keeps the
		    // header value on one line.
		    String auth = "Basic " + Base64.encodeToString(("user:" + getPassword()).getBytes(), Base64.NO_WRAP);
		    connection.addRequestProperty ("Authorization", auth);
		    addResult("Attempting to connect to envisalink at http://" + getAddress() + "...");
		    String response = fetchResponse(connection);
		
		    // check the title
            if (response.contains("Envisalink"))
            {
                // The offset 7 is the length of "<TITLE>", so the extracted text lies between the
                // opening and closing title tags.
                addResult("Device: " + response.substring(response.indexOf("<TITLE>") + 7, response.indexOf("</TITLE>")));
                addResult("Web connection test succeeded.");
            }
            else
            {
			    // A page without "Envisalink" is logged in full so the mailed results show what
			    // actually answered at that address.
			    addResult(response);
			    showMessageDialog("Incorrect envisalink address", "The envisalink card does not appear to be at " + getAddress() + ".  Verify the address and try again.");
            }
	    }
        catch (IOException ex)
        {
        	addResult("Web connection test failed.");
        	addException(ex);
        	checkException(ex);
        }
	    finally
	    {
	    	// Runs on success and on failure, before the TPI test opens its own connection to the
	    	// same device.
	    	Util.closeConnection(connection);
	    }
		runTpiTest();
	}
	
	/**
	 * Starts its own thread for the socket session. The final runnable relabels the test button
	 * and re-enables both buttons, whatever the outcome.
	 */
	private void runTpiTest()
	{
		new Thread(new Runnable()
		{
			@Override
			public void run() 
			{
				completed = false;
	            addResult("Starting TPI test to " + getAddress() + "...");
	            try 
	            {         
	                socket = new Socket();
	                socket.setKeepAlive(true);
	                socket.setSoTimeout(TIME_OUT);
	                socket.setTcpNoDelay(true);
	                // Port 4025 is the TPI port this test talks to; connect gives up after
	                // TIME_OUT milliseconds.
	                socket.connect(new InetSocketAddress(getAddress(), 4025), TIME_OUT);       
	                receive(socket, getPassword());
	            }
	            catch (Exception ex)
	            {
	                // error connecting or receiving or processing 
	            	checkException(ex);
	                addException(ex);
	            }

	            if (socket != null)
	            {
	            	try
	            	{
	            		// a connect that failed leaves the socket unconnected: nothing to shut down
	            		if (socket.isConnected())
	            		{
	            			socket.shutdownInput();
	            			socket.shutdownOutput();
	            		}
	                    socket.close();
	            	}
	            	catch (Exception ex) { }
	            }
	            // completed is true only when receive() broke out of its loop on a 615 line; every
	            // other exit, including exceptions, reports failure.
	            addResult(completed ? "Test completed successfully." : "Test did not complete successfully.");
	            runOnUiThread(new Runnable()
	            {
	            	public void run()
	            	{
	            		((Button) findViewById(mpp.dsc.R.id.testButton)).setText("Rerun Test");
	            		findViewById(mpp.dsc.R.id.testButton).setEnabled(true);
	            		findViewById(mpp.dsc.R.id.emailButton).setEnabled(true);
	            	}
	            });
			}}).start();
	}
	
	private String getAddress()
	{
		return getIntent().getStringExtra("address");
	}

	private String getPassword()
	{
		return getIntent().getStringExtra("password");
	}
	
	/**
	 * connect with the envisalink and service requests
	 */
	private void receive(Socket socket, String password) throws Exception
	{
		// start by reading until the socket is disconnected
		boolean sent = false;
		// Only warns; the full password is still sent with every 005 command.
		if (password != null && password.length() > 6)
		{
			addResult("Warning: password may be too long (TPI accepts 6 chars max)");
		}
		// Declared outside the loop because the check after the loop uses the last value read to
		// tell end of stream (-1) from a deliberate break.
		int read = 0;
		while (true)
		{            
			// read a response
			// - we read until LF, skipping CR, and verify the checksum
    		List<Byte> data = new ArrayList<Byte>();
			// Reads one byte at a time until LF or end of stream, so a line still includes its CR
			// and LF bytes when shown in hex.
			while (true)
			{
				read = socket.getInputStream().read();			

				if (read == -1)
					break;

				data.add((byte) read);
				if (read == '\n')
					break;
			}
			if (data.size() > 0)
                addResult("RCVD (hex): " + toHexString(data));
			// End of stream ends the session here; the check after the loop then shows the
			// disconnect dialog and throws.
			if (read == -1 || !socket.isConnected())
			{
				break;
			}

			// get data into a string for processing
			String response = "";
			// Rebuilds the text by skipping CR and stopping at the first LF, so "5053...\r\n"
			// yields just the payload plus its two checksum digits.
			for (Byte b: data)
			{	
				// discard EOM; discard ch(13,10)
				if (b == 13)
					continue;
				if (b == 10)
					break;
				response = response + ((char) b.intValue());
			}
            addResult("  (text): " + response);

			if (isValid(response))
			{
				if (response.startsWith("5053"))
				{
					addResult("......Envisalink login request...");
					// Without a password the loop simply ends; read is not -1, so no disconnect
					// error follows and completed stays false.
					if (password != null)
					{
						transmit(socket, "005" + password);
						// Skips the 008 send at the end of this branch; the next line from the
						// device decides what happens.
						continue;
					}
					else
					{
						break;
					}
				}
				else if (response.startsWith("500"))
				{
					String code;
					// The acknowledged command follows "500". For "5000082D" the length is 8, so
					// the code is "008". A shorter line takes everything after the first three
					// characters.
					if (response.length() > 6)
						code = response.substring(3, 6);
					else 
						code = response.substring(3);
					addResult("......Envisalink ack'd command " + code + "...");
					if (code.equals("008"))
					{
						// Once 008 has been acknowledged, nothing more is sent; the loop waits for
						// the 615 line that marks success.
						continue;
					}
				}
				else if (response.startsWith("5051"))
				{
					addResult("......Envisalink accepted login...");
				}
				else if (response.startsWith("5050"))
				{
					addResult("......Envisalink reported incorrect password.");
			    	runOnUiThread(new Runnable()
			    	{
			    		public void run()
			    		{
					    	showMessageDialog("Invalid Password", "The envisalink card did not accept the provided password.  Check the password and try again.");
			    		}
			    	});
					break;  // abandon 
				}
				else if (response.startsWith("5052"))
					{
					addResult("......Envisalink reported password response was too slow.");
			    	runOnUiThread(new Runnable()
			    	{
			    		public void run()
			    		{
					    	showMessageDialog("Password Timeout", "The DscKeypad did not respond in time.  Check your network connection, network load, or device load.");
			    		}
			    	});
					break;  // abandon
				}
				else if (response.startsWith("615")) // Response to a 615 (Request TimerDump)
				{
					addResult("......Envisalink responded to TimerDump request.");
					// a TimerDump response means the interface is delivering data, so the test is done
					completed = true;
					break;
				}
				else 
				{
					addResult("......Unexpected response from envisalink.");
					break;
				}
				
				
				// after a login or an acknowledgement, send command 008
				transmit(socket, "008");
			}
			else if (response.toLowerCase().startsWith("4c6f67696e3a")) 
			{
				// response from a panel that is not supported
				addResult("The DscKeypad will only work with DSC panels");
				break;  // abandon here
			}
			else 
			{
				// the EVL3 firmware may strip the password from the TPI login request, so send it once anyway
				addResult("......invalid data or checksum");
				addResult("trying EVL3 work around - sending password anyway");
				// The sent flag allows a single retry: the first bad line sends the password once,
				// and a second bad line ends the session.
				if (password != null && sent == false)
				{
					sent = true;
					transmit(socket, "005" + password);
				}
				else
				{
					break;
				}
			}
		}		

        // check why we backed out: end of stream means the remote device closed the connection
        if (read == -1 || !socket.isConnected())
        {
            // Only end of stream or a lost connection reaches this point. The thrown exception is
            // caught in runTpiTest, which logs it and leaves completed false.
            showMessageDialog("The remote device disconnected unexpectedly", "  The envisalink card may be busy (another DscKeypad connection), or it may need to be reset.  Use a web browser to check http://" + getAddress() + ", login, then click the 'network' link on the top right.  Inspect the TPI status on the bottom left and reset the device if necessary.  Then retry the DscKeypad.");
            throw new Exception("The remote device disconnected unexpectedly.");
        }
	}

    @SuppressLint("DefaultLocale")
    private static String checksum(String data)
    {
    	int checksumVal = 0;
    	if (data != null)
    		checksumVal = computeChecksum(data);
   		// Pads to two hex digits and keeps the last two: a sum of 0x0A gives "000a", then "0A".
   		// For "008" the byte sum is 48+48+56=152, which gives "98".
   		String cs = "00" + Integer.toHexString(checksumVal);
   		return cs.substring(cs.length() - 2).toUpperCase();
    }
    
    private static int computeChecksum(String command)
    {
        int total = 0;
        for (char c : command.toCharArray())
        	total += c;

        // Only the low byte of the character sum is kept, so any sum over 255 wraps around; for
        // example, 301 becomes 45 (0x2D).
        return total & 0xff;
    }

	/** send a command to the envisalink */
    private void transmit(Socket s, String txt) throws IOException
    {
        // The checksum is appended before CR LF, so "008" goes out as "00898\r\n". getBytes uses
        // the platform default charset.
        byte[] data = (txt + checksum(txt)).getBytes();

        // add cr/lf
        byte[] crlf = new byte[data.length + 2];
        for (int ix = 0; ix < data.length; ix++)
        	crlf[ix] = data[ix];
        crlf[crlf.length - 2] = 13;
        crlf[crlf.length - 1] = 10;
        
        s.getOutputStream().write(crlf);
        s.getOutputStream().flush();
       
        // Logs the command with its checksum but without CR LF, matching the text form of received
        // lines.
        addResult("SENT " + txt + checksum(txt));
    }
    
    private String fetchResponse(HttpURLConnection c) throws IOException
    {
    	// Any status other than 200 becomes an IOException whose message starts with the numeric
    	// code, which checkException searches for "401".
    	if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
   			throw new IOException(c.getResponseCode() + " " + c.getResponseMessage());
   		return readStream(c);
    }
    private static String readStream(HttpURLConnection c) throws IOException
    {
        StringBuilder sb = new StringBuilder ();
        InputStream is = null;
		try 
	    {
			is = c.getInputStream();
			byte[] buff = new byte[1024];
			int cnt;
			// Each chunk is decoded into a String on its own as it is read; the stream is closed
			// in finally even when a read fails.
			while ((cnt = is.read(buff)) != -1)
				sb.append(new String(buff, 0, cnt));
	    }
	    finally 
	    {
	    	if (is != null)
	    	{
	    		is.close();
	    	}
	    }
        return sb.toString();
    }
    
    /** shows a message dialog on the UI thread */
	private void showMessageDialog(final String title, final String message)
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				try 
				{
					new AlertDialog.Builder(DscTest.this).setTitle(title).setMessage(message).setPositiveButton("Ok", null).show();
				}
				catch (Exception ex)
				{
					Util.Log.w(Util.getLogClass(DscTest.this), "Could not show dialog", ex);
				}
			}
		});
	}
	private static String toHexString(List<Byte> list)
	{
		StringBuilder sb = new StringBuilder();
		for (Byte b: list)
		{
            // Masking with 0xff turns negative bytes into 0 to 255, and values under 16 get a
            // leading zero, so byte -1 prints as "ff" and byte 10 as "0a".
            int u = b & 0xff;
            if (u < 16) sb.append("0");
			sb.append(Integer.toHexString(u));
		}
		return sb.toString();
	}
	
    /**
     * A line is valid when its last two characters, read as hex in either case, equal
     * computeChecksum of everything before them. For example, "5000082D" is valid because the
     * characters of "500008" sum to 301, and 301 & 0xff is 45 (0x2D).
     */
    public static boolean isValid(String response)
    {
    	if (response == null || response.length() < 2)
    		return false;
    	
    	try {
	    	int expectedChecksum = computeChecksum(response.substring(0, response.length() - 2));	    
	    	// parse the last two characters as the checksum
	    	int actualChecksum = Integer.parseInt(response.substring(response.length() - 2), 16);
	    	return (expectedChecksum == actualChecksum);
    	}
    	catch (Exception ex)
    	{
    		// NumberFormatException: not a valid checksum
    	}
    	// Reached for lines whose last two characters are not hex; a valid pair with a mismatching
    	// sum has already returned false above.
    	return false;
    }
}
