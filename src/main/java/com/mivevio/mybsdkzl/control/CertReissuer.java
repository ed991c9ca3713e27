/*
 * Reissues a mobile certificate through a CA service, and lists the certificates that can be
 * reissued. getLoseCertList posts the configured serials, device number and user identity, then
 * turns the JSON reply into CertInfo objects. reissueCert runs a fixed chain. requestCsr fills the
 * csr field. requestMobileReissue sends csr with the old serial and stores the returned serial,
 * certificates and wrapped keys in fields. Those fields are imported through
 * MYBConfig.certSupport, and applyCertCallback confirms the new serial before the record is saved
 * locally. Each step reports failure through the shared errorMsg field, and both Result-returning
 * methods use code "0" for success and "1" for failure.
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 证书补发业务控制
 *
 *
 */
public class CertReissuer {

    /**
     * Endpoint fields start as bare names, and initUrls then prefixes each one with
     * MYBConfig.caPath, so caPath needs its value before a CertReissuer is built.
     */
    public CertReissuer() {
        this.importSuccess = false;
        this.logTag = "ApplyReissueCert";
        this.loseCertListUrl = "getLoseCertList";
        this.reissueMobileCertUrl = "reissueMobileCert";
        this.callbackUrl = "getCertCallBack";
        initUrls();
    }

    /**
     *
     * 查询待补发/注销证书信息
     * @param projectId oem在ca注册的项目ID
     * @param idNumber 证件号
     * @param mobilePhone 手机号
     * @return 返回查询结果和证书列表
     */
    public Result getLoseCertList(String projectId, String idNumber, String mobilePhone) {
        String responseStr;
        Result result;
        List<CertInfo> certList = new ArrayList<CertInfo>();

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("certSns", MYBConfig.certSnString);
            params.put("phoneNum", mobilePhone);
            params.put("cardNum", idNumber);
            params.put("projectId", projectId);
            params.put("deviceNum", MYBConfig.deviceNum);

            HttpUtil httpUtil = new HttpUtil();
            responseStr = httpUtil.post(this.loseCertListUrl, params);
            // A null or empty body becomes failure code "1" before any JSON parsing.
            if (responseStr == null || ("").equals(responseStr)) {
                return new Result("1", "获取补发证书异常");
            }
            JSONObject jb = new JSONObject(responseStr);
            if (jb.getString("flag").equals("0")) {
                // certInfoList is read as text and parsed again as a JSON array. An element that
                // is not an object fails the cast and falls to the generic catch below.
                JSONArray jsonArrayList = new JSONArray(jb.getString("certInfoList"));
                if (jsonArrayList.length() > 0) {
                    for (int i = 0; i < jsonArrayList.length(); i++) {
                        JSONObject object = (JSONObject) jsonArrayList.get(i);
                        CertInfo cert = new CertInfo();
                        cert.setCertSubject(object.getString("certSubject"));
                        cert.setCertSN(object.getString("certSn"));
                        cert.setSecretType(object.getString("secretType"));
                        cert.setCertType(object.getString("certType"));
                        // notBefore and notAfter arrive as yyyyMMddHHmmss digits and are rewritten
                        // as yyyy-MM-dd HH:mm:ss, which only inserts separators. Text that does
                        // not parse throws ParseException, which the last catch handles.
                        String beginTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                .format(new SimpleDateFormat("yyyyMMddHHmmss").parse(object.getString("notBefore")));

                        String endTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                                .format(new SimpleDateFormat("yyyyMMddHHmmss").parse(object.getString("notAfter")));

                        cert.setNotAfter(endTime);
                        cert.setNotBefore(beginTime);
                        cert.setTime(beginTime, endTime);

                        certList.add(cert);
                    }
                    // A non-empty array gives code "0" with "true" and the list. An empty array
                    // gives code "0" with "false" and no list, so the code alone does not tell
                    // whether anything was found.
                    result = new Result("0", "true", certList, "");
                } else {
                    result = new Result("0", "false");
                }

            } else {
                // Any flag other than "0" returns code "1" with the server's message.
                result = new Result("1", jb.getString("message"));

            }

        } catch (HttpException e) {
            // Transport, I/O and JSON errors get a "getLoseCerts" prefix plus a shared message.
            // Anything else, such as a ParseException from the dates, returns only the exception
            // message.
            this.errorMsg = "getLoseCerts" + ErrorMessages.httpErrorMessage + e.getMessage();
            result = new Result("1", this.errorMsg);
        } catch (IOException e) {
            this.errorMsg = "getLoseCerts" + ErrorMessages.ioErrorMessage + e.getMessage();
            result = new Result("1", this.errorMsg);
        } catch (JSONException e) {
            this.errorMsg = "getLoseCerts"+ErrorMessages.jsonErrorMessage + e.getMessage();
            result = new Result("1", this.errorMsg);
        }catch (Exception e) {
            result = new Result("1", "" + e.getMessage() );
        }

        return result;
    }


    /**
     *
     *补发证书
     * @return 返回补发结果和证书列表
     */
    public Result reissueCert(String projectId, String oldCertSn, String certSubject,String userName, String certType, String secretType){
        List<CertInfo> certList = new ArrayList<CertInfo>();
        // requestMobileReissue and applyCertCallback read oldCertSn from this field later.
        // errorMsg is cleared so that the final check sees only this call's errors.
        this.oldCertSn = oldCertSn;
        this.errorMsg = "";

        try{

            int  keyLength = 0;
            String  keyAlg = "";
            // Example: "RSA--2048" gives keyAlg "RSA" and keyLength 2048. A type without "RSA"
            // leaves length 0 and an empty algorithm. If the text left after removing "RSA--" is
            // not a number, parseInt throws NumberFormatException, which this method does not
            // catch.
            if (secretType.indexOf("RSA") != -1) {
                keyLength = Integer.parseInt(secretType.replace("RSA--", ""));
                keyAlg = "RSA";
            }
            // requestCsr does not throw. It signals failure by leaving csr null, and the check
            // below reports that as certRequestFailed.
            this.requestCsr(certSubject, MYBConfig.certPwd, keyLength, keyAlg);

            if(this.csr == null || ("").equals( this.csr)){
                this.errorMsg = ErrorMessages.certRequestFailed;
                return new Result("1" , errorMsg );
            }

            // On failure, requestMobileReissue has already set errorMsg. On success, it has filled
            // newCertSn and the certificate and key fields that the import reads.
            if(!this.requestMobileReissue(projectId,certSubject)){
                return new Result("1" , this.errorMsg );
            }


            //导入证书
            this.importSuccess = MYBConfig.certSupport.importCertWithP7b(MYBConfig.certPwd, keyAlg, this.signCert, this.encCert,
                    this.encPrivateKey, this.sessionKeyAlg,this.encSessionKey);
            // A false return from importCertWithP7b is reported as certImportFailed.
            if(!this.importSuccess){
                this.errorMsg = ErrorMessages.certImportFailed;
                return new Result("1" , this.errorMsg );
            }

            //申请回调
            if(!this.applyCertCallback(this.newCertSn,projectId)){
                // The server did not confirm the new serial, so the certificate that was just
                // imported is deleted locally.
                MYBConfig.deleteCert(this.newCertSn);
                return new Result("1" , this.errorMsg );
            }
            //保存证书信息到DB
            MYBConfig.addDBCertInfo(projectId, this.newCertSn,userName, certSubject, certType);

            //返回证书信息
            certList = MYBConfig.getCertInfo(this.newCertSn).getCertInfoList();

        }catch (PNXCertException e) {
            // A PNXCertException from any call in the try block sets errorMsg to its description,
            // which the check below returns as code "1".
            this.errorMsg = e.getErrorDesc();
            Log.i( this.logTag, this.errorMsg);
        }
        if(this.errorMsg != null && !("").equals(this.errorMsg)){
            return new Result("1" , this.errorMsg );
        }

        return new Result("0" , "证书补发成功",certList, certSubject);
    }


    /**
     * Prefixes each endpoint name with MYBConfig.caPath. The constructor already calls this, so
     * each further call prepends caPath again.
     */
    public void initUrls(){
        this.loseCertListUrl = MYBConfig.caPath + this.loseCertListUrl;
        this.reissueMobileCertUrl = MYBConfig.caPath + this.reissueMobileCertUrl;
        this.callbackUrl = MYBConfig.caPath + this.callbackUrl;
    }

    /**
     *
     * 重新生成CSR
     */
    public void requestCsr(String certSubject, String certPwd, int keyLength, String keyAlg){
        try {
            this.csr = MYBConfig.certSupport.requestP10WitchCredential(certSubject, certPwd, keyLength, keyAlg);
        } catch (PNXCertException e) {
            // Only an empty log line is written. Callers detect failure solely by csr being null.
            Log.i(this.logTag, "");
            this.csr = null;
        }
    }

    /**
     *
     * 请求证书补发
     */

    public boolean requestMobileReissue(String projectId,String certSubject){
        String responseStr;
        try {
            Map<String, String> params = new HashMap<String, String>();

            // Sends the old serial stored by reissueCert and the csr from requestCsr, so both must
            // be set before this call.
            params.put("certSn", this.oldCertSn);
            params.put("deviceNum", MYBConfig.deviceNum);
            params.put("p10", this.csr);
            params.put("certSubject", certSubject);
            params.put("projectId", projectId);
            HttpUtil httpUtil = new HttpUtil();
            responseStr = httpUtil.post(this.reissueMobileCertUrl, params);

            if(responseStr==null||("").equals(responseStr)){
                this.errorMsg = ErrorMessages.p7bFetchFailed;
                Log.i(this.logTag, this.errorMsg);
                return false;
            }
            JSONObject reponseJB = new JSONObject(responseStr);
            // On flag "0" all six reply fields are read with getString. A missing field throws
            // JSONException, and the method returns false.
            if(reponseJB.getString("flag").equals("0")){
                this.newCertSn = reponseJB.getString("certSn");
                this.signCert = reponseJB.getString("p7b");
                this.encCert = reponseJB.getString("doubleP7b");
                this.encSessionKey = reponseJB.getString("doubleEncryptedSessionKey");
                this.encPrivateKey = reponseJB.getString("doubleEncryptedPrivateKey");
                this.sessionKeyAlg = reponseJB.getString("sessionKeyAlg");
            }else{
                this.errorMsg = reponseJB.getString("message");
                Log.i(this.logTag, this.errorMsg);

                return false;
            }
        } catch (HttpException e1) {
            // Transport errors embed the exception's toString, while the JSON case uses only its
            // message.
            this.errorMsg = this.logTag + "getCert" + ErrorMessages.httpErrorMessage + e1;
            return false;
        } catch (IOException e1) {
            this.errorMsg = this.logTag + "getCert" + ErrorMessages.ioErrorMessage + e1 ;
            return false;
        } catch (JSONException e) {
            this.errorMsg = this.logTag + "getCert"+ ErrorMessages.jsonErrorMessage + e.getMessage();
            return false;
        }

        return true;
    }

    /**
     *
     * 证书申请回调
     */
    public boolean applyCertCallback(String newCertSn,String projectId){

        try {
            Map<String, String> params = new HashMap<String, String>();
            // The new serial comes from the parameter, but the old one comes from the field set by
            // reissueCert.
            params.put("certSn", newCertSn);

            params.put("oldCertSn", this.oldCertSn);
            params.put("applyType", MYBConfig.OPTTYPE_OTHER_REISSUE);
            params.put("projectId", projectId);

            HttpUtil httpUtil = new HttpUtil();
            String result = httpUtil.post(this.callbackUrl, params);
            if (result == null || ("").equals(result)) {
                this.errorMsg =  ErrorMessages.certApplyCallbackFailed;
                Log.i(this.logTag, this.errorMsg);
                return false;
            }
            JSONObject reponseJB = new JSONObject(result);
            // Only flag "0" confirms the new certificate. Any other flag stores the server
            // message, and the false result makes reissueCert delete the imported certificate.
            if (reponseJB.getString("flag").equals("0")) {
                Log.i(this.logTag, "证书申请回调成功");
                return true;
            } else {
                this.errorMsg = reponseJB.getString("message");
                Log.i(this.logTag, this.errorMsg);
                return false;
            }
        } catch (HttpException e) {
            this.errorMsg = this.logTag + "checkCert" + ErrorMessages.httpErrorMessage + e.getMessage();
            return false;
        } catch (IOException e) {
            this.errorMsg =  this.logTag + "checkCert" + ErrorMessages.ioErrorMessage + e.getMessage();
            return false;
        } catch (JSONException e) {
            this.errorMsg =  this.logTag + "checkCert"+ ErrorMessages.jsonErrorMessage + e.getMessage();
            Log.e(this.logTag, this.errorMsg,e);
            return false;
        }
    }

    private String logTag;
    private String loseCertListUrl;
    /**
     * Serials of the certificate being replaced and of the newly issued one, shared between the
     * reissue steps. Each call overwrites them, so concurrent reissues on one instance would mix
     * their values.
     */
    String oldCertSn;
    String newCertSn;
    private String reissueMobileCertUrl;

    private String callbackUrl;
    private String errorMsg;
    boolean importSuccess;

    /**
     * Material from requestMobileReissue (signing and encryption certificates, wrapped session
     * key, wrapped private key and session key algorithm) that reissueCert passes to
     * importCertWithP7b.
     */
    String signCert;
    String encCert;
    String encSessionKey;
    String encPrivateKey;
    String sessionKeyAlg;
    /**
     * P10 request text from requestCsr, or null when generation failed.
     */
    String csr;

}
