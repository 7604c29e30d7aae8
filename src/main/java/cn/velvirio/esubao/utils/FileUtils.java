/*
 * Helpers for images the app captures, edits or picks. They create time-stamped JPEG output files
 * in the two directories the FileProvider shares, decode an image to no more than screen size,
 * turn it upright from its EXIF orientation, and map a Uri back to a file path. getProviderPath
 * rebuilds the directories of getTakeImgFile and getEditFile, so the two must stay in step. All
 * methods are static and keep no state.
 */
package cn.velvirio.esubao.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 图片文件工具：拍照 / 编辑输出文件、按屏幕大小解码、按 EXIF 方向旋正、Uri 转文件路径。
 * 拍照和编辑文件所在目录都在 res/xml/file_paths.xml 中，可以通过 FileProvider 共享。
 */
public class FileUtils {

    private static final String TAG = FileUtils.class.getSimpleName();

    /**
     * Authority of the app's FileProvider; DownloadApkUtil also uses it when building install
     * Uris.
     */
    public static final String AUTHORITY = "cn.velvirio.esubao.velvirioProvider";

    // 与 res/xml/file_paths.xml 中的 name 一致
    private static final String ROOT_TAKE_IMG = "take_img";           // 外部 files/Pictures/
    private static final String ROOT_EDIT = "edit";                   // cache/edit/

    /**
     * 按屏幕大小解码图片：先按 2 的幂采样，仍大于屏幕时再等比缩小到屏幕以内。
     *
     * @return 解码失败（路径为空、文件不存在或不是图片）时为 null
     */
    public static Bitmap getZoomBitmap(String path) {
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return null;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Bounds-only pass: fills outWidth and outHeight without allocating pixels; they stay
        // non-positive when the file is not a decodable image.
        BitmapFactory.decodeFile(path, options);
        int width = options.outWidth;
        int height = options.outHeight;
        if (width <= 0 || height <= 0) {
            return null;
        }

        // 长边对屏幕长边，短边对屏幕短边
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        int screenLong = Math.max(dm.widthPixels, dm.heightPixels);
        int screenShort = Math.min(dm.widthPixels, dm.heightPixels);
        int imgLong = Math.max(width, height);
        int imgShort = Math.min(width, height);

        int sampleSize = 1;
        // Doubles the sample size while halving once more still keeps both sides at or above the
        // screen. Example: 8000x6000 on a 1920x1080 screen goes 2, then 4; at 8 the long side,
        // 1000, falls below 1920, so it stops at 4 and decodes 2000x1500.
        while (imgLong / (sampleSize * 2) >= screenLong && imgShort / (sampleSize * 2) >= screenShort) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, "getZoomBitmap: out of memory, path = " + path);
            return null;
        }
        if (bitmap == null) {
            return null;
        }

        int bmpLong = Math.max(bitmap.getWidth(), bitmap.getHeight());
        int bmpShort = Math.min(bitmap.getWidth(), bitmap.getHeight());
        // Takes the tighter ratio so that both sides fit. Continuing the example, min(1920/2000,
        // 1080/1500) = 0.72 scales 2000x1500 to 1440x1080.
        float scale = Math.min((float) screenLong / bmpLong, (float) screenShort / bmpShort);
        if (scale < 1f) {
            // Math.max(1, ...) stops a very thin image from rounding to a zero size, which
            // createScaledBitmap rejects.
            int w = Math.max(1, Math.round(bitmap.getWidth() * scale));
            int h = Math.max(1, Math.round(bitmap.getHeight() * scale));
            bitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);
        }
        return bitmap;
    }

    /**
     * 按图片文件 EXIF 中的方向把 bitmap 旋转 / 翻转成正向；没有方向信息或读取失败时原样返回
     */
    public static Bitmap getCorrectBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return bitmap;
        }
        int orientation;
        try {
            ExifInterface exif = new ExifInterface(path);
            // A missing tag reads as ORIENTATION_NORMAL, which falls to the default case and
            // returns the same bitmap object.
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (IOException e) {
            Log.e(TAG, "getCorrectBitmap: " + e.getMessage());
            return bitmap;
        }

        Matrix matrix = new Matrix();
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                matrix.postScale(1, -1);
                break;
            case ExifInterface.ORIENTATION_TRANSPOSE:
                // postScale after postRotate mirrors the already rotated image; the order matters
                // for the transpose and transverse cases.
                matrix.postRotate(90);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                break;
            case ExifInterface.ORIENTATION_TRANSVERSE:
                matrix.postRotate(270);
                matrix.postScale(-1, 1);
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                break;
            default:
                return bitmap;
        }
        // Returns a new bitmap and does not recycle the input, so the caller still owns both.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * 编辑（裁剪 / 压缩）后图片的输出文件：cache/edit/ 下新的 JPEG 文件
     */
    public static File getEditFile(Context context) {
        File dir = new File(context.getCacheDir(), ROOT_EDIT);
        // The mkdirs result is not checked; it is also false when the folder already exists.
        dir.mkdirs();
        return new File(dir, "EDIT_" + timeStamp() + ".jpg");
    }

    /**
     * 拍照输出文件：外部 files/Pictures/ 下新的 JPEG 文件（相机通过 FileProvider 写入）
     */
    public static File getTakeImgFile(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir != null) {
            dir.mkdirs();
        }
        return new File(dir, "IMG_" + timeStamp() + ".jpg");
    }

    /**
     * Uri 转文件路径：file:、本应用 FileProvider 的 content:、MediaStore 的 content:。
     *
     * @return uri 为 null 或得不到路径时为 null
     */
    public static String getUriToPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        String scheme = uri.getScheme();
        // A Uri without a scheme is treated as a plain path.
        if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
            return uri.getPath();
        }
        if (!ContentResolver.SCHEME_CONTENT.equals(scheme)) {
            return null;
        }
        // This app's own provider Uris are resolved by the directory rules below instead of a
        // query, because FileProvider offers no _data column.
        if (AUTHORITY.equals(uri.getAuthority())) {
            return getProviderPath(context, uri);
        }
        return queryDataColumn(context, uri);
    }

    /**
     * 本应用 FileProvider 的 Uri 为 content://AUTHORITY/<name>/<相对路径>；转路径的只有拍照和编辑的图片
     */
    private static String getProviderPath(Context context, Uri uri) {
        String path = uri.getPath();
        if (path == null) {
            return null;
        }
        // Example: path "/take_img/IMG_x.jpg" splits into name "take_img" and relative
        // "IMG_x.jpg", which resolves under external files/Pictures.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        int split = path.indexOf('/');
        if (split < 0) {
            return null;
        }
        String name = path.substring(0, split);
        String relative = path.substring(split + 1);
        File root;
        if (ROOT_TAKE_IMG.equals(name)) {
            // Built the same way as the directory in getTakeImgFile, so take_img maps back to
            // where photos were written.
            root = new File(context.getExternalFilesDir(null), Environment.DIRECTORY_PICTURES);
        } else if (ROOT_EDIT.equals(name)) {
            root = new File(context.getCacheDir(), ROOT_EDIT);
        } else {
            return null;
        }
        return new File(root, relative).getAbsolutePath();
    }

    private static String queryDataColumn(Context context, Uri uri) {
        // For MediaStore items the _data column holds an absolute file path. A provider without it
        // gives index -1 or throws, and both cases end in null.
        String[] projection = {MediaStore.MediaColumns.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // 没有权限或提供者不支持 _data 列
            Log.e(TAG, "getUriToPath: " + uri + " " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    private static String timeStamp() {
        // Millisecond precision gives two calls in the same second different names unless they
        // fall in the same millisecond; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }
}
