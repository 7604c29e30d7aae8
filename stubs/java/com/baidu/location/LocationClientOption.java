// Stand-in for the Baidu location SDK (com.baidu.location), which no registry serves: the settings of a LocationClient.
package com.baidu.location;

/** Only the scan span changes what this stand-in reports; the other settings have no effect here. */
public class LocationClientOption {
    public enum LocationMode {
        Hight_Accuracy,
        Device_Sensors
    }

    private int scanSpan;

    public void setOpenGps(boolean openGps) {
    }

    public void setCoorType(String coorType) {
    }

    public void setEnableSimulateGps(boolean enableSimulateGps) {
    }

    public void setIsNeedAddress(boolean isNeedAddress) {
    }

    public void setLocationMode(LocationMode locationMode) {
    }

    public void setProdName(String prodName) {
    }

    /** Milliseconds between results; below 1000 a started client reports once. */
    public void setScanSpan(int scanSpan) {
        this.scanSpan = scanSpan;
    }

    int getScanSpan() {
        return scanSpan;
    }
}
