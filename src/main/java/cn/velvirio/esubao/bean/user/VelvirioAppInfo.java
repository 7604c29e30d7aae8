/*
 * The result of an update check. Every field has a setter, but newApkSize and versionCode have no
 * getter, so they can be set and not read back. Callers read hasNewVersion, the download URL, the
 * version name and bigVersion.
 */
package cn.velvirio.esubao.bean.user;

/**
 * 应用更新信息
 */
public class VelvirioAppInfo {

    private boolean hasNewVersion;
    private String updateDownloadUrl;
    /** 新安装包大小（字节） */
    private long newApkSize;
    private int versionCode;
    private String versionName;
    /** 是否大版本（需要提示升级） */
    private boolean bigVersion;

    public boolean isHasNewVersion() {
        return hasNewVersion;
    }

    public void setHasNewVersion(boolean hasNewVersion) {
        this.hasNewVersion = hasNewVersion;
    }

    public String getUpdateDownloadUrl() {
        return updateDownloadUrl;
    }

    public void setUpdateDownloadUrl(String updateDownloadUrl) {
        this.updateDownloadUrl = updateDownloadUrl;
    }

    public void setNewApkSize(long newApkSize) {
        this.newApkSize = newApkSize;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public boolean isBigVersion() {
        return bigVersion;
    }

    public void setBigVersion(boolean bigVersion) {
        this.bigVersion = bigVersion;
    }
}
