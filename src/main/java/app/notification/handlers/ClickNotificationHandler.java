/*
 * Forwards a notification-click broadcast to the click listener in the static RalterelClient
 * configuration, passing the intent's "uuid" extra. It does nothing when no listener is set.
 */
package app.notification.handlers;

import android.content.Intent;

import push.sdk.internal.NotificationHandler;

import com.ralterel.sdk.RalterelClient;

/**
 * Handle notification click intents sent by the SDK.
 */

public class ClickNotificationHandler implements NotificationHandler {

    @Override
    public void handleIntent(Intent intent) {
        if (RalterelClient.configuration.getNotificationClickListener() != null) {
            RalterelClient.configuration.getNotificationClickListener().onClickNotification(intent.getStringExtra("uuid"));
        }
    }

}
