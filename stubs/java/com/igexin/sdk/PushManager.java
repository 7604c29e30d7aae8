// Stand-in for the Getui push SDK (com.igexin.sdk), which no registry serves: registers the app's push service and, as the push server's side, starts it with client ids and messages.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.UUID;

/**
 * The app calls initialize and registerPushIntentService at start; registering gives the service
 * a new client id, as the push server does for a device. The push server's side (a run or a test)
 * may then call deliverClientId / deliverMessage, which start the registered service with an
 * explicit intent carrying the data. Before both calls, deliveries do nothing.
 */
public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    private volatile boolean mInitialized;
    private volatile Class<? extends GTIntentService> mServiceClass;

    private PushManager() {
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void initialize(Context context) {
        mInitialized = true;
    }

    /** The service that receives the client id and messages from now on. */
    public void registerPushIntentService(Context context, Class<? extends GTIntentService> serviceClass) {
        mServiceClass = serviceClass;
        deliverClientId(context, UUID.randomUUID().toString().replace("-", ""));
    }

    /** Push server side: gives the app its client id. */
    public void deliverClientId(Context context, String clientId) {
        Intent intent = newServiceIntent(context);
        if (intent == null || clientId == null) {
            return;
        }
        intent.putExtra(GTIntentService.EXTRA_CLIENT_ID, clientId);
        context.startService(intent);
    }

    /** Push server side: delivers a pass-through message. */
    public void deliverMessage(Context context, byte[] payload) {
        Intent intent = newServiceIntent(context);
        if (intent == null || payload == null) {
            return;
        }
        intent.putExtra(GTIntentService.EXTRA_PAYLOAD, payload);
        context.startService(intent);
    }

    private Intent newServiceIntent(Context context) {
        Class<? extends GTIntentService> serviceClass = mServiceClass;
        if (!mInitialized || serviceClass == null) {
            return null;
        }
        return new Intent(context, serviceClass);
    }
}
