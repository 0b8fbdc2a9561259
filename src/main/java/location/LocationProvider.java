package location;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.internal.Preconditions;

import java.math.BigDecimal;
import java.math.RoundingMode;

import push.sdk.internal.SdkPrefs;
import push.sdk.internal.core.network.SdkLogger;

/**
 * Process-wide cache of the device location, seeded from the last known fixes at construction and
 * then refreshed by update callbacks.
 */
public class LocationProvider implements LocationListener {

    public static volatile LocationProvider instance;
    public Location lastLocation;


    /**
     * Double-checked locking; the volatile field makes the constructed instance visible to other
     * threads. Only the first caller's context is ever used.
     */
    public static LocationProvider getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (LocationProvider.class) {
                if (instance == null)
                    instance = new LocationProvider(context);
            }
        }

        return instance;
    }


    public LocationProvider(@NonNull Context context) {
        // Mode is fixed to NORMAL here, so the cached fix keeps its full coordinates.
        LocationMode mode = LocationMode.NORMAL;

        Location result = null;

        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(mode);

        if (mode != LocationMode.DISABLED) {
            Location gpsLocation = getLocationFromProvider(context, Provider.GPS);
            Location networkLocation = getLocationFromProvider(context, Provider.NETWORK);

            // If both providers return last location, select the most recent.
            if (gpsLocation == null && networkLocation == null) {
                result = null;

            } else if (gpsLocation == null || networkLocation != null && gpsLocation.getTime() <= networkLocation.getTime()) {
                // Network wins when GPS has no fix or when its timestamp is equal or newer;
                // otherwise the GPS fix is kept.
                result = networkLocation;

            } else {
                result = gpsLocation;
            }

            // Truncate coordinates in cached location.
            if (mode == LocationMode.TRUNCATED && result != null) {
                BigDecimal devicelat = BigDecimal.valueOf(result.getLatitude());
                BigDecimal devicelng = BigDecimal.valueOf(result.getLongitude());
                // HALF_DOWN at scale 0 rounds to whole degrees: 35.7 becomes 36, while 35.5
                // becomes 35.
                result.setLatitude(devicelat.setScale(0, RoundingMode.HALF_DOWN).doubleValue());
                result.setLongitude(devicelng.setScale(0, RoundingMode.HALF_DOWN).doubleValue());
            }
        }

        // we initialize last location when we construct an instance of this class
        lastLocation = result;

        // request location updates from the first permitted provider
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // GPS is preferred; NETWORK is used only without fine-location permission. Updates arrive
        // at most every 1000 ms and after at least 100 m of movement.
        if (Provider.hasPermission(Provider.GPS, context)) {

            // This overload delivers callbacks on the calling thread's Looper, so the thread that
            // constructs the instance needs one.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 100, this);

        } else if (Provider.hasPermission(Provider.NETWORK, context)) {

            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 100, this);

        } else {
            SdkLogger.log("LocationApiWrapper", "GPS or Network permission does not granted");
        }
    }


    /**
     * Retrieves the last known location of the device from a single provider.
     *
     * @param context application context
     * @param provider connectivity provider, it could be network or gps
     * @return the last known location from the provider, or {@code null} if it is unavailable.
     */
    @Nullable
    public static Location getLocationFromProvider(
            @NonNull Context context,
            @NonNull Provider provider) {

        // Every failure path logs and returns null instead of throwing; only a null context or
        // provider throws, from checkNotNull.
        Location result;
        Preconditions.checkNotNull(context);
        Preconditions.checkNotNull(provider);

        if (!Provider.hasPermission(provider, context)) {
            result = null;
            SdkLogger.log("LocationApiWrapper", "GPS or Network permission does not granted");
        } else {
            LocationManager locationManager =
                    (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                result = locationManager.getLastKnownLocation(provider.providerName);
            } catch (SecurityException e) {
                SdkLogger.log("LocationApiWrapper", "Failed to retrieve location from "
                        + provider.providerName + " provider: access appears to be disabled.");
                result = null;
            } catch (IllegalArgumentException | NullPointerException e) {
                SdkLogger.log("LocationApiWrapper", "Failed to retrieve location: device has no "
                        + provider.providerName + " location provider.");
                result = null;
            } catch (Exception e) {
                SdkLogger.log("LocationApiWrapper", "Unknown error occurred when getLocationFromProvider, "
                        + (e.getMessage() != null ? e.getMessage() : ""));
                result = null;
            }
        }
        return result;
    }


    /**
     * Returns the cached fix only while either permission is still held; with neither it returns
     * null even if a fix is cached.
     */
    public Location getLocation(@NonNull Context context) {
        if (Provider.hasPermission(Provider.GPS, context) || Provider.hasPermission(Provider.NETWORK, context)) {
            return lastLocation;

        } else {
            SdkLogger.log("LocationApiWrapper", "GPS or Network permission does not granted");
            return null;
        }
    }


    @Override
    public void onLocationChanged(Location location) {
        // Replaces the cached fix on every update; after construction this is the only place it
        // changes.
        lastLocation = location;
    }


    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        SdkLogger.log("LocationApiWrapper", "Location status changed, " + status);
    }


    @Override
    public void onProviderEnabled(String provider) {
        SdkLogger.debug("LocationApiWrapper", "Location provider enabled");
    }


    @Override
    public void onProviderDisabled(String provider) {
        SdkLogger.log("LocationApiWrapper", "Location provide disabled");
    }


    /**
     * Location provider types.
     */
    public enum Provider {

        NETWORK(LocationManager.NETWORK_PROVIDER),
        GPS(LocationManager.GPS_PROVIDER);

        @NonNull public final String providerName;

        Provider(@NonNull String providerName) {
            this.providerName = providerName;
        }

        @NonNull
        @Override
        public String toString() {
            return providerName;
        }


        /**
         * This methods check that the provider is granted for app location permission.
         *
         * @param provider connectivity provider, it could be GPS or NETWORK
         * @param context application context
         *
         * @return {@code true} if the app has the specified permission and {@code false} otherwise.
         */
        public static boolean hasPermission(@NonNull Provider provider, Context context) {
            // GPS needs fine location; NETWORK accepts fine or coarse, since fine permission also
            // covers the network provider.
            switch (provider) {
                case GPS: {
                    return (SdkPrefs.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION));
                }

                case NETWORK: {
                    return (SdkPrefs.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                            || SdkPrefs.hasPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION));
                }

                default:
                    return false;
            }
        }
    }
}
