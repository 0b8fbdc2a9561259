package com.ralterel.sdk.core.works;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.WorkerParameters;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import app.api.ApiClient;
import location.LocationProvider;
import push.sdk.internal.SdkPrefs;
import push.sdk.internal.core.network.Endpoints;
import push.sdk.internal.core.network.SdkLogger;

/**
 * Sends the device location to the backend; without a fix nothing is sent.
 */
public class LocationRequestWorker extends BaseWorker {

    public LocationRequestWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        final Context context = getApplicationContext();
        try {
            // LocationProvider takes its updates on the Looper of the thread that creates it.
            FutureTask<LocationProvider> provider = new FutureTask<>(new Callable<LocationProvider>() {
                @Override
                public LocationProvider call() {
                    return LocationProvider.getInstance(context);
                }
            });
            new Handler(Looper.getMainLooper()).post(provider);
            Location location = provider.get().getLocation(context);
            if (location == null) {
                SdkLogger.log("LocationRequestWorker", "no location fix");
                return Result.failure();
            }
            Map<String, String> params = new HashMap<>();
            params.put("latitude", String.valueOf(location.getLatitude()));
            params.put("longitude", String.valueOf(location.getLongitude()));
            params.put("api_key", SdkPrefs.apiKey);
            params.put("website", String.valueOf(SdkPrefs.getWebsiteId()));
            new ApiClient(context).post(Endpoints.API_LOCATION.url, params);
            return Result.success();
        } catch (Exception e) {
            SdkLogger.warn("LocationRequestWorker", "location not sent: " + e.getMessage());
            return Result.failure();
        }
    }
}
