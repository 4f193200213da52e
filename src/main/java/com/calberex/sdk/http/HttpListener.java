package com.calberex.sdk.http;

public interface HttpListener {
    /**
     * Called on the main thread with the response body, or null when the request failed.
     */
    void onResponse(String response);

    void onCancelled();
}
