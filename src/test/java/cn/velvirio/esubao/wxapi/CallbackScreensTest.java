package cn.velvirio.esubao.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zhy.http.okhttp.OkHttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.ddshare.DDShareActivity;
import cn.velvirio.esubao.viewBiz.user.BindTelActivity;
import cn.velvirio.esubao.viewBiz.user.LoginActivity;

/** J36: WeChat and DingTalk answer the app through WXEntryActivity and DDShareActivity while the login page waits. */
@RunWith(RobolectricTestRunner.class)
public class CallbackScreensTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend();
        OkHttpUtils.redirectHost("api.weixin.qq.com", server.baseUrl());
        Host.launch(new Intent(Host.app(), LoginActivity.class));
    }

    @After
    public void tearDown() {
        OkHttpUtils.redirectHost("api.weixin.qq.com", null);
        server.stop();
    }

    /** WeChat hands its answer to the app through its SDK channel. */
    private WXEntryActivity weChatAnswers(BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = Host.app().getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(Host.app(), args);
        return Host.follow(WXEntryActivity.class, 5000);
    }

    private DDShareActivity dingTalkAnswers(com.android.dingtalk.share.ddsharemodule.message.BaseResp resp, int code) {
        resp.mErrCode = code;
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return Host.launch(new Intent(Host.app(), DDShareActivity.class).putExtras(bundle)
                .putExtra("android.intent.ding.EXTRA_MESSAGE_APP_PACKAGE_NAME", "com.alibaba.android.rimet"));
    }

    @Test
    public void weChatLoginCodeLogsIn() {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = BaseResp.ErrCode.ERR_OK;
        resp.code = server.issueWeChatCode("oWxU0002");
        WXEntryActivity entry = weChatAnswers(resp);
        Host.idleUntil(() -> server.lastRequest("/api/login/wxLogin") != null, 10000);
        assertEquals(resp.code, server.lastRequest("/sns/oauth2/access_token").param("code"));
        assertEquals("oWxU0002", server.lastRequest("/api/login/wxLogin").param("unionid"));
        assertTrue(entry.isFinishing());
        Host.idleUntil(() -> !Host.app().getSharedPreferences(Host.app().getPackageName(), Context.MODE_PRIVATE)
                .getString("TOKEN", "").isEmpty(), 5000);
    }

    @Test
    public void dingTalkLoginCodeLogsIn() {
        com.android.dingtalk.share.ddsharemodule.message.SendAuth.Resp resp =
                new com.android.dingtalk.share.ddsharemodule.message.SendAuth.Resp();
        resp.code = server.issueDingTalkCode("dtU0003");
        DDShareActivity entry = dingTalkAnswers(resp, 0);
        assertTrue(entry.isFinishing());
        Host.follow(BindTelActivity.class, 10000);   // 王工 has no phone yet
        assertEquals(resp.code, server.lastRequest("/api/login/dingLogin").param("code"));
    }

    @Test
    public void otherAnswersCloseTheScreen() {
        String[] expected = {"发送被拒绝", null};
        int[] codes = {BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL};
        for (int i = 0; i < codes.length; i++) {
            ShadowToast.reset();
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = codes[i];
            assertTrue(weChatAnswers(resp).isFinishing());
            assertEquals(expected[i], ShadowToast.getTextOfLatestToast());
        }
        int[] ddCodes = {-2, -4, -3};
        String[] auth = {"授权取消", "授权被拒绝", "授权失败"};
        String[] share = {"分享取消", "分享失败", "分享失败"};
        for (int i = 0; i < ddCodes.length; i++) {
            assertTrue(dingTalkAnswers(new com.android.dingtalk.share.ddsharemodule.message.SendAuth.Resp(),
                    ddCodes[i]).isFinishing());
            assertEquals(auth[i], ShadowToast.getTextOfLatestToast());
            assertTrue(dingTalkAnswers(new SendMessageToDD.Resp(), ddCodes[i]).isFinishing());
            assertEquals(share[i], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(dingTalkAnswers(new SendMessageToDD.Resp(), 0).isFinishing());
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
    }
}
