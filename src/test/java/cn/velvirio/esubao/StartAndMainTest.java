package cn.velvirio.esubao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import backend.BackendServer;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;
import cn.velvirio.esubao.viewBiz.mian.StartActivity;
import velvirio.cn.sc_base.SCFileUtils;
import velvirio.cn.sc_base.exception.CrashHandler;

/** J1 start, J2 the main tabs, J3 the location for the news. */
@RunWith(RobolectricTestRunner.class)
public class StartAndMainTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before any screen starts, so every activity launched in the test talks to this
        // server rather than an earlier test's.
        server = Host.startBackend();
    }

    @After
    public void endProcess() {
        // Stops the servers and waits for calls still out, so their answers reach this test's main
        // looper and not the next test's setup.
        Host.endProcess();
    }

    @Test
    public void firstRunAsksForConsentAndAgreeingContinues() {
        Host.tapIcon();
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView content = (TextView) Host.findByText(dialog.getWindow().getDecorView(),
                Host.app().getString(R.string.info_content));
        // The consent text holds two links; their order is not assumed, which is why the opened
        // pages are compared as a set.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(content);
        links[1].onClick(content);
        assertEquals(java.util.Set.of(server.baseUrl() + "/user_agreement?nativeHeader=true",
                server.baseUrl() + "/privacy_protection?nativeHeader=true"), java.util.Set.of(
                Host.pageOpened(), Host.pageOpened()));

        Host.tap(dialog, Host.app().getString(R.string.info_agree));
        // Agreeing stores false; refusing (below) leaves the key unset or true, which the default
        // true in getBoolean accepts.
        assertFalse(Host.prefs().getBoolean(Const.ISFIRST, true));
        assertNotNull(Host.follow(MainActivity.class, 5_000));
    }

    @Test
    public void refusingConsentClosesTheApp() {
        StartActivity start = Host.tapIcon();
        Host.tap(ShadowDialog.getLatestDialog(), Host.app().getString(R.string.info_refuse));
        assertTrue(start.isFinishing());
        assertTrue(Host.prefs().getBoolean(Const.ISFIRST, true));
        // A second of app time gives any delayed start a chance to be queued; a null next start
        // then means no screen followed the refusal.
        Host.idleFor(1_000);
        assertNull(Host.nextStarted());
    }

    @Test
    public void savedTokenIsRestoredAndRejectedOneCleared() {
        String token = server.issueToken(1);
        Host.startApp(token);
        assertEquals(token, server.lastRequest("/api/login/tokenLogin").params.get("token"));
        assertEquals("应急小张", DataModel.getUserInfo().getNickname());

        // Cleared between the two starts so that the null user info at the end comes only from the
        // rejected token.
        DataModel.clearData();
        Host.startApp("expired-token");
        assertNotNull(Host.toast());
        // The rejected token is overwritten with an empty string, not removed, since the default
        // passed here is null.
        assertEquals("", Host.prefs().getString("TOKEN", null));
        assertNull(DataModel.getUserInfo());
    }

    private static List<String> tabNames(MainActivity main) {
        return Host.titles(main.findViewById(R.id.tab_main));
    }

    @Test
    public void tabsFollowTheUserAndSwitchPages() {
        MainActivity main = Host.startApp(null);
        assertEquals(List.of("首页", "应急圈", "我的"), tabNames(main));
        TabLayout tabs = main.findViewById(R.id.tab_main);
        // Logged out there are three tabs but 我的 shows page 3, so tab and page indices differ.
        tabs.getTabAt(2).select();
        assertEquals(3, main.getViewPager().getCurrentItem());
        TextView selected = tabs.getTabAt(2).getCustomView().findViewById(R.id.textview);
        assertEquals(main.getColor(R.color.colorAccent), selected.getCurrentTextColor());
        TextView unselected = tabs.getTabAt(0).getCustomView().findViewById(R.id.textview);
        assertEquals(main.getColor(R.color.colorTextUnselect), unselected.getCurrentTextColor());

        // a user with priority video gets the 直播 tab; the "login" event rebuilds open screens' tabs
        MainActivity loggedIn = Host.startApp(server.issueToken(1));
        assertEquals(List.of("首页", "应急圈", "直播", "我的"), tabNames(loggedIn));
        // After the login event this screen gains 直播 and stays on page 3, which is now tab 3.
        RxEvent.getInstance().postEvent("login", new Event(Event.Type.ACCOUNT_CHANGE));
        assertEquals(List.of("首页", "应急圈", "直播", "我的"), tabNames(main));
        assertEquals(3, main.getViewPager().getCurrentItem()); // still on 我的, shown selected
        selected = tabs.getTabAt(3).getCustomView().findViewById(R.id.textview);
        assertEquals(main.getColor(R.color.colorAccent), selected.getCurrentTextColor());
        // With four tabs, tab 2 (直播) shows page 2, so the indices match again.
        tabs.getTabAt(2).select();
        assertEquals(2, main.getViewPager().getCurrentItem());
    }

    private long videoLists() {
        // Each load of a 直播 tab adds one request to this path.
        return server.requests().stream().filter(r -> r.path.equals("/api/data/video/list")).count();
    }

    /** A main screen the system has ended hears no more events: a later login reloads no list of it. */
    @Test
    public void endedMainScreenHearsNoMoreEvents() {
        // Preferences set by hand instead of startApp, so the MainActivity is built here and its
        // controller kept for the destroy below.
        Host.prefs().edit().putBoolean(Const.ISFIRST, false).putString("TOKEN", server.issueToken(1)).commit();
        Host.tapIcon();
        ActivityController<MainActivity> ended = Robolectric.buildActivity(MainActivity.class,
                Host.started(MainActivity.class, 10_000)).setup();
        // Waits out the first loads, because a screen ended before its circle tab loaded would
        // still hear them.
        Host.idleUntil(() -> videoLists() == 1 && Host.circleTabLoaded(ended.get()), 5_000);
        // Once destroyed, the refresh event must not load a list; only the new screen's 直播 tab
        // adds one, so the count is exactly 2.
        ended.pause().stop().destroy();
        RxEvent.getInstance().postEvent("live_video", new Event(Event.Type.REFRESH_LIST_LIVE_VIDEO));
        Host.startApp(); // the app opened again: only its new 直播 tab loads
        Host.idleUntil(() -> videoLists() >= 2, 5_000);
        assertEquals(2, videoLists());
    }

    @Test
    public void startedAgainWhileRunningOpensNoSecondMainScreen() {
        Host.startApp(null);
        // Drains the queue of started activities so the check at the end sees only what the second
        // launch asks for.
        while (Host.nextStarted() != null) {
        }
        ActivityController<StartActivity> again = Robolectric.buildActivity(StartActivity.class,
                Host.app().getPackageManager().getLaunchIntentForPackage(Host.app().getPackageName()));
        // The app already runs, so this launcher instance is not the task root and must finish at
        // once.
        shadowOf(again.get()).setIsTaskRoot(false);
        assertTrue(again.setup().get().isFinishing());
        Host.idleFor(1_000);
        assertNull(Host.nextStarted());
    }

    @Test
    public void backTwiceWithinTwoSecondsExits() {
        MainActivity main = Host.startApp(null);
        // The two presses run with no idling between them, well within the two-second window.
        main.onBackPressed();
        assertEquals("再按一次退出", Host.toast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void locationSwitchesTheNewsCityAndLogsToFile() throws Exception {
        MainActivity main = Host.startApp(null);
        // the user grants what MainActivity asked for
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        shadowOf(Host.app()).grantPermissions(asked);
        main.onRequestPermissionsResult(1002, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED});
        // Once the permissions are granted, the app creates its log file under its own path.
        assertTrue(new File(SCFileUtils.bindAppPacketToPath(main), "yingjisubao.txt").exists());

        // the device reports a fix in 上海
        AMapLocation fix = new AMapLocation("gps");
        fix.setErrorCode(0);
        fix.setCity("上海市");
        fix.setLatitude(31.23);
        fix.setLongitude(121.47);
        // The app asked for a single fix, so one delivery is all it expects.
        assertTrue(ShadowAMapLocationClient.started.option.isOnceLocation());
        ShadowAMapLocationClient.started.deliver(fix);
        assertEquals(fix, DataModel.getLocation());
        // The city is stored without the 市 suffix; its area code is then read back and must appear
        // in a news page request.
        Host.idleUntil(() -> "上海".equals(Host.prefs().getString("CURRENT_CITY_NAME", null)), 5_000);
        String code = Host.prefs().getString("CURRENT_CITY_AREA_CODE", null);
        Host.idleUntil(() -> server.requests().stream().anyMatch(r -> r.path.equals("/api/data/news/page") && code.equals(r.params.get("areaCode"))), 5_000);

        // a later start with the permissions granted sets up the crash handler
        Host.startApp(null);
        // A start with the permissions already granted installs the crash handler as the default
        // handler.
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler);
    }
}
