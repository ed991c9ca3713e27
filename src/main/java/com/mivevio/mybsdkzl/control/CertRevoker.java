/*
 * Revokes one certificate through the CA's cancel endpoint. Only after the server confirms does it
 * remove the certificate from local storage and the database and refresh the certificate list. Any
 * failure returns code "1" with a message and leaves local data as it was.
 */
package com.mivevio.mybsdkzl.control;

import android.util.Log;

import com.mivevio.mybsdkzl.config.MYBConfig;
import com.mivevio.mybsdkzl.util.ErrorMessages;
import com.mivevio.mybsdkzl.util.HttpUtil;
import com.mivevio.mybsdkzl.vo.Result;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 证书注销业务控制类
 *
 */
public class CertRevoker {
    public CertRevoker(){
        this.logTag = "ApplyRevokeCert";
        this.cancelMobileCertUrl = "cancelMobileCert";
        initUrls();
    }

    /**
     *
     * @param certSn 证书序列号
     * @param cancelReason 证书注销原因
     * @param cancelDes 注销描述
     * @param projectId oem在ca注册的项目ID
     * @return 返回注销证书结果和错误信息
     */
    public Result revokeCert(String certSn  , String cancelReason , String cancelDes , String projectId){
        String  result;
        // Cleared so that the final check reflects only this call.
        this.errorMsg = "";

        try {
            Map<String, String> params = new HashMap<String, String>();
            params.put("certSn",certSn);
            params.put("cancelReason",cancelReason);
            params.put("cancelDes",cancelDes);
            params.put("projectId",projectId);

            HttpUtil httpUtil = new HttpUtil();
            result = httpUtil.post(this.cancelMobileCertUrl , params ) ;
            if (result==null||("").equals(result)) {
                this.errorMsg = ErrorMessages.certRevokeFailed ;
                Log.i(this.logTag , this.errorMsg );
                return new Result("1" , errorMsg );
            }
            JSONObject jb = new JSONObject(result);
            // Any flag other than "0" returns the server message before anything local is deleted.
            if(jb.getString("flag").equals("0")){
                Log.i(this.logTag,"证书注销成功");

            }else{
                this.errorMsg = jb.getString("message");
                Log.i(this.logTag, ""+this.errorMsg);
                return new Result("1" , errorMsg );
            }
            //删除证书
            MYBConfig.deleteCert(certSn);

            // The stored certificate has just been deleted. The database record goes next, and
            // refreshCert then reloads the list.
            MYBConfig.deleteDBCertInfo(certSn);
            MYBConfig.refreshCert();//刷新证书列表

        } catch (HttpException e1) {
            // Transport and JSON errors are logged with the stack trace. They then reach the
            // errorMsg check below, which returns code "1".
            this.errorMsg = this.logTag+"revokeReq"+ErrorMessages.httpErrorMessage + e1.getMessage();
            Log.e(this.logTag, this.errorMsg ,e1);
        } catch (IOException e1) {
            this.errorMsg = this.logTag+"revokeReq"+ ErrorMessages.ioErrorMessage +e1.getMessage();
            Log.e(this.logTag, this.errorMsg ,e1);
        } catch (JSONException e) {
            this.errorMsg = this.logTag+"revokeReq"+ ErrorMessages.jsonErrorMessage + e.getMessage();
            Log.e(this.logTag, this.errorMsg ,e);
        }

        if(this.errorMsg != null && !("").equals(this.errorMsg)){
            return new Result("1" , errorMsg );
        }
        return new Result("0" , "证书注销成功");
    }

    /**
     * Prefixes caPath once. The constructor calls this, so each extra call prepends caPath again.
     */
    public void initUrls(){
        this.cancelMobileCertUrl = MYBConfig.caPath + this.cancelMobileCertUrl;
    }

    private String logTag;

    private String cancelMobileCertUrl;


    private String errorMsg;
}
