/*
 * Page interface for the bj vendor type. It adds a certificate-list entry point and an attached
 * signature of text, and answers with JSON built from CertResponseJson.
 */
package com.dranemex.tycert;

import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.lhc.webviewjsbridge.ResponseHandler;
import com.mivevio.mybsdkzl.control.MainController;
import com.mivevio.mybsdkzl.vo.Result;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 厂家类型 bj 的页面接口: 本地证书列表与原文签名, 其余同 SxJsInterface
 */
public class BjJsInterface extends SxJsInterface {

    public BjJsInterface(AppCompatActivity context, Class scan) {
        super(context, scan);
    }

    /**
     * The page-facing name is forwarded unchanged to getLocalCertList.
     */
    public void getLocolCertList(String data, ResponseHandler<String> responseCallback) {
        getLocalCertList(data, responseCallback);
    }

    /**
     * 原文签名(ATTACH)
     */
    public void certSignature(String data, ResponseHandler<String> responseCallback) {
        // Checks pin, serial and text in that order, and answers with code -1 and the message for
        // the first missing field. All three values are read from the same data JSON.
        CertResponseJson responseJson = new CertResponseJson();
        String pin = (String) GsonUtils.GsonToMaps(data).get("pin");
        String serial = (String) GsonUtils.GsonToMaps(data).get("serial");
        String text = (String) GsonUtils.GsonToMaps(data).get("text");

        if (TextUtils.isEmpty(pin)) {
            responseCallback.complete(new Gson().toJson(new CertResponseJson("-1", "PIN码不能为空")));
            return;
        }
        if (TextUtils.isEmpty(serial)) {
            responseCallback.complete(new Gson().toJson(new CertResponseJson("-1", "证书序列号不能为空")));
            return;
        }
        if (TextUtils.isEmpty(text)) {
            responseCallback.complete(new Gson().toJson(new CertResponseJson("-1", "签名原文不能为空")));
            return;
        }

        // A result code of "0" means success: the signature is the "sign" field of the result
        // value's JSON and the message is "成功". Any other code is passed on, with the result value
        // as the message.
        Result result = MainController.signAttach(text, "0", serial, pin);
        responseJson.setCode(result.getResultCode());
        if ("0".equals(result.getResultCode())) {
            try {
                responseJson.setSignature(new JSONObject(result.getResultValue()).getString("sign"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        responseJson.setMessage("0".equals(result.getResultCode()) ? "成功" : result.getResultValue());
        responseCallback.complete(new Gson().toJson(responseJson));
    }
}
