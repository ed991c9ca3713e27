/*
 * Runs a reissue list query or a reissue on a thread and stores the Result in a static field
 * shared by every instance. "getLoseCerts" uses the first three values; "reissueCert" reads up to
 * index 5, so it needs the longer constructor. An unknown type writes nothing.
 */
package com.mivevio.mybsdkzl.task;

import com.mivevio.mybsdkzl.control.CertReissuer;
import com.mivevio.mybsdkzl.vo.Result;

/**
 * 证书补发线程: "getLoseCerts" 查询可补发证书, "reissueCert" 补发证书
 */
public class CertReissueTask extends Thread {
    public static Result result;
    private String[] args;
    private String type;

    public CertReissueTask(String projectId, String cardNum, String phoneNum, String type) {
        this.args = new String[]{projectId, cardNum, phoneNum};
        this.type = type;
    }

    public CertReissueTask(String projectId, String cardNum, String certType, String certSn, String certSubject, String secretType, String type) {
        this.args = new String[]{projectId, cardNum, certType, certSn, certSubject, secretType};
        this.type = type;
    }

    @Override
    public void run() {
        CertReissuer reissuer = new CertReissuer();
        if ("getLoseCerts".equals(type)) {
            result = reissuer.getLoseCertList(args[0], args[1], args[2]);
        } else if ("reissueCert".equals(type)) {
            // The values are reordered to projectId, certSn, certSubject, cardNum, certType,
            // secretType.
            result = reissuer.reissueCert(args[0], args[3], args[4], args[1], args[2], args[5]);
        }
    }
}
