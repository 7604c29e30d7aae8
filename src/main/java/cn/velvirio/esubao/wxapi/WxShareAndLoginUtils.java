/*
 * Wraps the WeChat open SDK for login and sharing through one shared IWXAPI, created lazily with
 * the application context and registered with the app id. Each entry point first checks that the
 * app is installed, showing a toast and returning if it is not. Otherwise it builds an SDK request
 * and sends it. Results arrive later in WXEntryActivity, not as return values here.
 */
package cn.velvirio.esubao.wxapi;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;

import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信登录与分享；结果回到WXEntryActivity
 */
public class WxShareAndLoginUtils {

    /**
     * 微信appid，须与WXEntryActivity.WEIXIN_APP_ID相同
     */
    private static final String WEIXIN_APP_ID = "YOUR_WEIXIN_APP_ID";

    /** 分享到微信好友 */
    public static final int WECHAT_FRIEND = SendMessageToWX.Req.WXSceneSession;
    /** 分享到朋友圈 */
    public static final int WECHAT_MOMENT = SendMessageToWX.Req.WXSceneTimeline;

    /** 缩略图边长（微信限制缩略图不超过32K） */
    private static final int THUMB_SIZE = 150;

    /**
     * Created once inside getWXAPI under the class lock, then reused by every call.
     */
    private static IWXAPI iwxapi;

    private WxShareAndLoginUtils() {
    }

    /**
     * 全局唯一的IWXAPI，首次使用时创建并注册appid
     */
    public static synchronized IWXAPI getWXAPI(Context context) {
        if (iwxapi == null) {
            // The application context keeps the shared instance from holding on to an activity.
            iwxapi = WXAPIFactory.createWXAPI(context.getApplicationContext(), WEIXIN_APP_ID, true);
            iwxapi.registerApp(WEIXIN_APP_ID);
        }
        return iwxapi;
    }

    /**
     * 微信授权登录，授权码由WXEntryActivity换取access_token
     */
    public static void WxLogin(Context context) {
        IWXAPI api = getWXAPI(context);
        if (!checkInstalled(context, api)) {
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope asks for user profile access; OAuth echoes state back in the
        // response, here set to the package name.
        req.scope = "snsapi_userinfo";
        req.state = context.getPackageName();
        api.sendReq(req);
    }

    /**
     * 分享图片
     *
     * @param scene WECHAT_FRIEND 或 WECHAT_MOMENT
     */
    public static void WxBitmapShare(Context context, Bitmap bitmap, int scene) {
        IWXAPI api = getWXAPI(context);
        if (!checkInstalled(context, api)) {
            return;
        }
        WXMediaMessage msg = new WXMediaMessage(new WXImageObject(bitmap));
        // The thumbnail is 150 wide and keeps the aspect ratio, e.g. 1200x800 gives 150x100;
        // max(1, …) keeps very wide images, e.g. 3000x10, from getting height 0.
        msg.setThumbImage(Bitmap.createScaledBitmap(bitmap, THUMB_SIZE,
                Math.max(1, THUMB_SIZE * bitmap.getHeight() / bitmap.getWidth()), true));

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // Tags the request with the type plus the current milliseconds, e.g. "img" followed by the
        // timestamp.
        req.transaction = buildTransaction("img");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * 分享网页链接
     *
     * @param thumb 缩略图，可为null
     * @param scene WECHAT_FRIEND 或 WECHAT_MOMENT（H5也可传2：收藏）
     */
    public static void WxUrlShare(Context context, String url, String title, String description, Bitmap thumb, int scene) {
        IWXAPI api = getWXAPI(context);
        if (!checkInstalled(context, api)) {
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = title;
        msg.description = description;
        if (thumb != null) {
            // Web thumbnails are always scaled to a 150x150 square.
            msg.setThumbImage(Bitmap.createScaledBitmap(thumb, THUMB_SIZE, THUMB_SIZE, true));
        }

        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransaction("webpage");
        req.message = msg;
        req.scene = scene;
        api.sendReq(req);
    }

    /**
     * Shows a short toast asking the user to install the app, then returns false so the caller
     * sends nothing.
     */
    private static boolean checkInstalled(Context context, IWXAPI api) {
        if (!api.isWXAppInstalled()) {
            Toast.makeText(context, "请先安装微信", Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private static String buildTransaction(String type) {
        return type + System.currentTimeMillis();
    }
}
