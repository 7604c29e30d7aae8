package cn.velvirio.esubao;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

    private Host() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the backend stand-in and points the app's own "SERVER" preference at it. */
    public static BackendServer startBackend() throws Exception {
        BackendServer server = BackendServer.start(0);
        app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE).edit()
                .putString("SERVER", server.baseUrl()).commit();
        return server;
    }

    /** The app's static state as in a newly started process: nobody logged in, API client on "SERVER". */
    public static void freshProcess() {
        DataModel.clearData();
        DataModel.setAppInfo(null);
        Const.Url.BASE = app().getSharedPreferences(app().getPackageName(), Context.MODE_PRIVATE)
                .getString("SERVER", Const.Url.BASE);
        RetrofitWrapper.getInstance(app(), true);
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
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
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
