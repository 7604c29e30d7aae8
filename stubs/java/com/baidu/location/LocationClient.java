// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: reports the device's position, set by a setting or a test, to the registered listeners.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's position comes from setDeviceLocation(lat, lng) or, when that is not set, from the
 * System properties "baidu.location.lat" and "baidu.location.lng", read at each report. start()
 * reports at once and then every scanSpan ms while started (scanSpan >= 1000); with no position
 * known a report is a TypeServerError result. Reports reach the listeners on the main thread.
 */
public class LocationClient {
    private static final String PROP_LAT = "baidu.location.lat";
    private static final String PROP_LNG = "baidu.location.lng";
    private static final float GPS_RADIUS = 10f;
    private static final int GPS_SATELLITES = 8;

    private static volatile double[] sDeviceLocation;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> mListeners = new CopyOnWriteArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private volatile boolean mStarted;

    private final Runnable mReportTask = new Runnable() {
        @Override
        public void run() {
            if (!mStarted) {
                return;
            }
            BDLocation location = locate();
            for (BDAbstractLocationListener listener : mListeners) {
                listener.onReceiveLocation(location);
            }
            int span = mOption.getScanSpan();
            if (mStarted && span >= 1000) {
                mMainHandler.postDelayed(this, span);
            }
        }
    };

    public LocationClient(Context context) {
    }

    /** The device's position from now on (overrides the System properties). */
    public static void setDeviceLocation(double latitude, double longitude) {
        sDeviceLocation = new double[]{latitude, longitude};
    }

    /** Forgets the position given to setDeviceLocation. */
    public static void clearDeviceLocation() {
        sDeviceLocation = null;
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option == null ? new LocationClientOption() : option;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    /** May be called from any thread. */
    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        mMainHandler.post(mReportTask);
    }

    public void stop() {
        mStarted = false;
        mMainHandler.removeCallbacks(mReportTask);
    }

    public boolean isStarted() {
        return mStarted;
    }

    private static double[] readDeviceLocation() {
        double[] set = sDeviceLocation;
        if (set != null) {
            return set;
        }
        String lat = System.getProperty(PROP_LAT);
        String lng = System.getProperty(PROP_LNG);
        if (lat == null || lng == null) {
            return null;
        }
        try {
            return new double[]{Double.parseDouble(lat.trim()), Double.parseDouble(lng.trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static BDLocation locate() {
        BDLocation location = new BDLocation();
        location.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
        double[] fix = readDeviceLocation();
        if (fix == null) {
            location.locType = BDLocation.TypeServerError;
            return location;
        }
        location.locType = BDLocation.TypeGpsLocation;
        location.latitude = fix[0];
        location.longitude = fix[1];
        location.radius = GPS_RADIUS;
        location.satelliteNumber = GPS_SATELLITES;
        return location;
    }
}
