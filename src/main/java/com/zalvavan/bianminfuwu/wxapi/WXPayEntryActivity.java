/*
 * Adds nothing to AbsWXPayCallbackActivity and inherits all of its behavior.
 */
package com.zalvavan.bianminfuwu.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {

}
