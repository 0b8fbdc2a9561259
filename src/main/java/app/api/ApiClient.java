package app.api;

import android.content.Context;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import push.sdk.internal.core.network.CookieHelper;
import push.sdk.internal.core.network.MetaFormRequest;
import push.sdk.internal.core.network.VolleyProvider;

/**
 * Sends form posts to the backend and waits for the answer; not to be called on the main thread,
 * where Volley delivers it.
 */
public class ApiClient {

    public final Context context;

    public ApiClient(Context context) {
        this.context = context;
    }

    /**
     * Returns the response body; throws when the request fails or takes over 60 s.
     */
    public String post(String url, Map<String, String> params) throws Exception {
        RequestFuture<String> future = RequestFuture.newFuture();
        MetaFormRequest request = new MetaFormRequest(Request.Method.POST, url, future, future);
        request.params.putAll(params);
        request.cookieManager = CookieHelper.getCookieManager(context);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        VolleyProvider.getInstance(context).add(request);
        return future.get(60, TimeUnit.SECONDS);
    }
}
