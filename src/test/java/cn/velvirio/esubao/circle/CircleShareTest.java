/*
 * Checks the circle's share poster as account 4, with WeChat and DingTalk installed first. Each
 * share button's intent is rebuilt into the SDK's request, and the poster's QR code is read with
 * ZXing to match the circle's join URL. Saving is followed through Robolectric's content resolver,
 * with the permission result delivered by hand. A longer circle name is then checked to make a
 * taller poster.
 */
package cn.velvirio.esubao.circle;

import static cn.velvirio.esubao.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;

import com.android.dingtalk.share.ddsharemodule.message.DDImageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;
import cn.velvirio.esubao.viewBiz.circle.CircleShareActivity;

/** J18: the circle's share poster. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CircleShareTest extends CircleRun {

    /** The text of the QR code in the picture. */
    private static String qr(byte[] picture) throws Exception {
        // The bytes are an encoded picture; decodeByteArray returns a bitmap, and getPixels fills
        // ARGB ints row by row, using the width as stride.
        Bitmap bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        // TRY_HARDER makes ZXing search longer, which helps here because the code is only part of
        // a larger poster. If no code is found, decode throws and the test fails.
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)), Map.of(DecodeHintType.TRY_HARDER, true)).getText();
    }

    /** Taps the share button and returns what the app sent the other app. */
    private static Intent send(CircleShareActivity share, int button) {
        // The returned intent is the next one the app started after the click; asked() in
        // CircleRun drains the same queue until null.
        click(share, button);
        return nextStarted();
    }

    @Test
    public void posterWithTheJoinQrGoesToWeChatDingTalkAndAFile() throws Exception {
        installWeChat();
        installDingTalk();
        CircleActivity home = circleHome(4, "杭州应急救援圈");
        click(home, R.id.iv_circle_share);
        CircleShareActivity share = follow(CircleShareActivity.class, WAIT);
        idleUntil(() -> ((ImageView) share.findViewById(R.id.iv_poster)).getDrawable() != null, WAIT);
        // circleId=1 matches the share id the home passed in its extras.
        String joinUrl = server.baseUrl() + "/join-circle?circleId=1";

        Intent toWeChat = send(share, R.id.tv_wechat);
        assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
        // The WeChat request is read back from the intent's extras, so the scene and the image
        // bytes are what the app packed.
        SendMessageToWX.Req friend = new SendMessageToWX.Req(toWeChat.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneSession, friend.scene);
        assertEquals(joinUrl, qr(((WXImageObject) friend.message.mediaObject).imageData));
        // The Moments button is expected to differ only in the scene.
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, new SendMessageToWX.Req(send(share, R.id.tv_moments).getExtras()).scene);

        Intent toDingTalk = send(share, R.id.tv_dingtalk);
        // DingTalk is reached through a dingtalk: URI rather than a component name.
        assertEquals("dingtalk", toDingTalk.getData().getScheme());
        SendMessageToDD.Req ding = new SendMessageToDD.Req(toDingTalk.getExtras());
        assertEquals(joinUrl, qr(((DDImageMessage) ding.mMediaMessage.mMediaObject).mImageData));

        // saved through the media store as a picture of DCIM/Subao, once the user grants storage
        ShadowContentResolver store = shadowOf(share.getContentResolver());
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        // The insert's expected URI, the image collection plus "/1", is tied to an in-memory
        // stream, so the bytes the app writes land in saved.
        store.registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        click(share, R.id.tv_save);
        // No grant dialog runs under Robolectric. The request the save click made is read back and
        // answered by hand, with the first two results granted and the third denied.
        ShadowActivity.PermissionsRequest asked = shadowOf(share).getLastRequestedPermission();
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        share.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        // The first insert statement is the poster's entry. Its display name must be the circle
        // name, eight digits, an underscore and six digits, with a .jpeg ending.
        ContentValues entry = store.getInsertStatements().get(0).getContentValues();
        assertEquals("DCIM/Subao", entry.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertTrue(entry.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).matches("杭州应急救援圈_\\d{8}_\\d{6}\\.jpeg"));
        // Decoding the saved bytes proves the file holds the whole poster, QR code included.
        assertEquals(joinUrl, qr(saved.toByteArray()));
        screenshot(share, "circle_share");

        // a name of two lines makes a taller poster instead of being cut
        CircleShareActivity longer = launch(new Intent(app(), CircleShareActivity.class).putExtra(CircleShareActivity.SHARE_ID, "1")
                .putExtra(CircleShareActivity.SHARE_NAME, "杭州市滨江区应急救援志愿者服务圈").putExtra(CircleShareActivity.SHARE_COVER, "/files/circle_1_large.png"));
        // The second share screen gets its id, name and cover by intent, so only the name's length
        // differs from the first poster.
        idleUntil(() -> ((ImageView) longer.findViewById(R.id.iv_poster)).getDrawable() != null, WAIT);
        assertTrue(poster(longer).getHeight() > poster(share).getHeight());
    }

    /**
     * The cast holds only while the poster view shows a BitmapDrawable, which both callers wait
     * for first.
     */
    private static Bitmap poster(CircleShareActivity share) {
        return ((BitmapDrawable) ((ImageView) share.findViewById(R.id.iv_poster)).getDrawable()).getBitmap();
    }
}
