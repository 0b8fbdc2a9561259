/*
 * Receives the instance ID result from the Firebase app named ralterel and passes its token to the
 * registrar, which decides whether to sync it. initFirebase picks this listener when neither
 * configuration nor initialized selects the default app.
 */
package app.notification;

import android.content.Context;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.InstanceIdResult;

public class FirebaseTokenAppListener implements OnSuccessListener<InstanceIdResult> {
    public final Context context;
    public final FirebaseTokenRegistrar registrar;

    public FirebaseTokenAppListener(FirebaseTokenRegistrar registrar, Context context) {
        this.registrar = registrar;
        this.context = context;
    }

    @Override
    public void onSuccess(InstanceIdResult instanceIdResult) {
        FirebaseTokenRegistrar.onTokenReceived(registrar, context, instanceIdResult.getToken());
    }
}
