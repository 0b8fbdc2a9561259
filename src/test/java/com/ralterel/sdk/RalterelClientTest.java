/*
 * Checks how RalterelClient starts. The explicit-argument path stores the key and website id,
 * creates both notification channels and registers a broadcast receiver. The manifest path reads
 * key and id from application meta-data instead. The argument-free getInstance() serves as the
 * "already started" probe: it throws until a start succeeds.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

import push.sdk.internal.SdkPrefs;

/** Starting the SDK. */
public class RalterelClientTest extends SdkTestCase {

    @Test
    public void startStoresKeyRegistersReceiverAndCreatesChannels() {
        // No start has run since the base class reset the singleton, so the plain getter must
        // throw.
        assertThrows(RuntimeException.class, RalterelClient::getInstance);

        RalterelConfiguration configuration = configuration();
        // Push is switched on here, unlike in the shared configuration, so the push-enabled start
        // path runs too.
        configuration.setPushNotificationEnabled(true);
        RalterelClient client = start(configuration);

        assertSame(client, RalterelClient.getInstance());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(manager.getNotificationChannel("Ralterel_high_priority"));
        assertNotNull(manager.getNotificationChannel("Ralterel_low_priority"));
        assertEquals("key-1", app.getSharedPreferences("name", Context.MODE_PRIVATE).getString("api_key", null));
        assertEquals(7, SdkPrefs.getWebsiteId());
        // onAppTerminated must undo the receiver registration that start made.
        assertTrue(isRegistered(client));

        client.onAppTerminated();
        assertFalse(isRegistered(client));
    }

    @Test
    public void keyAndSiteAreReadFromManifestMetaData() {
        Bundle metaData = new Bundle();
        metaData.putString("com.ralterel.sdk.metadata.API_KEY", "meta-key");
        metaData.putInt("com.ralterel.sdk.metadata.WEBSITE_ID", 42);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        // A null configuration with no key or id arguments makes the client fall back to the
        // meta-data set above.
        RalterelClient client = RalterelClient.getInstance(app, null);

        assertEquals("meta-key", client.apiKey);
        assertEquals(42, client.websiteId);
    }

    @Test
    public void missingMetaDataThrowsAndStoresNothing() {
        // An empty meta-data bundle holds no key, so the start must fail before storing anything
        // and must leave the singleton unset.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = new Bundle();

        assertThrows(RuntimeException.class, () -> RalterelClient.getInstance(app, null));
        assertNull(app.getSharedPreferences("name", Context.MODE_PRIVATE).getString("api_key", null));
        assertThrows(RuntimeException.class, RalterelClient::getInstance);
    }

    /**
     * Compares by identity, because the question is whether this client's own receiver object is
     * still registered.
     */
    private boolean isRegistered(RalterelClient client) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            if (wrapper.broadcastReceiver == client.receiver) return true;
        }
        return false;
    }
}
