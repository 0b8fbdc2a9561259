package push.sdk.internal.core.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.RequestFuture;

import java.net.CookieManager;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * A request that sends its params as a form, with the cookies the SDK keeps, and answers the body.
 */
public class MetaFormRequest extends Request<String> {

    public final Map<String, String> headers = new HashMap<>();
    public final Map<String, String> params = new HashMap<>();
    public RequestFuture<String> responseFuture;
    public CookieManager cookieManager;
    public final Response.Listener<String> listener;

    public MetaFormRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() {
        return CookieHelper.withCookies(cookieManager, getUrl(), headers);
    }

    @Override
    protected Map<String, String> getParams() {
        return params;
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        CookieHelper.saveCookies(cookieManager, getUrl(), response);
        String body = new String(response.data, Charset.forName(HttpHeaderParser.parseCharset(response.headers)));
        return Response.success(body, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(String response) {
        listener.onResponse(response);
    }

    /**
     * What a MetaFormRequest is made from.
     */
    public static class Builder {
        public boolean async = true;
        public CookieManager cookieManager;
        public String url;
        public int method = Method.GET;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public Response.Listener<String> listener;
        public Response.ErrorListener errorListener;
    }
}
