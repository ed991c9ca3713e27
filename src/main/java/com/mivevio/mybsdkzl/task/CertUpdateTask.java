/*
 * Runs an update-permission check or a certificate update on a thread and stores the Result in a
 * static field shared by every instance. The two constructors fill args in different orders, so
 * each type works only with its own constructor: "allowUpdate" with the three-argument one,
 * "certApply" with the four-argument one.
 */
package com.mivevio.mybsdkzl.task;

import com.mivevio.mybsdkzl.control.CertUpdateController;
import com.mivevio.mybsdkzl.vo.Result;

/**
 * 证书更新线程: "allowUpdate" 判断是否允许更新, "certApply" 更新证书
 */
public class CertUpdateTask extends Thread {
    public static Result result;
    private String[] args;
    private String type;

    public CertUpdateTask(String projectId, String certSn, String type) {
        this.args = new String[]{projectId, certSn};
        this.type = type;
    }

    public CertUpdateTask(String certSubject, String certSn, String projectId, String type) {
        this.args = new String[]{certSubject, certSn, projectId};
        this.type = type;
    }

    @Override
    public void run() {
        CertUpdateController controller = new CertUpdateController();
        if ("allowUpdate".equals(type)) {
            // Here args[0] is projectId and args[1] is certSn; the call passes certSn first.
            result = controller.checkUpdateAllowed(args[1], args[0]);
        } else if ("certApply".equals(type)) {
            // Here args[0] is certSubject, so the call passes certSn, certSubject, projectId.
            result = controller.updateCert(args[1], args[0], args[2]);
        }
    }
}
