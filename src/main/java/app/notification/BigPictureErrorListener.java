/*
 * Volley error callback for the icon request made when a notification also has a big picture; it
 * only logs the error message.
 */
package app.notification;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;

public class BigPictureErrorListener implements Response.ErrorListener {
    
    public BigPictureErrorListener(NotificationHelper notificationHelper) {
    }
    
    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyLog.wtf(String.valueOf(error.getMessage()), "utf-8");
    }
}
