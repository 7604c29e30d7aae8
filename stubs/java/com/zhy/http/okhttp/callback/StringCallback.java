// Stand-in for okhttputils (com.zhy.http.okhttp), which no registry serves: receives the outcome of a request as a string, on the main thread.
package com.zhy.http.okhttp.callback;

import okhttp3.Call;
import okhttp3.Request;

public abstract class StringCallback {
    /** Before the request is sent. */
    public void onBefore(Request request, int id) {
    }

    /** After onResponse or onError. */
    public void onAfter(int id) {
    }

    /** Transfer progress; a string GET reports none. */
    public void inProgress(float progress, long total, int id) {
    }

    /**
     * The request failed. A reply with a non-2xx status gives a message holding the status code;
     * a timeout gives the message "timeout"; other failures keep OkHttp's message.
     */
    public abstract void onError(Call call, Exception e, int id);

    /** The body of a 2xx reply. */
    public abstract void onResponse(String response, int id);
}
