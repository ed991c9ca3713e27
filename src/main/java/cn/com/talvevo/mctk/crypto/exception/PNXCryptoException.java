/*
 * Checked exception for signing and encryption failures; errorDesc equals the message and is
 * copied from PNXCertException when a container call fails.
 */
package cn.com.talvevo.mctk.crypto.exception;

/**
 * errorDesc 为可展示给用户的错误描述
 */
public class PNXCryptoException extends Exception {
    private String errorDesc;

    public PNXCryptoException(String errorDesc) {
        super(errorDesc);
        this.errorDesc = errorDesc;
    }

    public PNXCryptoException(String errorDesc, Throwable cause) {
        super(errorDesc, cause);
        this.errorDesc = errorDesc;
    }

    public String getErrorDesc() {
        return errorDesc;
    }
}
