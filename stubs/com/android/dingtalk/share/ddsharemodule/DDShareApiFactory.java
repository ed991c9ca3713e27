/*
 * Stand-in for the DingTalk share SDK: asks the package manager whether the DingTalk app is
 * installed and whether it has an activity for the share action; sendReq starts that activity
 * with an intent carrying the app id and the message.
 */
package com.android.dingtalk.share.ddsharemodule;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.android.dingtalk.share.ddsharemodule.message.DDMediaMessage;
import com.android.dingtalk.share.ddsharemodule.message.SendMessageToDD;

public class DDShareApiFactory {
    public static final String DD_PACKAGE = "com.alibaba.android.rimet";
    public static final String ACTION_SHARE = "com.android.dingtalk.share.SEND";

    /** checkSignature is not used: no signatures are checked here. */
    public static IDDShareApi createDDShareApi(final Context context, final String appId, boolean checkSignature) {
        return new IDDShareApi() {
            @Override
            public boolean isDDAppInstalled() {
                try {
                    context.getPackageManager().getPackageInfo(DD_PACKAGE, 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    return false;
                }
            }

            @Override
            public boolean isDDSupportAPI() {
                return context.getPackageManager().resolveActivity(shareIntent(), 0) != null;
            }

            @Override
            public boolean sendReq(SendMessageToDD.Req req) {
                DDMediaMessage message = req.mMediaMessage;
                Intent intent = shareIntent();
                intent.putExtra("appId", appId);
                intent.putExtra("title", message.mTitle);
                intent.putExtra("content", message.mContent);
                intent.putExtra("url", message.mMediaObject.mUrl);
                intent.putExtra("thumbUrl", message.mThumbUrl);
                intent.putExtra("thumbData", message.mThumbData);
                if (!(context instanceof Activity)) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(intent);
                return true;
            }
        };
    }

    private static Intent shareIntent() {
        return new Intent(ACTION_SHARE).setPackage(DD_PACKAGE);
    }
}
