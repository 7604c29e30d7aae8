/*
 * Drives the app's push handling from end to end under Robolectric. Each test starts a backend
 * server and the app logged in as user 1. It then feeds client ids and pass-through payloads
 * through the PushManager instance and runs the services those deliveries start. The first test
 * follows a new client id into preferences, into DataModel and into the next login request, then
 * follows a message into a broadcast, a notification and the H5 page its tap opens. The second
 * test shows that an empty payload yields only the broadcast. endProcess after each test clears
 * process state, so the next setUp starts fresh.
 */
package cn.velvirio.esubao.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.igexin.sdk.PushManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import backend.BackendServer;
import cn.velvirio.esubao.Host;
import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;

/** J34: Getui started by the app; a client id and pass-through messages from the push server. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private BackendServer server;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // The server has to be up before the app starts, because the token handed to startApp is
        // issued by this server for user 1.
        server = Host.startBackend();
        Host.startApp(server.issueToken(1));
        notifications = Host.app().getSystemService(NotificationManager.class);
    }

    @After
    public void endProcess() {
        Host.endProcess();
    }

    /**
     * A delivery only queues work, and runStartedServices then runs the services it started, so
     * assertions made after push see the handled message.
     */
    private void push(String json) {
        PushManager.getInstance().deliverMessage(Host.app(), json.getBytes(StandardCharsets.UTF_8));
        Host.runStartedServices();
    }

    /**
     * Only intents with GetuiService's action are counted, so other broadcasts sent while the app
     * starts don't disturb the expected count of one per message.
     */
    private long broadcasts() {
        return shadowOf(Host.app()).getBroadcastIntents().stream()
                .filter(i -> GetuiService.BROADCAST.equals(i.getAction())).count();
    }

    @Test
    public void clientIdStoredAndMessageOpensMessagePage() {
        Host.runStartedServices(); // registering at start gave the service a client id
        assertFalse(DataModel.getClientIdStr().isEmpty());
        assertEquals(DataModel.getClientIdStr(), Host.prefs().getString(Const.GETUI_CLIENTID, ""));
        PushManager.getInstance().deliverClientId(Host.app(), "gt-cid-0001");
        Host.runStartedServices();
        assertEquals("gt-cid-0001", Host.prefs().getString(Const.GETUI_CLIENTID, ""));
        assertEquals("gt-cid-0001", DataModel.getClientIdStr());
        Host.startApp();   // the next start logs in with it
        // The login request sent on the second start carries the id delivered above, not the one
        // from the first registration.
        assertEquals("gt-cid-0001", server.lastRequest("/api/login/tokenLogin").param("clientId"));

        push("{\"content\":\"您关注的圈子有新帖子\"}");
        assertEquals(1, broadcasts());
        Notification n = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("您关注的圈子有新帖子", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        // The tap target is the backend's message page with the current token and
        // nativeHeader=true, and the same string must reach both the notification intent and the
        // WebView.
        String url = server.baseUrl() + "/msg?token=" + DataModel.getToken() + "&nativeHeader=true";
        assertEquals(url, tap.getStringExtra(WebUtils.EXTRA_URL));

        H5Activity page = Host.launch(tap);
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        assertEquals("消息", Host.text(page, R.id.title));
        // Once the message page is open, the notification list is expected to be empty.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void messageWithoutContentOnlyBroadcasts() {
        // An empty JSON object has no content field, so the service only broadcasts and posts no
        // notification.
        push("{}");
        assertEquals(1, broadcasts());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
