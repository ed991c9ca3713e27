/*
 * Stand-in for the DCloud runtime's WeChat sign-in callback activity, which the app's
 * wxapi.WXEntryActivity extends. No WeChat here: a plain Activity.
 */
package io.dcloud.feature.oauth.weixin;

import android.app.Activity;

public abstract class AbsWXCallbackActivity extends Activity {
}
