/*
 * Alerts the user by vibrating for one second and then playing the bundled notify sound. Each call
 * builds a new shared static MediaPlayer through initPlayer and starts it. The player is released
 * either by its completion listener or by releaseMediaPlayer, which nulls the field so the next
 * call starts fresh.
 */
package cn.velvirio.esubao.utils;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Vibrator;

import cn.velvirio.esubao.R;

import java.io.IOException;

public class NotifiUtils {
    /**
     * Holds at most one player at a time, and is null when nothing is loaded or after release.
     */
    private static MediaPlayer mPlayer;
    private static final int VIBRATE_MILLIS = 1000;

    public static void notifyUsers(Context context) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        //开启震动，参数为震动时间
        vibrator.vibrate(VIBRATE_MILLIS);      //震动1000毫秒

        //播放指定的声音
        AssetFileDescriptor soundFd = context.getResources().openRawResourceFd(R.raw.notify);
        initPlayer(context, soundFd);
        mPlayer.start();

        //播放结束后释放播放器
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
            @Override
            public  void onCompletion(MediaPlayer mp)
            {
                try {
                    // Any exception here is swallowed so that a failed release inside the callback
                    // does not propagate.
                    releaseMediaPlayer();
                } catch (Exception e) {
                }
            }});
    }

    private static void initPlayer(Context context, AssetFileDescriptor soundFd) {
        // A player still playing an earlier sound is released first, so its completion cannot
        // release the new one.
        releaseMediaPlayer();
        mPlayer = new MediaPlayer();
        try {
            mPlayer.reset(); //设置播放器为未初始化的状态
            // 该AssetFileDescriptor对象来获得所播放音乐的描述信息
            mPlayer.setDataSource(soundFd.getFileDescriptor(), soundFd.getStartOffset(), soundFd.getLength());
            soundFd.close();
            //预加载音频文件
            mPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void releaseMediaPlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            // Nulling the field makes the check above skip later calls, so releasing twice does
            // nothing.
            mPlayer = null;
        }
    }
}
