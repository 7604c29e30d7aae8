// Stand-in for Tencent's app-store self-update SDK (com.tencent.tmselfupdatesdk), which no registry serves: receives the state of the app store's own download.
package com.tencent.tmselfupdatesdk;

public interface YYBDownloadListener {
    void onDownloadYYBStateChanged(String url, int state, int errorCode, String errorMsg);

    void onDownloadYYBProgressChanged(String url, long receiveDataLen, long totalDataLen);

    void onCheckDownloadYYBState(String url, int state, long receiveDataLen, long totalDataLen);
}
