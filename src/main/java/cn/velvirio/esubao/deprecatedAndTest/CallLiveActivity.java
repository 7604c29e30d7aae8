/*
 * An activity whose five-item list drives the TMSelfUpdateManager SDK. The items check for an app
 * update, pre-download YYB with or without an automatic install, check whether YYB is downloaded,
 * and cancel that download. onCreate reads the update mode from the intent, creates one shared
 * dialog builder and one progress dialog, and passes both listener fields to the SDK's init. The
 * SDK answers through those listeners: update info opens a normal or patch update dialog whose
 * buttons start the self-update, and state and progress callbacks toast and drive the progress
 * dialog. A successful self-update task hands the newest downloaded APK to the package installer
 * once its package name matches this app's; onDestroy releases the SDK.
 */
package cn.velvirio.esubao.deprecatedAndTest;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cn.velvirio.esubao.utils.SizeUtils;
import cn.velvirio.esubao.weights.VelvirioFileProvider;

import com.tencent.tmselfupdatesdk.ITMSelfUpdateListener;
import com.tencent.tmselfupdatesdk.TMSelfUpdateManager;
import com.tencent.tmselfupdatesdk.YYBDownloadListener;
import com.tencent.tmselfupdatesdk.model.TMSelfUpdateUpdateInfo;
import com.tencent.ysdk.api.YSDKApi;

import java.io.File;

public class CallLiveActivity extends AppCompatActivity {

    public static final String TAG = "CallLiveActivity";

    /**
     * Values of the UPDATE_MODE extra. Modes 1 and 2 both take the same path in
     * onUpdateInfoReceived; mode 2 also starts a YYB pre-download in onCreate.
     */
    public static final int UPDATE_MODE_CALL_LIVE = 0;
    public static final int UPDATE_MODE_CALL_LIVE_AND_NEW = 1;
    public static final int UPDATE_MODE_CALL_LIVE_AND_NEW_PRE_DOWNLOAD_YYB = 2;

    public static final String UPDATE_MODE = "update_mode";
    /**
     * Passed as the second argument of the SDK's init in initSelfUpdateSDK.
     */
    private static final String SELF_UPDATE_CHANNEL = "YOUR_SELF_UPDATE_APP_ID";
    protected ListView mListView;
    protected ListAdapter mListAdapter;

    private int mUpdateMode;
    /**
     * One builder serves both update dialogs, so a setting made for one dialog carries into the
     * next unless that show method overwrites it.
     */
    private AlertDialog.Builder mBuilder;
    /**
     * Reused for both the app and the YYB download progress; every show, title change and dismiss
     * reaches it through runOnUiThread.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListView = new ListView(this);
        setContentView(mListView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The adapter is built from getItemNames, so a row's position is exactly the case index
        // that onListItemClick switches on.
        mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, getItemNames());
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, final View view, final int index, final long id) {
                onListItemClick(index);
            }
        });

        // Without the extra, the mode defaults to UPDATE_MODE_CALL_LIVE_AND_NEW (1), so only
        // senders that pass UPDATE_MODE_CALL_LIVE (0) get the YYB-install-dependent dialog choice
        // below.
        mUpdateMode = getIntent().getIntExtra(UPDATE_MODE, UPDATE_MODE_CALL_LIVE_AND_NEW);

        mBuilder = new AlertDialog.Builder(this);
        mProgressDialog = new ProgressDialog(this);

        YSDKApi.onCreate(this);

        // init runs first, so the manager already holds both listeners when the mode-2
        // pre-download starts. The false argument matches what list item 1 passes.
        initSelfUpdateSDK();
        if (mUpdateMode == UPDATE_MODE_CALL_LIVE_AND_NEW_PRE_DOWNLOAD_YYB) {
            TMSelfUpdateManager.getInstance().startPreDownloadYYB(false);
        }
    }

    /**
     * Uses the application context rather than the activity, along with the channel constant, both
     * listener fields and a bundle whose "scene" key is set.
     */
    private void initSelfUpdateSDK() {
        Bundle bundle = new Bundle();
        bundle.putString("scene", "MY_SCENE");
        TMSelfUpdateManager.getInstance().init(getApplicationContext(), SELF_UPDATE_CHANNEL, mSelfUpdateListener, mDownloadYYBCallback, bundle);
    }

    private void checkYYBInstallState() {
        int state = TMSelfUpdateManager.getInstance().checkYYBInstallState();
        if (state == 0) {
        }
    }

    /**
     * Reached from list item 4.
     */
    private void cancelYYBDownload() {
        TMSelfUpdateManager.getInstance().cancelYYBDownload();
    }

    /**
     * The order here must match the cases in onListItemClick: entry 1 leads to
     * startPreDownloadYYB(false) and entry 2 to startPreDownloadYYB(true).
     */
    public String[] getItemNames() {
        return new String[]{
                "检查更新",
                "预下载应用宝-不自动call起安装",
                "预下载应用宝-自动call起安装",
                "检查应用宝下载状态",
                "取消下载应用宝"
        };
    }

    /**
     * Indexes 0–4 each make a single SDK call; any other index falls to the default case and does
     * nothing.
     */
    public void onListItemClick(final int index) {
        switch (index) {
            case 0:
                TMSelfUpdateManager.getInstance().checkSelfUpdate();
                break;

            case 1:
                TMSelfUpdateManager.getInstance().startPreDownloadYYB(false);
                break;

            case 2:
                TMSelfUpdateManager.getInstance().startPreDownloadYYB(true);
                break;

            case 3:
                TMSelfUpdateManager.getInstance().checkYYBDownloaded();
                break;

            case 4:
                cancelYYBDownload();
                break;

            default:
                break;
        }
    }

    /**
     * As a field initializer it is assigned before onCreate runs, so initSelfUpdateSDK never
     * passes null for it.
     */
    private ITMSelfUpdateListener mSelfUpdateListener = new ITMSelfUpdateListener() {
        @Override
        public void onDownloadAppStateChanged(int state, int errorCode, String errorMsg) {
            // State 2 leaves the progress dialog open because progress callbacks keep retitling
            // it; states 1, 3, 4, 5, 100 and 102 dismiss it; any other state is ignored.
            switch (state) {
                case 1:
                    showToast("等待中");
                    Log.e(TAG, "等待中");
                    dismissProgressDialog();
                    break;

                case 2:
                    showToast("下载中");
                    Log.e(TAG, "下载中");
                    break;

                case 3:
                    showToast("下载暂停");
                    Log.e(TAG, "下载暂停");
                    dismissProgressDialog();
                    break;

                case 4:
                    showToast("下载成功");
                    Log.e(TAG, "下载成功");
                    dismissProgressDialog();
                    break;

                case 5:
                    showToast("下载失败，errorCode : " + errorCode + " errorMsg : " + errorMsg);
                    Log.e(TAG, "下载失败，errorCode : " + errorCode + " errorMsg : " + errorMsg);
                    dismissProgressDialog();
                    break;

                case 100:
                    showToast("自更新任务成功");
                    Log.e(TAG, "自更新任务成功");
                    dismissProgressDialog();
                    // Only state 100 goes on to installation, and it does so after the progress
                    // dialog is dismissed.
                    installApk();
                    break;

                case 102:
                    showToast("自更新任务失败");
                    Log.e(TAG, "自更新任务失败");
                    dismissProgressDialog();
                    break;
            }
        }

        @Override
        public void onDownloadAppProgressChanged(final long receiveDataLen, final long totalDataLen) {
            CallLiveActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The ratio is computed in double and cast down, which truncates. For example,
                    // 1,500,000 of 6,000,000 gives 150,000,000 / 6,000,000 = 25.0, so the percent
                    // is 25, and 99.9 shows as 99.
                    int percent = (int) ((double) (receiveDataLen * 100) / totalDataLen);
                    mProgressDialog.setTitle("普通更新中 ： " + percent + "%");
                    Log.e(TAG, "普通更新中 ： " + percent + "%");
                    mProgressDialog.show();
                }
            });

        }

        @Override
        public void onUpdateInfoReceived(TMSelfUpdateUpdateInfo updateInfo) {
            //更新包信息
            if (updateInfo != null) {
                // A null info is ignored. Status 1 only toasts; otherwise update method 0 toasts
                // the version code, method 2 opens a dialog, and any other method does nothing.
                if (updateInfo.getStatus() == 1) {
                    showToast("检查更新失败");
                } else {
                    switch (updateInfo.getUpdateMethod()) {
                        case 0:
                            showToast("已是最新版本" + updateInfo.versioncode);
                            return;
                        case 2:
                            // In mode 0 the patch dialog needs both checkYYBInstallState() == 0
                            // and a non-zero patch size. With a patch size of 0, only the normal
                            // dialog with its single full-update button appears. Other modes
                            // always get the patch dialog.
                            if (mUpdateMode == UPDATE_MODE_CALL_LIVE) {
                                if (TMSelfUpdateManager.getInstance().checkYYBInstallState() == 0 && updateInfo.getPatchSize() != 0) {
                                    showPatchUpdateDialog(updateInfo);
                                } else {
                                    showNormalUpdateDialog(updateInfo);
                                }
                            } else {
                                showPatchUpdateDialog(updateInfo);
                            }
                            break;
                    }

                }
            }
        }

    };

    private void showNormalUpdateDialog(TMSelfUpdateUpdateInfo updateInfo) {
        mBuilder.setTitle("更新提示");
        // The builder is shared: drop the patch button an earlier patch dialog set on it.
        mBuilder.setNegativeButton(null, null);

        // The button text embeds SizeUtils.k2m of getNewApkSize; tapping it starts the self-update
        // with false, the same call as the patch dialog's positive button.
        mBuilder.setPositiveButton("普通更新(" + SizeUtils.k2m(updateInfo.getNewApkSize()) + "）", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TMSelfUpdateManager.getInstance().startSelfUpdate(false);
            }
        });

        AlertDialog alertDialog = mBuilder.create();
        alertDialog.show();
    }


    /**
     * The positive button starts the self-update with false and the negative button with true.
     * Both are set here, so whatever an earlier dialog left on the shared builder is replaced.
     */
    private void showPatchUpdateDialog(TMSelfUpdateUpdateInfo updateInfo) {
        mBuilder.setTitle("更新提示");

        mBuilder.setPositiveButton("普通更新(" + SizeUtils.k2m(updateInfo.getNewApkSize()) + "）", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TMSelfUpdateManager.getInstance().startSelfUpdate(false);
            }
        });

        mBuilder.setNegativeButton("省流量更新(" + SizeUtils.k2m(updateInfo.getPatchSize()) + "）", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                TMSelfUpdateManager.getInstance().startSelfUpdate(true);
            }
        });

        AlertDialog alertDialog = mBuilder.create();
        alertDialog.show();
    }

    /**
     * The YYB progress callback calls this directly, so the hop to the UI thread happens here
     * before the title and show.
     */
    private void showProgressDialog(final String title) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.setTitle(title);
                mProgressDialog.show();
            }
        });
    }

    private void dismissProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressDialog.dismiss();
            }
        });
    }

    /**
     * Handles the same 1–5 state codes as mSelfUpdateListener, but has no 100/102 cases and never
     * installs anything.
     */
    private YYBDownloadListener mDownloadYYBCallback = new YYBDownloadListener() {

        @Override
        public void onDownloadYYBStateChanged(String url, int state, int errorCode, String errorMsg) {
            switch (state) {
                case 1:
                    showToast("应用宝等待中");
                    dismissProgressDialog();
                    break;
                case 2:
                    showToast("应用宝下载中");
                    break;
                case 3:
                    showToast("应用宝下载暂停");
                    dismissProgressDialog();
                    break;
                case 4:
                    showToast("应用宝下载成功");
                    dismissProgressDialog();
                    break;
                case 5:
                    showToast("应用宝下载失败，errorCode : " + errorCode + " errorMsg : " + errorMsg);
                    dismissProgressDialog();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onDownloadYYBProgressChanged(String url, long receiveDataLen, long totalDataLen) {
            // Same truncating percent formula as the app progress callback; the thread hop happens
            // inside showProgressDialog.
            int percent = (int) ((double) (receiveDataLen * 100) / totalDataLen);
            showProgressDialog("应用宝下载中 : " + percent + "%");
            Log.e(TAG, "应用宝下载中 ： " + percent + "%");
        }

        @Override
        public void onCheckDownloadYYBState(String url, int state, long receiveDataLen, long totalDataLen) {
            // Only state 4 counts as downloaded; every other state, and both byte counts, are
            // reported as not downloaded.
            if (state == 4) {
                showToast("已下载");
                Log.e(TAG, "yyb已下载");
            } else {
                showToast("未下载");
                Log.e(TAG, "yyb未下载");
            }
        }

    };


    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The manager is a singleton set up in onCreate, so a later instance of this activity runs
        // init again.
        TMSelfUpdateManager.getInstance().destroy();
    }


    private void showToast(String toastMsg) {
        Toast.makeText(this, toastMsg, Toast.LENGTH_SHORT).show();
    }

    private void installApk() {
        Log.e(TAG, "onDownloadAppStateChanged: path2 = " + getApplicationContext().getPackageResourcePath());
        // The SDK names the file it downloads, so the newest file in its download folder is the
        // one that just finished; "none.apk" stands for no download and fails the check below.
        File apkFile = new File(getExternalFilesDir(null), "tencent/TMAssistantSDK/Download/cn.velvirio.esubao/none.apk");
        // listFiles returns null when the folder is missing, which skips the loop and leaves the
        // placeholder file in place.
        File[] downloads = apkFile.getParentFile().listFiles();
        for (int i = 0; downloads != null && i < downloads.length; i++) {
            // Keeps the newest file; a tie goes to the later entry. For example, with files
            // modified at 100 and 200, apkFile ends as the one modified at 200.
            if (downloads[i].isFile() && downloads[i].lastModified() >= apkFile.lastModified()) {
                apkFile = downloads[i];
            }
        }
        // Stops unless the chosen file is a parseable archive declaring this app's own package
        // name.
        if (!isOwnPackageArchive(apkFile)) {
            Log.e(TAG, "installApk: archive does not belong to " + getPackageName());
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK lets the installer start as its own task, and the read grant lets it open the
        // content URI built below.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The file is exposed through the provider under this authority as a content URI rather
        // than as a raw file path.
        Uri data = VelvirioFileProvider.getUriForFile(this, "cn.velvirio.esubao.velvirioProvider", apkFile);
        intent.setDataAndType(data, "application/vnd.android.package-archive");
        startActivity(intent);
    }

    /**
     * A missing path or a directory returns false. getPackageArchiveInfo returns null for a file
     * it cannot parse, which also gives false.
     */
    private boolean isOwnPackageArchive(File apkFile) {
        if (!apkFile.isFile()) {
            return false;
        }
        PackageInfo archive = getPackageManager().getPackageArchiveInfo(apkFile.getPath(), 0);
        return archive != null && getPackageName().equals(archive.packageName);
    }
}
