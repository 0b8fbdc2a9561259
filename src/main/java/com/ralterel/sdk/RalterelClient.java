/*
 * Sets up the SDK once per process and then relays activity lifecycle events. The constructor
 * points SdkLogger at files in the app's files directory and takes the API key and website id from
 * its arguments or from manifest metadata. It saves both to SdkPrefs, optionally starts location
 * and push-token work, and registers a broadcast receiver that hands SDK intents to the three
 * handlers. It then creates notification channels, cancels leftover tagged WorkManager jobs and
 * runs InitTask. The handlers read the static configuration stored here. Each lifecycle callback
 * forwards to every entry of lifecycleCallbacks, and sessions start or stop around that
 * forwarding.
 */
package com.ralterel.sdk;

import push.sdk.internal.NotificationBroadcastReceiver;
import push.sdk.internal.NotificationHandler;
import push.sdk.internal.SdkPrefs;
import push.sdk.internal.core.ActivityStack;
import push.sdk.internal.core.SessionManager;
import push.sdk.internal.core.network.SdkLogger;
import push.sdk.internal.core.network.StorageFile;
import push.sdk.internal.core.tasks.InitTask;
import push.sdk.internal.core.tasks.Tracker;
import app.notification.handlers.ClickNotificationHandler;
import app.notification.handlers.ReceiveNotificationHandler;
import app.notification.handlers.UserSubscribedHandler;
import location.LocationWorkScheduler;
import app.manifest.ManifestHolder;
import login.LastLoginUpdater;
import app.notification.FirebaseTokenRegistrar;

import android.app.Activity;
import android.app.Application;
import android.app.Application.ActivityLifecycleCallbacks;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

public class RalterelClient implements Application.ActivityLifecycleCallbacks {

    /**
     * Set by the first getInstance call that takes a Context. While it is null, the no-argument
     * getInstance throws.
     */
    public static RalterelClient instance;
    public final Context context;

    public NotificationBroadcastReceiver receiver;
    /**
     * Delegates that receive every lifecycle event this client gets, in insertion order. The
     * constructor adds activityStack.
     */
    public final List<Application.ActivityLifecycleCallbacks> lifecycleCallbacks = new ArrayList<>();

    public static Tracker tracker;
    public ActivityStack activityStack;
    public String apiKey;
    public static boolean initialized = false;
    public int websiteId;
    /**
     * Static so the notification handlers can read it without an instance. Every constructor call
     * overwrites it.
     */
    public static RalterelConfiguration configuration;

    /**
     * @return Singleton instance of ralterel client
     */
    public static RalterelClient getInstance() {
        // Never creates a client, because building one needs a Context. One of the overloads that
        // takes a Context must run first.
        if (instance != null) {
            return instance;
        }
        throw new RuntimeException("You must call RalterelClient.getInstance(Context appContext, RalterelConfiguration configuration); first.");
    }

    /**
     * This method is idempotent which means you can call this as many times as you want but only
     * the first call is effective
     */
    @NonNull
    public static RalterelClient getInstance(@NonNull Context context, @Nullable RalterelConfiguration configuration) {
        // Later calls return the existing client and ignore their arguments, including a different
        // configuration. A null configuration becomes a default RalterelConfiguration. Passing a
        // null apiKey and websiteId 0 makes the constructor read both from manifest metadata.
        if (instance == null) {
            if (configuration == null) {
                configuration = new RalterelConfiguration();
                instance = new RalterelClient(context, configuration, null, 0);
            } else {
                instance = new RalterelClient(context, configuration, null, 0);
            }
        }
        return instance;
    }

    public static RalterelClient getInstance(@NonNull Context context,
                                          @Nullable RalterelConfiguration configuration,
                                          @NonNull String apiKey,
                                          int websiteId) {
        // A non-null apiKey and a non-zero websiteId take precedence over manifest metadata, and
        // each falls back on its own. For example, apiKey "k" with websiteId 0 keeps "k" and reads
        // only the id from the manifest.
        if (instance == null) {
            if (configuration == null) {
                configuration = new RalterelConfiguration();
                instance = new RalterelClient(context, configuration, apiKey, websiteId);
            } else {
                instance = new RalterelClient(context, configuration, apiKey, websiteId);
            }
        }
        return instance;
    }

    public RalterelClient(Context context, RalterelConfiguration configuration, String apiKey, int websiteId) {
        this.context = context;
        RalterelClient.configuration = configuration;

        Uri uri = Uri.fromFile(this.context.getFilesDir());

        // Both logger paths are set before the first SdkLogger.log call below.
        SdkLogger.logFilePath = uri.buildUpon()
                .appendPath(StorageFile.LOGGER_FILE.fileName)
                .build().getPath();

        SdkLogger.indexFilePath = uri.buildUpon()
                .appendPath(StorageFile.INDEX_FILE.fileName)
                .build().getPath();
        SdkLogger.log("RalterelClient", "Logger initialized");

        {
            // Reading api key and websiteId from manifest metadata
            if (apiKey == null) {
                // metaData is filled only because readApplicationInfo asks for GET_META_DATA.
                // ManifestHolder keeps the first holder it builds, so the websiteId lookup below
                // reuses the same ApplicationInfo.
                String metaDataApiKey = ManifestHolder.getInstance(readApplicationInfo(this.context)).packageInfo.metaData.getString("com.ralterel.sdk.metadata.API_KEY");
                if (metaDataApiKey != null) {
                    this.apiKey = metaDataApiKey;
                } else {
                    // The throw leaves construction unfinished, so the static instance stays null
                    // and a later getInstance tries again.
                    throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
                }
            } else {
                this.apiKey = apiKey;
            }
            // Zero means the id was not supplied. Bundle.getInt returns 0 for a missing key, so a
            // manifest without the id, or with id 0, ends in the exception below.
            if (websiteId == 0) {
                int metaDataWebsiteId = ManifestHolder.getInstance(readApplicationInfo(this.context)).packageInfo.metaData.getInt("com.ralterel.sdk.metadata.WEBSITE_ID");
                if (metaDataWebsiteId != 0) {
                    this.websiteId = metaDataWebsiteId;
                } else {
                    throw new RuntimeException("Error read MetaData : did you forget to add MetaData to manifest?");
                }
            } else {
                this.websiteId = websiteId;
            }
            SdkPrefs.setWebsiteId(this.websiteId);
            SdkPrefs.saveApiKey(this.context, this.apiKey);

            SdkLogger.log("RalterelClient", "Manifest metadata has been read");
            // the api key itself is kept out of the log
            SdkLogger.log("RalterelClient", "ApiKey: ***");
            SdkLogger.log("RalterelClient", "WebsiteId: " + this.websiteId);
        }

        if (configuration.isLocationEnabled()) {
            // enable the location work scheduler
            LocationWorkScheduler locationWorkScheduler = new LocationWorkScheduler(this.context);
            locationWorkScheduler.start();
            SdkLogger.log("RalterelClient", "Location initialized");
        }

        if (configuration.isPushNotificationEnabled()) {
            // register the push token
            FirebaseTokenRegistrar registrar = new FirebaseTokenRegistrar(this.context, this.apiKey, this.websiteId, getSubscribedToken());
            registrar.start();
        }

        // register a broadcast receiver for SDK intents
        Map<String, NotificationHandler> listeners = new HashMap<>();
        // Handlers are keyed by name and handed to the receiver. Each handler reads its listener
        // from the static configuration assigned at the top of this constructor.
        listeners.put("notification-click", new ClickNotificationHandler());
        listeners.put("notification-receiver", new ReceiveNotificationHandler());
        listeners.put("ralterel-token", new UserSubscribedHandler());

        receiver = new NotificationBroadcastReceiver(listeners);
        // Only intents with exactly this action string reach the receiver.
        IntentFilter receiverFilter = new IntentFilter("com.ralterel.sdk.RalterelCientReceiver.ACTION");
        // From Android 13 on, the receiver is registered as not exported, so broadcasts from other
        // apps cannot reach it. The older two-argument overload has no such flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.context.registerReceiver(receiver, receiverFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            this.context.registerReceiver(receiver, receiverFilter);
        }

        // Initializing activity stack
        activityStack = new ActivityStack();
        // The stack sees only the events this client forwards, so adding it here is what keeps it
        // updated.
        lifecycleCallbacks.add(activityStack);

        // Notification channels exist only from Android 8.0. Creating a channel whose id already
        // exists does not change its importance, sound, lights or vibration, so rerunning this is
        // harmless, but edits to these settings do not reach channels already created on a device.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create channels to show notifications.
            NotificationManager notificationManager =
                    (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

            assert notificationManager != null;
            NotificationChannel mChannel = new NotificationChannel("Ralterel_low_priority",
                    "Low Priority", NotificationManager.IMPORTANCE_DEFAULT);

            mChannel.setShowBadge(true);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mChannel.setSound(soundUri, null);
            mChannel.setLightColor(Color.CYAN);

            notificationManager.createNotificationChannel(mChannel);

            // Same settings as the first channel except IMPORTANCE_HIGH, which also lets
            // notifications appear as heads-up.
            mChannel = new NotificationChannel("Ralterel_high_priority",
                    "High Priority", NotificationManager.IMPORTANCE_HIGH);

            mChannel.setShowBadge(true);
            mChannel.enableLights(true);
            mChannel.enableVibration(true);
            soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            mChannel.setSound(soundUri, null);
            mChannel.setLightColor(Color.CYAN);

            notificationManager.createNotificationChannel(mChannel);
        }

        SdkLogger.log("RalterelClient", "Ralterel Initialization complete with config: " + RalterelClient.configuration.toString());

        try {
            // get() blocks the constructing thread until WorkManager answers. The loop only logs
            // the state of each tagged job before the cancel below.
            List<WorkInfo> workInfos = WorkManager.getInstance(this.context).getWorkInfosByTag("ralterel.workmanager").get();
            for (WorkInfo info: workInfos) {
                SdkLogger.debug("WorkState", info.getState().name());
            }
        } catch (ExecutionException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // FormRequestBuilder adds this tag to every request it builds, so form requests still
        // queued from earlier runs are dropped each time a client is constructed.
        WorkManager.getInstance(this.context).cancelAllWorkByTag("ralterel.workmanager");

        new InitTask(this.context).execute();
    }

    @Nullable
    public String getSubscribedToken() {
        // An empty stored string counts as no token, so callers see only null or a non-empty
        // value.
        String token =  SdkPrefs.readString(context, StorageFile.TOKEN_FILE_NAME.fileName);
        if (token != null && !token.isEmpty()) return token;
        return null;
    }

    /**
     * The flag is static, so it switches SdkLogger for every caller, not only this client.
     */
    public void setLogEnabled(boolean enabled) {
        SdkLogger.logEnabled = enabled;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        SessionManager manager = SessionManager.getInstance();
        manager.start();

        // The check runs before this event is forwarded to activityStack. It therefore reflects
        // the stack as it was before this activity, and LastLoginUpdater runs when the stack held
        // nothing.
        if (activityStack.empty()) {
            // we must restart session mechanism
            LastLoginUpdater sessionStarter = new LastLoginUpdater(context, apiKey, websiteId);
            sessionStarter.start();
        }

        // Events are forwarded in list order, with activityStack first among the entries the
        // constructor adds.
        for (ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
            callback.onActivityCreated(activity, savedInstanceState);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
            callback.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
            callback.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
            callback.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
            callback.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
            callback.onActivitySaveInstanceState(activity, outState);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // activityStack dropped this activity when it stopped, which comes before its
        // destruction, so the stack is empty here once the last activity goes.
        if (activityStack.isEmpty()) {
            // All activities destroyed, so Session destroyed as well
            SessionManager.getInstance().stop();
        }

        // Forwarding comes after the session check, so the delegates' handling of this destroy
        // event cannot change that check.
        for (ActivityLifecycleCallbacks callback : lifecycleCallbacks) {
            callback.onActivityDestroyed(activity);
        }
    }

    /**
     * Unregisters the broadcast receiver registered at initialization.
     * Warn : failing to call this method will result in memory leak.
     */
    public void onAppTerminated() {
        // Android throws IllegalArgumentException when unregistering a receiver that is not
        // registered, so a second call fails.
        context.unregisterReceiver(receiver);
    }

    /**
     * Without GET_META_DATA, ApplicationInfo.metaData is not populated. If the package lookup
     * fails, the stack trace is printed and null is returned.
     */
    public final ApplicationInfo readApplicationInfo(@NonNull Context context) {
        try {
            return context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
