package push.sdk.internal;

import android.content.Intent;

/**
 * Handles one type of SDK broadcast.
 */
public interface NotificationHandler {

    void handleIntent(Intent intent);
}
