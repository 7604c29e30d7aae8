/*
 * Builds a shareable poster for one circle and hands it to share helpers or the device gallery.
 * initData reads the circle's id, name, cover and counts from the launching Intent. If the name or
 * cover is empty, it fetches them through getCircleInfo before calling createPoster. createPoster
 * fills an off-screen layout, adds a QR code for the join link and lays the layout out.
 * downloadCover then loads the cover on a worker thread and, back on the UI thread, renders the
 * layout into the rounded showBitmap shown in ivPoster. Each share and save action reads
 * showBitmap and only shows a toast while it is still null.
 */
package cn.velvirio.esubao.viewBiz.circle;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.BaseBean;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.circle.CircleBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.ddshare.DDShareAndLoginUtils;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.utils.BoldSpanUtil;
import cn.velvirio.esubao.utils.StatusBarUtil;
import cn.velvirio.esubao.viewBase.BaseActivity;
import cn.velvirio.esubao.wxapi.WxShareAndLoginUtils;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 分享到朋友圈、钉钉、微信，保存到系统相册
 */
public class CircleShareActivity extends BaseActivity {

    /**
     * Request code passed to requestPermissions in saveToAlbum; onRequestPermissionsResult acts
     * only on results carrying this value.
     */
    private static final int REQUEST_CODE = 1024;
    public static final String TAG = CircleShareActivity.class.getSimpleName();
    /**
     * Extra keys are prefixed with the simple class name, so SHARE_ID is
     * "CircleShareActivity.SHARE_ID"; launchers must use these constants to fill the extras
     * initData reads.
     */
    public static final String SHARE_ID = TAG + ".SHARE_ID";
    public static final String SHARE_NAME = TAG + ".SHARE_NAME";
    public static final String SHARE_COVER = TAG + ".SHARE_COVER";
    public static final String SHARE_MEM_NUM = TAG + ".SHARE_MEM_NUM";
    public static final String SHARE_POST_NUM = TAG + ".SHARE_POST_NUM";

    private ImageView ivBack;
    private ImageView ivPoster;
    private TextView tvWechat;
    private TextView tvMoments;
    private TextView tvDingTalk;
    private TextView tvSave;
    private String circleId;
    private String circleName = "";
    private String circleCover;
    private int memNum;
    private int postNum;
    /**
     * Join link encoded in the QR code, built in initData from Const.Url.BASE and circleId.
     */
    private String codeUrl;
    /**
     * Finished poster, null until the UI-thread callback in downloadCover assigns it; every share
     * and save method checks it first and works on a copy.
     */
    private Bitmap showBitmap;

    @Override
    protected int getLayoutResource() {
        return R.layout.activity_circle_share;
    }

    @Override
    protected void initView() {
        StatusBarUtil.colorBar(this, "#3F82EE");
        ivBack = findViewById(R.id.iv_back);
        ivPoster = findViewById(R.id.iv_poster);
        tvWechat = findViewById(R.id.tv_wechat);
        tvMoments = findViewById(R.id.tv_moments);
        tvDingTalk = findViewById(R.id.tv_dingtalk);
        tvSave = findViewById(R.id.tv_save);

        // Each button only starts its action; none of them waits for the poster, so a tap before
        // it is ready lands on the null check.
        ivBack.setOnClickListener(v -> finish());
        tvWechat.setOnClickListener(v -> shareToWechat());
        tvMoments.setOnClickListener(v -> shareToMoments());
        tvDingTalk.setOnClickListener(v -> shareToDingTalk());
        tvSave.setOnClickListener(v -> saveToAlbum());
    }

    @Override
    protected void initData() {
        circleId = getIntent().getStringExtra(SHARE_ID);
        codeUrl = Const.Url.BASE + "/join-circle?circleId=" + circleId;
        circleName = getIntent().getStringExtra(SHARE_NAME);
        circleCover = getIntent().getStringExtra(SHARE_COVER);
        // Counts default to 0 when the extras are absent.
        memNum = getIntent().getIntExtra(SHARE_MEM_NUM, 0);
        postNum = getIntent().getIntExtra(SHARE_POST_NUM, 0);
        // Both name and cover must be present to build at once; if either is missing, the fetch
        // overwrites name, cover and both counts taken from the Intent.
        if (!TextUtils.isEmpty(circleName) && !TextUtils.isEmpty(circleCover)) {
            createPoster();
        } else {
            getCircleInfo(circleId);
        }
    }

    /**
     * 获取圈子详情
     */
    private void getCircleInfo(String id) {
        // Parameters are the session token from DataModel and the circle id taken as passed.
        Map<String, String> map = new HashMap<>();
        map.put("token", DataModel.getToken());
        map.put("id", id);

        ApiServer api = RetrofitWrapper.getInstance(mContext).create(ApiServer.class);
        Call<BaseBean<CircleBean>> call = api.getCircleInfo(map);
        // enqueue runs the call asynchronously; on Android, Retrofit delivers these callbacks on
        // the main thread, which createPoster needs because it inflates views.
        call.enqueue(new Callback<BaseBean<CircleBean>>() {
            @Override
            public void onResponse(Call<BaseBean<CircleBean>> call, Response<BaseBean<CircleBean>> response) {
                // A body with null data is handled like a network failure, so no poster is built
                // and showBitmap stays null.
                if (response.body() != null && response.body().getData() != null) {
                    CircleBean circleBean = response.body().getData();
                    circleName = circleBean.getCircleName();
                    circleCover = circleBean.getCoverLarge();
                    memNum = circleBean.getMemberNum();
                    postNum = circleBean.getPostNum();
                    createPoster();
                } else {
                    Toast.makeText(mContext, "获取圈子信息失败", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(Call<BaseBean<CircleBean>> call, Throwable t) {
                Toast.makeText(mContext, "获取圈子信息失败", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 生成分享海报
     */
    private void createPoster() {
        // The poster is sized from the screen in pixels: width is the screen width and height is
        // at most the screen height.
        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        int width = outMetrics.widthPixels;
        int height = outMetrics.heightPixels;
        View layout = LayoutInflater.from(this).inflate(R.layout.circle_share, null, false);
        ImageView ivCover = layout.findViewById(R.id.iv_img);
        TextView tvName = layout.findViewById(R.id.tv_name);
        TextView tvMem = layout.findViewById(R.id.tv_mem_num);
        TextView tvPost = layout.findViewById(R.id.tv_post_num);
        ImageView ivCode = layout.findViewById(R.id.iv_code);

        tvName.setText(BoldSpanUtil.getDefaultSpanString(mContext, circleName));
        tvMem.setText(String.valueOf(memNum));
        tvPost.setText(String.valueOf(postNum));
        // 100 by 100 pixel code with UTF-8, error correction level H and a zero margin, black
        // modules on white.
        ivCode.setImageBitmap(createQRCodeBitmap(codeUrl, 100, 100, "UTF-8", "H", "0", Color.BLACK, Color.WHITE));

        // The inflated poster view is never attached to a window, so it has to be measured and
        // laid out by hand. Without this pass getWidth() and getHeight() stay 0 and
        // createViewBitmap cannot create its bitmap. It runs once the texts and the code are set, so
        // they are measured with their content; the cover's size is fixed.
        layout.layout(0, 0, width, height);

        // Width is forced to the screen width while the height may be anything up to the screen
        // height, so the measured height follows the content; the next layout call applies that
        // measured size, which createViewBitmap reads.
        layout.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        layout.layout(0, 0,
                layout.getMeasuredWidth(), layout.getMeasuredHeight());

        // The layout already has its final size when it is passed on, so drawing it later needs no
        // new measure pass.
        downloadCover(layout, ivCover);
    }

    /**
     * 下载圈子封面
     */
    private void downloadCover(View layout, ImageView ivCover) {
        // Glide's submit().get() blocks until the image is loaded, so it runs on a separate
        // thread; results go back through runOnUiThread because views may only be changed on the
        // UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cover value is appended to Const.Url.BASE, so circleCover is used as a
                    // path under that base.
                    Bitmap bitmap = Glide.with(getApplicationContext()).asBitmap().load(Const.Url.BASE + circleCover).submit().get();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ivCover.setImageBitmap(bitmap);
                            // showBitmap is assigned only here, after the cover is set, so the
                            // shares never see a poster without its cover.
                            showBitmap = createViewBitmap(layout);
                            ivPoster.setImageBitmap(showBitmap);
                        }
                    });
                } catch (ExecutionException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(mContext, "海报生成失败，请稍后重试", Toast.LENGTH_SHORT).show());
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(mContext, "海报生成失败，请稍后重试", Toast.LENGTH_SHORT).show());
                }
            }
        }).start();
    }

    /**
     * 生成二维码
     */
    private Bitmap createQRCodeBitmap(String content, int width, int height,
                                      String character_set, String error_correction, String margin, int color_black, int color_white) {
        // createPoster passes the result straight to setImageBitmap, so a null return leaves the
        // code slot blank.
        if (TextUtils.isEmpty(content)) {
            return null;
        }
        if (width < 0 || height < 0) {
            return null;
        }
        try {
            // A hint is added only when its string is non-empty, so an empty argument leaves the
            // ZXing default for that setting.
            Hashtable<EncodeHintType, String> hints = new Hashtable<>();
            //字符转码格式设置
            if (!TextUtils.isEmpty(character_set)) {
                hints.put(EncodeHintType.CHARACTER_SET, character_set);
            }
            //容错率设置
            if (!TextUtils.isEmpty(error_correction)) {
                hints.put(EncodeHintType.ERROR_CORRECTION, error_correction);
            }
            //空白边距设置
            if (!TextUtils.isEmpty(margin)) {
                hints.put(EncodeHintType.MARGIN, margin);
            }

            //生成二维码
            QRCodeWriter writer = new QRCodeWriter();
            BitMatrix matrix = writer.encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            //二维码像素组
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = color_black;
                    } else {
                        pixels[y * width + x] = color_white;
                    }
                }
            }

            //根据像素数组生成二维码图片
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            // The stride equals width because the array holds rows back to back with no padding.
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);

            return bitmap;
        } catch (WriterException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 生成view层次的bitmap
     */
    private Bitmap createViewBitmap(View view) {
        // The size comes from the manual layout in createPoster.
        Bitmap viewBitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas viewCanvas = new Canvas(viewBitmap);
        view.draw(viewCanvas);

        // A second bitmap of the same size receives the rounded copy.
        Bitmap output = Bitmap.createBitmap(viewBitmap.getWidth(), viewBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        Rect rect = new Rect(0, 0, viewBitmap.getWidth(), viewBitmap.getHeight());
        RectF rectF = new RectF(rect);
        float roundPx = 20;    //圆角半径
        // Clears the output to fully transparent, so everything outside the rounded rectangle
        // stays transparent.
        canvas.drawARGB(0, 0, 0, 0);
        // The rounded rectangle, drawn with an opaque default paint, acts as the mask.
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
        // SRC_IN keeps source pixels only where the mask is opaque, so the poster takes the mask's
        // shape and loses its corners at a 20 pixel radius.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(viewBitmap, rect, rect, paint);
        return output;
    }

    /**
     * 分享到微信
     */
    private void shareToWechat() {
        if (showBitmap == null) {
            Toast.makeText(this, getResources().getString(R.string.share_info), Toast.LENGTH_SHORT).show();
        } else {
            // The helper gets a mutable copy, while showBitmap stays displayed in ivPoster.
            Bitmap share = showBitmap.copy(Bitmap.Config.ARGB_8888, true);
            // Both chat shares compress first; shareToDingTalk sends its copy without this step.
            share = getCompressBitmap(share);
            WxShareAndLoginUtils.WxBitmapShare(this, share, WxShareAndLoginUtils.WECHAT_FRIEND);
        }
    }

    /**
     * 分享到钉钉
     */
    private void shareToDingTalk() {
        if (showBitmap == null) {
            Toast.makeText(this, getResources().getString(R.string.share_info), Toast.LENGTH_SHORT).show();
        } else {
            Bitmap share = showBitmap.copy(Bitmap.Config.ARGB_8888, true);
            DDShareAndLoginUtils.shareBitmap(mContext, share);
        }
    }

    /**
     * 图片大于200K时压缩到200K以下
     */
    private Bitmap getCompressBitmap(Bitmap bitmap) {
        // The threshold is checked against memory size, not encoded size: a 1080 by 1920 ARGB_8888
        // bitmap takes 1080 * 1920 * 4 = 8294400 bytes, which is 8100K, so a full-screen poster
        // goes on to JPEG encoding.
        if (bitmap.getAllocationByteCount() / 1024 <= 200) {
            return bitmap;
        }

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The first encode at quality 90 gives the starting size. Each loop round then clears the
        // stream and re-encodes at 90, 80, 70 and so on until the JPEG is at most 200K.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        int quality = 90;
        while (os.toByteArray().length / 1024 > 200) {
            Log.e(TAG, "------------" + os.toByteArray().length / 1024 + "K");
            os.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
            quality -= 10;
        }

        // The result is decoded from the last JPEG bytes, so it carries the JPEG quality loss.
        // Only its encoded form was under 200K; its size in memory is again width times height
        // times 4 bytes.
        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(os.toByteArray()), null, null);
        return bitmap;
    }

    /**
     * 分享到朋友圈
     */
    private void shareToMoments() {
        if (showBitmap == null) {
            Toast.makeText(this, getResources().getString(R.string.share_info), Toast.LENGTH_SHORT).show();
        } else {
            Bitmap share = showBitmap.copy(Bitmap.Config.ARGB_8888, true);
            share = getCompressBitmap(share);
            WxShareAndLoginUtils.WxBitmapShare(this, share, WxShareAndLoginUtils.WECHAT_MOMENT);
        }
    }

    /**
     * 保存到系统相册
     */
    private void saveToAlbum() {
        if (showBitmap == null) {
            Toast.makeText(this, getResources().getString(R.string.share_info), Toast.LENGTH_SHORT).show();
        } else {
            // All three permissions must be granted to save at once; if any one is missing, the
            // whole set is requested.
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS};
            boolean granted = true;
            for (String perm : permissions) {
                if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            if (!granted) {
                // In that case saving continues from onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, permissions, REQUEST_CODE);
            } else {
                save();
            }
        }
    }

    /**
     * 保存的文件只保留200K以下
     */
    private void save() {
        // The name is circleName, an underscore, a yyyyMMdd_HHmmss stamp and .jpeg, so two saves
        // of the same circle within one second get the same name.
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String filename = circleName + "_" + time + ".jpeg";

        // The gallery copy goes through the same 200K compression as the chat shares before being
        // encoded again below.
        Bitmap bitmap = showBitmap.copy(Bitmap.Config.ARGB_8888, true);
        bitmap = getCompressBitmap(bitmap);
        // From Android Q the image goes through MediaStore with a relative path; older versions
        // write a file directly and then register it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveToAndroidQ(filename, bitmap);
        } else {
            saveToOthers(filename, bitmap);
        }
    }

    /**
     * Android Q版本及以上保存图片方式
     */
    private void saveToAndroidQ(String filename, Bitmap bitmap) {
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            // RELATIVE_PATH exists only from Q, which is why only this branch uses it; the image
            // lands under DCIM/Subao in shared storage.
            values.put(MediaStore.Images.ImageColumns.RELATIVE_PATH, "DCIM/Subao");
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/JPEG");
            Uri insertUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (insertUri != null) {
                OutputStream os = getContentResolver().openOutputStream(insertUri);
                if (os != null) {
                    // The compressed bitmap is encoded once more at quality 90 into the new
                    // MediaStore entry.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
                    os.flush();
                    os.close();
                    Toast.makeText(this, getResources().getString(R.string.share_save_success), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.share_save_fail), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, getResources().getString(R.string.share_creat_fail), Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Android Q以下版本保存图片方式
     */
    private void saveToOthers(String filename, Bitmap bitmap) {
        // Public DCIM directory plus Subao, the same folder the Q branch targets.
        String dirPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getPath() + File.separator + "Subao";
        File appDir = new File(dirPath);
        // exists() is tried first because mkdirs returns false for a directory that is already
        // there.
        if (appDir.exists() || appDir.mkdirs()) {
            File file = new File(appDir, filename);
            FileOutputStream out;
            try {
                out = new FileOutputStream(file);
                boolean success = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                out.flush();
                out.close();
                if (success) {
                    ContentValues values = new ContentValues();
                    // DATA holds the absolute path, so the inserted row points at the file just
                    // written.
                    values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    Toast.makeText(this, getResources().getString(R.string.share_save_success), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(this, getResources().getString(R.string.share_save_fail), Toast.LENGTH_SHORT).show();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The scan broadcast follows the try block, so it is sent even after an IOException.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        } else {
            Toast.makeText(this, getResources().getString(R.string.share_creat_fail), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CODE) {
            // Only the first entry, write storage, is checked here.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // save reads showBitmap, which saveToAlbum found non-null before asking for
                // permissions.
                save();
            } else {
                Toast.makeText(this, getResources().getString(R.string.share_permission_error), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
