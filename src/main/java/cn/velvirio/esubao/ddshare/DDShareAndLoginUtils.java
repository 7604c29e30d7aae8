/*
 * Static helpers that send DingTalk requests: login sends an auth request, shareBitmap an image,
 * and shareWebPage a link with title, text and thumbnail. Each builds an IDDShareApi from the
 * given Context with the same app id. Each returns early with a toast when DingTalk is not
 * installed. The result arrives later in DDShareActivity.onResp, and none of these methods returns
 * whether the request went out.
 */
package cn.velvirio.esubao.ddshare;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.DDImageMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

/**
 * 钉钉登录与分享；结果回到DDShareActivity
 */
public class DDShareAndLoginUtils {

    /**
     * 钉钉appid（LoginActivity中创建的IDDShareApi用的也是这个值）
     */
    private static final String DD_APP_ID = "YOUR_DINGTALK_APP_KEY";

    /**
     * A private constructor, so the class is used only through its static methods.
     */
    private DDShareAndLoginUtils() {
    }

    /**
     * SDK用context启动钉钉，所以发请求时传调用方的界面（应用context启动不了）；DDShareActivity用它处理回调
     */
    static IDDShareApi getDDShareApi(Context context) {
        return DDShareApiFactory.createDDShareApi(context, DD_APP_ID, true);
    }

    /**
     * 钉钉授权登录，授权码由DDShareActivity交给登录页
     */
    public static void login(Context context) {
        IDDShareApi api = getDDShareApi(context);
        if (!checkInstalled(context, api)) {
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = SendAuth.Req.SNS_LOGIN;
        // state carries the app's package name with the request.
        req.state = context.getPackageName();
        // Checked after the install check: if the installed DingTalk supports a lower API level
        // than SendAuth.Req needs, the user gets a toast and no request is sent.
        if (req.getSupportVersion() > api.getDDSupportAPI()) {
            Toast.makeText(context, "钉钉版本过低，不支持登录授权", Toast.LENGTH_SHORT).show();
            return;
        }
        api.sendReq(req);
    }

    /**
     * 分享图片
     */
    public static void shareBitmap(Context context, Bitmap bitmap) {
        IDDShareApi api = getDDShareApi(context);
        if (!checkInstalled(context, api)) {
            return;
        }
        // The Bitmap goes into the message as given; it is not scaled here.
        DDMediaMessage mediaMessage = new DDMediaMessage(new DDImageMessage(bitmap));

        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = mediaMessage;
        api.sendReq(req);
    }

    /**
     * 分享网页链接
     *
     * @param thumbUrl 缩略图链接，可为null
     */
    public static void shareWebPage(Context context, String url, String title, String description, String thumbUrl) {
        IDDShareApi api = getDDShareApi(context);
        if (!checkInstalled(context, api)) {
            return;
        }
        DDWebpageMessage webPageObject = new DDWebpageMessage();
        webPageObject.mUrl = url;

        DDMediaMessage mediaMessage = new DDMediaMessage(webPageObject);
        mediaMessage.mTitle = title;
        mediaMessage.mContent = description;
        // Assigned as given, null included.
        mediaMessage.mThumbUrl = thumbUrl;

        SendMessageToDD.Req req = new SendMessageToDD.Req();
        req.mMediaMessage = mediaMessage;
        // The outcome comes back to DDShareActivity, which toasts share success or failure.
        api.sendReq(req);
    }

    /**
     * Shows the install prompt itself, so callers only return on false.
     */
    private static boolean checkInstalled(Context context, IDDShareApi api) {
        if (!api.isDDAppInstalled()) {
            Toast.makeText(context, "请先安装钉钉", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }
}
