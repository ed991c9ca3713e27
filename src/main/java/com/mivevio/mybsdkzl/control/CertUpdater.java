/*
 * Replaces an existing certificate with a newly issued one through the CA service. queryCertAlg
 * fetches the key type into secretType, which updateCert turns into an algorithm and key length
 * for requestCsr. requestMobileChange posts the P10 request with the old serial and keeps the
 * returned certificates and wrapped keys in fields for the import. applyCertCallback confirms the
 * new serial and, on success, deletes the old certificate locally; updateCert then updates the
 * database record. checkCertChange is a separate query that returns the server's answer directly,
 * and failures travel through the shared errorMsg field.
 */
package com.mivevio.mybsdkzl.control;

import android.util.Log;

import cn.com.talvevo.mctk.cert.exception.PNXCertException;

import com.mivevio.mybsdkzl.config.MYBConfig;
import com.mivevio.mybsdkzl.data.CertInfo;
import com.mivevio.mybsdkzl.util.ErrorMessages;
import com.mivevio.mybsdkzl.util.HttpUtil;
import com.mivevio.mybsdkzl.vo.Result;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 证书更新申请类
 *
 */
public class CertUpdater {
    /**
     * Endpoint names here are completed by initUrls with MYBConfig.caPath. importSuccess records
     * the outcome of the last import.
     */
    String certAlgUrl;
    String callbackUrl;
    boolean importSuccess;
    public CertUpdater(){
        this.importSuccess = false;
        this.logTag = "ApplyUpdateCert" ;
        this.certChangeUrl = "getCertIsChange";
        this.changeMobileCertUrl = "changeMobileCert";
        this.certAlgUrl = "getCertAlg";
        this.callbackUrl = "getCertCallBack";
        initUrls();
    }

    //获取当前用户的证书相关的密钥位数信息
    public Result queryCertAlg(String projectId){
        String  result;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("projectId",projectId);

            HttpUtil httpUtil = new HttpUtil();
            result = httpUtil.post(this.certAlgUrl , params ) ;
            if (result==null||("").equals(result)) {
                return new Result("1",ErrorMessages.keyTypeFetchFailed);
            }
            JSONObject jb = new JSONObject(result);
            // On flag "0" the key type is kept in secretType for updateCert and also returned as
            // the result value. An empty type counts as failure.
            if(jb.getString("flag").equals("0")){
                this.secretType = jb.getString("secretType");
                if(this.secretType == null || "".equals(this.secretType)){
                    return new Result("1",ErrorMessages.keyTypeFetchFailed);
                }
                Log.i(this.logTag,"");

            }else{
                // Other flags return code "1" with the server message.
                Log.i(this.logTag,jb.getString("message"));
                return new Result("1",jb.getString("message") );
            }
        } catch (HttpException e1) {
            this.errorMsg = this.logTag + "getCertAlg" + ErrorMessages.httpErrorMessage + e1.getMessage();
            return new Result("1",this.errorMsg );
        } catch (IOException e1) {
            this.errorMsg = this.logTag +"getCertAlg "+ErrorMessages.ioErrorMessage+e1.getMessage();
            return new Result("1",this.errorMsg );
        } catch (JSONException e) {
            this.errorMsg = this.logTag + "getCertAlg"+ErrorMessages.jsonErrorMessage+e.getMessage();
            Log.e(this.logTag,this.errorMsg,e);
            return new Result("1",this.errorMsg );
        }
        return new Result("0",this.secretType );
    }
    //检查证书是否可以变更
    public Result checkCertChange(String certSn,String projectId){
        try {
            String result;
            Map<String, String> params = new HashMap<String, String>();
            params.put("certSn",certSn);
            params.put("projectId",projectId);

            HttpUtil httpUtil = new HttpUtil();
            result = httpUtil.post(this.certChangeUrl , params ) ;
            if (result==null||("").equals(result)) {
                return new Result("1","判断是否变更返回信息为空");
            }
            JSONObject jb = new JSONObject(result);
            // The server's flag becomes the result code unchanged, so it is not limited to "0" and
            // "1". optString gives an empty subject when the reply has none, while a missing flag
            // or message throws JSONException.
            return new Result(jb.getString("flag"),jb.getString("message"),null,jb.optString("certSubject"));
        } catch (HttpException e) {
            // Unlike the other methods, these messages carry no logTag or step prefix.
            this.errorMsg = ErrorMessages.httpErrorMessage+e.getMessage();
            return new Result("1",this.errorMsg );
        } catch (IOException e) {
            this.errorMsg = ErrorMessages.ioErrorMessage+e.getMessage();
            return new Result("1",this.errorMsg );
        } catch (JSONException e) {
            this.errorMsg = ErrorMessages.jsonErrorMessage+e.getMessage();
            return new Result("1",this.errorMsg );
        }
    }


    /**
     * 证书更新
     * @param projectId oem在ca注册的项目ID
     * @param certSn 原证书sn号
     * @param certSubject 证书主体
     * @return 返回更新结果和信息
     */
    public Result updateCert(String projectId,String certSn,String certSubject) {
        List<CertInfo> certList = new ArrayList<CertInfo>();
        // requestMobileChange and applyCertCallback read the subject and old serial from these
        // fields. errorMsg is cleared so that the final check sees only this call's errors.
        this.certSubject = certSubject;
        this.oldCertSn = certSn;
        this.errorMsg = "";

        try {
            //查询算法结果
            Result result = this.queryCertAlg(projectId);
            // A failed key-type query stops the update before any key generation and passes its
            // message through.
            if (("1").equals(result.getResultCode())) {
                return new Result("1", result.getResultValue());
            }
            //获取密钥长度
            int  keyLength = 0;
            String  keyAlg = "";
            // Example: "RSA--2048" gives RSA with length 2048. A type without "RSA" leaves length
            // 0 and an empty algorithm. A remainder that is not a number throws
            // NumberFormatException, which is not caught here.
            if (this.secretType.indexOf("RSA") != -1) {
                keyAlg = "RSA";
                keyLength = Integer.parseInt(this.secretType.replace("RSA--", ""));
            }
            //获取csr
            this.requestCsr(this.certSubject, MYBConfig.certPwd, keyLength,keyAlg);

            // requestCsr keeps its error to itself and leaves csr null, which is reported here as
            // certRequestFailed.
            if(this.csr == null || ("").equals(this.csr)){
                this.errorMsg = ErrorMessages.certRequestFailed;
                return new Result("1" , errorMsg );
            }
            // On success, newCertSn and the certificate and key fields are filled for the import
            // below. On failure, errorMsg is already set.
            if(!this.requestMobileChange(projectId)){
                return new Result("1" , this.errorMsg );
            }


            //导入证书
            this.importSuccess = MYBConfig.certSupport.importCertWithP7b(MYBConfig.certPwd, keyAlg, this.signCert, this.encCert,
                    this.encPrivateKey, this.sessionKeyAlg,this.encSessionKey);
            // A false return from the import becomes certImportFailed.
            if(!this.importSuccess){
                this.errorMsg = ErrorMessages.certImportFailed;
                return new Result("1" , this.errorMsg );
            }

            //申请回调
            if(!this.applyCertCallback(this.newCertSn,projectId)){
                // The server rejected the new serial, so the imported certificate is removed. The
                // old one is deleted only in a successful callback, so it stays in place.
                MYBConfig.deleteCert(this.newCertSn);
                return new Result("1" , this.errorMsg );
            }

            //保存证书信息到DB
            MYBConfig.updateDBCertInfo(this.newCertSn, this.oldCertSn, this.certSubject);

            //返回证书信息
            certList = MYBConfig.getCertInfo(this.newCertSn).getCertInfoList();
        } catch (PNXCertException e) {
            // The description is logged and stored in errorMsg, so the check below returns code
            // "1".
            Log.i(this.logTag, e.getErrorDesc());

            this.errorMsg = this.errorMsg + e.getErrorDesc();
        }
        if(this.errorMsg != null && !("").equals(this.errorMsg)){
                return new Result("1" , this.errorMsg );
            }


        // Success returns the certificates found for the new serial and the subject used for the
        // request.
        return new Result("0" , "证书更新成功",certList, this.certSubject);
    }

    /**
     * Prefixes caPath onto each endpoint. The constructor calls this, so further calls prepend it
     * again.
     */
    public void initUrls(){
        this.certChangeUrl  =  MYBConfig.caPath + this.certChangeUrl ;
        this.changeMobileCertUrl = MYBConfig.caPath + this.changeMobileCertUrl ;
        this.certAlgUrl = MYBConfig.caPath + this.certAlgUrl ;
        this.callbackUrl = MYBConfig.caPath + this.callbackUrl;
    }


    public void requestCsr(String certSubject, String certPwd, int keyLength, String keyAlg){
        try {
            this.csr = MYBConfig.certSupport.requestP10WitchCredential(certSubject, certPwd, keyLength, keyAlg) ;
        } catch (PNXCertException e) {
            // Failure is reduced to csr being null, and the exception is not passed on.
            Log.i(this.logTag ,"");
            this.csr = null;
        }
    }

    public boolean requestMobileChange(String projectId){
        String responseStr;
        try {
            Map<String, String> params = new HashMap<String, String>();
            // The old serial and subject come from fields set by updateCert, and p10 comes from
            // requestCsr, so those must run first.
            params.put("certSn",this.oldCertSn);
            params.put("certSubject",this.certSubject);
            params.put("p10",this.csr);
            params.put("deviceNum",MYBConfig.deviceNum);
            params.put("projectId",projectId);

            HttpUtil httpUtil = new HttpUtil();
            responseStr = httpUtil.post(this.changeMobileCertUrl , params ) ;
            if (responseStr==null||("").equals(responseStr)) {
                this.errorMsg = ErrorMessages.p7bFetchFailed;
                Log.i(this.logTag,  this.errorMsg);
                return false;
            }
            JSONObject reponseJB = new JSONObject(responseStr);
            // All six reply fields are read with getString, so a missing one raises JSONException
            // and the method returns false.
            if(reponseJB.getString("flag").equals("0")){
                this.newCertSn = reponseJB.getString("certSn");
                this.signCert = reponseJB.getString("p7b");
                this.encCert = reponseJB.getString("doubleP7b");
                this.encSessionKey = reponseJB.getString("doubleEncryptedSessionKey");
                this.encPrivateKey = reponseJB.getString("doubleEncryptedPrivateKey");
                this.sessionKeyAlg = reponseJB.getString("sessionKeyAlg");
            }else{
                this.errorMsg = reponseJB.getString("message");
                Log.i(this.logTag,this.errorMsg);
                return false;
            }
        } catch (HttpException e1) {
            this.errorMsg = this.logTag + "getCert" + ErrorMessages.httpErrorMessage + e1;
            return false;
        } catch (IOException e1) {
            this.errorMsg = this.logTag + "getCert" + ErrorMessages.ioErrorMessage + e1;
            return false;
        } catch (JSONException e) {
            this.errorMsg = this.logTag + "getCert" + ErrorMessages.jsonErrorMessage + e.getMessage();
            return false;
        }

        return true;
    }

    public boolean applyCertCallback(String newCertSn,String projectId){
        String result;
        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("certSn",newCertSn);
            params.put("oldCertSn",this.oldCertSn);
            // Unlike the reissue callback, applyType is OPTTYPE_ALTER and the subject is sent as
            // well.
            params.put("applyType",MYBConfig.OPTTYPE_ALTER);
            params.put("projectId",projectId);
            params.put("certSubject",this.certSubject);

            HttpUtil httpUtil = new HttpUtil();
            result = httpUtil.post(this.callbackUrl , params ) ;
            if (result==null||("").equals(result)) {
                this.errorMsg = ErrorMessages.certApplyCallbackFailed;
                Log.i(this.logTag,  this.errorMsg);
                return false;
            }
            JSONObject reponseJB = new JSONObject(result);
            if(reponseJB.getString("flag").equals("0")){
                // The old certificate is deleted locally only after the server confirms the new
                // serial, so a failed callback leaves it in storage.
                MYBConfig.deleteCert(this.oldCertSn);
                Log.i(this.logTag, "证书申请回调成功");
                return true;
            }else{
                this.errorMsg = reponseJB.getString("message");
                Log.i(this.logTag , this.errorMsg);
                return false;
            }
        } catch (HttpException e) {
            this.errorMsg = this.logTag + "checkCert" + ErrorMessages.httpErrorMessage + e.getMessage();
            return false;
        } catch (IOException e) {
            this.errorMsg = this.logTag + "checkCert" + ErrorMessages.ioErrorMessage + e.getMessage();
            return false;
        } catch (JSONException e) {
            this.errorMsg = this.logTag + "checkCert"+ ErrorMessages.jsonErrorMessage +e.getMessage();
            Log.e(this.logTag, this.errorMsg,e);
            return false;
        }
    }

    private String logTag;
    String certSubject;
    /**
     * Key type from queryCertAlg, such as "RSA--2048", which updateCert parses into algorithm and
     * length.
     */
    String secretType;
    String certChangeUrl;
    String oldCertSn;
    String changeMobileCertUrl;

    String newCertSn;
    /**
     * P10 request text from requestCsr, or null after a failed generation.
     */
    String csr;
    private String errorMsg;

    /**
     * Certificates and wrapped keys from requestMobileChange, which updateCert passes to
     * importCertWithP7b.
     */
    String signCert;
    String encCert;
    String encSessionKey;
    String encPrivateKey;
    String sessionKeyAlg;

}
