/*
 * Promotes a service to the foreground with an ongoing notification whose channel id is the action
 * string, created first through AndroidUtil. Tapping the notification opens the given activity,
 * and it alerts only once. A failing startForeground is written to the user log instead of being
 * thrown.
 */
package mpp.android;

import android.app.Activity;
import android.app.Notification;
import android.app.Service;
import android.graphics.BitmapFactory;

import androidx.core.app.NotificationCompat;

import mpp.library.AndroidUtil;
import mpp.library.UserLog;

public class ForegroundNotification
{
    private static final int NotificationId = 10863944;

    public static void startForeground(Service service, String title, String text, String action, int icon, Class<? extends Activity> intentClass)
    {
        AndroidUtil.createNotificationChannel(service, title, text, action);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, action);
        builder.setAutoCancel(false);
        builder.setLargeIcon(BitmapFactory.decodeResource(service.getResources(), icon));
        builder.setSmallIcon(icon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setOngoing(true);
        builder.setCategory(Notification.CATEGORY_SERVICE);
        builder.setOnlyAlertOnce(true);
        builder.setContentIntent(AndroidUtil.getPendingIntent(service, intentClass));
        Notification notification = builder.build();

        try
        {
            // Every call uses the same notification id, so a later call replaces the notification
            // already shown.
            service.startForeground(NotificationId, notification);
        }
        catch (Throwable ex)
        {
            UserLog.writeException("startForegroundService", ex);
        }
    }
}
