/*
 * Handles the downloaded large icon for a notification that also has a big picture. It sets the
 * icon on the shared builder, then starts the big-picture download, and that download posts the
 * notification when it arrives.
 */
package app.notification;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.android.volley.Response;

public class BigPictureResponseListener implements Response.Listener<Bitmap> {
    public final String body;
    public final String title;
    public final String imageUrl;
    public final Context context;
    public final NotificationCompat.Builder builder;
    public final NotificationHelper notificationHelper;
    public final int notificationId;

    public BigPictureResponseListener(NotificationHelper notificationHelper, NotificationCompat.Builder builder, Context context, String imageUrl, String title, String body, int notificationId) {
        this.notificationHelper = notificationHelper;
        this.builder = builder;
        this.context = context;
        this.imageUrl = imageUrl;
        this.title = title;
        this.body = body;
        this.notificationId = notificationId;
    }

    @Override
    public void onResponse(Bitmap response) {
        // A null bitmap ends the chain here, so the big picture is not requested and the
        // notification is not posted.
        if (response != null) {
            builder.setLargeIcon(response);
            NotificationHelper.showImageNotification(notificationHelper, context, builder, imageUrl, title, body, notificationId);
        }
    }
}
