package cn.velvirio.esubao.h5.dev;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.WebView;

import androidx.core.app.ActivityCompat;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.ddshare.DDShareAndLoginUtils;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.service.LocationService;
import cn.velvirio.esubao.utils.StatusBarUtil;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;
import cn.velvirio.esubao.viewBiz.circle.CircleShareActivity;
import cn.velvirio.esubao.viewBiz.circle.PostTypeSettingActivity;
import cn.velvirio.esubao.viewBiz.h5.H5VideoActivity;
import cn.velvirio.esubao.viewBiz.user.LoginActivity;
import cn.velvirio.esubao.wxapi.WxShareAndLoginUtils;

import com.baidu.location.BDLocation;

/**
 * velvirio://closeCurrentPage 关闭当前页
 * velvirio://closeAllPage 关闭所有通过H5页面，返回native
 * velvirio://openNewPage?url=链接 新开一个页面，打开链接
 *
 * velvirio://sipCall?sipTel=电话号码&type=audio SIP语音呼叫 or
 * velvirio://sipCall?sipTel=电话号码&type=video SIP视频呼叫
 *
 * velvirio://dial?tel=电话号码 拨打电话
 *
 * velvirio://locationService?action=on 开启定位服务 or
 * velvirio://locationService?action=off 关闭定位服务
 *
 * velvirio://getCurrentLocation 获取定位
 *
 * velvirio://getToken 获取token
 *
 * velvirio://changeOrientation?action=landscape      网页强制横屏
 * velvirio://changeOrientation?action=portrait       网页强制竖屏
 *
 * velvirio://WxShare?type=url&title=标题&description=描述&imageUrl=图片链接&scene=0&url=url 发送链接 scene 0-好友 1-朋友圈 2-收藏
 * velvirio://DDShare?title=标题&description=描述&imageUrl=图片链接&scene=0&url=url 发送链接 scene 0-好友 1-朋友圈 2-收藏
 *
 * velvirio://log?level=1&content=hello
 *
 * velvirio://openCircle?circleId=123
 *
 * velvirio://openLogin 打开登录界面
 *
 * velvirio://openShare?circleId=123 打开分享界面
 *
 * velvirio://openPostTypeSetting?circleId=123 打开圈子帖子发布编辑
 *
 * velvirio://openBrowser?链接 调用第三方浏览器
 */

public class VelvirioUrlFunc {
    public static final String  TAG = VelvirioUrlFunc.class.getSimpleName();
    /**
     * Hosting Activity; every Intent, permission check, orientation change and status-bar change
     * in this class runs against it.
     */
    private Activity            mContext;
    /**
     * WebView that receives the javascript: callbacks and whose history backPreviousPage walks.
     */
    private WebView             mWebView;
    /**
     * Used only by the STOP_LOADING_ANIM branch, to stop the page's loading animation.
     */
    private VelvirioWebViewClient velvirioWebViewClient;

    private static final String CLOSE_CURRENT_PAGE      = "velvirio://closeCurrentPage";
    private static final String CLOSE_ALL_PAGE          = "velvirio://closeAllPage";
    private static final String GO_BACK                 = "velvirio://backPreviousPage";
    private static final String OPEN_PAGE               = "velvirio://openNewPage";
    private static final String SIP_CALL                = "velvirio://sipCall";
    private static final String PHONE_CALL              = "velvirio://dial";
    private static final String LOCATION_SWITCH         = "velvirio://locationService";
    private static final String RECORD_SWITCH           = "velvirio://recordService";
    private static final String GET_LOCATION            = "velvirio://getCurrentLocation";
    private static final String GET_TOKEN               = "velvirio://getToken";
    private static final String WX_SHARE                = "velvirio://WxShare";
    private static final String DD_SHARE                = "velvirio://DDShare";
    private static final String PRINT_LOG               = "velvirio://log";
    private static final String CHANGE_ORIENTATION      = "velvirio://changeOrientation";
    private static final String OPEN_CIRCLE             = "velvirio://openCircle";
    private static final String OPEN_LOGIN              = "velvirio://openLogin";
    private static final String OPEN_SHARE              = "velvirio://openShare";
    private static final String OPEN_POST_TYPE_SETTING  = "velvirio://openPostTypeSetting";
    private static final String COLOR_STATUS_BAR        = "velvirio://colorStatusBar";
    private static final String IS_H5_SHELL             = "velvirio://isH5Shell";
    private static final String STOP_LOADING_ANIM       = "velvirio://stopLoadingAnim";
    private static final String OPEN_BROWSER            = "velvirio://openBrowser";

    private static final String GET_AUDIO               = "velvirio/audio";
    private static final String GET_VIDEO               = "velvirio/video";
    private static final String GET_IMAGE               = "velvirio/image";
    private static final String GET_FILE                = "velvirio/file";
    private static final String OPEN_CAMERA             = "velvirio/camera";

    public VelvirioUrlFunc(Activity mContext, WebView mWebView, VelvirioWebViewClient velvirioWebViewClient)
    {
        this.mContext   = mContext;
        this.mWebView   = mWebView;
        this.velvirioWebViewClient = velvirioWebViewClient;
    }

    public void handle(String url)
    {
        switch (url.split("\\?")[0])
        {
            case PRINT_LOG:
                printLog(url);
                break;
            case GO_BACK:
                backPreviousPage(url);
                break;
            case CLOSE_CURRENT_PAGE:
                // Finishes only the Activity that hosts this WebView.
                mContext.finish();
                break;
            case CLOSE_ALL_PAGE:
                H5Activity.finishAllH5Activity();
                break;
            case OPEN_PAGE:
                openNewPage(url);
                break;
            case SIP_CALL:
                makeSipCall(url);
                break;
            case PHONE_CALL:
                makePhoneCall(url);
                break;
            case LOCATION_SWITCH:
                controlLocationService(url);
                break;
            case GET_LOCATION:
                getCurrentLocation(url);
                break;
            case GET_TOKEN:
                getToken(url);
                break;
            case RECORD_SWITCH:
                controlRecordService(url);
                break;
            case WX_SHARE:
                wxShare(url);
                break;
            case DD_SHARE:
                ddShare(url);
                break;
            case OPEN_CIRCLE:
                openCircle(url);
                break;
            case CHANGE_ORIENTATION:
                changeOrientation(url);
                break;
            case OPEN_SHARE:
                openShare(url);
                break;
            case OPEN_POST_TYPE_SETTING:
                openPostTypeSetting(url);
                break;
            case COLOR_STATUS_BAR:
                colorStatusBar(url);
                break;
            case OPEN_LOGIN:
                openLogin(url);
                break;
            case IS_H5_SHELL:
                isH5Shell(url);
                break;
            case STOP_LOADING_ANIM:
                velvirioWebViewClient.stopLoadingAnim();
                break;
            case OPEN_BROWSER:
                openBrowser(url);
                break;
            default:
                break;
        }
    }

    /**
     * Splits the query after the first '?' on '&'. It returns the first parameter that contains
     * name, with "name=" removed, so "?title=Hi&scene=1" with "scene" gives "1". When no parameter
     * matches, it returns the empty string, not null.
     */
    public static String getValueByName(String url, String name)
    {
        String result = "";
        int idx = url.indexOf("?");
        String query = url.substring(idx + 1);

        String[] params = query.split("&");
        for (String param : params) {
            if(param.contains(name))
            {
                result = param.replace(name+"=", "");
                break;
            }
        }

        return result;
    }

    private void debugToast(final String url, final String text)
    {
        debugToast(url, text,null);
    }
    private void debugToast(final String url, final String text,final String text2)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
    }

    private void printLog(String url)
    {
        Log.e(TAG, "printLog: url = " + url );
        String level = url.substring(url.indexOf("level="), url.indexOf("&content=")).replace("level=", "");
        int levelInt = 0;
        // A level that is not a number leaves levelInt at 0, and the message falls through to
        // Log.v.
        try {
            levelInt = Integer.parseInt(level);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Content is everything after the last "&content=", so it may itself contain '&' or '='.
        // It must be the final parameter.
        String content = url.substring(url.lastIndexOf("&content=")).replace("&content=", "");

        switch (levelInt)
        {
            case 1:
                Log.d(TAG, content);
                break;
            case 2:
                Log.i(TAG, content);
                break;
            case 3:
                Log.w(TAG, content);
                break;
            case 4:
                Log.e(TAG, content);
                break;
            default:
                Log.v(TAG, content);
                break;
        }
    }

    /**
     * Waits 300 ms on the main looper before going back. It does nothing when the WebView has no
     * history, so the Activity stays open.
     */
    public void backPreviousPage(String url)
    {
        debugToast(url,"");
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                Log.e(TAG, "mWebView.canGoBack() = " + mWebView.canGoBack() );
                Log.e(TAG, "mWebView.getUrl() = " + mWebView.getUrl() );
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                }
            }
        },300);
    }

    private void openNewPage(String url)
    {
        Log.e(TAG, "openNewPage: url = " + url );
        // The target is everything after the last "url=", which keeps the target's own query
        // string intact. It must be the final parameter.
        final String url_des = url.substring(url.lastIndexOf("url=")).replace("url=", "");
        // Any target containing "/video" opens in H5VideoActivity. All other targets open in a new
        // H5Activity with FLAG_ACTIVITY_NEW_TASK.
        if (url_des.contains("/video")) {
            Intent intent = new Intent(mContext, H5VideoActivity.class);
            intent.putExtra(WebUtils.EXTRA_URL, url_des);
            mContext.startActivity(intent);
        } else {
            Intent openInNewPageIntent = new Intent(mContext, H5Activity.class);
            openInNewPageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            openInNewPageIntent.putExtra(WebUtils.EXTRA_URL, url_des);
            mContext.startActivity(openInNewPageIntent);
        }
    }

    private void getToken(String url)
    {
        // Posted to the main looper because WebView methods must be called on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Hands the token to the page's receiveToken function as a double-quoted
                // JavaScript string literal.
                mWebView.loadUrl("javascript:receiveToken(\"" + DataModel.getToken() + "\")");
                Log.e(TAG, "javascript:receiveToken(...)" );
            }
        });
    }

    private void wxShare(String url) {
        // ?type=url&title=标题&description=描述&imageUrl=图片链接&scene=0&url=url

        debugToast(url, "");
        Log.e(TAG," wxShare url="+url);
        
        // The share thumbnail is always the app launcher icon, decoded from resources.
        Bitmap   thumb   = BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher);

        String title        = getValueByName(url,"title");
        String description  = getValueByName(url,"description");
        String scene        = getValueByName(url,"scene");

        // Takes everything from the first lowercase "url=" onward, so the link must be the last
        // parameter. With the documented order, "type=url&" does not match because "url" is
        // followed by '&', not '='.
        final String url_des = url.substring(url.indexOf("url=")).replace("url=", "");

        WxShareAndLoginUtils.getWXAPI(mContext);
        // Integer.parseInt throws NumberFormatException when scene is missing (getValueByName
        // returns "") or not numeric. The exception propagates out of handle(). Scene 0 means a
        // friend, 1 the moments timeline, 2 favourites.
        WxShareAndLoginUtils.WxUrlShare(mContext, url_des,
                title,description,thumb,Integer.parseInt(scene));
    }

    private void ddShare(String url) {
        // ?title=title&description=description&imageUrl=imageUrl&scene=scene&url=url
        debugToast(url, "");
        Log.e(TAG," wxShare url="+url);
        
        String title        = getValueByName(url,"title");
        String description  = getValueByName(url,"description");

        // Same rule as in wxShare: the link is taken from the first "url=" to the end, so it must
        // be the last parameter.
        final String url_des = url.substring(url.indexOf("url=")).replace("url=", "");

        // Shares with a null thumbnail. Unlike wxShare, no scene is read.
        DDShareAndLoginUtils.shareWebPage(mContext, url_des, title, description,null);
    }

    private void getCurrentLocation(String url)
    {
        debugToast(url, "");
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Reads the result already stored by LocationService rather than starting a new
                // fix. When there is none, the page receives (0,0).
                BDLocation location = LocationService.getLocationResult();
                if (null != location) {
                    // %f prints six decimals, so latitude 30.25 and longitude 120.16 become
                    // sendCurrentLocation(30.250000, 120.160000).
                    mWebView.loadUrl(String.format("javascript:sendCurrentLocation(%f, %f)",
                            location.getLatitude(), location.getLongitude()));
                    debugToast(location.getLatitude() + "", location.getLongitude() + "");
                } else {
                    mWebView.loadUrl("javascript:sendCurrentLocation(0,0)");
                    debugToast("0", "0");
                }
            }
        });
    }

    private void controlRecordService(String url)
    {
    }

    private void controlLocationService(String url)
    {
        // Everything after "action=" is taken, so "action=on" must be the last parameter.
        String action = url.substring(url.indexOf("action="))
                .replace("action=", "");
        debugToast(url, action);

        // Only the exact values "on" and "off" act; any other value does nothing. Both branches
        // build the Intent from the application context.
        if (action.equals("on")) {
            mContext.startService(
                    new Intent(mContext.getApplicationContext(),
                            LocationService.class)
            );
        } else if (action.equals("off")) {
            mContext.stopService(
                    new Intent(mContext.getApplicationContext(),
                            LocationService.class)
            );
        }
    }

    private void makeSipCall(String url)
    {
        final String sipTel = url.substring(url.lastIndexOf("sipTel="),
                url.indexOf("&")).replace("sipTel=", "");
        final String type = url.substring(url.indexOf("type="))
                .replace("type=", "");
        debugToast(url, type, sipTel);

        // Both call types are only logged here; no call is placed.
        if (type.equals("audio")) {
            Log.e(TAG, "makeSipCall: audio");
        } else if (type.equals("video")) {
            Log.e(TAG, "makeSipCall: video");
        }
    }

    private void makePhoneCall(String url)
    {
        Log.e(TAG, "makePhoneCall: url = " + url );
        final String tel = url.substring(url.lastIndexOf("tel=")).replace("tel=", "");
        debugToast(url, tel);
        // ACTION_CALL dials immediately and needs the CALL_PHONE runtime permission.
        Intent telIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + tel));
        telIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without the permission it only logs and returns. It does not request the permission and
        // does not fall back to the dialer.
        if (ActivityCompat.checkSelfPermission(mContext,
                Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "makePhoneCall:没有拨打电话的权限 " );
        } else {
            mContext.startActivity(telIntent);
        }
    }

    private void openCircle(String url)
    {
        Log.e(TAG, "openNewPage: url = " + url );
        // The id is everything after the last "circleId=".
        final String circleIdStr = url.substring(url.lastIndexOf("circleId=")).replace("circleId=", "");
        int circleId = 0;
        try {
            // A non-numeric id returns silently, so no Activity starts. The id is passed on as an
            // int extra.
            circleId = Integer.parseInt(circleIdStr);
        } catch (Exception ignore) {
            return;
        }

        Intent circleIntent = new Intent(mContext, CircleActivity.class);
        circleIntent.putExtra("circleId", circleId);
        circleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(circleIntent);
    }

    private void openLogin(String url)
    {
        Log.e(TAG, "openNewPage: url = " + url );
        final Intent intent = new Intent(mContext, LoginActivity.class);
        // Started without extra flags, on top of the current Activity's task.
        mContext.startActivity(intent);
    }

    private void isH5Shell(String url)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Passes the string "true", not a boolean, to the page's isH5Shell function.
                mWebView.loadUrl("javascript:isH5Shell(\"true\")");
                Log.e(TAG, "javascript:isH5Shell(\"true\")" );
            }
        });
    }

    private void openBrowser(String url)
    {
        Uri uri = Uri.parse(url.replace("velvirio://openBrowser?",""));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // ACTION_VIEW lets the system choose a handler. If no app can open the URI, startActivity
        // throws ActivityNotFoundException.
        mContext.startActivity(intent);
    }

    private void changeOrientation(String url)
    {
        Log.e(TAG, "openNewPage: url =velvirio://changeOrientation" );

        // Everything after "action=" is used. A URL without "action" gives "", which leads to the
        // toggle branch below.
        final String action = url.contains("action") ? url.substring(url.indexOf("action=")).replace("action=", "") : "";
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Read inside the posted Runnable, so it reflects the configuration when the
                // Runnable runs. An ORIENTATION_UNDEFINED value leaves the requested orientation
                // unchanged in the toggle branch.
                int currentOrientation = mContext.getResources().getConfiguration().orientation;

                if ("portrait".equals(action)) {
                    mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else if ("landscape".equals(action)) {
                    mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    // No matching request: toggle the current orientation
                    if (Configuration.ORIENTATION_PORTRAIT == currentOrientation) {
                        mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else if (Configuration.ORIENTATION_LANDSCAPE == currentOrientation) {
                        mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                }
            }
        });
    }

    private void openShare(String url)
    {
        Log.e(TAG, "openShare: url = " + url );
        // The id is passed as a String extra under CircleShareActivity.SHARE_ID, not parsed to an
        // int as in openCircle.
        final String circleId = url.substring(url.lastIndexOf("circleId=")).replace("circleId=", "");

        final Intent intent = new Intent(mContext, CircleShareActivity.class);
        intent.putExtra(CircleShareActivity.SHARE_ID, circleId);
        mContext.startActivity(intent);
    }

    private void openPostTypeSetting(String url)
    {
        Log.e(TAG, "openShare: url = " + url );
        final String circleId = url.substring(url.lastIndexOf("circleId=")).replace("circleId=", "");

        final Intent intent = new Intent(mContext, PostTypeSettingActivity.class);
        intent.putExtra("circleId", circleId);
        // Started for a result with request code WebUtils.OPEN_CIRCLE_POST_TYPE_SETTING, so the
        // outcome arrives in the hosting Activity's onActivityResult. The circleId extra here is a
        // String.
        mContext.startActivityForResult(intent, WebUtils.OPEN_CIRCLE_POST_TYPE_SETTING);
    }

    private void colorStatusBar(String url) {
        Log.e(TAG, "openShare: url = " + url);
        // The color is everything after the last "color=" and must be the final parameter.
        final String color = url.substring(url.lastIndexOf("color=")).replace("color=", "");

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // "transparent" switches to an immersive status bar. Any other text is passed
                // unchanged to StatusBarUtil.colorBar.
                if (color.equals("transparent")) {
                    StatusBarUtil.immersiveBar(mContext);
                } else {
                    StatusBarUtil.colorBar(mContext, color);
                }
            }
        });
    }
}
