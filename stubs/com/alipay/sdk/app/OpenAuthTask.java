/*
 * Stand-in for the Alipay SDK's sign-in task: asks the signed-in user to authorise the app and
 * answers the callback with a Bundle holding "result_code" and, when granted, "auth_code".
 * No Alipay user is signed in here, so every request is refused ("not authorised", no auth code)
 * unless a test has first set the user's answer with authorise(authCode), used by the next
 * request only.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.os.Bundle;

import java.util.Map;

public class OpenAuthTask {

    public enum BizType {
        AccountAuth
    }

    public interface Callback {
        void onResult(int code, String msg, Bundle bundle);
    }

    private static String grantedAuthCode;

    public static void authorise(String authCode) {
        grantedAuthCode = authCode;
    }

    public OpenAuthTask(Activity activity) {
    }

    public void execute(String scheme, BizType bizType, Map<String, String> params, Callback callback, boolean isShowLoading) {
        String authCode = grantedAuthCode;
        grantedAuthCode = null;
        Bundle bundle = new Bundle();
        if (authCode == null) {
            bundle.putString("result_code", "NOT_AUTHORISED");
            callback.onResult(1, "not authorised", bundle);
        } else {
            bundle.putString("result_code", "SUCCESS");
            bundle.putString("auth_code", authCode);
            callback.onResult(0, "authorised", bundle);
        }
    }
}
