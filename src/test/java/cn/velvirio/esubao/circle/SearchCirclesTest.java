/*
 * Searches for circles on the search screen under Robolectric and joins circles from the results,
 * checking each step against the backend calls in the order they were recorded. Joining an open
 * circle opens that circle's home and runs the search again. A private circle goes through an
 * apply dialog and afterwards only shows a pending state. The test also reads the screen's result
 * list by reflection, to check that the row data changes along with the view.
 */
package cn.velvirio.esubao.circle;

import static cn.velvirio.esubao.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.circle.CircleBean;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;
import cn.velvirio.esubao.viewBiz.circle.srearch.CircleSearchActivity;

/** J14: searching circles and joining from the results. */
@RunWith(RobolectricTestRunner.class)
public class SearchCirclesTest extends CircleRun {

    @Test
    public void joinAnOpenCircleAndApplyToAPrivateOneFromTheResults() throws Exception {
        startApp(3);
        CircleSearchActivity search = launch(new Intent(app(), CircleSearchActivity.class));
        SearchView words = search.findViewById(R.id.search_view_circle);
        RecyclerView list = search.findViewById(R.id.recycler_view);
        // Submitting the query (second argument true) triggers the query call, which is checked as
        // the first one recorded.
        words.setQuery("社区", true);
        assertEquals("社区", awaitCall("data/circle/query", 0).param("circleName"));
        shown(list, "加入");
        View row = row(list, "社区防灾志愿者");
        assertEquals("[社区防灾志愿者, 公开, 邻里守望，共建韧性社区, 2个成员·3条帖子, 加入]", texts(row).toString());
        // The copy holds the same bean objects as the screen's circleList, so a later change to a
        // bean's join status also shows through the copy.
        List<CircleBean> found = new ArrayList<>(ReflectionHelpers.<List<CircleBean>>getField(search, "circleList"));
        tap(row, "加入");
        assertEquals("3", awaitCall("data/accRCircle/intoCircle", 0).param("circleId"));
        CircleActivity home = follow(CircleActivity.class, WAIT);
        assertEquals(3, home.getIntent().getIntExtra("circleId", 0));
        // the search runs again and the result shows the membership
        awaitCall("data/circle/query", 1);
        shown(list, "已加入");
        shown(home.getWindow().getDecorView(), "3圈友");
        // the row, bound again before the search returns, shows the membership too
        assertEquals(1, found.stream().filter(c -> c.getId() == 3).findFirst().get().getJoinStatus());

        // a private circle asks to apply, then waits
        words.setQuery("危化品", true);
        assertEquals("危化品", awaitCall("data/circle/query", 2).param("circleName"));
        shown(list, "危化品安全专家组");
        assertTrue(texts(row(list, "危化品安全专家组")).contains("私密"));
        click(row(list, "危化品安全专家组"));
        tap(dialog("申请加入"), "申请加入");
        // The private circle's apply request uses the same intoCircle call, here the second one
        // recorded.
        assertEquals("2", awaitCall("data/accRCircle/intoCircle", 1).param("circleId"));
        idleUntil(() -> "申请发送成功，请等待审核".equals(toast()), WAIT);
        shown(list, "审核中");
        click(row(list, "危化品安全专家组"));
        assertEquals("请耐心等待审核", toast());
        // Tapping a pending row only shows a toast and does not open the circle home.
        assertFalse(asked(CircleActivity.class));
    }
}
