/*
 * Tests the app's network layer under Robolectric: delivery of RxBus tags, how the two response
 * subscribers handle reply codes, and ApiServiceImpl's image uploads against a local
 * BackendServer. A Probe registered on RxBus in setUp collects every event on tags 4000, 4001 and
 * HTTP_ERROR into one ordered list. Tests read that list one event at a time through next(), which
 * idles the main looper until an unread entry exists. Each test starts its own backend and probe
 * and calls Host.endProcess afterwards, so event lists and the server's recorded requests begin
 * empty.
 */
package cn.velvirio.esubao.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.Looper;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.ConnectException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import backend.BackendServer;
import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.viewBiz.user.UserAvatarEditActivity;
import cn.velvirio.sc_network.basebean.BaseChatResponse;
import cn.velvirio.sc_network.basebean.BaseChatSubscriber;
import cn.velvirio.sc_network.basebean.BaseObjectResponse;
import cn.velvirio.sc_network.basebean.BaseObjectSubscriber;
import cn.velvirio.sc_network.basebean.Constant;
import cn.velvirio.sc_network.rxbus.RxBus;
import cn.velvirio.sc_network.rxbus.annotation.Subscribe;
import cn.velvirio.sc_network.rxbus.annotation.UseRxBus;
import io.reactivex.Observable;

/** J39 (RxBus, the two subscribers, BaseHttp + SchedulersCompat) and J40 (ApiServiceImpl uploads). */
@RunWith(RobolectricTestRunner.class)
public class NetworkLayerTest {
    private Probe probe;
    private BackendServer server;

    /** Records what RxBus hands to the upload and HTTP_ERROR tags, as the app's screens receive them. */
    @UseRxBus
    static final class Probe {
        /**
         * Events in arrival order, each prefixed with its tag label; some tests compare the whole
         * list, so an extra or duplicated delivery fails them.
         */
        final List<String> got = new ArrayList<>();
        /**
         * Latches to true once any delivery runs on a thread other than the main looper's; the |=
         * keeps a single off-main delivery visible even if later ones are on main.
         */
        boolean offMain;
        /**
         * Index of the next unread entry in got; next() advances it, so each event is returned
         * once.
         */
        private int taken;

        Probe() {
            // Registering in the constructor means creating a Probe is enough to start receiving;
            // unRegister stops it.
            RxBus.getInstance().init(this);
        }

        @Subscribe(tag = 4000)
        private void uploaded(String value) {
            add("4000:" + value);
        }

        @Subscribe(tag = 4001)
        private void failed(String message) {
            add("4001:" + message);
        }

        @Subscribe(tag = Constant.HTTP_ERROR)
        private void httpError(String message) {
            // Events on Constant.HTTP_ERROR are labelled "404:" whatever that constant holds; the
            // assertions in chatSubscriberPostsFailuresOnHttpError expect this label.
            add("404:" + message);
        }

        private void add(String event) {
            offMain |= Looper.myLooper() != Looper.getMainLooper();
            got.add(event);
        }

        String next() {
            // Idles until an unread event exists, passing 15000 as the limit; after two posts, two
            // calls return them in posting order.
            Host.idleUntil(() -> got.size() > taken, 15000);
            return got.get(taken++);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = Host.startBackend();
        probe = new Probe();
    }

    @After
    public void endProcess() {
        Host.endProcess();
    }

    private static File picture() throws Exception {
        return Host.picture(new File(Host.app().getCacheDir(), "pic.jpg"));
    }

    /**
     * The post runs on a fresh thread that is joined, so the caller resumes only after post
     * returns; offMain then shows whether the delivery ran on the main looper all the same.
     */
    private static void postFromWorker(int tag, String payload) throws InterruptedException {
        Thread worker = new Thread(() -> RxBus.getInstance().post(tag, payload));
        worker.start();
        worker.join();
    }

    /** J39 as the app joins RxBus: the avatar screen gets its 4001 on the main looper, and none once destroyed. */
    @Test
    public void avatarScreenReceivesBusEventsUntilDestroyed() throws Exception {
        Intent intent = new Intent(Host.app(), UserAvatarEditActivity.class)
                .putExtra(UserAvatarEditActivity.IMG_PATH, picture().getPath());
        ActivityController<UserAvatarEditActivity> screen =
                Robolectric.buildActivity(UserAvatarEditActivity.class, intent).setup();

        postFromWorker(4001, "服务器繁忙，请稍后再试（500）");
        // No toast yet, because the delivery is queued on the main looper and only runs when the
        // looper is idled on the next line.
        assertNull(Host.toast());
        Host.idleFor(0);
        assertEquals("服务器繁忙，请稍后再试（500）", Host.toast());

        // Once the screen is destroyed, a second 4001 must not show a toast, so the count stays at
        // one.
        screen.pause().stop().destroy();
        postFromWorker(4001, "after");
        Host.idleFor(0);
        assertEquals(1, ShadowToast.shownToastCount());
    }

    /** Delivery goes by tag only, and an event posted before unRegister is not delivered after it. */
    @Test
    public void busRoutesByTagAndDropsPendingEventsOnUnRegister() throws Exception {
        postFromWorker(4001, "x");
        assertEquals("4001:x", probe.next());
        // Posted and then unregistered before the looper runs, so the queued delivery must be
        // dropped and got keeps only the first event.
        postFromWorker(4000, "late");
        RxBus.getInstance().unRegister(probe);
        Host.idleFor(0);
        assertEquals(Arrays.asList("4001:x"), probe.got);
        assertFalse(probe.offMain);
    }

    private static <T> T reply(String json, Class<T> type) {
        return new Gson().fromJson(json, type);
    }

    /** BaseObjectSubscriber: only code 0 succeeds; a failure gives the server's or a fixed message and ends the stream. */
    @Test
    public void objectSubscriberDispatchesByCode() {
        List<String> seen = new ArrayList<>();
        class Sub extends BaseObjectSubscriber<BaseObjectResponse> {
            @Override
            protected void onSuccess(BaseObjectResponse t) {
                seen.add("ok:" + t.getData());
            }

            @Override
            protected void onFailure(String err) {
                seen.add("fail:" + err);
            }

            @Override
            protected void onFinish() {
                seen.add("finish");
            }
        }
        // A single code-0 reply calls onSuccess and then onFinish.
        Observable.fromArray(reply("{\"code\":0,\"data\":\"a\"}", BaseObjectResponse.class)).subscribe(new Sub());
        // Code 1001 gives the server's message and ends the stream, so the code-0 reply after it
        // is never seen and no "finish" follows.
        Observable.fromArray(reply("{\"code\":1001,\"message\":\"请先登录\"}", BaseObjectResponse.class),
                reply("{\"code\":0,\"data\":\"b\"}", BaseObjectResponse.class)).subscribe(new Sub());
        // An empty server message falls back to the fixed upload-failure text.
        Observable.fromArray(reply("{\"code\":1201,\"message\":\"\"}", BaseObjectResponse.class)).subscribe(new Sub());
        assertEquals(Arrays.asList("ok:a", "finish", "fail:请先登录", "fail:上传失败，请稍后再试"), seen);
    }

    /** BaseChatSubscriber: codes 0 and 1201 succeed; failures and errors go out on RxBus HTTP_ERROR. */
    @Test
    public void chatSubscriberPostsFailuresOnHttpError() {
        List<String> ok = new ArrayList<>();
        class Sub extends BaseChatSubscriber<BaseChatResponse> {
            @Override
            protected void onSuccess(BaseChatResponse t) {
                ok.add(t.getMessage());
            }
        }
        // Codes 0 and 1201 reach onSuccess; 1003 is posted on HTTP_ERROR and ends the stream,
        // which is why "c" is missing from ok.
        Observable.fromArray(reply("{\"code\":0,\"message\":\"a\"}", BaseChatResponse.class),
                reply("{\"code\":1201,\"message\":\"b\"}", BaseChatResponse.class),
                reply("{\"code\":1003,\"message\":\"验证码错误\"}", BaseChatResponse.class),
                reply("{\"code\":0,\"message\":\"c\"}", BaseChatResponse.class)).subscribe(new Sub());
        // A ConnectException is turned into the fixed connection-failure message on HTTP_ERROR.
        Observable.<BaseChatResponse>error(new ConnectException()).subscribe(new Sub());
        assertEquals(Arrays.asList("a", "b"), ok);
        assertEquals("404:验证码错误", probe.next());
        assertEquals("404:连接服务器失败，请检查网络", probe.next());
    }

    private ApiServiceImpl loggedIn(String token) throws Exception {
        // With null, the server issues a fresh token for user 1; otherwise the given text is used
        // as is, such as a token the server refuses.
        DataModel.setToken(token == null ? server.issueToken(1) : token);
        return new ApiServiceImpl(Host.app(), DataModel.getUrlApi());
    }

    /** J40: avatar and post picture go up as multipart with the token; each stored path comes back on 4000. */
    @Test
    public void uploadsReachTheServerAndEndInTag4000() throws Exception {
        ApiServiceImpl service = loggedIn(null);
        File pic = picture();
        service.uploadAvatar(pic);
        String avatar = probe.next();
        service.uploadImage(pic);
        String image = probe.next();

        // The expected stored paths depend on the avatar being uploaded before the post image.
        assertEquals("4000:/files/up_avatar_1.jpg", avatar);
        assertEquals("4000:/files/up_post_2.jpg", image);
        assertFalse(probe.offMain);
        BackendServer.Recorded sent = server.lastRequest("/api/data/account/uploadAvatar");
        assertEquals(DataModel.getToken(), sent.param("token"));
        assertEquals("pic.jpg", sent.param("upfile"));
        assertEquals("pic.jpg", server.lastRequest("/api/data/post/uploadImage").param("upfile"));
        // Fetching the stored file back and comparing bytes shows that the upload carried the
        // whole picture.
        assertArrayEquals(Files.readAllBytes(pic.toPath()),
                new URL(server.baseUrl() + "/files/up_post_2.jpg").openStream().readAllBytes());
    }

    /** J40 failures end in 4001 with a message for the user: a refused token, a wrong address, no server. */
    @Test
    public void uploadFailuresEndInTag4001() throws Exception {
        ApiServiceImpl service = loggedIn("expired-token");
        File pic = picture();
        service.uploadAvatar(pic);
        assertEquals("4001:登录已失效，请重新登录", probe.next());

        // A base URL under "/nothing/" makes the server answer 404, which maps to the not-found
        // message.
        new ApiServiceImpl(Host.app(), server.baseUrl() + "/nothing/").uploadImage(pic);
        assertEquals("4001:请求的地址不存在（404）", probe.next());

        server.stop();
        service.uploadImage(pic);
        assertEquals("4001:连接服务器失败，请检查网络", probe.next());
        // Exactly three events: a failure must not also produce a 4000 or a second 4001.
        assertEquals(3, probe.got.size());
        assertFalse(probe.offMain);
    }
}
