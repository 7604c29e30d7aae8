/*
 * Covers the ways into an account from a logged-out start: a phone number with an SMS code, WeChat
 * and DingTalk authorisation, and binding a phone afterwards when the account has none. openLogin
 * starts the app with no token and opens the login screen from the 我的 tab. smsScreen carries the
 * phone flow on to the code screen. sentTo and weChatAnswers read the request the app sent to the
 * other app and feed back its answer. Each test ends by checking the 我的 tab of the main screen
 * together with the requests the backend server logged.
 */
package cn.velvirio.esubao.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import com.android.dingtalk.share.ddsharemodule.ShareConstant;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;

import org.junit.Test;

import java.time.Duration;
import java.util.Arrays;

import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;
import cn.velvirio.esubao.viewBiz.user.BindTelActivity;
import cn.velvirio.esubao.viewBiz.user.LoginActivity;
import cn.velvirio.esubao.viewBiz.user.LoginTelActivity;
import cn.velvirio.esubao.viewBiz.user.MSMVerifyActivity;
import cn.velvirio.esubao.viewBiz.user.UnbindTelActivity;
import cn.velvirio.esubao.viewBiz.user.UserBindingActivity;

/** J20–J23: logging in by phone, WeChat and DingTalk, and binding a phone after a third-party login. */
public class LoginTest extends UserTestBase {
    /**
     * openLogin sets this field. The WeChat test reads its 我的 tab after the login screen closes,
     * because no new main screen opens on that path.
     */
    private MainActivity main;

    /** Logged out on 我的, taps 登录 / 注册. */
    private LoginActivity openLogin() {
        // A null token starts the app logged out, so 我的 shows the login entry.
        main = Host.startApp(null);
        Host.click(meTab(main).findViewById(R.id.tv_login));
        return Host.follow(LoginActivity.class, WAIT);
    }

    /** Phone login up to the SMS code screen: a number the check refuses, then 林间清风's. */
    private MSMVerifyActivity smsScreen() {
        Host.click(openLogin(), R.id.btn_tel_login);
        LoginTelActivity tel = Host.follow(LoginTelActivity.class, WAIT);
        // The first number keeps the send button disabled, so the check runs before any request is
        // made; the number typed next passes the check.
        Host.type(tel, R.id.et_tel, "12900139002");
        assertFalse(tel.findViewById(R.id.btn_bind).isEnabled());
        Host.type(tel, R.id.et_tel, "13900139002");
        Host.click(tel, R.id.btn_bind);
        return Host.follow(MSMVerifyActivity.class, WAIT);
    }

    /** Back on 我的 of the main screen the app opened, which shows the account now logged in. */
    private View meAfterLogin() {
        return meTab(Host.follow(MainActivity.class, WAIT));
    }

    /** What the app sent to the other app: the activity it asked for there (by package or by address). */
    private static Intent sentTo(String app) {
        // Matches an intent whose data string equals the argument, or one whose component lies in
        // that package. && binds tighter than ||, so a null component only fails the second test.
        return Host.started(i -> app.equals(i.getDataString())
                || i.getComponent() != null && app.equals(i.getComponent().getPackageName()), WAIT);
    }

    /** WeChat answers the app's login request with the code. */
    private static void weChatAnswers(String code) {
        Intent request = sentTo("com.tencent.mm");
        // The request must ask for the snsapi_userinfo scope, and the answer copies the request's
        // state back.
        assertEquals("snsapi_userinfo", request.getStringExtra("_wxapi_sendauth_req_scope"));
        com.tencent.mm.opensdk.modelmsg.SendAuth.Resp resp = new com.tencent.mm.opensdk.modelmsg.SendAuth.Resp();
        resp.code = code;
        resp.state = request.getStringExtra("_wxapi_sendauth_req_state");
        // The WeChat callback screen finishes once it has passed the response on.
        assertTrue(Host.weChatAnswers(resp).isFinishing());
    }

    @Test
    public void phoneLoginWithSmsCode() throws Exception {
        MSMVerifyActivity sms = smsScreen();
        // The number is masked as 139****9002, and the resend control starts its countdown at 60
        // seconds.
        assertEquals("已发送至139****9002", Host.text(sms, R.id.tv_msm_state));
        assertEquals("60秒后重新获取", Host.text(sms, R.id.tv_msm_request));
        Host.screenshot(sms, "J20_sms_code");
        // Typing the code the server issued is enough to log in; no submit tap follows.
        Host.type(sms, R.id.et_msm_input, server.lastSmsCode("13900139002"));

        assertTrue(Host.texts(meAfterLogin()).contains("林间清风"));
        assertEquals(DataModel.getToken(), Host.prefs().getString("TOKEN", ""));
        assertEquals("13900139002", server.lastRequest("/api/login/phoneLogin").param("telephone"));

        // opened without an action, the screen still shows the number
        MSMVerifyActivity bare = Host.launch(new Intent(Host.app(), MSMVerifyActivity.class).putExtra("telBindNum", "13900139002"));
        assertEquals("已发送至139****9002", Host.text(bare, R.id.tv_msm_state));
    }

    @Test
    public void smsCodeThatIsWrongOrExpiredAndANewOne() throws Exception {
        MSMVerifyActivity sms = smsScreen();
        String code = server.lastSmsCode("13900139002");
        // This picks a code certain to differ from the real one: 000001 if the real code is
        // 000000, otherwise 000000.
        Host.type(sms, R.id.et_msm_input, code.equals("000000") ? "000001" : "000000");
        Host.idleUntil(() -> sms.findViewById(R.id.tv_code_err).getVisibility() == View.VISIBLE, WAIT);
        assertEquals("验证码错误", Host.text(sms, R.id.tv_code_err));
        // After a wrong code the field is cleared, so the next code is typed into an empty field.
        assertEquals("", Host.text(sms, R.id.et_msm_input));

        // Moving the server clock six minutes on makes the real code expire, so the error mentions
        // expiry and no login happens.
        server.advanceClock(Duration.ofMinutes(6));
        Host.type(sms, R.id.et_msm_input, code);
        Host.idleUntil(() -> Host.text(sms, R.id.tv_code_err).contains("过期"), WAIT);
        assertFalse(DataModel.isLogged());

        // a new code once the countdown has run out
        assertFalse(sms.findViewById(R.id.tv_msm_request).isEnabled());
        // The resend control is disabled during the countdown. Idling 61 seconds runs the
        // countdown out, so the tap sends a second SMS, seen as a second entry in the server's
        // log.
        Host.idleFor(61000);
        Host.click(sms, R.id.tv_msm_request);
        Host.idleUntil(() -> server.smsLog().size() == 2, WAIT);
        Host.type(sms, R.id.et_msm_input, server.lastSmsCode("13900139002"));
        assertTrue(Host.texts(meAfterLogin()).contains("林间清风"));
    }

    @Test
    public void weChatLogin() throws Exception {
        Host.installWeChat();
        Host.click(openLogin(), R.id.btn_wechat_login);
        // The server issues a code tied to this union id. The token exchange, the user info call
        // and wxLogin below must each carry the value derived from it.
        String code = server.issueWeChatCode("oWxU0004");
        weChatAnswers(code);

        // the login screen closes; the main screen below heard of the login
        Host.idleUntil(DataModel::isLogged, WAIT);
        assertTrue(Host.texts(meTab(main)).containsAll(Arrays.asList("李晓雨", "浙江  宁波")));
        assertEquals(DataModel.getToken(), Host.prefs().getString("TOKEN", ""));
        assertEquals(code, server.lastRequest("/sns/oauth2/access_token").param("code"));
        assertEquals("oOpen0004", server.lastRequest("/sns/userinfo").param("openid"));
        assertEquals("oWxU0004", server.lastRequest("/api/login/wxLogin").param("unionid"));
    }

    @Test
    public void dingTalkLoginThenFirstPhoneBinding() throws Exception {
        Host.installDingTalk();
        Host.click(openLogin(), R.id.btn_dingtalk_login);
        SendAuth.Req request = new SendAuth.Req();
        // The DingTalk request is found by its scheme address, and its extras are read back into a
        // Req whose scope must be SNS login and whose state must be the app's package name.
        request.fromBundle(sentTo(ShareConstant.DD_SEND_AUTH_ACTIVITY_SCHEME).getExtras());
        assertEquals(SendAuth.Req.SNS_LOGIN, request.scope);
        assertEquals(Host.app().getPackageName(), request.state);
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.code = server.issueDingTalkCode("dtU0003");
        assertTrue(Host.dingTalkAnswers(resp).isFinishing());

        BindTelActivity bind = Host.follow(BindTelActivity.class, WAIT); // 王工 has no phone yet
        // The dingLogin request has to carry the code from the DingTalk answer.
        assertEquals(resp.code, server.lastRequest("/api/login/dingLogin").param("code"));
        Host.type(bind, R.id.et_tel, "13512340003");
        Host.click(bind, R.id.btn_bind);
        followSmsAndType("13512340003");

        View me = meAfterLogin();
        assertTrue(Host.texts(me).contains("王工"));
        // The bind request carries the new number and the token from the DingTalk login.
        assertEquals("13512340003", server.lastRequest("/api/data/account/telBindNew").param("telephone"));
        assertEquals(DataModel.getToken(), server.lastRequest("/api/data/account/telBindNew").param("token"));

        // the number just bound can be changed at once
        Host.tap(me, "账号与绑定");
        Host.click(Host.follow(UserBindingActivity.class, WAIT), R.id.ll_setting_tel);
        UnbindTelActivity unbind = Host.follow(UnbindTelActivity.class, WAIT);
        // The unbind screen stays open and shows the masked new number, so the just-bound phone is
        // already part of the user data.
        assertFalse(unbind.isFinishing());
        assertTrue(Host.text(unbind, R.id.tv_unbind_hint).contains("135****0003"));
    }

    @Test
    public void bindingATakenNumberMergesTheAccounts() throws Exception {
        Host.installWeChat();
        Host.click(openLogin(), R.id.btn_wechat_login);
        weChatAnswers(server.issueWeChatCode("oWxU0006"));

        BindTelActivity bind = Host.follow(BindTelActivity.class, WAIT);
        Host.type(bind, R.id.et_tel, "13600136005");
        Host.click(bind, R.id.btn_bind);
        MSMVerifyActivity sms = followSmsAndType("13600136005");
        // Binding a number another account already owns raises a confirm dialog. After confirming,
        // the app has sent existTelBind with the number, and the merged user's platform list
        // includes 1, the id the unbind test sends for WeChat.
        Host.tap(Host.dialog("确定"), "确定");

        assertTrue(Host.texts(meAfterLogin()).contains("陈默"));
        assertEquals("13600136005", server.lastRequest("/api/data/account/existTelBind").param("telephone"));
        assertTrue(DataModel.getUserInfo().getPlatformList().contains(1));
        // The SMS screen has closed after the merge.
        assertTrue(sms.isFinishing());
    }
}
