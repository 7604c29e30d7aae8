/*
 * Tests the post publishing screen under Robolectric with native graphics, so real PNG files can
 * be written and then decoded. picture writes the test images, pick answers the gallery request
 * the way the picker library would, and bytes turns a stream into a string that can be compared.
 * The first test shows that one picture that cannot be uploaded blocks the whole post. It then
 * shows two good pictures uploading, opening in the preview and being served back byte for byte,
 * before the post appears in the circle. The second test shows that a type with no code is refused
 * before any dialog shows.
 */
package cn.velvirio.esubao.circle;

import static cn.velvirio.esubao.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.PictureExternalPreviewActivity;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.photoview.PhotoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import backend.BackendServer;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.circle.PostTypeList;
import cn.velvirio.esubao.viewBiz.circle.CircleActivity;
import cn.velvirio.esubao.viewBiz.circle.CirclePublishPostActivity;

/** J15: publishing a post with pictures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PublishPostTest extends CircleRun {
    /**
     * A custom colour, so the preview check can tell the first picture apart from the second by a
     * single pixel.
     */
    private static final int BLUE = Color.rgb(40, 120, 200);

    /** A picture file in the phone's storage; width 0: an empty file. */
    private static File picture(String name, int width, int color) throws Exception {
        File file = new File(app().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Width 0 leaves a zero-byte file, which makes the first publish attempt below fail.
            if (width > 0) {
                // Height is three quarters of the width: 64 gives 64x48 and 48 gives 48x36.
                Bitmap bitmap = Bitmap.createBitmap(width, width * 3 / 4, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(color);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return file;
    }

    /** Taps the add-picture entry and answers the gallery picker's request as the picker does. */
    private static void pick(CirclePublishPostActivity publish, File... files) {
        click(publish, R.id.tv_image);
        // Waits for the picker activity the tap starts; its intent is the request that the result
        // must answer.
        Intent request = started(i -> String.valueOf(i.getComponent()).contains("com.luck.picture.lib.PictureSelector"), WAIT);
        List<LocalMedia> picked = new ArrayList<>();
        for (File f : files) {
            // Both path and real path point at the file, and the mime type is PNG.
            LocalMedia media = new LocalMedia(f.getPath(), 0, false, 0, 0, 1);
            media.setRealPath(f.getPath());
            media.setMimeType("image/png");
            picked.add(media);
        }
        // putIntentResult packs the list in the picker's own result format, and receiveResult
        // delivers it to the screen with RESULT_OK.
        shadowOf(publish).receiveResult(request, Activity.RESULT_OK, PictureSelector.putIntentResult(picked));
    }

    private static String bytes(InputStream in) throws Exception {
        // The stream is closed even if reading fails; Arrays.toString makes equal contents compare
        // equal as strings.
        try (in) {
            return Arrays.toString(in.readAllBytes());
        }
    }

    @Test
    public void failedUploadKeepsThePostThenPicturesUploadAndThePostShowsInTheCircle() throws Exception {
        CircleActivity home = circleHome(5, "杭州应急救援圈");
        click(home, R.id.afb_post);
        CirclePublishPostActivity publish = follow(CirclePublishPostActivity.class, WAIT);
        click(publish, R.id.btn_choose_post_type);
        // The type is chosen from the popup that the choose-type button opens.
        tap(popup().getContentView(), "救援动态");
        type(publish, R.id.et_post_title, "钱塘江边夜间巡查");
        type(publish, R.id.et_post_content, "两人一组，带好头灯和救生圈。");

        // one picture cannot be uploaded: the post is not sent and the screen stays open
        pick(publish, picture("lake.png", 64, Color.BLUE), picture("empty.png", 0, 0));
        tap(publish, "发布");
        // The refusal arrives asynchronously, so the toast is polled; afterwards the publish
        // button is enabled again and the screen stays open.
        idleUntil(() -> "请选择要上传的图片".equals(toast()), WAIT);
        assertTrue(publish.findViewById(R.id.tv_publish_post).isEnabled());
        assertFalse(publish.isFinishing());
        pause(1000); // replies in flight arrive; the picker ignores a second call within 0.8 s
        assertEquals(0, calls("data/post/savePost"));
        // Uploads already made by the failed attempt are counted here, so the later check can
        // require exactly two more.
        int uploads = calls("data/post/uploadImage");

        File first = picture("river.png", 64, BLUE), second = picture("boat.png", 48, Color.rgb(230, 120, 40));
        pick(publish, first, second);
        RecyclerView grid = publish.findViewById(R.id.rv_images);
        // Waits for three grid children and a loaded drawable in the second one, so the screenshot
        // shows the pictures.
        idleUntil(() -> grid.getChildCount() == 3 && ((ImageView) grid.getChildAt(1).findViewById(R.id.iv_image)).getDrawable() != null, WAIT);
        screenshot(publish, "publish_post");
        // a picture tapped opens the picker's preview (which ignores taps within 0.8 s of opening the
        // picker), and the preview loads it through the app's Glide engine
        pause(1000);
        click(grid.getChildAt(0));
        Activity preview = follow(PictureExternalPreviewActivity.class, WAIT);
        ViewGroup pages = preview.findViewById(R.id.preview_pager);
        // The pager may hold several pages; any page whose bitmap has BLUE at (10,10) proves the
        // tapped first picture was decoded from its file.
        idleUntil(() -> IntStream.range(0, pages.getChildCount()).mapToObj(i -> ((PhotoView) pages.getChildAt(i).findViewById(R.id.preview_image)).getDrawable())
                .anyMatch(d -> d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getPixel(10, 10) == BLUE), WAIT);

        tap(publish, "发布");
        BackendServer.Recorded post = awaitCall("data/post/savePost", 0);
        // Exactly two uploads beyond the earlier count, one for each picture of the second pick.
        assertEquals(uploads + 2, calls("data/post/uploadImage"));
        // The params are joined so that a single assertion reports every field.
        assertEquals("1 rescue 钱塘江边夜间巡查 两人一组，带好头灯和救生圈。", post.param("circleId") + " " + post.param("postType")
                + " " + post.param("title") + " " + post.param("content"));
        // each picture uploaded, and served back as it was
        Set<String> served = new HashSet<>();
        // images is a comma-separated list of server paths; each one is fetched and collected into
        // a set, so their order does not matter.
        for (String path : post.param("images").split(",")) served.add(bytes(new URL(server.baseUrl() + path).openStream()));
        assertEquals(Set.of(bytes(new FileInputStream(first)), bytes(new FileInputStream(second))), served);
        idleUntil(publish::isFinishing, WAIT);
        // posts(home) may still be null before the list exists, hence the null check before row.
        idleUntil(() -> posts(home) != null && row(posts(home), "钱塘江边夜间巡查") != null, WAIT);
    }

    @Test
    public void aTypeWithoutCodeIsRefusedAndThePostCanBeSentAgain() throws Exception {
        startApp(5);
        // Both types have an empty code; launching the screen directly with these extras skips the
        // circle home.
        ArrayList<PostTypeList.PostType> types = new ArrayList<>(List.of(new PostTypeList.PostType(0, "全部", ""),
                new PostTypeList.PostType(9, "其他", "")));
        CirclePublishPostActivity publish = launch(new Intent(app(), CirclePublishPostActivity.class)
                .putExtra("circleId", "1").putParcelableArrayListExtra("postTypeList", types));
        type(publish, R.id.et_post_title, "标题");
        type(publish, R.id.et_post_content, "内容");
        tap(publish, "发布");
        // The refusal happens before anything is sent: the button stays enabled and the latest
        // dialog is not showing.
        assertEquals("请先选择帖子类型", toast());
        assertTrue(publish.findViewById(R.id.tv_publish_post).isEnabled());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
