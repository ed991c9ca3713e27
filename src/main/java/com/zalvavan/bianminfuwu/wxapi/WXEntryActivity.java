/*
 * Adds nothing to AbsWXCallbackActivity and inherits all of its behavior.
 */
package com.zalvavan.bianminfuwu.wxapi;

import io.dcloud.feature.oauth.weixin.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {

}
