/*
 * Asks the CA service which certificates a user may still apply for. The constructor builds the
 * endpoint by putting MYBConfig.caPath in front of the path name. queryWaitApplyCerts then posts
 * the project, name, card and phone number, and turns each element of the returned certList into a
 * CertInfo. Each outcome is returned as a Result with code 0 or 1, and failure text is also kept
 * in lastMessage.
 */
package com.mivevio.mybsdkzl.control;

import android.util.Log;

import com.mivevio.mybsdkzl.config.MYBConfig;
import com.mivevio.mybsdkzl.data.CertInfo;
import com.mivevio.mybsdkzl.util.ErrorMessages;
import com.mivevio.mybsdkzl.util.HttpUtil;
import com.mivevio.mybsdkzl.vo.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 获取待申请证书
 */
public class WaitApplyCertLoader {
    /**
     * 错误信息
     */
    private String lastMessage;

    private String logTag = "GetWaitApplyCert";

    String url;

    boolean flag;

    public WaitApplyCertLoader() {
        url = "getWaitApplyCerts";
        flag = false;
        // buildUrl prepends MYBConfig.caPath to the current url, reading caPath at the time of the
        // call; calling it again on the same instance adds the prefix a second time.
        buildUrl();
    }

    public Result queryWaitApplyCerts(String projectId, String userName, String cardNum, String phoneNum) {
        List<CertInfo> certInfoList = new ArrayList<>();
        try {
            Map<String, String> postParams = new HashMap<>();
            postParams.put("projectId", projectId);
            postParams.put("userName", userName);
            postParams.put("cardNum", cardNum);
            postParams.put("phoneNum", phoneNum);
            String jsonReturnStr = new HttpUtil().post(url, postParams);
            // A null or empty response is reported with its own message rather than as a JSON
            // error.
            if (jsonReturnStr != null && !"".equals(jsonReturnStr)) {
                JSONObject jsonReturn = new JSONObject(jsonReturnStr);
                // This local flag holds the server's status string and shadows the field; "0"
                // means success, and getString throws if the key is missing.
                String flag = jsonReturn.getString("flag");
                if (flag.equals("0")) {
                    Log.i(logTag, "获取待申请证书成功");
                    String waitApplyCertList = jsonReturn.getString("certList");
                    JSONArray waitApplyList = new JSONArray(waitApplyCertList);
                    for (int i = 0; i < waitApplyList.length(); i++) {
                        // Each element is cast to JSONObject; whiteListId, certType and secretType
                        // are required, while a missing subject becomes an empty string.
                        JSONObject cert = (JSONObject) waitApplyList.get(i);
                        CertInfo certInfo = new CertInfo();
                        certInfo.setWhiteListId(cert.getString("whiteListId"));
                        certInfo.setCertType(cert.getString("certType"));
                        certInfo.setSecretType(cert.getString("secretType"));
                        certInfo.setCertSubject(cert.optString("subject"));
                        certInfoList.add(certInfo);
                    }
                    // Code 0 carries the list, which is empty when certList has no elements.
                    return new Result("0", "", certInfoList, "");
                } else {
                    // The message field is required on failure; if it is absent, JSONException is
                    // thrown and reported as a parse error.
                    lastMessage = new JSONObject(jsonReturnStr).getString("message");
                    Log.i(logTag, lastMessage);
                    return new Result("1", lastMessage);
                }
            } else {
                lastMessage = ErrorMessages.pendingCertFetchFailed;
                Log.i(logTag, lastMessage);
                return new Result("1", lastMessage);
            }
        } catch (HttpException e) {
            // The error text is built as tag, then category message, then the exception's own
            // detail, and is also logged with the stack trace.
            lastMessage = logTag
                    + ErrorMessages.httpErrorMessage
                    + e.getMessage();
            Log.e(logTag, lastMessage, e);
            return new Result("1", lastMessage);
        } catch (IOException e) {
            lastMessage = logTag
                    + ErrorMessages.ioErrorMessage
                    + e.getMessage();
            Log.e(logTag, lastMessage, e);
            return new Result("1", lastMessage);
        } catch (JSONException e) {
            lastMessage = logTag
                    + ErrorMessages.jsonErrorMessage
                    + e.getMessage();
            Log.e(logTag, lastMessage, e);
            return new Result("1", lastMessage);
        }
    }

    public void buildUrl() {
        url = MYBConfig.caPath + url;// 获取待申请证书URL
    }
}
