package com.ralterel.sdk.push_notification.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import push.sdk.internal.NotificationBroadcastReceiver;

/**
 * Acts on a click on a notification or one of its buttons: closes the notification, opens its
 * url (else the app) and tells the SDK receiver.
 */
public class RalterelNotificationIntentService extends IntentService {

    public RalterelNotificationIntentService() {
        super("RalterelNotificationIntentService");
    }

    public static Intent buildClickIntent(Context context, String onclickAction, int notifID, String url,
                                          String completeUrl, String content, String uuid, String json) {
        return new Intent(context, RalterelNotificationIntentService.class)
                .putExtra("onclick_action", onclickAction)
                .putExtra("notification_id", notifID)
                .putExtra("url", url)
                .putExtra("complete_url", completeUrl)
                .putExtra("notification_content", content)
                .putExtra("uuid", uuid)
                .putExtra("json", json);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(intent.getIntExtra("notification_id", 0));

        String url = intent.getStringExtra("url");
        Intent open = url != null && !url.isEmpty()
                ? new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                : getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (open != null) {
            startActivity(open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }

        NotificationBroadcastReceiver.send(this, "notification-click", "uuid", intent.getStringExtra("uuid"));
    }
}
