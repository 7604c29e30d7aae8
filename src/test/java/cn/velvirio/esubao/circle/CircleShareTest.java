package cn.velvirio.esubao.circle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.android.dingtalk.share.ddsharemodule.DDShareApiV2;
import com.android.dingtalk.share.ddsharemodule.message.DDImageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;
import cn.velvirio.esubao.viewBiz.circle.CircleShareActivity;

/** J18: the circle's share poster. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {CircleShareTest.WeChatApp.class, CircleShareTest.DingTalkApp.class},
        instrumentedPackages = {"com.tencent.mm.opensdk.openapi", "com.android.dingtalk.share"})
public class CircleShareTest extends CircleRun {

    /** The text of the QR code in the picture. */
    private static String qr(byte[] picture) throws Exception {
        Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), Map.of(DecodeHintType.TRY_HARDER, true)).getText();
    }

    @Test
    public void posterWithTheJoinQrGoesToWeChatDingTalkAndAFile() throws Exception {
        CircleActivity home = circleHome(4, "杭州应急救援圈");
        home.findViewById(R.id.iv_circle_share).performClick();
        CircleShareActivity share = follow(CircleShareActivity.class);
        await(() -> ((ImageView) share.findViewById(R.id.iv_poster)).getDrawable() != null);
        String joinUrl = server.baseUrl() + "/join-circle?circleId=1";

        share.findViewById(R.id.tv_wechat).performClick();
        share.findViewById(R.id.tv_moments).performClick();
        assertEquals(2, WECHAT.size());
        SendMessageToWX.Req friend = (SendMessageToWX.Req) WECHAT.get(0);
        assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, ((SendMessageToWX.Req) WECHAT.get(1)).scene);
        assertEquals(joinUrl, qr(((WXImageObject) friend.message.mediaObject).imageData));

        share.findViewById(R.id.tv_dingtalk).performClick();
        SendMessageToDD.Req ding = (SendMessageToDD.Req) DINGTALK.get(0);
        assertEquals(joinUrl, qr(((DDImageMessage) ding.mMediaMessage.mMediaObject).mImageData));

        // saved through the media store into a picture file, once the user grants storage
        Robolectric.setupContentProvider(HostMediaStore.class, MediaStore.AUTHORITY);
        share.findViewById(R.id.tv_save).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(share).getLastRequestedPermission();
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        share.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        File saved = HostMediaStore.FILES.get(0);
        assertTrue(saved.getPath(), saved.getPath().matches(".*/DCIM/Subao/杭州应急救援圈_\\d{8}_\\d{6}\\.jpeg"));
        assertEquals(joinUrl, qr(Files.readAllBytes(saved.toPath())));
        Host.screenshot(share, "circle_share");
    }

    static final List<Object> WECHAT = new ArrayList<>();
    static final List<Object> DINGTALK = new ArrayList<>();

    /** The phone's WeChat as its SDK api, handed out by the factory, sees it: installed; what it is sent is kept. */
    @Implements(value = WXAPIFactory.class, isInAndroidSdk = false)
    public static class WeChatApp {
        @Implementation
        public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
            return (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(), new Class<?>[]{IWXAPI.class}, (api, method, args) -> {
                switch (method.getName()) {
                    case "registerApp":
                    case "isWXAppInstalled":
                        return true;
                    case "sendReq":
                        return WECHAT.add(args[0]);
                    default:
                        return method.getReturnType() == boolean.class ? false : method.getReturnType() == int.class ? 0 : null;
                }
            });
        }
    }

    /** The phone's DingTalk as its share SDK sees it: installed; what it is sent is kept. */
    @Implements(value = DDShareApiV2.class, isInAndroidSdk = false)
    public static class DingTalkApp {
        @Implementation
        public boolean isDDAppInstalled() {
            return true;
        }

        @Implementation
        public boolean sendReq(com.android.dingtalk.share.ddsharemodule.message.BaseReq req) {
            return DINGTALK.add(req);
        }
    }

    /** The phone's media store ("media"), as far as saving a picture goes: a new entry is a file in shared storage. */
    public static class HostMediaStore extends ContentProvider {
        static final List<File> FILES = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            File dir = new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            FILES.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME)));
            return ContentUris.withAppendedId(uri, FILES.size());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(FILES.get((int) ContentUris.parseId(uri) - 1), ParcelFileDescriptor.parseMode(mode));
        }

        // nothing else of the store is used
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }
        @Override
        public String getType(Uri uri) {
            return null;
        }
        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }
        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
