package cn.velvirio.esubao;

import android.content.Context;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's AMap location: there is no GPS and no location service here, so the client stops at
 * the SDK (no outside host is contacted); a run gives it a fix through deliver, as the device would.
 */
@Implements(AMapLocationClient.class)
public class ShadowAMapLocationClient {
    /** The client the app started last, or null. */
    public static ShadowAMapLocationClient started;

    public AMapLocationClientOption option;
    private AMapLocationListener listener;

    @Implementation
    protected void __constructor__(Context context) {
    }

    @Implementation
    protected void setLocationOption(AMapLocationClientOption option) {
        this.option = option;
    }

    @Implementation
    protected void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void startLocation() {
        started = this;
    }

    @Implementation
    protected void stopLocation() {
    }

    @Implementation
    protected void onDestroy() {
    }

    /** The device reports a fix to the app's listener. */
    public void deliver(AMapLocation fix) {
        listener.onLocationChanged(fix);
    }
}
