package app.task;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import app.api.ApiClient;
import app.core.util.FirebaseConfig;
import push.sdk.internal.NotificationBroadcastReceiver;
import push.sdk.internal.SdkPrefs;
import push.sdk.internal.core.network.Endpoints;
import push.sdk.internal.core.network.SdkLogger;
import push.sdk.internal.core.network.StorageFile;

/**
 * Sends the push token to the backend; on success stores it and tells the host it is subscribed.
 */
public class TokenSyncTask extends Thread {

    public final Context context;
    public final ApiClient apiClient;
    public final int websiteId;

    public TokenSyncTask(Context context, ApiClient apiClient, int websiteId) {
        this.context = context;
        this.apiClient = apiClient;
        this.websiteId = websiteId;
    }

    @Override
    public void run() {
        String token = SdkPrefs.firebaseToken;
        Map<String, String> params = new HashMap<>();
        params.put("api_key", SdkPrefs.apiKey);
        params.put("website", String.valueOf(websiteId));
        params.put("token", token);
        params.put("environment", String.valueOf(SdkPrefs.environment));
        try {
            apiClient.post(Endpoints.API_TOKEN.url, params);
            SdkPrefs.putString(context, FirebaseConfig.FIREBASE_TOKEN.value, token);
            SdkPrefs.writeString(context, StorageFile.TOKEN_FILE_NAME.fileName, token);
            NotificationBroadcastReceiver.send(context, "ralterel-token", "ralterel\u0640token", token);
        } catch (Exception e) {
            SdkLogger.warn("TokenSyncTask", "token not registered: " + e.getMessage());
        }
    }
}
