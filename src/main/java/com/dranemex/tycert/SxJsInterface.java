/*
 * Connects a web page to a certificate controller. Each public method takes a JSON string and a
 * ResponseHandler. It reads the request fields with GsonUtils.GsonToMaps and checks the required
 * ones in a fixed order. On the first empty field it replies with code "-1" and a message;
 * otherwise it calls a static MainController operation and copies the Result code and text into a
 * CertResponseJson, which Gson serializes and passes to complete. Each public method first
 * replaces the shared responseJson, and the two private handlers then fill whichever instance the
 * caller just created.
 */
package com.dranemex.tycert;

import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AppCompatActivity;

import cn.com.talvevo.mctk.cert.CertSupport;

import com.google.gson.Gson;
import com.lhc.webviewjsbridge.ResponseHandler;
import com.mivevio.mybsdkzl.control.MainController;
import com.mivevio.mybsdkzl.data.CertInfo;
import com.mivevio.mybsdkzl.vo.Result;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用于与js交互
 */
public class SxJsInterface {

    /**
     * Activity passed to MainController.init as its context.
     */
    private AppCompatActivity context;
    /**
     * Reply under construction. Every public method assigns a fresh instance before writing to it,
     * so fields set by an earlier call never appear in a later reply. handleSingleResult and
     * handleResultList depend on that assignment having happened first.
     */
    private CertResponseJson responseJson;
    private Class scanActivity;

    /**
     * Keeps the activity for init and stores the second argument as given.
     */
    public SxJsInterface(AppCompatActivity context, Class scan) {
        this.context = context;
        scanActivity = scan;
    }
    /**
     * Pattern passed with each raw NotBefore/NotAfter value to
     * TimeFormatUtils.getLongFormCertData. The resulting long is then turned into a display time
     * by getTime.
     */
    private String dateFormat = "yyyy-MM-dd HH:mm:ss";

    private static final String TAG = "JsInterface";

    /**
     * 返回单个证书的结果
     *
     * @param result
     */
    private void handleSingleResult(Result result, ResponseHandler<String> responseCallback) {
        // The controller's code is copied unchanged, and "0" is the only value this class treats
        // as success.
        responseJson.setCode(result.getResultCode());
        // On success the message is blank here, while the list handler and most direct replies use
        // "成功". On failure the message carries resultValue as the error text.
        responseJson.setMessage("0".equals(result.getResultCode()) ? "" : result.getResultValue());

        CertResponseJson.Cert cert = new CertResponseJson.Cert();
        if ("0".equals(result.getResultCode())) {
            // The cert is filled only when exactly one CertInfo came back. A null list, an empty
            // list or two or more entries leave cert unset while code is still "0", so the page
            // must check cert as well as code.
            if (result.getCertInfoList() != null && result.getCertInfoList().size() == 1) {
                // Each validity bound takes two steps: the raw string is parsed with dateFormat
                // into a long, then getTime formats that long for the reply.
                cert.setStart(TimeFormatUtils.getTime(TimeFormatUtils.getLongFormCertData(result.getCertInfoList().get(0).getNotBefore(),dateFormat)));
                cert.setEnd(TimeFormatUtils.getTime(TimeFormatUtils.getLongFormCertData(result.getCertInfoList().get(0).getNotAfter(),dateFormat)));
                cert.setSerial(result.getCertInfoList().get(0).getCertSN());
                cert.setSubject(result.getCertInfoList().get(0).getCertSubject());
                cert.setBase64(result.getCertInfoList().get(0).getBase64Cert());
                cert.setCertType(result.getCertInfoList().get(0).getCertType());
                cert.setSecretType(result.getCertInfoList().get(0).getSecretType());
                cert.setWhitelistId(result.getCertInfoList().get(0).getWhiteListId());
                // Without this call the Cert built above would never reach the JSON.
                responseJson.setCert(cert);
            }
        }

        // Gson serializes the whole responseJson object, including any fields the caller set
        // before this handler ran.
        responseCallback.complete(new Gson().toJson(responseJson));
    }

    /**
     * 返回证书列表的结果
     *
     * @param result
     */
    private void handleResultList(Result result, ResponseHandler<String> responseCallback) {
        responseJson.setCode(result.getResultCode());
        // A code of "0" gives the message "成功"; any other code gives resultValue.
        responseJson.setMessage("0".equals(result.getResultCode()) ? "成功" : result.getResultValue());

        if ("0".equals(result.getResultCode())) {
            // A null list leaves certList unset, while an empty list yields an empty certList.
            // Each entry becomes a Cert with the same fields as in handleSingleResult, and no
            // state is set.
            if (result.getCertInfoList() != null) {
                List<CertResponseJson.Cert> certs = new ArrayList<>();
                for (CertInfo certInfo : result.getCertInfoList()) {
                    CertResponseJson.Cert cert = new CertResponseJson.Cert();
                    cert.setBase64(certInfo.getBase64Cert());
                    cert.setStart(TimeFormatUtils.getTime(TimeFormatUtils.getLongFormCertData(certInfo.getNotBefore(), dateFormat)));
                    cert.setEnd(TimeFormatUtils.getTime(TimeFormatUtils.getLongFormCertData(certInfo.getNotAfter(), dateFormat)));
                    cert.setSerial(certInfo.getCertSN());
                    cert.setSubject(certInfo.getCertSubject());
                    cert.setCertType(certInfo.getCertType());
                    cert.setSecretType(certInfo.getSecretType());
                    cert.setWhitelistId(certInfo.getWhiteListId());
                    certs.add(cert);
                }
                // The list replaces any certList on this fresh response.
                responseJson.setCertList(certs);
            }
        }

        responseCallback.complete(new Gson().toJson(responseJson));
    }

    /**
     * 初始化服务器信息
     *
     * @param data
     * @param responseCallback
     */
    @JavascriptInterface
    public void init(String data, ResponseHandler<String> responseCallback) {
        // Logs the raw request. This method carries no PIN.
        Log.e(TAG, "init: 接收参数: " + data);
        responseJson = new CertResponseJson();

        // GsonToMaps parses the JSON body into a map. A missing serverUrl gives null, which
        // TextUtils.isEmpty treats like an empty string, so both take the error branch. A value
        // that is not a string would throw ClassCastException at the cast.
        String host = (String) GsonUtils.GsonToMaps(data).get("serverUrl");

        if (TextUtils.isEmpty(host)) {
            // Validation failures show the message as a toast, answer with code "-1" and return
            // before any controller call.
            ToastUtils.getInstance().showToast("服务器地址为空");
            responseJson.setCode("-1");
            responseJson.setMessage("服务器地址为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        // resetPin runs whatever code init returned. Its own return value is not read, so the
        // reply reflects only init's result.
        Result result = MainController.init(host, context);
        MainController.resetPin(CertSupport.DEFAULT_PIN);

        responseJson.setCode(result.getResultCode());
        // A successful init replies with an empty message.
        responseJson.setMessage("0".equals(result.getResultCode()) ? "" : result.getResultValue());
        responseCallback.complete(new Gson().toJson(responseJson));
    }

    /**
     * 本地证书列表
     *
     * @param data
     * @param responseCallback
     */
    public void getLocalCertList(String data, ResponseHandler<String> responseCallback) {
        responseJson = new CertResponseJson();

        Log.e(TAG, "getLocalCertList: 接收参数: " + data);

        // GsonToMaps is called again for each key, so the request JSON is parsed once per field
        // read.
        String projectId = (String) GsonUtils.GsonToMaps(data).get("projectId");
        String cardNum = (String) GsonUtils.GsonToMaps(data).get("cardNum");

        // projectId is checked before cardNum, so when both are missing the reply names projectId.
        if (TextUtils.isEmpty(projectId)) {
            ToastUtils.getInstance().showToast("项目ID不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("项目ID不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(cardNum)) {
            ToastUtils.getInstance().showToast("用户身份证号码不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("用户身份证号码不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        // The installed certificates for this project and ID card go to the page through
        // handleResultList.
        Result result = MainController.getCertList(projectId, cardNum);
        handleResultList(result, responseCallback);
    }

    /**
     * 查询证书信息
     *
     * @param data
     * @param responseCallback
     */
    @JavascriptInterface
    public void getCertInfo(String data, ResponseHandler<String> responseCallback) {
        Log.e(TAG, "getCertInfo: 接收参数: " + data);
        responseJson = new CertResponseJson();

        // The key is "certSN" with this exact case. A request using "certSn" or "serial" counts as
        // missing.
        String certSn = (String) GsonUtils.GsonToMaps(data).get("certSN");

        if (TextUtils.isEmpty(certSn)) {
            ToastUtils.getInstance().showToast("证书序列号不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("证书序列号不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        // Goes through handleSingleResult, so the cert is present only when the lookup returned
        // exactly one entry.
        handleSingleResult(MainController.getCertInfo(certSn), responseCallback);
    }

    /**
     * 修改数字证书PIN码
     *
     * @param data
     * @param responseCallback
     */
    public void modifyCertPIN(String data, ResponseHandler<String> responseCallback) {
        responseJson = new CertResponseJson();

        // Unlike init, the request is not logged here because it holds both PINs.
        Log.e(TAG, "modifyCertPIN: 接收参数");

        // Only newPin is validated. oldPin goes to changePin as read, possibly null or empty.
        String oldPin = (String) GsonUtils.GsonToMaps(data).get("oldPin");
        String newPin = (String) GsonUtils.GsonToMaps(data).get("newPin");

        if (TextUtils.isEmpty(newPin)) {
            ToastUtils.getInstance().showToast("PIN码不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("PIN码不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        Result result = MainController.changePin(oldPin, newPin);

        responseJson.setCode(result.getResultCode());
        // Success gives "成功"; failure passes the controller's text through.
        responseJson.setMessage("0".equals(result.getResultCode()) ? "成功" : result.getResultValue());
        responseCallback.complete(new Gson().toJson(responseJson));
    }

    /**
     * 安装证书
     *
     * @param data
     */
    @JavascriptInterface
    public void installCert(String data, ResponseHandler<String> respCallback) {
        // The request is not logged because it contains the PIN.
        Log.e(TAG, "installCert: 接收参数");
        responseJson = new CertResponseJson();

        // The keys are "certCN" and "whitelistId"; recoverCert reads "certSN" in place of
        // "whitelistId".
        String pin = (String) GsonUtils.GsonToMaps(data).get("pin");
        String projectId = (String) GsonUtils.GsonToMaps(data).get("projectId");
        String certCn = (String) GsonUtils.GsonToMaps(data).get("certCN");
        String secretType = (String) GsonUtils.GsonToMaps(data).get("secretType");
        String whitelistId = (String) GsonUtils.GsonToMaps(data).get("whitelistId");
        String cardNum = (String) GsonUtils.GsonToMaps(data).get("cardNum");
        String certType = (String) GsonUtils.GsonToMaps(data).get("certType");

        // Checks run in this order: pin, secretType, certType, whitelistId, projectId, certCn,
        // cardNum. The first empty one decides the message, and these failures show no toast.
        if (TextUtils.isEmpty(pin)) {
            responseJson.setCode("-1");
            responseJson.setMessage("PIN码不能为空");
            respCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(secretType)) {
            responseJson.setCode("-1");
            responseJson.setMessage("密钥类型不能为空");
            respCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(certType)) {
            responseJson.setCode("-1");
            responseJson.setMessage("证书类型不能为空");
            respCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(whitelistId)) {
            responseJson.setCode("-1");
            responseJson.setMessage("新制证书唯一标识不能为空");
            respCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(projectId)) {
            responseJson.setCode("-1");
            responseJson.setMessage("项目ID不能为空");
            respCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(certCn)) {
            responseJson.setCode("-1");
            responseJson.setMessage("证书主题不能为空");
            respCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(cardNum)) {
            responseJson.setCode("-1");
            responseJson.setMessage("用户身份证号码不能为空");
            respCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        // Argument order: project, ID card, cert type, subject, key type, whitelist ID, PIN.
        Result result = MainController.applyCert(projectId, cardNum, certType, certCn, secretType, whitelistId, pin);
        // Only the code is logged, so the issued certificate never reaches the log.
        Log.e(TAG, "installCert: " + result.getResultCode());
        // Same single-cert handling as getCertInfo: one returned entry fills cert, any other count
        // leaves it out.
        handleSingleResult(result, respCallback);
    }

    /**
     * 查询待安装证书列表
     *
     * @param data
     * @param responseCallback
     */
    @JavascriptInterface
    public void getInstallCertList(String data, ResponseHandler<String> responseCallback) {
        Log.e(TAG, "getInstallCertList: 接收参数: " + data);
        responseJson = new CertResponseJson();

        // projectId is read first but checked last. The check order is cardNum, phoneNum,
        // projectId.
        String projectId = (String) GsonUtils.GsonToMaps(data).get("projectId");

        String cardNum = (String) GsonUtils.GsonToMaps(data).get("cardNum");
        String phoneNum = (String) GsonUtils.GsonToMaps(data).get("phoneNum");
        if (TextUtils.isEmpty(cardNum)) {
            ToastUtils.getInstance().showToast("用户身份证号码不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("用户身份证号码不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }
        if (TextUtils.isEmpty(phoneNum)) {
            ToastUtils.getInstance().showToast("用户手机号码不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("用户手机号码不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(projectId)) {
            ToastUtils.getInstance().showToast("项目ID不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("项目ID不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        // The pending certificates for project, ID card and phone number go through
        // handleResultList.
        Result result = MainController.getWaitApplyCerts(projectId, cardNum, phoneNum);
        handleResultList(result, responseCallback);
    }

    /**
     * 签名
     *
     * @param data
     * @param responseCallback
     */
    public void certSign(String data, ResponseHandler<String> responseCallback) {
        // The request is not logged because it contains the PIN.
        Log.e(TAG, "certSign: 接收参数");
        responseJson = new CertResponseJson();

        String pin = (String) GsonUtils.GsonToMaps(data).get("pin");
        String serial = (String) GsonUtils.GsonToMaps(data).get("serial");
        String text = (String) GsonUtils.GsonToMaps(data).get("text");

        // Checks run pin, serial, text, each with a toast and code "-1".
        if (TextUtils.isEmpty(pin)) {
            ToastUtils.getInstance().showToast("PIN码不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("PIN码不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(serial)) {
            ToastUtils.getInstance().showToast("证书序列号不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("证书序列号不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(text)) {
            ToastUtils.getInstance().showToast("签名原文不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("签名原文不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        // The controller receives text, the fixed "0", serial and pin in that order.
        Result result = MainController.signDetach(text, "0", serial, pin);

        responseJson.setCode(result.getResultCode());
        // On success resultValue is parsed as a JSON object and its "sign" string becomes the
        // signature. If resultValue is not such an object, the JSONException is caught and
        // printed. The signature then stays unset, yet the code remains "0" and the message "成功".
        if ("0".equals(result.getResultCode())) {
            try {
                JSONObject obj = new JSONObject(result.getResultValue());
                responseJson.setSignature(obj.getString("sign"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // On failure the raw resultValue becomes the message and no signature is set.
        responseJson.setMessage("0".equals(result.getResultCode()) ? "成功" : result.getResultValue());
        responseCallback.complete(new Gson().toJson(responseJson));
    }

    /**
     * 证书解密
     *
     * @param data
     * @param responseCallback
     */
    public void certDecrypt(String data, ResponseHandler<String> responseCallback) {
        // The request is never logged in this method.
        responseJson = new CertResponseJson();
        String pin = (String) GsonUtils.GsonToMaps(data).get("pin");
        String serial = (String) GsonUtils.GsonToMaps(data).get("serial");
        String text = (String) GsonUtils.GsonToMaps(data).get("text");

        if (TextUtils.isEmpty(pin)) {
            ToastUtils.getInstance().showToast("PIN码不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("PIN码不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(serial)) {
            ToastUtils.getInstance().showToast("证书序列号不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("证书序列号不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(text)) {
            ToastUtils.getInstance().showToast("解密原文不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("解密原文不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        // pin, serial and the text all reach asyDecrypt.
        Result result = MainController.asyDecrypt(text, serial, pin);

        responseJson.setCode(result.getResultCode());
        // source is set from resultValue whatever the code. On failure, source and message hold
        // the same error text.
        responseJson.setSource(result.getResultValue());
        responseJson.setMessage("0".equals(result.getResultCode()) ? "成功" : result.getResultValue());
        responseCallback.complete(new Gson().toJson(responseJson));
    }

    /**
     * 全部证书列表
     *
     * @param data
     * @param responseCallback
     */
    public void getAllCertList(String data, ResponseHandler<String> responseCallback) {
        // Unlike the single-source list methods, validation failures here show no toast.
        responseJson = new CertResponseJson();

        Log.e(TAG, "getAllCertList: 接收参数: " + data);
        String projectId = (String) GsonUtils.GsonToMaps(data).get("projectId");
        String cardNum = (String) GsonUtils.GsonToMaps(data).get("cardNum");
        String phoneNum = (String) GsonUtils.GsonToMaps(data).get("phoneNum");

        // Checks run cardNum, phoneNum, projectId, matching getInstallCertList.
        if (TextUtils.isEmpty(cardNum)) {
            responseJson.setCode("-1");
            responseJson.setMessage("用户身份证号码不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }
        if (TextUtils.isEmpty(phoneNum)) {
            responseJson.setCode("-1");
            responseJson.setMessage("用户手机号码不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(projectId)) {
            responseJson.setCode("-1");
            responseJson.setMessage("项目ID不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        // Three queries run one after another, and their order fixes the state values below.
        List<Result> resultList = new ArrayList<>();
        resultList.add(MainController.getWaitApplyCerts(projectId, cardNum, phoneNum));//待安装
        resultList.add(MainController.getLoseCerts(projectId, cardNum, phoneNum)); //已挂失的
        resultList.add(MainController.getCertList(projectId, cardNum));//已有证书列表
        // The code is forced to "0" once validation passes. A query whose code is not "0" just
        // contributes no certs, so the reply cannot show which source failed.
        responseJson.setCode("0");

        List<CertResponseJson.Cert> certs = new ArrayList<>();

        for (Result result : resultList) {
            // The state is the Result's position in resultList. For example, a cert returned by
            // getLoseCerts comes from index 1 and gets state 1, while pending certs get 0 and
            // installed ones 2.
            int state = resultList.indexOf(result);
            // 待安装=0 已挂失=1 未挂失=2
            if ("0".equals(result.getResultCode())) {
                if (result.getCertInfoList() != null) {
                    for (CertInfo certInfo : result.getCertInfoList()) {
                        CertResponseJson.Cert cert = new CertResponseJson.Cert();
                        cert.setBase64(certInfo.getBase64Cert());
                        cert.setStart(TimeFormatUtils.getTime(TimeFormatUtils.getLongFormCertData(certInfo.getNotBefore(),dateFormat)));
                        cert.setEnd(TimeFormatUtils.getTime(TimeFormatUtils.getLongFormCertData(certInfo.getNotAfter(),dateFormat)));
                        cert.setSerial(certInfo.getCertSN());
                        cert.setSubject(certInfo.getCertSubject());
                        cert.setCertType(certInfo.getCertType());
                        cert.setSecretType(certInfo.getSecretType());
                        cert.setWhitelistId(certInfo.getWhiteListId());
                        // Only this method sets state; the list and single handlers leave it
                        // unset.
                        cert.setState(state);
                        certs.add(cert);
                    }
                }
            }
        }

        // Logs the built list, including subjects and base64 certificates.
        Log.e(TAG, "getAllCertList: " + certs.toString());
        // An empty list is still returned when all three queries fail or return nothing.
        responseJson.setCertList(certs);
        responseCallback.complete(new Gson().toJson(responseJson));
     }

    /**
     * 挂失证书列表
     *
     * @param data
     * @param responseCallback
     */
    @JavascriptInterface
    public void getRecoverCertList(String data, ResponseHandler<String> responseCallback) {
        Log.e(TAG, "getRecoverCertList: 接收参数: " + data);
        responseJson = new CertResponseJson();

        // Checks run cardNum, phoneNum, projectId, with a toast for each.
        String projectId = (String) GsonUtils.GsonToMaps(data).get("projectId");
        String cardNum = (String) GsonUtils.GsonToMaps(data).get("cardNum");
        String phoneNum = (String) GsonUtils.GsonToMaps(data).get("phoneNum");

        if (TextUtils.isEmpty(cardNum)) {
            ToastUtils.getInstance().showToast("用户身份证号码不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("用户身份证号码不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }
        if (TextUtils.isEmpty(phoneNum)) {
            ToastUtils.getInstance().showToast("用户手机号码不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("用户手机号码不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(projectId)) {
            ToastUtils.getInstance().showToast("项目ID不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("项目ID不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        // This is the same query that supplies state 1 in getAllCertList.
        Result result = MainController.getLoseCerts(projectId, cardNum, phoneNum);
        handleResultList(result, responseCallback);
    }

    /**
     * 证书加密
     *
     * @param data
     * @param responseCallback
     */
    public void certEncrypt(String data, ResponseHandler<String> responseCallback) {
        // The request is not logged because it contains the PIN.
        Log.e(TAG, "certSign: 接收参数");
        responseJson = new CertResponseJson();
        String pin = (String) GsonUtils.GsonToMaps(data).get("pin");
        String serial = (String) GsonUtils.GsonToMaps(data).get("serial");
        String text = (String) GsonUtils.GsonToMaps(data).get("text");
        if (TextUtils.isEmpty(pin)) {
            ToastUtils.getInstance().showToast("PIN码不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("PIN码不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }
        if (TextUtils.isEmpty(serial)) {
            ToastUtils.getInstance().showToast("证书序列号不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("证书序列号不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }
        if (TextUtils.isEmpty(text)) {
            ToastUtils.getInstance().showToast("加密原文不能为空");
            responseJson.setCode("-1");
            responseJson.setMessage("加密原文不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        // Only text and serial reach asyEncrpt. pin must still be non-empty to pass the checks
        // above.
        Result result = MainController.asyEncrpt(text, serial);

        responseJson.setCode(result.getResultCode());
        // The encrypt field is set from resultValue whatever the code, so on failure it repeats
        // the error message.
        responseJson.setEncrypt(result.getResultValue());
        responseJson.setMessage("0".equals(result.getResultCode()) ? "成功" : result.getResultValue());
        responseCallback.complete(new Gson().toJson(responseJson));
    }

    /**
     * 证书补办
     *
     * @param data
     * @param respCallback
     */
    @JavascriptInterface
    public void recoverCert(String data, ResponseHandler<String> respCallback) {
        // The request is not logged because it contains the PIN.
        Log.e(TAG, "recoverCert: 接收参数");

        responseJson = new CertResponseJson();

        // The key names match installCert, except that "certSN" identifies the certificate being
        // reissued.
        String pin = (String) GsonUtils.GsonToMaps(data).get("pin");
        String projectId = (String) GsonUtils.GsonToMaps(data).get("projectId");
        String certCn = (String) GsonUtils.GsonToMaps(data).get("certCN");
        String secretType = (String) GsonUtils.GsonToMaps(data).get("secretType");
        String certSn = (String) GsonUtils.GsonToMaps(data).get("certSN");
        String cardNum = (String) GsonUtils.GsonToMaps(data).get("cardNum");
        String certType = (String) GsonUtils.GsonToMaps(data).get("certType");

        // Checks run pin, secretType, certType, certSn, projectId, certCn, cardNum, without
        // toasts.
        if (TextUtils.isEmpty(pin)) {
            responseJson.setCode("-1");
            responseJson.setMessage("PIN码不能为空");
            respCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(secretType)) {
            responseJson.setCode("-1");
            responseJson.setMessage("密钥类型不能为空");
            respCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(certType)) {
            responseJson.setCode("-1");
            responseJson.setMessage("证书类型不能为空");
            respCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(certSn)) {
            responseJson.setCode("-1");
            responseJson.setMessage("证书序列号不能为空");
            respCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(projectId)) {
            responseJson.setCode("-1");
            responseJson.setMessage("项目ID不能为空");
            respCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(certCn)) {
            responseJson.setCode("-1");
            responseJson.setMessage("证书主题不能为空");
            respCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(cardNum)) {
            responseJson.setCode("-1");
            responseJson.setMessage("用户身份证号码不能为空");
            respCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        // Argument order: project, ID card, cert type, serial, subject, key type, PIN.
        Result result = MainController.applyReissueCert(projectId, cardNum, certType, certSn, certCn, secretType, pin);
        Log.e(TAG, "recoverCert: " + result.getResultCode());
        // The reissued certificate is returned only when the controller's list has exactly one
        // entry.
        handleSingleResult(result, respCallback);
    }

    /**
     * Requires pin, serial and text, checked in that order with code "-1" and no toast. It passes
     * them to MainController.scan and replies with only a code and message.
     */
    public void scan(String data, ResponseHandler<String> responseCallback) {

        responseJson = new CertResponseJson();
        Log.e("SxJsInterface", "scan: 接收参数");
        String pin = (String) GsonUtils.GsonToMaps(data).get("pin");
        String serial = (String) GsonUtils.GsonToMaps(data).get("serial");
        String text = (String) GsonUtils.GsonToMaps(data).get("text");

        if (TextUtils.isEmpty(pin)) {
            responseJson.setCode("-1");
            responseJson.setMessage("PIN码不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(serial)) {
            responseJson.setCode("-1");
            responseJson.setMessage("证书序列号不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        if (TextUtils.isEmpty(text)) {
            responseJson.setCode("-1");
            responseJson.setMessage("原文不能为空");
            responseCallback.complete(new Gson().toJson(responseJson));
            return;
        }

        Result result = MainController.scan(text, serial, pin);

        responseJson.setCode(result.getResultCode());
        // Success gives "成功", and no other field is filled from the result.
        responseJson.setMessage("0".equals(result.getResultCode()) ? "成功" : result.getResultValue());
        responseCallback.complete(new Gson().toJson(responseJson));

    }
}
