/*
 * Pairs a result key with either a plain value or an ErrorDetail. Each constructor sets one of the
 * two and leaves the other null, so which getter holds data depends on the constructor used.
 */
package com.mivevio.mybsdkzl.vo;

/**
 * 扫码处理结果: key "0" 成功时带服务数据, 否则带错误信息
 */
public class ErrorEnvelope {
    private String key;
    private String value;
    private ErrorDetail error;

    public ErrorEnvelope(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public ErrorEnvelope(String key, ErrorDetail error) {
        this.key = key;
        this.error = error;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public ErrorDetail getError() {
        return error;
    }
}
