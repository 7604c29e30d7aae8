/*
 * Downloads an installer package and hands it to the system installer, starting as soon as the
 * object is constructed. A dedicated thread fetches the URL with OkHttp and streams the body to a
 * file under the app's external files directory. On success the main-thread handler opens an
 * ACTION_VIEW intent on that file; the handled failure cases post a toast instead.
 */
package cn.velvirio.esubao.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * 下载新版本安装包并打开安装界面。构造即开始：后台线程用 OkHttp 下载到
 * 外部 files/download/fileName，完成后在主线程启动安装；失败时提示。
 */
public class DownloadApkUtil {

    private static final String TAG = DownloadApkUtil.class.getSimpleName();
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private static final String DOWNLOAD_DIR = "download";

    private final Context mContext;
    private final String mUrl;
    private final String mFileName;
    /**
     * Bound to the main looper, so toasts and startActivity run on the UI thread even though
     * download runs on the worker thread.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public DownloadApkUtil(Context context, String url, String fileName) {
        // 下载可能比界面活得久，只持有 Application
        mContext = context.getApplicationContext();
        mUrl = url;
        mFileName = fileName;
        new Thread(new Runnable() {
            @Override
            public void run() {
                download();
            }
        }, "DownloadApk").start();
    }

    private void download() {
        if (TextUtils.isEmpty(mUrl) || TextUtils.isEmpty(mFileName)) {
            Log.e(TAG, "download: url = " + mUrl + ", fileName = " + mFileName);
            postFailure();
            return;
        }
        // Files land in <external files>/download/<fileName>; FileOutputStream overwrites an
        // existing file of that name.
        File dir = new File(mContext.getExternalFilesDir(null), DOWNLOAD_DIR);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.e(TAG, "download: cannot create " + dir);
            postFailure();
            return;
        }
        File apkFile = new File(dir, mFileName);
        try {
            Request request = new Request.Builder().url(mUrl).build();
            // A new OkHttpClient with its default timeouts is used for each download. execute
            // blocks this worker thread until the response arrives.
            Response response = new OkHttpClient().newCall(request).execute();
            try {
                ResponseBody body = response.body();
                if (!response.isSuccessful() || body == null) {
                    Log.e(TAG, "download: http " + response.code() + " " + mUrl);
                    postFailure();
                    return;
                }
                InputStream in = body.byteStream();
                OutputStream out = new FileOutputStream(apkFile);
                try {
                    // Copies in 8 KB chunks, so the package is never held in memory as a whole.
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                } finally {
                    out.close();
                }
            } finally {
                // Closing the response frees the connection, including after the early return for
                // a bad status.
                response.close();
            }
        } catch (IOException | IllegalArgumentException e) {
            // IllegalArgumentException：不是 http(s) 地址
            Log.e(TAG, "download: " + mUrl + " " + e);
            // Removes a partly written file so a truncated package does not stay on disk.
            apkFile.delete();
            postFailure();
            return;
        }

        // Reached only when the copy finished without an exception.
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                install(apkFile);
            }
        });
    }

    private void install(File apkFile) {
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(mContext, FileUtils.AUTHORITY, apkFile);
        } else {
            uri = Uri.fromFile(apkFile);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME_TYPE);
        // NEW_TASK is needed because an application context has no activity task; the read grant
        // lets the installer open the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "install: " + e.getMessage());
            Toast.makeText(mContext, "无法打开安装程序", Toast.LENGTH_SHORT).show();
        }
    }

    private void postFailure() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, "下载失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
