/*
 * Builds a POST request whose JSON body carries the client's cid and the encoded time data. When
 * the response contains "ok", it reports upload success to the shared ClientInfo.
 */
package com.getui.gtc.upload;

import android.text.TextUtils;

import com.getui.gtc.base.ClientInfo;
import com.getui.gtc.base.Constants;
import com.getui.gtc.net.RequestTask;
import com.getui.gtc.util.DataCodec;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * 时间数据上传
 */
public final class TimeInfoUploadTask extends RequestTask {

  /**
   * @param data 时间数据
   */
  public TimeInfoUploadTask(byte[] data) {
    url = Constants.BI_UPLOAD_URL;
    this.post = true;
    JSONObject json = new JSONObject();
    try {
      json.put("action", "upload_BI");
      json.put("BIType", "93");
      json.put("cid", ClientInfo.getInstance().getCid());
      // The encoded bytes become a UTF-8 string so they can fit in a JSON string field.
      byte[] encoded = DataCodec.encode(data);
      json.put("BIData", new String(encoded, "UTF-8"));
      body = json.toString().getBytes();
    } catch (Exception e) {
    }
  }

  @Override
  public void onSuccess(Map<String, List<String>> headerFields, byte[] response) {
    try {
      String message = new String(response);
      // Any text containing "ok", such as {"result":"ok"}, counts as success; an empty body does
      // not.
      if (!TextUtils.isEmpty(message) && message.contains("ok")) {
        ClientInfo.getInstance().onUploadSuccess();
      }
    } catch (Throwable e) {
    }
  }
}
