/*
 * Drives the SDK's notification helper with hand-built push data maps. Through Robolectric's
 * notification manager shadow, each test checks what gets posted under the id taken from
 * "notification_id". Each test first starts the SDK with the shared configuration, because the key
 * check and the listeners rely on what start stores and registers. The receive and click listeners
 * write into the inherited heard list. Tests poll that list with waitUntil, because downloads,
 * broadcasts and the click service deliver later, on the main looper or other threads.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.push_notification.service.RalterelNotificationIntentService;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.notification.NotificationHelper;

/** Show a push, tell ours from others, click it. */
public class NotificationTest extends SdkTestCase {

    private final NotificationHelper helper = new NotificationHelper();

    private NotificationManager manager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Builds a complete push payload, and tests add or remove single keys to vary one case. The
     * uuid is "uuid-" plus the id, so a click on push "11" is heard as "click uuid-11". The
     * api_key matches the one start stores.
     */
    private Map<String, String> push(String id, String priority) {
        Map<String, String> data = new HashMap<>();
        data.put("notification_id", id);
        data.put("title", "Hello");
        data.put("body", "A short body");
        data.put("priority", priority);
        data.put("url", "");
        data.put("onclick_action", "open_app");
        data.put("uuid", "uuid-" + id);
        data.put("api_key", "key-1");
        return data;
    }

    /**
     * Three buttons go in, but the middle one lacks the url, content, action and complete_url
     * fields. The test expects it to be left out, the other two to keep their order, and the
     * receive listener to hear the notification id.
     */
    @Test
    public void postsTextWithButtonsAndTellsTheHost() throws Exception {
        start(configuration());
        Map<String, String> data = push("5", "High");
        data.put("buttons", "[{\"uuid\":\"b1\",\"url\":\"\",\"title\":\"Yes\",\"content\":\"c\",\"onclick_action\":\"open_app\",\"complete_url\":\"\"},"
                + "{\"uuid\":\"b2\",\"title\":\"Malformed\"},"
                + "{\"uuid\":\"b3\",\"url\":\"\",\"title\":\"No\",\"content\":\"c\",\"onclick_action\":\"open_app\",\"complete_url\":\"\"}]");

        helper.showFromData(app, data);

        Notification posted = shadowOf(manager()).getNotification(5);
        assertEquals("Hello", posted.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A short body", posted.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, posted.actions.length);
        assertEquals("Yes", posted.actions[0].title);
        assertEquals("No", posted.actions[1].title);
        // The receive report arrives asynchronously, so the looper is run until it lands.
        waitUntil(() -> heard.contains("receive 5"));
    }

    /**
     * "Normal" must land on the low-priority channel and lowercase "high" on the high one, so
     * priority matching is expected to ignore case.
     */
    @Test
    public void priorityPicksTheChannelAndLongBodiesExpand() {
        start(configuration());
        Map<String, String> data = push("6", "Normal");
        data.put("body", "A body of fifty characters or more, shown expanded.");
        helper.showFromData(app, data);
        helper.showFromData(app, push("7", "high"));

        Notification normal = shadowOf(manager()).getNotification(6);
        assertEquals("Ralterel_low_priority", normal.getChannelId());
        // This body is expected in the expanded big-text style, so EXTRA_BIG_TEXT carries it
        // whole.
        assertEquals(data.get("body"), normal.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals("Ralterel_high_priority", shadowOf(manager()).getNotification(7).getChannelId());
    }

    /**
     * With icon and image URLs, the post waits for both downloads from the stub backend. The test
     * therefore polls for the notification before checking the large icon and the picture.
     */
    @Test
    public void downloadedIconAndPictureArePosted() throws Exception {
        start(configuration());
        Map<String, String> data = push("8", "High");
        data.put("icon", backend.url + "/images/icon.png");
        data.put("image", backend.url + "/images/picture.png");

        helper.showFromData(app, data);

        waitUntil(() -> shadowOf(manager()).getNotification(8) != null);
        Notification posted = shadowOf(manager()).getNotification(8);
        assertNotNull(posted.getLargeIcon());
        assertNotNull(posted.extras.get(Notification.EXTRA_PICTURE));
    }

    /**
     * Each of these must post nothing: a failed icon download, a failed picture download, or a
     * failed icon next to a good picture. A missing id must throw, and a non-numeric id must throw
     * NumberFormatException, which shows the id is parsed as an integer.
     */
    @Test
    public void failedDownloadOrMissingIdPostsNothing() throws Exception {
        start(configuration());
        Map<String, String> data = push("9", "High");
        data.put("icon", backend.url + "/missing.png");
        helper.showFromData(app, data);
        Map<String, String> picture = push("12", "High");
        picture.put("image", backend.url + "/missing.png");
        helper.showFromData(app, picture);
        Map<String, String> both = push("13", "High");
        both.put("icon", backend.url + "/missing.png");
        both.put("image", backend.url + "/images/picture.png");
        helper.showFromData(app, both);

        Map<String, String> noId = push("10", "High");
        noId.remove("notification_id");
        assertThrows(Throwable.class, () -> helper.showFromData(app, noId));
        assertThrows(NumberFormatException.class, () -> helper.showFromData(app, push("x", "High")));

        // Downloads finish off the test thread, so the looper runs for a while before the check
        // that the manager holds no notification at all.
        settle();
        assertEquals(0, shadowOf(manager()).size());
    }

    /**
     * Before start no key is stored, so even a matching key is refused. Afterwards only an exact
     * match with "key-1" counts, and a message without api_key is refused.
     */
    @Test
    public void onlyMessagesWithTheStoredKeyAreOurs() {
        RemoteMessage ours = new RemoteMessage.Builder("host").addData("api_key", "key-1").build();
        assertFalse(helper.isRalterelMessage(app, ours));

        start(configuration());
        assertTrue(helper.isRalterelMessage(app, ours));
        assertFalse(helper.isRalterelMessage(app, new RemoteMessage.Builder("host").addData("api_key", "key-2").build()));
        assertFalse(helper.isRalterelMessage(app, new RemoteMessage.Builder("host").build()));
    }

    @Test
    public void clickStartsTheServiceWhichClosesOpensAndTellsTheHost() throws Exception {
        start(configuration());
        Map<String, String> data = push("11", "High");
        data.put("url", "https://example.com/offer");
        helper.showFromData(app, data);

        // In Robolectric, sending the content intent only records a service start. The test
        // therefore builds the intent service from that recorded intent and runs one start command
        // by hand.
        shadowOf(manager()).getNotification(11).contentIntent.send();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(RalterelNotificationIntentService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(RalterelNotificationIntentService.class, started).create().startCommand(0, 1);

        // The service is expected to cancel the notification, report the uuid to the click
        // listener, and open the push's url as an ACTION_VIEW activity.
        waitUntil(() -> heard.contains("click uuid-11"));
        assertEquals(0, shadowOf(manager()).size());
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/offer", opened.getDataString());
    }
}
