package cn.velvirio.esubao.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.TreeSet;
import java.util.stream.Collectors;

import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.viewBiz.circle.CircleFragment;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;

/** J10: the 应急圈 tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleTabTest extends CircleRun {

    private static View circleTab(MainActivity main) {
        ((TabLayout) main.findViewById(R.id.tab_main)).getTabAt(1).select();
        return fragment(main, CircleFragment.class).getView();
    }

    @Test
    public void memberSeesCircleHeaderPostTypesPostsAndPublish() throws Exception {
        MainActivity main = startApp(5);
        View tab = circleTab(main);
        awaitText(tab, "关于开展汛期应急值守的通知");
        assertEquals("杭州应急救援圈", ((TextView) tab.findViewById(R.id.tv_circle_title)).getText().toString());
        assertEquals("4圈友", ((TextView) tab.findViewById(R.id.tv_circle_num)).getText().toString());
        assertEquals("[全部, 通知公告, 救援动态, 经验分享]", Host.texts(tab.findViewById(R.id.table_layout)).toString());
        // one post list a type, all of circle 1
        assertEquals("[1:notice, 1:null, 1:rescue, 1:share]", server.requests().stream().filter(r -> r.path.endsWith("/post/pagePost"))
                .map(r -> r.param("circleId") + ":" + r.param("postType")).collect(Collectors.toCollection(TreeSet::new)).toString());
        Host.screenshot(main, "circle_tab");

        tab.findViewById(R.id.afb_post).performClick();
        assertEquals(server.baseUrl() + "/publish?token=" + token + "&circleId=1", started(H5Activity.class).getStringExtra(WebUtils.EXTRA_URL));
    }

    @Test
    public void blankViewWhenLoggedOutOrNotAMember() throws Exception {
        View tab = circleTab(startApp(0));
        settle();
        assertTrue(tab.findViewById(R.id.ufo_blank).isShown());
        assertEquals(0, server.requests().stream().filter(r -> r.path.contains("Circle")).count());

        newProcess();
        tab = circleTab(startApp(3));
        awaitCall("data/accRCircle/isInCircle", 0);
        settle();
        assertTrue(tab.findViewById(R.id.ufo_blank).isShown());
        assertEquals(View.GONE, tab.findViewById(R.id.cl_content).getVisibility());
        assertEquals(0, calls("data/circle/getCircle"));
    }
}
