package cn.velvirio.esubao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.dingtalk.share.ddsharemodule.ShareConstant;
import com.google.android.material.tabs.TabLayout;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.zhy.http.okhttp.OkHttpUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import backend.BackendServer;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.ddshare.DDShareActivity;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;
import cn.velvirio.esubao.viewBiz.mian.StartActivity;
import cn.velvirio.esubao.wxapi.WXEntryActivity;

/**
 * The host's part of a run under Robolectric, as a device would do it: the platform settings a
 * device has, the system starting the activities and services the app asks for, and time passing
 * on the main thread. Used by the launcher and the tests; nothing here belongs to the app.
 */
public final class Host {
    static {
        // Retrofit and OkHttp pick their Android platform (callbacks on the main looper) by this name.
        System.setProperty("java.vm.name", "Dalvik");
    }

    /** The controllers of the activities started through launch in this test's application, for comeBack. */
    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();
    /** The backend stand-ins started in this test's application. */
    private static final List<BackendServer> SERVERS = new ArrayList<>();
    private static Application process;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the backend stand-in and points the app's own "SERVER" preference (and the WeChat web
     * API) at it. Tests share one JVM where a device starts each run in a new process, so the app's
     * process-wide state of an earlier test (event buses, the login, shared dialogs, the WeChat and
     * DingTalk apis, its servers, the store's offer) is dropped first.
     */
    public static BackendServer startBackend() throws Exception {
        sameProcess();
        for (Class<?> type : new Class<?>[]{cn.velvirio.esubao.event.RxEvent.class,
                cn.velvirio.sc_network.rxbus.RxBus.class, cn.velvirio.esubao.weights.LoadingDialog.class,
                cn.velvirio.esubao.weights.H5Loading.class, cn.velvirio.esubao.wxapi.WxShareAndLoginUtils.class,
                cn.velvirio.esubao.ddshare.DDShareAndLoginUtils.class}) {
            for (java.lang.reflect.Field field : type.getDeclaredFields()) {
                int mod = field.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(mod) && !java.lang.reflect.Modifier.isFinal(mod)) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        // the FileProvider keeps the folders of the first app it served, and each test has new ones
        java.lang.reflect.Field paths = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        DataModel.clearData();
        DataModel.setLocation(null);
        DataModel.setAppInfo(null);
        MainActivity.isInited = false;
        System.getProperties().keySet().removeIf(key -> key.toString().startsWith("selfupdate."));
        BackendServer server = BackendServer.start(0);
        SERVERS.add(server);
        prefs().edit().putString("SERVER", server.baseUrl()).commit();
        OkHttpUtils.redirectHost("api.weixin.qq.com", server.baseUrl());
        // Tests share one process: the app's client still points at the previous test's server,
        // so it is rebuilt the way the app does after a server change.
        Const.Url.BASE = server.baseUrl();
        RetrofitWrapper.getInstance(app(), true);
        return server;
    }

    /** The controllers and servers of an earlier test belong to its process, which has ended. */
    private static void sameProcess() {
        if (process != app()) {
            CONTROLLERS.clear();
            SERVERS.forEach(BackendServer::stop);
            SERVERS.clear();
            process = app();
        }
    }

    /**
     * The test's app process ends, as on a device: its servers stop, so the calls still out fail at
     * once and their answers reach the main looper in this test. Left out, a late answer lays out an
     * old screen while the next test is set up, before its app exists.
     */
    public static void endProcess() {
        SERVERS.forEach(BackendServer::stop);
        SERVERS.clear();
        idleUntil(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(Host::callingOut), 5_000);
        idleFor(0);
    }

    /** An app thread in a call: OkHttp names its thread after the call, and Glide's and Rx's run only while loading. */
    private static boolean callingOut(Thread thread) {
        String name = thread.getName();
        return name.startsWith("OkHttp http") || (name.startsWith("glide-")
                || name.startsWith("RxCachedThreadScheduler")) && thread.getState() == Thread.State.RUNNABLE;
    }

    /** The app store (the self-update stand-in) offers this version, code 2, of the APK at the URL. */
    public static void offerUpdate(String versionName, String apkUrl) {
        System.setProperty("selfupdate.versionCode", "2");
        System.setProperty("selfupdate.versionName", versionName);
        System.setProperty("selfupdate.apkUrl", apkUrl);
    }

    /** The app's own preferences (the package-named file the app reads and writes). */
    public static android.content.SharedPreferences prefs() {
        return app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * A later start of the app: the privacy dialog was agreed to before, and the token, when not
     * null, was saved by an earlier login. Starts the launcher activity and returns the main screen.
     */
    public static MainActivity startApp(String token) {
        prefs().edit().putBoolean(Const.ISFIRST, false)
                .putString("TOKEN", token == null ? "" : token).commit();
        return startApp();
    }

    /** A WeChat app on the device, signed as the WeChat SDK checks: what the SDK sends it arrives as a started activity. */
    public static void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        String cert = new Scanner(IWXAPI.class.getResourceAsStream("WXApiImplComm.class"), "ISO-8859-1")
                .findWithinHorizon("308202eb[0-9a-f]+", 0);
        wechat.signatures = new Signature[]{new Signature(cert)};
        shadowOf(app().getPackageManager()).installPackage(wechat);
    }

    /** A DingTalk app on the device (ShadowDingTalkApi): what the share SDK sends it arrives as a started activity. */
    public static void installDingTalk() {
        PackageInfo dingtalk = new PackageInfo();
        dingtalk.packageName = "com.alibaba.android.rimet";
        dingtalk.applicationInfo = new ApplicationInfo();
        dingtalk.applicationInfo.packageName = dingtalk.packageName;
        dingtalk.applicationInfo.metaData = new Bundle();
        dingtalk.applicationInfo.metaData.putInt("android.intent.ding.SHARE_SDK_KEY", 20160214);
        shadowOf(app().getPackageManager()).installPackage(dingtalk);
    }

    /** The user taps the app's icon: its launcher activity starts. */
    public static StartActivity tapIcon() {
        return launch(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** Launches the app from its icon and follows it to MainActivity. */
    public static MainActivity startApp() {
        tapIcon();
        return follow(MainActivity.class, 10000);
    }

    /** Runs the main looper until the condition holds, or fails after the timeout. */
    public static void idleUntil(BooleanSupplier condition, long timeoutMs) {
        ShadowPausedLooper main = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            main.idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting on the main looper");
            }
            main.idleFor(java.time.Duration.ofMillis(50));
            main.poll(20);
        }
    }

    /** Lets the main looper run for the given time of the app's clock. */
    public static void idleFor(long ms) {
        ((ShadowPausedLooper) shadowOf(Looper.getMainLooper())).idleFor(java.time.Duration.ofMillis(ms));
    }

    /** The next activity the app asked the system to start, or null. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }

    /**
     * Starts an activity from the intent, as the system does, up to resumed and visible: the
     * activity gets its own copy of the intent, passed through a parcel.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent asked) {
        Parcel parcel = Parcel.obtain();
        asked.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent intent = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent);
            sameProcess();
            CONTROLLERS.put(controller.get(), controller);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The user is back on the activity after the screens opened over it closed: it is stopped and
     * started again, as the system does with an activity that was covered.
     */
    public static void comeBack(Activity activity) {
        CONTROLLERS.get(activity).pause().stop().restart().start().resume();
        idleFor(0);
    }

    /** Waits until the app asks for an activity the intent of which passes the test (the others are passed over). */
    public static Intent started(Predicate<Intent> which, long timeoutMs) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (Intent i; (i = nextStarted()) != null; ) {
                if (which.test(i)) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return found[0];
    }

    /** Waits until the app asks for an activity of the given class, and returns the intent. */
    public static Intent started(Class<?> type, long timeoutMs) {
        return started(i -> i.getComponent() != null && i.getComponent().getClassName().equals(type.getName()), timeoutMs);
    }

    /** Waits until the app asks for an activity of the given class, and starts it. */
    public static <T extends Activity> T follow(Class<T> type, long timeoutMs) {
        return launch(started(type, timeoutMs));
    }

    /** The address of the web page (H5Activity) the app opens next. */
    public static String pageOpened() {
        return started(H5Activity.class, 10000).getStringExtra(WebUtils.EXTRA_URL);
    }

    /** A request as the web view hands it to its client. */
    public static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    /** The page in the activity's web view follows a link, as a tap on it would; true when the app took it over. */
    public static boolean followLink(Activity page, String url) {
        WebView web = page.findViewById(R.id.webview);
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(url));
    }

    /** Starts, with this app's context, the services the app asked for (as the system would). */
    public static void runStartedServices() {
        for (Intent i; (i = shadowOf(app()).getNextStartedService()) != null; ) {
            try {
                @SuppressWarnings("unchecked")
                Class<? extends android.app.Service> type =
                        (Class<? extends android.app.Service>) Class.forName(i.getComponent().getClassName());
                Robolectric.buildService(type, i).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Texts of the visible text views under the view, in layout order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence t = ((TextView) view).getText();
            if (t != null && t.toString().trim().length() > 0) {
                out.add(t.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** The first visible view under the root whose text is the given text, or null. */
    public static View findByText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findByText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The user taps the view (then the main thread runs a moment). */
    public static void click(View view) {
        view.performClick();
        idleFor(100);
    }

    public static void click(Activity activity, int id) {
        click(activity.findViewById(id));
    }

    /** The user types the text into the activity's text field. */
    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idleFor(10);
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The text of the latest toast, or null. */
    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The user taps the view that shows the text under the root, or the row (a button, a list row) holding it. */
    public static void tap(View root, String text) {
        View view = findByText(root, text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(root));
        }
        while (!view.hasOnClickListeners() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        click(view);
    }

    /** The user taps the view that shows the text in the activity's window. */
    public static void tap(Activity activity, String text) {
        tap(activity.getWindow().getDecorView(), text);
    }

    /** Waits until a visible view under the root shows the text, and returns it. */
    public static View shown(View root, String text) {
        View[] found = new View[1];
        idleUntil(() -> (found[0] = findByText(root, text)) != null, 10000);
        return found[0];
    }

    /** The user taps the view that shows the text in the window of the dialog. */
    public static void tap(Dialog dialog, String text) {
        tap(dialog.getWindow().getDecorView(), text);
    }

    /** Waits until the latest dialog shows and has the text, and returns it. */
    public static Dialog dialog(String text) {
        idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && findByText(d.getWindow().getDecorView(), text) != null;
        }, 10000);
        return ShadowDialog.getLatestDialog();
    }

    /** The titles of the tabs, in order. */
    public static List<String> titles(TabLayout tabs) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            out.add(String.valueOf(tabs.getTabAt(i).getText()));
        }
        return out;
    }

    /** The user taps the main screen's tab with this title. */
    public static void tab(MainActivity main, String title) {
        TabLayout tabs = main.findViewById(R.id.tab_main);
        int i = titles(tabs).indexOf(title);
        if (i < 0) {
            throw new AssertionError("no tab " + title + " in " + titles(tabs));
        }
        click(tabs.getTabAt(i).view);
    }

    /** Whether the logged-in main screen's circle tab has its posts, the last of its first loads: one ended before would still hear them. */
    public static boolean circleTabLoaded(MainActivity main) {
        return main.getSupportFragmentManager().getFragments().stream().anyMatch(f ->
                f instanceof cn.velvirio.esubao.viewBiz.circle.CircleFragment && !f.getChildFragmentManager().getFragments().isEmpty());
    }

    /** The row of the list that shows the text, or null. */
    public static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** The popup window the app showed last. */
    public static PopupWindow popup() {
        return shadowOf(app()).getLatestPopupWindow();
    }

    /** A picture as a camera or the album has it (a coloured field with a bar, 480 x 360), saved as a JPEG file. */
    public static File picture(File file) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(480, 360, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        for (int x = 100; x < 380; x++) {
            for (int y = 150; y < 210; y++) {
                bitmap.setPixel(x, y, Color.WHITE);
            }
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /** WeChat hands its answer to the app through the SDK's channel; returns the callback screen it opens. */
    public static WXEntryActivity weChatAnswers(com.tencent.mm.opensdk.modelbase.BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.content = "weixin://sendresp";
        args.bundle = bundle;
        MMessageActV2.send(app(), args);
        return follow(WXEntryActivity.class, 10000);
    }

    /** DingTalk hands its answer to the app's callback screen, as its SDK does. */
    public static DDShareActivity dingTalkAnswers(com.android.dingtalk.share.ddsharemodule.message.BaseResp resp) {
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        return launch(new Intent(app(), DDShareActivity.class).putExtras(bundle)
                .putExtra(ShareConstant.EXTRA_MESSAGE_APP_PACKAGE_NAME, ShareConstant.DD_APP_PACKAGE));
    }

    /** Saves what the window shows as a PNG (needs the native graphics mode). */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
