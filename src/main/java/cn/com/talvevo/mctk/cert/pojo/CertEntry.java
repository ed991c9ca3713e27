/*
 * Read-only view of one container entry, built by CertSupport.getCertEntryList. The alias and
 * stringSerialNumber are both the serial in upper-case hex, and subject is the X500Name string.
 * keyType is RSA or SM2. The certificates are Base64 DER, with base64EncCert empty when there is
 * no encryption certificate.
 */
package cn.com.talvevo.mctk.cert.pojo;

import java.util.Date;

/**
 * 容器中的一张证书(签名证书, 及其加密证书)
 */
public class CertEntry {
    private String ailas;
    private String stringSerialNumber;
    private String subject;
    private Date notBefore;
    private Date notAfter;
    private String keyType;
    private String base64Cert;
    private String base64EncCert;

    public CertEntry(String ailas, String stringSerialNumber, String subject, Date notBefore, Date notAfter,
                     String keyType, String base64Cert, String base64EncCert) {
        this.ailas = ailas;
        this.stringSerialNumber = stringSerialNumber;
        this.subject = subject;
        this.notBefore = notBefore;
        this.notAfter = notAfter;
        this.keyType = keyType;
        this.base64Cert = base64Cert;
        this.base64EncCert = base64EncCert;
    }

    public String getAilas() {
        return ailas;
    }

    public String getStringSerialNumber() {
        return stringSerialNumber;
    }

    public String getSubject() {
        return subject;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotAfter() {
        return notAfter;
    }

    public String getKeyType() {
        return keyType;
    }

    public String getBase64Cert() {
        return base64Cert;
    }

    public String getBase64EncCert() {
        return base64EncCert;
    }
}
