package cn.velvirio.esubao.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.widget.Toast;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;
import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.net.ApiServer;
import cn.velvirio.esubao.net.RetrofitWrapper;
import cn.velvirio.esubao.net.RxRetrofitWrapper;
import cn.velvirio.esubao.viewBiz.mian.MainActivity;

/** J42: RetrofitWrapper / RxRetrofitWrapper on a server switch, ToastUtil, SizeUtils, NotifiUtils. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    private static String tokenSent(ApiServer api, BackendServer server, String token) throws Exception {
        api.tokenLogin(Collections.singletonMap("token", token)).execute();
        return server.lastRequest("/api/login/tokenLogin").param("token");
    }

    /** After a server switch, MainActivity's start rebuilds the shared Retrofit: calls then reach the new server. */
    @Test
    public void mainActivityRebuildsRetrofitForTheNewServer() throws Exception {
        BackendServer old = Host.startBackend();
        BackendServer fresh = Host.startBackend();
        // the app still runs against the old server when the preference names the new one
        Const.Url.BASE = old.baseUrl();
        RetrofitWrapper wrapper = RetrofitWrapper.getInstance(Host.app(), true);
        Host.launch(new Intent(Host.app(), MainActivity.class));

        assertSame(wrapper, RetrofitWrapper.getInstance(Host.app()));
        assertEquals("to-new", tokenSent(wrapper.create(ApiServer.class), fresh, "to-new"));
        assertEquals("to-old", tokenSent(wrapper.createByURL(ApiServer.class, old.baseUrl() + "/api/"), old, "to-old"));
        assertEquals("to-new", tokenSent(RetrofitWrapper.getInstance(Host.app()).create(ApiServer.class), fresh, "to-new"));

        JsonObject counts = RxRetrofitWrapper.getInstance(Host.app()).create(ApiServer.class)
                .requestAccidentData(Collections.singletonMap("circleId", "42")).blockingFirst();
        assertEquals(0, counts.get("code").getAsInt());
        assertEquals("42", fresh.lastRequest("/api/data/event/countEventByType").param("circleId"));
    }

    /** A new toast replaces the one showing; an empty message or no context shows nothing. */
    @Test
    public void toastUtilReplacesTheShowingToast() {
        ToastUtil.show(Host.app(), "请先输入号码", Toast.LENGTH_SHORT);
        Toast first = ShadowToast.getLatestToast();
        ToastUtil.show(Host.app(), "网络连接失败", Toast.LENGTH_SHORT);
        ToastUtil.show(Host.app(), "", Toast.LENGTH_SHORT);
        ToastUtil.show(null, "x", Toast.LENGTH_SHORT);
        assertTrue(shadowOf(first).isCancelled());
        assertEquals("网络连接失败", Host.toast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** Sizes in bytes show as megabytes (or gigabytes) cut (not rounded) to four characters. */
    @Test
    public void sizeInMegabytesIsCutToFourCharacters() {
        assertEquals("1.17m", SizeUtils.k2m(1234567));
        assertEquals("5.0m", SizeUtils.k2m(5 * 1024 * 1024));
        assertEquals("0.00G", SizeUtils.k2G(100 * 1024));
    }

    /** notifyUsers vibrates for a second and plays res/raw/notify, releasing the player when it ends or the next call comes. */
    @Test
    public void notifyUsersVibratesPlaysTheSoundAndReleasesThePlayer() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(800, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        NotifiUtils.notifyUsers(Host.app());
        Vibrator vibrator = (Vibrator) Host.app().getSystemService(Context.VIBRATOR_SERVICE);
        assertEquals(1000, shadowOf(vibrator).getMilliseconds());
        assertEquals(1, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(0)).getState());
        assertNotNull(shadowOf(players.get(0)).getDataSource());

        Host.idleFor(1000);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        NotifiUtils.notifyUsers(Host.app());
        assertEquals(2, players.size());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(1)).getState());

        // a notification while the sound plays: the old player is released, the new one plays on
        Host.idleFor(400);
        NotifiUtils.notifyUsers(Host.app());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
        Host.idleFor(500);
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(players.get(2)).getState());
    }
}
