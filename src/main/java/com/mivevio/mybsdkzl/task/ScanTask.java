/*
 * Hands the scanned QR JSON, a certificate serial and a PIN to QrCodeController on a thread. Each
 * run overwrites the static result shared by every instance.
 */
package com.mivevio.mybsdkzl.task;

import com.mivevio.mybsdkzl.control.QrCodeController;
import com.mivevio.mybsdkzl.vo.Result;

/**
 * 扫码处理线程
 */
public class ScanTask extends Thread {
    public static Result result;
    private String qrJson;
    private String certSn;
    private String pin;

    public ScanTask(String qrJson, String certSn, String pin) {
        this.qrJson = qrJson;
        this.certSn = certSn;
        this.pin = pin;
    }

    @Override
    public void run() {
        result = new QrCodeController().handleQrCode(qrJson, certSn, pin);
    }
}
