/*
 * Drives the app's update flow against a local BackendServer. Each test starts the server and
 * grants location and storage permissions before any activity starts, and ends the app process
 * afterwards. Host.offerUpdate sets the version that the next update check reports. The tests then
 * either start MainActivity or call UpdateUtil2.getAppUpdateInfo directly, and assert on the
 * dialog, the toast, the started install intent and the downloaded file. The last test taps
 * through CallLiveActivity's rows, then finishes a store download by calling the SDK's own
 * listener.
 */
package cn.velvirio.esubao.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tencent.tmselfupdatesdk.ITMSelfUpdateListener;
import com.tencent.tmselfupdatesdk.TMSelfUpdateManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

import backend.BackendServer;
import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.deprecatedAndTest.CallLiveActivity;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;

/** J35: the update check at start (self-update stand-in), the dialog, the APK download and install; CallLiveActivity. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend();
        // Granted up front, before any activity starts, so no test has to answer a permission
        // request itself.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void endProcess() {
        Host.endProcess();
    }

    /**
     * True only while the most recent dialog is an androidx AlertDialog that is still showing; no
     * dialog, or a later dialog of another kind, gives false.
     */
    private static boolean updateDialogShown() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof AlertDialog && d.isShowing();
    }

    /**
     * Waits for the dialog with this message and casts it to the androidx AlertDialog, unlike the
     * platform AlertDialog cast in callLiveCommands.
     */
    private static AlertDialog awaitDialog() {
        return (AlertDialog) Host.dialog("有新的软件版本,需要更新");
    }

    @Test
    public void bigVersionAtStartIsDownloadedAndInstalled() throws Exception {
        Host.offerUpdate("2.0.0", server.apkUrl());
        Host.startApp(server.issueToken(2));
        AlertDialog dialog = awaitDialog();
        assertEquals("有新的软件版本,需要更新", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button is hidden, so a major update cannot be declined from this dialog.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits up to ten seconds, since the APK is downloaded from server.apkUrl() before the
        // install intent starts.
        Intent install = Host.started(i -> Intent.ACTION_VIEW.equals(i.getAction()), 10000);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is handed out through the app's content provider rather than as a file path, and
        // its non-ASCII name appears URL-encoded.
        assertEquals("content://cn.velvirio.esubao.velvirioProvider/download/" + Uri.encode("应急头条2.0.0.apk"),
                install.getData().toString());
        // The download lands in download/ under the external files directory, named after the
        // version, and must match the served bytes exactly.
        File apk = new File(Host.app().getExternalFilesDir(null), "download/应急头条2.0.0.apk");
        try (InputStream in = new URL(server.apkUrl()).openStream()) {
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(apk.toPath()));
        }
    }

    @Test
    public void smallOrNoUpdateAtStartStaysQuietButTheUserIsAsked() {
        MainActivity main = Host.startApp(server.issueToken(2));
        // Half a second lets the start-up check run while no update is offered yet.
        Host.idleFor(500);
        assertFalse(DataModel.getAppInfo().isHasNewVersion());
        assertFalse(updateDialogShown());
        // Only the fourth part of the version changes.
        Host.offerUpdate("1.0.0.1", server.apkUrl());
        // With true, the check records the new version in DataModel but shows no dialog; called
        // again with false, it asks the user.
        UpdateUtil2.getAppUpdateInfo(main, true);
        Host.idleFor(100);
        assertTrue(DataModel.getAppInfo().isHasNewVersion());
        assertEquals("1.0.0.1", DataModel.getAppInfo().getVersionName());
        assertFalse(updateDialogShown());
        UpdateUtil2.getAppUpdateInfo(main, false);
        AlertDialog dialog = awaitDialog();
        // Here the negative button is present, so a minor update can be declined, and declining
        // closes the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idleFor(100);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void failedDownloadSaysSoAndInstallsNothing() {
        // The server has no file at this path, so the download fails.
        Host.offerUpdate("2.0.0", server.baseUrl() + "/download/missing.apk");
        Host.startApp(server.issueToken(2));
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleUntil(() -> "下载失败，请检查网络稍后再试".equals(Host.toast()), 10000);
        // Drains every intent started so far; none of them may be an install (ACTION_VIEW).
        for (Intent i; (i = Host.nextStarted()) != null; ) {
            assertFalse(Intent.ACTION_VIEW.equals(i.getAction()));
        }
        // No partial APK is left under the version's file name.
        assertFalse(new File(Host.app().getExternalFilesDir(null), "download/应急头条2.0.0.apk").exists());
    }

    @Test
    public void callLiveCommands() throws Exception {
        // Set before the activity launches, so the value is already in place when its commands
        // run.
        System.setProperty("selfupdate.updateMethod", "2");
        CallLiveActivity bench = Host.launch(new Intent(Host.app(), CallLiveActivity.class));
        // The list is the content view's first child, and its rows are the commands tapped in
        // order below.
        ListView items = (ListView) ((ViewGroup) bench.findViewById(android.R.id.content)).getChildAt(0);
        String failed = "应用宝下载失败，errorCode : -1 errorMsg : no app store is installed on this device";
        // The expected toast for each of the first five rows, in row order; three of them end in
        // the same store failure text.
        String[] toasts = {"已是最新版本1", failed, failed, "未下载", failed};
        for (int i = 0; i < toasts.length; i++) {
            items.performItemClick(items.getChildAt(i), i, i);
            Host.idleFor(100);
            assertEquals(toasts[i], Host.toast());
        }
        // Once an update is offered, the first row shows a platform AlertDialog instead of its
        // toast, and confirming starts a self-update task that fails here.
        Host.offerUpdate("2.0.0", server.apkUrl());
        items.performItemClick(items.getChildAt(0), 0, 0);
        Host.idleFor(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idleFor(100);
        assertEquals("自更新任务失败", Host.toast());

        // the store finishes a self-update into a file it names itself: that file is installed
        File apk = new File(bench.getExternalFilesDir(null), "tencent/TMAssistantSDK/Download/cn.velvirio.esubao/8F2A_2.apk");
        // Creates the directory the store's download is written to.
        apk.getParentFile().mkdirs();
        // Copies the build's packaged resources file there as the finished download.
        Files.copy(new File("target/android/resources.ap_").toPath(), apk.toPath());
        // The SDK keeps its listener in a private field, so reflection reads it and the test
        // reports the download state change itself.
        Field store = TMSelfUpdateManager.class.getDeclaredField("mSelfUpdateListener");
        store.setAccessible(true);
        ((ITMSelfUpdateListener) store.get(TMSelfUpdateManager.getInstance())).onDownloadAppStateChanged(100, 0, "");
        // That callback leads to an install intent for the named file, served through the
        // provider's tmassistant path.
        Intent install = Host.started(i -> Intent.ACTION_VIEW.equals(i.getAction()), 1000);
        assertEquals("content://cn.velvirio.esubao.velvirioProvider/tmassistant/8F2A_2.apk", install.getData().toString());
    }
}
