/*
 * Turns a push data payload into a system notification. showFromData reads the payload keys and
 * builds one NotificationCompat.Builder with channel, priority, text style, click intent and
 * action buttons. It may wake the screen, and it then either posts at once or starts Volley image
 * downloads whose listeners finish the builder and post it later. displayNotification is where the
 * small icon, vibration and lights are added and NotificationManager is called. isRalterelMessage
 * separately checks that a message's api_key matches the local key.
 */
package app.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageRequest;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.R;
import com.ralterel.sdk.push_notification.service.RalterelNotificationIntentService;

import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import push.sdk.internal.NotificationBroadcastReceiver;
import push.sdk.internal.SdkPrefs;
import push.sdk.internal.core.network.SdkLogger;
import push.sdk.internal.core.network.VolleyProvider;

public class NotificationHelper {
    public void showFromData(@NonNull Context context, @NonNull Map<String, String> data) {
        // notification_id must be a decimal int: it is parsed for the click intent, the buttons
        // and the notify id, and a missing or non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        String notifID = data.get("notification_id");
        String url = data.get("url");
        String onclickAction = data.get("onclick_action");
        String content = data.get("notification_content");
        String completeUrl = data.get("complete_url");
        String priority = data.get("priority");
        String uuid = data.get("uuid");
        String json = data.get("json");
        SdkLogger.log("NotificationUtils", data.toString());

        // A missing notification_content becomes an empty string, so the click intent gets
        // non-null content.
        if (content == null) {
            content = "";
        }

        assert onclickAction != null;
        assert notifID != null;
        assert url != null;
        assert uuid != null;
        PendingIntent pendingIntent = createPendingIntent(context, onclickAction, Integer.parseInt(notifID), url, completeUrl, content, uuid, json);
        // The message id is broadcast before any image loading, so receivers hear of it even if
        // the notification is posted later or not at all.
        NotificationBroadcastReceiver.send(context, "notification-receiver", "message_id", notifID);

        String title = data.get("title");
        String body = data.get("body");
        assert title != null;
        assert body != null;
        assert priority != null;
        // Only a priority of High, in any letter case, selects the high-priority channel; every
        // other value, Low included, goes to the low one.
        String channelId = priority.equalsIgnoreCase("High") ? RalterelClient.configuration.getHighPriorityChannel() :
                RalterelClient.configuration.getLowPriorityChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true);

        // Bodies of 50 or more characters get BigTextStyle so the full text shows when expanded; a
        // 49-character body stays plain content text. A later big picture replaces this style,
        // since the builder holds one style.
        if (body.length() >= 50) {
            SdkLogger.log("NotificationUtils", "big text");
            builder.setContentText(body);
            builder.setStyle(new NotificationCompat.BigTextStyle().bigText(body).setBigContentTitle(title));
        }

        // High maps to PRIORITY_HIGH and Low to PRIORITY_LOW; any other value keeps the builder's
        // default priority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (priority.equalsIgnoreCase("High"))
                builder.setPriority(NotificationCompat.PRIORITY_HIGH);
            else if (priority.equalsIgnoreCase("Low"))
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
        }

        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        String screenLightUp = data.get("light_up_screen");
        // Only the text true, ignoring case, wakes the screen, and only when the screen is off.
        if (screenLightUp != null && screenLightUp.equalsIgnoreCase("true")) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!powerManager.isScreenOn()) {
                // ACQUIRE_CAUSES_WAKEUP turns the display on when the full lock is taken; both
                // locks use a 10000 ms timeout, so they release themselves after ten seconds
                // without a release call.
                PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "ralterel::wakelog");
                wakeLock.acquire(10000);

                PowerManager.WakeLock partialWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralterel::wakelog");
                partialWakeLock.acquire(10000);
            }
        }

        // Action buttons are added only on API 20 and above, matching addActionButton's
        // RequiresApi, and only when the message has buttons.
        boolean shouldMakeButtons = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) && data.get("buttons") != null;
        if (shouldMakeButtons) {
            try {

                // A JSONException from parsing the array or reading an element ends the loop, and
                // buttons added before it stay on the builder. A bad field inside one button is
                // caught in addActionButton, which skips only that button.
                JSONArray buttons = new JSONArray(data.get("buttons"));
                for (int i = 0; i < buttons.length(); i++) {
                    addActionButton(context, builder, Integer.parseInt(notifID), buttons.getJSONObject(i));
                }
            } catch (JSONException e) {
                SdkLogger.log("NotificationUtils", "Notification has no buttons");
            }
        }

        String icon = data.get("icon");
        String bigPicture = data.get("image");

        // Four cases: no icon and no image posts now; image only loads the big picture, then
        // posts; icon only loads the large icon, then posts; both load the icon first, and its
        // listener then loads the big picture. In the download cases nothing is posted until the
        // last image arrives.
        if (icon == null) {
            if (bigPicture != null) {
                showBigPicture(context, builder, bigPicture, title, body, Integer.parseInt(notifID));
            } else {
                displayNotification(context, builder, Integer.parseInt(notifID));
            }
        } else {
            if (bigPicture == null) {
                // Volley decodes the icon to fit within 1200 by 1200 pixels with CENTER_CROP into
                // an ARGB_8888 bitmap; the request is queued, so this method returns before the
                // notification appears.
                ImageRequest imageRequest = new ImageRequest(
                        icon, new LargeIconResponseListener(this, builder, context, Integer.parseInt(notifID)),
                        1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new IconErrorListener(this)
                );
                VolleyProvider.getInstance(context).add(imageRequest);
            } else {
                // The big-picture URL, title and body travel with the listener, so the second
                // download can start once the icon is set.
                ImageRequest imageRequest = new ImageRequest(
                        icon,
                        new BigPictureResponseListener(this, builder, context, bigPicture,
                                title, body, Integer.parseInt(notifID)),
                        1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888, new BigPictureErrorListener(this)
                );
                VolleyProvider.getInstance(context).add(imageRequest);
            }
        }
    }

    /**
     * Adds one action button from a JSON object whose uuid, url, title, content, onclick_action
     * and complete_url are all required strings. getString throws on any missing key, and the
     * catch skips just that button. The button's click intent shares the notification id but gets
     * no json.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT_WATCH)
    public void addActionButton(Context context, NotificationCompat.Builder builder, int notifID, JSONObject button) {
        try {
            String uuid = button.getString("uuid");
            String btnUrl = button.getString("url");
            String btnTitle = button.getString("title");
            String btnContent = button.getString("content");
            String btnOnclickAction = button.getString("onclick_action");
            String completeUrl = button.getString("complete_url");


            PendingIntent btnPending = createPendingIntent(context, btnOnclickAction, notifID, btnUrl, completeUrl, btnContent, uuid, null);

            int icon = R.drawable.notif_btn_icon_default;
            switch (0) {
                case 1:
                    icon = R.drawable.notif_btn_icon_1;
                    break;
                case 2:
                    icon = R.drawable.notif_btn_icon_2;
                    break;
                case 3:
                    icon = R.drawable.notif_btn_icon_3;
                    break;
                case 4:
                    icon = R.drawable.notif_btn_icon_4;
                    break;
                case 5:
                    icon = R.drawable.notif_btn_icon_5;
                    break;
                case 6:
                    icon = R.drawable.notif_btn_icon_6;
                    break;
                case 7:
                    icon = R.drawable.notif_btn_icon_7;
                    break;
                case 8:
                    icon = R.drawable.notif_btn_icon_8;
                    break;
                case 9:
                    icon = R.drawable.notif_btn_icon_9;
                    break;
                case 10:
                    icon = R.drawable.notif_btn_icon_10;
                    break;
                case 11:
                    icon = R.drawable.notif_btn_icon_11;
                    break;
                default:
                    break;
            }
            NotificationCompat.Action action =
                    new NotificationCompat.Action(icon, btnTitle, btnPending);
            builder.addAction(action);
        } catch (JSONException e) {
            SdkLogger.log("NotificationUtils", "button signature is wrong");
        }
    }

    /**
     * Posting step for every display path: sets the small icon, falling back to the bundled icon
     * when configuration is null, plus default vibration and blue lights of 1000 ms on and 300 ms
     * off. Posting again with the same id replaces the earlier notification.
     */
    public void displayNotification(@NonNull Context context, @NonNull NotificationCompat.Builder builder, int id) {
        int smallIcon = RalterelClient.configuration == null ?
                R.drawable.ralterel_notification_icon : RalterelClient.configuration.getNotificationSmallIcon();

        builder.setSmallIcon(smallIcon);
        builder.setDefaults(Notification.DEFAULT_VIBRATE);
        builder.setLights(Color.BLUE, 1000, 300);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assert mNotificationManager != null;
        mNotificationManager.notify(id, builder.build());
    }

    /**
     * Returns true only when the message's api_key equals the local key. The local key comes from
     * SdkPrefs.apiKey, which is refilled from the preferences file name when null or empty. A null
     * local key, a null message key or any mismatch returns false with a warning.
     */
    public boolean isRalterelMessage(@NonNull Context context, @NonNull RemoteMessage message) {
        String messageApiKey = message.getData().get("api_key");

        if (SdkPrefs.apiKey == null || SdkPrefs.apiKey.isEmpty()) {
            // The loaded value is cached in the static field, so later calls skip the preferences
            // read while it stays non-empty.
            SdkPrefs.apiKey = context.getSharedPreferences("name", Context.MODE_PRIVATE).getString("api_key", null);
        }
        String apiKey = SdkPrefs.apiKey;
        if (apiKey == null) {
            SdkLogger.warn("NotificationUtils", "You must call Ralterel.initialize() before using isRalterelMessage method");
            return false;
        } else if (messageApiKey == null) {
            SdkLogger.warn("NotificationUtils", "Provide api_key from message is null, contact support!");
            return false;
        } else if (!messageApiKey.equals(apiKey)) {
            SdkLogger.warn("NotificationUtils", "Provide api_key from message is not equal to localApiKey.");
            return false;
        }
        return true;
    }

    /**
     * Static bridge used by BigPictureResponseListener to move from the icon download to the
     * big-picture download on the given helper.
     */
    public static void showImageNotification(NotificationHelper helper, Context context, NotificationCompat.Builder builder, String imageUrl, String title, String body, int notificationId) {
        helper.showBigPicture(context, builder, imageUrl, title, body, notificationId);
    }

    /**
     * Starts an asynchronous download of the big picture. On success it replaces the builder's
     * style with BigPictureStyle, using the body as summary text, and posts. Posting happens only
     * on API 16 and above and only for a non-null bitmap. On error the listener logs, adding a
     * warning when SdkLogger logging is enabled.
     */
    public final void showBigPicture(@NonNull Context context, @NonNull NotificationCompat.Builder builder, @NonNull String imageUrl, @NonNull String title, @NonNull String body, int notificationId) {

        ImageRequest imageRequest = new ImageRequest(
                imageUrl,
                new Response.Listener<Bitmap>() {
                    @Override
                    public void onResponse(Bitmap response) {
                        if (response != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                NotificationCompat.BigPictureStyle style =
                                        new NotificationCompat.BigPictureStyle()
                                                .bigPicture(response)
                                                .setBigContentTitle(title)
                                                .setSummaryText(body);
                                builder.setStyle(style);
                                displayNotification(context, builder, notificationId);
                            }
                        }
                    }
                },
                1200, 1200, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.ARGB_8888,
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.wtf(String.valueOf(error.getMessage()), "utf-8");
                        if (SdkLogger.logEnabled) {
                            SdkLogger.write("NotificationUtils", "Failed to load notification image", "W");
                        }
                    }
                }
        );
        VolleyProvider.getInstance(context).add(imageRequest);
    }


    /**
     * Wraps the click intent from RalterelNotificationIntentService in a service PendingIntent.
     * The random request code, from 0 to 543253, makes it unlikely that two notifications share
     * one PendingIntent, and FLAG_ONE_SHOT lets each be sent only once.
     */
    public final PendingIntent createPendingIntent(@NonNull Context context, @NonNull String onclickAction,
                                              int notifID, @NonNull String url, @NonNull String completeUrl,
                                              @NonNull String content, @NonNull String uuid, @Nullable String json) {
        Intent intent = RalterelNotificationIntentService.buildClickIntent(context, onclickAction, notifID, url, completeUrl, content, uuid, json);
        return PendingIntent.getService(
                context,
                new Random().nextInt(543254),
                intent,
                PendingIntent.FLAG_ONE_SHOT
        );
    }
}
