/*
 * Exercises the account screens reached from the 我的 tab through openFromMe, which takes a user
 * number, an entry label and the expected screen class. The tests walk changing the bound phone
 * through two SMS checks, unbinding social platforms (including a refused unbind), editing the
 * nickname, and replacing the avatar from the camera or the album. Each test checks both the UI
 * and the requests the backend server recorded. The nested Gallery provider answers media queries
 * with one file path, so an album pick resolves to a picture the test wrote. grant gives the
 * permissions the picture flows need.
 */
package cn.velvirio.esubao.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URL;

import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.utils.FileUtils;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;
import cn.velvirio.esubao.viewBiz.user.AccountInfoActivity;
import cn.velvirio.esubao.viewBiz.user.AccountNicknameEditActivity;
import cn.velvirio.esubao.viewBiz.user.BindTelActivity;
import cn.velvirio.esubao.viewBiz.user.MSMVerifyActivity;
import cn.velvirio.esubao.viewBiz.user.UnbindTelActivity;
import cn.velvirio.esubao.viewBiz.user.UserAvatarEditActivity;
import cn.velvirio.esubao.viewBiz.user.UserBindingActivity;

/** J24–J26: changing the phone, the bound platforms, the profile (nickname and avatar). */
public class AccountTest extends UserTestBase {

    @Test
    public void changePhone() throws Exception {
        // User 1's binding screen shows the change-number label, and its tel row leads to the
        // unbind screen.
        UserBindingActivity binding = openFromMe(1, "账号与绑定", UserBindingActivity.class);
        assertEquals("更换绑定号码", Host.text(binding, R.id.tv_tel_state));
        Host.click(binding, R.id.ll_setting_tel);
        UnbindTelActivity unbind = Host.follow(UnbindTelActivity.class, WAIT);
        // The hint masks the middle four digits, so 13800138001 is shown as 138****8001.
        assertTrue(Host.text(unbind, R.id.tv_unbind_hint).contains("138****8001"));
        Host.click(unbind, R.id.btn_unbind);
        // The old number is verified first, and only after that check does the SMS screen move on
        // to binding a new number.
        MSMVerifyActivity check = followSmsAndType("13800138001");
        assertEquals("绑定新的手机号", Host.text(check, R.id.tv_action_title));

        BindTelActivity bind = Host.follow(BindTelActivity.class, WAIT);
        Host.type(bind, R.id.et_tel, "13512345678");
        Host.click(bind, R.id.btn_bind);
        followSmsAndType("13512345678");
        Host.follow(MainActivity.class, WAIT);
        assertEquals("13512345678", DataModel.getUserInfo().getTelephone());
        // The expected toast text ends in a space, so the comparison only holds for the app's
        // exact string.
        assertEquals("号码绑定成功 ", Host.toast());
        // The old number went to telCheck and the bind request carried the session token, which
        // shows that both steps of the change reached the server.
        assertEquals("13800138001", server.lastRequest("/api/data/verify/telCheck").param("telephone"));
        assertEquals(DataModel.getToken(), server.lastRequest("/api/data/account/telBindNew").param("token"));
    }

    @Test
    public void boundPlatformsAndUnbind() throws Exception {
        // For user 4, WeChat and QQ show as bound and DingTalk does not.
        UserBindingActivity binding = openFromMe(4, "账号与绑定", UserBindingActivity.class);
        assertEquals("已绑定", Host.text(binding, R.id.tv_wechat_state));
        assertEquals("已绑定", Host.text(binding, R.id.tv_qq_state));
        assertEquals("去绑定", Host.text(binding, R.id.tv_dingtalk_state));

        Host.click(binding, R.id.ll_setting_wechat);
        Host.tap(Host.dialog("是否解绑微信？"), "确定");
        Host.idleUntil(() -> "去绑定".equals(Host.text(binding, R.id.tv_wechat_state)), WAIT);
        assertEquals("解绑成功 ", Host.toast());
        // Unbinding WeChat is a GET with platformId 1, and the QQ row keeps its state, so only the
        // tapped platform changed.
        assertEquals("GET", server.lastRequest("/api/data/accountSocial/unBind").method);
        assertEquals("1", server.lastRequest("/api/data/accountSocial/unBind").param("platformId"));
        assertEquals("已绑定", Host.text(binding, R.id.tv_qq_state));

        // refused (the only way in of an account without a phone): DingTalk stays bound
        UserBindingActivity refused = openFromMe(3, "账号与绑定", UserBindingActivity.class);
        Host.click(refused, R.id.ll_setting_dingtalk);
        Host.tap(Host.dialog("是否解绑钉钉？"), "确定");
        // The test waits for the failure toast rather than the label, because on refusal the label
        // never changes.
        Host.idleUntil(() -> "解绑失败".equals(Host.toast()), WAIT);
        assertEquals("已绑定", Host.text(refused, R.id.tv_dingtalk_state));
    }

    @Test
    public void nicknameAndAvatarFromTheCamera() throws Exception {
        AccountInfoActivity info = openFromMe(1, "个人信息", AccountInfoActivity.class);
        assertEquals("应急小张", Host.text(info, R.id.tv_account_nickname));
        // The avatar download is awaited before the screenshot so that the image appears in the
        // capture.
        Host.idleUntil(() -> server.lastRequest("/files/avatar_1.png") != null, WAIT);
        Host.screenshot(info, "J26_profile");

        Host.click(info, R.id.ll_account_nickname);
        AccountNicknameEditActivity edit = Host.follow(AccountNicknameEditActivity.class, WAIT);
        Host.type(edit, R.id.et_nickname, "小张同学");
        Host.click(edit, R.id.btn_commit);
        // The edit screen finishes itself after a successful save, and comeBack then resumes the
        // info screen, which shows the new nickname.
        Host.idleUntil(edit::isFinishing, WAIT);
        Host.comeBack(info);
        assertEquals("小张同学", Host.text(info, R.id.tv_account_nickname));

        // the camera writes its picture where the app asked and answers OK
        grant(Manifest.permission.CAMERA);
        Host.click(info, R.id.ll_account_profile);
        Host.tap(Host.popup().getContentView(), "拍照");
        // getNextStartedActivityForResult consumes the started intent, so it is read once and
        // reused both for the output path and as the request that receiveResult matches.
        Intent capture = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // Host.picture writes an image at the file path resolved from the EXTRA_OUTPUT Uri, which
        // is where the app looks for the camera's picture.
        Host.picture(new File(FileUtils.getUriToPath(info, capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))));
        // the system recreates the screen while the camera is in front; the answer goes to the new one
        info.recreate();
        Host.idleFor(0);
        // After recreate, the old info object is no longer the live screen, so the result goes
        // through the controller held by its shadow, whose get() returns the new instance.
        shadowOf(ReflectionHelpers.<ActivityController<AccountInfoActivity>>getField(shadowOf(info), "controller").get())
                .receiveResult(capture, Activity.RESULT_OK, null);

        UserAvatarEditActivity crop = Host.follow(UserAvatarEditActivity.class, WAIT);
        Host.click(crop, R.id.tv_ok);
        Host.idleUntil(crop::isFinishing, WAIT);
        // The avatar path sent in updateAccount must equal the one stored in DataModel, and the
        // server must later serve a file at that path.
        String avatar = server.lastRequest("/api/data/account/updateAccount").param("avatar");
        assertEquals(avatar, DataModel.getUserInfo().getAvatar());
        Host.comeBack(info);
        // comeBack makes the info screen fetch the new avatar, and the test waits for that request
        // before downloading the same path itself.
        Host.idleUntil(() -> server.lastRequest(avatar) != null, WAIT);
        byte[] served = new URL(server.baseUrl() + avatar).openStream().readAllBytes();
        // The first two bytes are read unsigned and joined big-endian, and must form 0xFFD8, the
        // JPEG start-of-image marker. For example, bytes 0xFF and 0xD8 give (0xFF << 8) | 0xD8 =
        // 0xFFD8.
        assertEquals(0xFFD8, ((served[0] & 0xFF) << 8) | (served[1] & 0xFF));
    }

    @Test
    public void emptyNicknameAndFailedUpload() throws Exception {
        AccountInfoActivity info = openFromMe(1, "个人信息", AccountInfoActivity.class);
        Host.click(info, R.id.ll_account_nickname);
        AccountNicknameEditActivity edit = Host.follow(AccountNicknameEditActivity.class, WAIT);
        // A nickname of only spaces counts as empty: the app shows a prompt toast and the edit
        // screen stays open.
        Host.type(edit, R.id.et_nickname, "  ");
        Host.click(edit, R.id.btn_commit);
        assertEquals("请输入昵称", Host.toast());
        assertFalse(edit.isFinishing());

        // a picture from the album: the gallery answers with its media Uri
        Gallery.path = Host.picture(new File(Host.app().getCacheDir(), "album.jpg")).getAbsolutePath();
        Robolectric.setupContentProvider(Gallery.class, "media");
        grant(Manifest.permission.READ_EXTERNAL_STORAGE);
        Host.click(info, R.id.ll_account_profile);
        Host.tap(Host.popup().getContentView(), "相册");
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result reaches the info screen with a media Uri as its data, which the app must
        // turn into a file path through the provider.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/images/media/7")));

        UserAvatarEditActivity crop = Host.follow(UserAvatarEditActivity.class, WAIT);
        // Stopping the server before confirming makes the upload fail. The crop screen stays open,
        // the stored avatar keeps its old path, and no updateAccount request is recorded.
        server.stop();
        Host.click(crop, R.id.tv_ok);
        Host.idleUntil(() -> "连接服务器失败，请检查网络".equals(Host.toast()), WAIT);
        assertFalse(crop.isFinishing());
        assertEquals("/files/avatar_1.png", DataModel.getUserInfo().getAvatar());
        assertNull(server.lastRequest("/api/data/account/updateAccount"));
    }

    /**
     * The named permission is granted together with both external storage permissions, so each
     * picture flow also gets storage access.
     */
    private static void grant(String permission) {
        shadowOf(Host.app()).grantPermissions(permission,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The system gallery's media provider: the one picture the user picks. */
    public static class Gallery extends ContentProvider {
        /**
         * The field is static so the test can set the file path before Robolectric creates the
         * provider instance.
         */
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports that the provider loaded; it keeps no state beyond the static
            // path.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            // Every Uri is reported as a JPEG image.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert returns null, and delete and update report zero
            // rows.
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
