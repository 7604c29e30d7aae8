package cn.velvirio.esubao.user;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import backend.BackendServer;
import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;
import cn.velvirio.esubao.viewBiz.user.MSMVerifyActivity;

/** Shared setup of the user-area tests: the backend stand-in, the 我的 tab and its entries, the SMS code screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class UserTestBase {
    static final long WAIT = 10000;

    BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = Host.startBackend();
    }

    @After
    public void endProcess() {
        Host.endProcess();
    }

    /** Selects the 我的 tab and returns its page. */
    static View meTab(MainActivity main) {
        Host.tab(main, "我的");
        return main.findViewById(R.id.ll_head_login).getRootView();
    }

    /** Logged in as the account, taps the row of 我的 with this label. */
    <T extends Activity> T openFromMe(int accountId, String row, Class<T> screen) {
        Host.tap(meTab(Host.startApp(server.issueToken(accountId))), row);
        return Host.follow(screen, WAIT);
    }

    /** Opens the SMS screen the app asked for and types the code the gateway sent to the number. */
    MSMVerifyActivity followSmsAndType(String phone) {
        MSMVerifyActivity sms = Host.follow(MSMVerifyActivity.class, WAIT);
        Host.type(sms, R.id.et_msm_input, server.lastSmsCode(phone));
        return sms;
    }
}
