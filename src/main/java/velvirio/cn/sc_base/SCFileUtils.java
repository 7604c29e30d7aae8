/*
 * Small file helpers: write a string as UTF-8, either replacing or appending to a file, create a
 * file together with its missing directories, and choose this app's storage directory. Failures
 * are logged and reported as false or null instead of being thrown.
 */
package velvirio.cn.sc_base;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/**
 * 文件读写工具
 */
public class SCFileUtils {

    private static final String TAG = "SCFileUtils";

    /**
     * 用 content 覆盖文件原有内容
     *
     * @return 是否写入成功
     */
    public static boolean overlayContentToFile(String path, String content) {
        // Truncates an existing file first and creates the file if missing, but not its parent
        // directories.
        return writeToFile(path, content, false);
    }

    /**
     * 把 content 追加到文件末尾
     *
     * @return 是否写入成功
     */
    public static boolean appendContentToFile(String path, String content) {
        return writeToFile(path, content, true);
    }

    /**
     * 在 dir 下创建文件 name（目录不存在时一并创建）；文件已存在时保持不变
     *
     * @return 创建好的文件，失败时为 null
     */
    public static File createFile(String dir, String name) {
        File folder = new File(dir);
        // exists() is checked first because mkdirs() also returns false when the folder already
        // exists; mkdirs creates all missing parents.
        if (!folder.exists() && !folder.mkdirs()) {
            Log.e(TAG, "createFile: cannot create folder " + dir);
            return null;
        }
        File file = new File(folder, name);
        try {
            // An existing file is returned as it is, without being truncated.
            if (!file.exists() && !file.createNewFile()) {
                return null;
            }
        } catch (IOException e) {
            Log.e(TAG, "createFile: " + file.getAbsolutePath(), e);
            return null;
        }
        return file;
    }

    /**
     * 本应用存放文件的目录：优先用外部存储上的应用目录，不可用时用内部 files 目录
     */
    public static String bindAppPacketToPath(Context context) {
        // Null when external storage is not available, in which case the internal files directory
        // is used.
        File dir = context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    private static boolean writeToFile(String path, String content, boolean append) {
        // A null path or content returns false without touching the file.
        if (path == null || content == null) {
            return false;
        }
        // try-with-resources closes the writer, which flushes the encoded bytes before true is
        // returned; a missing parent directory makes FileOutputStream throw, which is caught below
        // and returns false.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(path, append), StandardCharsets.UTF_8)) {
            writer.write(content);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "writeToFile: " + path, e);
            return false;
        }
    }
}
