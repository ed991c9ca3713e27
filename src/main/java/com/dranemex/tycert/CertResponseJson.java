/*
 * JSON answer to the page, serialized from its fields by Gson. With Gson's default settings, null
 * fields are left out, so an error built with the two-argument constructor carries only code and
 * message. Cert describes one certificate, used in the cert and certList fields.
 */
package com.dranemex.tycert;

import java.util.List;

/**
 * 返回给页面的JSON
 */
public class CertResponseJson {
    /**
     * In BjJsInterface, "0" means success and "-1" means a missing input.
     */
    private String code;
    private String message;
    private Cert cert;
    private List<Cert> certList;
    private String signature;
    private String source;
    private String encrypt;

    public CertResponseJson() {
    }

    public CertResponseJson(String code, String message) {
        this.code = code;
        this.message = message;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCert(Cert cert) {
        this.cert = cert;
    }

    public void setCertList(List<Cert> certList) {
        this.certList = certList;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public void setEncrypt(String encrypt) {
        this.encrypt = encrypt;
    }

    /**
     * One certificate as the page sees it. state is an int, so it is always written, as 0 when
     * never set.
     */
    public static class Cert {
        private String start;
        private String end;
        private String serial;
        private String subject;
        private String base64;
        private String certType;
        private String secretType;
        private String whitelistId;
        private int state;

        public void setStart(String start) {
            this.start = start;
        }

        public void setEnd(String end) {
            this.end = end;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void setBase64(String base64) {
            this.base64 = base64;
        }

        public void setCertType(String certType) {
            this.certType = certType;
        }

        public void setSecretType(String secretType) {
            this.secretType = secretType;
        }

        public void setWhitelistId(String whitelistId) {
            this.whitelistId = whitelistId;
        }

        public void setState(int state) {
            this.state = state;
        }
    }
}
