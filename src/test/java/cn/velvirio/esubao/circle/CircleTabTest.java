/*
 * Checks the main screen's 应急圈 tab. Member account 5 sees the circle's header, its four post-type
 * tabs and its posts, and publishing opens a web page. A logged-out app and non-member account 3
 * get the blank view, and no circle data is asked for.
 */
package cn.velvirio.esubao.circle;

import static cn.velvirio.esubao.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.TreeSet;
import java.util.stream.Collectors;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.viewBiz.circle.CircleFragment;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;

/** J10: the 应急圈 tab of the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleTabTest extends CircleRun {

    /**
     * The tab is switched first so its fragment exists; findFirst().get() throws if no circle
     * fragment was added.
     */
    private static View circleTab(MainActivity main) {
        tab(main, "应急圈");
        return main.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CircleFragment).findFirst().get().getView();
    }

    @Test
    public void memberSeesCircleHeaderPostTypesPostsAndPublish() throws Exception {
        MainActivity main = startApp(5);
        View tab = circleTab(main);
        shown(tab, "关于开展汛期应急值守的通知");
        assertEquals("杭州应急救援圈", ((TextView) tab.findViewById(R.id.tv_circle_title)).getText().toString());
        assertEquals("4圈友", ((TextView) tab.findViewById(R.id.tv_circle_num)).getText().toString());
        assertEquals("[全部, 通知公告, 救援动态, 经验分享]", texts(tab.findViewById(R.id.table_layout)).toString());
        // one post list a type, all of circle 1
        assertEquals("[1:notice, 1:null, 1:rescue, 1:share]", server.requests().stream().filter(r -> r.path.endsWith("/post/pagePost"))
                .map(r -> r.param("circleId") + ":" + r.param("postType")).collect(Collectors.toCollection(TreeSet::new)).toString());
        screenshot(main, "circle_tab");

        click(tab.findViewById(R.id.afb_post));
        assertEquals(server.baseUrl() + "/publish?token=" + token + "&circleId=1", pageOpened());
    }

    @Test
    public void blankViewWhenLoggedOutOrNotAMember() throws Exception {
        View tab = circleTab(startApp(0));
        // The 700 ms pause lets any reply still in flight arrive, so a missing request really was
        // never made.
        pause(700);
        assertTrue(tab.findViewById(R.id.ufo_blank).isShown());
        // Matching "Circle" catches both the accRCircle and the circle API paths.
        assertEquals(0, server.requests().stream().filter(r -> r.path.contains("Circle")).count());

        // A fresh backend starts its request log at zero, so the counts below are for account 3
        // only.
        server = startBackend(); // the app starts anew
        tab = circleTab(startApp(3));
        awaitCall("data/accRCircle/isInCircle", 0);
        pause(700);
        assertTrue(tab.findViewById(R.id.ufo_blank).isShown());
        assertEquals(View.GONE, tab.findViewById(R.id.cl_content).getVisibility());
        // Membership is asked first, and since account 3 is not a member, the circle itself is
        // never fetched.
        assertEquals(0, calls("data/circle/getCircle"));
    }
}
