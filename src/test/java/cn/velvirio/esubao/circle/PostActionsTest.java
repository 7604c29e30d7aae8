/*
 * Checks the post menus on a circle home. Manager account 4 pins, unpins and deletes posts through
 * a row's menu, and each action waits for its own request and a fresh pagePost list. A tap on a
 * row opens the post's web page. Member account 5 gets a menu only on its own posts, offering just
 * delete and cancel.
 */
package cn.velvirio.esubao.circle;

import static cn.velvirio.esubao.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;

/** J16: pinning, unpinning and deleting a post, opening one. */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest extends CircleRun {

    /**
     * The one-element array lets the lambda keep the row that post() found while idleUntil
     * retries.
     */
    private static View shownPost(CircleActivity home, String title) {
        View[] found = new View[1];
        idleUntil(() -> (found[0] = post(home, title)) != null, WAIT);
        return found[0];
    }

    /** Opens the post's menu and picks the entry, then waits for the list to come back. */
    private void menu(CircleActivity home, String title, String entry, String path) {
        // Both counts are taken before the click. The waits below then see only this action's
        // request and the list reload it causes, not rows from the old list.
        int before = calls(path);
        int lists = calls("data/post/pagePost");
        click(shownPost(home, title).findViewById(R.id.iv_post_menu));
        tap(popup().getContentView(), entry);
        awaitCall(path, before);
        idleUntil(() -> calls("data/post/pagePost") > lists, WAIT);
    }

    @Test
    public void managerPinsUnpinsDeletesAndOpensPosts() throws Exception {
        CircleActivity home = circleHome(4, "杭州应急救援圈");
        menu(home, "救援绳结的五种常用打法", "置顶", "data/post/setTop");
        assertEquals("1", server.lastRequest("/api/data/post/setTop").param("isTop"));
        // After pinning, the post must move to the second row of the list instead of staying where
        // it was.
        idleUntil(() -> posts(home) != null && posts(home).getChildCount() > 1
                && texts(posts(home).getChildAt(1)).contains("救援绳结的五种常用打法"), WAIT);
        assertTrue(shownPost(home, "救援绳结的五种常用打法").findViewById(R.id.iv_post_top).isShown());

        menu(home, "救援绳结的五种常用打法", "取消置顶", "data/post/setTop");
        assertEquals("0", server.lastRequest("/api/data/post/setTop").param("isTop"));
        assertFalse(shownPost(home, "救援绳结的五种常用打法").findViewById(R.id.iv_post_top).isShown());

        menu(home, "高温天巡查记得带足饮用水", "删除", "data/post/remove");
        // Deleting sends the post's id, 8 here, as the id parameter.
        assertEquals("8", server.lastRequest("/api/data/post/remove").param("id"));
        idleUntil(() -> posts(home) != null && post(home, "高温天巡查记得带足饮用水") == null, WAIT);
        // a post with no author, in a row that showed another post
        assertEquals("", ((TextView) shownPost(home, "圈子发帖规范（试行）").findViewById(R.id.tv_post_user)).getText().toString());
        menu(home, "圈子发帖规范（试行）", "删除", "data/post/remove");
        assertEquals("9", server.lastRequest("/api/data/post/remove").param("id"));

        click(shownPost(home, "滨江仓库火情处置回顾"));
        // Opening a post passes the token, post id 3, circle id 1 and nativeHeader=true.
        assertEquals(server.baseUrl() + "/topic-detail?token=" + token + "&postId=3&circleId=1&nativeHeader=true", pageOpened());
    }

    @Test
    public void memberHasAMenuOnlyOnOwnPostsWithDeleteOnly() throws Exception {
        CircleActivity home = circleHome(5, "杭州应急救援圈");
        // Another member's post shows no menu icon at all.
        assertFalse(shownPost(home, "本周六上午开展水上救援技能培训").findViewById(R.id.iv_post_menu).isShown());
        click(shownPost(home, "昨晚协助转移低洼地区群众二十三人").findViewById(R.id.iv_post_menu));
        assertTrue(popup().isShowing());
        assertEquals("[删除, 取消]", texts(popup().getContentView()).toString());
    }
}
