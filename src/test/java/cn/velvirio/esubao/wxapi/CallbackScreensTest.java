/*
 * Feeds answers that carry no login code from the WeChat and DingTalk SDKs to the app's callback
 * screens while LoginActivity is open. For each answer it checks that the callback screen closes
 * and shows the right toast, and that no login follows. Host.weChatAnswers and the local
 * dingTalkAnswers both return the callback activity, and its isFinishing tells whether it closed
 * itself.
 */
package cn.velvirio.esubao.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;
import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.viewBiz.user.LoginActivity;

/**
 * J36: WeChat and DingTalk answer the app through WXEntryActivity and DDShareActivity while the login page waits.
 * Their login codes are run by the login tests (user/LoginTest); here the other answers.
 */
@RunWith(RobolectricTestRunner.class)
public class CallbackScreensTest {

    /**
     * Sets the error code on the DingTalk response, delivers it, and reports whether the receiving
     * screen began finishing.
     */
    private static boolean dingTalkAnswers(com.android.dingtalk.share.ddsharemodule.message.BaseResp resp, int code) {
        resp.mErrCode = code;
        return Host.dingTalkAnswers(resp).isFinishing();
    }

    @After
    public void endProcess() {
        Host.endProcess();
    }

    @Test
    public void answersOtherThanACodeCloseTheScreenAndLogNoOneIn() throws Exception {
        BackendServer server = Host.startBackend();
        LoginActivity login = Host.launch(new Intent(Host.app(), LoginActivity.class));
        // An auth denial toasts 发送被拒绝; a user cancel closes the screen silently, so no toast is
        // expected.
        String[] expected = {"发送被拒绝", null};
        int[] codes = {BaseResp.ErrCode.ERR_AUTH_DENIED, BaseResp.ErrCode.ERR_USER_CANCEL};
        for (int i = 0; i < codes.length; i++) {
            // Cleared each round so that the previous answer's toast cannot pass for this one.
            ShadowToast.reset();
            SendAuth.Resp resp = new SendAuth.Resp();
            resp.errCode = codes[i];
            assertTrue(Host.weChatAnswers(resp).isFinishing());
            assertEquals(expected[i], Host.toast());
        }
        // Each code gives one text for a login response and another for a share response; -4 and
        // -3 both read 分享失败 for a share.
        int[] ddCodes = {-2, -4, -3};
        String[] auth = {"授权取消", "授权被拒绝", "授权失败"};
        String[] share = {"分享取消", "分享失败", "分享失败"};
        for (int i = 0; i < ddCodes.length; i++) {
            assertTrue(dingTalkAnswers(new com.android.dingtalk.share.ddsharemodule.message.SendAuth.Resp(), ddCodes[i]));
            assertEquals(auth[i], Host.toast());
            assertTrue(dingTalkAnswers(new SendMessageToDD.Resp(), ddCodes[i]));
            assertEquals(share[i], Host.toast());
        }
        // Code 0 on a share response gives the success toast and still closes the screen.
        assertTrue(dingTalkAnswers(new SendMessageToDD.Resp(), 0));
        assertEquals("分享成功", Host.toast());

        // After a second, neither the token exchange nor the app's DingTalk login has been
        // requested, nobody is logged in, and the login page is still open.
        Host.idleFor(1000);
        assertNull(server.lastRequest("/sns/oauth2/access_token"));
        assertNull(server.lastRequest("/api/login/dingLogin"));
        assertFalse(DataModel.isLogged());
        assertFalse(login.isFinishing());
    }
}
