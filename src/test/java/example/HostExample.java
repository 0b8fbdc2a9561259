/*
 * Walks one host app through the SDK end to end on Robolectric, printing what happens instead of
 * asserting. It sets up the device and starts the SDK the way an Application.onCreate would. It
 * opens an activity to begin a session and hands over a token as Firebase would. It then passes a
 * push through the same key check and display call a messaging service would, clicks it, and runs
 * the service the click starts. Finally it waits for the location and last-login reports and
 * prints every call the stub backend recorded.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.RemoteMessage;
import com.ralterel.sdk.RalterelClient;
import com.ralterel.sdk.RalterelConfiguration;
import com.ralterel.sdk.push_notification.service.RalterelNotificationIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import app.notification.FirebaseTokenDefaultListener;
import app.notification.FirebaseTokenRegistrar;
import app.notification.NotificationHelper;
import backend.BackendStub;

/**
 * A host app's part, on Robolectric as its device: it starts the SDK, opens an activity, gets a
 * token, receives a push and clicks it, and prints what the SDK did. Not part of the tests; run
 * it with: mvn -q test -Dtest=HostExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The stub backend serves the icon and the API paths the SDK posts to.
        BackendStub backend = BackendStub.start();

        // The device: a validated network, location permission and a GPS fix.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        // Marked validated so WorkManager's network constraint lets queued requests run.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        // The location report needs this permission and a last known GPS fix, which is stamped
        // with the current time.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.405);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        // The host's Application.onCreate.
        WorkManager.initialize(app, new Configuration.Builder().build());
        // Unlike in the tests, push stays at its default and location is switched on, so a
        // location report is sent as well.
        RalterelConfiguration configuration = new RalterelConfiguration();
        configuration.setLocationEnabled(true);
        configuration.setUserSubscriptionListener(token -> System.out.println("listener: subscribed with token " + token));
        configuration.setReceiveNotificationListener(id -> System.out.println("listener: received notification " + id));
        configuration.setNotificationClickListener(new RalterelConfiguration.NotificationClickListener() {
            @Override
            public void onClickNotification(String uuid) {
                System.out.println("listener: clicked notification " + uuid);
            }

            @Override
            public void onClickNotification(String messageId, String buttonId) {
                System.out.println("listener: clicked button " + buttonId + " of " + messageId);
            }
        });
        // Starts with key "example-key" and website id 1. The push below must carry the same key
        // to pass the check.
        RalterelClient client = RalterelClient.getInstance(app, configuration, "example-key", 1);
        // Registered before the activity is built, so setting the activity up opens a session and
        // triggers the last-login report.
        app.registerActivityLifecycleCallbacks(client);
        Robolectric.buildActivity(Activity.class).setup();

        // Firebase would hand the token to the SDK's token listener.
        FirebaseTokenRegistrar registrar = new FirebaseTokenRegistrar(app, client.apiKey, client.websiteId, client.getSubscribedToken());
        new FirebaseTokenDefaultListener(registrar, app).onSuccess(new InstanceIdResult() {
            @Override
            public String getId() {
                return "example-id";
            }

            @Override
            public String getToken() {
                return "example-token-0123456789";
            }
        });
        // Registration finishes asynchronously, and the subscribed token is set only after the
        // backend has accepted it.
        waitUntil(() -> client.getSubscribedToken() != null);

        // The host's FirebaseMessagingService.onMessageReceived.
        Map<String, String> data = new HashMap<>();
        data.put("api_key", "example-key");
        data.put("notification_id", "21");
        data.put("title", "Spring sale");
        data.put("body", "Everything is half price until Sunday, in every shop and online.");
        data.put("priority", "High");
        data.put("url", "");
        data.put("onclick_action", "open_app");
        data.put("uuid", "message-21");
        data.put("icon", backend.url + "/images/icon.png");
        // Two buttons, one opening the app and one opening its url. Both become notification
        // actions.
        data.put("buttons", "[{\"uuid\":\"b1\",\"url\":\"\",\"title\":\"Shop now\",\"content\":\"\",\"onclick_action\":\"open_app\",\"complete_url\":\"\"},"
                + "{\"uuid\":\"b2\",\"url\":\"https://example.com/later\",\"title\":\"Later\",\"content\":\"\",\"onclick_action\":\"open_url\",\"complete_url\":\"\"}]");
        RemoteMessage message = new RemoteMessage.Builder("host@example").setData(data).build();
        NotificationHelper helper = new NotificationHelper();
        // The push is shown only when its key matches the stored one, as a host would filter out
        // pushes meant for other senders.
        if (helper.isRalterelMessage(app, message)) {
            helper.showFromData(app, message.getData());
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The icon is downloaded before posting, so the notification appears only after some
        // looper rounds.
        waitUntil(() -> shadowOf(manager).getNotification(21) != null);
        Notification posted = shadowOf(manager).getNotification(21);
        System.out.println("posted on " + posted.getChannelId() + ": " + posted.extras.getString(Notification.EXTRA_TITLE)
                + " / " + posted.extras.getCharSequence(Notification.EXTRA_TEXT));
        for (Notification.Action action : posted.actions) {
            System.out.println("  action: " + action.title);
        }

        // The user clicks it; the system starts the SDK's service.
        posted.contentIntent.send();
        // The click only records a service start, so the service is run by hand for one command.
        // That command cancels the notification.
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(RalterelNotificationIntentService.class, started).create().startCommand(0, 1);
        waitUntil(() -> shadowOf(manager).size() == 0);

        // The location and last-login reports are queued work, so the example waits for both
        // before printing.
        waitUntil(() -> !backend.received("/api/location").isEmpty() && !backend.received("/api/current-user").isEmpty());
        settle();
        System.out.println("backend recorded:");
        for (BackendStub.Call call : backend.calls) {
            System.out.println("  " + call);
        }
    }

    /** Runs the main looper, where the SDK's answers and broadcasts arrive, until the condition holds. */
    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Checks before idling, so it returns without running the looper when the condition
        // already holds. It throws AssertionError after 20 seconds.
        for (long end = System.currentTimeMillis() + 20000; !condition.call(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static void settle() throws Exception {
        // Half as many rounds as the tests' settle, about half a second, letting late calls reach
        // the log before it is printed.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
