/*
 * Posts and removes one ongoing status-bar notification, and both methods can be called from
 * WebView JavaScript. Both use NOTIFICATION_ID, so removeNotice cancels what putNotice posted, and
 * a second putNotice replaces the first instead of adding another.
 */
package com.jaldetor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationCompat;

public class StatusIconManager {
    private Context myContext = null;
    public static final int NOTIFICATION_ID = 1119;
    public StatusIconManager(Context c) {
        myContext = c;
    }

    private NotificationCompat.Builder createNotification() {
        // On Android 8+ the notification appears only if a channel with this ID already exists.
        NotificationCompat.Builder notification = new NotificationCompat.Builder(myContext, "CHANNEL_ID_2");
        // Tapping the notification opens App with CLEAR_TOP and SINGLE_TOP, which reuses an
        // existing instance. FLAG_IMMUTABLE is required from API 31, and UPDATE_CURRENT refreshes
        // an existing intent.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(myContext, 0, new Intent(myContext, App.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                        , PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        notification.setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.status_icon)
                .setContentTitle(myContext.getString(R.string.app_name))
                .setContentText(myContext.getString(R.string.messageStay));
        return notification;
    }

    @JavascriptInterface
    public void putNotice(){
        NotificationManager nm =
                (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = createNotification().build();
        // Makes the notification ongoing, so clearing all notifications does not remove it; only
        // removeNotice does.
        notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
        notification.number = 0;
        // ここでステータスバーにIcon表示
        nm.notify(NOTIFICATION_ID, notification);

    }
    @JavascriptInterface
    public void removeNotice(){
        NotificationManager nm =
                (NotificationManager) myContext.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
    }
}
