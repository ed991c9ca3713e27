/*
 * Checked exception for container failures; errorDesc equals the message, and the signers and
 * SysCrypto copy it into PNXCryptoException.
 */
package cn.com.talvevo.mctk.cert.exception;

/**
 * errorDesc 为可展示给用户的错误描述
 */
public class PNXCertException extends Exception {
    private String errorDesc;

    public PNXCertException(String errorDesc) {
        super(errorDesc);
        this.errorDesc = errorDesc;
    }

    public PNXCertException(String errorDesc, Throwable cause) {
        super(errorDesc, cause);
        this.errorDesc = errorDesc;
    }

    public String getErrorDesc() {
        return errorDesc;
    }
}
