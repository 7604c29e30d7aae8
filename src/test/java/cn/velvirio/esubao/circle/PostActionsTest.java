package cn.velvirio.esubao.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;

/** J16: pinning, unpinning and deleting a post, opening one. */
@RunWith(RobolectricTestRunner.class)
public class PostActionsTest extends CircleRun {

    private View post(CircleActivity home, String title) {
        View[] found = new View[1];
        await(() -> posts(home) != null && (found[0] = row(posts(home), title)) != null);
        return found[0];
    }

    /** Opens the post's menu and picks the entry, then waits for the list to come back. */
    private void menu(CircleActivity home, String title, String entry, String path) {
        int before = calls(path);
        int lists = calls("data/post/pagePost");
        post(home, title).findViewById(R.id.iv_post_menu).performClick();
        click(popup(), entry);
        awaitCall(path, before);
        await(() -> calls("data/post/pagePost") > lists);
    }

    @Test
    public void managerPinsUnpinsDeletesAndOpensPosts() throws Exception {
        CircleActivity home = circleHome(4, "杭州应急救援圈");
        menu(home, "救援绳结的五种常用打法", "置顶", "data/post/setTop");
        assertEquals("1", server.lastRequest("/api/data/post/setTop").param("isTop"));
        await(() -> posts(home) != null && posts(home).getChildCount() > 1 && textView(posts(home).getChildAt(1), "救援绳结的五种常用打法") != null);
        assertTrue(post(home, "救援绳结的五种常用打法").findViewById(R.id.iv_post_top).isShown());

        menu(home, "救援绳结的五种常用打法", "取消置顶", "data/post/setTop");
        assertEquals("0", server.lastRequest("/api/data/post/setTop").param("isTop"));
        assertFalse(post(home, "救援绳结的五种常用打法").findViewById(R.id.iv_post_top).isShown());

        menu(home, "高温天巡查记得带足饮用水", "删除", "data/post/remove");
        assertEquals("8", server.lastRequest("/api/data/post/remove").param("id"));
        await(() -> posts(home) != null && row(posts(home), "高温天巡查记得带足饮用水") == null);

        post(home, "滨江仓库火情处置回顾").performClick();
        assertEquals(server.baseUrl() + "/topic-detail?token=" + token
                + "&postId=3&circleId=1&nativeHeader=true", started(H5Activity.class).getStringExtra(WebUtils.EXTRA_URL));
    }

    @Test
    public void memberHasAMenuOnlyOnOwnPostsWithDeleteOnly() throws Exception {
        CircleActivity home = circleHome(5, "杭州应急救援圈");
        assertFalse(post(home, "本周六上午开展水上救援技能培训").findViewById(R.id.iv_post_menu).isShown());
        assertTrue(post(home, "昨晚协助转移低洼地区群众二十三人").findViewById(R.id.iv_post_menu).isShown());
        menu(home, "昨晚协助转移低洼地区群众二十三人", "删除", "data/post/remove");
        assertEquals("5", server.lastRequest("/api/data/post/remove").param("id"));
        assertFalse(popup().findViewById(R.id.pop_first).isShown());
        await(() -> posts(home) != null && row(posts(home), "昨晚协助转移低洼地区群众二十三人") == null);
    }
}
