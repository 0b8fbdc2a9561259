/*
 * Completes a notification that has an icon but no big picture: once Volley delivers the
 * downloaded bitmap, it becomes the large icon and the builder is posted under the given id.
 */
package app.notification;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;

public class LargeIconResponseListener implements Response.Listener<Bitmap> {
    public final Context context;
    public final NotificationCompat.Builder builder;
    public final NotificationHelper notificationHelper;
    public final int notificationId;

    public LargeIconResponseListener(NotificationHelper notificationHelper, NotificationCompat.Builder builder, Context context, int notificationId) {
        this.builder = builder;
        this.context = context;
        this.notificationHelper = notificationHelper;
        this.notificationId = notificationId;
    }

    @Override
    public void onResponse(Bitmap response) {
        // A null bitmap leaves the notification unposted.
        if (response != null) {
            builder.setLargeIcon(response);
            notificationHelper.displayNotification(context, builder, notificationId);
        }
    }
}
