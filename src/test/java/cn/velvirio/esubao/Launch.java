package cn.velvirio.esubao;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import backend.BackendServer;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;
import cn.velvirio.esubao.viewBiz.user.LoginActivity;
import cn.velvirio.esubao.viewBiz.user.LoginTelActivity;
import cn.velvirio.esubao.viewBiz.user.MSMVerifyActivity;

/**
 * Runs the app as a device would, with Robolectric as the host: the backend stand-in, the launcher
 * activity, the first-run dialog answered "agree", each tab of the main screen printed and saved
 * under target/screenshots, then a phone login with the code the SMS gateway sent, and the tabs again. Started by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {
    @Test
    public void run() throws Exception {
        BackendServer server = Host.startBackend();
        System.out.println("backend stand-in: " + server.baseUrl());
        // the user allows what the app asks for
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        System.out.println("started: " + Host.tapIcon().getLocalClassName());

        Dialog dialog = ShadowDialog.getLatestDialog();
        System.out.println("first-run dialog: " + Host.texts(dialog.getWindow().getDecorView()));
        Host.tap(dialog, Host.app().getString(R.string.info_agree));

        MainActivity main = Host.follow(MainActivity.class, 10_000);
        Host.runStartedServices(); // the device starts the services the app asked for (the push service)
        showTabs(main, "tab");

        // the user logs in with a phone number and the code the SMS gateway sent
        String phone = "13800138001";
        Host.click(main, R.id.tv_login);
        Host.click(Host.follow(LoginActivity.class, 10_000), R.id.btn_tel_login);
        LoginTelActivity tel = Host.follow(LoginTelActivity.class, 10_000);
        Host.type(tel, R.id.et_tel, phone);
        Host.click(tel, R.id.btn_bind);
        MSMVerifyActivity sms = Host.follow(MSMVerifyActivity.class, 10_000);
        System.out.println("logging in: " + Host.texts(sms.getWindow().getDecorView()));
        Host.type(sms, R.id.et_msm_input, server.lastSmsCode(phone));
        MainActivity loggedIn = Host.follow(MainActivity.class, 10_000);
        System.out.println("phone login sent clientId: "
                + server.lastRequest("/api/login/phoneLogin").param("clientId"));
        showTabs(loggedIn, "login-tab");
        server.stop();
    }

    private static void showTabs(MainActivity main, String name) throws Exception {
        Host.idleFor(3_000);
        TabLayout tabs = main.findViewById(R.id.tab_main);
        System.out.println("shown: " + main.getLocalClassName() + ", " + tabs.getTabCount() + " tabs");
        List<Fragment> pages = main.getSupportFragmentManager().getFragments();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            TabLayout.Tab tab = tabs.getTabAt(i);
            tab.select();
            Host.idleFor(2_000);
            String title = ((TextView) tab.getCustomView().findViewById(R.id.textview)).getText().toString();
            int page = main.getViewPager().getCurrentItem();
            View view = page < pages.size() ? pages.get(page).getView() : null;
            List<String> texts = view == null ? List.of() : Host.texts(view);
            System.out.println("tab " + title + ": " + texts.subList(0, Math.min(24, texts.size())));
            System.out.println("  screenshot " + Host.screenshot(main, name + i));
        }
    }
}
