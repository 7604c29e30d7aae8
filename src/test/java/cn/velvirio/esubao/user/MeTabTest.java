/*
 * Checks the 我的 tab and the screens it opens for a logged-in user. It also checks what logout and
 * the server switch do to the stored token and to the main screen's tabs. started() reads back
 * which screen a tap opened, skipping permission requests. listPagedAndTapped walks the comment
 * and favour lists through paging to a row tap that opens a detail page. Assertions compare
 * visible texts, stored preferences and the requests the backend server logged.
 */
package cn.velvirio.esubao.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.List;

import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;
import cn.velvirio.esubao.viewBiz.user.AccountInfoActivity;
import cn.velvirio.esubao.viewBiz.user.AppVersionActivity;
import cn.velvirio.esubao.viewBiz.user.UserBindingActivity;
import cn.velvirio.esubao.viewBiz.user.UserCommentActivity;
import cn.velvirio.esubao.viewBiz.user.UserFavorActivity;

/** J19 the 我的 tab and logout, J27 about, J28 my comments, J29 my favours. */
public class MeTabTest extends UserTestBase {

    /** The screen the app opened (a permission request passed over). */
    private static String started() {
        // Permission screens opened on the way are skipped by class name, so only the target
        // screen's class is returned.
        return Host.started(i -> !i.getComponent().getClassName().contains("permission"), WAIT).getComponent().getClassName();
    }

    @Test
    public void meTabLoggedInThenLoggedOut() throws Exception {
        // This sends 9997 messages to user 1, and with them the message count is expected to show
        // as 9999+ rather than an exact number.
        server.sendMessages(1, 10000 - 3);
        MainActivity main = Host.startApp(server.issueToken(1));
        View me = meTab(main);
        Host.idleUntil(() -> Host.texts(me).contains("9999+"), WAIT);
        assertTrue(Host.texts(me).containsAll(Arrays.asList("应急小张", "退出登录", "9999+", "消息", "12", "评论",
                "11", "收藏", "应急商城", "我的订单", "收货地址", "积分兑换", "个人信息", "账号与绑定", "关于我们")));
        assertFalse(Host.texts(me).contains("登录 / 注册"));
        Host.idleUntil(() -> server.lastRequest("/files/avatar_1.png") != null, WAIT);
        Host.screenshot(main, "J19_me_logged_in");

        String[][] entries = {{"评论", UserCommentActivity.class.getName()}, {"收藏", UserFavorActivity.class.getName()},
                {"个人信息", AccountInfoActivity.class.getName()}, {"账号与绑定", UserBindingActivity.class.getName()},
                {"关于我们", AppVersionActivity.class.getName()}, {"消息", H5Activity.class.getName()}};
        // Each label is tapped in turn and the opened screen is checked. The label doubles as the
        // failure message, so a mismatch names the entry.
        for (String[] entry : entries) {
            Host.tap(me, entry[0]);
            assertEquals(entry[0], entry[1], started());
        }

        TabLayout tabs = main.findViewById(R.id.tab_main);
        // While logged in, the main screen has four tabs; after logout it drops to three.
        assertEquals(4, tabs.getTabCount());
        Host.tap(me, "退出登录");
        Host.idleFor(1000);
        // Logout leaves TOKEN stored as an empty string; if the key had been removed, the null
        // default would come back instead.
        assertEquals("", Host.prefs().getString("TOKEN", null));
        assertFalse(DataModel.isLogged());
        assertEquals(3, tabs.getTabCount()); // the main screen heard of it: no 直播 tab logged out
        List<String> texts = Host.texts(meTab(main));
        assertTrue(texts.contains("登录 / 注册"));
        assertFalse(texts.contains("应急小张") || texts.contains("退出登录") || texts.contains("账号与绑定"));
        Host.screenshot(main, "J19_me_logged_out");

        // logged in again, the user logs out and the main screen closes before that is done
        Host.startApp(server.issueToken(1));
        // A second main screen is built, left to load its circle tab, tapped to log out and then
        // destroyed at once. The token and logged state must still be cleared after that screen is
        // gone.
        ActivityController<MainActivity> other = Robolectric.buildActivity(MainActivity.class).setup();
        Host.idleUntil(() -> Host.circleTabLoaded(other.get()), 5_000);
        Host.tap(meTab(other.get()), "退出登录");
        other.pause().stop().destroy();
        Host.idleFor(1000);
        assertEquals("", Host.prefs().getString("TOKEN", null));
        assertFalse(DataModel.isLogged());
    }

    @Test
    public void aboutScreen() throws Exception {
        AppVersionActivity about = openFromMe(1, "关于我们", AppVersionActivity.class);
        assertEquals("Version 1.0.0", Host.text(about, R.id.tv_app_version));
        assertEquals("无新版本", Host.text(about, R.id.tv_has_new_version));
        Host.click(about, R.id.ll_app_update);
        // With no update offered, tapping the update row only shows a toast.
        assertEquals("已是最新版本", Host.toast());

        // After 1.1.0 is offered, the same tap opens the update dialog and the label switches to
        // say a new version exists.
        Host.offerUpdate("1.1.0", server.apkUrl());
        Host.click(about, R.id.ll_app_update);
        Host.dialog("有新的软件版本,需要更新");
        assertEquals("有新版本", Host.text(about, R.id.tv_has_new_version));

        Host.click(about, R.id.tv_user);
        // The agreement and privacy pages open on the backend with nativeHeader=true.
        assertEquals(server.baseUrl() + "/user_agreement?nativeHeader=true", Host.pageOpened());
        Host.click(about, R.id.tv_privacy);
        assertEquals(server.baseUrl() + "/privacy_protection?nativeHeader=true", Host.pageOpened());

        // the hidden server switch: four quick taps on the icon
        for (int i = 0; i < 4; i++) {
            Host.click(about, R.id.iv_icon_app);
        }
        // The fourth tap opens a list dialog of servers. Clicking position 1 stores the dev server
        // under SERVER, logs the user out and closes the screen.
        ListView servers = ((AlertDialog) Host.dialog("http://dev.portal.example")).getListView();
        servers.performItemClick(servers.getChildAt(1), 1, 1);
        assertEquals("http://dev.portal.example", Host.prefs().getString("SERVER", null));
        assertEquals("", Host.prefs().getString("TOKEN", null));
        assertFalse(DataModel.isLogged());
        assertTrue(about.isFinishing());
    }

    /** Opens the list from 我的, loads its second page and taps a row's news. */
    private String listPagedAndTapped(String entry, Class<? extends Activity> screen, int total, int tap, String path) {
        Activity list = openFromMe(1, entry, screen);
        RecyclerView rv = list.findViewById(R.id.recycler_view);
        // The first page holds ten rows. Scrolling to the last row loads page two, so the count
        // reaches total and the latest list request carries pageNum 2.
        Host.idleUntil(() -> rv.getAdapter().getItemCount() == 10, WAIT);
        rv.scrollToPosition(9);
        Host.idleUntil(() -> rv.getAdapter().getItemCount() == total, WAIT);
        assertEquals("2", server.lastRequest(path).param("pageNum"));
        assertEquals(DataModel.getToken(), server.lastRequest(path).param("token"));
        // Scrolling back and idling lets row 0 be laid out so that its view holder exists.
        rv.scrollToPosition(0);
        Host.idleFor(100);
        View row = rv.findViewHolderForAdapterPosition(0).itemView;
        // A tap id of 0 clicks the whole row; any other id clicks the child view with that id.
        Host.click(tap == 0 ? row : row.findViewById(tap));
        return Host.pageOpened();
    }

    @Test
    public void myComments() throws Exception {
        // Twelve comments come in two pages, and tapping a row's news opens a detail page with a
        // word segment, a numeric id, isH5Shell=true and the token.
        String url = listPagedAndTapped("评论", UserCommentActivity.class, 12, R.id.tv_news, "/api/data/newsReply/pageMyReply");
        assertTrue(url, url.matches(server.baseUrl() + "/detail/\\w+/\\d+\\?isH5Shell=true&token=" + DataModel.getToken()));
    }

    @Test
    public void myFavours() throws Exception {
        // Eleven favours come in two pages: ten on the first and one on the second. Tapping the
        // row itself opens the detail page.
        String url = listPagedAndTapped("收藏", UserFavorActivity.class, 11, 0, "/api/data/newsGoods/pageMyFavor");
        assertTrue(url, url.matches(server.baseUrl() + "/detail/\\w+/\\d+\\?isH5Shell=true&token=" + DataModel.getToken()));
    }
}
