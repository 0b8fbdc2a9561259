/*
 * Runs the SDK's two WorkManager workers against the stub backend. A form request's builder writes
 * its params to a shared-preferences file named "post" plus the request id. The worker reads them,
 * sends them, returns the response body as output "response" and deletes the file. The JSON worker
 * reads its params from "post" plus the name given in its input data. Tests wait for real
 * completion through run, which polls with waitUntil.
 */
package com.ralterel.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.android.volley.Request;
import com.ralterel.sdk.core.works.FormRequestWorker;
import com.ralterel.sdk.core.works.JsonRequestWorker;

import org.json.JSONObject;
import org.junit.Test;

import java.io.File;
import java.util.Collections;

/** Queued form requests and queued JSON requests. */
public class RequestWorkerTest extends SdkTestCase {

    /**
     * Enqueues on the WorkManager the base class installed and polls until the state is finished,
     * meaning succeeded or failed. It then returns that final info.
     */
    private WorkInfo run(OneTimeWorkRequest request) throws Exception {
        WorkManager.getInstance(app).enqueue(request);
        waitUntil(() -> WorkManager.getInstance(app).getWorkInfoById(request.getId()).get().getState().isFinished());
        return WorkManager.getInstance(app).getWorkInfoById(request.getId()).get();
    }

    /**
     * The builder takes the params at construction, while url and method are set as fields
     * afterwards. Callers build only after this returns.
     */
    private FormRequestWorker.FormRequestBuilder form(String path) {
        FormRequestWorker.FormRequestBuilder builder = new FormRequestWorker.FormRequestBuilder(app)
                .putParams(Collections.singletonMap("answer", "42"));
        builder.url = backend.url + path;
        builder.method = Request.Method.POST;
        return builder;
    }

    /**
     * Shared preferences live in shared_prefs under the app's data directory, which is the parent
     * of the files directory, as the name plus ".xml".
     */
    private File prefsFile(String name) {
        return new File(app.getFilesDir().getParent(), "shared_prefs/" + name + ".xml");
    }

    @Test
    public void formRequestSendsParamsKeepsTheCookieAndRemovesItsFiles() throws Exception {
        FormRequestWorker.FormRequestBuilder builder = form("/api/form");
        // The params file appears asynchronously, so the test waits for it to exist before running
        // the request.
        waitUntil(() -> prefsFile("post" + builder.requestId).exists());
        WorkInfo info = run(builder.build());

        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertEquals("42", new JSONObject(info.getOutputData().getString("response")).getJSONObject("received").getString("answer"));
        assertEquals("42", backend.received("/api/form").get(0).params.get("answer"));
        // The first request carries no cookie. The second must send back the session cookie the
        // backend set on the first.
        assertNull(backend.received("/api/form").get(0).cookie);
        assertFalse(prefsFile("post" + builder.requestId).exists());

        run(form("/api/form").build());
        assertTrue(backend.received("/api/form").get(1).cookie.startsWith("session="));
    }

    @Test
    public void failedFormRequestFailsAndRemovesItsFiles() throws Exception {
        FormRequestWorker.FormRequestBuilder builder = form("/missing");
        waitUntil(() -> prefsFile("post" + builder.requestId).exists());
        // A path the backend doesn't serve makes the worker fail, and the worker must still delete
        // its params file.
        assertEquals(WorkInfo.State.FAILED, run(builder.build()).getState());
        assertFalse(prefsFile("post" + builder.requestId).exists());
    }

    @Test
    public void jsonRequestSendsStoredParamsAsJson() throws Exception {
        // The file name is "post" plus the input name "j1". commit writes it synchronously, so it
        // exists before the worker runs.
        app.getSharedPreferences("postj1", Context.MODE_PRIVATE).edit().putString("answer", "43").commit();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(JsonRequestWorker.class)
                .setInputData(new Data.Builder().putString("url", backend.url + "/api/json")
                        .putInt("method", Request.Method.POST).putString("name", "j1").build())
                .build();

        WorkInfo info = run(request);

        assertEquals(WorkInfo.State.SUCCEEDED, info.getState());
        assertEquals("43", backend.received("/api/json").get(0).params.get("answer"));
        // The stub answers with the path it served, which shows the response body is passed
        // through to the output unchanged.
        assertEquals("/api/json", new JSONObject(info.getOutputData().getString("response")).getString("path"));
    }
}
