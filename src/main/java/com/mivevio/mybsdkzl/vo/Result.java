/*
 * Carries one SDK call outcome as a code string plus a value, optionally with a certificate list
 * and a subject. The two-argument form leaves both of those null, so getCertInfoList can return
 * null.
 */
package com.mivevio.mybsdkzl.vo;

import com.mivevio.mybsdkzl.data.CertInfo;

import java.util.List;

/**
 * 接口返回结果: code "0" 成功, "1" 失败
 */
public class Result {
    private String resultCode;
    private String resultValue;
    private List<CertInfo> certInfoList;
    private String certSubject;

    public Result(String resultCode, String resultValue) {
        this.resultCode = resultCode;
        this.resultValue = resultValue;
    }

    public Result(String resultCode, String resultValue, List<CertInfo> certInfoList, String certSubject) {
        // Delegates so the code and value are stored the same way in both forms.
        this(resultCode, resultValue);
        this.certInfoList = certInfoList;
        this.certSubject = certSubject;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getResultValue() {
        return resultValue;
    }

    public List<CertInfo> getCertInfoList() {
        return certInfoList;
    }

    public String getCertSubject() {
        return certSubject;
    }
}
