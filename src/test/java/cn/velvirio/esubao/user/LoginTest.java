package cn.velvirio.esubao.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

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

/** J20–J23: logging in by phone, WeChat and DingTalk, and binding a phone after a third-party login. */
public class LoginTest extends UserTestBase {
    private MainActivity main;

    /** Logged out on 我的, taps 登录 / 注册. */
    private LoginActivity openLogin() {
        main = start(0);
        meTab(main);
        click(main, R.id.tv_login);
        return Host.follow(LoginActivity.class, WAIT);
    }

    /** Back on 我的 of the main screen the app opened, which shows the account now logged in. */
    private View meAfterLogin() {
        return meTab(Host.follow(MainActivity.class, WAIT));
    }

    @Test
    public void phoneLoginWithSmsCode() throws Exception {
        LoginActivity login = openLogin();
        click(login, R.id.btn_tel_login);
        LoginTelActivity tel = Host.follow(LoginTelActivity.class, WAIT);
        type(tel, R.id.et_tel, "13900139002");
        click(tel, R.id.btn_bind);

        MSMVerifyActivity sms = Host.follow(MSMVerifyActivity.class, WAIT);
        assertEquals("已发送至139****9002", text(sms, R.id.tv_msm_state));
        assertEquals("60秒后重新获取", text(sms, R.id.tv_msm_request));
        Host.screenshot(sms, "J20_sms_code");
        type(sms, R.id.et_msm_input, server.lastSmsCode("13900139002"));

        View me = meAfterLogin();
        assertTrue(Host.texts(me).contains("林间清风"));
        assertEquals(DataModel.getToken(), prefs().getString("TOKEN", ""));
        assertEquals("13900139002", server.lastRequest("/api/login/phoneLogin").param("telephone"));
    }

    @Test
    public void smsCodeThatIsWrongExpiredOrForAnInvalidNumber() throws Exception {
        LoginActivity login = openLogin();
        click(login, R.id.btn_tel_login);
        LoginTelActivity tel = Host.follow(LoginTelActivity.class, WAIT);
        type(tel, R.id.et_tel, "12900139002");
        assertFalse(tel.findViewById(R.id.btn_bind).isEnabled());
        type(tel, R.id.et_tel, "13900139002");
        click(tel, R.id.btn_bind);

        MSMVerifyActivity sms = Host.follow(MSMVerifyActivity.class, WAIT);
        String code = server.lastSmsCode("13900139002");
        type(sms, R.id.et_msm_input, code.equals("000000") ? "000001" : "000000");
        Host.idleUntil(() -> sms.findViewById(R.id.tv_code_err).getVisibility() == View.VISIBLE, WAIT);
        assertEquals("验证码错误", text(sms, R.id.tv_code_err));
        assertEquals("", text(sms, R.id.et_msm_input));

        server.advanceClock(Duration.ofMinutes(6));
        type(sms, R.id.et_msm_input, code);
        Host.idleUntil(() -> text(sms, R.id.tv_code_err).contains("过期"), WAIT);
        assertFalse(DataModel.isLogged());

        // a new code once the countdown has run out
        assertFalse(sms.findViewById(R.id.tv_msm_request).isEnabled());
        Host.idleFor(61000);
        click(sms, R.id.tv_msm_request);
        Host.idleUntil(() -> server.smsLog().size() == 2, WAIT);
        type(sms, R.id.et_msm_input, server.lastSmsCode("13900139002"));
        assertTrue(Host.texts(meAfterLogin()).contains("林间清风"));
    }

    @Test
    public void weChatLogin() throws Exception {
        installWeChat();
        LoginActivity login = openLogin();
        click(login, R.id.btn_wechat_login);
        String code = server.issueWeChatCode("oWxU0004");
        weChatAnswers(code);

        // the login screen closes; the main screen below heard of the login
        Host.idleUntil(DataModel::isLogged, WAIT);
        View me = meTab(main);
        assertTrue(Host.texts(me).containsAll(Arrays.asList("李晓雨", "浙江  宁波")));
        assertEquals(code, server.lastRequest("/sns/oauth2/access_token").param("code"));
        assertEquals("oOpen0004", server.lastRequest("/sns/userinfo").param("openid"));
        assertEquals("oWxU0004", server.lastRequest("/api/login/wxLogin").param("unionid"));
    }

    @Test
    public void dingTalkLoginThenFirstPhoneBinding() throws Exception {
        LoginActivity login = openLogin();
        click(login, R.id.btn_dingtalk_login);
        // no genuine DingTalk here (its SDK checks the app's signing certificate)
        assertEquals("请先安装钉钉", toast());
        dingTalkAnswers(server.issueDingTalkCode("dtU0003"));

        BindTelActivity bind = Host.follow(BindTelActivity.class, WAIT);
        type(bind, R.id.et_tel, "13512340003");
        click(bind, R.id.btn_bind);
        followSmsAndType("13512340003");

        assertTrue(Host.texts(meAfterLogin()).contains("王工"));
        assertEquals("13512340003", server.lastRequest("/api/data/account/telBindNew").param("telephone"));
        assertEquals(DataModel.getToken(), server.lastRequest("/api/data/account/telBindNew").param("token"));
    }

    @Test
    public void bindingATakenNumberMergesTheAccounts() throws Exception {
        installWeChat();
        LoginActivity login = openLogin();
        click(login, R.id.btn_wechat_login);
        weChatAnswers(server.issueWeChatCode("oWxU0006"));

        BindTelActivity bind = Host.follow(BindTelActivity.class, WAIT);
        type(bind, R.id.et_tel, "13600136005");
        click(bind, R.id.btn_bind);
        MSMVerifyActivity sms = followSmsAndType("13600136005");
        clickText(dialogShowing("确定"), "确定");

        assertTrue(Host.texts(meAfterLogin()).contains("陈默"));
        assertEquals("13600136005", server.lastRequest("/api/data/account/existTelBind").param("telephone"));
        assertTrue(DataModel.getUserInfo().getPlatformList().contains(1));
        assertTrue(sms.isFinishing());
    }

    @Test
    public void deniedAuthorisation() throws Exception {
        installWeChat();
        LoginActivity login = openLogin();
        click(login, R.id.btn_wechat_login);
        assertTrue(weChatAnswers(null).isFinishing());
        assertEquals("发送被拒绝", toast());

        assertTrue(dingTalkAnswers(null).isFinishing());
        assertEquals("授权被拒绝", toast());
        Host.idleFor(1000);
        assertNull(server.lastRequest("/sns/oauth2/access_token"));
        assertNull(server.lastRequest("/api/login/dingLogin"));
        assertFalse(DataModel.isLogged());
        assertFalse(login.isFinishing());
    }
}
