/*
 * Sends one form-encoded POST on AsyncTask's thread pool and hands the body back through
 * HttpListener on the main thread. sendPostHttp stores the URL, the parameters and the listener,
 * then starts the task. doInBackground encodes and writes the form, and reads the body only for a
 * 200 answer. onPostExecute passes that string to onResponse, or null after a non-200 code or an
 * IOException. A cancelled task calls onCancelled instead. An AsyncTask instance can run only
 * once, so each request needs a new HttpTask.
 */
package com.calberex.sdk.http;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Posts a form off the main thread and hands the response body to the listener on the main
 * thread; any failure gives null.
 */
public class HttpTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = "HttpTask";

    private String url = null;
    private HashMap<String, String> params = null;
    private HttpListener listener = null;

    public void sendPostHttp(String url, HashMap<String, String> params, HttpListener listener) {
        this.url = url;
        this.params = params;
        this.listener = listener;
        // THREAD_POOL_EXECUTOR lets requests run in parallel instead of queueing on AsyncTask's
        // serial default executor.
        executeOnExecutor(THREAD_POOL_EXECUTOR);
    }

    @Override
    protected String doInBackground(Void... voids) {
        HttpURLConnection conn = null;
        try {
            StringBuilder form = new StringBuilder();
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Puts a separator only between pairs. For example, {a=1, b=x y} becomes
                // a=1&b=x+y, in HashMap iteration order.
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }

            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            // Connecting and reading each give up after 10 s. A timeout is an IOException, so the
            // listener then gets null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();

            // Any status other than 200, redirects included, yields null without reading the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e(TAG, url + " answered " + conn.getResponseCode());
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read returns -1 at the end of the stream. Each chunk is copied by its actual length
            // n, not the buffer size.
            while ((n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } catch (IOException e) {
            Log.e(TAG, "Request to " + url + " failed.", e);
            return null;
        } finally {
            // conn is still null when the failure came earlier, for example a malformed URL, so
            // there is nothing to disconnect.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {
        listener.onResponse(result);
    }

    @Override
    protected void onCancelled() {
        listener.onCancelled();
    }
}
