package cn.velvirio.esubao.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.circle.PostTypeList;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;
import cn.velvirio.esubao.viewBiz.circle.CirclePublishPostActivity;
import cn.velvirio.esubao.viewBiz.circle.CircleShareActivity;

/** J11: a circle's home. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleHomeTest extends CircleRun {

    @Test
    public void memberSeesTheCircleQuitsJoinsAndOpensItsPages() throws Exception {
        CircleActivity home = circleHome(5, "杭州应急救援圈");
        View page = screen(home);
        assertTrue(Host.texts(page).containsAll(List.of("杭州应急救援圈", "4圈友", "已加入", "全部", "通知公告", "救援动态", "经验分享")));
        assertFalse(home.findViewById(R.id.iv_circle_manage).isShown());
        Host.screenshot(home, "circle_home");

        click(page, "已加入");
        click(dialog(), "确认");
        assertEquals("1", awaitCall("data/accRCircle/quitCircle", 0).param("circleId"));
        awaitText(page, "未加入");
        click(page, "未加入");
        click(dialog(), "确认");
        awaitCall("data/accRCircle/intoCircle", 0);
        awaitText(page, "已加入");

        String query = "?token=" + token + "&circleId=1";
        click(page, "杭州应急救援圈");
        assertEquals(server.baseUrl() + "/circle-info" + query, started(H5Activity.class).getStringExtra(WebUtils.EXTRA_URL));
        click(page, "4圈友");
        assertEquals(server.baseUrl() + "/member-manage" + query, started(H5Activity.class).getStringExtra(WebUtils.EXTRA_URL));
        home.findViewById(R.id.iv_circle_share).performClick();
        Intent share = started(CircleShareActivity.class);
        assertEquals("1", share.getStringExtra(CircleShareActivity.SHARE_ID));
        assertEquals("杭州应急救援圈", share.getStringExtra(CircleShareActivity.SHARE_NAME));
        home.findViewById(R.id.afb_post).performClick();
        Intent publish = started(CirclePublishPostActivity.class);
        assertEquals("1", publish.getStringExtra("circleId"));
        List<PostTypeList.PostType> types = publish.getParcelableArrayListExtra("postTypeList");
        assertEquals(4, types.size());
    }
}
