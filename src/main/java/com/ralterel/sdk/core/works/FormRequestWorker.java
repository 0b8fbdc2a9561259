/*
 * Sends a stored HTTP form request in the background through WorkManager. FormRequestBuilder picks
 * a random id, writes the form params into the SharedPreferences file "post"+id, and builds a
 * one-time work request that waits for a network connection and carries url, method and id as
 * input. The worker reads the params and any "header"+id headers back by that id and sends a
 * blocking Volley request with a 60-second wait. It returns the response body as output data. On
 * success and on failure it clears and deletes both preference files, so the stored request does
 * not outlive the attempt.
 */
package com.ralterel.sdk.core.works;

import push.sdk.internal.core.network.CookieHelper;
import push.sdk.internal.core.network.MetaFormRequest;
import push.sdk.internal.core.network.RequestBuilder;
import push.sdk.internal.core.network.SdkLogger;
import push.sdk.internal.core.network.VolleyProvider;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkerParameters;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class FormRequestWorker extends BaseWorker {

    /**
     * The id from the input data. It names both preference files, and deleteSharedPrefFiles reuses
     * it, so it must be set before that call.
     */
    public String name;
    public MetaFormRequest request;

    public FormRequestWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        SdkLogger.debug("Worker", "do work");
        name = getInputData().getString("name");

        MetaFormRequest.Builder builder = new MetaFormRequest.Builder();
        // Set to false, so the branch below takes the blocking-future path, which doWork needs
        // because it waits on responseFuture.
        builder.async = false;
        builder.cookieManager = CookieHelper.getCookieManager(getApplicationContext());
        builder.url = getInputData().getString("url");
        Map<String, String> params = new HashMap<>();
        SharedPreferences preferences = getApplicationContext().getSharedPreferences("post" + name, Context.MODE_PRIVATE);
        // getString assumes every stored value is a string, which holds for what putParams writes.
        for (String key: preferences.getAll().keySet()) {
            params.put(key, preferences.getString(key, ""));
        }
        SdkLogger.debug("Worker", params.toString());
        builder.params.putAll(params);
        Map<String, String> headers = new HashMap<>();
        preferences = getApplicationContext().getSharedPreferences("header" + name, Context.MODE_PRIVATE);
        for (String key: preferences.getAll().keySet()) {
            headers.put(key, preferences.getString(key, ""));
        }
        builder.headers.putAll(headers);
        // The default matches FormRequestBuilder's default method.
        builder.method = getInputData().getInt("method", Request.Method.GET);

        MetaFormRequest metaRequest;
        if (builder.async) {
            // the builder's listeners receive the response
            metaRequest = new MetaFormRequest(builder.method, builder.url, builder.listener, builder.errorListener);
        } else {
            // a blocking future receives the response
            RequestFuture<String> future = RequestFuture.newFuture();
            metaRequest = new MetaFormRequest(builder.method, builder.url, future, future);
            // A 60000 ms timeout, 0 retries and a 1.0 backoff give a single attempt whose timeout
            // matches the 60-second wait below.
            metaRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
            // doWork waits on this future, so it must be set before the request is queued.
            metaRequest.responseFuture = future;
        }
        for (String key: builder.headers.keySet()) {
            metaRequest.headers.put(key, builder.headers.get(key));
        }
        for (String key: builder.params.keySet()) {
            metaRequest.params.put(key, builder.params.get(key));
        }
        if (builder.cookieManager == null) {
            SdkLogger.debug("MetaFormRequest", "CookieManager is null");
        }
        // Turning caching off keeps Volley from answering this request from its cache.
        metaRequest.setShouldCache(false);
        metaRequest.cookieManager = builder.cookieManager;
        request = metaRequest;
        try {
            VolleyProvider.getInstance(getApplicationContext()).add(request);
            // Blocks the worker thread until Volley delivers a response or 60 seconds pass. A
            // timeout, a network error or an interrupt throws into the catch below.
            final String response = request.responseFuture.get(60, TimeUnit.SECONDS);
            request.responseFuture.onResponse(response);
            // Clearing and deleting both files before returning means a later run with this name
            // finds nothing stored.
            getApplicationContext().getSharedPreferences("post" + name, Context.MODE_PRIVATE).edit().clear().apply();
            getApplicationContext().getSharedPreferences("header" + name, Context.MODE_PRIVATE).edit().clear().apply();
            deleteSharedPrefFiles();
            SdkLogger.debug("Worker", "response: " + response);
            // Data.Builder.build() throws IllegalStateException when the data exceeds
            // Data.MAX_DATA_BYTES (10240 bytes), so a larger response lands in the catch and
            // returns failure.
            return Result.success(new Data.Builder().putString("response", response).build());
        } catch (Exception e) {
            getApplicationContext().getSharedPreferences("post" + name, Context.MODE_PRIVATE).edit().clear().apply();
            getApplicationContext().getSharedPreferences("header" + name, Context.MODE_PRIVATE).edit().clear().apply();
            deleteSharedPrefFiles();
            // Result.failure() tells WorkManager not to retry. The stored params and headers are
            // removed just as on success.
            return Result.failure();
        }
        
    }

    public final void deleteSharedPrefFiles() {
        // SharedPreferences files live in shared_prefs next to the files directory, named by
        // preference name plus ".xml". This removes the files that the clear() calls leave on
        // disk.
        File file = new File(getApplicationContext().getFilesDir().getParent() + "/shared_prefs/" + "post" + name + ".xml");
        file.delete();
        file = new File(getApplicationContext().getFilesDir().getParent() + "/shared_prefs/" + "header" + name + ".xml");
        file.delete();
    }

    public static class FormRequestBuilder implements RequestBuilder<OneTimeWorkRequest> {

        public final SharedPreferences preferences;
        public final String requestId;
        public String url;
        /**
         * Sent as the "method" input, and the worker falls back to the same GET value when it is
         * missing.
         */
        public int method = Request.Method.GET;
        
        public FormRequestBuilder(@NonNull Context context) {
            // 32 hex characters (a UUID without dashes). It links the preference files to the work
            // request through the "name" input key.
            requestId = UUID.randomUUID().toString().replaceAll("-", "");
            preferences = context.getSharedPreferences("post" + requestId, Context.MODE_PRIVATE);
            // Opens the header file under the same id, the file the worker reads headers from.
            context.getSharedPreferences("header" + requestId, Context.MODE_PRIVATE);       
        }

        /**
         * apply() updates the in-memory preferences at once and writes to disk in the background.
         * Call this before build() so the worker, which runs later, finds the values.
         */
        public FormRequestBuilder putParams(@NonNull Map<String, String> params) {
            SharedPreferences.Editor editor = preferences.edit();
            for (String key: params.keySet()) {
                editor.putString(key, params.get(key));
            }
            editor.apply();
            return this;
        }
        
        @NonNull
        @Override
        public OneTimeWorkRequest build() {
            // The work does not start until the device has a network connection.
            Constraints constraints = new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build();
            Data.Builder dataBuilder = new Data.Builder();
            dataBuilder.putString("url", url);
            dataBuilder.putInt("method", method);
            dataBuilder.putString("name", requestId);
            // url must be set before build(), because it is both input data and a tag. The
            // "ralterel.workmanager" tag is what RalterelClient cancels by.
            return new OneTimeWorkRequest.Builder(FormRequestWorker.class)
                    .setInputData(dataBuilder.build())
                    .setConstraints(constraints)
                    .addTag("ralterel.workmanager")
                    .addTag("FormRequestWorker")
                    .addTag(url)
                    .build();
        }
    }
}
