/*
 * Stand-in for the DCloud runtime's WeChat pay callback activity, which the app's
 * wxapi.WXPayEntryActivity extends. No WeChat here: a plain Activity.
 */
package io.dcloud.feature.payment.weixin;

import android.app.Activity;

public abstract class AbsWXPayCallbackActivity extends Activity {
}
