package push.sdk.internal.core.tasks;

import android.content.Context;
import android.os.AsyncTask;

import push.sdk.internal.NotificationBroadcastReceiver;
import push.sdk.internal.SdkPrefs;
import push.sdk.internal.core.network.StorageFile;

/**
 * Runs last at start: repeats the "ralterel-token" broadcast for a token subscribed earlier, so
 * that the host's subscription listener hears it.
 */
public class InitTask extends AsyncTask<Void, Void, Void> {

    public final Context context;

    public InitTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        String token = SdkPrefs.readString(context, StorageFile.TOKEN_FILE_NAME.fileName);
        if (token != null && !token.isEmpty()) {
            NotificationBroadcastReceiver.send(context, "ralterel-token", "ralterel\u0640token", token);
        }
        return null;
    }
}
