package cn.velvirio.esubao.circle;

import static org.junit.Assert.assertEquals;

import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;
import cn.velvirio.esubao.viewBiz.circle.srearch.CircleSearchActivity;

/** J14: searching circles and joining from the results. */
@RunWith(RobolectricTestRunner.class)
public class SearchCirclesTest extends CircleRun {

    private RecyclerView search(String words) throws Exception {
        startApp(3);
        CircleSearchActivity search = open(CircleSearchActivity.class);
        ((SearchView) search.findViewById(R.id.search_view_circle)).setQuery(words, true);
        assertEquals(words, awaitCall("data/circle/query", 0).param("circleName"));
        RecyclerView list = search.findViewById(R.id.recycler_view);
        awaitText(list, "加入");
        return list;
    }

    @Test
    public void searchThenJoinAnOpenCircleFromTheResults() throws Exception {
        RecyclerView list = search("社区");
        View row = row(list, "社区防灾志愿者");
        assertEquals("[社区防灾志愿者, 公开, 邻里守望，共建韧性社区, 2个成员·3条帖子, 加入]", Host.texts(row).toString());
        click(row, "加入");
        assertEquals("3", awaitCall("data/accRCircle/intoCircle", 0).param("circleId"));
        CircleActivity home = follow(CircleActivity.class);
        assertEquals(3, home.getIntent().getIntExtra("circleId", 0));
        // the search runs again and the result shows the membership
        awaitCall("data/circle/query", 1);
        awaitText(list, "已加入");
        awaitText(screen(home), "3圈友");
    }

    @Test
    public void privateCircleResultAsksToApplyThenWaits() throws Exception {
        RecyclerView list = search("危化品");
        View row = row(list, "危化品安全专家组");
        assertEquals("私密", textView(row, "私密").getText().toString());
        row.performClick();
        click(dialog(), "申请加入");
        assertEquals("2", awaitCall("data/accRCircle/intoCircle", 0).param("circleId"));
        await(() -> "申请发送成功，请等待审核".equals(toast()));
        awaitText(list, "审核中");
        row(list, "危化品安全专家组").performClick();
        assertEquals("请耐心等待审核", toast());
        assertEquals(null, started(CircleActivity.class));
    }
}
