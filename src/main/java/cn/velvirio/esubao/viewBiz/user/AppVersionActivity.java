/*
 * Renders the installed version name, whether DataModel reports a newer one, links to the privacy
 * and user-agreement pages, and an update entry. initData fills the version text and runs again on
 * the UI thread whenever an APP_NEW_VERSION event arrives on the "user" channel named in
 * registerEvent. Fast taps on the app icon open a hidden server picker. Choosing a different
 * server stores it in preferences, blanks the token, clears DataModel and closes the task. The
 * update row either prompts a download or asks UpdateUtil2 to check again.
 */
package cn.velvirio.esubao.viewBiz.user;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.utils.DownloadApkUtil;
import cn.velvirio.esubao.utils.UpdateUtil2;
import cn.velvirio.esubao.viewBase.BaseActivity;

public class AppVersionActivity extends BaseActivity {

    public static final String TAG = AppVersionActivity.class.getSimpleName();
    ImageButton ibBack;
    TextView tvPrivacy;
    TextView tvUser;
    TextView tvVersion;
    TextView tvHasNewVersion;
    LinearLayout llMark;
    LinearLayout llUpdate;
    ImageView ivIconApp;
    /**
     * times counts the taps that follow the first one inside a one-second window, and
     * firstClickTime marks the start of that window.
     */
    int times;
    long firstClickTime;

    @Override
    protected String registerEvent() {
        return "user";
    }

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_app_version;
    }

    @Override
    protected void initData() {
        String version = UpdateUtil2.getVersionName(this);
        tvVersion.setText("Version " + version);
        // Missing app info is shown the same way as no new version.
        if (DataModel.getAppInfo() != null && DataModel.getAppInfo().isHasNewVersion()) {
            tvHasNewVersion.setText("有新版本");
            tvHasNewVersion.setTextColor(getResources().getColor(R.color.red));
        } else {
            tvHasNewVersion.setText("无新版本");
            tvHasNewVersion.setTextColor(getResources().getColor(R.color.text_post_content));
        }
    }

    @Override
    protected void initView() {
        ivIconApp = findViewById(R.id.iv_icon_app);
        tvHasNewVersion = findViewById(R.id.tv_has_new_version);
        tvVersion = findViewById(R.id.tv_app_version);
        ibBack = findViewById(R.id.iv_back);
        tvPrivacy = findViewById(R.id.tv_privacy);
        tvUser = findViewById(R.id.tv_user);
        llMark = findViewById(R.id.ll_app_mark);
        llUpdate = findViewById(R.id.ll_app_update);
        ibBack.setOnClickListener(view -> mContext.onBackPressed());
        ivIconApp.setOnClickListener(view -> {
            showServerDialog();
        });
        tvPrivacy.setOnClickListener(view -> gotoH5Privacy());
        tvUser.setOnClickListener(view -> gotoH5User());
        llMark.setOnClickListener(view -> {
            Toast.makeText(this,"功能开发中...",Toast.LENGTH_SHORT).show();
        });
        llUpdate.setOnClickListener(view -> checkAndUpdate());
        llMark.setVisibility(View.GONE);
    }

    /**
     * 在一秒内连续点击图标后弹出服务器选择框
     */
    private void showServerDialog() {
        // Trace of the tap counter. The first tap, or any tap more than 1000 ms after the window
        // start, resets times to 0 and opens a new window. Taps two, three and four inside the
        // window raise times to 1, 2 and 3, and on the fourth tap times > 2 opens the dialog and
        // restarts the count.
        if (System.currentTimeMillis() - firstClickTime < 1000) {
            times++;
            if (times > 2) {
                times = 0;
                firstClickTime = System.currentTimeMillis();
                String[] items = new String[]{"http://www.portal.example", "http://dev.portal.example", "http://test.portal.example"};
                // checkedItem stays -1 when the current base URL matches none of the three
                // entries, so the dialog opens with nothing selected.
                int checkedItem = -1;
                if (Const.Url.BASE.equals("http://www.portal.example")) {
                    checkedItem = 0;
                } else if (Const.Url.BASE.equals("http://dev.portal.example")) {
                    checkedItem = 1;
                } else if (Const.Url.BASE.equals("http://test.portal.example")) {
                    checkedItem = 2;
                }

                // The value is copied into a final local so the anonymous listener can capture it.
                int finalCheckedItem = checkedItem;
                AlertDialog dialog = new AlertDialog.Builder(this)
                        .setTitle("选择服务器")
                        .setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                Log.e(TAG, "onClick: which = " + which + ";" + "checkedItem = " + finalCheckedItem);
                                // Picking the server already in use only closes the dialog and
                                // shows its address, and nothing is stored.
                                if (which == finalCheckedItem) {
                                    dialogInterface.dismiss();
                                    Toast.makeText(mContext, items[which], Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                // The new server and a blank token go into the package-named
                                // preferences. DataModel is cleared before apply, and
                                // finishAffinity then closes this task's activities.
                                SharedPreferences.Editor editor = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                                editor.putString("SERVER", items[which]);
                                editor.putString("TOKEN","");
                                DataModel.clearData();
                                editor.apply();
                                Toast.makeText(mContext, items[which], Toast.LENGTH_SHORT).show();
                                dialogInterface.dismiss();
                                mContext.finishAffinity();
                            }
                        })
                        .setCancelable(false)
                        .create();
                // The dialog starts non-cancelable and becomes cancelable after 1000 ms, so a
                // stray touch outside it in the first second does not close it.
                dialog.show();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dialog.setCancelable(true);
                    }
                }, 1000);
            }
        } else {
            times = 0;
            firstClickTime = System.currentTimeMillis();
        }
    }

    private void checkAndUpdate() {
        // If DataModel already knows of a new version, the download prompt opens directly.
        // Otherwise UpdateUtil2 is asked to fetch update info, with false as its second argument.
        if (DataModel.getAppInfo() != null && DataModel.getAppInfo().isHasNewVersion()) {
            showUpdateDialog();
        } else {
            UpdateUtil2.getAppUpdateInfo(mContext, false);
        }
    }

    private void gotoH5Privacy() {
        Intent intent = new Intent(mContext, H5Activity.class);
        // Each page URL is the current base URL plus a fixed path and the nativeHeader=true query,
        // for example BASE + "/privacy_protection?nativeHeader=true".
        String url = Const.Url.BASE + "/privacy_protection" + "?nativeHeader=true";
        intent.putExtra(WebUtils.EXTRA_URL, url);
        startActivity(intent);
    }

    private void gotoH5User() {
        Intent intent = new Intent(mContext, H5Activity.class);
        String url = Const.Url.BASE + "/user_agreement" + "?nativeHeader=true";
        intent.putExtra(WebUtils.EXTRA_URL, url);
        startActivity(intent);
    }

    private void showUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("有新的软件版本,是否更新?");
        // Not cancelable, so only the two buttons can close the prompt.
        builder.setCancelable(false);
        builder.setPositiveButton("更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.e(TAG, "apkUrl =  " + DataModel.getAppInfo().getUpdateDownloadUrl());
                // Constructing DownloadApkUtil is the whole call. The file name joins a fixed
                // prefix, the new version name and ".apk".
                new DownloadApkUtil(mContext, DataModel.getAppInfo().getUpdateDownloadUrl(), "应急头条" + DataModel.getAppInfo().getVersionName() + ".apk");
                dialogInterface.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void receiveEvent(Object o) {
        // Every event on the channel is cast to Event, and only APP_NEW_VERSION is acted on.
        Event event = (Event) o;
        if (event.type.equals(Event.Type.APP_NEW_VERSION)) {
            // initData touches views, so it is posted to the UI thread in case the event arrives
            // on another thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initData();
                }
            });
        }
    }
}
