/*
 * Installs EmailUncaughtException as the default handler and crashes a thread to check the whole
 * chain. The crash is written to the user log, and an alarm is scheduled whose pending intent
 * opens a chooser for an email with a subject, the cause text and the log file attached. The
 * exception is then handed to the handler that was default before.
 */
package mpp.library;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailUncaughtExceptionTest
{
  @Test
  public void crashIsLoggedEmailedAndPassedOn() throws Exception
  {
    Application app = RuntimeEnvironment.getApplication();
    Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
    AtomicReference<Throwable> passedOn = new AtomicReference<>();
    // Set before EmailUncaughtException is built, so this recorder is the handler the crash is
    // expected to reach next.
    Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.set(ex));
    try
    {
      Thread.setDefaultUncaughtExceptionHandler(new EmailUncaughtException(app));
      RuntimeException crash = new RuntimeException("boom", new IllegalStateException("cause"));
      Thread thread = new Thread(() ->
      {
        throw crash;
      });
      thread.start();
      // The handler runs on the crashing thread, so its work is done once join returns; 10 s
      // bounds the wait.
      thread.join(10000);

      assertSame(crash, passedOn.get());
      assertTrue(Arrays.stream(UserLog.getLogRecords()).anyMatch(r -> r.getEvent().startsWith("Uncaught Exception!: java.lang.RuntimeException: boom")));

      AlarmManager alarms = app.getSystemService(AlarmManager.class);
      // The chooser is not started directly; it is read from the PendingIntent of the next
      // scheduled alarm.
      Intent chooser = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
      assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
      Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND, email.getAction());
      assertArrayEquals(AndroidUtil.MppEmail, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
      String subject = AndroidUtil.getApplicationTitle(app) + " " + crash;
      assertEquals(subject, email.getStringExtra(Intent.EXTRA_SUBJECT));
      // The cause's message follows a Caused by heading in the body.
      assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("Caused by...\n\nMessage: cause"));
      Uri report = email.getParcelableExtra(Intent.EXTRA_STREAM);
      assertEquals("content://mpp.android.provider/external_cache/mpp_user.log", report.toString());
      String log = new String(Files.readAllBytes(new File(app.getExternalCacheDir(), "mpp_user.log").toPath()));
      // The attached log begins with the same subject line and then holds the logged crash.
      assertTrue(log.startsWith(subject));
      assertTrue(log.contains("Uncaught Exception!: java.lang.RuntimeException: boom"));
    }
    finally
    {
      // Puts back the handler from before the test so other tests are unaffected.
      Thread.setDefaultUncaughtExceptionHandler(original);
    }
  }
}
