package cn.velvirio.esubao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;
import cn.velvirio.esubao.viewBiz.mian.StartActivity;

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
    private static Application controllersApp;

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the backend stand-in and points the app's own "SERVER" preference at it. Tests share
     * one JVM where a device starts each run in a new process, so the app's process-wide state of
     * an earlier test (event buses, the login, shared dialogs) is dropped first.
     */
    public static BackendServer startBackend() throws Exception {
        for (Class<?> type : new Class<?>[]{cn.velvirio.esubao.event.RxEvent.class,
                cn.velvirio.sc_network.rxbus.RxBus.class, cn.velvirio.esubao.weights.LoadingDialog.class,
                cn.velvirio.esubao.weights.H5Loading.class}) {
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
        cn.velvirio.esubao.bean.user.DataModel.clearData();
        cn.velvirio.esubao.bean.user.DataModel.setLocation(null);
        cn.velvirio.esubao.bean.user.DataModel.setAppInfo(null);
        cn.velvirio.esubao.viewBiz.mian.MainActivity.isInited = false;
        BackendServer server = BackendServer.start(0);
        app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("SERVER", server.baseUrl()).commit();
        // Tests share one process: the app's client still points at the previous test's server,
        // so it is rebuilt the way the app does after a server change.
        cn.velvirio.esubao.bean.base.Const.Url.BASE = server.baseUrl();
        cn.velvirio.esubao.net.RetrofitWrapper.getInstance(app(), true);
        return server;
    }

    /** The app's own preferences (the package-named file the app reads and writes). */
    public static android.content.SharedPreferences prefs() {
        return app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * A later start of the app: the privacy dialog was agreed to before, and the token, when not
     * null, was saved by an earlier login. Starts the launcher activity and returns the main screen.
     */
    public static cn.velvirio.esubao.viewBiz.mian.MainActivity startApp(String token) {
        prefs().edit().putBoolean(cn.velvirio.esubao.bean.base.Const.ISFIRST, false)
                .putString("TOKEN", token == null ? "" : token).commit();
        return startApp();
    }

    /** WeChat's signing certificate, as the WeChat SDK checks the installed app against it. */
    private static final String WECHAT_CERT = "308202eb30820254a00302010202044d36f7a4300d06092a864886f70d01010505003081b9310b300906035504061302"
            + "383631123010060355040813094775616e67646f6e673111300f060355040713085368656e7a68656e31353033060355"
            + "040a132c54656e63656e7420546563686e6f6c6f6779285368656e7a68656e2920436f6d70616e79204c696d69746564"
            + "313a3038060355040b133154656e63656e74204775616e677a686f7520526573656172636820616e6420446576656c6f"
            + "706d656e742043656e7465723110300e0603550403130754656e63656e74301e170d3131303131393134333933325a17"
            + "0d3431303131313134333933325a3081b9310b300906035504061302383631123010060355040813094775616e67646f"
            + "6e673111300f060355040713085368656e7a68656e31353033060355040a132c54656e63656e7420546563686e6f6c6f"
            + "6779285368656e7a68656e2920436f6d70616e79204c696d69746564313a3038060355040b133154656e63656e742047"
            + "75616e677a686f7520526573656172636820616e6420446576656c6f706d656e742043656e7465723110300e06035504"
            + "03130754656e63656e7430819f300d06092a864886f70d010101050003818d0030818902818100c05f34b231b083fb13"
            + "23670bfbe7bdab40c0c0a6efc87ef2072a1ff0d60cc67c8edb0d0847f210bea6cbfaa241be70c86daf56be08b723c859"
            + "e52428a064555d80db448cdcacc1aea2501eba06f8bad12a4fa49d85cacd7abeb68945a5cb5e061629b52e3254c37355"
            + "0ee4e40cb7c8ae6f7a8151ccd8df582d446f39ae0c5e930203010001300d06092a864886f70d0101050500038181009c"
            + "8d9d7f2f908c42081b4c764c377109a8b2c70582422125ce545842d5f520aea69550b6bd8bfd94e987b75a3077eb04ad"
            + "341f481aac266e89d3864456e69fba13df018acdc168b9a19dfd7ad9d9cc6f6ace57c746515f71234df3a053e33ba93e"
            + "ce5cd0fc15f3e389a3f365588a9fcb439e069d3629cd7732a13fff7b891499";

    /** A WeChat app on the device: what the app's WeChat SDK sends it arrives as a started activity. */
    public static void installWeChat() {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.signatures = new Signature[]{new Signature(WECHAT_CERT)};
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

    /** What an earlier run left after the account logged in: its token stored, the first-run dialog agreed. */
    public static void storeLogin(BackendServer server, int accountId) {
        app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("TOKEN", server.issueToken(accountId)).putBoolean(Const.ISFIRST, false).commit();
    }

    /** Launches the app from its icon and follows it to MainActivity. */
    public static MainActivity startApp() {
        launch(new Intent(app(), StartActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER));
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

    /** Starts an activity from the intent, as the system does, up to resumed and visible. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent);
            if (controllersApp != app()) {
                CONTROLLERS.clear();
                controllersApp = app();
            }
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

    /** Waits until the app asks for an activity of the given class, and starts it. */
    public static <T extends Activity> T follow(Class<T> type, long timeoutMs) {
        Intent[] found = new Intent[1];
        idleUntil(() -> {
            for (Intent i; (i = nextStarted()) != null; ) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(type.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, timeoutMs);
        return launch(found[0]);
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

    /** The user taps the view that shows the text in the window of the dialog. */
    public static void tap(android.app.Dialog dialog, String text) {
        View view = findByText(dialog.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + texts(dialog.getWindow().getDecorView()));
        }
        view.performClick();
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
