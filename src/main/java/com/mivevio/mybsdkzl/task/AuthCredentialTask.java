/*
 * Runs as a thread that builds a JSON credential for a certificate from the shared list, signs it
 * detached with the shared PKCS7 signer and stores the outcome. The output JSON holds the signed
 * text, the Base64 signature and the Base64 certificate, so a verifier has all three. The result
 * goes into a static field shared by every instance, so a later run overwrites an earlier one.
 */
package com.mivevio.mybsdkzl.task;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.pojo.CertEntry;

import com.mivevio.mybsdkzl.config.MYBConfig;
import com.mivevio.mybsdkzl.vo.Result;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 认证凭据线程: 用证书私钥对含证书序列号、网关地址或应用ID及时间戳的凭据做分离式签名
 */
public class AuthCredentialTask extends Thread {
    public static Result result;
    private String certSn;
    private String gateway;
    private String appId;

    public AuthCredentialTask(String certSn, String gateway, String appId) {
        this.certSn = certSn;
        this.gateway = gateway;
        this.appId = appId;
    }

    @Override
    public void run() {
        CertEntry certEntry = null;
        // Searches MYBConfig.certEntryList, which is only as current as the last initCert. There
        // is no break, so with duplicate serials the last match is used.
        for (CertEntry entry : MYBConfig.certEntryList) {
            if (entry.getStringSerialNumber().equals(certSn)) {
                certEntry = entry;
            }
        }
        if (certEntry == null) {
            result = new Result("1", "证书不存在");
            return;
        }
        try {
            JSONObject credential = new JSONObject();
            credential.put("certSn", certSn);
            // A non-null gateway takes precedence, and appId is used only when gateway is null.
            if (gateway != null) {
                credential.put("gateway", gateway);
            } else {
                credential.put("appId", appId);
            }
            // Fourteen digits from year to second, in the device's local time.
            credential.put("timestamp", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
            String original = credential.toString();

            // DETACH leaves the content out of the signature, which is why the original text is
            // returned alongside it; the sign type stays set on the shared signer.
            MYBConfig.pKCS7Signer.setSignType("DETACH");
            MYBConfig.pKCS7Signer.setCertPwd(MYBConfig.certPwd);
            byte[] sign = MYBConfig.pKCS7Signer.sign(original.getBytes("UTF-8"), certEntry.getAilas());

            JSONObject answer = new JSONObject();
            answer.put("original", original);
            answer.put("sign", new String(Base64.encode(sign)));
            answer.put("cert", certEntry.getBase64Cert());
            result = new Result("0", answer.toString());
        } catch (Exception e) {
            result = new Result("1", "生成认证凭据失败:" + e.getMessage());
        }
    }
}
