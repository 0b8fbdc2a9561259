/*
 * Volley error callback for an icon-only request; it just logs the message, so that notification
 * is not posted.
 */
package app.notification;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

public class IconErrorListener implements Response.ErrorListener {
    
    public IconErrorListener(NotificationHelper notificationHelper) {
    }
    
    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.wtf(String.valueOf(error.getMessage()), "utf-8");
    }
}
