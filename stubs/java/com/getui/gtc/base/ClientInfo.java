// Stand-in for the Getui SDK (com.getui.gtc), which no registry serves: the client's identity (cid) and upload bookkeeping.
package com.getui.gtc.base;

public class ClientInfo {

    private static final ClientInfo INSTANCE = new ClientInfo();

    private volatile String cid = "";
    private volatile long lastUploadTime;

    private ClientInfo() {
    }

    public static ClientInfo getInstance() {
        return INSTANCE;
    }

    /** The client id given with setCid, or "" when none was given. */
    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid == null ? "" : cid;
    }

    /** Records the time of the last successful upload. */
    public void onUploadSuccess() {
        lastUploadTime = System.currentTimeMillis();
    }

    /** Time (ms since the epoch) of the last successful upload, 0 when none. */
    public long getLastUploadTime() {
        return lastUploadTime;
    }
}
