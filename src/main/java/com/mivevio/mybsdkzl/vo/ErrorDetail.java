package com.mivevio.mybsdkzl.vo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫码服务数据; spare1 服务地址, spare2 guid, spare3 结果值, spare4 扩展信息
 */
public class ErrorDetail {
    public String invokeCode;
    public String type;
    public String message;
    public String failMessage;
    public String spare1;
    public String spare2;
    public String spare3;
    public String spare4;

    public ErrorDetail(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        invokeCode = obj.optString("invokeCode");
        type = obj.optString("type");
        message = obj.optString("message");
        failMessage = obj.optString("failMessage");
    }
}
