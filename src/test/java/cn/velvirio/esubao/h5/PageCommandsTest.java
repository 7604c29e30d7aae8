package cn.velvirio.esubao.h5;

import static cn.velvirio.esubao.Host.followLink;
import static cn.velvirio.esubao.h5.H5PageTest.open;
import static cn.velvirio.esubao.h5.H5PageTest.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.util.Log;
import android.webkit.WebView;

import com.baidu.location.LocationClient;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import backend.BackendServer;
import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.service.LocationService;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;
import cn.velvirio.esubao.viewBiz.circle.CircleShareActivity;
import cn.velvirio.esubao.viewBiz.circle.PostTypeSettingActivity;
import cn.velvirio.esubao.viewBiz.h5.H5VideoActivity;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;
import cn.velvirio.esubao.viewBiz.user.LoginActivity;

/** J31: the velvirio:// commands a page gives through VelvirioWebViewClient; J32: the X5 video page. */
@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest {
    private BackendServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend();
        base = server.baseUrl();
    }

    @After
    public void tearDown() {
        Host.endProcess();
        LocationClient.clearDeviceLocation();
    }

    private static String lastJs(Activity page) {
        // A short idle lets any posted script load run before the last loaded URL is read.
        Host.idleFor(10);
        return shadowOf(web(page)).getLastLoadedUrl();
    }

    @Test
    public void messagePageAsksForTokenAndOpensCircle() {
        MainActivity main = Host.startApp(server.issueToken(4));
        Host.tab(main, "我的");
        Host.click(main, R.id.tv_message_title);
        H5Activity msg = Host.follow(H5Activity.class, 5000);
        String token = DataModel.getToken();
        // The message page opens with the token and the native header flag in its URL.
        assertEquals(base + "/msg?token=" + token + "&nativeHeader=true", lastJs(msg));

        assertTrue(followLink(msg, "velvirio://getToken"));
        // getToken is answered by loading a script that passes the quoted token to receiveToken.
        assertEquals("javascript:receiveToken(\"" + token + "\")", lastJs(msg));
        assertTrue(followLink(msg, "velvirio://openCircle?circleId=1"));
        // openCircle starts the circle screen with circleId as an int extra.
        Intent circle = Host.nextStarted();
        assertEquals(CircleActivity.class.getName(), circle.getComponent().getClassName());
        assertEquals(1, circle.getIntExtra("circleId", 0));
    }

    @Test
    public void commandsThatOpenScreens() {
        H5Activity page = open(H5Activity.class, base + "/circle?token=t");
        // Each row holds a command, the expected screen class or null, an extra key or intent
        // action, and the expected extra value or data; a null class means an implicit intent,
        // checked by its action and data.
        Object[][] opens = {
                {"velvirio://openNewPage?url=" + base + "/topic-detail?id=3", H5Activity.class, WebUtils.EXTRA_URL, base + "/topic-detail?id=3"},
                {"velvirio://openShare?circleId=2", CircleShareActivity.class, CircleShareActivity.SHARE_ID, "2"},
                {"velvirio://openLogin", LoginActivity.class, null, null},
                {"velvirio://openBrowser?" + base + "/about", null, Intent.ACTION_VIEW, base + "/about"},
                {"tel:12350", null, Intent.ACTION_DIAL, "tel:12350"},
        };
        for (Object[] o : opens) {
            assertTrue(followLink(page, (String) o[0]));
            Intent i = Host.nextStarted();
            if (o[1] != null) {
                assertEquals(((Class<?>) o[1]).getName(), i.getComponent().getClassName());
                if (o[2] != null) assertEquals(o[3], i.getStringExtra((String) o[2]));
            } else {
                assertEquals(o[2], i.getAction());
                assertEquals(o[3], i.getDataString());
            }
        }
        assertTrue(followLink(page, "velvirio://openPostTypeSetting?circleId=1"));
        // The post-type settings screen is started for a result, with the circle id as a string
        // and request code 0x9003.
        ShadowActivity.IntentForResult setting = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(PostTypeSettingActivity.class.getName(), setting.intent.getComponent().getClassName());
        assertEquals("1", setting.intent.getStringExtra("circleId"));
        assertEquals(0x9003, setting.requestCode);
        // Takes the same start off the plain queue of started intents, so the dial check below
        // finds that queue empty.
        Host.nextStarted();

        // dial: a call only with the permission
        assertTrue(followLink(page, "velvirio://dial?tel=12350"));
        // Without CALL_PHONE, dial starts nothing; with it, dial places a call with the number as
        // a tel: URI.
        assertNull(Host.nextStarted());
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(followLink(page, "velvirio://dial?tel=12350"));
        Intent call = Host.nextStarted();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:12350", call.getDataString());

        // shares need the apps; an ordinary link stays in the page
        assertTrue(followLink(page, "velvirio://WxShare?type=url&title=T&description=D&imageUrl=&scene=0&url=" + base + "/s"));
        assertEquals("请先安装微信", Host.toast());
        assertTrue(followLink(page, "velvirio://DDShare?title=T&description=D&imageUrl=&scene=0&url=" + base + "/s"));
        assertEquals("请先安装钉钉", Host.toast());
        // An ordinary http link is not consumed, so the WebView loads it itself.
        assertFalse(followLink(page, base + "/detail/hot_news/9"));
    }

    @Test
    public void locationOnCurrentOff() {
        H5Activity page = open(H5Activity.class, base + "/module/earthquake/#/earthquake-detail/7");
        // Sets the position LocationClient reports for this test; tearDown clears it.
        LocationClient.setDeviceLocation(30.2741, 120.1551);
        followLink(page, "velvirio://locationService?action=on");
        // The on action starts LocationService; runStartedServices then runs it so that a first
        // fix arrives.
        Intent start = shadowOf(Host.app()).peekNextStartedService();
        assertEquals(LocationService.class.getName(), start.getComponent().getClassName());
        Host.runStartedServices();
        Host.idleUntil(() -> LocationService.getLocationResult() != null, 5000);
        followLink(page, "velvirio://getCurrentLocation");
        // Coordinates are sent with six decimals, latitude first.
        assertEquals("javascript:sendCurrentLocation(30.274100, 120.155100)", lastJs(page));
        LocationClient.setDeviceLocation(30.2500, 120.1700); // the device moves: the next fix within 30 s
        // Advancing 30 s gives the service time to take its next fix at the new position.
        Host.idleFor(30_000);
        followLink(page, "velvirio://getCurrentLocation");
        assertEquals("javascript:sendCurrentLocation(30.250000, 120.170000)", lastJs(page));

        // The off action stops the same service.
        followLink(page, "velvirio://locationService?action=off");
        assertEquals(LocationService.class.getName(),
                shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
    }

    /** Started again while it runs (a page's second "on"), the service leaves no receiver or client behind when it ends. */
    @Test
    public void locationServiceStartedTwiceLeavesNothingRunning() {
        LocationClient.setDeviceLocation(30.2741, 120.1551);
        // Two start commands on one created service, as when a page sends on twice.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class)
                .create().startCommand(0, 1).startCommand(0, 2);
        Host.idleUntil(() -> LocationService.getLocationResult() != null, 5000);
        service.destroy();
        // After destroy no RestartLocationReceiver remains registered, even though start ran
        // twice.
        assertTrue(shadowOf(Host.app()).getRegisteredReceivers().stream()
                .noneMatch(r -> r.broadcastReceiver instanceof LocationService.RestartLocationReceiver));
        LocationClient.setDeviceLocation(31.2304, 121.4737); // the device moves after the service ended
        Host.idleFor(60_000);
        // The stored result keeps the position from before destroy, so nothing went on updating it
        // after the service ended.
        assertEquals(30.2741, LocationService.getLocationResult().getLatitude(), 1e-6);
    }

    @Test
    public void commandsOnThePageAndWindow() {
        H5Activity first = open(H5Activity.class, base + "/circle?token=t");
        H5Activity page = open(H5Activity.class, base + "/topic-detail?id=3");
        followLink(page, "velvirio://isH5Shell");
        // isH5Shell is answered with the string true in a script call.
        assertEquals("javascript:isH5Shell(\"true\")", lastJs(page));

        followLink(page, "velvirio://colorStatusBar?color=3F82EE");
        // Idling before each check lets any posted change take effect.
        Host.idleFor(10);
        // The colour is given as hex without a hash; transparent is accepted as a keyword.
        assertEquals(Color.parseColor("#3F82EE"), page.getWindow().getStatusBarColor());
        followLink(page, "velvirio://colorStatusBar?color=transparent");
        Host.idleFor(10);
        assertEquals(Color.TRANSPARENT, page.getWindow().getStatusBarColor());
        followLink(page, "velvirio://changeOrientation?action=portrait");
        Host.idleFor(10);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        followLink(page, "velvirio://changeOrientation?action=landscape");
        Host.idleFor(10);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());

        // Level 3 is logged as a warning under the VelvirioUrlFunc tag.
        followLink(page, "velvirio://log?level=3&content=hello");
        assertTrue(ShadowLog.getLogsForTag("VelvirioUrlFunc").stream()
                .anyMatch(l -> l.type == Log.WARN && l.msg.equals("hello")));
        // a percent sign that is no escape, in a command or in the page's own address
        assertTrue(followLink(page, "velvirio://log?level=3&content=100%"));
        H5Activity percent = open(H5Activity.class, base + "/circle?q=100%");
        shadowOf(web(percent)).getWebViewClient().shouldInterceptRequest(web(percent), Host.request(base + "/a.js"));

        shadowOf(web(page)).pushEntryToHistory(base + "/a");
        shadowOf(web(page)).pushEntryToHistory(base + "/b");
        // backPreviousPage goes back one step in the page history; the check waits 300 ms first.
        followLink(page, "velvirio://backPreviousPage");
        Host.idleFor(300);
        assertEquals(1, shadowOf(web(page)).getGoBackInvocations());

        // closeCurrentPage finishes only that page, while closeAllPage also finishes the page
        // opened earlier.
        followLink(page, "velvirio://closeCurrentPage");
        assertTrue(page.isFinishing());
        assertFalse(first.isFinishing());
        followLink(first, "velvirio://closeAllPage");
        assertTrue(first.isFinishing());
    }

    @Test
    public void videoPageAndPagesItOpens() {
        H5Activity page = open(H5Activity.class, base + "/circle?token=t");
        String video = base + "/module/event/#/video/5";
        followLink(page, "velvirio://openNewPage?url=" + video);
        Intent open = Host.nextStarted();
        assertEquals(H5VideoActivity.class.getName(), open.getComponent().getClassName());
        H5VideoActivity player = Host.launch(open);
        com.tencent.smtt.sdk.WebView x5 = player.findViewById(R.id.wb_video);
        // The X5 view wraps a platform WebView, reached through getView, whose shadow records the
        // loaded URL.
        assertEquals(video, shadowOf((WebView) x5.getView()).getLastLoadedUrl());

        // the video page opens a news page and another video
        String detail = base + "/detail/hot_news/9?isH5Shell=true";
        // The video client handles the command inside shouldInterceptRequest and returns null,
        // after starting the news page.
        assertNull(x5.getWebViewClient().shouldInterceptRequest(x5, "velvirio://openNewPage?url=" + detail));
        Intent news = Host.nextStarted();
        assertEquals(H5Activity.class.getName(), news.getComponent().getClassName());
        H5Activity newsPage = Host.launch(news);
        assertEquals(detail, shadowOf(web(newsPage)).getLastLoadedUrl());
        // A second page opened the same way carries its URL in the EXTRA_URL extra.
        x5.getWebViewClient().shouldInterceptRequest(x5, "velvirio://openNewPage?url=" + base + "/video");
        assertEquals(base + "/video", Host.nextStarted().getStringExtra(WebUtils.EXTRA_URL));

        // closeCurrentPage sent from the video page finishes the player.
        x5.getWebViewClient().shouldInterceptRequest(x5, "velvirio://closeCurrentPage");
        assertTrue(player.isFinishing());
    }
}
