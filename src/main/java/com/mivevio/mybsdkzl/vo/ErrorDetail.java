/*
 * Parses a JSON text into public string fields describing a scan result. The constructor fills
 * only invokeCode, type, message and failMessage, and optString gives "" for a missing key.
 */
package com.mivevio.mybsdkzl.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码服务数据; serviceUrl 服务地址, guid, value 结果值, extMessage 扩展信息
 */
public class ErrorDetail {
    public String invokeCode;
    public String type;
    public String message;
    public String failMessage;
    public String serviceUrl;
    public String guid;
    public String value;
    public String extMessage;

    public ErrorDetail(String json) throws JSONException {
        // Throws JSONException when the text is not a JSON object.
        JSONObject obj = new JSONObject(json);
        invokeCode = obj.optString("invokeCode");
        type = obj.optString("type");
        message = obj.optString("message");
        failMessage = obj.optString("failMessage");
    }
}
