/*
 * Checks for a newer app build through the Tencent self-update SDK and reacts to the result.
 * getAppUpdateInfo initialises YSDK and the update manager with a listener, then requests a check.
 * The listener turns the result into a VelvirioAppInfo stored in DataModel. For a newer version,
 * handleUpdateInfo uses needForceUpdate and isBigVersion to decide whether to post an event and
 * show a dialog whose update button hands the download URL to DownloadApkUtil.
 */
package cn.velvirio.esubao.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.bean.user.VelvirioAppInfo;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;

import com.tencent.tmselfupdatesdk.ITMSelfUpdateListener;
import com.tencent.tmselfupdatesdk.TMSelfUpdateManager;
import com.tencent.tmselfupdatesdk.model.TMSelfUpdateUpdateInfo;
import com.tencent.ysdk.api.YSDKApi;

public class UpdateUtil2 {

    public static final String TAG = UpdateUtil2.class.getSimpleName();

    /**
     * The context must be an Activity for the cast on the next line. With needForceUpdate true,
     * the up-to-date toast is suppressed and only big versions prompt.
     */
    public static void getAppUpdateInfo(final Context context, final boolean needForceUpdate) {

        YSDKApi.onCreate((Activity) context);//初始化ysdk
        // 设置监听器
        ITMSelfUpdateListener selfUpdateListener = new ITMSelfUpdateListener() {
            // 响应版本信息的更新
            @Override
            public void onUpdateInfoReceived(TMSelfUpdateUpdateInfo updateInfo) {
                if (updateInfo != null) {
                    // Status is checked first, so while it is 1 no branch runs whatever the update
                    // method is. Update methods other than 0 and 1 are ignored.
                    if (updateInfo.getStatus() == 1) {
                        //正在下载，不处理
                    } else if (updateInfo.getUpdateMethod() == 1) {
                        handleUpdateInfo(context, updateInfo, needForceUpdate);
                    } else if (updateInfo.getUpdateMethod() == 0) {//已经是最新版本。
                        VelvirioAppInfo velvirioAppInfo = new VelvirioAppInfo();
                        velvirioAppInfo.setHasNewVersion(false);
                        DataModel.setAppInfo(velvirioAppInfo);
                        if (!needForceUpdate) {
                            Toast.makeText(context, "已是最新版本", Toast.LENGTH_SHORT).show();
                            Log.e(TAG, "onUpdateInfoReceived: 已是最新版本");
                        }
                    }

                }
            }

            // 响应新应用的下载状态的变化
            @Override
            public void onDownloadAppStateChanged(int state, int errorCode, String msg) {
            }

            // 响应新应用的下载进度的变化
            @Override
            public void onDownloadAppProgressChanged(long receiveDataLen, long totalDataLen) {
            }
        };

        String userAppID = "YOUR_SELF_UPDATE_APP_ID";
        // The listener registered here receives the result of checkSelfUpdate below, and the
        // application context is passed rather than the activity.
        TMSelfUpdateManager.getInstance().init(context.getApplicationContext(),
                userAppID, selfUpdateListener, null, null);
        // 主动获取新应用的版本信息,并进行更新操作
        TMSelfUpdateManager.getInstance().checkSelfUpdate();


    }

    private static void handleUpdateInfo(Context context, TMSelfUpdateUpdateInfo updateInfo, boolean needForceUpdate) {
        VelvirioAppInfo velvirioAppInfo = generateUpdateInfo(context, updateInfo);
        DataModel.setAppInfo(velvirioAppInfo);
        if(needForceUpdate && !velvirioAppInfo.isBigVersion()){//界面主动触发的，每次都提示是否更新升级。其他情况只在大版本升级时提示。
            return;
        }

        //通知界面提示用户更新
        Event event = new Event(Event.Type.APP_NEW_VERSION);
        // The event is posted under the "user" key before the dialog is shown, so subscribers
        // learn of the new version even if the user cancels.
        RxEvent.getInstance().postEvent("user", event);

        showDownloadDialog(context, velvirioAppInfo, needForceUpdate);
    }

    /**
     * Builds a dialog that back presses and outside taps cannot dismiss. Its update button starts
     * DownloadApkUtil with a file name such as 应急头条2.1.0.apk. The cancel button exists only when
     * needForceUpdate is false, so a forced prompt closes only through update.
     */
    private static void showDownloadDialog(Context context, VelvirioAppInfo velvirioAppInfo, boolean needForceUpdate) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage("有新的软件版本,需要更新");
        builder.setCancelable(false);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // 下载文件
                new DownloadApkUtil(context, velvirioAppInfo.getUpdateDownloadUrl(), "应急头条" + velvirioAppInfo.getVersionName() + ".apk");
                dialog.dismiss();
            }
        });
        if (!needForceUpdate) {//界面主动检查更新时才可取消
            builder.setCancelable(false);
            builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Copies the URL, size, version code and name from the SDK result and marks hasNewVersion
     * true. The big-version flag is computed against the installed version name.
     */
    private static VelvirioAppInfo generateUpdateInfo(Context context, TMSelfUpdateUpdateInfo updateInfo) {
        VelvirioAppInfo velvirioAppInfo = new VelvirioAppInfo();
        velvirioAppInfo.setHasNewVersion(true);
        velvirioAppInfo.setUpdateDownloadUrl(updateInfo.getUpdateDownloadUrl());
        velvirioAppInfo.setNewApkSize(updateInfo.getNewApkSize());
        velvirioAppInfo.setVersionCode(updateInfo.versioncode);
        velvirioAppInfo.setVersionName(updateInfo.versionname);
        velvirioAppInfo.setBigVersion(isBigVersion(context, updateInfo.versionname, updateInfo.versioncode));
        return velvirioAppInfo;
    }

    //版本名称前三段中任一段与当前版本不同，即视为大版本升级
    private static boolean isBigVersion(Context context, String versionname, int versioncode) {
        // Both names need at least three dot-separated segments, because indexes 0 to 2 are read.
        // The split takes a regex, hence the escaped dot.
        String[] newVersion = versionname.split("\\.");
        String[] appVersion = getVersionName(context).split("\\.");
        return !newVersion[0].equals(appVersion[0]) || !newVersion[1].equals(appVersion[1]) || !newVersion[2].equals(appVersion[2]);
    }

    /**
     * 获取版本号名称
     *
     * @param context 上下文
     * @return 版本名称，获取失败时为空字符串
     */
    public static String getVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String name = "";
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            name = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return name;
    }

    /**
     * 获取版本号
     *
     * @param context 上下文
     * @return 版本号，获取失败时为0
     */
    public static int getVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();
        int code = 0;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            code = info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return code;
    }
}
