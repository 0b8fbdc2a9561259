/*
 * Sends a JSON request in the background for WorkManager. It reads the same "url", "method" and
 * "name" input keys as FormRequestWorker, and takes params and headers from the "post"+name and
 * "header"+name preference files. It waits on the request's future and returns the response JSON
 * as a string in the output data.
 */
package com.ralterel.sdk.core.works;

import push.sdk.internal.core.network.CookieHelper;
import push.sdk.internal.core.network.JsonRequest;
import push.sdk.internal.core.network.VolleyProvider;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkerParameters;

import com.android.volley.Request;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class JsonRequestWorker extends BaseWorker {

    public JsonRequest request;
    public String name;

    public JsonRequestWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        name = getInputData().getString("name");

        JsonRequest.Builder builder = new JsonRequest.Builder().setShouldCache(false)
                .setCookieManager(CookieHelper.getCookieManager(getApplicationContext()))
                .setUrl(getInputData().getString("url"));
        Map<String, String> params = new HashMap<>();

        SharedPreferences preferences = getApplicationContext().getSharedPreferences("post" + name, Context.MODE_PRIVATE);
        for (String key: preferences.getAll().keySet()) {
            params.put(key, preferences.getString(key, ""));
        }
        builder.putParams(params);

        Map<String, String> headers = new HashMap<>();
        preferences = getApplicationContext().getSharedPreferences("header" + name, Context.MODE_PRIVATE);
        for (String key: preferences.getAll().keySet()) {
            headers.put(key, preferences.getString(key, ""));
        }
        builder.headers.putAll(headers);

        request = builder.setMethod(getInputData().getInt("method", Request.Method.GET)).build();

        try {
            VolleyProvider.getInstance(getApplicationContext()).add(request);
            // get() has no timeout, so the worker blocks until Volley completes or fails the
            // request.
            JSONObject response = request.future.get();
            // The preference files are deleted only on success. On failure they stay on disk.
            deleteSharedPrefFiles();
            // If the serialized JSON exceeds Data.MAX_DATA_BYTES, build() throws and the catch
            // turns that into failure.
            return Result.success(new Data.Builder().putString("response", response.toString()).build());
        } catch (Exception e) {
            // Result.failure() means WorkManager does not retry this request.
            return Result.failure();
        }

    }

    public final void deleteSharedPrefFiles() {
        File file = new File(getApplicationContext().getFilesDir().getParent() + "/shared_prefs/" + "post" + name + ".xml");
        file.delete();
        file = new File(getApplicationContext().getFilesDir().getParent() + "/shared_prefs/" + "header" + name + ".xml");
        file.delete();
    }
}
