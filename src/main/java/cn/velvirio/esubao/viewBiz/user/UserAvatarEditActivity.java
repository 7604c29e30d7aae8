/*
 * Lets the user crop a picture chosen elsewhere and make it their account avatar. initData reads
 * the image path from the launching Intent, loads a scaled bitmap into the crop view, and
 * registers this activity on RxBus. The confirm button calls save, which writes the cropped JPEG
 * and starts an upload through ApiServiceImpl. The upload result comes back as RxBus events tagged
 * 4000 or 4001, so registration must happen before any upload. On success, updateAccount sends the
 * returned value to the account endpoint, updates the cached user, and closes the screen;
 * onDestroy removes the RxBus registration.
 */
package cn.velvirio.esubao.viewBiz.user;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.TextView;
import android.widget.Toast;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.ApiServiceImpl;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.utils.FileUtils;
import cn.velvirio.esubao.viewBase.BaseActivity;
import cn.velvirio.esubao.weights.LoadingDialog;
import cn.velvirio.esubao.weights.clip.ClipImageLayout;
import cn.velvirio.sc_network.rxbus.RxBus;
import cn.velvirio.sc_network.rxbus.annotation.Subscribe;
import cn.velvirio.sc_network.rxbus.annotation.UseRxBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

@UseRxBus
public class UserAvatarEditActivity extends BaseActivity {
    private final static String TAG = UserAvatarEditActivity.class.getCanonicalName();

    /**
     * Intent extra key for the absolute path of the source image; callers must put a path to an
     * existing file under it, or the screen closes at once.
     */
    public final static String IMG_PATH = TAG + ".IMG_PATH";
    private String path;
    private ClipImageLayout clipImageLayout;
    private LoadingDialog mLoadingDialog;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_user_avatar_edit;
    }

    private TextView tvCancel, tvOk;

    @Override
    protected void initView() {
        clipImageLayout = findViewById(R.id.clipImageLayout);
        tvCancel = findViewById(R.id.tv_cancel);
        tvOk = findViewById(R.id.tv_ok);

        tvCancel.setOnClickListener(view -> finish());
        tvOk.setOnClickListener(view -> save());
    }

    private ApiServiceImpl service;

    @Override
    protected void initData() {
        // Registers the @Subscribe methods below so the upload results posted by the service reach
        // this activity; onDestroy undoes it.
        RxBus.getInstance().init(this);
        path = getIntent().getStringExtra(IMG_PATH);
        service = new ApiServiceImpl(this, DataModel.getUrlApi());
        mLoadingDialog = new LoadingDialog(this);
        // The dialog cannot be dismissed by touch or back, so it stays up through the whole
        // upload-then-update chain until a result handler dismisses it.
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setCancelable(false);

        // An empty extra or a path to a missing file shows an error toast and ends the activity
        // before any bitmap is decoded.
        if (TextUtils.isEmpty(path) || !(new File(path).exists())) {
            Toast.makeText(this, "选择图片路径出错", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            Bitmap bitmap = FileUtils.getZoomBitmap(path);
            // A null bitmap leaves the crop view empty but keeps the screen open.
            if (bitmap != null) {
                bitmap = FileUtils.getCorrectBitmap(bitmap, path);
                clipImageLayout.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Crops the current view into the shared edit file as JPEG at quality 90 and starts the upload
     * only if compression reports success; the loading dialog is shown just before the upload, not
     * before writing.
     */
    private void save() {
        File file = FileUtils.getEditFile(this);
        Bitmap bitmap = clipImageLayout.clip();
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
            fos.flush();
            fos.close();
            // The stream is closed before the upload starts, so the service reads a fully written
            // file.
            if (success) {
                mLoadingDialog.show();
                service.uploadAvatar(file);
            } else {
                Toast.makeText(this, "剪切失败", Toast.LENGTH_SHORT).show();
            }
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * The upload result string is stored as the account's avatar value.
     */
    @Subscribe(tag = 4000)
    private void uploadSuccess(String msg) {
        updateAccount(msg);//上传头像到服务器
    }

    /**
     * Upload failure: the dialog is dismissed and the message carried by the event is shown as it
     * is.
     */
    @Subscribe(tag = 4001)
    private void upLoadFailure(String msg) {
        mLoadingDialog.dismiss();
        Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Second step after a successful upload: sends the token and new avatar value to
     * updateAccount, and on code 0 copies the value into the cached user info.
     */
    private void updateAccount(String avatar) {
        Map<String, String> params = new HashMap<>();
        params.put("token", DataModel.getToken());
        params.put("avatar", avatar);
        RetrofitWrapper.getInstance(this).create(ApiServer.class).updateAccount(params).enqueue(new Callback<BaseBean<Void>>() {
            @Override
            public void onResponse(Call<BaseBean<Void>> call, Response<BaseBean<Void>> response) {
                mLoadingDialog.dismiss();
                // Code 0 is success; any other code shows the server message or a fallback network
                // text, and a null body only dismisses the dialog.
                if (response.body() != null && response.body().getCode() == 0) {
                    DataModel.getUserInfo().setAvatar(avatar);
                    //修改社区实体
                    RxEvent.getInstance().postEvent("circle", new Event(Event.Type.ACCOUNT_CHANGE));
                    finish();
                } else if (response.body() != null) {
                    if (!TextUtils.isEmpty(response.body().getMessage())) {
                        Toast.makeText(mContext, response.body().getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, "上传头像失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onFailure(Call<BaseBean<Void>> call, Throwable t) {
                mLoadingDialog.dismiss();
                Toast.makeText(mContext, "上传头像失败，请检查网络稍后再试", Toast.LENGTH_SHORT).show();
            }
        });

    }

    @Override
    protected void onDestroy() {
        RxBus.getInstance().unRegister(this);
        super.onDestroy();
    }
}
