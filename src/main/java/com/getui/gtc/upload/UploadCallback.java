/*
 * Passes request outcomes to a ResultCallback. An HTTP error or a thrown error both report null.
 * Success reports a map holding the headers under "header" and the UTF-8 body under "data".
 */
package com.getui.gtc.upload;

import com.getui.gtc.net.RequestTask;
import com.getui.gtc.net.ResultCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据上传回调
 */
public final class UploadCallback extends RequestTask {

  public UploadCallback(ResultCallback resultCallback) {
    // This may be null, in which case every handler does nothing.
    this.callback = resultCallback;
  }

  @Override
  public void onHttpError(int code) {
    if (callback != null) {
      try {
        // The HTTP code is dropped, so callers only see null.
        callback.onResult(null);
      } catch (Throwable e) {
      }
    }
  }

  @Override
  public void onError(Throwable e) {
    if (callback != null) {
      try {
        callback.onResult(null);
      } catch (Throwable e1) {
      }
    }
  }

  @Override
  public void onSuccess(Map<String, List<String>> headerFields, byte[] response) {
    try {
      if (callback != null) {
        HashMap<String, Object> body = new HashMap<>();
        body.put("header", headerFields);
        body.put("data", new String(response, "utf-8"));
        callback.onResult(body);
      }
    } catch (Throwable e) {
    }
  }
}
