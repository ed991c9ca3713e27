/*
 * Routes each certificate call from the web page to one of two vendor implementations, chosen per
 * call from the factoryType field of the JSON argument. Each dispatching method first runs
 * getFactoryType, which resets the shared responseJson and resolves the type. It then hands the
 * same json and callback to the sx or bj object, and on that forwarding path it does not complete
 * the callback itself. The three certificate-list methods skip type resolution and always use the
 * sx object, while scanCode only launches the scan activity.
 */
package com.dranemex.tycert;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.lhc.webviewjsbridge.ResponseHandler;

import java.util.Map;

public class JsInterface {
    private AppCompatActivity context;
    private Class scanActivity;
    /**
     * Rebuilt by every getFactoryType call and serialized back to the page only in the empty-type
     * branch, so it holds the state of the latest dispatch; the three list methods and scanCode
     * never touch it.
     */
    private CertResponseJson responseJson;
    private SxJsInterface sxJsInterface;
    private BjJsInterface bjJsInterface;
    /**
     * Both vendor objects receive the same activity and scan activity class. ToastUtils is bound
     * here so that later showToast calls have a Toast to reuse instead of doing nothing.
     */
    public JsInterface(AppCompatActivity activity, Class mScanActivity) {
        context = activity;
        scanActivity = mScanActivity;
        sxJsInterface = new SxJsInterface(activity,mScanActivity);
        bjJsInterface = new BjJsInterface(activity,mScanActivity);
        ToastUtils.getInstance().init(context);
    }

    @JavascriptInterface
    public void init(String json,ResponseHandler<String> callback){
        // Every dispatching method below has this shape: a json whose factoryType is exactly the
        // bj constant reaches bjJsInterface, and anything else, including an empty argument,
        // reaches sxJsInterface.
        String factoryType = getFactoryType(json);
        if(TextUtils.isEmpty(factoryType)){
            callback.complete(new Gson().toJson(responseJson));
        }else{
            if(factoryType.equals(Config.factory_type_sx)){
                sxJsInterface.init(json, callback);
            }else if(factoryType.equals(Config.factory_type_bj)){
                bjJsInterface.init(json, callback);
            }

        }
    }

    /**
     * 获取参数中的厂家类型
     */
    private String getFactoryType(String json){
        // A fresh object per call keeps a code or message from an earlier call out of this one;
        // only the sx fallback paths set code "0", and the bj path leaves it unset.
        responseJson =new CertResponseJson();
        if (TextUtils.isEmpty(json)) {
            responseJson.setCode("0");
            responseJson.setMessage("成功");
            // A missing type goes to the sx implementation.
            return Config.factory_type_sx;
        }
        // The cast below expects factoryType to be a string; a value of another type would make
        // the cast throw instead of falling back to sx.
        Map maps = GsonUtils.GsonToMaps(json);
        String factoryType = (String) maps.get("factoryType");

        if (TextUtils.isEmpty(factoryType)) {
            responseJson.setCode("0");
            responseJson.setMessage("成功");
            return Config.factory_type_sx;
        }else{
            // Any value other than the two known types gets the same result as a missing one.
            if(!factoryType.equals(Config.factory_type_bj)&&!factoryType.equals(Config.factory_type_sx)){
                responseJson.setCode("0");
                responseJson.setMessage("成功");
                return Config.factory_type_sx;
            }
        }
        // Reached only with exactly the bj or sx constant, so callers can compare with equals
        // without a null check.
        return factoryType;

    }


    /**
     * 获取证书信息
     */
    @JavascriptInterface
    public void getCertInfo(String json, ResponseHandler<String> callback) {
        String factoryType = getFactoryType(json);
        if(TextUtils.isEmpty(factoryType)){
            callback.complete(new Gson().toJson(responseJson));
        }else{
            if(factoryType.equals(Config.factory_type_sx)){
                sxJsInterface.getCertInfo(json, callback);
            }else if(factoryType.equals(Config.factory_type_bj)){
                bjJsInterface.getCertInfo(json, callback);
            }

        }
    }

    /**
     * 证书安装接口
     */
    @JavascriptInterface
    public void installCert(String json, ResponseHandler<String> callback) {
        Log.e("TAG", "installCert: 调用安装接口" );
        String factoryType = getFactoryType(json);
        if(TextUtils.isEmpty(factoryType)){
            callback.complete(new Gson().toJson(responseJson));
        }else{
            if(factoryType.equals(Config.factory_type_sx)){
                sxJsInterface.installCert(json, callback);
            }else if(factoryType.equals(Config.factory_type_bj)){
                bjJsInterface.installCert(json, callback);
            }

        }
    }

    /**
     * 解绑证书接口
     */
    @JavascriptInterface
    public void recoverCert(String json, ResponseHandler<String> callback) {
        // The log text matches installCert's, so only the method-name prefix tells the two apart
        // in the log output.
        Log.e("TAG", "recoverCert: 调用安装接口" );
        String factoryType = getFactoryType(json);
        if(TextUtils.isEmpty(factoryType)){
            callback.complete(new Gson().toJson(responseJson));
        }else{
            if(factoryType.equals(Config.factory_type_sx)){
                sxJsInterface.recoverCert(json, callback);
            }else if(factoryType.equals(Config.factory_type_bj)){
                bjJsInterface.recoverCert(json, callback);
            }

        }
    }

    /**
     * 签名接口
     */
    @JavascriptInterface
    public void certSign(String json, ResponseHandler<String> callback) {
        String factoryType = getFactoryType(json);
        if(TextUtils.isEmpty(factoryType)){
            callback.complete(new Gson().toJson(responseJson));
        }else{
            if(factoryType.equals(Config.factory_type_sx)){
                sxJsInterface.certSign( json,callback);
            }else if(factoryType.equals(Config.factory_type_bj)){
                bjJsInterface.certSign( json,callback);
            }

        }

    }

    /**
     * 加密
     */
    @JavascriptInterface
    public void certEncrypt(String json, ResponseHandler<String> callback) {
        String factoryType = getFactoryType(json);
        if(TextUtils.isEmpty(factoryType)){
            callback.complete(new Gson().toJson(responseJson));
        }else{
            if(factoryType.equals(Config.factory_type_sx)){
                sxJsInterface.certEncrypt(json, callback);
            }else if(factoryType.equals(Config.factory_type_bj)){
                bjJsInterface.certEncrypt(json, callback);
            }

        }

    }

    /**
     * 解密
     */
    @JavascriptInterface
    public void certDecrypt(String json, ResponseHandler<String> callback) {
        String factoryType = getFactoryType(json);
        if(TextUtils.isEmpty(factoryType)){
            callback.complete(new Gson().toJson(responseJson));
        }else{
            if(factoryType.equals(Config.factory_type_sx)){
                sxJsInterface.certDecrypt( json,callback);
            }else if(factoryType.equals(Config.factory_type_bj)){
                bjJsInterface.certDecrypt( json,callback);
            }

        }
    }

    /**
     * 修改证书密码
     */
    @JavascriptInterface
    public void modifyCertPIN(String json, ResponseHandler<String> callback) {
        String factoryType = getFactoryType(json);
        if(TextUtils.isEmpty(factoryType)){
            callback.complete(new Gson().toJson(responseJson));
        }else{
            if(factoryType.equals(Config.factory_type_sx)){
                sxJsInterface.modifyCertPIN( json,callback);
            }else if(factoryType.equals(Config.factory_type_bj)){
                bjJsInterface.modifyCertPIN( json,callback);
            }

        }
    }

    /**
     * 调取扫码功能
     */
    @JavascriptInterface
    public void scanCode(String json, ResponseHandler<String> callback) {
        // The callback is not completed here; the scan result arrives at the hosting activity's
        // onActivityResult with request code 9999, which is how it can be told apart from other
        // results.
        Intent intent = new Intent(context, scanActivity);
        context.startActivityForResult(intent, 9999);
    }

    /**
     * 获取本地证书
     */
    @JavascriptInterface
    public void getLocalCertList(String json, ResponseHandler<String> callback) {
        String factoryType = getFactoryType(json);
        if(TextUtils.isEmpty(factoryType)){
            callback.complete(new Gson().toJson(responseJson));
        }else{
            if(factoryType.equals(Config.factory_type_sx)){
                sxJsInterface.getLocalCertList(json, callback);
            }else if(factoryType.equals(Config.factory_type_bj)){
                bjJsInterface.getLocolCertList(json, callback);
            }

        }
    }

    /**
     * 获取绑定证书
     */
    @JavascriptInterface
    public void getInstallCertList(String json, ResponseHandler<String> callback) {
        // No getFactoryType call: the json goes to the sx implementation whatever its factoryType,
        // and responseJson keeps whatever the previous dispatch left in it.
        sxJsInterface.getInstallCertList(json, callback);

    }

    /**
     * 获取可以解绑的证书
     */
    @JavascriptInterface
    public void getRecoverCertList(String json, ResponseHandler<String> callback) {
        // Same fixed sx routing as getInstallCertList.
        sxJsInterface.getRecoverCertList(json,callback);
    }

    /**
     * 获取所有证书
     */
    @JavascriptInterface
    public void getAllCertList(String json, ResponseHandler<String> callback) {
        // Same fixed sx routing as getInstallCertList.
        sxJsInterface.getAllCertList(json,callback);

    }

    /**
     * 调取扫码功能
     */
    @JavascriptInterface
    public void scan(String json, ResponseHandler<String> callback) {
        // Only the sx implementation supports scanning; a bj request is answered at once with code
        // "-1" and the unsupported message, without reaching bjJsInterface.
        String factoryType = getFactoryType(json);
        if(TextUtils.isEmpty(factoryType)){
            callback.complete(new Gson().toJson(responseJson));
        }else{
            if(factoryType.equals(Config.factory_type_sx)){
                sxJsInterface.scan(json, callback);
            }else if(factoryType.equals(Config.factory_type_bj)){
                callback.complete(new Gson().toJson(new CertResponseJson("-1","暂不支持")));

            }

        }

    }
    /**
     * 调取原文签名功能
     */
    @JavascriptInterface
    public void certSignature(String json, ResponseHandler<String> callback) {
        // This is the mirror of scan: only bj supports it. Because an empty or missing type
        // resolves to sx, a call with json "" gets the "-1" unsupported reply. The page has to
        // send the bj factoryType to reach bjJsInterface.certSignature.
        String factoryType = getFactoryType(json);
        if(TextUtils.isEmpty(factoryType)){
            callback.complete(new Gson().toJson(responseJson));
        }else{
            if(factoryType.equals(Config.factory_type_bj)){
                bjJsInterface.certSignature(json, callback);
            }else if(factoryType.equals(Config.factory_type_sx)){
                callback.complete(new Gson().toJson(new CertResponseJson("-1","暂不支持")));

            }
        }

    }
}
