/*
 * Checks on a thread whether a certificate is held, and stores the Result in a static field shared
 * by every instance. Any type other than "certIsHold" leaves the earlier result unchanged.
 */
package com.mivevio.mybsdkzl.task;

import com.mivevio.mybsdkzl.control.CertStatusController;
import com.mivevio.mybsdkzl.vo.Result;

/**
 * 证书冻结查询线程: "certIsHold"
 */
public class CertHoldTask extends Thread {
    public static Result result;
    private String projectId;
    private String certSn;
    private String type;

    public CertHoldTask(String projectId, String certSn, String type) {
        this.projectId = projectId;
        this.certSn = certSn;
        this.type = type;
    }

    @Override
    public void run() {
        if ("certIsHold".equals(type)) {
            // The order is swapped: certSn goes first, then projectId.
            result = new CertStatusController().isCertHeld(certSn, projectId);
        }
    }
}
