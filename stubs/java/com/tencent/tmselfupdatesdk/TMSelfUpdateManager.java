// Stand-in for Tencent's app-store self-update SDK (com.tencent.tmselfupdatesdk), which no registry serves: answers update checks from settings ("no update" unless one names a newer version) and reports that no app store is present for everything else.
package com.tencent.tmselfupdatesdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.tmselfupdatesdk.model.TMSelfUpdateUpdateInfo;

/**
 * The update check reads these System properties each time it runs:
 * <ul>
 * <li>"selfupdate.versionCode": an int; an update exists only when it is above the installed
 * versionCode and "selfupdate.apkUrl" is set;</li>
 * <li>"selfupdate.versionName" (e.g. "2.1.0"), "selfupdate.apkUrl";</li>
 * <li>"selfupdate.apkSize": bytes, optional (0);</li>
 * <li>"selfupdate.updateMethod": optional, default 1.</li>
 * </ul>
 * A property that is not a number makes the check fail (status 1). There is no app store on this
 * device, so downloads, installs and self-updates all report failure to the listeners.
 */
public class TMSelfUpdateManager {
    private static final String PROP_VERSION_CODE = "selfupdate.versionCode";
    private static final String PROP_VERSION_NAME = "selfupdate.versionName";
    private static final String PROP_APK_URL = "selfupdate.apkUrl";
    private static final String PROP_APK_SIZE = "selfupdate.apkSize";
    private static final String PROP_UPDATE_METHOD = "selfupdate.updateMethod";

    /** checkYYBInstallState(): 0 would mean installed; the app store is never installed here. */
    private static final int YYB_NOT_INSTALLED = 1;
    /** Download state: failed. */
    private static final int STATE_DOWNLOAD_FAILED = 5;
    /** Self-update task state: failed. */
    private static final int STATE_TASK_FAILED = 102;
    private static final int ERROR_NO_APP_STORE = -1;
    private static final String MSG_NO_APP_STORE = "no app store is installed on this device";

    private static final TMSelfUpdateManager INSTANCE = new TMSelfUpdateManager();

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private Context mContext;
    private ITMSelfUpdateListener mSelfUpdateListener;
    private YYBDownloadListener mYYBDownloadListener;

    private TMSelfUpdateManager() {
    }

    public static TMSelfUpdateManager getInstance() {
        return INSTANCE;
    }

    /** Remembers the context and listeners (either listener may be null); appId and extra are not used. */
    public void init(Context context, String appId, ITMSelfUpdateListener selfUpdateListener,
                     YYBDownloadListener yybDownloadListener, Bundle extra) {
        mContext = context == null ? null : context.getApplicationContext();
        mSelfUpdateListener = selfUpdateListener;
        mYYBDownloadListener = yybDownloadListener;
    }

    /** Reports the check's result to the update listener on the main thread. */
    public void checkSelfUpdate() {
        ITMSelfUpdateListener listener = mSelfUpdateListener;
        if (listener == null) {
            return;
        }
        TMSelfUpdateUpdateInfo info = checkSettings(getInstalledVersionCode());
        mMainHandler.post(() -> listener.onUpdateInfoReceived(info));
    }

    private TMSelfUpdateUpdateInfo checkSettings(int installedVersionCode) {
        String versionCode = System.getProperty(PROP_VERSION_CODE);
        String apkUrl = System.getProperty(PROP_APK_URL);
        try {
            if (TextUtils.isEmpty(versionCode) || TextUtils.isEmpty(apkUrl)) {
                return noUpdate(installedVersionCode);
            }
            int newVersionCode = Integer.parseInt(versionCode.trim());
            if (newVersionCode <= installedVersionCode) {
                return noUpdate(installedVersionCode);
            }
            String apkSize = System.getProperty(PROP_APK_SIZE);
            String updateMethod = System.getProperty(PROP_UPDATE_METHOD);
            return new TMSelfUpdateUpdateInfo(TMSelfUpdateUpdateInfo.STATUS_OK,
                    TextUtils.isEmpty(updateMethod) ? 1 : Integer.parseInt(updateMethod.trim()),
                    newVersionCode, System.getProperty(PROP_VERSION_NAME, ""), apkUrl,
                    TextUtils.isEmpty(apkSize) ? 0 : Long.parseLong(apkSize.trim()));
        } catch (NumberFormatException e) {
            return new TMSelfUpdateUpdateInfo(TMSelfUpdateUpdateInfo.STATUS_CHECK_FAILED,
                    TMSelfUpdateUpdateInfo.UPDATE_METHOD_NONE, 0, null, null, 0);
        }
    }

    private TMSelfUpdateUpdateInfo noUpdate(int installedVersionCode) {
        return new TMSelfUpdateUpdateInfo(TMSelfUpdateUpdateInfo.STATUS_OK,
                TMSelfUpdateUpdateInfo.UPDATE_METHOD_NONE, installedVersionCode, null, null, 0);
    }

    @SuppressWarnings("deprecation")
    private int getInstalledVersionCode() {
        if (mContext == null) {
            return 0;
        }
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Always "not installed" (non-zero). */
    public int checkYYBInstallState() {
        return YYB_NOT_INSTALLED;
    }

    /** The app store cannot be downloaded here: reports a failed download. */
    public void startPreDownloadYYB(boolean autoInstall) {
        reportYYBState(STATE_DOWNLOAD_FAILED);
    }

    /** Nothing is downloading: reports the download as failed. */
    public void cancelYYBDownload() {
        reportYYBState(STATE_DOWNLOAD_FAILED);
    }

    /** Reports the app store as not downloaded (a failed state, no bytes). */
    public void checkYYBDownloaded() {
        YYBDownloadListener listener = mYYBDownloadListener;
        if (listener == null) {
            return;
        }
        mMainHandler.post(() -> listener.onCheckDownloadYYBState(null, STATE_DOWNLOAD_FAILED, 0, 0));
    }

    /** Updating goes through the app store, which is absent: reports the task as failed. */
    public void startSelfUpdate(boolean usePatch) {
        ITMSelfUpdateListener listener = mSelfUpdateListener;
        if (listener == null) {
            return;
        }
        mMainHandler.post(() -> listener.onDownloadAppStateChanged(STATE_TASK_FAILED, ERROR_NO_APP_STORE, MSG_NO_APP_STORE));
    }

    /** Forgets the context and listeners. */
    public void destroy() {
        mContext = null;
        mSelfUpdateListener = null;
        mYYBDownloadListener = null;
    }

    private void reportYYBState(int state) {
        YYBDownloadListener listener = mYYBDownloadListener;
        if (listener == null) {
            return;
        }
        mMainHandler.post(() -> listener.onDownloadYYBStateChanged(null, state, ERROR_NO_APP_STORE, MSG_NO_APP_STORE));
    }
}
