/*
 * Runs a certificate-change check or change on a thread and stores the Result in a static field
 * shared by every instance. "certIsChange" works with either constructor. "certApply" reads index
 * 2, so it needs the one that takes certSubject; an unknown type writes nothing.
 */
package com.mivevio.mybsdkzl.task;

import com.mivevio.mybsdkzl.control.CertUpdater;
import com.mivevio.mybsdkzl.vo.Result;

/**
 * 证书变更线程: "certIsChange" 判断是否变更, "certApply" 变更证书
 */
public class CertChangeTask extends Thread {
    public static Result result;
    private String[] args;
    private String type;

    public CertChangeTask(String projectId, String certSn, String type) {
        this.args = new String[]{projectId, certSn};
        this.type = type;
    }

    public CertChangeTask(String projectId, String certSn, String certSubject, String type) {
        this.args = new String[]{projectId, certSn, certSubject};
        this.type = type;
    }

    @Override
    public void run() {
        CertUpdater updater = new CertUpdater();
        if ("certIsChange".equals(type)) {
            // The order is swapped: certSn is passed first, then projectId.
            result = updater.checkCertChange(args[1], args[0]);
        } else if ("certApply".equals(type)) {
            result = updater.updateCert(args[0], args[1], args[2]);
        }
    }
}
