package location;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.ralterel.sdk.core.works.LocationRequestWorker;

import java.util.concurrent.TimeUnit;

import push.sdk.internal.core.network.SdkLogger;

/**
 * Runs enqueueLocationWork on its own thread when started with start().
 */
public class LocationWorkScheduler extends Thread implements LocationController {

    public final Context context;


    public LocationWorkScheduler(@NonNull Context context) {
        this.context = context;
    }


    @Override
    public void enqueueLocationWork() {
        SdkLogger.log("LocationControllerImpl", "setLocationRequest: location initialized");

        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Repeats every 720 minutes (12 hours), and only while a network connection is available.
        PeriodicWorkRequest locationRequest =
                new PeriodicWorkRequest
                        .Builder(LocationRequestWorker.class, 720, TimeUnit.MINUTES)
                        .setConstraints(constraints)
                        .addTag("LocationRequestWorker")
                        .build();

        WorkManager workManager =
                WorkManager.getInstance(context);

        // KEEP leaves an already enqueued "locationWorker" untouched, so calling this again does
        // not restart its period.
        workManager.enqueueUniquePeriodicWork("locationWorker", ExistingPeriodicWorkPolicy.KEEP, locationRequest);
    }


    @Override
    public void run() {
        enqueueLocationWork();
    }
}
