// Stand-in for the Getui SDK (com.getui.gtc), which no registry serves: the callback a request task hands its result to.
package com.getui.gtc.net;

public interface ResultCallback {
    /** Called with the request's result, or null when it failed. */
    void onResult(Object result);
}
