/*
 * Handles a scanned QR code from start to finish. handleQrCode finds the chosen certificate in
 * MYBConfig.certEntryList, parses the code's JSON for a server url and guid, fetches the pending
 * job from that server, and runs one certificate operation chosen by the job's type. Each
 * operation writes value and extMessage into the same ErrorDetail it received. reportSignResult
 * then posts that object back with status 2, while any failure posts status 3 through
 * reportFailResult. Signing uses the shared static MYBConfig.pKCS7Signer and pKCS1Signer objects,
 * so their digest and password are set immediately before each sign call.
 */
package com.mivevio.mybsdkzl.control;

import android.util.Log;

import cn.com.talvevo.ida.util.pki.PKIException;
import cn.com.talvevo.ida.util.pki.cert.X509Cert;
import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;
import cn.com.talvevo.mctk.crypto.exception.PNXCryptoException;

import com.mivevio.mybsdkzl.config.MYBConfig;
import com.mivevio.mybsdkzl.util.ErrorMessages;
import com.mivevio.mybsdkzl.util.HttpUtil;
import com.mivevio.mybsdkzl.vo.ErrorDetail;
import com.mivevio.mybsdkzl.vo.ErrorEnvelope;
import com.mivevio.mybsdkzl.vo.Result;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 扫描二维码
 */
public class QrCodeController {
    /**
     * 根据证书序列号，查询证书实体
     *
     * @param certsn 证书序列号
     * @return 证书实体，未找到时为null
     */
    public CertEntry findCertEntry(String certsn) {
        CertEntry certEntryResult = null;
        try {
            List<CertEntry> certEntryList = MYBConfig.certEntryList;
            if (certEntryList != null && certEntryList.size() > 0) {
                // The loop does not break on a match, so when two entries share a serial number
                // the last one wins; no match leaves the result null.
                for (CertEntry certEntry : certEntryList) {
                    if (certEntry.getStringSerialNumber().equals(certsn)) {
                        certEntryResult = certEntry;
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, such as an entry with a null serial number, is only printed; the
            // method then returns whatever match was found before it, or null.
            e.printStackTrace();
        }
        return certEntryResult;
    }

    /**
     * 发送执行结果
     *
     * @param serviceData 含执行结果的服务数据
     * @return 发送结果
     */
    public Result reportSignResult(ErrorDetail serviceData) {
        // getServiceData copied serviceUrl and guid into serviceData, so this posts to the same
        // server and job the data came from.
        String serviceDataUrl = serviceData.serviceUrl + "/saveCaMessageResult";

        HashMap<String, String> params = new HashMap<String, String>();
        params.put("guid", serviceData.guid);
        // A null value or extMessage is sent as an empty string; attachCertInfo, for example,
        // never sets value.
        params.put("value", serviceData.value == null ? "" : serviceData.value);
        // Status 2 marks a completed job; reportFailResult posts status 3 to the same endpoint.
        params.put("status", "2");

        params.put("extMessage", serviceData.extMessage != null ? serviceData.extMessage : "");
        Result returnResult;
        try {

            String serviceDataStr = new HttpUtil().post(serviceDataUrl, params);

            JSONObject serviceJsonObject = new JSONObject(serviceDataStr);
            String invokeCode = serviceJsonObject.optString("invokeCode");
            // The server's invokeCode 1 becomes this SDK's success code 0; any other value,
            // including a missing one (optString gives an empty string), becomes code 1 with the
            // server's failMessage.
            if ("1".equals(invokeCode)) {
                returnResult = new Result("0", "操作成功");
            } else {
                returnResult = new Result("1", "发送结果" + serviceJsonObject.optString("failMessage"));
            }
        } catch (HttpException e) {
            returnResult = new Result("1", "发送签名结果" + ErrorMessages.httpErrorMessage);
        } catch (IOException e) {
            returnResult = new Result("1", "发送签名结果" + ErrorMessages.ioErrorMessage);
        } catch (JSONException e) {
            returnResult = new Result("1", "发送签名结果返回信息" + ErrorMessages.jsonErrorMessage);
        }
        return returnResult;
    }

    /**
     * 处理二维码
     *
     * @param encodeUrlStr 二维码内容（含url和guid的JSON）
     * @param certsn       证书序列号
     * @param certPwd      证书密码
     * @return 处理结果
     */
    public Result handleQrCode(String encodeUrlStr, String certsn,
                               String certPwd) {
        String businessOpt = null;
        String businessOptType = null;
        Result reportResult;
        CertEntry certEntry = findCertEntry(certsn);//根据证书序列号查询证书实体
        if (certEntry != null) {
            Date now = new Date();
            // Only notAfter is compared with the current time, and an expired certificate stops
            // the call before the QR text is parsed.
            if (now.before(certEntry.getNotAfter())) {//证书未过期
                String url = null;
                String guid = null;
                ErrorDetail errorDetailResult = null;
                try {
                    // getString throws JSONException when url or guid is missing; the catch below
                    // reports with whichever of the two was already set, or null.
                    JSONObject jsonObjectEncodeUrl = new JSONObject(
                            encodeUrlStr);

                    url = jsonObjectEncodeUrl.getString("url");//获取扫码服务器接口路径
                    // Only the final slash is removed so that endpoint names can be appended with
                    // their own slash: "a/b/" becomes "a/b", while "a/b//" becomes "a/b/".
                    if (url.endsWith("/")) {
                        url = url.substring(0, url.lastIndexOf("/"));
                    }
                    guid = jsonObjectEncodeUrl.getString("guid");//获取二维码guid

                    //获取服务器信息
                    ErrorEnvelope errorEnvelopeService = getServiceData(url, guid);
                    // Key 0 here means only that the fetch and parse succeeded; the server's own
                    // invokeCode is checked separately below.
                    if ("0".equals(errorEnvelopeService.getKey())) {//获取成功

                        ErrorDetail errorDetailService = errorEnvelopeService.getError();
                        if ("1".equals(errorDetailService.invokeCode)) {//调用成功

                            ErrorEnvelope errorEnvelopeResult;
                            // The type codes map to operations as follows: 1 is a detached SM3
                            // signature, 2 is SM2 encryption, 3 is decryption, 4 (login) is the
                            // same detached SM3 signature, and 5 (seal) only attaches certificate
                            // data.
                            if ("1".equals(errorDetailService.type)) {//数字签名
                                businessOpt = "数字签名";
                                businessOptType = "扫码签名";
                                errorEnvelopeResult = signDetachedSm3(errorDetailService,
                                        certEntry, certPwd);
                            } else if ("2".equals(errorDetailService.type)) {//加密
                                businessOpt = "加密";
                                businessOptType = "扫码加密";
                                errorEnvelopeResult = encryptSm2(errorDetailService,
                                        certEntry, certPwd);
                            } else if ("3".equals(errorDetailService.type)) {//解密
                                businessOpt = "解密";
                                businessOptType = "扫码解密";
                                errorEnvelopeResult = decrypt(errorDetailService,
                                        certEntry, certPwd);
                            } else if ("4".equals(errorDetailService.type)) {//登录
                                businessOpt = "登录";
                                businessOptType = "扫码登录";
                                errorEnvelopeResult = signSm3(errorDetailService,
                                        certEntry, certPwd);
                            } else if ("5".equals(errorDetailService.type)) {//盖章
                                businessOpt = "盖章";
                                businessOptType = "扫码盖章";
                                errorEnvelopeResult = attachCertInfo(errorDetailService,
                                        certEntry, certPwd);
                            } else {
                                // An unknown type still marks the job as failed on the server
                                // before returning; the Result of reportFailResult is not checked
                                // on any path.
                                reportFailResult(url, guid);
                                return new Result("1", "业务编码错误");
                            }

                            // Each operation returns either key 0 with the same ErrorDetail now
                            // filled in, or key 1 with an error text in getValue.
                            if ("0".equals(errorEnvelopeResult.getKey())) {
                                errorDetailResult = errorEnvelopeResult.getError();
                            } else {
                                reportFailResult(url, guid);
                                return new Result("1", errorEnvelopeResult.getValue());
                            }
                        } else {
                            reportFailResult(url, guid);
                            return new Result("1", "获取服务数据失败:" + errorDetailService.failMessage);
                        }
                    } else {
                        reportFailResult(url, guid);
                        return new Result("1", errorEnvelopeService.getValue());
                    }
                    // This line is reached only on the full success path, because every other
                    // branch returns early; that is why reportResult needs no initial value.
                    reportResult = reportSignResult(errorDetailResult);
                } catch (JSONException e) {
                    reportFailResult(url, guid);
                    return new Result("1", "解析二维码内容" + ErrorMessages.jsonErrorMessage);
                }
            } else {//证书过期
                reportFailResult(null, null);
                return new Result("1", "证书已过期");
            }
        } else {//获取证书失败
            reportFailResult(null, null);
            return new Result("1", "获取证书失败");
        }
        // The usage log is sent only after the server has accepted the result, and businessOpt
        // names the operation chosen above.
        if ("0".equals(reportResult.getResultCode())) {
            MYBConfig.sendCertAppLog(certsn, MYBConfig.systemFlag, businessOpt, businessOptType, MYBConfig.businessOptType);
        }
        return reportResult;
    }

    /**
     * 转换签名结果：分离式签名
     *
     * @param certEntry   证书
     * @param certPass    证书密码
     * @param serviceData 服务器数据
     * @param hash        摘要算法
     * @return 签名结果
     */
    public ErrorEnvelope signDetached(CertEntry certEntry,
                                      String certPass, ErrorDetail serviceData, String hash) {
        ErrorEnvelope errorEnvelopeResult;
        try {
            // pKCS7Signer is a shared static object that keeps these settings, so every caller
            // sets sign type, digest and password before calling sign.
            MYBConfig.pKCS7Signer.setSignType("DETACH");//分离式
            MYBConfig.pKCS7Signer.setDigestAlg(hash);// 摘要算法
            MYBConfig.pKCS7Signer.setCertPwd(certPass);// 证书密码
            // The message text is signed as its own bytes in the default charset, not
            // Base64-decoded as in signPkcs1; the private key is selected by the entry's alias.
            byte[] byteSigndata = MYBConfig.pKCS7Signer.sign(serviceData.message.getBytes(),
                    certEntry.getAilas());

            // value carries the Base64 signature, and extMessage carries the certificate subject,
            // the Base64 certificate and a fixed factory_type of 5.
            String signData = new String(Base64.encode(byteSigndata));
            String caCert = certEntry.getBase64Cert();

            JSONObject json = new JSONObject();
            json.put("certSubject", certEntry.getSubject());
            json.put("factory_type", "5");
            json.put("caCert", caCert);

            serviceData.value = signData;
            serviceData.extMessage = json.toString();

            errorEnvelopeResult = new ErrorEnvelope("0", serviceData);
        } catch (PNXCryptoException e) {
            errorEnvelopeResult = new ErrorEnvelope("1", ErrorMessages.signError);
        } catch (JSONException e) {
            errorEnvelopeResult = new ErrorEnvelope("1", ErrorMessages.jsonErrorMessage);
        }
        return errorEnvelopeResult;
    }

    /**
     * 转换签名结果：分离式签名
     *
     * @param serviceData 服务数据
     * @param certEntry   证书实体
     * @return 签名结果
     */
    public ErrorEnvelope signDetachedSm3(ErrorDetail serviceData,
                                         CertEntry certEntry, String certPwd) {

        // Fixes the digest to SM3; handleQrCode uses this for type 1.
        return signDetached(certEntry, certPwd, serviceData, "SM3");
    }

    /**
     * 获取扫码服务器信息
     *
     * @param serviceurl 扫码服务器地址
     * @param guid       二维码的guid
     * @return 服务器返回信息
     */
    public ErrorEnvelope getServiceData(String serviceurl, String guid) {
        Log.i("获取服务数据地址:", serviceurl);
        Log.i("获取服务数据guid:", guid);
        ErrorEnvelope errorEnvelopeResult;
        //接口名称
        String url = serviceurl + "/getInitMessage";
        try {
            //参数
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("guid", guid);
            String serviceDataStr = new HttpUtil().post(url, params);

            Log.i("获取服务数据返回数据:", serviceDataStr);
            // ErrorDetail parses the response text itself and throws JSONException on malformed
            // input, which is caught below.
            ErrorDetail serviceObject = new ErrorDetail(serviceDataStr);
            // These are stored on the object so that reportSignResult can later post to the same
            // server and job without being passed them again.
            serviceObject.serviceUrl = serviceurl;
            serviceObject.guid = guid;
            errorEnvelopeResult = new ErrorEnvelope("0", serviceObject);
        } catch (HttpException e) {
            errorEnvelopeResult = new ErrorEnvelope("1", "获取服务数据:" + ErrorMessages.httpErrorMessage);
        } catch (IOException e) {
            errorEnvelopeResult = new ErrorEnvelope("1", "获取服务数据:" + ErrorMessages.ioErrorMessage);
        } catch (JSONException e) {
            errorEnvelopeResult = new ErrorEnvelope("1", "获取服务数据:" + ErrorMessages.jsonErrorMessage);
        }
        return errorEnvelopeResult;
    }

    /**
     * 二维码扫码失败结果汇报
     *
     * @param serviceurl 扫码服务器地址
     * @param guid       二维码的guid
     * @return 结果
     */
    public Result reportFailResult(String serviceurl, String guid) {
        // Posts status 3 for the job to the endpoint reportSignResult also uses; here the server's
        // invokeCode 0 counts as success.
        String serviceDataUrl = serviceurl + "/saveCaMessageResult";
        //参数
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("guid", guid);
        params.put("status", "3");

        Result returnResult;
        try {

            String serviceDataStr = new HttpUtil().post(serviceDataUrl, params);
            JSONObject serviceJsonObject = new JSONObject(serviceDataStr);
            String invokeCode = serviceJsonObject.optString("invokeCode");
            if ("0".equals(invokeCode)) {
                returnResult = new Result("0", "失败结果发送成功");
            } else {
                returnResult = new Result("1", serviceJsonObject.optString("failMessage"));
            }
        } catch (HttpException e) {
            returnResult = new Result("1", "发送失败结果" + ErrorMessages.httpErrorMessage);
        } catch (IOException e) {
            returnResult = new Result("1", "发送失败结果" + ErrorMessages.ioErrorMessage);
        } catch (JSONException e) {
            returnResult = new Result("1", "发送失败结果返回信息" + ErrorMessages.jsonErrorMessage);
        }
        return returnResult;
    }

    /**
     * 签名算法
     *
     * @param certEntry   证书
     * @param certPass    证书密码
     * @param serviceData 服务数据
     * @param hash        摘要算法
     * @return 签名结果
     */
    public ErrorEnvelope signPkcs1(CertEntry certEntry,
                                   String certPass, ErrorDetail serviceData, String hash) {
        ErrorEnvelope errorEnvelopeResult;
        try {
            // The message is Base64-decoded before signing, so the data to sign must arrive in
            // Base64.
            byte[] byteMsg = Base64.decode(serviceData.message);// 原文
            // pKCS1Signer is shared static state as well, so digest and password are set right
            // before sign.
            MYBConfig.pKCS1Signer.setDigestAlg(hash);// 摘要算法
            MYBConfig.pKCS1Signer.setCertPwd(certPass);// 证书密码

            byte[] byteSigndata = MYBConfig.pKCS1Signer.sign(byteMsg,
                    certEntry.getAilas());
            String caCert = certEntry.getBase64Cert();
            String signdata = new String(Base64.encode(byteSigndata));
            JSONObject json = new JSONObject();
            // Unlike signDetached, extMessage here carries no certSubject, only caCert and
            // factory_type.
            json.put("caCert", caCert);
            json.put("factory_type", "5");
            serviceData.value = signdata;
            serviceData.extMessage = json.toString();
            errorEnvelopeResult = new ErrorEnvelope("0", serviceData);
        } catch (PNXCryptoException e) {
            errorEnvelopeResult = new ErrorEnvelope("1", ErrorMessages.signError);
        } catch (JSONException e) {
            errorEnvelopeResult = new ErrorEnvelope("1", ErrorMessages.jsonErrorMessage);
        }
        return errorEnvelopeResult;
    }

    /**
     * 签名SM3算法
     *
     * @param serviceData 服务器数据
     * @return 签名结果
     */
    public ErrorEnvelope signPkcs1Sm3(ErrorDetail serviceData,
                                      CertEntry certEntry, String certPwd) {

        // Fixes the digest to SM3 for signPkcs1.
        return signPkcs1(certEntry, certPwd, serviceData, "SM3");
    }

    /**
     * 非对称加密
     *
     * @param serviceData 服务器数据
     * @param certEntry   证书
     * @return 加密结果
     */
    public ErrorEnvelope encryptSm2(ErrorDetail serviceData,
                                    CertEntry certEntry, String certPwd) {
        ErrorEnvelope errorEnvelopeResult;
        // The entry's key type string only has to contain "SM2"; otherwise the call fails without
        // touching serviceData.
        if (certEntry.getKeyType().indexOf("SM2") != -1) {// SM2加密

            // The limit applies to the encoded bytes: a 256-byte message is accepted and a
            // 257-byte one is rejected, and multibyte characters count as more than one byte each.
            if (!(serviceData.message.getBytes().length > 256)) {
                try {
                    // Encryption uses the public key from the entry's encryption certificate
                    // (getBase64EncCert), while extMessage carries the certificate from
                    // getBase64Cert.
                    X509Cert cert = new X509Cert(certEntry.getBase64EncCert().getBytes());
                    byte[] pKey = cert.getPublicKey().getKey();// 公钥

                    byte[] byteEncData = MYBConfig.sysCrypto.asySMEncrpt(
                            serviceData.message.getBytes(), pKey);
                    String caCert = certEntry.getBase64Cert();

                    JSONObject json = new JSONObject();
                    json.put("factory_type", "5");
                    json.put("caCert", caCert);

                    // The ciphertext is returned Base64 encoded in value.
                    String encData = new String(Base64.encode(byteEncData));
                    serviceData.value = encData;
                    serviceData.extMessage = json.toString();
                    errorEnvelopeResult = new ErrorEnvelope("0", serviceData);
                } catch (PKIException e) {
                    errorEnvelopeResult = new ErrorEnvelope("1", e.getErrDesc());
                } catch (PNXCryptoException e) {
                    errorEnvelopeResult = new ErrorEnvelope("1", e.getErrorDesc());
                } catch (JSONException e) {
                    errorEnvelopeResult = new ErrorEnvelope("1", ErrorMessages.jsonErrorMessage);
                }
            } else {
                errorEnvelopeResult = new ErrorEnvelope("1", "加密内容错误，请确认长度不超过256字节");
            }
        } else {
            errorEnvelopeResult = new ErrorEnvelope("1", "请选择SM2证书加密");
        }
        return errorEnvelopeResult;
    }

    /**
     * 非对称解密
     *
     * @param serviceData 服务器数据
     * @param certEntry   证书
     * @param password    证书密码
     * @return 解密结果
     */
    public ErrorEnvelope decrypt(ErrorDetail serviceData,
                                 CertEntry certEntry, String password) {
        ErrorEnvelope errorEnvelopeResult;
        try {
            // The message string is passed to asyDecrypt unchanged; the private key is selected by
            // alias and unlocked with the password.
            byte[] byteOriData = MYBConfig.sysCrypto.asyDecrypt(serviceData.message,
                    certEntry.getAilas(), password);
            // The plaintext bytes are turned into a String in the default charset and sent back as
            // value.
            String oriData = new String(byteOriData);
            JSONObject json = new JSONObject();
            json.put("factory_type", "5");
            json.put("caCert", certEntry.getBase64Cert());

            serviceData.value = oriData;
            serviceData.extMessage = json.toString();
            errorEnvelopeResult = new ErrorEnvelope("0", serviceData);
        } catch (PNXCryptoException e) {
            errorEnvelopeResult = new ErrorEnvelope("1", e.getErrorDesc());
        } catch (JSONException e) {
            errorEnvelopeResult = new ErrorEnvelope("1", ErrorMessages.jsonErrorMessage);
        }
        return errorEnvelopeResult;
    }

    /**
     * 签名SM3算法（分离式）
     *
     * @param serviceData 服务器数据
     * @return 签名结果
     */
    public ErrorEnvelope signSm3(ErrorDetail serviceData,
                                 CertEntry certEntry, String certPwd) {

        return signDetached(certEntry, certPwd, serviceData, "SM3");
    }

    /**
     * 盖章
     *
     * @param serviceData 原数据
     * @param certEntry   证书
     * @param password    证书密码
     * @return 盖章结果
     */
    public ErrorEnvelope attachCertInfo(ErrorDetail serviceData,
                                        CertEntry certEntry, String password) {
        ErrorEnvelope errorEnvelopeResult;
        try {
            //实现盖章功能
            JSONObject json = new JSONObject();
            json.put("certSubject", certEntry.getSubject());
            json.put("factory_type", "5");
            json.put("caCert", certEntry.getBase64Cert());

            serviceData.extMessage = json.toString();
            errorEnvelopeResult = new ErrorEnvelope("0", serviceData);
        } catch (JSONException e) {
            errorEnvelopeResult = new ErrorEnvelope("1", ErrorMessages.jsonErrorMessage);
        }
        return errorEnvelopeResult;
    }
}
