/*
 * Forwards a notification-received broadcast to the receive listener in the static RalterelClient
 * configuration, passing the intent's "message_id" extra. It does nothing when no listener is set.
 */
package app.notification.handlers;

import android.content.Intent;

import push.sdk.internal.NotificationHandler;

import com.ralterel.sdk.RalterelClient;

public class ReceiveNotificationHandler implements NotificationHandler{

    @Override
    public void handleIntent(Intent intent) {
        if (RalterelClient.configuration.getReceiveNotificationListener() != null) {
            RalterelClient.configuration.getReceiveNotificationListener().onReceiveNotification(intent.getStringExtra("message_id"));
        }
    }
}
