package cn.velvirio.esubao.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import backend.BackendServer;
import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;
import cn.velvirio.esubao.viewBiz.circle.CircleCreateActivity;
import cn.velvirio.esubao.viewBiz.circle.CircleOfMineActivity;
import cn.velvirio.esubao.viewBiz.circle.CirclePublishPostActivity;

/** J13 my circles, J12 creating a circle from there. */
@RunWith(RobolectricTestRunner.class)
public class MyCirclesTest extends CircleRun {

    @Test
    public void myCircleTabsListJoinedAndManagedCirclesAndOpenOne() throws Exception {
        startApp(2);
        CircleOfMineActivity mine = open(CircleOfMineActivity.class);
        assertEquals("[我加入的, 我管理的]", Host.texts(mine.findViewById(R.id.tab_circle)).toString());
        await(() -> calls("data/circle/pageMyCircle") == 2);
        List<androidx.fragment.app.Fragment> pages = mine.getSupportFragmentManager().getFragments();
        View joined = pages.get(0).getView(), managed = pages.get(1).getView();
        awaitText(joined, "杭州应急救援圈");
        awaitText(joined, "社区防灾志愿者");
        awaitText(managed, "社区防灾志愿者");
        assertNull(textView(managed, "杭州应急救援圈"));
        assertTrue(Host.texts(joined).contains("4个成员·13条帖子"));

        row(managed.findViewById(R.id.recycler_view), "社区防灾志愿者").performClick();
        CircleActivity home = follow(CircleActivity.class);
        assertEquals(3, home.getIntent().getIntExtra("circleId", 0));
        awaitText(screen(home), "2圈友");
    }

    private CircleCreateActivity createScreen(int accountId) throws Exception {
        startApp(accountId);
        CircleOfMineActivity mine = open(CircleOfMineActivity.class);
        click(mine.findViewById(R.id.tv_circle_create), "创建圈子");
        return follow(CircleCreateActivity.class);
    }

    @Test
    public void createApprovalCircleThenItsHomeOpens() throws Exception {
        CircleCreateActivity create = createScreen(5);
        ((EditText) create.findViewById(R.id.tv_circle_name)).setText(" 滨江防汛志愿队 ");
        create.findViewById(R.id.ll_circle_priority).performClick();
        click(popup(), "只有被批准才可加入");
        int typeLists = calls("data/postType/list");
        click(screen(create), "创建");
        BackendServer.Recorded saved = awaitCall("data/circle/saveCircle", 0);
        assertEquals("滨江防汛志愿队", saved.param("circleName"));
        assertEquals("1", saved.param("joinWay"));

        CircleActivity home = follow(CircleActivity.class);
        assertTrue(create.isFinishing());
        View page = screen(home);
        awaitText(page, "1圈友");
        assertTrue(textView(page, "滨江防汛志愿队") != null && home.findViewById(R.id.iv_circle_manage).isShown());
        // no post types yet: the publish screen closes with a message instead of failing
        awaitCall("data/postType/list", typeLists);
        settle();
        home.findViewById(R.id.afb_post).performClick();
        assertTrue(follow(CirclePublishPostActivity.class).isFinishing());
        assertEquals("获取圈子信息失败，请稍后重试", toast());
    }

    @Test
    public void createRefusedByTheServerStaysThenBackLeaves() throws Exception {
        CircleCreateActivity create = createScreen(5);
        ((EditText) create.findViewById(R.id.tv_circle_name)).setText("杭州应急救援圈");
        click(screen(create), "创建");
        awaitCall("data/circle/saveCircle", 0);
        await(() -> "圈子名称已存在".equals(toast()));
        assertFalse(create.isFinishing());
        assertNull(started(CircleActivity.class));

        create.findViewById(R.id.iv_circle_back).performClick();
        assertTrue(create.isFinishing());
    }
}
