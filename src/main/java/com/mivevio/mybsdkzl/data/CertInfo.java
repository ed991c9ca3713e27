/*
 * Plain holder for one certificate's details passed back to callers. Every field starts as ""
 * rather than null, so an unset field reads as empty text. The validity times are kept as
 * preformatted strings; setTime writes both at once, and the separate setters write them one at a
 * time.
 */
package com.mivevio.mybsdkzl.data;

/**
 * 证书信息; 日期为 "yyyy-MM-dd HH:mm:ss", 未知时为空串
 */
public class CertInfo {
    private String certSN = "";
    private String certSubject = "";
    private String certType = "";
    private String secretType = "";
    private String whiteListId = "";
    private String notBefore = "";
    private String notAfter = "";
    private String base64Cert = "";

    public String getCertSN() {
        return certSN;
    }

    public void setCertSN(String certSN) {
        this.certSN = certSN;
    }

    public String getCertSubject() {
        return certSubject;
    }

    public void setCertSubject(String certSubject) {
        this.certSubject = certSubject;
    }

    public String getCertType() {
        return certType;
    }

    public void setCertType(String certType) {
        this.certType = certType;
    }

    public String getSecretType() {
        return secretType;
    }

    public void setSecretType(String secretType) {
        this.secretType = secretType;
    }

    public String getWhiteListId() {
        return whiteListId;
    }

    public void setWhiteListId(String whiteListId) {
        this.whiteListId = whiteListId;
    }

    public String getNotBefore() {
        return notBefore;
    }

    public void setNotBefore(String notBefore) {
        this.notBefore = notBefore;
    }

    public String getNotAfter() {
        return notAfter;
    }

    public void setNotAfter(String notAfter) {
        this.notAfter = notAfter;
    }

    /**
     * Sets both bounds together, as MYBConfig.toCertInfo does with its formatted notBefore and
     * notAfter.
     */
    public void setTime(String notBefore, String notAfter) {
        this.notBefore = notBefore;
        this.notAfter = notAfter;
    }

    public String getBase64Cert() {
        return base64Cert;
    }

    public void setBase64Cert(String base64Cert) {
        this.base64Cert = base64Cert;
    }
}
