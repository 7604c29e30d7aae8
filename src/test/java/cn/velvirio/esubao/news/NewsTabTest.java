/*
 * Drives the news tab end to end under Robolectric with native graphics. Each test starts the app,
 * clicks tabs, scrolls, pulls and taps lists, and then checks the requests recorded by a local
 * BackendServer and the pages or intents the app opened. openApp or openMain sets the fields main
 * and home through shown(), and tabs() and page() read them, so one of those must run before any
 * view helper. AMap weather searches are captured in ShadowAMapWeatherSearch.SEARCHES, which setUp
 * clears, and answerWeather replies to them only after the app has made them. All waiting goes
 * through idle(), which idles until a condition holds, with 10000 passed as the limit.
 */
package cn.velvirio.esubao.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.amap.api.services.weather.LocalDayWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecast;
import com.amap.api.services.weather.LocalWeatherForecastResult;
import com.amap.api.services.weather.LocalWeatherLive;
import com.amap.api.services.weather.LocalWeatherLiveResult;
import com.amap.api.services.weather.WeatherSearchQuery;
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.ShadowAMapWeatherSearch;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.viewBase.TabNewFragment.NewsTabAdapter;
import cn.velvirio.esubao.viewBase.newsListFragmetn.HomeNewsListFragment;
import cn.velvirio.esubao.viewBase.newsListFragmetn.NewsCityListActivity;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;
import cn.velvirio.esubao.viewBiz.news.dev.HomeNewsFragment;
import cn.velvirio.esubao.viewBiz.news.science.ScienceFragment;
import cn.velvirio.esubao.viewBiz.news.science.ScienceListActivity;
import cn.velvirio.esubao.weights.LoadingDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/** J4–J9: the 首页 tab, run from StartActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewsTabTest {
    private BackendServer server;
    /**
     * Set by shown(); a recreate hands over a new activity that shown() must store again.
     */
    private MainActivity main;
    /**
     * The HomeNewsFragment found among main's fragments; stays null if none is attached.
     */
    private HomeNewsFragment home;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend();
        // SEARCHES is static, so without clearing, searches from an earlier test would be answered
        // again and would break the count of two in answerWeather.
        ShadowAMapWeatherSearch.SEARCHES.clear();
    }

    @After
    public void endProcess() {
        Host.endProcess();
    }

    // ---- J4 ----

    @Test
    public void categoriesBecomeTabsAndReselectRefreshes() {
        openApp();
        // Seven tabs, the current city first; index 4 is the science category and index 1 is the
        // hot list.
        assertEquals(Arrays.asList("杭州", "热点", "自然灾害", "事故灾难", "应急科普", "公共卫生", "社会安全"), Host.titles(tabs()));
        select(4);
        assertTrue(page() instanceof ScienceFragment);
        select(1);
        assertFalse(page() instanceof ScienceFragment);
        assertTrue(page() instanceof HomeNewsListFragment);

        // Counted before reselecting, so the wait below proves the reselect caused exactly one
        // more request.
        int asked = count("/api/data/news/page", "classifyKey", "hot_news");
        select(1); // reselecting refreshes from page 1
        idle(() -> count("/api/data/news/page", "classifyKey", "hot_news") == asked + 1);
        assertEquals("1", last("/api/data/news/page", "classifyKey", "hot_news").param("pageNum"));
    }

    // ---- J5 ----

    @Test
    public void newsListPagesPinsAndOpensDetail() {
        openApp();
        select(1);
        RecyclerView list = list();
        // One header row plus the ten rows of the first page.
        assertEquals(1 + 10, list.getAdapter().getItemCount());
        // pinned first, three pictures
        View pinned = Host.row(list, "杭州新增应急避难场所二十处");
        // Child 0 is the header, so the pinned item must be the first row after it.
        assertEquals(list.getChildAt(1), pinned);
        assertTrue(Host.texts(pinned).contains("置顶"));
        assertTrue(pinned.findViewById(R.id.civ_news_third_image).isShown());
        assertTrue(Host.row(list, "上海港受台风影响暂停部分作业").findViewById(R.id.civ_news_image).isShown());
        assertFalse(Host.texts(Host.row(list, "上海港受台风影响暂停部分作业")).contains("置顶"));

        // Scrolling far past the end asks for page 2, and the count rises from 11 to 12, so that
        // page adds one row.
        list.scrollBy(0, 100000); // to the end: the next page
        idle(() -> list.getAdapter().getItemCount() == 1 + 11);
        assertEquals("2", last("/api/data/news/page", "classifyKey", "hot_news").param("pageNum"));
        list.scrollBy(0, 100000);
        assertFalse(Host.row(list, "济南发布高温橙色预警").findViewById(R.id.civ_news_image).isShown());

        Host.row(list, "济南发布高温橙色预警").performClick();
        assertEquals(server.baseUrl() + "/detail/hot_news/29?isH5Shell=true", Host.pageOpened());

        // Tab 2 has a header above its list; the pull below must reload from page 1.
        select(2); // a list under its header: pulled down, it reloads from page 1
        idle(() -> page().getView().findViewById(R.id.cl_header_news_earthquake).isShown());
        int asked = count("/api/data/news/page", "classifyKey", "natural_disasters");
        pull(page().getView().findViewById(R.id.smart_refresh_layout));
        idle(() -> count("/api/data/news/page", "classifyKey", "natural_disasters") == asked + 1);
        assertEquals("1", last("/api/data/news/page", "classifyKey", "natural_disasters").param("pageNum"));
    }

    // ---- J6 ----

    @Test
    public void sectionsFilledFromTheirSources() throws Exception {
        openApp();
        // city tab: weather from AMap, asked for the tab's city
        answerWeather("杭州", 2);
        View header = page().getView();
        idle(() -> header.findViewById(R.id.tv_temp_today).isShown());
        assertTrue(Host.texts(header).containsAll(Arrays.asList("杭州", "小雨  16℃", "明天20℃/12℃", "1.3万人留下了足迹")));

        select(2); // earthquakes: area list (level >= 1, 3 rows) and this year's counts
        idle(() -> page().getView().findViewById(R.id.cl_header_news_earthquake).isShown());
        // The earthquake request must ask for level 1 and above in its JSON body.
        assertTrue(server.lastRequest("/api/data/earthquake/getData").body.contains("\"strLevel\":\"1\""));
        List<String> quake = Host.texts(page().getView());
        assertTrue(quake.containsAll(Arrays.asList("四川雅安市芦山县", "新疆喀什地区伽师县", "云南大理州漾濞县", "地震数量", "8")));
        // Only three area rows are shown, so this fourth area must be absent.
        assertFalse(quake.contains("河北唐山市古冶区"));

        select(3); // accidents: banner of the latest events and the counts of the last 30 days
        idle(() -> page().getView().findViewById(R.id.cl_header_news_accident).isShown());
        List<String> accidents = Host.texts(page().getView());
        assertTrue(accidents.containsAll(Arrays.asList("事故总数", "9", "道路交通事故", "4")));
        // Either title is accepted because the banner may show any of the latest events.
        assertTrue(accidents.contains("某工业园区反应釜泄漏事故") || accidents.contains("国道货车追尾事故"));
        Host.screenshot(main, "news-tab");
    }

    // ---- J7 ----

    @Test
    public void choosingACityReloadsItsNews() throws Exception {
        openApp();
        answerWeather("杭州", 2);
        View cityButton = page().getView().findViewById(R.id.btn_current_city);
        idle(cityButton::isShown);
        cityButton.performClick();
        NewsCityListActivity cities = Host.follow(NewsCityListActivity.class, 3000);
        RecyclerView rv = cities.findViewById(R.id.rv_city);
        idle(() -> Host.row(rv, "保定") != null);
        assertEquals("保定", Host.texts(rv.getChildAt(0)).get(0)); // in pinyin order

        View bar = cities.findViewById(R.id.indexBar_city); // touch "X": the list goes to 西安 / 厦门
        // height × 23.5/27 is the vertical middle of the 24th of 27 equal bands on the bar, which
        // the note above marks as X.
        touch(bar, bar.getWidth() / 2f, bar.getHeight() * (23.5f / 27));
        Host.idleFor(100);
        int first = ((LinearLayoutManager) rv.getLayoutManager()).findFirstVisibleItemPosition();
        assertTrue(Host.texts(rv.findViewHolderForAdapterPosition(first).itemView).get(0).matches("西安|厦门"));

        // Scrolls back to the top so the 北京 row is laid out before Host.row looks it up.
        rv.scrollToPosition(0);
        Host.idleFor(100);
        Host.row(rv, "北京").performClick();
        // Picking a city closes the picker and stores both its name and its area code in prefs.
        assertTrue(cities.isFinishing());
        assertEquals("北京", Host.prefs().getString("CURRENT_CITY_NAME", null));
        assertEquals("110100000000", Host.prefs().getString("CURRENT_CITY_AREA_CODE", null));
        idle(() -> Host.row(list(), "北京启动城市内涝应急预案") != null);
        assertTrue(count("/api/data/news/page", "areaCode", "110100000000") > 0);
        idle(() -> count("/api/data/area/view", "areaCode", "110100000000") > 0);
        assertEquals("北京", Host.titles(tabs()).get(0));
        assertNull(Host.row(list(), "杭州新增应急避难场所二十处"));
        // With one day the forecast holds today only, so no "明天" line may appear.
        answerWeather("北京", 1); // today only: no forecast shown, neither today's nor 杭州's
        idle(() -> Host.texts(list()).contains("8621人留下了足迹"));
        assertTrue(Host.texts(list()).stream().noneMatch(t -> t.startsWith("明天")));
        Host.screenshot(main, "news-city");

        // a city without news, searched for (typed and cleared twice, then typed at once): its
        // first page empties the list
        page().getView().findViewById(R.id.btn_current_city).performClick();
        NewsCityListActivity picker = Host.follow(NewsCityListActivity.class, 3000);
        RecyclerView again = picker.findViewById(R.id.rv_city);
        idle(() -> Host.row(again, "包头") != null);
        SearchView search = picker.findViewById(R.id.search_view_city);
        // Only the final query "bt" should matter: after the alternating inputs the list holds one
        // row.
        for (String typed : new String[]{"b", "", "b", "", "bt"}) {
            search.setQuery(typed, false);
        }
        Host.idleFor(300);
        assertEquals(1, again.getAdapter().getItemCount());
        // While searching, only the divider decoration stays on the list.
        assertEquals(1, again.getItemDecorationCount()); // one divider; the index titles are off while searching
        Host.row(again, "包头").performClick();
        idle(() -> count("/api/data/news/page", "areaCode", "150200000000") > 0);
        // The chosen city has no news, so its first page must clear the earlier rows.
        idle(() -> Host.row(list(), "北京启动城市内涝应急预案") == null);
        Host.screenshot(main, "news-city-empty");
    }

    // ---- J8 ----

    @Test
    public void earthquakeShareReachesWeChatAndDingTalk() {
        // Both apps are installed first so that the share intents can be started and captured.
        Host.installWeChat();
        Host.installDingTalk();
        openApp();
        select(2);
        idle(() -> page().getView().findViewById(R.id.btn_share_data).isShown());
        String url = server.baseUrl() + "/module/earthquake/#/earthquake-subject?isH5Shell=true";

        Intent toWeChat = share(R.id.tv_wechat);
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        SendMessageToWX.Req friend = new SendMessageToWX.Req(toWeChat.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
        assertEquals("地震专题", friend.message.title);
        // The description is a single space, not empty.
        assertEquals(" ", friend.message.description);
        assertEquals(url, ((WXWebpageObject) friend.message.mediaObject).webpageUrl);

        SendMessageToWX.Req moment = new SendMessageToWX.Req(share(R.id.tv_moments).getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, moment.scene);
        assertEquals(url, ((WXWebpageObject) moment.message.mediaObject).webpageUrl);

        Intent toDingTalk = share(R.id.tv_dingtalk);
        // The DingTalk share is sent as an intent whose data has the dingtalk scheme, not one
        // aimed at a component.
        assertEquals("dingtalk", toDingTalk.getData().getScheme());
        SendMessageToDD.Req dd = new SendMessageToDD.Req(toDingTalk.getExtras());
        assertEquals(url, ((DDWebpageMessage) dd.mMediaMessage.mMediaObject).mUrl);
    }

    // ---- J9 ----

    @Test
    public void scienceSectionsAndListsOpenTheirPages() throws Exception {
        openApp();
        select(4);
        View science = page().getView();
        idle(() -> Host.texts(science).contains("科普视频"));
        List<String> texts = Host.texts(science);
        assertTrue(texts.containsAll(Arrays.asList("防灾减灾", "安全生产", "急救常识", "家庭应急",
                "心肺复苏的正确步骤", "暴雨来临前，家庭需要做好哪些准备", "灭火器的正确使用方法", "4520次播放", "3:05", "4:00")));
        Host.screenshot(main, "news-science");
        // The refresh swaps in the next three items of the hot list; "4" is the rank shown beside
        // the first of them.
        science.findViewById(R.id.tv_refresh_top_news).performClick(); // the next three of the hot list
        Host.idleFor(100);
        assertTrue(Host.texts(science.findViewById(R.id.rv_science_top)).containsAll(Arrays.asList("4", "暴雨来临前，家庭需要做好哪些准备")));

        Host.findByText(science, "遇到山洪如何正确避险").performClick();
        assertEquals(server.baseUrl() + "/science-article/2?isImplantIndex=true&isH5Shell=true", Host.pageOpened());
        Host.findByText(science, "地震逃生演示").performClick();
        assertEquals(server.baseUrl() + "/module/event/#/video/2?isImplantIndex=1&isH5Shell=1", Host.pageOpened());

        RecyclerView types = science.findViewById(R.id.rv_science_type);
        Host.row(types, "防灾减灾").performClick();
        // followKept keeps the controller so that recreate() can be called on it later.
        ActivityController<ScienceListActivity> kept = followKept(ScienceListActivity.class);
        ScienceListActivity list = kept.get();
        TabLayout tabs = list.findViewById(R.id.tab_science_type);
        idle(() -> tabs.getTabCount() == 2);
        assertEquals("41", server.lastRequest("/api/ms/v1/data/subao/newsClassify/listNewsClassify").param("parentId"));
        RecyclerView articles = scienceList(list);
        // Ten articles on the first page; after the scroll, the second page adds one more.
        idle(() -> articles.getAdapter().getItemCount() == 10);
        articles.scrollBy(0, 100000);
        idle(() -> articles.getAdapter().getItemCount() == 11);
        articles.scrollBy(0, 100000);
        Host.row(articles, "大雾天气驾车安全要点").performClick();
        assertEquals(server.baseUrl() + "/science-article/22?isImplantIndex=true&isH5Shell=true", Host.pageOpened());

        // recreate() rebuilds the activity; its tabs and current list must come back without
        // another tap.
        ScienceListActivity turned = kept.recreate().get(); // a rotation: the pages come back from their saved state
        TabLayout turnedTabs = turned.findViewById(R.id.tab_science_type);
        idle(() -> turnedTabs.getTabCount() == 2);
        idle(() -> scienceList(turned).getAdapter().getItemCount() >= 10); // its type's articles again
    }

    // ---- branches and errors ----

    @Test
    public void noNetworkOrNoServerShowsTheHint() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved so it can be restored once the offline checks are done.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        openMain();
        View hint = home.getView().findViewById(R.id.net_error);
        assertTrue(hint.isShown());
        // While offline, no category request may reach the server.
        assertNull(server.lastRequest("/api/data/newsClassify/listNewsClassify"));
        hint.findViewById(R.id.btn_refresh).performClick();
        // The refresh button only shows a toast while there is still no network.
        assertEquals("网络连接失败", Host.toast());

        shadowOf(cm).setActiveNetworkInfo(network);
        hint.findViewById(R.id.btn_refresh).performClick();
        idle(() -> Host.titles(tabs()).size() == 7);
        assertFalse(hint.isShown());

        // Once the server is stopped, the request itself fails and the same hint must come back.
        server.stop(); // the server gone: the request fails, the hint comes back
        hint.findViewById(R.id.btn_refresh).performClick();
        idle(hint::isShown);
    }

    @Test
    public void serverAnsweringAnErrorShowsTheHint() {
        // Committed before launch; the prefs value "SERVER" becomes a base path with no API under
        // it, so every call gets 404.
        Host.prefs().edit().putString("SERVER", server.baseUrl() + "/moved").commit(); // no API there: 404
        openMain();
        View hint = home.getView().findViewById(R.id.net_error);
        idle(hint::isShown);
        // After the error the loading dialog must be closed.
        assertFalse(LoadingDialog.isLoading());
    }

    @Test
    public void recreatedPagesKeepTheirCategories() {
        Host.prefs().edit().putBoolean(Const.ISFIRST, false).commit();
        Host.tapIcon();
        ActivityController<MainActivity> kept = followKept(MainActivity.class);
        shown(kept.get());
        idle(this::ready);
        // shown() is called again with the recreated activity so that home points at its new
        // fragment.
        shown(kept.recreate().get()); // a rotation: the pages come back from their saved state
        idle(this::ready);
        idle(() -> Host.row(list(), "杭州新增应急避难场所二十处") != null);
        // 330100000000 is the area code these requests carry for the default city's list.
        int asked = count("/api/data/news/page", "areaCode", "330100000000");
        pull(page().getView().findViewById(R.id.smart_refresh_layout));
        idle(() -> count("/api/data/news/page", "areaCode", "330100000000") == asked + 1);
    }

    @Test
    public void cityUnknownToTheServerAndScienceTypeWithoutArticles() {
        // A city and area code stored before launch that the server does not know.
        Host.prefs().edit().putString("CURRENT_CITY_NAME", "安吉").putString("CURRENT_CITY_AREA_CODE", "330523000000").commit();
        openApp();
        answerWeather("安吉", 2);
        View header = page().getView().findViewById(R.id.tv_num_visit);
        idle(() -> header.isShown() && server.lastRequest("/api/data/area/view") != null);
        Host.idleFor(300);
        assertEquals("330523000000", server.lastRequest("/api/data/area/view").param("areaCode"));
        // The server answers code 1005 for this area, so the visit count stays blank.
        assertEquals("", ((TextView) header).getText().toString()); // code 1005: no count
        assertEquals(1, list().getAdapter().getItemCount()); // header only: no news for that city

        select(4);
        View science = page().getView();
        idle(() -> Host.row(science.findViewById(R.id.rv_science_type), "家庭应急") != null);
        Host.row(science.findViewById(R.id.rv_science_type), "家庭应急").performClick();
        ScienceListActivity list = Host.follow(ScienceListActivity.class, 3000);
        TabLayout tabs = list.findViewById(R.id.tab_science_type);
        idle(() -> tabs.getTabCount() == 3);
        // The third tab is the type with no articles.
        tabs.getTabAt(2).view.performClick();
        idle(() -> count("/api/ms/v1/data/science/article/pageScienceArticle", "classifyKey", "science_family_school") > 0);
        // The empty list shows its placeholder row.
        idle(() -> Host.texts(scienceList(list)).contains("暂无数据"));
    }

    // ---- helpers ----

    /** Shares the earthquake page through one target of the share popup; returns what went to the other app. */
    private Intent share(int target) {
        // The share button opens a popup; choosing a target must close it and start exactly one
        // intent, which is returned.
        page().getView().findViewById(R.id.btn_share_data).performClick();
        PopupWindow popup = Host.popup();
        assertTrue(popup.isShowing());
        popup.getContentView().findViewById(target).performClick();
        assertFalse(popup.isShowing());
        Intent sent = Host.nextStarted();
        assertNotNull(sent);
        return sent;
    }

    /** Starts the app from its launcher screen and waits for the 首页 tab's categories. */
    private void openApp() {
        openMain();
        idle(this::ready);
    }

    private boolean ready() {
        // Ready means the seven category tabs exist and the current page has its view.
        return Host.titles(tabs()).size() == 7 && page() != null && page().getView() != null;
    }

    private void openMain() {
        shown(Host.startApp(null));
    }

    private void shown(MainActivity activity) {
        main = activity;
        // Every fragment is checked; if several match, the last one wins.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof HomeNewsFragment) {
                home = (HomeNewsFragment) f;
            }
        }
    }

    /** Like Host.follow, but keeps the activity's controller, so the system can recreate it. */
    private static <T extends Activity> ActivityController<T> followKept(Class<T> type) {
        // Host.started waits for the launched intent with 10000 as the limit, and setup() then
        // runs the activity through its start-up lifecycle.
        return Robolectric.buildActivity(type, Host.started(type, 10000)).setup();
    }

    private static void idle(BooleanSupplier condition) {
        Host.idleUntil(condition, 10000);
    }

    private TabLayout tabs() {
        return home.getView().findViewById(R.id.table_layout);
    }

    private void select(int tab) {
        tabs().getTabAt(tab).view.performClick();
        // A fixed idle lets the tab switch settle, then the wait continues until the new page has
        // a view.
        Host.idleFor(300);
        idle(() -> page() != null && page().getView() != null);
    }

    /** The page of the selected category. */
    private HomeNewsListFragment page() {
        ViewPager pager = home.getView().findViewById(R.id.view_pager);
        // The adapter is null until the categories load, so page() returns null and callers such
        // as ready() must check for that.
        return pager.getAdapter() == null ? null : ((NewsTabAdapter) pager.getAdapter()).getCurrentFragment();
    }

    private RecyclerView list() {
        return page().getView().findViewById(R.id.recycler_view);
    }

    private static RecyclerView scienceList(ScienceListActivity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // instantiateItem at the current position returns the fragment the adapter holds there.
        Fragment shown = (Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem());
        return shown.getView().findViewById(R.id.recycler_view);
    }

    /** The latest request to the path with the given parameter value. */
    private BackendServer.Recorded last(String path, String param, String value) {
        BackendServer.Recorded found = null;
        for (BackendServer.Recorded r : server.requests()) {
            // Each match overwrites found, so the last match in recorded order wins; null if none
            // match.
            found = r.path.equals(path) && value.equals(r.param(param)) ? r : found;
        }
        return found;
    }

    private int count(String path, String param, String value) {
        int n = 0;
        for (BackendServer.Recorded r : server.requests()) {
            // Counts recorded requests whose path is equal and whose parameter equals value; a
            // missing parameter never matches.
            n += r.path.equals(path) && value.equals(r.param(param)) ? 1 : 0;
        }
        return n;
    }

    /** AMap answers the app's two searches for the city, as its service would: live weather and the forecast. */
    /** AMap answers the city's searches; its forecast starts with today and holds this many days. */
    private static void answerWeather(String city, int days) {
        // asked counts this city's searches; the check at the end demands exactly two, one live
        // and one forecast.
        int asked = 0;
        for (ShadowAMapWeatherSearch s : ShadowAMapWeatherSearch.SEARCHES) {
            if (!city.equals(s.city())) {
                continue;
            }
            asked++;
            WeatherSearchQuery query = new WeatherSearchQuery(city, s.type());
            if (s.type() == WeatherSearchQuery.WEATHER_TYPE_LIVE) {
                LocalWeatherLive live = new LocalWeatherLive();
                live.setCity(city);
                live.setWeather("小雨");
                live.setTemperature("16");
                s.listener.onWeatherLiveSearched(LocalWeatherLiveResult.createPagedResult(query, live), 1000);
            } else {
                LocalDayWeatherForecast today = new LocalDayWeatherForecast();
                today.setDayTemp("18");
                today.setNightTemp("11");
                LocalDayWeatherForecast tomorrow = new LocalDayWeatherForecast();
                tomorrow.setDayTemp("20");
                tomorrow.setNightTemp("12");
                LocalWeatherForecast forecast = new LocalWeatherForecast();
                // subList(0, days) keeps today only for 1 day and today plus tomorrow for 2; a
                // value above 2 throws.
                forecast.setWeatherForecast(Arrays.asList(today, tomorrow).subList(0, days));
                s.listener.onWeatherForecastSearched(LocalWeatherForecastResult.createPagedResult(query, forecast), 1000);
            }
        }
        // Fails if the app has not yet issued both searches for the city, or has issued them more
        // than once.
        assertEquals(2, asked);
    }

    /** A finger pulling the list down from its top. */
    private static void pull(View layout) {
        // Goes down at y=50, moves in steps of 100 from 100 to 900, with each event's time offset
        // by its y, and lifts at 900 after 1000: a drag of 850.
        float x = layout.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
        for (int y = 100; y <= 900; y += 100) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, 900, 0));
    }

    private static void touch(View view, float x, float y) {
        // A plain tap: down and up at the same point, 50 apart in event time.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
