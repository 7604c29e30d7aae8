// Stand-in for Tencent's app-store self-update SDK (com.tencent.tmselfupdatesdk), which no registry serves: the result of an update check.
package com.tencent.tmselfupdatesdk.model;

public class TMSelfUpdateUpdateInfo {
    /** 0: the check succeeded; 1: it failed. */
    public static final int STATUS_OK = 0;
    public static final int STATUS_CHECK_FAILED = 1;
    /** 0: no update. Other values are the update method of the update found. */
    public static final int UPDATE_METHOD_NONE = 0;

    public int versioncode;
    public String versionname;
    private final int status;
    private final int updateMethod;
    private final String updateDownloadUrl;
    private final long newApkSize;

    public TMSelfUpdateUpdateInfo(int status, int updateMethod, int versioncode, String versionname,
                                  String updateDownloadUrl, long newApkSize) {
        this.status = status;
        this.updateMethod = updateMethod;
        this.versioncode = versioncode;
        this.versionname = versionname;
        this.updateDownloadUrl = updateDownloadUrl;
        this.newApkSize = newApkSize;
    }

    public int getStatus() {
        return status;
    }

    public int getUpdateMethod() {
        return updateMethod;
    }

    public String getUpdateDownloadUrl() {
        return updateDownloadUrl;
    }

    /** Bytes of the full APK. */
    public long getNewApkSize() {
        return newApkSize;
    }

    /** Bytes of a patch: 0, the stand-in offers no patch. */
    public long getPatchSize() {
        return 0;
    }
}
