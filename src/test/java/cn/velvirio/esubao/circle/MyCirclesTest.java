/*
 * Covers the my-circles screen and creating a circle from it. Account 2's two tabs list its joined
 * and managed circles, reload after recreation, and open a managed circle's home with that
 * circle's id. Account 5 is refused a taken name, which keeps the create screen open until back.
 * Its second circle is sent with a trimmed name and an approval join way, and its home opens with
 * one member and the manage icon. Publishing there closes at once, with a message, while the
 * circle has no post types.
 */
package cn.velvirio.esubao.circle;

import static cn.velvirio.esubao.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendServer;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.circle.TabBean;
import cn.velvirio.esubao.viewBase.TabCircleFragment.CircleTabFragment;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;
import cn.velvirio.esubao.viewBiz.circle.CircleCreateActivity;
import cn.velvirio.esubao.viewBiz.circle.CircleOfMineActivity;
import cn.velvirio.esubao.viewBiz.circle.CirclePublishPostActivity;

/** J13 my circles, J12 creating a circle from there. */
@RunWith(RobolectricTestRunner.class)
public class MyCirclesTest extends CircleRun {

    @Test
    public void myCircleTabsListJoinedAndManagedCirclesAndOpenOne() throws Exception {
        CircleOfMineActivity mine = myCircles(2);
        assertEquals("[我加入的, 我管理的]", texts(mine.findViewById(R.id.tab_circle)).toString());
        // Each tab loads its own list, so two pageMyCircle requests mean both pages asked.
        idleUntil(() -> calls("data/circle/pageMyCircle") == 2, WAIT);
        List<androidx.fragment.app.Fragment> pages = mine.getSupportFragmentManager().getFragments();
        // Fragment order follows tab order: index 0 is 我加入的, index 1 is 我管理的.
        View joined = pages.get(0).getView(), managed = pages.get(1).getView();
        shown(joined, "杭州应急救援圈");
        shown(joined, "社区防灾志愿者");
        shown(managed, "社区防灾志愿者");
        // 杭州应急救援圈 is joined but not managed by account 2, while 社区防灾志愿者 is both.
        assertFalse(texts(managed).contains("杭州应急救援圈"));
        assertTrue(texts(joined).contains("4个成员·13条帖子"));
        // recreated by the system (e.g. rotation), each tab lists its circles again
        CircleOfMineActivity again = Robolectric.buildActivity(CircleOfMineActivity.class).setup().recreate().get();
        shown(again.getSupportFragmentManager().getFragments().get(1).getView(), "社区防灾志愿者");
        // the tab host handed its tabs: the pages belong to its own fragment manager
        CircleTabFragment tabs = CircleTabFragment.newInstance();
        // commitNow attaches the tab host at once, so setData finds its view ready.
        again.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tabs).commitNow();
        tabs.setData(List.of(new TabBean("我加入的", "in")));
        idleFor(500);
        // One tab handed in gives exactly one page, held by the host's child fragment manager.
        assertEquals(1, tabs.getChildFragmentManager().getFragments().size());

        tap(managed, "社区防灾志愿者");
        CircleActivity home = follow(CircleActivity.class, WAIT);
        // The managed circle opens with its own id, 3, and its home shows two members.
        assertEquals(3, home.getIntent().getIntExtra("circleId", 0));
        shown(home.getWindow().getDecorView(), "2圈友");
    }

    @Test
    public void createRefusedThenBackThenAnApprovalCircleWhoseHomeOpens() throws Exception {
        CircleOfMineActivity mine = myCircles(5);
        tap(mine, "创建圈子");
        CircleCreateActivity create = follow(CircleCreateActivity.class, WAIT);
        type(create, R.id.tv_circle_name, "杭州应急救援圈");
        tap(create, "创建");
        awaitCall("data/circle/saveCircle", 0);
        idleUntil(() -> "圈子名称已存在".equals(toast()), WAIT);
        // A refused save keeps the screen open and starts no circle home.
        assertFalse(create.isFinishing());
        assertFalse(asked(CircleActivity.class));
        click(create, R.id.iv_circle_back);
        assertTrue(create.isFinishing());

        tap(mine, "创建圈子");
        create = follow(CircleCreateActivity.class, WAIT);
        // The padding spaces around the name are sent trimmed, as the circleName assertion below
        // shows.
        type(create, R.id.tv_circle_name, " 滨江防汛志愿队 ");
        click(create, R.id.ll_circle_priority);
        // Picking 只有被批准才可加入 is sent as joinWay "1".
        tap(popup().getContentView(), "只有被批准才可加入");
        // The count is taken before creating, so the wait below catches the post-type request of
        // the new home.
        int typeLists = calls("data/postType/list");
        tap(create, "创建");
        // The count is 1 because the refused save was the first request.
        BackendServer.Recorded saved = awaitCall("data/circle/saveCircle", 1);
        assertEquals("滨江防汛志愿队", saved.param("circleName"));
        assertEquals("1", saved.param("joinWay"));

        CircleActivity home = follow(CircleActivity.class, WAIT);
        assertTrue(create.isFinishing());
        View page = home.getWindow().getDecorView();
        shown(page, "1圈友");
        assertTrue(texts(page).contains("滨江防汛志愿队") && home.findViewById(R.id.iv_circle_manage).isShown());
        // no post types yet: the publish screen closes with a message instead of failing
        awaitCall("data/postType/list", typeLists);
        // Waiting lets the empty post-type reply reach the home before publish is pressed.
        pause(700);
        click(home, R.id.afb_post);
        assertTrue(follow(CirclePublishPostActivity.class, WAIT).isFinishing());
        assertEquals("获取圈子信息失败，请稍后重试", toast());
    }
}
