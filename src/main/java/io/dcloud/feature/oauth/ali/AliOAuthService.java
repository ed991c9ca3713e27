/*
 * Starts an Alipay account-authorization flow for a script caller and returns the auth code.
 * authAliLogin stores the callback and runs an OpenAuthTask. The task's result callback copies the
 * returned Bundle into a Message whose what is SDK_AUTH_FLAG and posts it to mHandler. mHandler
 * reads result_code and auth_code and invokes the stored callback with the code on SUCCESS, or
 * with null otherwise. bundleToString only formats the Bundle for logging and masks the auth code.
 */
package io.dcloud.feature.oauth.ali;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONObject;
import com.alipay.sdk.app.OpenAuthTask;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

import java.util.HashMap;
import java.util.Map;

public class AliOAuthService extends UniDestroyableModule{
    private static final int SDK_AUTH_FLAG = 2;
    /**
     * Holds the callback from the latest authAliLogin call. A second call before the first result
     * arrives replaces it, so the earlier result is delivered to the newer callback.
     */
    private UniJSCallback jsCallbackTmp;

    @UniJSMethod(uiThread = true)
    public void authAliLogin(JSONObject options, UniJSCallback cb) {
        UniLogUtils.w("进入支付宝三方登录");
        if (this.mWXSDKInstance.getContext() instanceof Activity){
            UniLogUtils.w("支付宝三方登录authInfo:"+options.toString());
            UniLogUtils.w("支付宝三方登录authInfo:"+options.getString("authInfo"));
            Context mContext =this.mWXSDKInstance.getContext();
            jsCallbackTmp =cb;
            //拉起登录授权页面
            String url = "https://authweb.alipay.com/auth?auth_type=PURE_OAUTH_SDK&app_id=YOUR_ALIPAY_APP_ID&scope=auth_user&state=" + "init";
            Map<String, String> bizParams = new HashMap<>();
            bizParams.put("url", url);
            new OpenAuthTask((Activity)mContext).execute(
                    "__bianminfuwu__",
                    OpenAuthTask.BizType.AccountAuth,
                    bizParams,
                    new OpenAuthTask.Callback(){
                        @Override
                        public void onResult(int code, String msg, Bundle bundle) {
                            UniLogUtils.w("支付宝三方登录onResult:"+code);
                            UniLogUtils.w("支付宝三方登录onResult:"+msg);
                            UniLogUtils.w("支付宝三方登录onResult:"+bundleToString(bundle));
                            // The result is not handled here but posted to mHandler, so the stored
                            // callback is invoked from the handler; the Bundle travels as the
                            // message data.
                            Message message = new Message();
                            message.what = SDK_AUTH_FLAG;
                            message.setData(bundle);
                            mHandler.sendMessage(message);
                        }
                    },
                    true
            );

        }
    }

    /**
     * Acts only on SDK_AUTH_FLAG messages and ignores any other what value.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SDK_AUTH_FLAG:
                {
                    Bundle bundle = msg.getData();
                    String result_code = bundle.getString("result_code");
                    String auth_code = bundle.getString("auth_code");
                    UniLogUtils.w("支付宝三方登录result_code:"+result_code);
                    UniLogUtils.w("支付宝三方登录auth_code:"+(auth_code == null ? null : "***"));
                    // TextUtils.equals treats a missing result_code as unequal, so that case takes
                    // the failure branch and the callback receives null.
                    if (TextUtils.equals(result_code, "SUCCESS")) {
                        UniLogUtils.w("授权成功");
                        jsCallbackTmp.invoke(auth_code);
                    } else {
                        UniLogUtils.w("授权失败");
                        jsCallbackTmp.invoke(null);
                    }
                    break;
                }
                default:
                    break;
            }
        };
    };


    /**
     * Returns the text "null" for a null Bundle, otherwise one key=>value line per entry; for
     * example, keys result_code and auth_code give "result_code=>SUCCESS" and "auth_code=>***".
     */
    private static String bundleToString(Bundle bundle) {
        if (bundle == null) {
            return "null";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : bundle.keySet()) {
            // 授权码不写入日志
            sb.append(key).append("=>").append("auth_code".equals(key) ? "***" : bundle.get(key)).append("\n");
        }
        return sb.toString();
    }

    @UniJSMethod(uiThread = true)
    public void dismiss() {
        // destroy has an empty body, so this call changes no state.
        destroy();
    }

    @Override
    public void destroy() {
    }
}
