package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;

import java.util.List;
import java.util.Map;

import location.LocationProvider;

/** The scheduled location work sends the fix to the backend. */
public class LocationTest extends SdkTestCase {

    private void lastKnown(String provider, double latitude, long time) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(2.5);
        location.setTime(time);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, location);
    }

    @Test
    public void startSchedulesWorkThatSendsTheFix() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        lastKnown(LocationManager.GPS_PROVIDER, 48.5, 1000);
        RalterelConfiguration configuration = configuration();
        configuration.setLocationEnabled(true);

        start(configuration);

        waitUntil(() -> backend.received("/api/location").size() == 1);
        Map<String, String> sent = backend.received("/api/location").get(0).params;
        assertEquals("48.5", sent.get("latitude"));
        assertEquals("2.5", sent.get("longitude"));
        assertEquals("key-1", sent.get("api_key"));
        assertEquals("7", sent.get("website"));
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("locationWorker").get();
        assertNotEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
    }

    @Test
    public void newerFixWinsAndNoPermissionGivesNone() {
        lastKnown(LocationManager.GPS_PROVIDER, 10, 2000);
        lastKnown(LocationManager.NETWORK_PROVIDER, 20, 1000);
        assertNull(new LocationProvider(app).getLocation(app));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(10, new LocationProvider(app).getLocation(app).getLatitude(), 0);
        lastKnown(LocationManager.NETWORK_PROVIDER, 20, 2000);
        assertEquals(20, new LocationProvider(app).getLocation(app).getLatitude(), 0);

        LocationProvider provider = new LocationProvider(app);
        Location update = new Location(LocationManager.GPS_PROVIDER);
        provider.onLocationChanged(update);
        assertSame(update, provider.getLocation(app));
    }
}
