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

    private int locType;
    private String time;
    private double latitude;
    private double longitude;
    private float radius;
    private float speed;
    private int satelliteNumber;

    public BDLocation() {
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public String getTime() {
        return time;
    }

    void setTime(String time) {
        this.time = time;
    }

    public int getLocType() {
        return locType;
    }

    void setLocType(int locType) {
        this.locType = locType;
    }

    public double getLatitude() {
        return latitude;
    }

    void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    /** Accuracy in metres. */
    public float getRadius() {
        return radius;
    }

    void setRadius(float radius) {
        this.radius = radius;
    }

    /** km/h (GPS results). */
    public float getSpeed() {
        return speed;
    }

    void setSpeed(float speed) {
        this.speed = speed;
    }

    /** Satellites used (GPS results). */
    public int getSatelliteNumber() {
        return satelliteNumber;
    }

    void setSatelliteNumber(int satelliteNumber) {
        this.satelliteNumber = satelliteNumber;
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
