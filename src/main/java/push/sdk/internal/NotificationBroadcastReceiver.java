package push.sdk.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Map;

/**
 * Receives the SDK broadcasts and hands each to the handler registered for its "type" extra.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.ralterel.sdk.RalterelCientReceiver.ACTION";

    public final Map<String, NotificationHandler> handlers;

    public NotificationBroadcastReceiver(Map<String, NotificationHandler> handlers) {
        this.handlers = handlers;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationHandler handler = handlers.get(intent.getStringExtra("type"));
        if (handler != null) {
            handler.handleIntent(intent);
        }
    }

    /**
     * Sends an SDK broadcast of the given type, with one extra, to this app only.
     */
    public static void send(Context context, String type, String extraName, String extraValue) {
        Intent intent = new Intent(ACTION)
                .setPackage(context.getPackageName())
                .putExtra("type", type)
                .putExtra(extraName, extraValue);
        context.sendBroadcast(intent);
    }
}
