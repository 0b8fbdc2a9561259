package push.sdk.internal.core.network;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The SDK's one cookie manager, and the cookie headers of its requests.
 */
public class CookieHelper {

    public static CookieManager cookieManager;

    public static synchronized CookieManager getCookieManager(Context context) {
        if (cookieManager == null) {
            cookieManager = new CookieManager();
        }
        return cookieManager;
    }

    /**
     * Returns the headers with the cookies stored for url added as "Cookie".
     */
    public static Map<String, String> withCookies(CookieManager manager, String url, Map<String, String> headers) {
        Map<String, String> result = new HashMap<>(headers);
        if (manager != null) {
            try {
                List<String> cookies = manager.get(URI.create(url), Collections.<String, List<String>>emptyMap()).get("Cookie");
                if (cookies != null && !cookies.isEmpty()) {
                    result.put("Cookie", TextUtils.join("; ", cookies));
                }
            } catch (IOException e) {
                SdkLogger.warn("CookieHelper", "cannot read cookies: " + e.getMessage());
            }
        }
        return result;
    }

    /**
     * Keeps the "Set-Cookie" headers of a response.
     */
    public static void saveCookies(CookieManager manager, String url, NetworkResponse response) {
        if (manager == null || response.allHeaders == null) return;
        List<String> cookies = new ArrayList<>();
        for (Header header : response.allHeaders) {
            if (header.getName().equalsIgnoreCase("Set-Cookie")) cookies.add(header.getValue());
        }
        try {
            manager.put(URI.create(url), Collections.singletonMap("Set-Cookie", cookies));
        } catch (IOException e) {
            SdkLogger.warn("CookieHelper", "cannot keep cookies: " + e.getMessage());
        }
    }
}
