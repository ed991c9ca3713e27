/*
 * Public constants holding fixed Chinese error texts: three general categories (network,
 * read/write, parsing) and one message for each failing step of getting, importing, revoking or
 * using a certificate.
 */
package com.mivevio.mybsdkzl.util;

/**
 * 错误信息
 */
public class ErrorMessages {
    /**
     * This constant and the next two end with a colon. The others are complete messages without
     * one.
     */
    public static final String httpErrorMessage = "网络请求异常:";
    public static final String ioErrorMessage = "数据读写异常:";
    public static final String jsonErrorMessage = "数据解析异常:";
    public static final String pendingCertFetchFailed = "获取待申请证书失败";
    public static final String certRequestFailed = "生成证书请求失败";
    public static final String p7bFetchFailed = "获取证书失败";
    public static final String certImportFailed = "导入证书失败";
    public static final String certApplyCallbackFailed = "证书申请回调失败";
    public static final String keyTypeFetchFailed = "获取证书密钥类型失败";
    public static final String certRevokeFailed = "证书注销失败";
    public static final String signError = "签名失败";
}
