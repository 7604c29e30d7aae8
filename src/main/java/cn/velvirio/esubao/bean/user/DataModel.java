/*
 * A static, process-wide store for login state and app data: token, user and WeChat info, update
 * info, push client id, last location and a refresh flag. Nothing here is saved to disk, so every
 * value starts empty again in a new process. isLogged and getClientIdInt both depend on token. The
 * URL helpers read Const.Url.BASE on each call, so a changed base applies to every later call.
 */
package cn.velvirio.esubao.bean.user;

import android.text.TextUtils;

import cn.velvirio.esubao.bean.base.Const;

import com.amap.api.location.AMapLocation;

/**
 * 进程内的登录状态和应用数据
 */
public class DataModel {

    /**
     * Never null: setToken maps null to "", and isLogged treats "" as logged out.
     */
    private static String token = "";
    private static UserInfo userInfo;
    private static WeChatInfo chatInfo;
    private static VelvirioAppInfo appInfo;
    /** 个推 clientId */
    private static String clientId = "";
    private static AMapLocation location;
    /** 从 H5 页面返回时是否需要刷新 */
    private static boolean backRefresh;

    public static String getToken() {
        return token;
    }

    public static void setToken(String token) {
        DataModel.token = token == null ? "" : token;
    }

    public static boolean isLogged() {
        return !TextUtils.isEmpty(token);
    }

    public static UserInfo getUserInfo() {
        return userInfo;
    }

    public static void setUserInfo(UserInfo userInfo) {
        DataModel.userInfo = userInfo;
    }

    public static WeChatInfo getChatInfo() {
        return chatInfo;
    }

    public static void setChatInfo(WeChatInfo chatInfo) {
        DataModel.chatInfo = chatInfo;
    }

    public static VelvirioAppInfo getAppInfo() {
        return appInfo;
    }

    public static void setAppInfo(VelvirioAppInfo appInfo) {
        DataModel.appInfo = appInfo;
    }

    public static String getClientIdStr() {
        return clientId;
    }

    public static void setClientId(String clientId) {
        DataModel.clientId = clientId == null ? "" : clientId;
    }

    /**
     * 登录账号的 id，未登录时为 -1
     */
    public static int getClientIdInt() {
        // A token without userInfo also gives -1. Despite the shared prefix, this returns the
        // account id, while getClientIdStr returns the push client id.
        if (!isLogged() || userInfo == null) {
            return -1;
        }
        return userInfo.getId();
    }

    /**
     * 退出登录：清除 token、用户信息和微信信息
     */
    public static void clearData() {
        // appInfo, clientId, location and backRefresh are left as they are.
        token = "";
        userInfo = null;
        chatInfo = null;
    }

    /**
     * 接口根地址，以 "/" 结尾，随 Const.Url.BASE 变化
     */
    public static String getUrlApi() {
        // With BASE equal to X, this gives X + "/api/", so a BASE that already ends in "/"
        // produces a double slash.
        return Const.Url.BASE + "/api/";
    }

    public static AMapLocation getLocation() {
        return location;
    }

    public static void setLocation(AMapLocation location) {
        DataModel.location = location;
    }

    public static boolean isBackRefresh() {
        return backRefresh;
    }

    public static void setBackRefresh(boolean backRefresh) {
        DataModel.backRefresh = backRefresh;
    }

    /**
     * 应急圈 H5 页面
     */
    public static String getUrlBaoBao() {
        return Const.Url.BASE + "/circle";
    }

    /**
     * 直播列表 H5 页面
     */
    public static String getUrlVideoList() {
        return Const.Url.BASE + "/video-list";
    }
}
