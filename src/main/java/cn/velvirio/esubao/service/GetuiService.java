/*
 * Handles callbacks from the push SDK's intent service, most of which only log. The client-id
 * callback stores the id in DataModel and in private SharedPreferences. The pass-through message
 * callback parses the JSON payload into a GetuiBean, sends the BROADCAST action, then calls
 * showNotification. showNotification posts a notification whose tap opens H5Activity on the
 * message page. The lazily fetched manager and the running notifyId are instance state shared by
 * every showNotification call.
 */
package cn.velvirio.esubao.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import cn.velvirio.esubao.R;
import cn.velvirio.esubao.bean.base.Const;
import cn.velvirio.esubao.bean.circle.GetuiBean;
import cn.velvirio.esubao.bean.user.DataModel;
import cn.velvirio.esubao.h5.H5Activity;
import cn.velvirio.esubao.h5.WebUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTNotificationMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public class GetuiService extends GTIntentService {

    public static final String TAG = GetuiService.class.getSimpleName();
    /**
     * Action of the broadcast sent once per pass-through message; it carries no extras, so
     * receivers only learn that a message arrived.
     */
    public static final String BROADCAST = TAG + ".BROADCAST";
    /**
     * Fetched on the first showNotification call and reused afterwards.
     */
    private NotificationManager manager;
    /**
     * Used as both the notification id and the PendingIntent request code, then incremented, so
     * the first notification gets 0 and the next 1, and later ones stack instead of replacing
     * earlier ones within this service instance.
     */
    private int notifyId = 0;
    private PendingIntent pendingIntent;
    /**
     * Channel id and name are only used on Android O and later, where a channel is required.
     */
    private static final String CHANNEL_ID = TAG + ".subao_channel_id";
    private static final String CHANNEL_NAME = TAG + ".subao_channel_name";

    /**
     * 接收 pid
     */
    @Override
    public void onReceiveServicePid(Context context, int pid) {
        Log.e(TAG, "接收 pid -> pid = " + pid);
    }

    @Override
    public void onReceiveClientId(Context context, String clientId) {
        Log.e(TAG, "接收 cid -> clientid = " + clientId);
        // The id is kept both in memory through DataModel and on disk; apply() writes the
        // preference asynchronously.
        DataModel.setClientId(clientId);

        // The preferences file is named after the package name.
        SharedPreferences prefs = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Const.GETUI_CLIENTID, clientId);
        editor.apply();
    }

    @Override
    public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
        // The payload bytes are decoded with the platform default charset.
        String content = new String(msg.getPayload());
        Log.e(TAG, "处理透传消息 -> " + content);
        GsonBuilder builder = new GsonBuilder();
        // The pattern applies to any date fields Gson maps into GetuiBean.
        builder.setDateFormat("yyyy-MM-dd HH:mm:ss");
        Gson gson = builder.create();
        GetuiBean bean = gson.fromJson(content, GetuiBean.class);

        // The broadcast goes out before the notification is built, even when showNotification
        // later posts nothing because the content is null.
        Intent intent = new Intent();
        intent.setAction(BROADCAST);
        context.sendBroadcast(intent);

        // The title is always the app name; only the text comes from the message.
        showNotification(getApplicationContext(), context.getResources().getString(R.string.app_name), bean.getContent());


    }

    @Override
    public void onReceiveOnlineState(Context context, boolean online) {
        Log.e(TAG, "cid 离线上线通知 -> online = " + online);
    }

    @Override
    public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
        Log.e(TAG, "各种事件处理回执 -> gtCmdMessage = " + cmdMessage);
    }

    @Override
    public void onNotificationMessageArrived(Context context, GTNotificationMessage msg) {
        Log.e(TAG, "通知到达 -> msg = " + msg);
    }

    @Override
    public void onNotificationMessageClicked(Context context, GTNotificationMessage msg) {
        Log.e(TAG, "通知点击 -> msg = " + msg);
    }

    private void showNotification(Context context, String title, String content) {
        if (manager == null) {
            manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        // Builds BASE/msg?token=T&nativeHeader=true from the token current at the time the
        // notification is shown.
        String url = Const.Url.BASE + "/msg" + "?token=" + DataModel.getToken()
                + "&nativeHeader=true";
        // 日志中不输出 token
        Log.e(TAG, "gotoNotice: url = " + Const.Url.BASE + "/msg");

        Intent intent = new Intent(getApplicationContext(), H5Activity.class);
        intent.putExtra(WebUtils.EXTRA_URL, url);
        // Using notifyId as the request code keeps each notification's PendingIntent distinct from
        // earlier ones.
        pendingIntent = PendingIntent.getActivity(context,
                notifyId, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
        // With a null title or content nothing is posted and notifyId does not advance, although a
        // PendingIntent was already created.
        if (title == null || content == null) {
            return;
        }

        NotificationCompat.Builder builder;
        // Creating the channel on every call is needed before the channel-aware builder is used;
        // the platform keeps an existing channel's importance when one with the same id is created
        // again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME,
                    NotificationManager.IMPORTANCE_HIGH);
            manager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        // The vibration pattern waits 0 ms, vibrates 500 ms, pauses 1000 ms and vibrates 500 ms,
        // and the red light blinks 1 s on and 1 s off.
        builder
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                        R.mipmap.ic_launcher))
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(title)
                .setContentTitle(title)
                .setContentText(content)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(pendingIntent)
                .setDefaults(Notification.DEFAULT_ALL)
                .setVibrate(new long[]{0, 500, 1000, 500})
                .setLights(Color.RED, 1000, 1000)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_MAX);
        Notification notification = builder.build();
        // Replaces whatever flags the builder set with only show-lights and auto-cancel.
        notification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        manager.notify(notifyId, notification);
        // Advanced only after a successful notify, so the next notification gets a new id.
        notifyId++;
    }
}
