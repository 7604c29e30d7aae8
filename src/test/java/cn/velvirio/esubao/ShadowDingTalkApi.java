package cn.velvirio.esubao;

import android.content.Context;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The host's DingTalk app (Host.installDingTalk) is the genuine one: the share SDK checks the MD5 of
 * DingTalk's signing certificate, which is not at hand here, so an installed DingTalk passes the
 * check and a missing one fails it, as on a device. Everything else in the SDK runs as it is.
 */
@Implements(className = "com.android.dingtalk.share.ddsharemodule.DDShareApiV2", isInAndroidSdk = false)
public class ShadowDingTalkApi {
    @Implementation
    protected boolean checkSumConsistent(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0) != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
