/*
 * Checked exception whose errorDesc equals its message; CertSupport's constructor wraps any
 * initialization failure in it and keeps the cause.
 */
package cn.com.talvevo.mctk.common.exception;

/**
 * errorDesc 为可展示给用户的错误描述
 */
public class PNXClientException extends Exception {
    private String errorDesc;

    public PNXClientException(String errorDesc) {
        super(errorDesc);
        this.errorDesc = errorDesc;
    }

    public PNXClientException(String errorDesc, Throwable cause) {
        super(errorDesc, cause);
        this.errorDesc = errorDesc;
    }

    public String getErrorDesc() {
        return errorDesc;
    }
}
