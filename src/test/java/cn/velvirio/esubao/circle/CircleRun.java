package cn.velvirio.esubao.circle;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.Predicate;

import backend.BackendServer;
import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.viewBase.TabCircleFragment.CircleListFragment;
import cn.velvirio.esubao.viewBase.TabPostFragment.PostListFragment;
import cn.velvirio.esubao.viewBase.TabPostFragment.PostTabFragment;
import cn.velvirio.esubao.viewBase.TabPostFragment.PostTabFragmentAdapter;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;
import cn.velvirio.esubao.viewBiz.circle.CircleOfMineActivity;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;
import cn.velvirio.esubao.viewBiz.mian.StartActivity;

/** Shared by the circle tests: the backend stand-in, the app started as a new process, and what the user sees. */
abstract class CircleRun {
    static final long WAIT = 15000;
    BackendServer server;
    /** The token of the earlier login the app started with. */
    String token;

    @Before
    public void startBackend() throws Exception {
        newProcess();
        server = Host.startBackend();
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** A new app process: the singletons the app keeps in static fields start unset. */
    static void newProcess() throws Exception {
        String[] singletons = {"cn.velvirio.esubao.event.RxEvent#instance", "cn.velvirio.sc_network.rxbus.RxBus#instance",
                "cn.velvirio.esubao.net.RetrofitWrapper#instance", "cn.velvirio.esubao.weights.LoadingDialog#sDialog",
                "cn.velvirio.esubao.wxapi.WxShareAndLoginUtils#iwxapi", "cn.velvirio.esubao.ddshare.DDShareAndLoginUtils#iddShareApi"};
        for (String s : singletons) {
            java.lang.reflect.Field f = Class.forName(s.split("#")[0]).getDeclaredField(s.split("#")[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        DataModel.clearData();
        MainActivity.isInited = false;
    }

    /** Starts the app at its launcher screen, as after the account's earlier login (0: none), up to the main screen. */
    MainActivity startApp(int accountId) {
        Host.app().getSharedPreferences(Host.app().getPackageName(), Context.MODE_PRIVATE).edit().putBoolean("ISFIRST", false)
                .putString("TOKEN", token = accountId == 0 ? "" : server.issueToken(accountId)).commit();
        Host.launch(new Intent(Host.app(), StartActivity.class));
        return follow(MainActivity.class);
    }

    /** The account's circle home, reached from its circles (J13), with the first posts shown. */
    CircleActivity circleHome(int accountId, String circle) {
        startApp(accountId);
        CircleOfMineActivity mine = open(CircleOfMineActivity.class);
        View joined = fragment(mine, CircleListFragment.class).getView();
        awaitText(joined, circle);
        row(joined.findViewById(R.id.recycler_view), circle).performClick();
        CircleActivity home = follow(CircleActivity.class);
        await(() -> posts(home) != null && posts(home).getChildCount() > 0);
        return home;
    }

    /** The post list shown on the circle home (the selected post-type tab's), or null. */
    static RecyclerView posts(CircleActivity home) {
        Fragment tabs = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PostTabFragment && !f.isRemoving()).reduce((a, b) -> b).orElse(null);
        ViewPager pager = tabs == null || tabs.getView() == null ? null : tabs.getView().findViewById(R.id.view_pager);
        if (pager == null || pager.getAdapter() == null) return null;
        PostListFragment page = ((PostTabFragmentAdapter) pager.getAdapter()).getCurrentFragment();
        return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.recycler_view);
    }

    /**
     * Waits until the app asks for a screen of this class and starts it, with its own copy of the
     * intent, as the system hands it over through a parcel.
     */
    static <T extends Activity> T follow(Class<T> type) {
        Intent[] asked = new Intent[1];
        await(() -> (asked[0] = started(type)) != null);
        Parcel parcel = Parcel.obtain();
        asked[0].writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return Host.launch(copy);
    }

    /** Opens a screen by intent (the screens nothing in the app opens). */
    static <T extends Activity> T open(Class<T> type) {
        return Host.launch(new Intent(Host.app(), type));
    }

    static void await(java.util.function.BooleanSupplier condition) {
        Host.idleUntil(condition, WAIT);
    }

    /** Lets replies in flight arrive and be handled. */
    static void settle() {
        pause(700);
    }

    /** Lets the time pass on the wall clock (the app runs meanwhile). */
    static void pause(long ms) {
        long end = System.currentTimeMillis() + ms;
        await(() -> System.currentTimeMillis() > end);
    }

    /** The number of requests to the API path so far (e.g. "data/post/savePost"). */
    int calls(String path) {
        return (int) server.requests().stream().filter(r -> r.path.equals("/api/" + path)).count();
    }

    /** Waits for a new request to the API path after the given count, and returns it. */
    BackendServer.Recorded awaitCall(String path, int before) {
        await(() -> calls(path) > before);
        return server.lastRequest("/api/" + path);
    }

    static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return type.cast(activity.getSupportFragmentManager().getFragments().stream().filter(type::isInstance).findFirst().get());
    }

    static View screen(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    /** The first visible view under root that the test accepts, or null. */
    static View find(View root, Predicate<View> test) {
        if (root.getVisibility() != View.VISIBLE) return null;
        if (test.test(root)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View v = find(((ViewGroup) root).getChildAt(i), test);
            if (v != null) return v;
        }
        return null;
    }

    /** The visible view under root showing exactly this text, or null. */
    static TextView textView(View root, String text) {
        return (TextView) find(root, v -> v instanceof TextView && ((TextView) v).getText().toString().trim().equals(text));
    }

    /** Waits for the text to show under root, then clicks it. */
    static void click(View root, String text) {
        awaitText(root, text);
        textView(root, text).performClick();
        Host.idleFor(10);
    }

    /** Waits until the text shows under root. */
    static void awaitText(View root, String text) {
        await(() -> textView(root, text) != null);
    }

    /** The row of the list showing this text, scrolled to if need be; null if none. */
    static View row(RecyclerView list, String text) {
        for (int at = 0; at <= list.getAdapter().getItemCount(); at++) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (textView(list.getChildAt(i), text) != null) return list.getChildAt(i);
            }
            list.scrollToPosition(at);
            Host.idleFor(50);
        }
        return null;
    }

    static View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** The content of the popup window shown last. */
    static View popup() {
        return shadowOf(Host.app()).getLatestPopupWindow().getContentView();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The next screen of this class the app asked for so far, or null. */
    static Intent started(Class<? extends Activity> type) {
        for (Intent i; (i = Host.nextStarted()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) return i;
        }
        return null;
    }
}
