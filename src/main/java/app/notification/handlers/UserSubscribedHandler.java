/*
 * Passes the subscription token from the intent extra to the user-subscription listener in the
 * static RalterelClient configuration. The extra is read even when no listener is set, and the
 * token is then dropped.
 */
package app.notification.handlers;

import android.content.Intent;

import push.sdk.internal.NotificationHandler;

import com.ralterel.sdk.RalterelClient;

/**
 * Handle user subscription intents sent by the SDK.
 */

public class UserSubscribedHandler implements NotificationHandler {

    @Override
    public void handleIntent(Intent intent) {
        String subscribedToken = intent.getStringExtra("ralterel\u0640token");
        if (RalterelClient.configuration.getUserSubscriptionListener() != null) {
            RalterelClient.configuration.getUserSubscriptionListener().onUserSubscribed(subscribedToken);
        }
    }

}
