/*
 * Follows a push token from Firebase's success callback, through FirebaseTokenRegistrar, to the
 * backend's token endpoint. A successful send must store the token, set the client's subscribed
 * token and notify the subscription listener. Registration is skipped when the token is null, or
 * when it is already both stored and subscribed. A failing backend must leave all three unset.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.InstanceIdResult;

import org.junit.Test;

import java.io.IOException;
import java.util.Map;

import app.api.ApiClient;
import app.core.util.FirebaseConfig;
import app.notification.FirebaseTokenDefaultListener;
import app.notification.FirebaseTokenRegistrar;
import app.task.TokenSyncTask;
import push.sdk.internal.SdkPrefs;

/** The push token reaches the backend, the store and the host's subscription listener. */
public class TokenRegistrationTest extends SdkTestCase {

    @Test
    public void handedInTokenIsSentStoredAndHeard() throws Exception {
        RalterelClient client = start(configuration());
        FirebaseTokenRegistrar registrar = new FirebaseTokenRegistrar(app, client.apiKey, client.websiteId, client.getSubscribedToken());

        // The default listener hands the token to the registrar, as Firebase would when it issues
        // one.
        new FirebaseTokenDefaultListener(registrar, app).onSuccess(result("tok-1"));

        waitUntil(() -> heard.contains("subscribed tok-1"));
        assertEquals("tok-1", client.getSubscribedToken());
        assertEquals("tok-1", SdkPrefs.getString(app, FirebaseConfig.FIREBASE_TOKEN.value));
        Map<String, String> sent = backend.received("/api/token").get(0).params;
        assertEquals("key-1", sent.get("api_key"));
        assertEquals("7", sent.get("website"));
        assertEquals("tok-1", sent.get("token"));
    }

    @Test
    public void onlyNewOrUnsubscribedTokensAreSent() throws Exception {
        start(configuration());
        SdkPrefs.putString(app, FirebaseConfig.FIREBASE_TOKEN.value, "tok-1");

        // The first call has tok-1 both stored and subscribed, and the second has no token.
        // Neither may reach the backend.
        new FirebaseTokenRegistrar(app, "key-1", 7, "tok-1").registerToken(app, "tok-1");
        new FirebaseTokenRegistrar(app, "key-1", 7, null).registerToken(app, null);
        settle();
        assertTrue(backend.received("/api/token").isEmpty());

        // The same stored token with no subscribed token counts as unsubscribed, so it is sent.
        new FirebaseTokenRegistrar(app, "key-1", 7, null).registerToken(app, "tok-1");
        waitUntil(() -> backend.received("/api/token").size() == 1);
    }

    @Test
    public void backendFailureStoresAndBroadcastsNothing() throws Exception {
        start(configuration());
        // TokenSyncTask takes the token from this field. Its ApiClient's post throws on every
        // call.
        SdkPrefs.firebaseToken = "tok-2";
        new TokenSyncTask(app, new ApiClient(app) {
            @Override
            public String post(String url, Map<String, String> params) throws Exception {
                throw new IOException("backend down");
            }
        }, 7).run();
        // run was called directly on the test thread. After settling, nothing may be stored, set
        // or heard.
        settle();
        assertNull(SdkPrefs.getString(app, FirebaseConfig.FIREBASE_TOKEN.value));
        assertNull(RalterelClient.getInstance().getSubscribedToken());
        assertTrue(heard.isEmpty());
    }

    @Test
    public void laterStartRepeatsTheSubscription() throws Exception {
        // A token kept under "ralterel_token" makes start subscribe again and notify the listener.
        SdkPrefs.writeString(app, "ralterel_token", "tok-3");
        start(configuration());
        waitUntil(() -> heard.contains("subscribed tok-3"));
    }

    /**
     * A minimal result carrying just the given token and a fixed id.
     */
    static InstanceIdResult result(String token) {
        return new InstanceIdResult() {
            @Override
            public String getId() {
                return "id";
            }

            @Override
            public String getToken() {
                return token;
            }
        };
    }
}
