// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: one location result.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeCriteriaException = 62;
    public static final int TypeNetWorkException = 63;
    public static final int TypeCacheLocation = 65;
    public static final int TypeOffLineLocation = 66;
    public static final int TypeNetWorkLocation = 161;
    public static final int TypeServerError = 167;
    public static final int TypeServerCheckKeyError = 505;

    // set by LocationClient
    int locType;
    String time;
    double latitude;
    double longitude;
    float radius;
    int satelliteNumber;

    /** "yyyy-MM-dd HH:mm:ss". */
    public String getTime() {
        return time;
    }

    public int getLocType() {
        return locType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** Accuracy in metres. */
    public float getRadius() {
        return radius;
    }

    /** km/h: 0, the stand-in device does not move. */
    public float getSpeed() {
        // Always 0, even for TypeGpsLocation results, whereas the SDK reports the measured speed
        // in km/h for GPS fixes.
        return 0;
    }

    /** Satellites used (GPS results). */
    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    public String getLocTypeDescription() {
        switch (locType) {
            case TypeGpsLocation:
                return "GPS location successful";
            case TypeNetWorkLocation:
                return "network location successful";
            case TypeOffLineLocation:
                return "offline location successful";
            case TypeCacheLocation:
                return "cached location";
            case TypeServerError:
                return "location failed: the server has no location for this device";
            case TypeNetWorkException:
                return "location failed: network error";
            case TypeServerCheckKeyError:
                return "location failed: the key is missing or invalid";
            case TypeCriteriaException:
                return "location failed: no location data could be gathered";
            default:
                return "unknown location result " + locType;
        }
    }
}
