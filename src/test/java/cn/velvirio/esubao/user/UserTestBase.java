package cn.velvirio.esubao.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.dingtalk.share.ddsharemodule.ShareConstant;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.BackendServer;
import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.ddshare.DDShareActivity;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;
import cn.velvirio.esubao.viewBiz.mian.StartActivity;
import cn.velvirio.esubao.viewBiz.user.MSMVerifyActivity;
import cn.velvirio.esubao.wxapi.WXEntryActivity;

/**
 * Shared setup of the user-area tests: the backend stand-in, the app started from its launcher
 * screen, and the parts the WeChat and DingTalk apps play on a phone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class UserTestBase {
    static final long WAIT = 10000;
    static final String WECHAT = "com.tencent.mm";

    BackendServer server;
    Context app;

    @Before
    public void startServer() throws Exception {
        app = Host.app();
        server = Host.startBackend();
        // a new process (the app's statics outlive a test here): logged out, API on the stand-in
        DataModel.clearData();
        Const.Url.BASE = server.baseUrl();
        RetrofitWrapper.getInstance(app, true);
        // the WeChat web API is answered by the stand-in too
        OkHttpUtils.redirectHost("api.weixin.qq.com", server.baseUrl());
        prefs().edit().putBoolean(Const.ISFIRST, false).commit();
    }

    @After
    public void stopServer() {
        server.stop();
        DataModel.clearData();
        OkHttpUtils.redirectHost("api.weixin.qq.com", null);
    }

    SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /** Starts the app from its launcher screen, logged in with a saved token when accountId > 0. */
    MainActivity start(int accountId) {
        if (accountId > 0) {
            prefs().edit().putString("TOKEN", server.issueToken(accountId)).commit();
        }
        Host.launch(new Intent(app, StartActivity.class));
        return Host.follow(MainActivity.class, WAIT);
    }

    /** Selects the 我的 tab and returns its page once it shows the current login state. */
    View meTab(MainActivity main) {
        TabLayout tabs = main.findViewById(R.id.tab_main);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            if ("我的".contentEquals(tabs.getTabAt(i).getText())) {
                tabs.getTabAt(i).select();
            }
        }
        Host.idleFor(100);
        return main.findViewById(R.id.ll_head_login).getRootView();
    }

    static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    static void click(View view) {
        assertNotNull(view);
        view.performClick();
        Host.idleFor(100);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        Host.idleFor(10);
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps the view showing exactly this text under root, or the row holding it (a dialog button, a row). */
    static void clickText(View root, String label) {
        View found = find(root, label);
        assertNotNull("no view showing " + label, found);
        while (!found.hasOnClickListeners() && found.getParent() instanceof View) {
            found = (View) found.getParent();
        }
        click(found);
    }

    private static View find(View view, String label) {
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for a dialog showing this text and returns its window's view. */
    static View dialogShowing(String label) {
        Host.idleUntil(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.isShowing() && find(dialog.getWindow().getDecorView(), label) != null;
        }, WAIT);
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** Opens the SMS screen the app asked for and types the code the gateway sent to the number. */
    MSMVerifyActivity followSmsAndType(String phone) {
        MSMVerifyActivity sms = Host.follow(MSMVerifyActivity.class, WAIT);
        type(sms, R.id.et_msm_input, server.lastSmsCode(phone));
        return sms;
    }

    /** A WeChat app on the phone, signed with the certificate the SDK checks (read from the SDK itself). */
    static void installWeChat() throws Exception {
        byte[] sdk = IWXAPI.class.getResourceAsStream("WXApiImplComm.class").readAllBytes();
        Matcher cert = Pattern.compile("308202eb[0-9a-f]+").matcher(new String(sdk, StandardCharsets.ISO_8859_1));
        cert.find();
        PackageInfo wx = new PackageInfo();
        wx.packageName = WECHAT;
        wx.signatures = new Signature[]{new Signature(cert.group())};
        wx.applicationInfo = new ApplicationInfo();
        wx.applicationInfo.packageName = WECHAT;
        wx.applicationInfo.metaData = new Bundle();
        wx.applicationInfo.metaData.putInt("com.tencent.mm.BuildInfo.OPEN_SDK_VERSION", 0x28000000);
        shadowOf(Host.app().getPackageManager()).installPackage(wx);
    }

    /** The WeChat app answers the SDK's login request (code, or null for a denial), as it sends it. */
    static WXEntryActivity weChatAnswers(String code) {
        Intent request = Host.nextStarted();
        while (request != null && !WECHAT.equals(request.getComponent().getPackageName())) {
            request = Host.nextStarted();
        }
        assertNotNull("no request to WeChat", request);
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = code != null ? SendAuth.Resp.ErrCode.ERR_OK : SendAuth.Resp.ErrCode.ERR_AUTH_DENIED;
        resp.code = code;
        resp.state = request.getStringExtra("_wxapi_sendauth_req_state");
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = Host.app().getPackageName();
        args.content = request.getStringExtra("_mmessage_content").replace("sendreq", "sendresp");
        args.bundle = bundle;
        MMessageActV2.send(new ContextWrapper(Host.app()) {
            @Override
            public String getPackageName() {
                return WECHAT;
            }
        }, args);
        return Host.follow(WXEntryActivity.class, WAIT);
    }

    /** The DingTalk app hands its answer (an auth code, or null for a denial) to the callback screen. */
    static DDShareActivity dingTalkAnswers(String code) {
        com.android.dingtalk.share.ddsharemodule.message.SendAuth.Resp resp =
                new com.android.dingtalk.share.ddsharemodule.message.SendAuth.Resp();
        resp.mErrCode = code != null ? BaseResp.ErrCode.ERR_OK : BaseResp.ErrCode.ERR_AUTH_DENIED;
        resp.code = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        Intent answer = new Intent(Host.app(), DDShareActivity.class).putExtras(bundle)
                .putExtra(ShareConstant.EXTRA_MESSAGE_APP_PACKAGE_NAME, ShareConstant.DD_APP_PACKAGE);
        return Host.launch(answer);
    }
}
