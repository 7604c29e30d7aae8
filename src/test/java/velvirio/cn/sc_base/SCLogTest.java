/*
 * Checks SCLog's two outputs. Every call reaches logcat, read here through ShadowLog. At the
 * default level, the file gets only ERROR, WARN and INFO lines once it is set up. One test sets
 * the file up the way the app does, through MainActivity's permission result; the other calls
 * initLogFile directly to test its size limit. SCLog keeps its level in a static field, so
 * tearDown puts it back to DEBUG for the next test.
 */
package velvirio.cn.sc_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.util.Log;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;

/** J38: SCLog writes to logcat and, once its file is set up, to the file by level. */
@RunWith(RobolectricTestRunner.class)
public class SCLogTest {
    @After
    public void tearDown() {
        Host.endProcess();
        SCLog.logLevel = Log.DEBUG;
    }

    /**
     * Reads the whole file as UTF-8.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** The user grants storage on MainActivity's request: from then on ERROR/WARN/INFO reach yingjisubao.txt. */
    @Test
    public void grantingStorageOnMainActivityStartsTheFileLog() throws Exception {
        Host.startBackend();
        MainActivity main = Host.launch(new Intent(Host.app(), MainActivity.class));
        // The two permissions MainActivity requests; they are granted first, then the result is
        // delivered with both grants.
        String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(Host.app()).grantPermissions(asked);
        main.onRequestPermissionsResult(1002, asked, new int[]{0, 0});

        // The ERROR message is formatted with its argument, while the WARN message, passed with no
        // arguments, keeps its bare % as written.
        SCLog.e("J38", "disk %d%% full", 90);
        SCLog.w("J38", "warn 100%");
        SCLog.i("J38", "info");
        SCLog.d("J38", "debug");
        SCLog.v("J38", "verbose");

        // Three lines, because DEBUG and VERBOSE stay out of the file; each line ends in LEVEL:
        // message, with the tag earlier in the line.
        String[] lines = read(new File(SCFileUtils.bindAppPacketToPath(main), "yingjisubao.txt")).split("\n");
        assertEquals(Arrays.toString(lines), 3, lines.length);
        assertTrue(lines[0], lines[0].contains("J38") && lines[0].endsWith("ERROR: disk 90% full"));
        assertTrue(lines[1], lines[1].endsWith("WARN: warn 100%"));
        assertTrue(lines[2], lines[2].endsWith("INFO: info"));
        // All five calls still reach logcat.
        assertEquals(5, ShadowLog.getLogsForTag("J38").size());
    }

    /** initLogFile empties a file at the size limit, keeps a smaller one, and refuses a missing one. */
    @Test
    public void initLogFileEmptiesAtTheLimitAndRefusesAMissingFile() throws Exception {
        String dir = Host.app().getFilesDir().getPath();
        File log = SCFileUtils.createFile(dir, "log.txt");
        // One character short of 1024 × 1024, so the file sits just under the limit of 1 passed to
        // initLogFile.
        char[] almost = new char[1024 * 1024 - 1];
        Arrays.fill(almost, 'x');
        SCFileUtils.overlayContentToFile(log.getPath(), new String(almost));

        // Under the limit, the file is kept as it is.
        assertTrue(SCLog.initLogFile(log.getPath(), 1));
        assertEquals(almost.length, log.length());
        // One more line pushes the file past the limit, so the next initLogFile empties it.
        SCLog.e("J38", "over");
        assertTrue(SCLog.initLogFile(log.getPath(), 1));
        assertEquals(0, log.length());

        File missing = new File(dir, "missing.txt");
        // A missing file is refused and not created; logging then goes on into the file set up
        // before.
        assertFalse(SCLog.initLogFile(missing.getPath(), 1));
        assertFalse(missing.exists());
        SCLog.e("J38", "still %s", "here");
        assertTrue(read(log).endsWith("ERROR: still here\n"));
    }
}
