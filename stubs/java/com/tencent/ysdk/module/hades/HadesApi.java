// Stand-in for Tencent YSDK (com.tencent.ysdk), which no registry serves: gives back the activity last handed to YSDKApi.onCreate.
package com.tencent.ysdk.module.hades;

import android.app.Activity;

import java.lang.ref.WeakReference;

public class HadesApi {
    /** Weak, so a finished activity is not kept alive by the SDK. */
    private static volatile WeakReference<Activity> sActivity;

    protected HadesApi() {
    }

    /** For YSDKApi.onCreate. */
    protected static void setActivity(Activity activity) {
        sActivity = activity == null ? null : new WeakReference<>(activity);
    }

    /** The last activity given to YSDKApi.onCreate, or null (none yet, or it has been collected). */
    public static Activity getActivity() {
        WeakReference<Activity> ref = sActivity;
        return ref == null ? null : ref.get();
    }
}
