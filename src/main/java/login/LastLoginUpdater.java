package login;

import app.core.util.FirebaseConfig;
import push.sdk.internal.SdkPrefs;
import push.sdk.internal.core.NetworkUtils;
import push.sdk.internal.core.network.Endpoints;
import push.sdk.internal.core.network.PrefKey;
import push.sdk.internal.core.network.SdkLogger;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.LiveData;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.core.works.FormRequestWorker;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/**
 * Reports the last login to the server at most once per calendar day, and records the time only
 * after the request succeeds.
 */
public class LastLoginUpdater extends Thread implements Updatable {

    public final String apiKey;
    public final int siteId;
    public final Context context;


    public LastLoginUpdater(Context context, String apiKey, int siteId) {
        this.context = context;
        this.apiKey = apiKey;
        this.siteId = siteId;
    }


    /**
     * Updates the last login on the server when it was not already updated today.
     * It means, the new url invoke and the last login update on website
     */
    @Override
    public void updateLastLogin() {

        SdkLogger.debug("LoginController", "updateLastLogin: initialized");
        boolean isUpToDate = true;
        SimpleDateFormat sdfIn = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss", Locale.US);
        String lastUpdateTime = SdkPrefs.getString(context, PrefKey.LAST_UPDATE_LOGIN_TIME.value);
        if (lastUpdateTime != null) {
            try {

                Date lastUpdate = sdfIn.parse(lastUpdateTime);
                // Up to date only when the saved time is under 24 hours old and shares weekday,
                // month and year with now; within 24 hours a matching weekday means the same
                // calendar date.
                if (!new Date(System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24)).before(lastUpdate) ||
                        lastUpdate.getDay() != new Date(System.currentTimeMillis()).getDay() ||
                        lastUpdate.getMonth() != new Date(System.currentTimeMillis()).getMonth() ||
                        lastUpdate.getYear() != new Date(System.currentTimeMillis()).getYear()) {
                    isUpToDate = false;
                }

            } catch (ParseException e) {
                // An unreadable stored value counts as stale, so the update is sent again.
                isUpToDate = false;
            }

        } else {
            isUpToDate = false;
        }

        if (!isUpToDate) {
            // Offline, nothing is scheduled and no time is saved, so the next call tries again.
            if (NetworkUtils.isNetworkAvailable(context)) {

                StringBuilder urlBuilder = new StringBuilder(Endpoints.API_CURRENT_USER.url + "?");

                HashMap<String, String> params = new HashMap<>();
                params.put("update_time", "1");
                params.put("get_token", "1");
                params.put("api_key", apiKey);
                params.put("website", String.valueOf(siteId));
                String deviceToken = SdkPrefs.getString(context, FirebaseConfig.FIREBASE_TOKEN.value);
                if (deviceToken != null)
                    try {
                        // Drops the first 12 characters and the last one; a token shorter than 13
                        // characters throws here and the token parameter is left out.
                        deviceToken = deviceToken.substring(12, deviceToken.length() - 1);
                        params.put("ralterel\u0640token", deviceToken);
                    } catch (Exception e) {
                    }

                // HashMap iteration order, not the order of the put calls, decides the parameter
                // order in the URL.
                for (String key : params.keySet()) {
                    urlBuilder
                            .append(key)
                            .append("=")
                            .append(params.get(key))
                            .append("&");
                }

                // Removes the trailing "&"; with four fixed entries this always applies.
                if (params.size() > 0)
                    urlBuilder.deleteCharAt(urlBuilder.length() - 1);

                // set up request
                String url = urlBuilder.toString();

                // creating unique name
                String requestName = UUID.randomUUID().toString().replaceAll("-", "");
                // Opens this request's preference files under the same random name that is passed
                // to the worker as "name".
                context.getSharedPreferences("post" + requestName, Context.MODE_PRIVATE);
                context.getSharedPreferences("header" + requestName, Context.MODE_PRIVATE);

                Constraints constraints = new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build();

                Data data =
                        new Data.Builder()
                                .putString("url", url)
                                .putInt("method", Request.Method.GET)
                                .putString("name", requestName)
                                .build();

                // The URL doubles as a tag, so this request can be looked up by its URL.
                OneTimeWorkRequest workRequest = new OneTimeWorkRequest
                        .Builder(FormRequestWorker.class)
                        .setInputData(data)
                        .setConstraints(constraints)
                        .addTag("ralterel.workmanager")
                        .addTag("FormRequestWorker")
                        .addTag(url)
                        .build();



                // create work  in supplied work manager
                WorkManager.getInstance(context).enqueue(workRequest);

                // handle state of workRequest
                LiveData<WorkInfo> liveData = WorkManager.getInstance().getWorkInfoByIdLiveData(workRequest.getId());
                // observeForever must be called on the main thread, so the observer is registered
                // through a main-looper Handler.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new WorkObserverTask(this, liveData));

            }
        }
    }


    @Override
    public void run() {
        updateLastLogin();
    }


    /**
     * Saves the current time as the last login time to shared preference
     */
    public final void saveLoginTime() {
        // Must match the pattern parsed in updateLastLogin, or every check treats the stored time
        // as stale.
        SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss", Locale.US);
        String date = dateFormat.format(new Date(System.currentTimeMillis()));
        SdkPrefs.putString(context, PrefKey.LAST_UPDATE_LOGIN_TIME.value, date);
    }


    public static void saveLoginTimeFor(LastLoginUpdater controller) {
        controller.saveLoginTime();
    }
}
