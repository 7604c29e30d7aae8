/*
 * Drives one circle home as account 5, a member. It checks the header, the post-type tabs and the
 * first post, and that the manage icon is hidden. It then quits and rejoins through confirm
 * dialogs, judged by the requests the backend recorded. Header taps open web pages, and the share
 * and publish buttons start screens with the circle's extras. It also checks that post lists
 * outlive a recreated activity without the home feed being asked, and that a join after logout
 * shows a login message.
 */
package cn.velvirio.esubao.circle;

import static cn.velvirio.esubao.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.circle.PostTypeList;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.viewBase.TabPostFragment.PostListFragment;
import cn.velvirio.esubao.viewBase.TabPostFragment.PostTabFragment;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;
import cn.velvirio.esubao.viewBiz.circle.CirclePublishPostActivity;
import cn.velvirio.esubao.viewBiz.circle.CircleShareActivity;

/** J11: a circle's home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleHomeTest extends CircleRun {

    @Test
    public void memberSeesTheCircleQuitsJoinsAndOpensItsPages() throws Exception {
        // The helper opens the home from the account's circles and returns only once a real post
        // row, one with a menu icon, is on screen.
        CircleActivity home = circleHome(5, "杭州应急救援圈");
        View page = home.getWindow().getDecorView();
        assertTrue(texts(page).containsAll(List.of("杭州应急救援圈", "4圈友", "已加入", "全部", "通知公告", "救援动态", "经验分享",
                "关于开展汛期应急值守的通知")));
        // The manage icon stays hidden for this account; the creator of a new circle in
        // MyCirclesTest sees it.
        assertFalse(home.findViewById(R.id.iv_circle_manage).isShown());
        screenshot(home, "circle_home");

        tap(page, "已加入");
        tap(dialog("确认"), "确认");
        // A count of 0 waits for the first quit request; its circleId "1" is the id the later URLs
        // and extras must carry.
        assertEquals("1", awaitCall("data/accRCircle/quitCircle", 0).param("circleId"));
        // The second tap waits for the label to read 未加入, so the join goes through the same button
        // after the quit took effect.
        tap(shown(page, "未加入"), "未加入");
        tap(dialog("确认"), "确认");
        awaitCall("data/accRCircle/intoCircle", 0);
        shown(page, "已加入");

        // Both header pages get the token issued at startApp and the circle's id.
        String query = "?token=" + token + "&circleId=1";
        tap(page, "杭州应急救援圈");
        assertEquals(server.baseUrl() + "/circle-info" + query, pageOpened());
        tap(page, "4圈友");
        assertEquals(server.baseUrl() + "/member-manage" + query, pageOpened());
        click(home, R.id.iv_circle_share);
        Intent share = started(CircleShareActivity.class, WAIT);
        assertEquals("1", share.getStringExtra(CircleShareActivity.SHARE_ID));
        assertEquals("杭州应急救援圈", share.getStringExtra(CircleShareActivity.SHARE_NAME));
        click(home, R.id.afb_post);
        Intent publish = started(CirclePublishPostActivity.class, WAIT);
        assertEquals("1", publish.getStringExtra("circleId"));
        // The publish screen receives the post types as a parcelable list, four of them here.
        List<PostTypeList.PostType> types = publish.getParcelableArrayListExtra("postTypeList");
        assertEquals(4, types.size());

        // post types handed anew to the shown tabs: the pages belong to the tabs' own fragment manager
        PostTabFragment tabs = (PostTabFragment) home.getSupportFragmentManager().findFragmentById(R.id.container);
        // Handing the types in again must put the pages into the tabs' child fragment manager,
        // which the noneMatch below checks on the activity's manager.
        tabs.setData(new ArrayList<>(types));
        idleFor(0);
        assertTrue(home.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof PostListFragment));
        // recreated by the system (e.g. rotation), the post lists stay the circle's
        ActivityController<CircleActivity> again = Robolectric.buildActivity(CircleActivity.class, home.getIntent()).setup();
        idleUntil(() -> posts(again.get()) != null, WAIT);
        again.recreate();
        idleUntil(() -> posts(again.get()) != null && posts(again.get()).getChildCount() > 0, WAIT);
        assertEquals(0, calls("data/post/pageHomePost"));

        // logged out meanwhile, a join the server refuses shows its message
        tap(page, "已加入");
        tap(dialog("确认"), "确认");
        // The count is 1 here because the first quit already made one request.
        awaitCall("data/accRCircle/quitCircle", 1);
        // Clearing the stored user data logs the app out before the join.
        DataModel.clearData();
        tap(shown(page, "未加入"), "未加入");
        tap(dialog("确认"), "确认");
        idleUntil(() -> "请先登录".equals(toast()), WAIT);
    }
}
