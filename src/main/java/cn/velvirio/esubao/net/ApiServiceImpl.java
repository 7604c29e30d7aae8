/*
 * Uploads either a user avatar or a circle post image as a multipart request through the mService
 * inherited from BaseHttp, and reports the outcome only by RxBus events, never by a return value.
 * Each upload sends the DataModel token plus the file under the field name upfile and runs through
 * SchedulersCompat.applyIoSchedulers. It posts code 4000 with the returned address on success, or
 * 4001 with a message otherwise. Both methods share these two codes, so a listener cannot tell
 * from the code alone which upload finished.
 */
package cn.velvirio.esubao.net;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.velvirio.esubao.bean.user.AvatarBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.sc_network.basebean.BaseObjectResponse;
import cn.velvirio.sc_network.basebean.BaseObjectSubscriber;
import cn.velvirio.sc_network.http.BaseHttp;
import cn.velvirio.sc_network.rx.SchedulersCompat;
import cn.velvirio.sc_network.rxbus.RxBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 网络请求具体实现
 */

public class ApiServiceImpl extends BaseHttp<ApiServer> {
    private Context context;
    private static final String TAG = ApiServiceImpl.class.getCanonicalName();

    /**
     * The url goes to BaseHttp, which supplies the mService that both upload methods call.
     */
    public ApiServiceImpl(Context context,String url) {
        super(context,url);
        this.context = context;
    }


    public void uploadAvatar(File file) {
        // 创建 RequestBody，用于封装 构建RequestBody
        List<MultipartBody.Part> files = new ArrayList<>();
        // The token travels as a plain form field inside the multipart body, because these upload
        // endpoints take a part list instead of a query map.
        files.add(MultipartBody.Part.createFormData("token", DataModel.getToken()));
        // The whole file becomes the part body, and the part name sent to the server is the local
        // file name.
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        files.add(MultipartBody.Part.createFormData("upfile", file.getName(), requestBody));
        // 执行请求
        mService.uploadAvatar(files)
                .compose(SchedulersCompat.applyIoSchedulers())
                .subscribe(new BaseObjectSubscriber<BaseObjectResponse<AvatarBean>>() {
                    @Override
                    protected void onSuccess(BaseObjectResponse<AvatarBean> t) {
                        // A null response, null data or null avatar all count as failure and post
                        // the fixed retry message under 4001.
                        if (t != null && t.getData() != null && t.getData().getAvatar() != null) {
                            RxBus.getInstance().post(4000, t.getData().getAvatar());
                        } else {
                            RxBus.getInstance().post(4001, "上传失败，请稍候再试");
                        }
                    }

                    @Override
                    protected void onFailure(String error) {
                        Log.e(TAG, "---uploadAvatar---：" + error);
                        // The failure text is forwarded unchanged, so listeners on 4001 may get
                        // either the fixed message or this error string.
                        RxBus.getInstance().post(4001, error);
                    }
                });
    }
    public void uploadImage(File file) {
        List<MultipartBody.Part> files = new ArrayList<>();
        files.add(MultipartBody.Part.createFormData("token", DataModel.getToken()));
        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        files.add(MultipartBody.Part.createFormData("upfile", file.getName(), requestBody));
        // 执行请求
        mService.uploadImage(files)
                .compose(SchedulersCompat.applyIoSchedulers())
                .subscribe(new BaseObjectSubscriber<BaseObjectResponse<Map<String, String>>>() {
                    @Override
                    protected void onSuccess(BaseObjectResponse<Map<String, String>> t) {
                        Log.e(TAG, "onSuccess: ");
                        // TextUtils.isEmpty treats a missing path key and an empty path the same,
                        // so both post 4001.
                        if (t != null && t.getData() != null && !TextUtils.isEmpty(t.getData().get("path"))) {
                            RxBus.getInstance().post(4000, t.getData().get("path"));
                        } else {
                            RxBus.getInstance().post(4001, "上传失败，请稍候再试");
                        }
                    }

                    @Override
                    protected void onFailure(String error) {
                        Log.e(TAG, "---uploadAvatar---：" + error);
                        RxBus.getInstance().post(4001, error);
                    }
                });
    }

}
