/*
 * Tests the app's web page screens and its web fragments under Robolectric, against a local
 * backend that is started before each test. Pages are opened with a URL extra through open. Tests
 * then read the WebView's shadow for the last loaded URL, the clients installed on it and the JS
 * bridge. Each test therefore asserts what the page loaded, or what it told the web content,
 * rather than what it rendered. The tests cover the news detail page and back navigation, title
 * and token rules per URL, load timeout and refresh, the earthquake page's location notice, the
 * file chooser, hosted fragments, and which origins get the bridge and the camera.
 */
package cn.velvirio.esubao.h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import backend.BackendServer;
import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.event.Event;
import cn.velvirio.esubao.event.RxEvent;
import cn.velvirio.esubao.h5.dev.VelvirioWebView;
import cn.velvirio.esubao.h5.dev.VelvirioWebViewClient;
import cn.velvirio.esubao.utils.FileUtils;
import cn.velvirio.esubao.viewBiz.h5.H5QuanziFragment;
import cn.velvirio.esubao.viewBiz.h5.H5SubaoFragment;
import cn.velvirio.esubao.viewBiz.h5.H5ZhiboFragment;
import cn.velvirio.esubao.weights.H5Loading;

/** J30 (H5Activity, H5EarthquakeActivity, VelvirioWebChromeClient, FileUtils, WebUtils) and J37 (the H5 fragments hosted). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H5PageTest {
    private BackendServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new backend; base is its root URL, used to build page addresses.
        server = Host.startBackend();
        base = server.baseUrl();
    }

    @After
    public void endProcess() {
        // Paired with setUp; JUnit runs it even when a test fails.
        Host.endProcess();
    }

    static <T extends Activity> T open(Class<T> type, String url) {
        // The URL is passed under WebUtils.EXTRA_URL; a null url is passed through as it is.
        return Host.launch(new Intent(Host.app(), type).putExtra(WebUtils.EXTRA_URL, url));
    }

    static WebView web(Activity a) {
        return a.findViewById(R.id.webview);
    }

    static String title(Activity a) {
        // Returns null when the native action bar is not visible, so tests can tell a hidden bar
        // apart from an empty title.
        return a.findViewById(R.id.rl_action_bar).getVisibility() == View.VISIBLE ? Host.text(a, R.id.title) : null;
    }

    @Test
    public void newsDetailFromTheNewsList() throws Exception {
        // Starts the app signed in with a token issued by this backend.
        Activity main = Host.startApp(server.issueToken(1));
        View screen = main.getWindow().getDecorView();
        String news = "杭州发布暴雨橙色预警，多部门联合值守";
        // Waits up to 10 s for the news item to show on the main screen before tapping it.
        Host.idleUntil(() -> Host.findByText(screen, news) != null, 10000);
        Host.tap(screen, news);
        H5Activity page = Host.follow(H5Activity.class, 5000);
        String url = shadowOf(web(page)).getLastLoadedUrl();
        // The detail URL must end with the shell flag and the current token; the full URL is shown
        // if the check fails.
        assertTrue(url, url.startsWith(base + "/detail/") && url.endsWith("/1?isH5Shell=true&token=" + DataModel.getToken()));

        TextView replies = page.getActionTextView();
        Host.idleUntil(() -> replies.isShown(), 5000);
        assertEquals("3人参与评论", replies.getText().toString());
        // The reply count comes from the reply page request, whose relateId matches the trailing 1
        // in the detail URL.
        assertEquals("1", server.lastRequest("/api/data/newsReply/pageNewsReply").param("relateId"));
        assertEquals("", title(page));
        Host.screenshot(page, "J30-news-detail");
        replies.performClick();
        // Tapping the reply count runs a script in the page instead of opening a new screen.
        assertEquals("javascript:scrollToReply()", shadowOf(web(page)).getLastLoadedUrl());

        // the page's JS bridge
        H5Activity js = (H5Activity) shadowOf(web(page)).getJavascriptInterface("velvirio");
        assertEquals(DataModel.getToken(), js.getToken());
        assertTrue(js.isH5Shell());

        // back goes through the page's history, then closes the page
        shadowOf(web(page)).pushEntryToHistory(url);
        shadowOf(web(page)).pushEntryToHistory(base + "/detail/hot_news/9");
        page.onBackPressed();
        assertEquals(1, shadowOf(web(page)).getGoBackInvocations());
        assertFalse(page.isFinishing());
        page.onBackPressed();
        assertTrue(page.isFinishing());
    }

    @Test
    public void toolbarTitleAndTokenFollowTheUrl() {
        // Each pair is a path and its expected title: an empty string for a visible bar with no
        // title, and null for a hidden bar.
        String[][] pages = {{"/topic-detail?id=3", ""}, {"/msg?token=t", "消息"}, {"/releated-to-me?token=t", "与我相关"},
                {"/privacy_protection?nativeHeader=true", "应急头条隐私政策"},
                {"/user_agreement?nativeHeader=true", "应急头条用户协议"}, {"/circle?token=t", null}};
        for (String[] p : pages) {
            H5Activity page = open(H5Activity.class, base + p[0]);
            assertEquals(p[0], p[1], title(page));
            // None of these URLs is a detail page, so each loads unchanged, whatever token it
            // carries.
            assertEquals(base + p[0], shadowOf(web(page)).getLastLoadedUrl());
        }
        // no address: the page says so and closes
        H5Activity none = open(H5Activity.class, null);
        assertTrue(none.isFinishing());
        assertEquals("访问地址异常，请稍后重试", Host.toast());

        // a logged-in user's detail page gets the token the link lacks
        DataModel.setToken("tk123");
        // A detail URL without a token, or with token=undefined, loads with the stored token
        // instead.
        assertEquals(base + "/detail/hot_news/9?isH5Shell=true&token=tk123",
                shadowOf(web(open(H5Activity.class, base + "/detail/hot_news/9?isH5Shell=true"))).getLastLoadedUrl());
        assertEquals(base + "/detail/hot_news/9?isH5Shell=true&token=tk123",
                shadowOf(web(open(H5Activity.class, base + "/detail/hot_news/9?isH5Shell=true&token=undefined"))).getLastLoadedUrl());
    }

    @Test
    public void loadTimeoutShowsErrorViewAndRefreshReloads() throws Exception {
        String url = base + "/msg?token=t&nativeHeader=true";
        H5Activity page = open(H5Activity.class, url);
        WebView web = web(page);
        VelvirioWebViewClient client = (VelvirioWebViewClient) shadowOf(web).getWebViewClient();
        // Feeding a request to the client makes it act as if the page began loading: the WebView
        // is hidden and the loading dialog shows.
        client.shouldInterceptRequest(web, Host.request(url));
        Host.idleFor(100);
        assertEquals(View.INVISIBLE, web.getVisibility());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof H5Loading && loading.isShowing());

        // Advancing 60 s with no stop signal triggers the timeout: the error view shows, the
        // WebView is gone, the bar is hidden and the dialog is dismissed.
        Host.idleFor(60000);
        View error = page.findViewById(R.id.no_network);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        assertNull(title(page));
        assertFalse(loading.isShowing());
        Host.screenshot(page, "J30-load-error");

        ConnectivityManager cm = Host.app().getSystemService(ConnectivityManager.class);
        // The connected network info is kept so it can be restored after the offline attempt.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // With no active network, refresh only shows a toast and keeps the error view.
        page.findViewById(R.id.btn_refresh).performClick();
        assertEquals("请检查网络后重试", Host.toast());
        assertEquals(View.VISIBLE, error.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(connected);
        page.findViewById(R.id.btn_refresh).performClick();
        assertEquals(View.GONE, error.getVisibility());
        assertEquals("消息", title(page));
        VelvirioWebViewClient reloaded = (VelvirioWebViewClient) shadowOf(web).getWebViewClient();
        // Refresh installs a new client instead of reusing the one that timed out, and reloads the
        // same URL.
        assertNotSame(client, reloaded);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // the reloaded page stops the loading animation itself: shown, and no timeout any more
        reloaded.shouldInterceptRequest(web, Host.request(url));
        // The stopLoadingAnim command reaches the client as a URL load; after it, 61 s pass
        // without the timeout firing.
        reloaded.shouldOverrideUrlLoading(web, Host.request("velvirio://stopLoadingAnim"));
        Host.idleFor(61000);
        assertEquals(View.VISIBLE, web.getVisibility());
        assertEquals(View.GONE, error.getVisibility());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void earthquakeMapAsksForLocationFirst() {
        String url = base + "/module/earthquake/#/earthquake-subject?isH5Shell=true";
        H5EarthquakeActivity page = open(H5EarthquakeActivity.class, url);
        // Without location permission the page loads nothing until the notice dialog is dismissed.
        assertNull(shadowOf(web(page)).getLastLoadedUrl());
        Host.tap(Host.dialog("我知道了"), "我知道了");
        assertEquals(url, shadowOf(web(page)).getLastLoadedUrl());

        // Once the permission is granted, a new page loads its URL straight away.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(url, shadowOf(web(open(H5EarthquakeActivity.class, url))).getLastLoadedUrl());
    }

    /**
     * Holds the last value the chooser callback delivered; choose seeds it with Uri.EMPTY, so a
     * delivered null can be told apart from no delivery at all.
     */
    private Uri[] chosen;

    private void choose(H5Activity page, String accept) {
        chosen = new Uri[]{Uri.EMPTY};
        ValueCallback<Uri[]> callback = uris -> chosen = uris;
        // Minimal chooser params in which only the accept type varies; no capture, no title, no
        // file name hint and no intent.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{accept}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
        WebView web = web(page);
        // true means the chrome client took the request and will answer the callback later.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, callback, params));
    }

    private void assertCompressedCopy() {
        // The image comes back as a content URI under the edit path of the app's provider, with an
        // EDIT_ prefix, and it points at a non-empty file.
        assertTrue(chosen[0].toString(), chosen[0].toString().startsWith("content://" + FileUtils.AUTHORITY + "/edit/EDIT_"));
        assertTrue(new File(FileUtils.getUriToPath(Host.app(), chosen[0])).length() > 0);
    }

    @Test
    public void fileChooserAlbumAndCamera() throws Exception {
        H5Activity page = open(H5Activity.class, base + "/circle?token=t");
        ShadowActivity shadow = shadowOf(page);

        // album
        choose(page, "image/*");
        PopupWindow popup = Host.popup();
        // pop_second is the album entry; it starts an ACTION_PICK for a result.
        popup.getContentView().findViewById(R.id.pop_second).performClick();
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File photo = Host.picture(new File(Host.app().getCacheDir(), "album/photo.jpg"));
        // The pick result carries a file URI, yet the page answers with its own provider copy
        // rather than that file.
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertCompressedCopy();
        // The options popup closes once a choice is made.
        assertFalse(popup.isShowing());

        // camera, after the camera permission is granted
        choose(page, "image/*");
        Host.popup().getContentView().findViewById(R.id.pop_first).performClick();
        // The camera entry first asks for permission; the test grants it and replays the result
        // with the request code the page used.
        assertEquals(1003, shadow.getLastRequestedPermission().requestCode);
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        page.onRequestPermissionsResult(1003, new String[]{Manifest.permission.CAMERA}, new int[]{0});
        ShadowActivity.IntentForResult take = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        // The capture intent names its output URI; the test writes a picture there, then returns
        // RESULT_OK with no data.
        Uri output = take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Host.picture(new File(FileUtils.getUriToPath(Host.app(), output)));
        shadow.receiveResult(take.intent, Activity.RESULT_OK, null);
        assertCompressedCopy();

        // cancelled: the page is told there is nothing
        choose(page, "camera");
        take = shadow.getNextStartedActivityForResult();
        shadow.receiveResult(take.intent, Activity.RESULT_CANCELED, null);
        assertNull(chosen);

        // other kinds go to the system's chooser
        String[][] kinds = {{"audio/*", "audio/*"}, {"video/*", "video/*"}, {".pdf", "*/*"}};
        for (String[] k : kinds) {
            choose(page, k[0]);
            Intent chooser = shadow.getNextStartedActivityForResult().intent;
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(k[1], ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
        }
    }

    @Test
    public void circlePageInAHostedFragment() {
        // A plain FragmentActivity hosts the fragment, so the fragment is tested apart from the
        // app's own screens.
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        String url = DataModel.getUrlBaoBao() + "?token=t";
        H5QuanziFragment fragment = H5QuanziFragment.newInstance(url, true);
        // commitNow builds the fragment's view straight away, so the WebView can be read on the
        // next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        WebView web = fragment.getView().findViewById(R.id.webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(web).getWebViewClient() instanceof VelvirioWebViewClient);
    }

    private static String loaded(FragmentManager fm, String tag) {
        // Reads the last loaded URL from the WebView inside the fragment with the given tag.
        return shadowOf((WebView) fm.findFragmentByTag(tag).getView().findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void webFragmentsLoadTheirPageAgainWhenRecreated() {
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        String circle = DataModel.getUrlBaoBao() + "?token=t", news = base + "/news", live = DataModel.getUrlVideoList();
        host.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, H5QuanziFragment.newInstance(circle, true), "circle")
                .add(android.R.id.content, H5SubaoFragment.newInstance(news, true), "news")
                .add(android.R.id.content, H5ZhiboFragment.newInstance(live), "live").commitNow();
        // Recreation rebuilds the activity and its fragments; each fragment's new WebView must
        // load its URL again.
        host.recreate();
        FragmentManager fm = host.get().getSupportFragmentManager();
        assertEquals(circle, loaded(fm, "circle"));
        assertEquals(news, loaded(fm, "news"));
        assertEquals(live, loaded(fm, "live"));
        // the live list: a result from a picker, and the user's page after a login
        fm.findFragmentByTag("live").onActivityResult(0x9001, Activity.RESULT_CANCELED, null);
        DataModel.setToken("tk1");
        // After a new token and an account-change event, making the live fragment visible reloads
        // its list with the token appended.
        RxEvent.getInstance().postEvent("circle", new Event(Event.Type.ACCOUNT_CHANGE));
        fm.findFragmentByTag("live").setUserVisibleHint(true);
        assertEquals(live + "?token=tk1", loaded(fm, "live"));
    }

    private static String ask(WebView web, String origin) {
        String[] answer = {null};
        // The request records whether the chrome client granted or denied it; answer stays null if
        // it did neither.
        shadowOf(web).getWebChromeClient().onPermissionRequest(new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse(origin); }
            public String[] getResources() { return new String[]{RESOURCE_VIDEO_CAPTURE}; }
            public void grant(String[] resources) { answer[0] = "grant"; }
            public void deny() { answer[0] = "deny"; }
        });
        return answer[0];
    }

    @Test
    public void onlyTheAppsOwnPagesGetTheBridgeAndTheCamera() {
        H5Activity own = open(H5Activity.class, base + "/circle?token=t");
        // A page from another origin gets no bridge, and camera requests are granted only for the
        // backend's origin.
        H5Activity other = open(H5Activity.class, "https://other.example/live");
        assertNull(shadowOf(web(other)).getJavascriptInterface("velvirio"));
        assertEquals("grant", ask(web(own), base + "/"));
        assertEquals("deny", ask(web(own), "https://other.example/"));
        // no http content in https pages, no reading of local files from file pages
        for (WebView web : new WebView[]{web(own), new VelvirioWebView(own, null).getWebView()}) {
            assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        }
        assertFalse(web(own).getSettings().getAllowFileAccessFromFileURLs());
    }
}
