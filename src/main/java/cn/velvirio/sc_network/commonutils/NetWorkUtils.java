/*
 * Delegates to NetUtils.checkNet, which returns false for a null context or no active connection.
 */
package cn.velvirio.sc_network.commonutils;

import android.content.Context;

import velvirio.cn.sc_base.NetUtils;

/**
 * 网络状态工具
 */
public class NetWorkUtils {

    /**
     * 当前是否有可用的网络连接
     */
    public static boolean isNetConnected(Context context) {
        return NetUtils.checkNet(context);
    }
}
