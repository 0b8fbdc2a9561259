/*
 * Base class for the SDK tests, run on Robolectric. Before every test it clears the stub backend's
 * call log, marks the network validated and installs a fresh WorkManager that runs on one
 * background thread. It also resets every static singleton the SDK keeps, so no state survives
 * from an earlier test. Subclasses start the SDK with start(configuration()) and then drive the
 * main looper with waitUntil or settle, because Volley answers and broadcasts are delivered there.
 */
package com.ralterel.sdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.trackers.Trackers;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.FirebaseApp;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import app.manifest.ManifestHolder;
import backend.BackendStub;
import location.LocationProvider;
import push.sdk.internal.SdkPrefs;
import push.sdk.internal.core.SessionManager;
import push.sdk.internal.core.network.CookieHelper;

/**
 * The host's part for every test: the stub backend, WorkManager, a fresh SDK state, and listeners
 * that record what they hear.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected Application app;
    protected BackendStub backend;
    /**
     * Listeners may add to this list from other threads while the test thread reads it, which a
     * copy-on-write list allows.
     */
    protected final List<String> heard = new CopyOnWriteArrayList<>();

    @Before
    public void setUpHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = BackendStub.start();
        // Cleared so that received(...) shows only this test's requests.
        backend.calls.clear();
        networkValidated(true);
        // Workers run on one background thread, off the test thread that idles the looper.
        Configuration configuration = new Configuration.Builder().setExecutor(Executors.newSingleThreadExecutor()).build();
        Trackers.setInstance(null); // its network tracker would watch the first test's device
        // Set as the delegate, this instance is what WorkManager.getInstance returns, so no work
        // queued by an earlier test is seen.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor()), true));
        // Each static below is reset so that every test starts the SDK as if for the first time.
        FirebaseApp.clearInstancesForTest();
        RalterelClient.instance = null;
        RalterelClient.initialized = false;
        ManifestHolder.instance = null;
        SessionManager.instance = null;
        LocationProvider.instance = null;
        CookieHelper.cookieManager = null;
        SdkPrefs.apiKey = null;
    }

    /** WorkManager's network constraint runs queued work only on a validated network. */
    protected void networkValidated(boolean validated) {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Capabilities are built fresh, so an unvalidated call drops the validated flag instead of
        // keeping an earlier one.
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (validated) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
    }

    protected RalterelConfiguration configuration() {
        RalterelConfiguration configuration = new RalterelConfiguration();
        // Firebase can't get a token here (no Play services): only the start test sets it up.
        configuration.setPushNotificationEnabled(false);
        // Each callback records a fixed string that tests look for in heard. For example, a click
        // on message "m" with button "b" becomes "click m b".
        configuration.setNotificationClickListener(new RalterelConfiguration.NotificationClickListener() {
            @Override
            public void onClickNotification(String uuid) {
                heard.add("click " + uuid);
            }

            @Override
            public void onClickNotification(String messageId, String buttonId) {
                heard.add("click " + messageId + " " + buttonId);
            }
        });
        configuration.setReceiveNotificationListener(messageId -> heard.add("receive " + messageId));
        configuration.setUserSubscriptionListener(token -> heard.add("subscribed " + token));
        return configuration;
    }

    protected RalterelClient start(RalterelConfiguration configuration) {
        // Every test starts with API key "key-1" and website id 7, and the assertions on stored
        // values and sent params rely on both.
        return RalterelClient.getInstance(app, configuration, "key-1", 7);
    }

    /** Runs the main looper, where Volley and broadcasts deliver, until the condition holds. */
    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each round idles the main looper and then checks the condition. After 20 seconds it
        // fails, reporting the backend calls and listener messages to help diagnosis.
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        fail("timed out; backend got " + backend.calls + ", listeners heard " + heard);
    }

    /** Runs the main looper for a while, for checks that nothing happens. */
    protected void settle() throws Exception {
        // About one second in all: 50 rounds, each idling the looper and then sleeping 20 ms,
        // giving background threads time to post.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
