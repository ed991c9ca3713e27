/*
 * Shares a web page to DingTalk from a script call and reports the outcome as a JSON string with
 * code and message fields. sendShare reads the title, content, thumbnail URL and link from the
 * options and looks up the DING_APPID meta-data entry in the app's manifest. It creates the share
 * API for that id and checks that DingTalk is installed and supports the API. Only then does it
 * build a webpage message and send the request. Once the context is known to be an Activity, each
 * path through sendShare invokes the callback exactly once through backMsg.
 */
package io.dcloud.feature.share.ding;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSONObject;
import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.DDWebpageMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;
import io.dcloud.feature.uniapp.utils.UniLogUtils;

public class DingShareService extends UniDestroyableModule {

    private UniJSCallback jsCallbackTmp;

    @UniJSMethod(uiThread = true)
    public void sendShare(JSONObject options, UniJSCallback cb) {
        UniLogUtils.w("进入钉钉分享");
        if (this.mWXSDKInstance.getContext() instanceof Activity){
            String mTitle = options.getString("mTitle");
            String mContent = options.getString("mContent");
            String mThumbUrl = options.getString("mThumbUrl");
            String mUrl = options.getString("mUrl");
            UniLogUtils.w("mTitle:"+mTitle);
            UniLogUtils.w("mContent:"+mContent);
            UniLogUtils.w("mThumbUrl:"+mThumbUrl);
            UniLogUtils.w("mUrl:"+mUrl);
            // A missing content becomes an empty string, so only a missing title or link leads to
            // code 301.
            if (mContent == null){
                mContent="";
            }
            if (mTitle == null || mContent == null || mUrl == null){
                UniLogUtils.w("参数不全");
                cb.invoke(backMsg("301","参数不全"));
                return;
            }
            // Stored only after the parameter check; the 301 path answers through cb directly.
            jsCallbackTmp =cb;
            Context mContext =this.mWXSDKInstance.getContext();
            try {
                // getApplicationInfo with GET_META_DATA fills metaData from the manifest. Any
                // exception thrown in this block, including an unknown package, lands in the catch
                // and yields code 300.
                ApplicationInfo appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),PackageManager.GET_META_DATA);
                String appId = appInfo.metaData.getString("DING_APPID");
                UniLogUtils.w("APP_Id:"+appId);
                if (appId == null || "".equals(appId)){
                    jsCallbackTmp.invoke(backMsg("302","缺少钉钉APPID配置"));
                    return;
                }
                IDDShareApi iddShareApi = DDShareApiFactory.createDDShareApi(mWXSDKInstance.getContext(),appId,true);
                boolean isInstalled = iddShareApi.isDDAppInstalled();
                UniLogUtils.w("是否安装===》"+isInstalled);
                boolean isSupport = iddShareApi.isDDSupportAPI();
                UniLogUtils.w("是否支持分享到好友===》"+isSupport);
                // Installation is checked first, so a phone without DingTalk reports 303 even
                // though isSupport is also false.
                if (!isInstalled){
                    jsCallbackTmp.invoke(backMsg("303","客户端未安装钉钉"));
                    return;
                }
                if (!isSupport){
                    jsCallbackTmp.invoke(backMsg("304","客户端钉钉不支持分享"));
                    return;
                }
                DDWebpageMessage webpageObject = new DDWebpageMessage();
                webpageObject.mUrl = mUrl;
                //构造DDMediaMessage对象，设置title、content、thumbUrl
                DDMediaMessage mediaMessage = new DDMediaMessage();
                mediaMessage.mMediaObject = webpageObject;
                mediaMessage.mTitle = mTitle;
                mediaMessage.mContent = mContent;
                // A thumbnail URL that is null, empty or only whitespace, such as "  ", falls back
                // to the bundled icon decoded as a bitmap.
                if(mThumbUrl != null && !"".equals(mThumbUrl.trim())){
                    mediaMessage.mThumbUrl = mThumbUrl;
                }else {
                    mediaMessage.setThumbImage(BitmapFactory.decodeResource(mContext.getResources(), R.drawable.icon));
                }
                SendMessageToDD.Req req = new SendMessageToDD.Req();
                req.mMediaMessage = mediaMessage;
                iddShareApi.sendReq(req);
                // Code 200 is sent as soon as sendReq returns, without waiting for any reply from
                // DingTalk.
                jsCallbackTmp.invoke(backMsg("200","分享成功"));
            } catch (Exception e) {
                e.printStackTrace();
                jsCallbackTmp.invoke(backMsg("300","分享异常"));
            }

        }

    }
    /**
     * Builds the callback payload; for example, backMsg("303", msg) gives a JSON object whose code
     * field is the string "303", not a number, and whose message field is msg.
     */
    private  String backMsg(String code, String msg){
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("code",code);
        jsonObject.put("message",msg);
        return jsonObject.toJSONString();
    }

    @UniJSMethod(uiThread = true)
    public void dismiss() {
        destroy();
    }

    @Override
    public void destroy() {
    }
}
