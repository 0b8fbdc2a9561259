/*
 * Receives the instance ID result from the default Firebase app and passes its token to the
 * registrar for the change check and sync. It is chosen when Firebase is enabled in configuration
 * or RalterelClient.initialized is set.
 */
package app.notification;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;

public class FirebaseTokenDefaultListener implements OnSuccessListener<InstanceIdResult> {

    public final Context context;
    public final FirebaseTokenRegistrar registrar;

    public FirebaseTokenDefaultListener(FirebaseTokenRegistrar registrar, Context context) {
        this.registrar = registrar;
        this.context = context;
    }

    @Override
    public void onSuccess(InstanceIdResult instanceIdResult) {
        FirebaseTokenRegistrar.onTokenReceived(registrar, context, instanceIdResult.getToken());
    }
}
