/*
 * One live video entry: device id, name, pin flag and stream address, read through getters only.
 */
package cn.velvirio.esubao.bean.livevideo;

/**
 * 直播视频
 */
public class LiveVideoBean {

    /** 设备 id */
    private String devId;
    private String videoName;
    /** 是否置顶：1 是，0 否 */
    private int isTop;
    /** 视频流地址 */
    private String url;

    public String getDevId() {
        return devId;
    }

    public String getVideoName() {
        return videoName;
    }

    public int getIsTop() {
        return isTop;
    }

    public String getUrl() {
        return url;
    }
}
