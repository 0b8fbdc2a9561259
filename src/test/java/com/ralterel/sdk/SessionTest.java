/*
 * Tests session tracking through the client's activity lifecycle callbacks, and the last-login
 * report that LastLoginUpdater queues as a FormRequestWorker job. The report is queued only when
 * the stored last-update time is missing, a day old or unreadable. It is also queued only while a
 * network is active.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import androidx.work.WorkManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import login.LastLoginUpdater;
import push.sdk.internal.SdkPrefs;
import push.sdk.internal.core.SessionManager;
import push.sdk.internal.core.network.PrefKey;

/** Sessions and the daily last-login report. */
public class SessionTest extends SdkTestCase {

    private static final String KEY = PrefKey.LAST_UPDATE_LOGIN_TIME.value;

    @Test
    public void firstActivityReportsTheLoginOnceADayAndLastStopsTheSession() throws Exception {
        // Registering the client as lifecycle callbacks lets activity setup and destroy drive the
        // session.
        app.registerActivityLifecycleCallbacks(start(configuration()));

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        assertNotEquals(0, SessionManager.getInstance().sessionStart);
        // The test waits until the login time is stored, then expects exactly one report to have
        // reached the backend with these params.
        waitUntil(() -> SdkPrefs.getString(app, KEY) != null);
        Map<String, String> sent = backend.received("/api/current-user").get(0).params;
        assertEquals("1", sent.get("update_time"));
        assertEquals("1", sent.get("get_token"));
        assertEquals("key-1", sent.get("api_key"));
        assertEquals("7", sent.get("website"));

        // Destroying the only activity ends the session and resets sessionStart to zero.
        first.pause().stop().destroy();
        assertEquals(0, SessionManager.getInstance().sessionStart);

        // A second activity on the same day finds a fresh stored time, so after settling the
        // backend must still hold just one report.
        Robolectric.buildActivity(Activity.class).setup();
        settle();
        assertEquals(1, backend.received("/api/current-user").size());
    }

    @Test
    public void onlyAStaleOrUnreadableTimeIsReportedAgain() throws Exception {
        networkValidated(false); // the reports stay queued, so they reach no later test
        // Times are stored in this pattern. A time one day back, 86,400,000 ms, counts as stale.
        SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss", Locale.US);
        SdkPrefs.putString(app, KEY, format.format(new Date()));
        // Counts are cumulative because queued jobs stay: 0 for a fresh time, 1 after the stale
        // one, 2 after the unreadable one.
        assertEquals(0, loginWorkAfterUpdate());

        SdkPrefs.putString(app, KEY, format.format(new Date(System.currentTimeMillis() - 86400000L)));
        assertEquals(1, loginWorkAfterUpdate());

        SdkPrefs.putString(app, KEY, "not a date");
        assertEquals(2, loginWorkAfterUpdate());
    }

    @Test
    public void offlineSendsAndSavesNothing() throws Exception {
        // With no active network info, the updater must queue nothing and leave the time unset.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(0, loginWorkAfterUpdate());
        assertNull(SdkPrefs.getString(app, KEY));
    }

    /**
     * Counts every FormRequestWorker job in WorkManager, including jobs queued earlier in the same
     * test.
     */
    private int loginWorkAfterUpdate() throws Exception {
        new LastLoginUpdater(app, "key-1", 7).updateLastLogin();
        return WorkManager.getInstance(app).getWorkInfosByTag("FormRequestWorker").get().size();
    }
}
