/*
 * Checks the 直播 tab for seed user 1 against a local BackendServer. Each test logs in, switches to
 * the tab, finds HomeVideoFragment's RecyclerView and waits until it shows the six known points in
 * order. The tests then act through list rows and each row's popup menu. They check both what the
 * list shows and the parameters the app sent to the server. The tall screen qualifier lets all six
 * rows be laid out at once, which names() relies on because it reads only attached child views.
 */
package cn.velvirio.esubao.viewBiz.mian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;

/** J33: the 直播 tab of a user with priority video (seed user 1, who has 钱江四桥 pinned). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1400dp")
public class LiveVideoTest {
    /**
     * The server's full list in display order, with the pinned 钱江四桥 first; after each search, pin
     * or unpin, the tests wait for this order to return.
     */
    private static final List<String> ALL = Arrays.asList("钱江四桥水位监测点", "西湖景区断桥监控点", "杭州东站东广场",
            "萧山城厢街道积水监测点", "余杭良渚隧道入口", "滨江化工园区大门");

    private BackendServer server;
    private MainActivity main;
    private View tab;
    private RecyclerView list;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend();
        main = Host.startApp(server.issueToken(1));
        Host.tab(main, "直播");
        // Looks through the attached fragments for the video tab; if none matched, tab would stay
        // null and the next line would throw.
        for (androidx.fragment.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeVideoFragment) tab = f.getView();
        }
        list = tab.findViewById(R.id.recycler_view);
        // The list loads asynchronously, so the test waits up to five seconds for all six names.
        Host.idleUntil(() -> names().equals(ALL), 5000);
    }

    @After
    public void endProcess() {
        Host.endProcess();
    }

    /**
     * Collects names from the rows laid out now, skipping children without a name view, so it
     * reflects the screen rather than the adapter's data.
     */
    private List<String> names() {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.tv_video_name);
            if (name != null) out.add(name.getText().toString());
        }
        return out;
    }

    /**
     * Opens a row's popup menu and taps the item with this id; as the tests show, pop_first pins
     * and pop_third unpins.
     */
    private void menu(String name, int item) {
        Host.row(list, name).findViewById(R.id.iv_post_menu).performClick();
        PopupWindow popup = Host.popup();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(item).performClick();
    }

    @Test
    public void listSearchPinAndOpen() throws Exception {
        // The pinned row shows the pin marker.
        assertEquals(View.VISIBLE, Host.row(list, "钱江四桥水位监测点").findViewById(R.id.iv_post_top).getVisibility());
        Host.screenshot(main, "J33-live-videos");

        // search by name, then cancel
        EditText query = tab.findViewById(R.id.search_src_text);
        query.setText("西湖");
        // The search runs on the IME search action, and the text is sent as videoName.
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Host.idleUntil(() -> names().equals(Arrays.asList("西湖景区断桥监控点")), 5000);
        assertEquals("西湖", server.lastRequest("/api/data/video/list").param("videoName"));
        tab.findViewById(R.id.btn_cancel_search).performClick();
        Host.idleUntil(() -> names().equals(ALL), 5000);

        // pin 杭州东站, then unpin it
        menu("杭州东站东广场", R.id.pop_first);
        // Pinning moves the row to the top once the server has been sent isTop 1 with the row's
        // devId.
        Host.idleUntil(() -> names().indexOf("杭州东站东广场") == 0, 5000);
        assertEquals("1", server.lastRequest("/api/data/video/setTop").param("isTop"));
        assertEquals("330100003", server.lastRequest("/api/data/video/setTop").param("devId"));
        menu("杭州东站东广场", R.id.pop_third);
        Host.idleUntil(() -> names().equals(ALL), 5000);
        assertEquals("0", server.lastRequest("/api/data/video/setTop").param("isTop"));

        // a tap opens the video page with the stream
        Host.row(list, "余杭良渚隧道入口").performClick();
        // The tap starts H5Activity with the page URL and the row's stream URL as extras; the test
        // then launches that intent itself.
        Intent open = Host.nextStarted();
        assertEquals(server.baseUrl() + "/video", open.getStringExtra(WebUtils.EXTRA_URL));
        String stream = server.baseUrl() + "/live/330100005.m3u8";
        assertEquals(stream, open.getStringExtra(WebUtils.VIDEO_URL));
        H5Activity page = Host.launch(open);
        WebView web = page.findViewById(R.id.webview);
        assertEquals(server.baseUrl() + "/video", shadowOf(web).getLastLoadedUrl());
        // Finishing the page load passes the stream to the page: within the 600 ms idle it is
        // written into localStorage as videoSrc, quoted as a JSON string.
        shadowOf(web).getWebViewClient().onPageFinished(web, server.baseUrl() + "/video");
        Host.idleFor(600);
        assertEquals("window.localStorage.setItem('videoSrc'," + JSONObject.quote(stream) + ");",
                shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test
    public void pinWhileTheServerIsDownSaysSo() {
        // With the server stopped, pinning fails: a toast says so, the popup closes and the order
        // is unchanged.
        server.stop();
        menu("杭州东站东广场", R.id.pop_first);
        Host.idleUntil(() -> "操作失败，请检查网络稍后重试".equals(Host.toast()), 10000);
        assertFalse(Host.popup().isShowing());
        assertEquals(ALL, names());
    }
}
