/*
 * Runs one certificate-apply request on a thread, chosen by the type string, and stores the
 * controller's Result in a static field shared by every instance. The three-argument constructor
 * fits "getWaitApplyCerts". "applyCert" reads indexes up to 5, so it needs the six-value
 * constructor. Any other type writes nothing and leaves the earlier result.
 */
package com.mivevio.mybsdkzl.task;

import com.mivevio.mybsdkzl.control.CertApplyController;
import com.mivevio.mybsdkzl.vo.Result;

/**
 * 证书申请线程: "getWaitApplyCerts" 查询待申请证书, "applyCert" 申请证书
 */
public class CertApplyTask extends Thread {
    public static Result result;
    private String[] args;
    private String type;

    public CertApplyTask(String projectId, String cardNum, String phoneNum, String type) {
        this.args = new String[]{projectId, cardNum, phoneNum};
        this.type = type;
    }

    public CertApplyTask(String projectId, String cardNum, String certType, String certSubject, String secretType, String whiteListId, String type) {
        this.args = new String[]{projectId, cardNum, certType, certSubject, secretType, whiteListId};
        this.type = type;
    }

    @Override
    public void run() {
        CertApplyController controller = new CertApplyController();
        if ("getWaitApplyCerts".equals(type)) {
            // Arguments are passed as projectId, cardNum, phoneNum.
            result = controller.fetchWaitApplyCerts(args[0], args[1], args[2]);
        } else if ("applyCert".equals(type)) {
            // Indexes 2 to 5 hold certType, certSubject, secretType and whiteListId.
            result = controller.applyCert(args[0], args[1], args[2], args[3], args[4], args[5]);
        }
    }
}
