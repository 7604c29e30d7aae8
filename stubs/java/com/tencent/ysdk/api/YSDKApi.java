// Stand-in for Tencent YSDK (com.tencent.ysdk), which no registry serves: remembers the activity the app hands to the SDK.
package com.tencent.ysdk.api;

import android.app.Activity;

import com.tencent.ysdk.module.hades.HadesApi;

/** Extends HadesApi only to reach its protected setActivity. */
public class YSDKApi extends HadesApi {
    private YSDKApi() {
    }

    /** Remembers activity as the SDK's current activity (read back by HadesApi.getActivity()). */
    public static void onCreate(Activity activity) {
        setActivity(activity);
    }
}
