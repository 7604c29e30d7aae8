/*
 * Bridges a WebView's browser-side events to the host activity or fragment: full-screen video, web
 * permission prompts and HTML file inputs. Full-screen playback works by moving the page's custom
 * view into a separate container, hiding the WebView and forcing landscape, then reversing each
 * step on exit. A file input is routed by its first accept type to a photo/album popup, a system
 * picker or the camera. The page's callback is held in uploadFiles until onActivityResult answers
 * it, compressing images first, or until a cancel clears it. Call setCustomWebView and setContext
 * first, and forward the host's onActivityResult here.
 */
package cn.velvirio.esubao.h5.dev;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class VelvirioWebChromeClient extends WebChromeClient {
    private static final String TAG = VelvirioWebChromeClient.class.getSimpleName();

    /**
     * Request codes that let onActivityResult tell a picker result from a camera result from a
     * settings-page return.
     */
    private static final int CHOOSE_REQUEST_CODE = 0x9001;
    private static final int TAKE_REQUEST_CODE = 0x9002;
    private static final int OPEN_CIRCLE_POST_TYPE_SETTING = 0x9003;

    private WebView webView;
    private FrameLayout fullScreenLayout;
    private View customView;
    /**
     * Supplied by the WebView with the custom view; it must be told when the view goes away, so
     * hideCustomView keeps it until then.
     */
    private WebChromeClient.CustomViewCallback customCallback;
    private ValueCallback<Uri> uploadFile;
    /**
     * The pending file-input callback; it must get exactly one answer, even null, or the page
     * cannot open a chooser again.
     */
    private ValueCallback<Uri[]> uploadFiles;
    /**
     * Camera output file, kept because the camera may return no data and the result is then read
     * from this file.
     */
    private File storageFile;
    private PopupWindow mPopWindow;
    private Activity mActivity;
    private Fragment mFragment;


    public void setCustomWebView(VelvirioWebView velvirioWebView) {
        this.webView = velvirioWebView.getWebView();
        this.fullScreenLayout = velvirioWebView.getFullScreenLayout();
    }

    public void setContext(Activity activity) {
        this.mActivity = activity ;
        this.mFragment = null ;
    }

    /**
     * The activity comes from getActivity(), which is null until the fragment is attached, so call
     * this after attachment.
     */
    public void setContext(Fragment fragment) {
        this.mFragment = fragment ;
        this.mActivity = fragment.getActivity() ;
    }

    /**
     * Subclass hook that shows or hides its own bars to match full screen; called with false on
     * entry and true on exit.
     */
    protected abstract void setBarVisible(boolean show);

    protected abstract void init();

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        super.onShowCustomView(view, callback);
        // When the views have not been set yet, init() gives the subclass a chance to supply them
        // before they are used.
        if (webView == null || fullScreenLayout == null) {
            init();
        }
        showCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        super.onHideCustomView();
        hideCustomView();
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
    }


    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        // Grants location to every origin that asks; the final false means the grant is not
        // remembered, so each later request prompts again.
        callback.invoke(origin, true, false);
        super.onGeolocationPermissionsShowPrompt(origin, callback);
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Compares only host and port. For example, a page served from the same host as
        // Const.Url.BASE gets every resource it asks for (camera, microphone), and a page from any
        // other host is denied outright.
        if (TextUtils.equals(request.getOrigin().getAuthority(), Uri.parse(Const.Url.BASE).getAuthority())) { //只允许本应用服务器的页面使用
            request.grant(request.getResources());
        } else {
            request.deny();
        }
        return;
    }


    /**
     * True from the moment a custom view is added until hideCustomView clears it, so the host can
     * exit full screen instead of leaving the page.
     */
    public boolean webIsFullScreen() {
        return customView != null;
    }

    /**
     * 接收到html上的文件选择的事件
     */
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> valueCallback, FileChooserParams fileChooserParams) {
        // Stored before routing so every branch, including the popup and a cancel, answers this
        // same callback.
        uploadFiles = valueCallback;
        String[] acceptTypes = fileChooserParams.getAcceptTypes();
        // Only the first accept type is read, and the array must have at least one entry. Matching
        // is by substring, checked in order: "image/png" opens the photo/album popup, while a type
        // containing "camera" goes straight to the camera.
        String types = acceptTypes[0];
        Log.e(TAG, "onShowFileChooser:acceptTypes " + types);

        if (types.contains("image")) {
            showPopupWindow();
        } else if (types.contains("audio")) {
            chooseAudio();
        } else if (types.contains("video")) {
            chooseVideo();
        } else if (types.contains("camera")) {
            checkCameraPermission();
        } else {
            chooseFile();
        }

        // Returning true tells the WebView this client will invoke the callback itself.
        return true;
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        return super.onJsAlert(view, url, message, result);
    }


    private void checkCameraPermission() {
        int cameraPermission = ContextCompat.checkSelfPermission(mActivity, Manifest.permission.CAMERA);
        // When permission is missing, only the request is made and the camera is not launched on
        // this path; takeImage runs only when permission is already granted.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.CAMERA},
                    0x03 + 1000);
        } else {
            takeImage();
        }
    }

    /**
     * 弹出选择相册或拍照的对话框
     */
    private void showPopupWindow() {
        View popView = LayoutInflater.from(mActivity).inflate(R.layout.popup_circle_cireate_priority, null);
        mPopWindow = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mPopWindow.setContentView(popView);

        TextView tvCamera = popView.findViewById(R.id.pop_first);
        TextView tvAlbum = popView.findViewById(R.id.pop_second);
        TextView tvCancel = popView.findViewById(R.id.pop_cancel);
        tvCamera.setText("拍照");
        tvAlbum.setText("相册");

        tvCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkCameraPermission();
            }
        });
        tvAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                chooseImage();
            }
        });
        tvCancel.setOnClickListener(v -> {
            mPopWindow.dismiss();
        });


        // 设置弹出窗体可点击
        mPopWindow.setFocusable(true);
        mPopWindow.setOutsideTouchable(true);

        // Any dismissal answers a still-pending callback with null and restores the window alpha.
        // onActivityResult delivers its result before dismissing, so by then nothing is left to
        // clear.
        mPopWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                clearValueCallback();
                setBackgroundAlpha(1.0f);
            }
        });
        // A freshly inflated, unattached view is used only as the anchor for showAtLocation.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.activity_h5, null);
        mPopWindow.showAtLocation(view, Gravity.BOTTOM, 0, 0);
        // Window alpha goes to 0.9 while the popup is up and back to 1.0 in the dismiss listener.
        setBackgroundAlpha(0.9f);
    }


    public void setBackgroundAlpha(float alpha) {
        WindowManager.LayoutParams params = mActivity.getWindow().getAttributes();
        // Sets FLAG_DIM_BEHIND on every call, including the 1.0 reset; only the alpha changes
        // between calls.
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND,
                WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        params.alpha = alpha; // 0.0-1.0
        mActivity.getWindow().setAttributes(params);
    }


    /**
     * 当文件选择被取消时，重置这个回调
     */
    public void clearValueCallback() {
        if (uploadFile != null) {
            uploadFile.onReceiveValue(null);
            uploadFile = null;
        }
        if (uploadFiles != null) {
            uploadFiles.onReceiveValue(null);
            uploadFiles = null;
        }
    }

    /**
     * 选择文件
     */
    private void chooseFile() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");//设置类型，我这里是任意类型，任意后缀的可以这样写。
        // File, audio and video pickers always start from the activity, even when a fragment is
        // set, so their result reaches the activity's onActivityResult.
        mActivity.startActivityForResult(Intent.createChooser(intent, "选择文件"), CHOOSE_REQUEST_CODE);
    }

    /**
     * 选择音频
     */
    private void chooseAudio() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");//设置类型，我这里是音频类型
        mActivity.startActivityForResult(Intent.createChooser(intent, "选择音频"), CHOOSE_REQUEST_CODE);
    }

    /**
     * 选择视频
     */
    private void chooseVideo() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("video/*");//设置类型，我这里是视频类型
        mActivity.startActivityForResult(Intent.createChooser(intent, "选择视频"), CHOOSE_REQUEST_CODE);
    }

    /**
     * 拍照
     */
    public void takeImage() {
        //生产保存拍照的文件
        storageFile = FileUtils.getTakeImgFile(mActivity);

        Intent takeImage = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        takeImage.putExtra(MediaStore.EXTRA_OUTPUT, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?
                FileProvider.getUriForFile(mActivity, "cn.velvirio.esubao.velvirioProvider", storageFile) : Uri.fromFile(storageFile));
        takeImage.setFlags(Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        // Starting from the fragment sends the result to the fragment's onActivityResult, which
        // must then forward it here.
        if (mFragment != null)
            mFragment.startActivityForResult(takeImage, TAKE_REQUEST_CODE);
        else
            mActivity.startActivityForResult(takeImage, TAKE_REQUEST_CODE);
    }

    /**
     * 从相册中选择图片
     */
    private void chooseImage() {
        Intent pickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickIntent.setType("image/*");
        if (mFragment != null)
            mFragment.startActivityForResult(pickIntent, CHOOSE_REQUEST_CODE);
        else
            mActivity.startActivityForResult(pickIntent, CHOOSE_REQUEST_CODE);
    }


    /**
     * 从选择文件选择的值回传到WebView
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: ");
        // Both branches answer whichever of the two callback fields is set and null it, so a late
        // second result cannot answer the page twice.
        if (resultCode == Activity.RESULT_OK) {//-1
            if (requestCode == CHOOSE_REQUEST_CODE) {
                Uri result = null;
                if (data != null) {
                    result = data.getData();
                    Log.d(TAG, "onActivityResult ----> getData=" + result);
                }
                if (uploadFile != null) {
                    uploadFile.onReceiveValue(getCompressUri(result));
                    uploadFile = null;
                }
                if (uploadFiles != null) {
                    uploadFiles.onReceiveValue(new Uri[]{getCompressUri(result)});
                    uploadFiles = null;
                }

            } else if (requestCode == TAKE_REQUEST_CODE) {
                Uri result = null;
                // A camera given EXTRA_OUTPUT often returns no data, so the URI of storageFile is
                // the fallback.
                if (data != null && data.getData() != null) {
                    result = data.getData();
                }
                if (result == null && storageFile != null) {
                    result = getUriForFile(mActivity, storageFile);
                    Log.d(TAG, "onActivityResult ----> fromFile=" + result);
                }
                if (uploadFile != null) {
                    uploadFile.onReceiveValue(getCompressUri(result));
                    uploadFile = null;
                }
                if (uploadFiles != null) {
                    uploadFiles.onReceiveValue(new Uri[]{getCompressUri(result)});
                    uploadFiles = null;
                }
            } else if (requestCode == OPEN_CIRCLE_POST_TYPE_SETTING) {
                // Reloads the page when the host returns with this code; nothing in this class
                // starts an activity with it.
                webView.reload();
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            //不相机或文件时，要移除回调，不然webivew不能再次点击上传图片
            clearValueCallback();
        }

        if (mPopWindow != null && mPopWindow.isShowing()) {
            mPopWindow.dismiss();
        }
    }

    public static Uri getUriForFile(Context context, File file) {
        // Both arguments are required; null throws before any URI is built.
        if (context == null || file == null) {
            throw new NullPointerException();
        }
        Uri uri = null;
        Log.d(TAG, "getUriForFile----> VERSION：" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, "cn.velvirio.esubao.velvirioProvider", file);
            Log.d(TAG, "getUriForFile----> Uri：" + uri);
        } else {
            uri = Uri.fromFile(file);
            Log.d(TAG, "getUriForFile----> fromFile：" + uri);
        }
        return uri;
    }

    /**
     * Resolves the URI to a path, loads a scaled bitmap, passes it through
     * FileUtils.getCorrectBitmap and writes it as JPEG quality 90 to a new edit file. It returns
     * that file's URI. If the path is empty, no bitmap loads or writing throws, the original URI
     * is returned unchanged.
     */
    private Uri getCompressUri(Uri uri) {
        String uriToPath = FileUtils.getUriToPath(mActivity, uri);
        if (!TextUtils.isEmpty(uriToPath)) {
            Bitmap zoomBitmap = FileUtils.getZoomBitmap(uriToPath);
            if (zoomBitmap != null) {
                zoomBitmap = FileUtils.getCorrectBitmap(zoomBitmap, uriToPath);
                File file = FileUtils.getEditFile(mActivity);
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    zoomBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fileOutputStream);
                    fileOutputStream.flush();
                    fileOutputStream.close();
                    return getUriForFile(mActivity, file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return uri;
    }

    private void showCustomView(View view, CustomViewCallback callback) {
        // if a view already exists then immediately terminate the new one
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        setStatusBarVisibility(false);
        // Steps are reversed in hideCustomView: add and record the view, hide the WebView, show
        // the container above siblings, then lock landscape.
        fullScreenLayout.addView(view);
        customView = view;
        customCallback = callback;
        webView.setVisibility(View.GONE);
        fullScreenLayout.setVisibility(View.VISIBLE);
        fullScreenLayout.bringToFront();
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    // 退出全屏
    public void hideCustomView() {
        // Does nothing unless a custom view is showing, so repeated calls are harmless.
        if (customView == null) {
            return;
        }
        setStatusBarVisibility(true);
        customView.setVisibility(View.GONE);
        fullScreenLayout.removeAllViews();
        customView = null;
        fullScreenLayout.setVisibility(View.GONE);
        // Exceptions from the WebView's callback are caught so the WebView is still made visible
        // and portrait restored.
        try {
            customCallback.onCustomViewHidden();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Show the content view.
        webView.setVisibility(View.VISIBLE);
        mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    private void setStatusBarVisibility(boolean visible) {
        // FLAG_FULLSCREEN is passed as the mask, so this sets or clears only that flag and leaves
        // the others alone.
        int flag = visible ? 0 : WindowManager.LayoutParams.FLAG_FULLSCREEN;
        mActivity.getWindow().setFlags(flag, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setBarVisible(visible);
    }

}
