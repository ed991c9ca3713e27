/*
 * Stand-in for the push SDK's popup activity, the activity a tapped system notice opens. The SDK
 * part here: when the activity is created with the SDK's notice extra "sysNotice" (a Bundle with
 * strings "title", "summary" and a Bundle "extraMap" of strings), it hands that notice to
 * onSysNoticeOpened.
 */
package com.alibaba.sdk.android.push;

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class AndroidPopupActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle notice = getIntent().getBundleExtra("sysNotice");
        if (notice != null) {
            Bundle extras = notice.getBundle("extraMap");
            Map<String, String> extraMap = null;
            if (extras != null) {
                extraMap = new HashMap<>();
                for (String key : extras.keySet()) {
                    extraMap.put(key, extras.getString(key));
                }
            }
            onSysNoticeOpened(notice.getString("title"), notice.getString("summary"), extraMap);
        }
    }

    protected abstract void onSysNoticeOpened(String title, String summary, Map<String, String> extraMap);
}
