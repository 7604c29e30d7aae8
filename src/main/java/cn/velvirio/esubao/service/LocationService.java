/*
 * Runs a location SDK client inside a started service. Each start command does three things: it
 * re-registers a receiver for ACTION_RESTART, clears the static last result, and stops a running
 * client. Unless updateTime is 0, it then schedules a new client through startLocationClient. The
 * client's listener passes each fix through locationResultCheck and keeps accepted fixes whose
 * coordinates are both at least 1e-6 in the static locationResult, read through getLocationResult.
 * The starts counter and the lock on the service keep a delayed client build from outliving a
 * later start or onDestroy.
 */
package cn.velvirio.esubao.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;

import velvirio.cn.sc_base.SCLog;

/**
 * @ClassName: LocationService
 * @Description: 获取位置信息
 */
public class LocationService extends Service {
    private static final String TAG = LocationService.class.getCanonicalName();

    /**
     * The broadcast action the registered receiver reacts to by restarting location updates.
     */
    public static final String ACTION_RESTART = TAG + ".action_restart";
    /**
     * Action of the broadcast sent by sendLocationResult, with longitude and latitude as double
     * extras under the two keys below.
     */
    public static final String ACTION_LOCATION_RESULT = TAG + ".action_location_result";
    public static final String EXTRA_LONGITUDE = TAG + ".longitude";
    public static final String EXTRA_LATITUDE = TAG + ".latitude";

    public LocationService() {
    }

    private RestartLocationReceiver receiver;

    /**
     * Volatile because it is read by the receiver and the listener and replaced on the delayed
     * build thread.
     */
    private volatile LocationClient locationClient = null;
    /**
     * Counts the starts asked for and the destroy. A delayed start that is no longer the latest
     * when its 200 ms are up builds no client.
     */
    private volatile int starts = 0;

    /**
     * buildClient multiplies this by 1000 before setScanSpan. A value of 0 means no client is
     * started at all.
     */
    private int updateTime = 30; // 时间间隔（单位：秒）
    /**
     * When true, only GPS-type fixes are accepted and the client uses Device_Sensors mode; when
     * false, network, offline and cache fixes are accepted too.
     */
    private boolean onlyGps = false; // 是否为纯GPS定位
    /**
     * Static, so it is shared by every instance of the service and is not cleared by onDestroy.
     */
    private static BDLocation locationResult; // 定位结果
    /**
     * Counts fixes that passed locationResultCheck, including those later dropped for near-zero
     * coordinates; it is static and never reset.
     */
    private static int locationCount = 0; // 有效定位次数

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStart");

        // 注册重启定位广播
        // A repeated start replaces the receiver of the earlier one, which is unregistered first.
        if (null != receiver) {
            unregisterReceiver(receiver);
        }
        receiver = new RestartLocationReceiver();
        IntentFilter filter = new IntentFilter(ACTION_RESTART);

        // 接收广播
        registerReceiver(receiver, filter);
        // Cleared so getLocationResult returns null until the new client delivers an accepted fix.
        locationResult = null;
        // A client that exists but is not started is left for startLocationClient's thread, which
        // stops and replaces it.
        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
            locationClient = null;
        }

        if (updateTime == 0) {
            return super.onStartCommand(intent, flags, startId);
        }

        startLocationClient(updateTime, onlyGps);

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public synchronized void onDestroy() {
        // This runs under the same lock as the delayed build. A pending build either finishes
        // first, and its client is stopped just below, or it sees the changed counter and returns.
        starts++;
        if (null != receiver) {
            unregisterReceiver(receiver);
            receiver = null;
        }

        if (locationClient != null && locationClient.isStarted()) {
            locationClient.stop();
            locationClient = null;
        }
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

    /**
     * 此类用来重启定位服务
     *
     */
    public class RestartLocationReceiver extends BroadcastReceiver {

        /**
         * Runs without the service lock and stops the client without clearing the reference; the
         * delayed build later stops it again before replacing it.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!ACTION_RESTART.equals(intent.getAction())) {
                return;
            }
            locationResult = null;
            if (locationClient != null && locationClient.isStarted()) {
                locationClient.stop();
            }

            if (updateTime == 0) {
                return;
            }

            startLocationClient(updateTime, onlyGps);
        }
    }

    /**
     * @param span   更新周期
     * @param onlyGps 是否只使用GPS定位
     *
     */
    private LocationClient buildClient(int span, boolean onlyGps) {

        // The service itself is the client's context.
        LocationClient client = new LocationClient(this);

        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);//打开gps

        option.setCoorType("gcj02"); // 国测局经纬度坐标系 ： bd09ll：百度经纬度坐标系 ； bd09：百度墨卡托坐标系
        option.setEnableSimulateGps(false); // 不需要过滤GPS模拟结果，

        option.setIsNeedAddress(true);

        // 设置定位模式
        if (onlyGps) {
            // 仅GPS
            option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);
        } else {
            // 高精度模式
            option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        }

        option.setProdName("cn.showclear.sipDemo");

        // Converts seconds to milliseconds, e.g. the default 30 becomes 30000.
        option.setScanSpan(span * 1000); // 设置扫描周期，单位为：秒

        client.setLocOption(option);
        client.registerLocationListener(new BDAbstractLocationListener() {

            @Override
            public void onReceiveLocation(BDLocation location) {

                // 如果 location 为空则直接不处理
                if (location == null) {
                    SCLog.e(TAG, "onReceiveLocation: 定位失败");
                    return;
                }

                // 检查 location 结果，决定本次定位是否有效
                if (!locationResultCheck(location)) {
                    return;
                }

                // 构造显示结果字符串
                StringBuffer buffer = new StringBuffer(256);
                buffer.append("Time : ");
                buffer.append(location.getTime());
                buffer.append("\nError code : ");
                buffer.append(location.getLocType());
                buffer.append("\nLatitude : ");
                buffer.append(location.getLatitude());
                buffer.append("\nLongtitude : ");
                buffer.append(location.getLongitude());
                buffer.append("\nRadius : ");
                buffer.append(location.getRadius());

                // Speed and satellite count are logged only for GPS-type fixes.
                if (location.getLocType() == BDLocation.TypeGpsLocation) {
                    buffer.append("\nSpeed : ");
                    buffer.append(location.getSpeed());
                    buffer.append("\nSatellite : ");
                    buffer.append(location.getSatelliteNumber());
                }

                /**
                 *  记录已经检测到的位置信息次数
                 */
                locationCount++;
                SCLog.d(TAG, buffer.append("\n检查位置更新次数：").append(String.valueOf(locationCount)).toString());

                // A zero or negative longitude or latitude leaves the previous result in place,
                // although locationCount has already counted the fix.
                if (location.getLongitude() < 1e-6 || location.getLatitude() < 1e-6) {
                    return;
                }

                locationResult = location; // 定位成功
            }
        });
        return client;
    }

    /**
     * 检查 location 结果，决定本次定位是否有效
     *
     * @param location
     */
    public boolean locationResultCheck(BDLocation location) {
        // Only the GPS type sets valid to true. The network, offline and cache types return
        // !onlyGps directly and skip the failure log. Every other type ends up false.
        boolean valid = false;

        switch (location.getLocType()) {
            case 0:
                SCLog.i("BDLocation", "无效定位结果。\n" + location.getLocTypeDescription());
                break;
            case BDLocation.TypeGpsLocation:
                SCLog.i("BDLocation", "gps:" + location.getLongitude() + "," + location.getLatitude());
                valid = true;
                break;
            case BDLocation.TypeNetWorkLocation:
                SCLog.i("BDLocation", "network:" + location.getLongitude() + "," + location.getLatitude());
                return !onlyGps;

            case BDLocation.TypeOffLineLocation:
                SCLog.i("BDLocation", "offline:" + location.getLongitude() + "," + location.getLatitude());
                return !onlyGps;

            case BDLocation.TypeCacheLocation:
                SCLog.i("BDLocation", "cache:" + location.getLongitude() + "," + location.getLatitude());
                return !onlyGps;

            case BDLocation.TypeServerError:
                SCLog.i("BDLocation", "server定位失败，没有对应的位置信息。定位结果无效。\n" + location.getLocTypeDescription());
                break;

            case BDLocation.TypeNetWorkException:
                SCLog.i("BDLocation", "网络连接失败。定位结果无效。\n" + location.getLocTypeDescription());
                break;

            case BDLocation.TypeServerCheckKeyError:
                SCLog.i("BDLocation", "key不存在或者非法。定位结果无效。\n" + location.getLocTypeDescription());
                break;

            case 162:
                SCLog.i("BDLocation", "请求串密文解析失败。定位结果无效。\n" + location.getLocTypeDescription());
                break;

            // Returns before the failure log at the end, unlike the other rejected types, which
            // break and log it.
            case 67:
                SCLog.i("BDLocation", "定位失败,请到无遮蔽的空旷地方");
                return false;

            case BDLocation.TypeCriteriaException:
                SCLog.i("BDLocation", "扫描整合定位依据失败。定位结果无效。\n" + location.getLocTypeDescription());
                break;

            // Any type code not listed counts as invalid.
            default:
                break;
        }

        if (!valid) {
            SCLog.e(TAG, "locationResultCheck: 定位失败");
        }

        return valid;
    }

    /**
     * Returns null until an accepted fix arrives after the latest start or restart.
     */
    public static BDLocation getLocationResult() {
        return locationResult;
    }

    private void sendLocationResult(double longitude, double latitude) {
        // Without an application object nothing is broadcast.
        if (getApplication() == null) {
            return;
        }

        Intent intent = new Intent(ACTION_LOCATION_RESULT);
        intent.putExtra(EXTRA_LONGITUDE, longitude);
        intent.putExtra(EXTRA_LATITUDE, latitude);
        getApplication().sendBroadcast(intent);
    }

    public void startLocationClient(
            final int updateTime,
            final boolean onlyGps) {

        // The client is built and started on a new thread after a 200 ms sleep. A later start or
        // the destroy within that time drops this one, and a client left running is stopped
        // before the new one replaces it.
        final int start = ++starts;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // An interrupt only cuts the wait short; the thread still goes on to the
                    // ticket check.
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Locks the same monitor as onStartCommand and onDestroy, so the ticket check, the
                // stop and the replacement happen as one step.
                synchronized (LocationService.this) {
                    if (start != starts) {
                        return;
                    }
                    if (locationClient != null) {
                        locationClient.stop();
                    }
                    locationClient = buildClient(updateTime, onlyGps);
                    if (locationClient != null) {
                        locationClient.start();
                    }
                }
            }
        }).start();
    }
}
