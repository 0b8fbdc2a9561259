package push.sdk.internal.core.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.RequestFuture;

import org.json.JSONObject;

import java.net.CookieManager;
import java.util.HashMap;
import java.util.Map;

/**
 * A request that sends its params as a JSON object, with the cookies the SDK keeps; its future
 * receives the JSON answer.
 */
public class JsonRequest extends JsonObjectRequest {

    public final RequestFuture<JSONObject> future;
    public final Map<String, String> headers;
    public final CookieManager cookieManager;

    public JsonRequest(Builder builder, RequestFuture<JSONObject> future) {
        super(builder.method, builder.url, new JSONObject(builder.params), future, future);
        this.future = future;
        this.headers = builder.headers;
        this.cookieManager = builder.cookieManager;
        setShouldCache(builder.shouldCache);
    }

    @Override
    public Map<String, String> getHeaders() {
        return CookieHelper.withCookies(cookieManager, getUrl(), headers);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        CookieHelper.saveCookies(cookieManager, getUrl(), response);
        return super.parseNetworkResponse(response);
    }

    public static class Builder implements RequestBuilder<JsonRequest> {
        public boolean shouldCache = true;
        public CookieManager cookieManager;
        public String url;
        public int method = Method.GET;
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();

        public Builder setShouldCache(boolean shouldCache) {
            this.shouldCache = shouldCache;
            return this;
        }

        public Builder setCookieManager(CookieManager cookieManager) {
            this.cookieManager = cookieManager;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder putParams(Map<String, String> params) {
            this.params.putAll(params);
            return this;
        }

        public Builder setMethod(int method) {
            this.method = method;
            return this;
        }

        @Override
        public JsonRequest build() {
            return new JsonRequest(this, RequestFuture.<JSONObject>newFuture());
        }
    }
}
