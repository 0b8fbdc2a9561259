/*
 * Sets up Firebase for the SDK and registers the device token with the backend. Starting the
 * thread runs initFirebase, which picks or creates a Firebase app, asks it for an instance ID and
 * attaches one of two listeners. Both listeners route the token through onTokenReceived into
 * registerToken. registerToken compares the token with the one saved in SdkPrefs. When a sync is
 * needed, it stores the key, token and environment in SdkPrefs before starting a TokenSyncTask.
 */
package app.notification;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.ralterel.sdk.RalterelClient;

import push.sdk.internal.SdkPrefs;
import push.sdk.internal.core.network.SdkLogger;

import app.api.ApiClient;
import app.core.util.FirebaseConfig;
import app.task.TokenSyncTask;

public class FirebaseTokenRegistrar extends Thread implements PushMessageHandler {
    public final Context context;
    public final String apiKey;
    public final int environment;
    /**
     * Token handed in by the caller; while it is null, registerToken syncs any non-empty token
     * even when it matches the saved one.
     */
    public String lastToken;

    public FirebaseTokenRegistrar(@NonNull Context context, @NonNull String apiKey, int environment, String lastToken) {
        this.context = context;
        this.apiKey = apiKey;
        this.environment = environment;
        this.lastToken = lastToken;
    }

    /**
     * The order matters because the branch below reads RalterelClient.initialized, which is set only
     * when this method creates the default app.
     */
    @Override
    public void initFirebase() {
        FirebaseOptions firebaseOptions =
                new FirebaseOptions.Builder()
                        .setApplicationId(FirebaseConfig.FIREBASE_APPLICATION_ID.value)
                        .setApiKey(FirebaseConfig.FIREBASE_API_KEY.value)
                        .setDatabaseUrl(FirebaseConfig.FIREBASE_DATABASE_URL.value)
                        .setProjectId(FirebaseConfig.FIREBASE_PROJECT_ID.value)
                        .build();

        // When configuration has not enabled Firebase, FirebaseApp.getInstance() throws if no
        // default app exists. That exception selects the branch that makes the SDK's app the
        // default; otherwise the SDK's app is added under the name ralterel beside the existing
        // default.
        if (!RalterelClient.configuration.isFirebaseEnabled()) {
            try {
                FirebaseApp.getInstance();
                SdkLogger.info("FirebaseInitialization", "default firebase app found, registering ralterel in other scope");
                FirebaseApp.initializeApp(context, firebaseOptions, "ralterel");
            } catch (Exception e) {
                SdkLogger.info("FirebaseInitialization", "no default firebase app found, initializing ralterel as default");
                FirebaseApp.initializeApp(context, firebaseOptions);
                RalterelClient.initialized = true;
            }
        }

        // Example: Firebase disabled, a default app already present and initialized left false, so
        // the token comes from the named ralterel app.
        if (RalterelClient.configuration.isFirebaseEnabled() || RalterelClient.initialized)
            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new FirebaseTokenDefaultListener(this, context));
        else
            FirebaseInstanceId.getInstance(FirebaseApp.getInstance("ralterel")).getInstanceId().addOnSuccessListener(
                    new FirebaseTokenAppListener(this, context)
            );
    }

    public static void onTokenReceived(FirebaseTokenRegistrar registrar, Context context, String token) {
        registrar.registerToken(context, token);
    }

    @Override
    public void run() {
        // Starting the thread runs initialization here instead of on the caller's thread.
        this.initFirebase();
    }

    public final void registerToken(Context context, String deviceToken) {
        // Example: saved token abc, new token abc and lastToken null still syncs; with lastToken
        // set, the same token skips the sync, and a null token does not sync at all.
        String savedToken = SdkPrefs.getString(context, FirebaseConfig.FIREBASE_TOKEN.value);
        // Sync only when the token changed, or on first registration with a non-empty token
        boolean needSync = deviceToken != null &&
                (!deviceToken.equals(savedToken) || (this.lastToken == null && !deviceToken.isEmpty()));

        if (needSync) {
            SdkLogger.info("PushNotification", "Registering firebase token to ralterel");
            SdkPrefs.saveApiKey(context, this.apiKey);
            SdkPrefs.firebaseToken = deviceToken;
            SdkPrefs.environment = this.environment;
            TokenSyncTask task = new TokenSyncTask(context, new ApiClient(context), SdkPrefs.getWebsiteId());
            task.start();
        }
    }
}
