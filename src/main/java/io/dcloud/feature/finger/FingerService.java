/*
 * Shows and hides a fingerprint-scan dialog for script callers. showFingerDialog records the
 * context and callback, sets flag to true and passes the title and type to showDialog. showDialog
 * builds a FingerDialog in the static pushDialog field. closeFingerDialog clears flag before
 * dismissing, so the dismiss listener reports to the stored callback only when the user closed the
 * dialog.
 */
package io.dcloud.feature.finger;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

public class FingerService extends UniDestroyableModule {

    /**
     * Static, so one dialog is shared by every module instance; showDialog replaces it and
     * closeDialog dismisses whatever it holds.
     */
    public static FingerDialog pushDialog;
    private Context mContext;
    /**
     * The dismiss listener reads this flag: true means the user dismissed the dialog, so the
     * stored callback fires.
     */
    private boolean flag = true;
    private UniJSCallback jsCallbackTmp;

    //关闭指纹扫描弹窗
    @UniJSMethod(uiThread = true)
    public void closeFingerDialog(JSONObject options, UniJSCallback cb) {
        UniLogUtils.w("进入指纹扫描关闭服务");
        if (this.mWXSDKInstance.getContext() instanceof Activity){
            // Cleared before closeDialog because the dismiss listener checks flag, and a
            // programmatic close must not report a user close.
            flag=false;
            closeDialog();
        }
    }

    //显示指纹扫描弹窗
    @UniJSMethod(uiThread = true)
    public void showFingerDialog(JSONObject options, UniJSCallback cb) {
        UniLogUtils.w("进入指纹扫描服务");
        if (this.mWXSDKInstance.getContext() instanceof Activity){
            String title = options.getString("title");
            String type = options.getString("type");
            this.mContext=this.mWXSDKInstance.getContext();
            jsCallbackTmp=cb;
            flag =true;
            showDialog(title,type);
        }
    }

    private void showDialog(String msg, String type) {
        // An earlier dialog still showing is closed, without a callback, before the field is reused.
        if (pushDialog != null) {
            pushDialog.setOnDismissListener(null);
            closeDialog();
        }
        // The Activity cast holds because showFingerDialog calls this only after checking that the
        // context is an Activity.
        View view =((Activity) mContext).getLayoutInflater().inflate(R.layout.dialog_layout, null);
        pushDialog = new FingerDialog(mContext, view,R.style.DialogTheme,msg);
        // Type "0" lets the back key close the dialog but not a touch outside it; any other value,
        // including a missing type, makes the dialog non-cancelable.
        if ("0".equals(type)) {
            pushDialog.setCancelable(true);
            pushDialog.setCanceledOnTouchOutside(false);
        } else {
            pushDialog.setCancelable(false);
        }
        pushDialog.show();

        // 用户关闭弹窗时通知调用方；主动关闭时 flag 为 false，不回调
        pushDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (flag){
                    jsCallbackTmp.invoke("用户已关闭");
                }
            }
        });
    }

    private void closeDialog() {
        // 关闭指纹扫描弹窗
        if (pushDialog != null && pushDialog.isShowing()) {
            UniLogUtils.w("Dismiss the active dialog");
            pushDialog.dismiss();
        }
    }


    @UniJSMethod(uiThread = true)
    public void dismiss() {
        destroy();
    }

    @Override
    public void destroy() {
    }
}
