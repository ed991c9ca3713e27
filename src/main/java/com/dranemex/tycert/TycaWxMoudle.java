package com.dranemex.tycert;

import android.content.Context;
import android.text.TextUtils;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

public class TycaWxMoudle extends UniModule {
    private Context mContext;

    /**
     * Runs off the UI thread. url only has to be non-empty; the page opened is url.
     */
    @UniJSMethod(uiThread = false)
    public void loadZLWebView(String url,
                             UniJSCallback callback) {
        mContext = mUniSDKInstance.getContext();
        if(TextUtils.isEmpty(url)){
            callback.invoke(new UniDataResponse(-1,"url为空").toString());
            return;
        }
        WebActivity.start(mContext,url);
        // Success is reported as soon as the activity start is requested, not when the page loads.
        callback.invoke(new UniDataResponse(0,"初始化成功").toString());
    }


}
