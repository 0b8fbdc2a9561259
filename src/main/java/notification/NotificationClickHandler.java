package notification;

import android.content.Intent;

import com.ralterel.sdk.RalterelClient;

import push.sdk.internal.NotificationHandler;

public class NotificationClickHandler implements NotificationHandler {


    @Override
    public void handleIntent(Intent intent) {
        // The click listener is optional; without one the click is ignored. Either extra is null
        // when the intent lacks it.
        if (RalterelClient.configuration.getNotificationClickListener() != null) {
            RalterelClient
                    .configuration
                    .getNotificationClickListener()
                    .onClickNotification(
                            intent.getStringExtra("message_id"),
                            intent.getStringExtra("button_id")
                    );
        }
    }
}
