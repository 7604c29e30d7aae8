package cn.velvirio.esubao.circle;

import static cn.velvirio.esubao.Host.*;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;

import backend.BackendServer;
import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.viewBase.TabPostFragment.PostTabFragment;
import cn.velvirio.esubao.viewBase.TabPostFragment.PostTabFragmentAdapter;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;
import cn.velvirio.esubao.viewBiz.circle.CircleOfMineActivity;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;

/** Shared by the circle tests: the backend stand-in, the app after an account's login, a circle home and its posts. */
abstract class CircleRun {
    static final long WAIT = 15000;
    BackendServer server;
    /** The token of the earlier login the app started with. */
    String token;

    @Before
    public void startServer() throws Exception {
        server = startBackend();
    }

    @After
    public void endProcess() {
        Host.endProcess();
    }

    /** Starts the app as after the account's earlier login (0: none), up to the main screen. */
    MainActivity startApp(int accountId) {
        return Host.startApp(token = accountId == 0 ? null : server.issueToken(accountId));
    }

    /** My circles (nothing in the app opens it, so by intent). */
    CircleOfMineActivity myCircles(int accountId) {
        startApp(accountId);
        return launch(new Intent(app(), CircleOfMineActivity.class));
    }

    /** The account's circle home, reached from its circles (J13), with the first posts shown. */
    CircleActivity circleHome(int accountId, String circle) {
        View joined = myCircles(accountId).getSupportFragmentManager().getFragments().get(0).getView();
        shown(joined, circle);
        tap(joined, circle);
        CircleActivity home = follow(CircleActivity.class, WAIT);
        idleUntil(() -> posts(home) != null && posts(home).getChildCount() > 0
                && posts(home).getChildAt(0).findViewById(R.id.iv_post_menu) != null, WAIT); // a post, not the empty view
        return home;
    }

    /** The post list shown on the circle home (the selected post-type tab's), or null. */
    static RecyclerView posts(CircleActivity home) {
        Fragment tabs = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PostTabFragment && !f.isRemoving()).reduce((a, b) -> b).orElse(null);
        ViewPager pager = tabs == null || tabs.getView() == null ? null : tabs.getView().findViewById(R.id.view_pager);
        if (pager == null || pager.getAdapter() == null) return null;
        Fragment page = ((PostTabFragmentAdapter) pager.getAdapter()).getCurrentFragment();
        return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.recycler_view);
    }

    /** The row of the circle's post list showing the title, scrolled to if need be; null if none. */
    static View post(CircleActivity home, String title) {
        RecyclerView list = posts(home);
        for (int at = 0; list != null && at <= list.getAdapter().getItemCount(); at++) {
            View row = row(list, title);
            if (row != null) return row;
            list.scrollToPosition(at);
            idleFor(50);
        }
        return null;
    }

    /** Whether the app asked for a screen of this class since the last look. */
    static boolean asked(Class<?> type) {
        boolean found = false;
        for (Intent i; (i = nextStarted()) != null; ) found |= i.getComponent() != null && i.getComponent().getClassName().equals(type.getName());
        return found;
    }

    /** Lets the time pass on the wall clock (the app runs meanwhile): 700 ms lets replies in flight arrive. */
    static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() > end, WAIT);
    }

    /** The number of requests to the API path so far (e.g. "data/post/savePost"). */
    int calls(String path) {
        return (int) server.requests().stream().filter(r -> r.path.equals("/api/" + path)).count();
    }

    /** Waits for a new request to the API path after the given count, and returns it. */
    BackendServer.Recorded awaitCall(String path, int before) {
        idleUntil(() -> calls(path) > before, WAIT);
        return server.lastRequest("/api/" + path);
    }
}
