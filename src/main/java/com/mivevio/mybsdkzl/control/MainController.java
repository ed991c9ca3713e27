/*
 * Exposes a static set of certificate, signing and encryption calls, each returning a Result whose
 * code is "0" on success and "1" on failure. Every method first rejects empty arguments with a "1"
 * Result. It then either delegates to a fresh MYBConfig instance or MYBConfig's static members, or
 * runs a task on its own thread and blocks until that thread ends before reading the task's result
 * field. Most calls that sign, decrypt, apply for or change certificates first check keyStorePin
 * through the static MYBConfig.certSupport, and stop with the error description if that check
 * fails.
 */
package com.mivevio.mybsdkzl.control;

import android.content.Context;
import android.util.Log;

import cn.com.talvevo.ida.util.pki.encoders.Base64;
import cn.com.talvevo.mctk.cert.exception.PNXCertException;
import cn.com.talvevo.mctk.common.exception.PNXClientException;
import cn.com.talvevo.mctk.common.util.CommonUtil;

import com.mivevio.mybsdkzl.task.CertApplyTask;
import com.mivevio.mybsdkzl.task.CertChangeTask;
import com.mivevio.mybsdkzl.task.CertHoldTask;
import com.mivevio.mybsdkzl.task.CertReissueTask;
import com.mivevio.mybsdkzl.task.CertUpdateTask;
import com.mivevio.mybsdkzl.task.AuthCredentialTask;
import com.mivevio.mybsdkzl.task.ScanTask;
import com.mivevio.mybsdkzl.config.MYBConfig;
import com.mivevio.mybsdkzl.vo.Result;

/**
 * main程序入口控制
 */
public class MainController{

    /**
     * Runs four setup steps in a fixed order: the server address and key store go through a new
     * MYBConfig instance, while the certificate and its password are set up through static
     * MYBConfig methods. If a step throws, the later steps are skipped and the "1" Result says
     * which kind of setup failed; exceptions other than the two caught types propagate to the
     * caller.
     */
    public static Result init(String appServerAdress,Context context){
        Result result;
        // An empty address is rejected before any setup step runs, so nothing in MYBConfig is
        // touched.
        if(CommonUtil.isEmpty(appServerAdress)){
            result = new Result("1", "服务端地址不能为空");
        } else {
            try {
                MYBConfig mybConfig = new MYBConfig();
                mybConfig.initServerAddress(appServerAdress);
                mybConfig.initKeyStory(context);
                MYBConfig.initCert();
                MYBConfig.initCertPwd();
                result = new Result("0", "初始化成功");
            } catch (PNXClientException e) {
                Log.e("SDK初始化_init()","容器初始化失败");
                e.printStackTrace();
                result = new Result("1", "容器初始化失败");
            }catch (PNXCertException e) {
                Log.e("SDK初始化_init()","证书初始化失败");
                e.printStackTrace();
                result = new Result("1", "证书初始化失败");
            }
        }
        return result;
    }

    /**
     * Checks the PIN against the key store through the shared MYBConfig.certSupport. The code is
     * "0" only when verifyPwd returns true. When verifyPwd throws, pinResult stays false and the
     * message is the exception's error description.
     */
    public static Result verifyPin(String pinCode){
        Result result;
        if(CommonUtil.isEmpty(pinCode)){
            result = new Result("1", "PIN码不能为空!!!");
        }else{
            String resultMsg = "";
            boolean pinResult = false;
            try{
                // The first argument is passed as an empty string here and in every other PIN
                // check in this class.
                pinResult = MYBConfig.certSupport.verifyPwd("",pinCode);
                resultMsg = "验证成功";
            }catch(PNXCertException e) {
                resultMsg = e.getErrorDesc();
            }
            if(pinResult){
                result = new Result("0", resultMsg);
            }else{
                result = new Result("1", resultMsg);
            }
        }
        return result;
    }

    /**
     * Takes no old PIN; only emptiness is checked here, and both the reset and its Result come
     * from MYBConfig.resetPin.
     */
    public static Result resetPin(String newPin){
        Result result;
        if(CommonUtil.isEmpty(newPin)){
            result = new Result("1", "PIN码不能为空!!!");
        }else{
            MYBConfig mybConfig = new MYBConfig();
            result = mybConfig.resetPin(newPin);
        }
        return result;
    }

    /**
     * Both PINs must be non-empty; whether the old one matches is left to MYBConfig.changePin,
     * which builds the Result.
     */
    public static Result changePin(String oldPin,String newPin){
        Result result;
        if(CommonUtil.isEmpty(oldPin) || CommonUtil.isEmpty(newPin)){
            result = new Result("1", "旧pin码,新pin码不能为空!!!");
        }else{
            MYBConfig mybConfig = new MYBConfig();
            result = mybConfig.changePin(oldPin,newPin);
        }
        return result;
    }

    /**
     * Runs on the calling thread, unlike the task-based queries below, and returns whatever Result
     * MYBConfig.getCertList builds.
     */
    public static Result getCertList(String projectId,String cardNum){
        Result result;
        if(CommonUtil.isEmpty(projectId)||CommonUtil.isEmpty(cardNum)){
            result = new Result("1", "项目ID,身份证号不能为空!!!");
        }else{
            MYBConfig mybConfig = new MYBConfig();
            result = mybConfig.getCertList(projectId,cardNum);
        }
        return result;
    }

    public static Result getWaitApplyCerts(String projectId,String cardNum,String phoneNum){
        Result result;
        if(CommonUtil.isEmpty(phoneNum)||CommonUtil.isEmpty(projectId)||CommonUtil.isEmpty(cardNum)){
            result = new Result("1", "项目ID,身份证号，手机号不能为空!!!");
        }else{
            // Uses the same CertApplyTask class as applyCert, but through the four-argument
            // constructor with the phone number and "getWaitApplyCerts" as the last argument.
            CertApplyTask certApplyTask = new CertApplyTask(projectId,cardNum,phoneNum,"getWaitApplyCerts");
            // Clearing result before start means that if the task ends without setting it, this
            // method returns null rather than a Result left from an earlier run.
            certApplyTask.result = null;
            certApplyTask.start();
            while (certApplyTask.isAlive());
            result = certApplyTask.result;
        }
        return result;
    }

    public static Result getLoseCerts(String projectId,String cardNum, String phoneNum){
        Result result;
        if(CommonUtil.isEmpty(phoneNum)||CommonUtil.isEmpty(cardNum)||CommonUtil.isEmpty(projectId)){
            result = new Result("1", "手机号,身份证号，项目ID不能为空!!!");
        }else{
            // CertReissueTask.result is static, so it is cleared before the task is even built;
            // getLoseCerts and applyReissueCert both clear and read this same field.
            CertReissueTask.result = null;
            CertReissueTask certReissueTask = new CertReissueTask(projectId,cardNum,phoneNum,"getLoseCerts");
            certReissueTask.start();
            while (certReissueTask.isAlive());
            result = CertReissueTask.result;
        }
        return result;
    }

    /**
     * Needs all seven arguments non-empty, then verifies keyStorePin before any task starts; the
     * PIN itself is not handed to the task. A throwing PIN check returns "1" with the exception's
     * description, and a check that simply returns false returns "1" with an empty message.
     */
    public static Result applyCert(String projectId,String cardNum,String certType,String certSubject,String secretType,String whiteListId,String keyStorePin){
        Result result;
        String resultMsg = "";
        if(CommonUtil.isEmpty(certSubject)||CommonUtil.isEmpty(secretType)||CommonUtil.isEmpty(certType)||CommonUtil.isEmpty(cardNum)||CommonUtil.isEmpty(projectId)||CommonUtil.isEmpty(whiteListId)||CommonUtil.isEmpty(keyStorePin)){
            result = new Result("1", "项目ID,身份证号，证书类型，证书主题，密钥类型，申请ID，PIN码不能为空!!!");
        }else{
            boolean pinResult = false;
            try{
                pinResult = MYBConfig.certSupport.verifyPwd("",keyStorePin);
            }catch(PNXCertException e) {
                resultMsg = e.getErrorDesc();
            }
            if(pinResult){
                // Passes "applyCert" as the last argument of the seven-argument constructor, where
                // getWaitApplyCerts passes "getWaitApplyCerts".
                CertApplyTask certApplyTask = new CertApplyTask(projectId,cardNum,certType,certSubject,secretType,whiteListId,"applyCert");
                certApplyTask.result = null;
                certApplyTask.start();
                while (certApplyTask.isAlive());
                result = certApplyTask.result;
            }else{
                result = new Result("1", resultMsg);
            }
        }
        return result;
    }

    public static Result applyReissueCert(String projectId,String cardNum,String certType,String certSn,String certSubject,String secretType,String keyStorePin){
        Result result;
        String resultMsg = "";
        // An empty certType gets its own message before the other six fields are checked together,
        // so a call with several empty fields including certType reports only the certificate-type
        // error.
        if(CommonUtil.isEmpty(certType)){
            result = new Result("1", "证书类型不能为空");
        }else if(CommonUtil.isEmpty(certSn)||CommonUtil.isEmpty(certType)||CommonUtil.isEmpty(certSubject)||CommonUtil.isEmpty(cardNum)||CommonUtil.isEmpty(projectId)||CommonUtil.isEmpty(keyStorePin)||CommonUtil.isEmpty(secretType)){
            result = new Result("1", "证书序列号,证书类型,证书主题,项目ID,密钥类型,身份证号,PIN码不能为空!!!");
        }else{
            boolean pinResult = false;
            try{
                pinResult = MYBConfig.certSupport.verifyPwd("",keyStorePin);
            }catch(PNXCertException e) {
                resultMsg = e.getErrorDesc();
            }
            if(pinResult){
                CertReissueTask.result = null;
                // Uses the seven-argument constructor with "reissueCert", where getLoseCerts
                // passes the phone number and "getLoseCerts".
                CertReissueTask certReissueTask = new CertReissueTask(projectId,cardNum,certType,certSn,certSubject,secretType,"reissueCert");
                certReissueTask.start();
                while (certReissueTask.isAlive());
                result = CertReissueTask.result;
            }else{
                result = new Result("1", resultMsg);
            }
        }
        return result;
    }

    /**
     * Delegates to the static MYBConfig.getCertInfo with no PIN check and no task thread.
     */
    public static Result getCertInfo(String certSN){
        Result result;
        if(CommonUtil.isEmpty(certSN)){
            result = new Result("1", "证书序列号不能为空");
        }else{
            result = MYBConfig.getCertInfo(certSN);
        }
        return result;
    }

    /**
     * Builds CertUpdateTask with "allowUpdate" and no subject; applyUpdateCert builds the same
     * class with the subject first and "certApply" last.
     */
    public static Result getIsUpdateCert(String projectId,String certSn){
        Result result;
        if(CommonUtil.isEmpty(projectId)||CommonUtil.isEmpty(certSn)){
            result = new Result("1", "项目ID,证书序列号不能为空");
        }else{
            CertUpdateTask certUpdateTask = new CertUpdateTask(projectId,certSn,"allowUpdate");
            certUpdateTask.result = null;
            certUpdateTask.start();
            while (certUpdateTask.isAlive());
            result = certUpdateTask.result;
        }
        return result;
    }

    /**
     * The subject is this method's first parameter and is also passed first to CertUpdateTask,
     * followed by the serial number and the project ID.
     */
    public static Result applyUpdateCert(String certSubject,String certSn,String projectId,String keyStorePin){
        Result result;
        String resultMsg = "";
        if(CommonUtil.isEmpty(certSn)||CommonUtil.isEmpty(certSubject)||CommonUtil.isEmpty(projectId)||CommonUtil.isEmpty(keyStorePin)){
            result = new Result("1", "证书序列号与证书主题,PIN码,项目ID不能为空!!!");
        }else{
            boolean pinResult = false;
            try{
                pinResult = MYBConfig.certSupport.verifyPwd("",keyStorePin);
            }catch(PNXCertException e) {
                resultMsg = e.getErrorDesc();
            }
            if(pinResult){
                // CertUpdateTask.result is static, so this call and getIsUpdateCert share one
                // slot; here it is cleared before the task is constructed.
                CertUpdateTask.result = null;
                CertUpdateTask certUpdateTask = new CertUpdateTask(certSubject,certSn,projectId,"certApply");
                certUpdateTask.start();
                while (certUpdateTask.isAlive());
                result = CertUpdateTask.result;
            }else{
                result = new Result("1", resultMsg);
            }
        }
        return result;
    }

    /**
     * Same task class as changeCert, built without the subject and with "certIsChange".
     */
    public static Result getIsChangeCert(String projectId,String certSN){
        Result result;
        if(CommonUtil.isEmpty(projectId)||CommonUtil.isEmpty(certSN)){
            result = new Result("1", "项目ID,证书序列号不能为空");
        }else{
            CertChangeTask certChangeTask = new CertChangeTask(projectId,certSN,"certIsChange");
            // The result is cleared through the instance after construction and read back the same
            // way once the thread ends.
            certChangeTask.result = null;
            certChangeTask.start();
            while (certChangeTask.isAlive());
            result = certChangeTask.result;
        }
        return result;
    }

    /**
     * Uses the same PIN gate as applyCert; CertChangeTask is built with the subject and
     * "certApply" only after verifyPwd returns true.
     */
    public static Result changeCert(String projectId,String certSn,String certSubject,String keyStorePin){
        Result result;
        String resultMsg = "";
        if(CommonUtil.isEmpty(projectId)||CommonUtil.isEmpty(certSn)||CommonUtil.isEmpty(certSubject)||CommonUtil.isEmpty(keyStorePin)){
            result = new Result("1", "项目ID,证书序列号,证书主题,PIN码不能为空");
        }else{
            boolean pinResult = false;
            try{
                pinResult = MYBConfig.certSupport.verifyPwd("",keyStorePin);
            }catch(PNXCertException e) {
                resultMsg = e.getErrorDesc();
            }
            if(pinResult){
                CertChangeTask certChangeTask = new CertChangeTask(projectId,certSn,certSubject,"certApply");
                certChangeTask.result = null;
                certChangeTask.start();
                while (certChangeTask.isAlive());
                result = certChangeTask.result;
            }else{
                result = new Result("1", resultMsg);
            }
        }
        return result;
    }

    /**
     * Needs no PIN; CertHoldTask.result is static and is cleared before the task is built and
     * started.
     */
    public static Result certIsHold(String projectId,String certSN){
        Result result;
        if(CommonUtil.isEmpty(projectId)||CommonUtil.isEmpty(certSN)){
            result = new Result("1", "证书序列号,项目ID不能为空!!!");
        }else{
            CertHoldTask.result = null;
            CertHoldTask certHoldTask = new CertHoldTask(projectId,certSN,"certIsHold");
            certHoldTask.start();
            while (certHoldTask.isAlive());
            result = CertHoldTask.result;
        }
        return result;
    }

    /**
     * Shares AuthCredentialTask and its static result with createAuthCredential. This call passes
     * clientIP and a null appId, createAuthCredential passes null for clientIP and an appId, and
     * the task receives no PIN.
     */
    public static Result authOnWg(String certSN,String clientIP,String keyStorePin){
        Result result;
        String resultMsg = "";
        if(CommonUtil.isEmpty(certSN)||CommonUtil.isEmpty(clientIP)||CommonUtil.isEmpty(keyStorePin)){
            result = new Result("1", "证书序列号与网关地址,PIN码不能为空!!!");
        }else{
            boolean pinResult = false;
            try{
                pinResult = MYBConfig.certSupport.verifyPwd("",keyStorePin);
            }catch(PNXCertException e) {
                resultMsg = e.getErrorDesc();
            }
            if(pinResult){
                AuthCredentialTask.result = null;
                AuthCredentialTask authTask = new AuthCredentialTask(certSN,clientIP,null);
                authTask.start();
                while (authTask.isAlive());
                result = AuthCredentialTask.result;
            }else{
                result = new Result("1", resultMsg);
            }
        }
        return result;
    }

    /**
     * Mirrors authOnWg: the second constructor argument is null and appId fills the third.
     */
    public static Result createAuthCredential(String certSN,String keyStorePin,String appId){
        Result result;
        String resultMsg = "";
        if(CommonUtil.isEmpty(certSN)||CommonUtil.isEmpty(keyStorePin)||CommonUtil.isEmpty(appId)){
            result = new Result("1", "证书序列号PIN码,应用Id不能为空!!!");
        }else{
            boolean pinResult = false;
            try{
                pinResult = MYBConfig.certSupport.verifyPwd("",keyStorePin);
            }catch(PNXCertException e) {
                resultMsg = e.getErrorDesc();
            }
            if(pinResult){
                AuthCredentialTask.result = null;
                AuthCredentialTask authTask = new AuthCredentialTask(certSN,null,appId);
                authTask.start();
                while (authTask.isAlive());
                result = AuthCredentialTask.result;
            }else{
                result = new Result("1", resultMsg);
            }
        }
        return result;
    }

    /**
     * Unlike the other PIN-gated calls, this one also hands the verified keyStorePin to ScanTask
     * as its third argument.
     */
    public static Result scan(String scanData,String certSN,String keyStorePin){
        Result result;
        String resultMsg = "";
        if(CommonUtil.isEmpty(scanData)||CommonUtil.isEmpty(certSN)||CommonUtil.isEmpty(keyStorePin)){
            result = new Result("1", "扫描内容，证书序列号PIN码不能为空!!!");
        }else{
            boolean pinResult = false;
            try{
                pinResult = MYBConfig.certSupport.verifyPwd("",keyStorePin);
            }catch(PNXCertException e) {
                resultMsg = e.getErrorDesc();
            }
            if(pinResult){
                ScanTask.result = null;
                ScanTask scanTask = new ScanTask(scanData,certSN,keyStorePin);
                scanTask.start();
                while (scanTask.isAlive());
                result = ScanTask.result;
            }else{
                result = new Result("1", resultMsg);
            }
        }
        return result;
    }

    /**
     * After the PIN check, turns content into bytes and has MYBConfig.signP1 sign them with the
     * certificate named by p1CertSn.
     */
    public static Result signP1(String content,String base64Flag,String p1CertSn,String keyStorePin){
        Result result;
        String resultMsg = "";
        byte[] source;
        if(CommonUtil.isEmpty(content)||CommonUtil.isEmpty(base64Flag)||CommonUtil.isEmpty(p1CertSn)||CommonUtil.isEmpty(keyStorePin)){
            result = new Result("1", "证书序列号与签名数据,是否base64编码，PIN码不能为空!!!");
        }else{
            boolean pinResult = false;
            try{
                pinResult = MYBConfig.certSupport.verifyPwd("",keyStorePin);
            }catch(PNXCertException e) {
                resultMsg = e.getErrorDesc();
            }
            if(pinResult){
                MYBConfig mybConfig = new MYBConfig();
                // "0": plain text, otherwise Base64-encoded data
                source = "0".equals(base64Flag) ? content.getBytes() : Base64.decode(content);
                result = mybConfig.signP1(source,p1CertSn);
            }else{
                result = new Result("1", resultMsg);
            }
        }
        return result;
    }

    /**
     * Identical to signDetach except for the mode string handed to MYBConfig.signP7: "ATTACH"
     * here, "DETACH" there.
     */
    public static Result signAttach(String content,String base64Flag,String p7CertSn,String keyStorePin){
        Result result;
        String resultMsg = "";
        byte[] source;
        if(CommonUtil.isEmpty(content)||CommonUtil.isEmpty(base64Flag)||CommonUtil.isEmpty(p7CertSn)||CommonUtil.isEmpty(keyStorePin)){
            result = new Result("1", "证书序列号与签名数据,是否base64编码，PIN码不能为空!!!");
        }else{
            boolean pinResult = false;
            try{
                pinResult = MYBConfig.certSupport.verifyPwd("",keyStorePin);
            }catch(PNXCertException e) {
                resultMsg = e.getErrorDesc();
            }
            if(pinResult){
                MYBConfig mybConfig = new MYBConfig();
                // "0": plain text, otherwise Base64-encoded data
                source = "0".equals(base64Flag) ? content.getBytes() : Base64.decode(content);
                result = mybConfig.signP7(source,p7CertSn,"ATTACH");
            }else{
                result = new Result("1", resultMsg);
            }
        }
        return result;
    }

    /**
     * The matching check in this class, verifySignDetach, takes the original content alongside the
     * signature, while verifySignAttach takes only the signature.
     */
    public static Result signDetach(String content,String base64Flag,String p7CertSn,String keyStorePin){
        Result result;
        String resultMsg = "";
        byte[] source;
        if(CommonUtil.isEmpty(content)||CommonUtil.isEmpty(base64Flag)||CommonUtil.isEmpty(p7CertSn)||CommonUtil.isEmpty(keyStorePin)){
            result = new Result("1", "证书序列号与签名数据,是否base64编码，PIN码不能为空!!!");
        }else{
            boolean pinResult = false;
            try{
                pinResult = MYBConfig.certSupport.verifyPwd("",keyStorePin);
            }catch(PNXCertException e) {
                resultMsg = e.getErrorDesc();
            }
            if(pinResult){
                MYBConfig mybConfig = new MYBConfig();
                // "0": plain text, otherwise Base64-encoded data
                source = "0".equals(base64Flag) ? content.getBytes() : Base64.decode(content);
                result = mybConfig.signP7(source,p7CertSn,"DETACH");
            }else{
                result = new Result("1", resultMsg);
            }
        }
        return result;
    }

    /**
     * Verification needs no PIN; content is converted with getBytes and passed with a null
     * original, so only the signature data is handed over.
     */
    public static Result verifySignAttach(String content){
        Result result;
        if(CommonUtil.isEmpty(content)){
            result = new Result("1", "验签数据不能为空!!!");
        }else{
            MYBConfig mybConfig = new MYBConfig();
            result = mybConfig.getVerifySignResultByP7(content.getBytes(),null);
        }
        return result;
    }

    /**
     * Both the signature and the original text go through getBytes with the default charset, so
     * the original must encode to the same bytes that were signed.
     */
    public static Result verifySignDetach(String content,String originalContent){
        Result result;
        if(CommonUtil.isEmpty(content)||CommonUtil.isEmpty(originalContent)){
            result = new Result("1", "验签数据,签名原文不能为空!!!");
        }else{
            MYBConfig mybConfig = new MYBConfig();
            result = mybConfig.getVerifySignResultByP7(content.getBytes(),originalContent.getBytes());
        }
        return result;
    }

    /**
     * Also needs the signer's certificate, passed as the string p1publicCert to
     * MYBConfig.getVerifySignResultByP1.
     */
    public static Result verifySignP1(String content,String originalContent,String p1publicCert){
        Result result;
        if(CommonUtil.isEmpty(content)||CommonUtil.isEmpty(originalContent)||CommonUtil.isEmpty(p1publicCert)){
            result = new Result("1", "验签数据,签名原文，公钥证书不能为空!!!");
        }else{
            MYBConfig mybConfig = new MYBConfig();
            result = mybConfig.getVerifySignResultByP1(content.getBytes(),originalContent.getBytes(),p1publicCert);
        }
        return result;
    }

    /**
     * The encryption calls take no PIN; only their decrypt counterparts, asyDecrypt and decrypt,
     * verify keyStorePin first.
     */
    public static Result asyEncrpt(String content,String certSN){
        Result result;
        if(CommonUtil.isEmpty(content)||CommonUtil.isEmpty(certSN)){
            result = new Result("1", "加密数据,证书序列号不能为空!!!");
        }else {
            MYBConfig mybConfig = new MYBConfig();
            result = mybConfig.asyEncrpt(content,certSN);
        }
        return result;
    }

    /**
     * Uses the same PIN gate as the signing calls; content and certSN are passed on as strings to
     * MYBConfig.asyDecrypt.
     */
    public static Result asyDecrypt(String content,String certSN,String keyStorePin){
        Result result;
        String resultMsg = "";
        if(CommonUtil.isEmpty(content)||CommonUtil.isEmpty(certSN)||CommonUtil.isEmpty(keyStorePin)){
            result = new Result("1", "密文数据,证书序列号,PIN码不能为空!!!");
        }else{
            boolean pinResult = false;
            try{
                pinResult = MYBConfig.certSupport.verifyPwd("",keyStorePin);
            }catch(PNXCertException e) {
                resultMsg = e.getErrorDesc();
            }
            if(pinResult){
                MYBConfig mybConfig = new MYBConfig();
                result = mybConfig.asyDecrypt(content,certSN);
            }else{
                result = new Result("1", resultMsg);
            }
        }
        return result;
    }

    /**
     * Like asyEncrpt and encryptByPubkey, this passes content and certSN straight to MYBConfig and
     * returns its Result; the three differ only in which MYBConfig method runs.
     */
    public static Result encrpt(String content,String certSN){
        Result result;
        if(CommonUtil.isEmpty(content)||CommonUtil.isEmpty(certSN)){
            result = new Result("1", "加密数据,证书序列号不能为空!!!");
        }else {
            MYBConfig mybConfig = new MYBConfig();
            result = mybConfig.encrpt(content,certSN);
        }
        return result;
    }

    public static Result encryptByPubkey(String content,String certSN){
        Result result;
        if(CommonUtil.isEmpty(content)||CommonUtil.isEmpty(certSN)){
            result = new Result("1", "加密数据,证书序列号不能为空!!!");
        }else {
            MYBConfig mybConfig = new MYBConfig();
            result = mybConfig.encryptByPubkey(content,certSN);
        }
        return result;
    }
    /**
     * Checks keyStorePin first; a false or throwing check returns "1" without calling
     * MYBConfig.decrypt.
     */
    public static Result decrypt(String content,String certSN,String keyStorePin){
        Result result;
        String resultMsg = "";
        if(CommonUtil.isEmpty(content)||CommonUtil.isEmpty(certSN)||CommonUtil.isEmpty(keyStorePin)){
            result = new Result("1", "密文数据,证书序列号,PIN码不能为空!!!");
        }else{
            boolean pinResult = false;
            try{
                pinResult = MYBConfig.certSupport.verifyPwd("",keyStorePin);
            }catch(PNXCertException e) {
                resultMsg = e.getErrorDesc();
            }
            if(pinResult){
                MYBConfig mybConfig = new MYBConfig();
                result = mybConfig.decrypt(content,certSN);
            }else{
                result = new Result("1", resultMsg);
            }
        }
        return result;
    }
}
